// Stand-in for the mobile ads SDK: a banner height in dp; the adaptive height is 15 % of the width,
// kept between 50 and 90 dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() { return height; }

    public static AdSize getPortraitBannerAdSizeWithWidth(Context context, int width) {
        return new AdSize(Math.max(50, Math.min(90, width * 15 / 100)));
    }
}
