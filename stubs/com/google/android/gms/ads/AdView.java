/* Stand-in for Google Mobile Ads (play-services-ads), which is not served here: no ads are fetched or shown. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner that stays empty. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
