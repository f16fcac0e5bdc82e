// Stand-in for Google Play services' availability check (a host app on a phone, not here).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
