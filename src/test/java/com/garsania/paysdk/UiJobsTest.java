/*
 * Covers UnityMainActivity's smaller UI calls from Unity: the back key, the chat edit box, toasts,
 * the brief empty dialog, native sounds, messages to Unity's "Main" object and immersive mode. It
 * also covers LimitEditText's cap on committed text. Calls that post work to the main thread are
 * followed by idling the main looper before anything is checked. TestSupport.unity reads what each
 * Unity object and method has received.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.garsania.paysdk.utils.EmptyDialog;
import com.garsania.paysdk.utils.LimitEditText;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {

    @Test
    public void backKeyIsHeldWhileLockedAndClosesTheChatBox() {
        UnityMainActivity activity = TestSupport.launch().get();
        activity.RegisterEsapeListener("Main", "OnEsc");
        // Set by hand so the back key takes the path it takes once Unity has started.
        activity.mIsUnityInitComplete = true;
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // While the touch flag is set, back sends nothing to Unity.
        activity.SetTouchEventFlag(true);
        activity.dispatchKeyEvent(back);
        assertTrue(TestSupport.unity("Main", "OnEsc").isEmpty());

        activity.SetTouchEventFlag(false);
        // Opens the chat edit box, with the text and numbers passed through as Unity would send
        // them.
        activity.StartEditBoxDialog("Chat", "OnClose", "OnSend", "hi", "0", "10");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog chat = ShadowDialog.getLatestDialog();
        // With the chat box open, back both sends "EsapeEvent" and closes the box.
        activity.dispatchKeyEvent(back);
        assertEquals(Arrays.asList("EsapeEvent"), TestSupport.unity("Main", "OnEsc"));
        assertFalse(chat.isShowing());
    }

    @Test
    public void makeToastTextShowsTheText() {
        UnityMainActivity activity = TestSupport.launch().get();
        activity.MakeToastText("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetLandscapeShowsAnEmptyDialogThatGoesAfter200ms() {
        UnityMainActivity activity = TestSupport.launch().get();
        activity.ResetLandscape("1080", "1920");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog empty = ShadowDialog.getLatestDialog();
        assertTrue(empty instanceof EmptyDialog);
        assertTrue(empty.isShowing());

        // Advances the looper's clock by 200 ms, which runs the delayed dismiss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(empty.isShowing());
    }

    @Test
    public void playNativeSoundPlaysOnlyARegisteredSound() {
        UnityMainActivity activity = TestSupport.launch().get();
        // An unknown sound name plays nothing; only the registered name plays its raw resource.
        activity.PlayNativeSound("Nope");
        activity.PlayNativeSound("CommonClickBtn");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.mSoundPool).wasResourcePlayed(R.raw.commonclickbtn));
        assertFalse(shadowOf(activity.mSoundPool).wasResourcePlayed(R.raw.commonturningpage));
    }

    @Test
    public void androidCallUnityReachesMain() {
        UnityMainActivity activity = TestSupport.launch().get();
        activity.AndroidCallUnity("OnX", "p");
        assertEquals(Arrays.asList("p"), TestSupport.unity("Main", "OnX"));
    }

    @Test
    public void hideBottomUIHidesTheBarsImmersively() {
        UnityMainActivity activity = TestSupport.launch().get();
        View decor = activity.getWindow().getDecorView();
        UnityMainActivity.hideBottomUI(decor);
        int flags = decor.getSystemUiVisibility();
        // LOW_PROFILE is in the mask only so that the check fails if that flag is set.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LOW_PROFILE));
    }

    @Test
    public void limitEditTextRefusesACommitPastItsCap() {
        UnityMainActivity activity = TestSupport.launch().get();
        LimitEditText edit = new LimitEditText(activity);
        InputConnection input = edit.onCreateInputConnection(new EditorInfo());

        // With a cap of 3, "ab" plus a combining accent is accepted, but appending "cd" is refused
        // and leaves the text as it was.
        edit.SetCharacterSpacingMarkMax(3);
        assertTrue(input.commitText("ab\u0301", 1));
        assertFalse(input.commitText("cd", 1));
        assertEquals("ab\u0301", edit.getText().toString());
        // Committing over the composing region replaces "a", giving "xy" followed by "b" and its
        // accent.
        input.setComposingRegion(0, 1);
        assertTrue(input.commitText("xy", 1));
        // Replacing the selected "xy" with "c" gives the asserted "c", "b" and accent.
        edit.setSelection(0, 2);
        assertTrue(input.commitText("c", 1));
        assertEquals("cb\u0301", edit.getText().toString());
        edit.setSelection(edit.length());

        // -1 lifts the cap, so six more letters are accepted at once.
        edit.SetCharacterSpacingMarkMax(-1);
        assertTrue(input.commitText("cdefgh", 1));
        assertEquals("cb\u0301cdefgh", edit.getText().toString());
    }
}
