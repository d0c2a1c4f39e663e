/*
 * Runs the main screen of a tracking app. It shows an OSM raster map, a status dashboard with GPS,
 * network, server, speed and odometer, and a mission panel with source and destination markers and
 * start, reached and end buttons. Two self-reposting handler loops drive it: a 1.5 s loop
 * refreshes the dashboard, and a 10 s loop, started once the map style has loaded, polls
 * checkMission and switches between GotoMissionState and GotoNormalState. State is shared through
 * Configs (current_activity, IsOnline, GPSIsOnline, GPSIsRequest, handler, api) and the static
 * socket in SocketService. The activity registers itself as Configs.current_activity in onCreate
 * and onResume and clears it in onDestroy. The power button starts or stops SocketService, and the
 * stored on/off flag is read back by IsOnline.
 */
package ir.cybero.Tracker.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.ruffian.library.widget.RImageView;

import retrofit2.Callback;
import retrofit2.Response;

import ir.cybero.Tracker.Adapters.DestinationAdapter;
import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Data;
import ir.cybero.Tracker.Models.APIModel;
import ir.cybero.Tracker.Models.Mission;
import ir.cybero.Tracker.Protocol;
import ir.cybero.Tracker.R;
import ir.cybero.Tracker.Services.SocketService;
import ir.cybero.Tracker.utility.BtnProgress;
import ir.cybero.Tracker.utility.utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Views are bound once in onCreate and then used by the loops and by the Retrofit callbacks, which
 * Retrofit delivers on the Android main thread, so they can touch views directly.
 */
public class MainActivity extends Activity {

  /**
   * All three hosts share one {z}/{x}/{y} template, and the TileSet receives every one of them so
   * tile requests can be spread across them.
   */
  private static final String[] tileset_osm = {
    "https://a.tile.openstreetmap.org/{z}/{x}/{y}.png",
    "https://b.tile.openstreetmap.org/{z}/{x}/{y}.png",
    "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png"
  };
  /**
   * Built and connected by initGoogleAPIClient in onCreate, before the dashboard loop first calls
   * GpsStatus, which may use it through showSettingDialog.
   */
  private GoogleApiClient mGoogleApiClient;

  /**
   * Tiles are 256 pixels. The source id "tile_source" must match the RasterLayer added in the
   * style callback in onCreate, or no tiles are drawn.
   */
  RasterSource source = new RasterSource("tile_source", new TileSet("tileset", tileset_osm), 256);

  /**
   * Config key 2000 holds "1" after start_service and "0" after stop_service. Any other stored
   * value, including an empty one, reads as offline.
   */
  public static boolean IsOnline() {
    return Configs.get(2000).equals("1");
  }

  /**
   * These four views are swapped between the normal and mission layouts. Both state methods skip
   * their view work while header is still null.
   */
  LinearLayout header = null;
  LinearLayout ll_info_device = null;
  LinearLayout ll_state = null;
  LinearLayout ll_mission_info = null;

  /**
   * Receives its layout manager and a fresh DestinationAdapter only on the first GotoMissionState
   * pass of each mission, while missionLoaded is false.
   */
  RecyclerView destinationsRecyclerView;

  /**
   * Request code 6 is the one used by both permission requests in onCreate. Only READ_PHONE_STATE
   * is acted on. A denial asks again with the same code while the system still lets the app ask,
   * so a permanent denial ends the prompts.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Both permission requests in onCreate use code 6, so results for any other code are ignored.
    if (requestCode == 6) {
      // permissions and grantResults are parallel arrays, so the same index pairs each name with
      // its outcome.
      for (int count = 0; count < permissions.length; count++) {
        String permission = permissions[count];
        int grantResult = grantResults[count];

        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
          if (grantResult == PackageManager.PERMISSION_GRANTED) {
            // If the map style has not loaded yet, the location component is enabled later by the
            // style callback in onCreate instead of here.
            Configs.Armed();
            if (mapboxMap != null && mapboxMap.getStyle() != null) enableLocationComponent(mapboxMap.getStyle());

            // The flag is read again from stored config so tracking that was switched on in an
            // earlier run restarts once this permission arrives.
            Configs.IsOnline = IsOnline();
            if (Configs.IsOnline) start_service();
            if (txt_imei != null) txt_imei.setText(utility.GetImei());
          } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
              requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, 6);
          }
        }
      }
    }
  }

  /**
   * Runs every 1.5 s from dashboardLoop. An instance that is no longer Configs.current_activity
   * does nothing. Any exception is printed and swallowed, so the loop in onCreate always reaches
   * its postDelayed and keeps running.
   */
  public void UpdateDashboard() {
    if (Configs.current_activity == this) {
      try {
        if (Configs.IsOnline) GpsStatus();
        // The click listeners are reassigned on every pass. They only open system settings when
        // the matching link is actually down.
        btn_server.setOnClickListener(
            (v) -> {
              if (SocketService.socket == null || SocketService.socket.isClosed())
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            });

        gps_btn.setOnClickListener(
            (v) -> {
              if (!Configs.GPSIsOnline)
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            });

        // GPSIsOnline is refreshed by GpsStatus just above only while tracking is on. Otherwise it
        // keeps the value from the last check or from onActivityResult.
        if (Configs.GPSIsOnline) img_gps.setBackground(getResources().getDrawable(R.drawable.green));
        else img_gps.setBackground(getResources().getDrawable(R.drawable.red));

        if (Configs.isNetworkNotAvailable()) img_gsm.setBackground(getResources().getDrawable(R.drawable.red));
        else img_gsm.setBackground(getResources().getDrawable(R.drawable.green));

        // The server light turns green only when a socket exists, is open and the network is
        // available. Any one failing shows red.
        if (SocketService.socket != null
            && !SocketService.socket.isClosed()
            && !Configs.isNetworkNotAvailable())
          img_server.setBackground(getResources().getDrawable(R.drawable.green));
        else img_server.setBackground(getResources().getDrawable(R.drawable.red));

        // An empty value leaves the field untouched. Otherwise it is parsed and integer-divided by
        // 1000, so "12345" shows 12. A non-numeric value throws and is caught below.
        String odometer = Configs.get(50160);
        if (!odometer.isEmpty()) txt_odometer.setText("" + Integer.parseInt(odometer) / 1000);
        // The factor 3.6 converts metres per second to kilometres per hour, and the result is
        // rounded: 10.0 becomes 36.
        double speed = Data.LastData.getSpeed();
        speed *= 3.6;
        txt_speed.setText("" + (int) Math.round(speed));

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Asks the server for this device's mission by IMEI. A body with error_code 0 goes to mission
   * state. A null body or any other code goes to normal state. A network failure only prints and
   * leaves the screen unchanged until the next poll.
   */
  public void UpdateDashboardMission() {
    Configs.api
        .checkMission(utility.GetImei())
        .enqueue(
            new Callback<APIModel>() {
              @Override
              public void onResponse(retrofit2.Call<APIModel> call, Response<APIModel> response) {
                if (response.body() != null && response.body().error_code == 0)
                  GotoMissionState(response.body().data);
                else GotoNormalState();
              }

              @Override
              public void onFailure(retrofit2.Call<APIModel> call, Throwable t) {
                t.printStackTrace();
              }
            });
  }

  TextView txt_wait;
  TextView txt_total_destination;
  TextView txt_price;
  Boolean missionState = false;
  /**
   * Guards the one-time work in GotoMissionState, the adapter setup and the camera fit, so the 10
   * s poll does not reset the list or the view each time. Only GotoNormalState clears it.
   */
  Boolean missionLoaded = false;

  /**
   * The service is started before the null check, so an active mission with no data still turns
   * tracking on. The data object is turned into a JSON string with Gson and then parsed as a
   * JSONObject, so fields can be read with defaults through opt methods.
   */
  public void GotoMissionState(Object data) {
    start_service();
    Gson gson = new Gson();

    if (data == null) return;
    try {
      JSONObject mission = new JSONObject(gson.toJson(data));

      // Status 0 shows only start, 1 only reached and 2 only end. Any other value leaves the three
      // buttons as they were.
      switch (mission.optInt("status", 0)) {
        case 0:
          btn_end.setVisibility(View.GONE);
          btn_reached.setVisibility(View.GONE);
          btn_start.setVisibility(View.VISIBLE);
          break;
        case 1:
          btn_start.setVisibility(View.GONE);
          btn_reached.setVisibility(View.VISIBLE);
          btn_end.setVisibility(View.GONE);
          break;
        case 2:
          btn_start.setVisibility(View.GONE);
          btn_reached.setVisibility(View.GONE);
          btn_end.setVisibility(View.VISIBLE);
          break;
      }

      // A missing "destinations" array throws JSONException. The catch below then skips everything
      // that follows, including setting missionLoaded.
      JSONArray destinations = mission.getJSONArray("destinations");
      if (header != null) {
        header.setBackgroundResource(R.drawable.back1);

        ll_info_device.setVisibility(View.GONE);
        ll_state.setVisibility(View.GONE);
        ll_mission_info.setVisibility(View.VISIBLE);

        txt_source_address.setText(mission.optString("source_address", ""));
        txt_source_fullname.setText(mission.optString("source_fullname", ""));

        // A suggestion of 0, including a missing field, hides the wait row.
        int wait = mission.optInt("park_suggested", 0);
        if (wait != 0) {
          ll_wait.setVisibility(View.VISIBLE);
          txt_wait.setText(wait + " دقیقه توقف ");
        } else ll_wait.setVisibility(View.GONE);

        // The count row appears only with two or more destinations. A single destination hides it.
        if (destinations.length() > 1) {
          ll_total_destination.setVisibility(View.VISIBLE);
          txt_total_destination.setText(destinations.length() + " مقصد ");
        } else ll_total_destination.setVisibility(View.GONE);

        // The pattern groups thousands, so 1500000 becomes "1,500,000" with English-style
        // separators. A price of 0 hides the row.
        long price = mission.optLong("price_suggested", 0);
        if (price != 0) {
          ll_price.setVisibility(View.VISIBLE);
          DecimalFormat formatter = new DecimalFormat("#,###");
          String formattedNumber = formatter.format(price);
          txt_price.setText(formattedNumber + " \u0631\u06cc\u0627\u0644 ");
        } else ll_price.setVisibility(View.GONE);

        // Declared final so the share and call lambdas below can capture them. Missing coordinates
        // fall back to 0.
        final double source_lat = mission.optDouble("source_lat", 0);
        final double source_lng = mission.optDouble("source_lng", 0);
        // Marker work needs a loaded style. The mission poll starts only after the style loads, so
        // this holds from the first poll on.
        if (mapboxMap != null && mapboxMap.getStyle() != null) {
          Style style = mapboxMap.getStyle();
          GeoJsonSource source = (GeoJsonSource) style.getSource("source_marker");
          SymbolLayer symbol_layer = (SymbolLayer) style.getLayer("source_marker");

          // Later polls reuse the source and layer and only move the point. The first pass goes to
          // the else branch and registers the source, the layer and both icons.
          if (source != null && symbol_layer != null) {
            source.setGeoJson(Feature.fromGeometry(Point.fromLngLat(source_lng, source_lat)));

            symbol_layer.setProperties(
                com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage("start"),
                com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize(0.5f),
                com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate(0f),
                com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap(true),
                com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconTranslate(new Float[] {-12f, 0f}),
                com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor("bottom"));
          } else {
            // The "end" icon registered in this branch is the one the destination layers below
            // use. Because the source marker is always handled before the destination loop, the
            // icon exists before any destination layer needs it.
            style.addSource(
                new GeoJsonSource(
                    "source_marker", Feature.fromGeometry(Point.fromLngLat(source_lng, source_lat))));

            style.addImage(
                "start",
                BitmapFactory.decodeResource(
                    Configs.current_activity.getResources(), R.drawable.start1));

            style.addImage(
                "end",
                BitmapFactory.decodeResource(Configs.current_activity.getResources(), R.drawable.end1));
            style.addLayer(
                new SymbolLayer("source_marker", "source_marker")
                    .withProperties(
                        (com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage("start")),
                        com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize(0.5f),
                        com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate(0f),
                        com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap(true),
                        com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconTranslate(new Float[] {-12f, 0f}),
                        com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor("bottom")));
          }

          // The bounds start from the source point and are then widened by each destination in the
          // loop.
          LatLng center = new LatLng();
          center.setLongitude(source_lng);
          center.setLatitude(source_lat);
          LatLngBounds.Builder builder = new LatLngBounds.Builder().include(center);

          ArrayList<Mission> destination_list = new ArrayList<>();

          // Destination i uses the source and layer id "destination_marker" + i. Polls reuse these
          // ids, and GotoNormalState removes them by counting up from 0.
          for (int i = 0; i < destinations.length(); i++) {
            JSONObject row = destinations.getJSONObject(i);
            Mission mm = new Mission();
            mm.destination_address = row.optString("address");
            mm.destination_fullname = row.optString("fullname");
            mm.destination_mobile = row.optString("mobile");
            // optDouble without a default returns NaN when the field is missing.
            mm.destination_lat = row.optDouble("lat");
            mm.destination_lng = row.optDouble("lng");
            destination_list.add(mm);

            GeoJsonSource destination_source =
                (GeoJsonSource) style.getSource("destination_marker" + i);
            SymbolLayer destination_layer = (SymbolLayer) style.getLayer("destination_marker" + i);

            LatLng ll = new LatLng();
            ll.setLongitude(row.optDouble("lng"));
            ll.setLatitude(row.optDouble("lat"));
            builder.include(ll);

            if (destination_source != null && destination_layer != null) {
              destination_source.setGeoJson(
                  Feature.fromGeometry(Point.fromLngLat(row.optDouble("lng"), row.optDouble("lat"))));

              destination_layer.setProperties(
                  com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage("end"),
                  com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize(0.5f),
                  com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate(0f),
                  com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap(true),
                  com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconTranslate(new Float[] {-12f, 0f}),
                  com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor("bottom"));
            } else {
              style.addSource(
                  new GeoJsonSource(
                      "destination_marker" + i,
                      Feature.fromGeometry(
                          Point.fromLngLat(row.optDouble("lng"), row.optDouble("lat")))));

              style.addLayer(
                  new SymbolLayer("destination_marker" + i, "destination_marker" + i)
                      .withProperties(
                          (com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage("end")),
                          com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize(0.5f),
                          com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate(0f),
                          com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap(true),
                          com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconTranslate(new Float[] {-12f, 0f}),
                          com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor("bottom")));
            }
          }

          // Only the first pass of a mission builds the list and fits the camera, so a later poll
          // does not undo the user's panning.
          if (!missionLoaded) {
            LinearLayoutManager RecyclerView_layoutManager =
                new LinearLayoutManager(Configs.context);
            if (destinationsRecyclerView != null)
              destinationsRecyclerView.setLayoutManager(RecyclerView_layoutManager);

            DestinationAdapter adapter = new DestinationAdapter(destination_list, mapboxMap);

            destinationsRecyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Padding is given as left 90, top 300, right 90 and bottom 600 pixels around the
            // bounds that hold the source and every destination.
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 90, 300, 90, 600));
          }
        }

        // The call button is hidden when the number is empty.
        String source_mobile = mission.optString("source_mobile", "");
        if (source_mobile.length() == 0) source_call.setVisibility(View.GONE);
        else source_call.setVisibility(View.VISIBLE);

        source_call.setOnClickListener(
            (view) -> {
              // ACTION_CALL dials at once and depends on the CALL_PHONE permission requested in
              // onCreate. The new-task flag lets Configs.context start the call even if that
              // context is not an activity.
              Intent intent = new Intent(Intent.ACTION_CALL);
              intent.setData(Uri.parse("tel:" + source_mobile));
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              Configs.context.startActivity(intent);
            });

        source_share.setOnClickListener(
            (view) -> {
              // Builds a geo URI with a 0,0 anchor and a query of "lat,lng (address)", for example
              // geo:0,0?q=35.7,51.4 (street). Map apps then place a labelled pin at the source.
              Intent intent =
                  new Intent(
                      Intent.ACTION_VIEW,
                      Uri.parse(
                          "geo:"
                              + 0
                              + ","
                              + 0
                              + "?q="
                              + source_lat
                              + ","
                              + source_lng
                              + " ("
                              + mission.optString("source_address", "")
                              + ")"));

              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);
            });

        // Reads the coordinates from the mission again and zooms to level 15 over 1000 ms.
        source_content.setOnClickListener(
            (view) -> {
              if (mapboxMap != null) {
                LatLng ll = new LatLng();
                ll.setLatitude(mission.optDouble("source_lat", 0));
                ll.setLongitude(mission.optDouble("source_lng", 0));

                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 15), 1000);
              }
            });

        // Every poll replaces these listeners, so they always hold the latest mission. The loading
        // overlay stays visible until a response or a failure arrives.
        btn_start.setOnFinishLongClick(
            (v) -> {
              loading.setVisibility(View.VISIBLE);

              // Sends the token, IMEI, mission id and the last known position. Data.LastData must
              // already hold a fix for these coordinates to mean anything.
              Configs.api
                  .startMission(
                      Configs.get(Configs.TokenID),
                      utility.GetImei(),
                      mission.optInt("id", 0),
                      Data.LastData.getLatitude(),
                      Data.LastData.getLongitude())
                  .enqueue(
                      new Callback<APIModel>() {
                        @Override
                        public void onResponse(retrofit2.Call<APIModel> call, Response<APIModel> response) {
                          // On success the mission is polled again at once, so the buttons move to
                          // the next status without waiting up to 10 s for the poll loop.
                          if (response.body() != null && response.body().error_code == 0) {
                            UpdateDashboardMission();
                            Toast.makeText(Configs.context, "با موفقیت انجام شد", Toast.LENGTH_LONG)
                                .show();
                          } else {
                            String msg = "مشکل در ارتباط با سرور";
                            // The server's own error_message replaces the generic text whenever a
                            // body came back.
                            if (response.body() != null) msg = response.body().error_message;

                            Toast.makeText(Configs.context, msg, Toast.LENGTH_LONG).show();
                          }

                          loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(retrofit2.Call<APIModel> call, Throwable t) {
                          Toast.makeText(Configs.context, "مشکل در ارتباط با سرور", Toast.LENGTH_LONG)
                              .show();
                          loading.setVisibility(View.GONE);
                        }
                      });

              return true;
            });

        // Same flow as start, but calls reachMission. Success polls again so the status moves on,
        // which shows the end button for status 2.
        btn_reached.setOnFinishLongClick(
            (v) -> {
              loading.setVisibility(View.VISIBLE);
              Configs.api
                  .reachMission(
                      Configs.get(Configs.TokenID),
                      utility.GetImei(),
                      mission.optInt("id", 0),
                      Data.LastData.getLatitude(),
                      Data.LastData.getLongitude())
                  .enqueue(
                      new Callback<APIModel>() {
                        @Override
                        public void onResponse(retrofit2.Call<APIModel> call, Response<APIModel> response) {
                          if (response.body() != null && response.body().error_code == 0) {
                            UpdateDashboardMission();
                            Toast.makeText(Configs.context, "با موفقیت انجام شد", Toast.LENGTH_LONG)
                                .show();
                          } else {
                            String msg = "مشکل در ارتباط با سرور";
                            if (response.body() != null) msg = response.body().error_message;

                            Toast.makeText(Configs.context, msg, Toast.LENGTH_LONG).show();
                          }
                          loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(retrofit2.Call<APIModel> call, Throwable t) {
                          Toast.makeText(Configs.context, "مشکل در ارتباط با سرور", Toast.LENGTH_LONG)
                              .show();
                          loading.setVisibility(View.GONE);
                        }
                      });
              return true;
            });

        // The end step makes no server call here. It opens getSignatureActivity with the mission
        // id passed as a string extra.
        btn_end.setOnFinishLongClick(
            (v) -> {
              Intent intent = new Intent(Configs.current_activity, getSignatureActivity.class);
              intent.putExtra("mission_id", "" + mission.optInt("id", 0));
              Configs.current_activity.startActivity(intent);
              return true;
            });

        // camera mode: none
        if (mapboxMap != null) mapboxMap.getLocationComponent().setCameraMode(8);
      }
      // Set after any parse that gets this far, so later polls only refresh values, markers and
      // listeners.
      missionLoaded = true;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the screen to the dashboard layout, sets the camera back to tracking and removes every
   * mission marker. Clearing missionLoaded lets the next mission build its list and fit its camera
   * again.
   */
  public void GotoNormalState() {

    if (header != null) {
      missionLoaded = false;
      header.setBackgroundResource(R.drawable.back);

      ll_info_device.setVisibility(View.VISIBLE);
      ll_state.setVisibility(View.VISIBLE);
      ll_mission_info.setVisibility(View.GONE);

      if (mapboxMap != null) {
        // camera mode: tracking
        mapboxMap.getLocationComponent().setCameraMode(24);
        Style style = mapboxMap.getStyle();

        if (style != null) {

          GeoJsonSource source = (GeoJsonSource) style.getSource("source_marker");
          SymbolLayer symbol_layer = (SymbolLayer) style.getLayer("source_marker");

          // Each layer is removed before its source because Mapbox will not remove a source that a
          // layer still uses.
          if (symbol_layer != null) style.removeLayer(symbol_layer);

          if (source != null) style.removeSource(source);

          // Every "destination_marker" + i created in GotoMissionState is cleared, up to the first
          // missing index.
          for (int i = 0; style.getSource("destination_marker" + i) != null; i++) {
            GeoJsonSource destination_source = (GeoJsonSource) style.getSource("destination_marker" + i);
            symbol_layer = (SymbolLayer) style.getLayer("destination_marker" + i);
            if (symbol_layer != null) style.removeLayer(symbol_layer);

            if (destination_source != null) style.removeSource(destination_source);
          }
        }
      }
    }
  }

  /**
   * One of the three is visible at a time, chosen by mission status in GotoMissionState.
   */
  BtnProgress btn_end;
  BtnProgress btn_reached;
  BtnProgress btn_start;

  /**
   * Reads the GPS provider state into Configs.GPSIsOnline. When GPS is off, it records event 3
   * through Protocol.IsSaved, sends any pending packet over the socket and offers the location
   * settings dialog. It runs every 1.5 s while online, so showSettingDialog relies on GPSIsRequest
   * to avoid stacking dialogs.
   */
  public void GpsStatus() {
    LocationManager locationManager =
        (LocationManager) Configs.context.getSystemService(Context.LOCATION_SERVICE);
    Configs.GPSIsOnline = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    if (!Configs.GPSIsOnline) {
      Protocol.IsSaved(3);

      // SendData returns a hex string. An empty string means there is nothing to send, and
      // anything else is turned into bytes before sending.
      String data = Data.SendData();

      if (!data.isEmpty())
        SocketService.clientRunnable.sendMessage(utility.hexStringToByteArray(data));

      showSettingDialog();
    }
  }

  Button btn_power;
  LinearLayout loading;
  ImageView drawer_btn;
  TextView txt_speed;
  TextView txt_odometer;
  TextView txt_imei;
  TextView txt_source_address;
  TextView txt_source_fullname;
  ImageView source_share;
  ImageView source_call;
  LinearLayout source_content;
  LinearLayout ll_wait;
  LinearLayout ll_total_destination;
  LinearLayout ll_price;
  TextView txt_name;
  TextView txt_mobile;
  RImageView img_profile;
  ImageView img_server;
  ImageView img_gsm;
  ImageView img_gps;
  LinearLayout gsm_btn;
  LinearLayout gps_btn;
  LinearLayout btn_server;
  DrawerLayout mDrawerLayout = null;
  NavigationView nav_view = null;
  /**
   * Null until the getMapAsync callback runs, which is why the methods above test it before use.
   */
  MapboxMap mapboxMap;

  /**
   * Registers this activity in Configs before anything else because menu actions, dialogs and
   * resource loads use Configs.current_activity. It binds views, builds the map, connects the
   * Google client and handles permissions. The 1.5 s dashboard loop is started last, once every
   * view it touches is bound.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Configs.current_activity = this;

    setContentView(R.layout.activity_main);
    Configs.addLog("Start Application");
    utility.CheckUpdate();

    btn_power = (Button) findViewById(R.id.btn_power);
    drawer_btn = (ImageView) findViewById(R.id.drawer_btn);
    loading = (LinearLayout) findViewById(R.id.loading);

    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    nav_view = (NavigationView) findViewById(R.id.nav_view);

    // Each menu item opens its own activity, except logout, which first asks for confirmation. The
    // drawer is anchored to the right edge.
    nav_view.setNavigationItemSelectedListener(
        (item) -> {
          switch (item.getItemId()) {
            case R.id.nav_setting:
              Configs.current_activity.startActivity(
                  new Intent(Configs.current_activity, ConfigActivity.class));
              break;

            case R.id.nav_mission:
              Configs.current_activity.startActivity(
                  new Intent(Configs.current_activity, MissionsActivity.class));
              break;

            case R.id.nav_message:
              Configs.current_activity.startActivity(
                  new Intent(Configs.current_activity, MessagesActivity.class));
              break;

            case R.id.nav_login:
              Configs.current_activity.startActivity(
                  new Intent(Configs.current_activity, LoginActivity.class));
              break;

            case R.id.nav_logout:
              logout();
              break;

            case R.id.nav_log:
              Configs.current_activity.startActivity(
                  new Intent(Configs.current_activity, LogActivity.class));
              break;

            case R.id.nav_help:
              Configs.current_activity.startActivity(
                  new Intent(Configs.current_activity, HelpActivity.class));
              break;
          }
          // close drawer when item is tapped
          mDrawerLayout.closeDrawer(Gravity.RIGHT);

          return true;
        });

    btn_power = (Button) findViewById(R.id.btn_power);
    txt_speed = (TextView) findViewById(R.id.txt_speed);
    txt_odometer = (TextView) findViewById(R.id.txt_odometer);
    img_server = (ImageView) findViewById(R.id.img_server);
    img_gsm = (ImageView) findViewById(R.id.img_gsm);
    img_gps = (ImageView) findViewById(R.id.img_gps);
    gsm_btn = (LinearLayout) findViewById(R.id.gsm_btn);
    gps_btn = (LinearLayout) findViewById(R.id.gps_btn);

    btn_server = (LinearLayout) findViewById(R.id.btn_server);

    header = (LinearLayout) findViewById(R.id.header);
    ll_info_device = (LinearLayout) findViewById(R.id.ll_info_device);
    ll_state = (LinearLayout) findViewById(R.id.ll_state);
    ll_mission_info = (LinearLayout) findViewById(R.id.ll_mission_info);

    txt_imei = (TextView) findViewById(R.id.txt_imei);
    txt_source_address = (TextView) findViewById(R.id.txt_source_address);
    txt_source_fullname = (TextView) findViewById(R.id.txt_source_fullname);
    source_call = (ImageView) findViewById(R.id.source_call);
    source_share = (ImageView) findViewById(R.id.source_share);
    source_content = (LinearLayout) findViewById(R.id.source_content);
    ll_wait = (LinearLayout) findViewById(R.id.ll_wait);
    txt_wait = (TextView) findViewById(R.id.txt_wait);
    ll_total_destination = (LinearLayout) findViewById(R.id.ll_total_destination);
    txt_total_destination = (TextView) findViewById(R.id.txt_total_destination);
    ll_price = (LinearLayout) findViewById(R.id.ll_price);
    txt_price = (TextView) findViewById(R.id.txt_price);

    destinationsRecyclerView = (RecyclerView) findViewById(R.id.destinationsRecyclerView);

    // The name, mobile and picture views live in the navigation header and are filled by
    // loginCheck.
    View v = nav_view.getHeaderView(0);
    txt_name = (TextView) v.findViewById(R.id.txt_name);
    txt_mobile = (TextView) v.findViewById(R.id.txt_mobile);
    img_profile = (RImageView) v.findViewById(R.id.img_profile);

    btn_end = (BtnProgress) findViewById(R.id.btn_end);
    btn_reached = (BtnProgress) findViewById(R.id.btn_reached);
    btn_start = (BtnProgress) findViewById(R.id.btn_start);

    // Battery optimisation exemption exists from Android M on. The system prompt opens only while
    // the app is not yet exempt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String packageName = Configs.context.getPackageName();

      PowerManager pm = (PowerManager) Configs.context.getSystemService(Context.POWER_SERVICE);
      if (!pm.isIgnoringBatteryOptimizations(packageName)) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        Configs.current_activity.startActivity(intent);
      }
    }

    // MapView must receive the activity's lifecycle calls, starting with onCreate here, before
    // getMapAsync.
    MapView mapView = (MapView) findViewById(R.id.mapView);
    mapView.onCreate(savedInstanceState);

    // The empty style string leaves only the OSM raster source and layer added below. The 10 s
    // mission poll is posted only after the style loads, so mapboxMap.getStyle() is not null when
    // GotoMissionState first runs.
    mapView.getMapAsync(
        mapboxInit -> {
          mapboxMap = mapboxInit;
          mapboxMap.getUiSettings().setAttributionEnabled(false);
          mapboxMap.getUiSettings().setLogoEnabled(false);

          // Keeps the current camera target and only sets the zoom to 14.
          mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapboxMap.getCameraPosition().target, 14));
          mapboxMap.setStyle(
              "",
              style -> {
                style.addSource(source);
                style.addLayer(new RasterLayer("tile_layer", "tile_source"));
                // The Runnable is stored in missionPoll so onDestroy can remove it. It polls once
                // right away and then every 10 s.
                Configs.handler.post(
                    missionPoll = new Runnable() {
                      @Override
                      public void run() {
                        UpdateDashboardMission();
                        Configs.handler.postDelayed(this, 10000);
                      }
                    });

                // The location component needs a fully loaded style, which this callback
                // guarantees.
                mapboxMap.getStyle(loadedStyle -> enableLocationComponent(loadedStyle));
              });
        });

    initGoogleAPIClient();

    drawer_btn.setOnClickListener(
        (v1) -> {
          mDrawerLayout.openDrawer(Gravity.RIGHT);
        });

    // The button text and background show the action the next tap will take. Turning off records
    // event 2, flushes pending data and stops the service. Turning on records event 1 and starts
    // the service.
    btn_power.setOnClickListener(
        (v1) -> {
          if (Configs.IsOnline) {
            Configs.addLog("Stop Service with user");
            btn_power.setBackground(getResources().getDrawable(R.drawable.btn_enable));
            btn_power.setText("فعال کردن");
            Protocol.IsSaved(2);

            String data = Data.SendData();

            if (!data.isEmpty())
              SocketService.clientRunnable.sendMessage(utility.hexStringToByteArray(data));
            stop_service();
          } else {
            Configs.addLog("Start Service with user");
            btn_power.setBackground(getResources().getDrawable(R.drawable.btn_disable));
            btn_power.setText("غیرفعال کردن");

            Protocol.IsSaved(1);

            start_service();
          }
          // The flag is flipped only after the branch, so the branch acts on the state from before
          // the tap.
          Configs.IsOnline = !Configs.IsOnline;
        });

    // From Android R the request also includes QUERY_ALL_PACKAGES. From M up to R a shorter list
    // is asked. Both use code 6, which onRequestPermissionsResult handles.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                      != PackageManager.PERMISSION_GRANTED
              || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                      != PackageManager.PERMISSION_GRANTED
              || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                      != PackageManager.PERMISSION_GRANTED
              || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                      != PackageManager.PERMISSION_GRANTED
              || checkSelfPermission(Manifest.permission.CALL_PHONE)
                      != PackageManager.PERMISSION_GRANTED
              || checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                      != PackageManager.PERMISSION_GRANTED
              || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                      != PackageManager.PERMISSION_GRANTED
              || checkSelfPermission(Manifest.permission.QUERY_ALL_PACKAGES)
                      != PackageManager.PERMISSION_GRANTED) {

        requestPermissions(
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.QUERY_ALL_PACKAGES
                },
                6);
      } else {
        // With every checked permission already granted, the IMEI can be shown now rather than
        // after a permission result.
        txt_imei.setText(utility.GetImei());
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
              != PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
              != PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(Manifest.permission.CALL_PHONE)
              != PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
              != PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {

        requestPermissions(
            new String[] {
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.CALL_PHONE,
              Manifest.permission.READ_PHONE_STATE
            },
            6);
      } else {
        txt_imei.setText(utility.GetImei());
      }
    } else {
      // Below Android M permissions are granted at install, so no runtime request is needed.
      txt_imei.setText(utility.GetImei());
    }
    // The replacement thread policy permits every operation, so StrictMode does not flag disk or
    // network work done on this thread.
    StrictMode.ThreadPolicy policy =
        new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);

    // On a first run this is usually not granted yet. Configs.Armed is then called from
    // onRequestPermissionsResult once phone-state access is granted.
    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) Configs.Armed();

    Configs.UpdateParams();

    // The power button starts out matching the stored flag, so the user's last choice survives a
    // restart.
    Configs.IsOnline = IsOnline();
    if (Configs.IsOnline) {
      btn_power.setBackgroundResource(R.drawable.btn_disable);
      btn_power.setText("غیرفعال کردن");
    } else {
      btn_power.setBackgroundResource(R.drawable.btn_enable);
      btn_power.setText("فعال کردن");
    }

    // This starts the 1.5 s dashboard loop. It reposts itself after each run until onDestroy.
    Configs.handler.post(
        dashboardLoop = new Runnable() {
          @Override
          public void run() {
            UpdateDashboard();
            Configs.handler.postDelayed(this, 1500);
          }
        });
  }

  /**
   * Expects mapboxMap to be set and the style to be loaded. Location permission is not checked
   * here. Callers are the style callback in onCreate, the phone-state grant and
   * onPermissionResult.
   */
  @SuppressLint("MissingPermission")
  private void enableLocationComponent(Style loadedMapStyle) {
    LocationComponent locationComponent = mapboxMap.getLocationComponent();

    // Activation binds the component to this activity and the loaded style. It must happen before
    // the component is enabled or given a mode.
    LocationComponentActivationOptions ca = LocationComponentActivationOptions.builder(this, loadedMapStyle).build();
    locationComponent.activateLocationComponent(ca);

    locationComponent.setLocationComponentEnabled(true);
    // camera mode: tracking
    locationComponent.setCameraMode(24);

    // render mode: compass
    locationComponent.setRenderMode(4);
  }

  /**
   * Left empty: no explanation is shown before asking.
   */
  public void onExplanationNeeded(List<String> permissionsToExplain) {}

  /**
   * A grant enables the location component once the style is available. A denial closes this
   * activity.
   */
  public void onPermissionResult(boolean granted) {

    if (granted) {
      mapboxMap.getStyle(style -> enableLocationComponent(style));
    } else {
      finish();
    }
  }

  /**
   * Kept as fields only so onDestroy can remove exactly these callbacks from the shared handler.
   */
  Runnable dashboardLoop;
  Runnable missionPoll;

  @Override
  protected void onDestroy() {
    // Both loops end with this activity. Clearing current_activity stops showSettingDialog from
    // opening its resolution dialog.
    Configs.handler.removeCallbacks(dashboardLoop);
    Configs.handler.removeCallbacks(missionPoll);
    Configs.current_activity = null;
    Configs.addLog("Go to Background");
    super.onDestroy();
  }

  /**
   * connect() is asynchronous, so the first settings checks may run before the connection
   * finishes.
   */
  private void initGoogleAPIClient() {

    mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();

    mGoogleApiClient.connect();
  }

  /**
   * Asks Play services whether the device settings meet a high-accuracy request with a 30 s
   * interval and a 5 s fastest interval. Only the resolution-required outcome is acted on, and
   * every other status code is ignored.
   */
  private void showSettingDialog() {
    LocationRequest request = LocationRequest.create();
    // high accuracy priority
    request.setPriority(100);
    request.setInterval(30 * 1000);
    request.setFastestInterval(5 * 1000);

    com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(request);
    LocationServices.SettingsApi
        .checkLocationSettings(mGoogleApiClient, builder.build())
        .setResultCallback(
            settingsResult -> {
              Status status = settingsResult.getStatus();
              switch (status.getStatusCode()) {
                // resolution required
                case 6:
                  try {
                    // The flag is set before the dialog opens so the 1.5 s GPS checks cannot open
                    // a second one. onActivityResult clears it.
                    if (!Configs.GPSIsRequest) {
                      Configs.GPSIsRequest = true;
                      // A destroyed activity has cleared current_activity, so the resolution is
                      // skipped rather than started from a dead activity.
                      if (Configs.current_activity != null) status.startResolutionForResult(Configs.current_activity, 400);
                    }

                  } catch (Exception e) {
                    e.printStackTrace();
                  }

                  break;
              }
            });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 400 matches the one passed to status.startResolutionForResult in
    // showSettingDialog. Clearing GPSIsRequest lets the dialog be offered again. GPSIsOnline set
    // here holds only until the next GpsStatus call reads the provider again.
    if (requestCode == 400) {
      Configs.GPSIsRequest = false;
      Configs.GPSIsOnline = resultCode == RESULT_OK;
    }
  }

  /**
   * A stored token of 10 characters or fewer counts as logged out, with no server call. On the
   * server path, error codes 1 and 2 clear the token and the picture. Other codes keep the stored
   * name, mobile and picture. The menu is chosen by whether the token is empty.
   */
  public void loginCheck() {
    String tokenID = Configs.get(Configs.TokenID);

    // A token of 10 characters or fewer, including an empty one, takes the local logged-out path
    // below without calling the server.
    if (tokenID.length() > 10) {
      Configs.api
          .loginCheck(tokenID)
          .enqueue(
              new Callback<APIModel>() {

                @Override
                public void onResponse(retrofit2.Call<APIModel> call, Response<APIModel> response) {
                  if (response.body() != null) {
                    switch (response.body().error_code) {
                      case 0:
                        Gson gson = new Gson();
                        // A success with null data returns straight away, which skips the header
                        // refresh and the menu rebuild below.
                        if (response.body().data == null) return;
                        try {
                          JSONObject jObj = new JSONObject(gson.toJson(response.body().data));

                          Configs.set(Configs.NameID, jObj.optString("fullname"));
                          Configs.set(Configs.MobileID, jObj.optString("mobile"));
                          Configs.set(Configs.ProfileID, jObj.optString("pic"));
                        } catch (JSONException e) {
                          e.printStackTrace();
                        }
                        break;
                      case 1:
                      case 2:
                        Configs.set(Configs.NameID, "وارد حساب کاربری خود شوید");
                        Configs.set(Configs.MobileID, "وارد حساب کاربری خود شوید");
                        Configs.set(Configs.TokenID, "");
                        Configs.set(Configs.ProfileID, "");

                        img_profile.setImageResource(R.drawable.user);

                        break;
                    }
                  }

                  // The header and picture are refreshed from stored config, so for codes other
                  // than 0, 1 and 2 the values saved earlier are shown.
                  if (txt_name != null) {
                    // The picture is fetched off the main thread and shown when it arrives.
                    final String pic = Configs.get(Configs.ProfileID);
                    if (!pic.isEmpty())
                      new Thread(() -> {
                        Bitmap bitmap = Configs.downloadImage(pic);
                        Configs.handler.post(() -> img_profile.setImageBitmap(bitmap));
                      }).start();
                    txt_name.setText(Configs.get(Configs.NameID));
                    txt_mobile.setText(Configs.get(Configs.MobileID));
                  }

                  // inflateMenu adds to the existing items, so the menu is cleared first to avoid
                  // duplicates.
                  nav_view.getMenu().clear();
                  if (Configs.get(Configs.TokenID).length() != 0) {
                    nav_view.inflateMenu(R.menu.navigation_menu_login);
                  } else {
                    nav_view.inflateMenu(R.menu.navigation_menu);
                  }
                }

                @Override
                public void onFailure(retrofit2.Call<APIModel> call, Throwable t) {}
              });
    } else {
      Configs.set(Configs.NameID, "وارد حساب کاربری خود شوید");
      Configs.set(Configs.MobileID, "وارد حساب کاربری خود شوید");
      Configs.set(Configs.TokenID, "");

      // This path resets the picture to the default icon without a network call.
      img_profile.setImageResource(R.drawable.user);

      txt_name.setText(Configs.get(Configs.NameID));
      txt_mobile.setText(Configs.get(Configs.MobileID));

      nav_view.getMenu().clear();
      nav_view.inflateMenu(R.menu.navigation_menu);
    }
  }

  /**
   * Shows a confirmation dialog. On confirm, the stored token is sent as both arguments. Only a
   * response with error_code 0 clears the token, deletes the Firebase messaging token and runs
   * loginCheck, which then takes its local logged-out path. Any other outcome leaves the user
   * logged in.
   */
  public void logout() {

    AlertDialog.Builder builder = new AlertDialog.Builder(Configs.current_activity);
    builder.setCancelable(true);
    builder.setTitle("خروج از حساب کاربری");
    builder.setMessage("مایل به خروج از حساب کاربری خود هستید ؟");
    builder.setPositiveButton(
        "خروج",
        (dialog, which) -> {
          final String token_id = Configs.get(Configs.TokenID);
          Configs.api
              .logout(token_id, token_id)
              .enqueue(
                  new Callback<APIModel>() {

                    @Override
                    public void onResponse(retrofit2.Call<APIModel> call, Response<APIModel> response) {
                      if (response.body() != null && response.body().error_code == 0) {

                        Configs.set(Configs.TokenID, "");
                        FirebaseMessaging.getInstance().deleteToken();
                        loginCheck();
                      }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<APIModel> call, Throwable t) {}
                  });
        });

    // The cancel button does nothing beyond closing the dialog.
    builder.setNegativeButton(
        "انصراف",
        (dialog, which) -> {});
    // Create the Alert dialog
    AlertDialog alertDialog = builder.create();
    // Show the Alert Dialog box
    alertDialog.show();
  }

  @Override
  protected void onStop() {

    super.onStop();
  }

  /**
   * Another activity may have replaced Configs.current_activity, so this one registers again.
   * loginCheck runs again so a login made elsewhere shows up. The power button is synced because
   * IsOnline can change while this screen is hidden.
   */
  @Override
  protected void onResume() {
    super.onResume();
    Configs.current_activity = this;
    Configs.addLog("Resume Application");
    loginCheck();
    if (Configs.IsOnline) {
      btn_power.setBackgroundResource(R.drawable.btn_disable);
      btn_power.setText("غیرفعال کردن");
    } else {
      btn_power.setBackgroundResource(R.drawable.btn_enable);
      btn_power.setText("فعال کردن");
    }
  }

  /**
   * SERVICEISRUN keeps repeated calls from the mission poll from starting the service again. The
   * "1" flag is stored only on that path, and from Android O the service must be started in the
   * foreground.
   */
  public void start_service() {
    if (!Configs.SERVICEISRUN) {
      Configs.set(2000, "1");
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        Configs.context.startService(new Intent(Configs.context, SocketService.class));
      } else {
        Configs.context.startForegroundService(new Intent(Configs.context, SocketService.class));
      }
    }
  }

  /**
   * Stores "0" first so IsOnline reads offline on the next launch, then stops the service.
   */
  public void stop_service() {
    Configs.set(2000, "0");
    stopService(new Intent(Configs.context, SocketService.class));
  }
}
