// Stand-in for the Mapbox Maps SDK 9 MapboxMap: camera kept as values, styles load on the main looper.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private Style style;

    MapboxMap() {}

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public Style getStyle() {
        return style;
    }

    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null) callback.onStyleLoaded(style);
        else awaitingStyle.add(callback);
    }

    /**
     * The uri is ignored: an empty Style appears on the next main-looper turn, where Mapbox would
     * load the style from it.
     */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        style = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            style = new Style();
            callback.onStyleLoaded(style);
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(awaitingStyle);
            awaitingStyle.clear();
            for (Style.OnStyleLoaded c : waiting) c.onStyleLoaded(style);
        });
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
    }

    /**
     * Both animateCamera forms jump at once, unlike Mapbox, which animates the camera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }
}
