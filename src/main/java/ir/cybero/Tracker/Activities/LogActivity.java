/*
 * Lists stored log rows, highest id first and at most 10000, and reloads them on pull-to-refresh
 * and after the clear button empties the table. onCreate must find both views before its first
 * loadLogs call, because loadLogs uses them directly. onCreate also records this activity in
 * Configs.current_activity, and onResume does the same again.
 */
package ir.cybero.Tracker.Activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.cybero.Tracker.Adapters.LogAdapter;
import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.LogItem;
import ir.cybero.Tracker.R;
import ir.cybero.Tracker.utility.DataBase;

import java.util.ArrayList;

public class LogActivity extends Activity {
    SwipeRefreshLayout swipeContainer;
    RecyclerView rv_log;

    /**
     * Wired to the clear button in onCreate; reloading right after clearing shows the now empty
     * list.
     */
    public void clearLog(View view) {
        DataBase.clearLog();
        loadLogs();
    }

    public void loadLogs() {
        swipeContainer.setRefreshing(true);
        ArrayList<LogItem> mylist = new ArrayList<>();
        // The always-true 1=1 lets the order and limit clauses follow the condition argument.
        Cursor cursor = DataBase.read_table("logs", "1=1 order by id desc limit 10000");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                LogItem log = new LogItem();
                // Columns are read by position, so index 1 must hold the text and index 2 the
                // time.
                log.log_text = cursor.getString(1);
                log.log_time = cursor.getString(2);
                mylist.add(log);
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
        // Each load builds a fresh adapter and layout manager rather than updating the old ones.
        LogAdapter adapter = new LogAdapter(mylist);
        rv_log.setLayoutManager(new LinearLayoutManager(this));
        rv_log.setAdapter(adapter);
        swipeContainer.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configs.current_activity = this;
        setContentView(R.layout.log_activity);
        rv_log = findViewById(R.id.rv_log);
        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(this::loadLogs);
        loadLogs();
        findViewById(R.id.btn_clear_log).setOnClickListener(this::clearLog);

    }

    @Override
    public void onResume() {
        super.onResume();
        Configs.current_activity = this;
    }
}
