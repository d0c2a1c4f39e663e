// Stand-in for Google Play services' LocationServices: settings are answered from the device's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api();

    /**
     * This stub answers from the GPS provider alone and posts to the main looper; Play services
     * checks the requested settings.
     */
    public static final SettingsApi SettingsApi = (client, request) -> new PendingResult<LocationSettingsResult>() {
        @Override
        public void setResultCallback(ResultCallback<? super LocationSettingsResult> callback) {
            LocationManager manager = client.getContext().getSystemService(LocationManager.class);
            boolean on = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            LocationSettingsResult result = new LocationSettingsResult(new Status(on ? 0 : 6));
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }
    };

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
