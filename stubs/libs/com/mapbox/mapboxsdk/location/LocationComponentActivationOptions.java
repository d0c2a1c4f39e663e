// Stand-in for the Mapbox Maps SDK 9 LocationComponentActivationOptions.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {
    private LocationComponentActivationOptions() {}

    /**
     * Both arguments are ignored here, unlike Mapbox, which keeps them.
     */
    public static Builder builder(Context context, Style style) {
        return new Builder();
    }

    public static final class Builder {
        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions();
        }
    }
}
