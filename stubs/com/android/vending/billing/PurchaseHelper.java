/*
 * Stand-in for the Google Play in-app billing helper. No store runs here: it starts no purchase
 * and owns none, so no activity result it is handed is its own.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

public class PurchaseHelper {

    public PurchaseHelper(Activity activity) {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
