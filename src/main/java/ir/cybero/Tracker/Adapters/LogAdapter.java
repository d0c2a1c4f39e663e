/*
 * Shows LogItem entries as rows of log text and time in a RecyclerView, reading the list passed to
 * the constructor by position on each bind.
 */
package ir.cybero.Tracker.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.cybero.Tracker.LogItem;
import ir.cybero.Tracker.R;

import java.util.ArrayList;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.MyViewHolder> {
    /**
     * This is the caller's own list instance, so additions show only after the caller notifies the
     * adapter of the change.
     */
    ArrayList<LogItem> logDataList;

    public LogAdapter(ArrayList<LogItem> logDataList){
        this.logDataList = logDataList;
    }

    @Override
    public int getItemCount() {
        return logDataList.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        LogItem logData = logDataList.get(position);
        holder.txt_log_text.setText(logData.log_text);
        holder.txt_log_time.setText(logData.log_time);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context; attachToRoot false leaves attaching the row to
        // RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.log_item, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Holds the two text views, looked up once per inflated row and reused on every rebind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_log_text;
        public TextView txt_log_time;

        public MyViewHolder(View view) {
            super(view);
            txt_log_text = (TextView) view.findViewById(R.id.txt_log_text);
            txt_log_time = (TextView) view.findViewById(R.id.txt_log_time);
        }
    }
}
