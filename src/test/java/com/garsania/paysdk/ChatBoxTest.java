/*
 * Opens EditBoxDialog through StartEditBoxDialog and drives it through its field and buttons. It
 * checks what reaches Unity's send and close callbacks, the length cap, which skips combining
 * marks, and the masking of password modes. Dialogs are shown through the main looper, so each
 * step idles the looper before asserting.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatBoxTest {

    /**
     * The last argument, "10", is the length cap that the second test exercises.
     */
    private static EditBoxDialog open(UnityMainActivity activity) {
        activity.StartEditBoxDialog("Chat", "OnClose", "OnSend", "hi", "0", "10");
        shadowOf(Looper.getMainLooper()).idle();
        return (EditBoxDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText input(EditBoxDialog box) {
        // Id 1 is the id under which the dialog's text field is found.
        return box.findViewById(1);
    }

    /** The row holds the text field, then cancel, then send. */
    private static void click(EditBoxDialog box, int button) {
        ((ViewGroup) input(box).getParent()).getChildAt(button).performClick();
        // Idles the looper so any work that the click posts is done before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chatBoxSendsFilteredTextAndReportsEachWayOfClosing() {
        ActivityController<UnityMainActivity> controller = TestSupport.launch();
        UnityMainActivity activity = controller.get();

        EditBoxDialog box = open(activity);
        assertTrue(box.isShowing());
        assertEquals("hi", input(box).getText().toString());
        activity.StartEditBoxDialog("Chat", "OnClose", "OnSend", "again", "0", "10");
        shadowOf(Looper.getMainLooper()).idle();
        // A second StartEditBoxDialog while a box is showing adds no new dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        input(box).setText("a\uD83D\uDE00");
        click(box, 2);
        assertEquals(Arrays.asList("a\\ud83d\\ude00"), TestSupport.unity("Chat", "OnSend"));
        assertFalse(box.isShowing());

        // Cancel is child 1 of the button row and closes the box.
        click(open(activity), 1);
        EditBoxDialog backed = open(activity);
        backed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key removes the dialog's window entirely.
        assertFalse(backed.getWindow().getDecorView().isAttachedToWindow());
        EditBoxDialog paused = open(activity);
        controller.pause();
        // Cancel, back and activity pause each report "closeParentView" once, so three closes give
        // three entries.
        assertEquals(Arrays.asList("closeParentView", "closeParentView", "closeParentView"), TestSupport.unity("Chat", "OnClose"));
        assertFalse(paused.isShowing());
        controller.resume();

        EditBoxDialog hidden = open(activity);
        // HideEditBoxDialog hides the open box, and the next open still shows a new one.
        activity.HideEditBoxDialog("");
        assertFalse(hidden.isShowing());
        assertTrue(open(activity).isShowing());
    }

    @Test
    public void lengthCapSkipsCombiningMarksAndRefusesAnOverlongInsertWhole() {
        EditText field = input(open(TestSupport.launch().get()));

        // "hi" counts 2 and "e" with three acute marks counts 1, giving 3 of the 10 allowed.
        field.append("e\u0301\u0301\u0301");
        assertEquals("hie\u0301\u0301\u0301", field.getText().toString());
        // 3 + 8 = 11 is over the cap of 10, so the whole insert is refused rather than cut short.
        field.append("12345678");
        assertEquals("hie\u0301\u0301\u0301", field.getText().toString());
        // 3 + 7 = 10 fits exactly.
        field.append("1234567");
        assertEquals("hie\u0301\u0301\u03011234567", field.getText().toString());
        // Replacing two characters with two leaves the count at 10, so the edit is accepted.
        field.getText().replace(0, 2, "ab");
        assertEquals("abe\u0301\u0301\u03011234567", field.getText().toString());
    }

    @Test
    public void aPasswordFieldIsMaskedInEveryMode() {
        UnityMainActivity activity = TestSupport.launch().get();
        int[][] modeAndType = {
                {4, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD},
                {5, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD}};
        for (int[] mode : modeAndType) {
            // Modes 4 and 5 must produce the text-password and number-password input types.
            EditBoxDialog box = new EditBoxDialog(activity, "", "", mode[0], 0, 0, 0);
            box.show();
            assertEquals(mode[1], input(box).getInputType());
            box.dismiss();
        }
    }
}
