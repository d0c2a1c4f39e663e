// Stand-in for the Mapbox Maps SDK 9 Layer base class.
package com.mapbox.mapboxsdk.style.layers;

public abstract class Layer {
    private final String id;
    private final String sourceId;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }
}
