// Stand-in for Google Play services' MapView (a map renderer on a phone, not here): a plain view
// that holds one GoogleMap and shows its info window and my-location button as child views.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this);
    }

    public void onResume() {}

    public void onPause() {}

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
