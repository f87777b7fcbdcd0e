// Stand-in for Google Mobile Ads' AdView, which no registry here serves. There is no ad service
// behind it: the view stays empty and every request tells the listener that no ad was loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener m_adListener;

    public AdView(Context context) {
        super(context);
    }

    /** As an empty banner: the width it is offered and no height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        m_adListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (m_adListener != null)
            m_adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
