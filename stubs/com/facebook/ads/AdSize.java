// Stand-in for the Facebook Audience Network SDK's AdSize (the served SDK loads a dex at run time): banner height in dp.
package com.facebook.ads;

public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
