// Stand-in for the Mapbox Maps SDK 9 Style: keeps sources, layers and images by id.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private final Map<String, Source> sources = new HashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    public Source getSource(String id) {
        return sources.get(id);
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public void addSource(Source source) {
        // A duplicate id throws IllegalStateException here, where Mapbox throws
        // CannotAddSourceException.
        if (sources.containsKey(source.getId())) throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
    }

    public void addLayer(Layer layer) {
        // Mapbox throws CannotAddLayerException here instead.
        if (layers.containsKey(layer.getId())) throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        layers.put(layer.getId(), layer);
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public boolean removeLayer(Layer layer) {
        return layers.remove(layer.getId()) != null;
    }

    public boolean removeSource(Source source) {
        return sources.remove(source.getId()) != null;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
