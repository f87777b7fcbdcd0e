// Stand-in for Google Mobile Ads' AdSize, which no registry here serves: only the member the app uses.
package com.google.android.gms.ads;

public final class AdSize {
    /** A banner as wide as the screen. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
