/* Stand-in for Google Mobile Ads (play-services-ads), which is not served here: no ads are fetched or shown. */
package com.google.android.gms.ads;

public class AdError {
}
