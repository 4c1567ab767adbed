/*
 * Checks moving between screens in MainActivity's container and the intents those screens start.
 * It covers the toolbar menu opening settings and a share chooser, the About screen's version line
 * and store button, and back returning to the main screen without finishing. It also covers the
 * two buttons of the do-not-disturb access dialog that shows at launch when access is missing.
 */
package com.selleto.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.selleto.vc.fragments.SettingsFragment;
import com.selleto.vc.volume.MainFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTest {

    private static Object shown(MainActivity activity) {
        // Returns whatever fragment sits in the container, or null if there is none.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Package-private and static so that NotificationTest can open the same menu. The assertion
     * fails when no item with that id is performed.
     */
    static void menu(MainActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    @Test
    public void menuOpensSettingsAndSharesAndBackReturns() {
        MainActivity activity = launch();
        menu(activity, R.id.action_settings);
        assertTrue(shown(activity) instanceof SettingsFragment);
        // Back pops the settings screen instead of finishing the activity.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof MainFragment);
        assertFalse(activity.isFinishing());

        menu(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as its EXTRA_INTENT, carrying the app's
        // store link as text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=com.selleto.vc", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheUnlockAppsPage() {
        MainActivity activity = launch();
        // Called directly rather than through a menu item.
        activity.showAboutFragment();
        idle();
        // The version line is the version string resource filled with this package's version name.
        assertEquals("Version 1.1", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        activity.findViewById(R.id.btn_pro).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.selleto.vc.donate", store.getDataString());

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    public void doNotDisturbDialogFixOpensTheSettings() {
        MainActivity activity = launch();
        // Access is not granted in a fresh test, so the dialog showing after launch is the access
        // dialog. It is a support-library AlertDialog, hence the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button dismisses the dialog, opens the notification-policy access settings
        // and shows a toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(activity.getString(R.string.dialog_dnd_toast_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doNotDisturbDialogIgnoreCloses() {
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button only dismisses; no activity is started.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
