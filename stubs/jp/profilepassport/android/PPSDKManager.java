// Stand-in for an ad/geo-targeting SDK (a service, not rebuilt): starting it does nothing.
package jp.profilepassport.android;

import android.content.Context;

public final class PPSDKManager {
    private PPSDKManager() {}

    public static void serviceStartWithAppId(Context context, String appId, PPSDKManagerListener listener) {}
}
