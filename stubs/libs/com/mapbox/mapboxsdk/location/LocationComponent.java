// Stand-in for the Mapbox Maps SDK 9 LocationComponent: keeps its settings, draws no puck.
package com.mapbox.mapboxsdk.location;

public final class LocationComponent {
    private boolean activated;
    private boolean enabled;
    private int cameraMode = 8;
    private int renderMode = 18;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        activated = true;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

}
