// Stand-in for Google Mobile Ads' AdSize, which no registry here serves: only the member the app uses.
package com.google.android.gms.ads;

public final class AdSize {
    /** A banner as wide as the screen; the height is the ad service's to choose. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int m_width, m_height;

    public AdSize(int width, int height) {
        m_width = width;
        m_height = height;
    }
}
