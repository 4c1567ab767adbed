/*
 * Hosts the app's screens. It applies the dark theme before inflation, sets up the toolbar, and
 * swaps MainFragment, SettingsFragment and AboutFragment into R.id.container with back-stack
 * navigation. During creation it checks an installed donate app through the license manager, and
 * on Nougat or later it prompts for notification-policy (Do Not Disturb) access. Activity results
 * go first to the license manager's purchase helper, and only unclaimed ones are matched against
 * the donate request code. A banner ad is loaded on resume only while unlicensed, volume keys are
 * swallowed while this activity has focus, and two helpers size dialog-style activity windows.
 */
package com.selleto.vc;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.selleto.vc.fragments.AboutFragment;
import com.selleto.vc.volume.MainFragment;
import com.selleto.vc.fragments.SettingsFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    private vcApplication app;
    private AdView adView;
    /**
     * New fragment instances are created in every onCreate and reused by the show methods.
     */
    MainFragment mainFragment;
    SettingsFragment settingsFragment;
    AboutFragment aboutFragment;
    /**
     * Request code for the donate-check activity started in onCreate; onActivityResult matches
     * results against it.
     */
    private int donateRequestCode = 0x288e;

    /**
     * The mask keeps only the size bits of screenLayout; size classes ascend, so comparing with >=
     * LARGE accepts both large and xlarge screens, and Honeycomb or later is also required.
     */
    public static boolean isTablet(Context ctx) {
        boolean large = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        boolean honeycombOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

        return large && honeycombOrLater;
    }

    /**
     * Dims the background to 0.8, wraps the height, and sets the width as a share of the display
     * width: on a 1080 px wide display, a tablet gets 702 px (0.65) and a phone gets 972 px (0.9).
     */
    public void sizeDialogWindow(Activity activity) {
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams wlp = activity.getWindow().getAttributes();
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        boolean tablet = MainActivity.isTablet(activity.getApplicationContext());

        if (tablet) {
            wlp.width = (int) (screenWidth * 0.65);
        } else {
            wlp.width = (int) (screenWidth * 0.9);
        }
        wlp.alpha = 1.0f;
        wlp.dimAmount = 0.8f;
        activity.getWindow().setAttributes(wlp);
    }

    /**
     * Same as sizeDialogWindow, except phones get the full display width; tablets still get 65 %.
     */
    public void sizeFullWidthDialog(Activity activity) {

        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams wlp = activity.getWindow().getAttributes();
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        boolean tablet = MainActivity.isTablet(activity.getApplicationContext());

        if (tablet) {
            wlp.width = (int) (screenWidth * 0.65);
        } else {
            wlp.width = screenWidth;
        }
        wlp.alpha = 1.0f;
        wlp.dimAmount = 0.8f;
        activity.getWindow().setAttributes(wlp);
    }

    /**
     * Using replace with addToBackStack means Back pops to the previous fragment instead of
     * leaving the activity.
     */
    public void showSettingsFragment() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, settingsFragment)
                .addToBackStack(null)
                .commit();
    }

    public void showAboutFragment() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, aboutFragment)
                .addToBackStack(null)
                .commit();
    }

    public AdView getAdView() {
        return adView;
    }

    public boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Before Nougat it reports true, so checkDndAccess never prompts on those versions.
     */
    public boolean isDndAccessGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            return notificationManager.isNotificationPolicyAccessGranted();
        }

        return true;
    }

    public void openDndSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        }
    }

    /**
     * The fix button opens the system policy-access screen and shows a long toast; the ignore
     * button only dismisses. No choice is stored, so the prompt returns on every onCreate while
     * access is missing.
     */
    public void showDndDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.dialog_dnd_title));
            dialog.setMessage(getString(R.string.dialog_dnd_text));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_dnd_button_fix), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openDndSettings();
                    Toast.makeText(getBaseContext(), getString(R.string.dialog_dnd_toast_text), Toast.LENGTH_LONG).show();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_dnd_button_ignore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    public void checkDndAccess() {
        if (isNougatOrLater() && !isDndAccessGranted()) {
            showDndDialog();
        }
    }

    /**
     * Activity result handling
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // The purchase helper sees the result first; only results it does not claim reach the
        // superclass and the donate check. Any exception thrown during handling finishes the
        // activity.
        try {
            if (!(app.getLicenseManager()
                    .getPurchaseHelper()
                    .handleActivityResult(requestCode, resultCode, data))) {

                super.onActivityResult(requestCode, resultCode, data);


                // A successful donate check can only switch licensing on; any non-OK result,
                // including cancellation, closes the activity.
                if (requestCode == donateRequestCode) {
                    if (resultCode == RESULT_OK) {
                        boolean licensed = data.getBooleanExtra("Licensed", false);
                        if (licensed) {
                            app.getLicenseManager().setLicensed(licensed);
                        }
                    } else {
                        this.finish();
                    }
                }
            }
        } catch (Exception ignore) {
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Pops one fragment when the back stack has entries; only with an empty stack does Back
        // fall through to the default behaviour.
        FragmentManager m = getFragmentManager();
        if (m.getBackStackEntryCount() > 0) {
            m.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it.
        app = (vcApplication) getApplication();
        boolean dark = app.getPreferences()
                .getSharedPreferences()
                .getBoolean("pref_dark_theme", false);
        if (dark) {
            this.setTheme(R.style.VCTheme_Dark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // Attaches this activity to the license manager; onDestroy calls dispose on it.
        app.getLicenseManager().attachActivity(this);

        // Look up the ad view.

        adView = findViewById(R.id.adView);


        // If the donate app is installed but not yet verified, its check activity is started for a
        // result, and a failure to start it is only logged. If the donate app is absent, licensing
        // is switched off.
        if (app.getLicenseManager().isDonateAppInstalled()) {
            if (!(app.getLicenseManager().isDonateVerified())) {
                try {
                    startActivityForResult(new Intent("com.selleto.vc.donate.check"), donateRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            app.getLicenseManager().setLicensed(false);
        }

        // Create the fragments.

        mainFragment = new MainFragment();
        // Fresh instances are made on every create, but MainFragment is placed in the container
        // only on a first start; after recreation, the fragment manager restores the fragments
        // that were showing.
        settingsFragment = new SettingsFragment();
        aboutFragment = new AboutFragment();

        // Add the fragment to the 'container' view

        if (savedInstanceState == null)
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, mainFragment)
                    .commit();

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        checkDndAccess();
    }

    @Override
    public void onDestroy() {
        // Releases the license manager's resources and the ad view before the activity goes away.
        app.getLicenseManager().dispose();
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes volume up and down, so pressing them on this screen does not
        // change the system volume; all other keys keep default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    @Override
    public void onPause() {
        // The ad view is paused on every pause, but onResume resumes it only for unlicensed users.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ads are resumed and requested only while unlicensed; the request registers two test
        // device ids, which receive test ads.
        if (!app.getLicenseManager().isLicensed()) {
            adView.resume();
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("46029BAB89BB7926E6CD9AA184C030D4")
                    .build();
            adView.loadAd(adRequest);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
