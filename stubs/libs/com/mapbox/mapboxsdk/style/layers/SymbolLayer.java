// Stand-in for the Mapbox Maps SDK 9 SymbolLayer: keeps its property values by name.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

public class SymbolLayer extends Layer {
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value);
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<String> getIconImage() {
        // Null if icon-image was never set; Mapbox returns a PropertyValue holding its default.
        return (PropertyValue<String>) properties.get("icon-image");
    }
}
