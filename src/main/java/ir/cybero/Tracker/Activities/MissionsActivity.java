/*
 * Shows the device's missions in a scrollable list, loaded from the server on start and again on
 * each pull-to-refresh. Refresh sends the stored token and the device IMEI through Configs.api,
 * rebuilds the shared missions list from the reply, and then either shows the empty-state text or
 * binds a new MissionAdapter to the RecyclerView. onCreate looks up the views and sets the layout
 * manager before the first Refresh, because the callback relies on them.
 */
package ir.cybero.Tracker.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import ir.cybero.Tracker.Adapters.MissionAdapter;
import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Models.APIModel;
import ir.cybero.Tracker.Models.Mission;
import ir.cybero.Tracker.R;
import ir.cybero.Tracker.utility.utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionsActivity extends Activity {

    public MissionAdapter adapter = null;
    public LinearLayoutManager llm = null;
    /**
     * One list instance lives as long as the activity; Refresh clears and refills it, and each
     * adapter is built over this same object.
     */
    public ArrayList<Mission> missions = new ArrayList<>() ;
    public RecyclerView rv_missions = null ;
    public SwipeRefreshLayout swip_missions = null ;
    public TextView txt_no_mission = null ;

    public void Refresh() {
        if(swip_missions != null)
            swip_missions.setRefreshing(true);
        // The request is asynchronous; the list is only changed inside the callbacks, after the
        // reply arrives.
        Configs.api.getMissions(Configs.get(Configs.TokenID), utility.GetImei()).enqueue(new Callback<APIModel>() {
            @Override
            public void onResponse(@NonNull Call<APIModel> call, @NonNull Response<APIModel> response) {
                // Cleared before the success check, so an unsuccessful or bodiless reply leaves an
                // empty list and falls through to the empty-state branch.
                missions.clear();
                if(response.isSuccessful() && response.body() != null) {
                    try {
                        Gson decoder = new Gson();
                        // The body's data field is re-serialized with Gson and parsed with
                        // org.json; if it is not a JSON array, the JSONException is caught and the
                        // list keeps only the entries added before the failure.
                        JSONArray array = new JSONArray(decoder.toJson(response.body().data));
                        for (int i = 0; i < array.length(); i++) {
                            Mission m = new Mission();
                            JSONObject obj = array.getJSONObject(i);
                            // Missing keys fall back to defaults: 0 for the numeric fields and an
                            // empty string for the text fields.
                            m.id = obj.optInt("id",0);
                            m.source_address = obj.optString("source_address");
                            m.source_fullname = obj.optString("source_fullname");
                            m.destinations = obj.optString("destinations");
                            m.price_end = obj.optLong("price_end");
                            m.park_suggested = obj.optInt("park_suggested");
                            missions.add(m);
                        }
                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    }
                }
                swip_missions.setRefreshing(false);
                // The old adapter, if one exists, still wraps this cleared list object, so
                // notifying it removes the stale rows.
                if(missions.size() == 0 && txt_no_mission != null) {
                    txt_no_mission.setVisibility(View.VISIBLE);
                    // The list shown so far is now empty too.
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if(txt_no_mission != null && rv_missions != null && llm != null) {
                    // Binding needs all three views and the layout manager from onCreate; if any
                    // of them is null, nothing is shown for a non-empty result.
                    txt_no_mission.setVisibility(View.GONE);
                    adapter = new MissionAdapter(missions);
                    rv_missions.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onFailure(@NonNull Call<APIModel> call, @NonNull Throwable t) {
                // On a network failure the list is not cleared, but the empty-state text is shown
                // anyway.
                swip_missions.setRefreshing(false);
                if(txt_no_mission != null)
                    txt_no_mission.setVisibility(View.VISIBLE);
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_missions);
        Configs.current_activity = this ;
        txt_no_mission = this.findViewById(R.id.txt_no_missions);
        rv_missions = this.findViewById(R.id.rv_missions);
        swip_missions = this.findViewById(R.id.swip_missions);
        if(txt_no_mission != null)
            txt_no_mission.setVisibility(View.GONE);
        // Created before the first Refresh so that the non-empty branch, which requires llm, can
        // bind results.
        llm =  new LinearLayoutManager(Configs.context);
        if(rv_missions != null)
            rv_missions.setLayoutManager(llm);
        Refresh();
        if(swip_missions != null) {
            // Pull-to-refresh reruns the same request; the first load has already been started
            // above.
            swip_missions.setOnRefreshListener(this::Refresh);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Configs.current_activity = this ;
    }

}
