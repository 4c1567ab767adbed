/*
 * Keeps the Pro licence as one boolean in the app-state store and checks whether the unlock
 * package is installed. It also owns a PurchaseHelper that exists only after attachActivity and is
 * released by dispose. isPro and isDonateVerified both read the same stored flag, so one
 * setLicensed call changes all three answers.
 */
package com.selleto.vc.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.android.vending.billing.PurchaseHelper;

/**
 * The Pro licence. It is kept in the app state and set only by the unlock app's answer.
 */
public class LicenseManager {

    private static final String DONATE_PACKAGE = "com.selleto.vc.donate";

    private final Context context;
    private final Preferences preferences;
    private PurchaseHelper purchaseHelper;

    public LicenseManager(Context context) {
        this.context = context;
        preferences = new Preferences(context);
    }

    public boolean isLicensed() {
        // Defaults to false when the flag has never been written.
        return preferences.getAppState().getBoolean("licensed", false);
    }

    public void setLicensed(boolean licensed) {
        preferences.getAppStateEditor().putBoolean("licensed", licensed);
        // commit writes synchronously, so isLicensed sees the new value at once.
        preferences.commitAppState();
    }

    public boolean isPro() {
        return isLicensed();
    }

    public boolean isDonateAppInstalled() {
        try {
            // Only the presence of the package counts. Flags 0 asks for no extra package details.
            context.getPackageManager().getPackageInfo(DONATE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only the unlock app's check sets the licence, so a licensed install has been verified.
     */
    public boolean isDonateVerified() {
        return isLicensed();
    }

    public void attachActivity(Activity activity) {
        purchaseHelper = new PurchaseHelper(activity);
    }

    public PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    public void dispose() {
        // The helper is null until attachActivity has run, so calling dispose before that does
        // nothing.
        if (purchaseHelper != null) {
            purchaseHelper.dispose();
        }
    }
}
