/*
 * Stand-in for StartApp's banner view. There is no ad network here, so a banner made with a
 * listener tells it at once that no ad came; hiding and showing change the view's visibility.
 */
package com.startapp.android.publish.banner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Banner extends View {

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Banner(Activity activity, BannerListener listener) {
        super(activity);
        listener.onFailedToReceiveAd(this);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }

    public void showBanner() {
        setVisibility(VISIBLE);
    }
}
