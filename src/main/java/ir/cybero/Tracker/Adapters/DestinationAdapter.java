/*
 * Binds a list of Mission entries to destination rows in a RecyclerView, one row per mission, each
 * with a title, address, name, and call and map buttons. onCreateViewHolder inflates the row
 * through the activity held in Configs. onBindViewHolder fills the row and attaches three click
 * handlers: one dials the destination mobile, one opens a geo URI in another app, and one animates
 * the shared MapboxMap camera to the destination. The constructor stores the caller's list and map
 * directly, so item count and binding always read that same list.
 */
package ir.cybero.Tracker.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Models.Mission;
import ir.cybero.Tracker.R;

import java.util.ArrayList;

public class DestinationAdapter extends RecyclerView.Adapter<DestinationAdapter.DestinationViewHolder> {

    /**
     * Map whose camera moves when a row body is tapped; if it is null, tapping a row body does
     * nothing.
     */
    private MapboxMap mapboxMap;
    private ArrayList<Mission> missions;

    public DestinationAdapter(ArrayList<Mission> missions, MapboxMap mapboxMap) {
        this.missions = missions;
        this.mapboxMap = mapboxMap;
    }


    @Override
    public int getItemCount() {
        return missions.size();
    }

    @Override
    public void onBindViewHolder(DestinationViewHolder holder, int position) {
        Mission mission = missions.get(position);


        // A number is added only when there are several destinations: with three missions,
        // position 1 gets the base title plus " 2", while a single mission shows the bare title.
        String destination_title = "مقصد";

        if(missions.size() > 1){
            int number = position+1;
            destination_title += " "+number+"";
        }

        // The divider separates a row from the one above, so the first row hides it; both branches
        // are set because a recycled holder keeps the visibility from its previous position.
        if(position == 0){
            holder.destination_divider.setVisibility(View.GONE);
        }else{
            holder.destination_divider.setVisibility(View.VISIBLE);
        }

        holder.txt_destination_title.setText(destination_title);
        holder.txt_destination_address.setText(mission.destination_address);
        holder.txt_destination_fullname.setText(mission.destination_fullname);

        // An empty mobile string hides the call button, so a row without a number offers no way to
        // start the call intent.
        if(mission.destination_mobile.length() == 0){
            holder.destination_call.setVisibility(View.GONE);
        }else{
            holder.destination_call.setVisibility(View.VISIBLE);
        }

        // ACTION_CALL places the call directly rather than opening the dialer, and the new-task
        // flag lets it start from Configs.context, which need not be an activity.
        holder.destination_call.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:"+mission.destination_mobile+""));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Configs.context.startActivity(intent);
        });

        holder.destination_share.setOnClickListener(view -> {
            // The geo URI uses a 0,0 center and a query of lat,lng followed by the address in
            // parentheses as the pin label; for example, 10.5, 20.25 and address X give
            // geo:0,0?q=10.5,20.25 (X).
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+mission.destination_lat+","+mission.destination_lng+" ("+mission.destination_address+")"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Configs.current_activity.startActivity(intent);
        });

        holder.destination_content.setOnClickListener(view -> {
            if(this.mapboxMap != null){
                // Builds the target from the mission's coordinates, then zooms to level 15 over
                // 1000 ms.
                LatLng latLng = new LatLng();
                latLng.setLatitude(mission.destination_lat);
                latLng.setLongitude(mission.destination_lng);
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0), 1000);
            }
        });
    }

    @Override
    public DestinationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with Configs.current_activity's inflater; passing parent with attachToRoot
        // false applies the parent's layout params but leaves adding the view to RecyclerView.
        LayoutInflater li = (LayoutInflater) Configs.current_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.destination_item, parent, false);
        return new DestinationViewHolder(view);
    }

    /**
     * Looks up each child view once per inflated row so that binding does no findViewById calls.
     */
    static class DestinationViewHolder extends RecyclerView.ViewHolder {
        TextView txt_destination_title;
        TextView txt_destination_address;
        TextView txt_destination_fullname;
        ImageView destination_call;
        ImageView destination_share;
        LinearLayout destination_content;
        View destination_divider;

        DestinationViewHolder(View view) {
            super(view);
            txt_destination_title = view.findViewById(R.id.txt_destination_title);
            txt_destination_address = view.findViewById(R.id.txt_destination_address);
            txt_destination_fullname = view.findViewById(R.id.txt_destination_fullname);
            destination_call = view.findViewById(R.id.destination_call);
            destination_share = view.findViewById(R.id.destination_share);
            destination_content = view.findViewById(R.id.destination_content);
            destination_divider = view.findViewById(R.id.destination_divider);
        }
    }
}
