/*
 * Stand-in for Google Mobile Ads' AdView. No ad server runs here: a loaded ad is a plain
 * placeholder banner, a solid bar with the word "Ad".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
    }

    /**
     * Shows the placeholder at once and ignores the request; the real AdView fetches an ad
     * asynchronously.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
        setVisibility(VISIBLE);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
