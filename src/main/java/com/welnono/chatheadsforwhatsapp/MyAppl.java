/*
 * Puts a banner from the ad library into whatever container a screen passes in. One shared Ads
 * instance serves every caller, and each public method ends in the same banner load whatever its
 * name.
 */
package com.welnono.chatheadsforwhatsapp;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdLayout;

public class MyAppl extends Application {
    /**
     * Both names refer to the same object, so callers using either one share a single instance.
     */
    public static final Ads adManager = new Ads(), adLoader = adManager;

    /** Fills the screens' ad containers with a banner of the ad service. */
    public static class Ads {
        public void showNativeAd(NativeAdLayout container) {
            load(container);
        }

        public void showNativeBannerAd(NativeAdLayout container) {
            load(container);
        }

        public void loadBanner(LinearLayout container) {
            load(container);
        }

        /**
         * The view is added before loadAd, so the banner already sits in the layout when it fills;
         * the placement id comes from the banner string resource.
         */
        private void load(ViewGroup container) {
            Context context = container.getContext();
            AdView adView = new AdView(context, context.getString(R.string.banner), AdSize.BANNER_HEIGHT_50);
            container.addView(adView);
            adView.loadAd();
        }
    }
}
