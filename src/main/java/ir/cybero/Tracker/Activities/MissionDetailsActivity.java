/*
 * Shows the details of one mission as text rows and map markers. The mission is named by the
 * mission_id intent extra. onCreate binds the views and closes the screen when the id is absent.
 * Otherwise it waits for the map and a raster tile style before calling loadDetails. loadDetails
 * fetches the mission from Configs.api. On a zero error_code it fills the rows, hides optional
 * rows whose value is zero or empty, places a start marker and one marker per destination, and
 * fits the camera around them; a failed request or nonzero code shows a toast and finishes the
 * activity. The map view's start, stop and destroy follow the activity's own.
 */
package ir.cybero.Tracker.Activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Models.APIModel;
import ir.cybero.Tracker.R;
import ir.cybero.Tracker.utility.utility;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MissionDetailsActivity extends Activity {

  /**
   * Text views filled by loadDetails; each is bound in onCreate and must be bound before the
   * response arrives.
   */
  TextView txt_company_name, txt_company_tel, txt_source_fullname, txt_source_mobile, txt_started_at, txt_mission_id,
    txt_cargo_type, txt_cargo_weight, txt_cargo_price, txt_source_address, txt_destination_address, txt_delivered_by,
    txt_delivered_mobile, txt_delivered_national_code, txt_price_income, txt_ended_at, txt_time, txt_odo, txt_insurance_price,
    txt_price_service, txt_price_final;
  /**
   * Row containers for optional values, hidden when their value is empty or zero; loading is an
   * overlay removed once a successful response has been handled.
   */
  LinearLayout ll_services_price, ll_insurance_price, ll_cargo_type, ll_cargo_weight, ll_cargo_price, ll_delivered_by,
    ll_delivered_mobile, ll_delivered_national_code, loading;
  /**
   * Three URL templates for the same raster tiles; the renderer fills {z}, {x} and {y} with the
   * zoom level and tile coordinates.
   */
  private static final String[] tileset_osm = new String[]{
    "https://a.tile.openstreetmap.org/{z}/{x}/{y}.png",
    "https://b.tile.openstreetmap.org/{z}/{x}/{y}.png",
    "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png"
  };
  MapboxMap mapboxMap;
  MapView mapView;
  /**
   * Source of 256-pixel tiles built from tileset_osm. It is added to the style in onCreate under
   * the id tile_source, which the raster layer refers to.
   */
  RasterSource source = new RasterSource(
    "tile_source",
    new TileSet("tileset", tileset_osm),
    256
  );
  /**
   * Read from the intent extras in onCreate and sent with the details request; an absent or empty
   * value closes the screen.
   */
  String mission_id;

  /**
   * Called with the loaded style once the map is ready, so the marker code below normally finds a
   * style. It requests the mission asynchronously and does all view and map updates in the
   * response callback, which Retrofit on Android runs on the main thread.
   */
  public void loadDetails(Style style) {
    Log.i("TAGGGGGGGGGG", "LOAD START");
    // The request carries the token stored in Configs, the device id from utility.GetImei and this
    // screen's mission id.
    Configs.api.getMissionInfo(Configs.get(Configs.TokenID), utility.GetImei(), mission_id).enqueue(
      new Callback<APIModel>() {
        @Override
        public void onFailure(Call<APIModel> call, Throwable t) {
          // Network or conversion failures leave nothing to show, so the screen closes instead of
          // staying on the loading overlay.
          Toast.makeText(Configs.context, "مشکل در بارگذاری اطلاعات", Toast.LENGTH_LONG).show();
          finish();
        }

        @Override
        public void onResponse(Call<APIModel> call, Response<APIModel> response) {
          // Only a non-null body with error_code 0 counts as success; anything else falls to the
          // else branch below.
          if (response.body() != null && response.body().error_code == 0) {
            try {
              Gson gson = new Gson();
              Log.i("TAGGGGGGGGGG", gson.toJson(response.body().data).toString());

              // The data object is serialized back to JSON text and reparsed with org.json so each
              // field can be read with opt methods and defaults, whatever its model type.
              JSONObject obj = new JSONObject(gson.toJson(response.body().data));
              // getJSONArray throws JSONException when destinations is missing or not an array.
              // That skips every row and marker below, and the catch only logs it.
              JSONArray destinations = obj.getJSONArray("destinations");

              // Groups digits in threes, for example 1500000 becomes 1,500,000; the separator
              // character follows the default locale.
              NumberFormat formatter = new DecimalFormat("#,###");

              // A missing or zero price hides its row; for example price_service 0 sets
              // ll_services_price to GONE, while 250000 shows "250,000" with the rial suffix.
              long price_service = obj.optLong("price_service", 0);
              if (price_service > 0) {
                txt_price_service.setText(formatter.format(price_service) + " ریال ");
                ll_services_price.setVisibility(View.VISIBLE);
              } else {
                ll_services_price.setVisibility(View.GONE);
              }

              long insurance_price = obj.optLong("insurance_price", 0);
              if (insurance_price > 0) {
                txt_insurance_price.setText(formatter.format(insurance_price) + " ریال ");
                ll_insurance_price.setVisibility(View.VISIBLE);
              } else {
                ll_insurance_price.setVisibility(View.GONE);
              }

              long cargo_price = obj.optLong("cargo_price", 0);
              if (cargo_price > 0) {
                txt_cargo_price.setText(formatter.format(cargo_price) + " ریال ");
                ll_cargo_price.setVisibility(View.VISIBLE);
              } else {
                ll_cargo_price.setVisibility(View.GONE);
              }

              // Text rows follow the same rule with length instead of value: a missing key yields
              // the empty default and hides the row.
              String cargo_weight = obj.optString("cargo_weight", "");
              if (cargo_weight.length() > 0) {
                txt_cargo_weight.setText(cargo_weight);
                ll_cargo_weight.setVisibility(View.VISIBLE);
              } else {
                ll_cargo_weight.setVisibility(View.GONE);
              }

              String cargo_type = obj.optString("cargo_type", "");
              if (cargo_type.length() > 0) {
                txt_cargo_type.setText(cargo_type);
                ll_cargo_type.setVisibility(View.VISIBLE);
              } else {
                ll_cargo_type.setVisibility(View.GONE);
              }

              String delivered_by = obj.optString("delivered_by", "");
              if (delivered_by.length() > 0) {
                txt_delivered_by.setText(delivered_by);
                ll_delivered_by.setVisibility(View.VISIBLE);
              } else {
                ll_delivered_by.setVisibility(View.GONE);
              }

              String delivered_mobile = obj.optString("delivered_mobile", "");
              if (delivered_mobile.length() > 0) {
                txt_delivered_mobile.setText(delivered_mobile);
                ll_delivered_mobile.setVisibility(View.VISIBLE);
              } else {
                ll_delivered_mobile.setVisibility(View.GONE);
              }

              String delivered_national_code = obj.optString("delivered_national_code", "");
              if (delivered_national_code.length() > 0) {
                txt_delivered_national_code.setText(delivered_national_code);
                ll_delivered_national_code.setVisibility(View.VISIBLE);
              } else {
                ll_delivered_national_code.setVisibility(View.GONE);
              }

              // These fields have no row to hide, so a missing key just leaves the view showing an
              // empty string.
              txt_company_name.setText(obj.optString("company_name", ""));
              txt_company_tel.setText(obj.optString("company_tel", ""));
              txt_source_fullname.setText(obj.optString("source_fullname", ""));
              txt_source_mobile.setText(obj.optString("source_mobile", ""));
              txt_source_address.setText(obj.optString("source_address", ""));
              txt_started_at.setText(obj.optString("started_at", ""));
              txt_ended_at.setText(obj.optString("ended_at", ""));
              txt_mission_id.setText(obj.optString("mission_id", ""));
              txt_destination_address.setText(obj.optString("destination_address", ""));

              txt_destination_address.setText(obj.optString("destination_address", ""));
              // Final price and income are always shown, even at zero, for example "0" with the
              // rial suffix.
              long price_final = obj.optLong("price_final", 0);
              long price_income = obj.optLong("price_income", 0);
              int time = obj.optInt("time", 0);
              int odo = obj.optInt("odo", 0);
              // The duration in time is turned into display text by Configs.getDiffDate.
              txt_time.setText(Configs.getDiffDate(time));
              // The distance is shown as a whole number followed by a kilometre suffix, for
              // example 12 gives "12 کیلومتر ".
              txt_odo.setText(odo + " کیلومتر ");
              txt_price_income.setText(formatter.format(price_income) + " ریال ");
              txt_price_final.setText(formatter.format(price_final) + " ریال ");
              double start_lat = obj.optDouble("source_lat", 0);
              double start_lng = obj.optDouble("source_lng", 0);
              // The markers and camera are touched only when both the map and its style exist;
              // otherwise only the text rows are filled.
              if (mapboxMap != null && mapboxMap.getStyle() != null) {
                Style mapStyle = mapboxMap.getStyle();
                // The source and the layer share the id source_marker. When both already exist
                // from an earlier load they are updated in place; otherwise they are created in
                // the else branch.
                GeoJsonSource start = (GeoJsonSource) mapStyle.getSource("source_marker");
                SymbolLayer startLayer = (SymbolLayer) mapStyle.getLayer("source_marker");
                if (start != null && startLayer != null) {
                  start.setGeoJson(Feature.fromGeometry(Point.fromLngLat(start_lng, start_lat)));
                  // Half-size icon, anchored at its bottom edge so the icon's base sits on the
                  // coordinate, shifted 12 pixels left, and drawn even when it overlaps other
                  // symbols.
                  startLayer.setProperties(
                    PropertyFactory.iconImage("start"),
                    PropertyFactory.iconSize(0.5f),
                    PropertyFactory.iconRotate(0f),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconTranslate(new Float[]{-12f, 0f}),
                    PropertyFactory.iconAnchor("bottom")
                  );
                } else {
                  mapStyle.addSource(new GeoJsonSource("source_marker",
                    Feature.fromGeometry(Point.fromLngLat(start_lng, start_lat))));

                  // Both marker images are registered together with the first start marker, so the
                  // destination layers below can refer to end on the same style.
                  mapStyle.addImage(
                    "start",
                    BitmapFactory.decodeResource(Configs.current_activity.getResources(), R.drawable.start1)
                  );
                  mapStyle.addImage(
                    "end",
                    BitmapFactory.decodeResource(Configs.current_activity.getResources(), R.drawable.end1)
                  );
                  mapStyle.addLayer(new SymbolLayer("source_marker", "source_marker").withProperties(
                    PropertyFactory.iconImage("start"),
                    PropertyFactory.iconSize(0.5f),
                    PropertyFactory.iconRotate(0f),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconTranslate(new Float[]{-12f, 0f}),
                    PropertyFactory.iconAnchor("bottom")));
                }

                // The bounds start from the source point and grow with every destination, so the
                // camera fit below covers all markers.
                LatLng start_location = new LatLng();
                start_location.setLongitude(start_lng);
                start_location.setLatitude(start_lat);
                LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder().include(start_location);
                for (int i = 0; i < destinations.length(); i++) {
                  JSONObject it = destinations.getJSONObject(i);
                  // Each destination index gets its own source and layer, for example index 2 uses
                  // destination_marker2 for both; an existing pair at that index is updated,
                  // otherwise a new pair is added.
                  GeoJsonSource destination = (GeoJsonSource) mapStyle.getSource("destination_marker" + i);
                  SymbolLayer destinationLayer = (SymbolLayer) mapStyle.getLayer("destination_marker" + i);

                  LatLng l1 = new LatLng();
                  // Coordinates are read with optDouble, so the LatLng, the bounds and the marker
                  // point all use the same values.
                  l1.setLongitude(it.optDouble("lng"));
                  l1.setLatitude(it.optDouble("lat"));
                  latLngBuilder.include(l1);
                  if (destination != null && destinationLayer != null) {
                    destination.setGeoJson(Feature.fromGeometry(Point.fromLngLat(it.optDouble("lng"), it.optDouble("lat"))));
                    destinationLayer.setProperties(
                      PropertyFactory.iconImage("end"),
                      PropertyFactory.iconSize(0.5f),
                      PropertyFactory.iconRotate(0f),
                      PropertyFactory.iconAllowOverlap(true),
                      PropertyFactory.iconTranslate(new Float[]{-12f, 0f}),
                      PropertyFactory.iconAnchor("bottom")
                    );
                  } else {
                    mapStyle.addSource(new GeoJsonSource("destination_marker" + i,
                      Feature.fromGeometry(Point.fromLngLat(it.optDouble("lng"), it.optDouble("lat")))));

                    mapStyle.addLayer(new SymbolLayer("destination_marker" + i, "destination_marker" + i).withProperties(
                      PropertyFactory.iconImage("end"),
                      PropertyFactory.iconSize(0.5f),
                      PropertyFactory.iconRotate(0f),
                      PropertyFactory.iconAllowOverlap(true),
                      PropertyFactory.iconTranslate(new Float[]{-12f, 0f}),
                      PropertyFactory.iconAnchor("bottom")));
                  }
                }
                // Animates to the bounds of the start and all destinations with 90 pixels of
                // padding on every side.
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), 90, 90, 90, 90));
              }

            } catch (JSONException e) {
              e.printStackTrace();
            }
            // Runs after the try even when parsing failed, so the loading overlay is removed
            // whenever the server reported success.
            loading.setVisibility(View.GONE);
          } else {
            // A null body or any nonzero error_code is handled like a network failure: toast, then
            // close.
            Toast.makeText(Configs.context, "مشکل در بارگذاری اطلاعات", Toast.LENGTH_LONG).show();
            MissionDetailsActivity.this.finish();
          }

        }
      });
  }

  /**
   * Binds every view before anything can call loadDetails. It then reads mission_id and stops
   * early without one; only then does it start the map setup that leads to loadDetails.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_mission_details);
    Configs.current_activity = this;

    mapView = this.findViewById(R.id.mapViewMission);
    // MapView needs its own onCreate before getMapAsync and before the lifecycle calls forwarded
    // below.
    mapView.onCreate(savedInstanceState);

    ll_cargo_type = findViewById(R.id.ll_cargo_type);
    ll_cargo_weight = findViewById(R.id.ll_cargo_weight);
    ll_cargo_price = findViewById(R.id.ll_cargo_price);
    ll_delivered_by = findViewById(R.id.ll_delivered_by);
    ll_delivered_mobile = findViewById(R.id.ll_delivered_mobile);
    ll_delivered_national_code = findViewById(R.id.ll_delivered_national_code);
    ll_services_price = findViewById(R.id.ll_price_service);
    ll_insurance_price = findViewById(R.id.ll_insurance_price);

    txt_company_name = findViewById(R.id.txt_company_name);
    txt_company_tel = findViewById(R.id.txt_company_tel);
    txt_source_fullname = findViewById(R.id.txt_source_fullname);
    txt_source_mobile = findViewById(R.id.txt_source_mobile);
    txt_started_at = findViewById(R.id.txt_started_at);
    txt_mission_id = findViewById(R.id.txt_mission_id);
    txt_cargo_type = findViewById(R.id.txt_cargo_type);
    txt_cargo_weight = findViewById(R.id.txt_cargo_weight);
    txt_cargo_price = findViewById(R.id.txt_cargo_price);
    txt_source_address = findViewById(R.id.txt_source_address);
    txt_destination_address = findViewById(R.id.txt_destination_address);
    txt_delivered_by = findViewById(R.id.txt_delivered_by);
    txt_delivered_mobile = findViewById(R.id.txt_delivered_mobile);
    txt_delivered_national_code = findViewById(R.id.txt_delivered_national_code);
    txt_price_income = findViewById(R.id.txt_price_income);
    txt_price_service = findViewById(R.id.txt_price_service);
    txt_ended_at = findViewById(R.id.txt_ended_at);
    txt_time = findViewById(R.id.txt_total_time);
    txt_odo = findViewById(R.id.txt_total_odo);
    txt_insurance_price = findViewById(R.id.txt_insurance_price);
    txt_price_final = findViewById(R.id.txt_price_final);
    loading = findViewById(R.id.loading);

    // Extras may be absent entirely, in which case mission_id stays null and the check below
    // closes the screen.
    if (getIntent().getExtras() != null) {
      mission_id = getIntent().getExtras().getString("mission_id");
    }

    // Without an id the screen closes before the map is set up or details are requested.
    if (mission_id == null || mission_id.equals("")) {
      Toast.makeText(Configs.context, "مشکل در بارگذاری اطلاعات", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    // Map setup is chained: map ready, then the style is set and the raster tile layer added, then
    // getStyle hands the loaded style to loadDetails.
    mapView.getMapAsync(map -> {
      mapboxMap = map;
      mapboxMap.getUiSettings().setAttributionEnabled(false);
      mapboxMap.getUiSettings().setLogoEnabled(false);
      // Sets zoom 14 around the current camera target until the details arrive and the camera is
      // fitted to the markers.
      mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapboxMap.getCameraPosition().target, 14));
      mapboxMap.setStyle("", style -> {
        style.addSource(source);
        // The layer draws the tiles of tile_source, which must be added to the style first, as on
        // the line above.
        style.addLayer(new RasterLayer("tile_layer", "tile_source"));
        map.getStyle(MissionDetailsActivity.this::loadDetails);
      });
    });
  }

  /**
   * Points Configs.current_activity back at this screen when it returns to the foreground, since
   * loadDetails reads marker bitmaps through it.
   */
  @Override
  protected void onResume() {
    super.onResume();
    Configs.current_activity = this;
  }

  // The map view follows this screen's lifecycle, so its renderer stops and is released with it.
  @Override
  protected void onStart() {
    super.onStart();
    mapView.onStart();
  }

  @Override
  protected void onStop() {
    // The map is stopped before the activity's own onStop, in reverse of the order used in
    // onStart.
    mapView.onStop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // The map view is destroyed before the activity so its resources are released while the
    // activity still exists.
    mapView.onDestroy();
    super.onDestroy();
  }

}
