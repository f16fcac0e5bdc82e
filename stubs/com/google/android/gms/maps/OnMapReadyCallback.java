// Stand-in for Google Play services' maps (a host app on a phone, not here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
