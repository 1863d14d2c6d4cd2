/*
 * Drives BluePay through UnityMainActivity and checks that each result arrives at the Unity
 * callback named for it, with the product id as the message. It also checks how an SMS payment is
 * sent, first when no SMS app is installed and then when one is.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bluepay.BluePay;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluePayTest {

    @After
    public void unpaid() {
        // The paid flag is static on BluePay, so it is reset after each test to keep later tests
        // unpaid.
        BluePay.setPaid(false);
    }

    @Test
    public void bluePayAnswersUnpaidUntilPaid() {
        UnityMainActivity activity = TestSupport.launch().get();
        activity.InitBluePay();

        activity.StartBluePay("p1", "Shop", "OnBlueOk", "OnBlueFail");
        // While unpaid, the fail callback receives the product id.
        assertEquals(Arrays.asList("p1"), TestSupport.unity("Shop", "OnBlueFail"));

        BluePay.setPaid(true);
        activity.StartBluePay("p1", "Shop", "OnBlueOk", "OnBlueFail");
        assertEquals(Arrays.asList("p1"), TestSupport.unity("Shop", "OnBlueOk"));
        // The fail list still has one entry, so a paid call reports success only.
        assertEquals(1, TestSupport.unity("Shop", "OnBlueFail").size());
    }

    @Test
    public void smsGoesToTheSmsAppOrThroughAChooser() {
        UnityMainActivity activity = TestSupport.launch().get();

        activity.DealBluePayBySendSMS("4567", "PAY 10");
        // With no app for the mms-sms type, the activity starts a chooser that wraps a SENDTO
        // intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent smsto = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, smsto.getAction());
        assertEquals("smsto:4567", smsto.getDataString());
        assertEquals("PAY 10", smsto.getStringExtra("sms_body"));

        // Registers a handler for the mms-sms type, so the next call starts that intent directly,
        // with address and sms_body extras.
        TestSupport.installed(activity, new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), "org.example.sms");
        activity.DealBluePayBySendSMS("4567", "PAY 10");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("4567", sms.getStringExtra("address"));
        assertEquals("PAY 10", sms.getStringExtra("sms_body"));
    }
}
