/*
 * Lists missions as cards that show the source address and name, plus optional rows for the final
 * price, suggested stop minutes and destination count. Tapping the info area opens
 * MissionDetailsActivity with the mission id as a string extra. The destination count comes from
 * parsing the mission's destinations field as a JSON array on each bind. Each optional row is
 * shown or hidden on every bind so recycled cards don't keep stale values.
 */
package ir.cybero.Tracker.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.cybero.Tracker.Activities.MissionDetailsActivity;
import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Models.Mission;
import ir.cybero.Tracker.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MissionAdapter extends RecyclerView.Adapter<MissionAdapter.MissionViewHolder> {

    private ArrayList<Mission> missions;

    public MissionAdapter(ArrayList<Mission> missions) {
        this.missions = missions;
    }

    @Override
    public int getItemCount() {
        return missions.size();
    }

    @Override
    public void onBindViewHolder(MissionViewHolder holder, int position) {
        Mission mission = missions.get(position);

        holder.txt_source_address_mission_item.setText(mission.source_address);
        holder.txt_source_fullname_mission_item.setText(mission.source_fullname);



        // The id is concatenated with an empty string, so it travels as a String extra, not an
        // int.
        holder.ll_mission_info_mission_item.setOnClickListener(view -> {
            Intent intent = new Intent(Configs.current_activity, MissionDetailsActivity.class);
            intent.putExtra("mission_id", mission.id+"");
            Configs.current_activity.startActivity(intent);
        });

        // Stays null if destinations is not valid JSON; the exception is only printed, and the
        // destination-count row then hides.
        JSONArray destinations = null;

        try {
            destinations = new JSONArray(mission.destinations);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a positive final price shows the price row; zero or below hides it.
        if(mission.price_end > 0){
            holder.ll_price.setVisibility(View.VISIBLE);

            // Groups thousands with the default locale's separator before the currency word, e.g.
            // 1250000 gives 1,250,000 in an English locale.
            DecimalFormat formatter = new DecimalFormat("#,###");
            String formatted_number = formatter.format(mission.price_end);

            holder.txt_price.setText(formatted_number+" ریال ");
        }else{
            holder.ll_price.setVisibility(View.GONE);
        }

        // The suggested stop time in minutes appears only when positive, followed by a fixed
        // suffix.
        if(mission.park_suggested > 0){
            holder.ll_wait.setVisibility(View.VISIBLE);
            holder.txt_wait.setText(mission.park_suggested+" دقیقه توقف ");
        }else{
            holder.ll_wait.setVisibility(View.GONE);
        }

        // The count row appears only for two or more destinations; a single destination, an empty
        // array or an unparseable field hides it.
        if(destinations != null && destinations.length() > 1){
            holder.ll_total_destination.setVisibility(View.VISIBLE);
            holder.txt_total_destination.setText(destinations.length()+" مقصد ");
        }else{
            holder.ll_total_destination.setVisibility(View.GONE);
        }


    }

    @Override
    public MissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with Configs.current_activity's inflater; attachToRoot false leaves adding the
        // card to RecyclerView.
        LayoutInflater li = (LayoutInflater) Configs.current_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.item_mission, parent, false);
        return new MissionViewHolder(view);
    }

    /**
     * Looks up each card view once; the three LinearLayouts are toggled whole so each optional row
     * hides as a unit.
     */
    static class MissionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_mission_info_mission_item ;
        TextView txt_source_fullname_mission_item;
        TextView txt_source_address_mission_item;
        LinearLayout ll_price;
        LinearLayout ll_wait;
        LinearLayout ll_total_destination;
        TextView txt_total_destination;
        TextView txt_wait;
        TextView txt_price;


        MissionViewHolder(View view) {
            super(view);
            ll_mission_info_mission_item = view.findViewById(R.id.ll_mission_info_mission_item);
            txt_source_fullname_mission_item = view.findViewById(R.id.txt_source_fullname_mission_item);
            txt_source_address_mission_item = view.findViewById(R.id.txt_source_address_mission_item);
            ll_price = view.findViewById(R.id.ll_price);
            ll_wait = view.findViewById(R.id.ll_wait);
            ll_total_destination = view.findViewById(R.id.ll_total_destination);
            txt_total_destination = view.findViewById(R.id.txt_total_destination);
            txt_wait = view.findViewById(R.id.txt_wait);
            txt_price = view.findViewById(R.id.txt_price);
        }
    }
}
