/*
 * Drives UnityMainActivity's permission calls under Robolectric and reads back, through
 * TestSupport.unity, the text each call sends to a Unity object and method. Permissions are named
 * by index strings joined with "|". The tests' own expectations show "2" asks for the camera and
 * "2|7" for the camera and microphone together. Grants are set on the shadow application and
 * rationale flags on the shadow package manager, and system answers come back as activity results,
 * so each test runs as one linear script with no real dialog.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garsania.paysdk.utils.PermissionsHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * The one-permission array that both the requested list and the answer's names extra are
     * compared against.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void checkReportsWhetherAllAreGranted() {
        UnityMainActivity activity = TestSupport.launch().get();
        // Nothing is granted yet, so this first check reports "0"; after the grant the same call
        // reports "1", giving the ordered list asserted below.
        activity.CheckPermissions("2|7", "Perm", "OnCheck");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity.CheckPermissions("2|7", "Perm", "OnCheck");
        assertEquals(Arrays.asList("0", "1"), TestSupport.unity("Perm", "OnCheck"));
    }

    /** The user answers the system's dialog: granted, denied for good, then denied with a rationale to show. */
    @Test
    public void requestAsksTheSystemAndReportsTheAnswer() {
        UnityMainActivity activity = TestSupport.launch().get();
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {PackageManager.PERMISSION_DENIED}};
        for (int i = 0; i < answers.length; i++) {
            if (i == 2) {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
            }
            // The last argument "1" asks the system; with "0" the call only checks, as the last
            // test shows.
            activity.RequestPermissions("2", "Perm", "OnReq", "1");
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(PermissionsHelper.requestPermissionsCode, asked.requestCode);
            assertEquals(Arrays.asList(CAMERA), Arrays.asList(asked.requestedPermissions));
            // Robolectric shows the permission dialog as an activity started for result, so
            // answering it with the names and results extras is how the answer comes back to the
            // activity.
            ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, CAMERA)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers[i]));
        }
        // One answer per round, in order: a grant gives "1", a denial without rationale gives
        // "-1", and the denial in the third round, with the rationale flag set, gives "0".
        assertEquals(Arrays.asList("1", "-1", "0"), TestSupport.unity("Perm", "OnReq"));
    }

    /** The user grants one and denies the other once; then a request is interrupted and comes back empty. */
    @Test
    public void aMixedAnswerIsAPlainRefusalAndAnInterruptedOneGrantsNothing() {
        UnityMainActivity activity = TestSupport.launch().get();
        // Only the microphone has a rationale flag, so its denial below counts as a plain refusal
        // rather than a permanent one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        activity.RequestPermissions("2|7", "Perm", "OnReq", "1");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        activity.RequestPermissions("2|7", "Perm", "OnReq", "1");
        // A cancelled result with no data carries no grants, which the code reports as "0", the
        // same as the mixed answer before it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList("0", "0"), TestSupport.unity("Perm", "OnReq"));
    }

    @Test
    public void checkOnlyRequestsAndBadIndexes() {
        UnityMainActivity activity = TestSupport.launch().get();
        // Check-only mode makes no request, and since the camera is not granted the report is "0".
        activity.RequestPermissions("2", "Perm", "OnOnly", "0");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Index 99 names no permission, so the call answers "-1" at once.
        activity.RequestPermissions("99", "Perm", "OnBad", "1");

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // The camera is granted just before, so this entry point reports "1".
        PermissionsHelper.getInstance().RequestPermissons1("2", "Perm", "OnFirst");

        assertEquals(Arrays.asList("0"), TestSupport.unity("Perm", "OnOnly"));
        assertEquals(Arrays.asList("-1"), TestSupport.unity("Perm", "OnBad"));
        assertEquals(Arrays.asList("1"), TestSupport.unity("Perm", "OnFirst"));
    }
}
