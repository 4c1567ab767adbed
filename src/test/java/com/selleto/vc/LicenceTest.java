/*
 * Checks the start-up licence handshake. With the unlock app installed, creating MainActivity
 * starts the unlock app's check action for a result, and the answer decides the stored licence,
 * the ad and the silence-all button. Each test stops after create, feeds a result in through the
 * activity's shadow, then finishes the lifecycle by hand.
 */
package com.selleto.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LicenceTest extends AppTest {

    /** Starts MainActivity with the unlock app installed, up to its licence check. */
    private ShadowActivity.IntentForResult startCheck() {
        installUnlockApp();
        fromLauncher().create();
        // create alone is enough for the check to start. The shadow records the request instead of
        // launching anything.
        ShadowActivity.IntentForResult check = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals("com.selleto.vc.donate.check", check.intent.getAction());
        return check;
    }

    @Test
    public void unlockAppsAnswerLicensesTheApp() {
        setting("silence_all_realtime", true);
        ShadowActivity.IntentForResult check = startCheck();
        // RESULT_OK carrying the Licensed extra set to true is the answer this test expects to
        // store the licence.
        shadowOf(controller.get()).receiveResult(check.intent, Activity.RESULT_OK, new Intent().putExtra("Licensed", true));
        // Runs the remaining lifecycle steps that setup would have run after create.
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        idle();

        assertTrue(app.getLicenseManager().isPro());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_silence_all).getVisibility());

        // Once licensed, the next start does not ask again.
        launch();
        // Null means nothing was started for a result on the second launch.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void unlicensedAnswerLeavesTheAdsOn() {
        ShadowActivity.IntentForResult check = startCheck();
        shadowOf(controller.get()).receiveResult(check.intent, Activity.RESULT_OK, new Intent().putExtra("Licensed", false));
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        assertFalse(app.getLicenseManager().isLicensed());
        // A false answer keeps the app open and unlicensed, unlike a cancelled check.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void cancelledCheckClosesTheApp() {
        ShadowActivity.IntentForResult check = startCheck();
        // A cancelled result with no data intent must close the activity rather than leave it
        // running unlicensed.
        shadowOf(controller.get()).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
        assertFalse(app.getLicenseManager().isLicensed());
    }

    @Test
    public void withoutTheUnlockAppTheLicenceIsGone() {
        // The flag is stored without installing the unlock app. The launch must then skip the
        // check, and the app must no longer report Pro.
        app.getLicenseManager().setLicensed(true);
        MainActivity activity = launch();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(app.getLicenseManager().isPro());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }
}
