/*
 * Fetches the user's messages with the token saved under Configs.TokenID and shows them in a list,
 * with pull-to-refresh running the same Refresh call. Each response empties the shared messages
 * list and refills it from the reply. A failed parse or an unsuccessful reply therefore leaves the
 * list empty and shows the placeholder text instead. View fields are looked up in onCreate, and
 * the first Refresh runs there before the swipe listener is attached.
 */
package ir.cybero.Tracker.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import ir.cybero.Tracker.Adapters.MessageAdapter;
import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Models.APIModel;
import ir.cybero.Tracker.Models.Message;
import ir.cybero.Tracker.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends Activity {

    public LinearLayoutManager llm = null;
    /**
     * Filled only by Refresh callbacks and handed to each new MessageAdapter.
     */
    public ArrayList<Message> messages = new ArrayList<>();
    public RecyclerView rv_messages = null;
    public TextView txt_no_message = null;
    public SwipeRefreshLayout swip_messages = null;
    /**
     * Replaced on each non-empty refresh; stays null until the first one.
     */
    public MessageAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        Configs.current_activity = this;
        txt_no_message = findViewById(R.id.txt_no_message);
        rv_messages = findViewById(R.id.rv_messages);
        swip_messages = findViewById(R.id.swip_messages);
        {
            if (txt_no_message != null)
                txt_no_message.setVisibility(View.GONE); // Hide this initialy.
        }
        llm = new LinearLayoutManager(Configs.context);
        if (rv_messages != null)
            rv_messages.setLayoutManager(llm);

        Refresh();
        if (swip_messages != null)
            swip_messages.setOnRefreshListener(this::Refresh);
    }

    @Override
    public void onResume() {
        super.onResume();
        Configs.current_activity = this;
    }

    public void Refresh() {
        if (swip_messages != null)
            swip_messages.setRefreshing(true);
        /// Get new messages
        Configs.api.getMessages(Configs.get(Configs.TokenID)).enqueue(new Callback<APIModel>() {
            @Override
            public void onResponse(Call<APIModel> call, Response<APIModel> response) {
                // Cleared before parsing so old items never mix with new ones.
                messages.clear();
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        Gson converter = new Gson();
                        // The data field is re-serialized and parsed as an array. If data is null,
                        // Gson writes the text null, which JSONArray rejects with a JSONException,
                        // leading to the empty case.
                        JSONArray response_json = new JSONArray(converter.toJson(response.body().data));
                        for (int i = 0; i < response_json.length(); i++) {
                            Message message = new Message();
                            JSONObject message_json = response_json.getJSONObject(i);
                            // Missing fields fall back to defaults: 0 for the numbers and an empty
                            // string for the texts.
                            message.id = message_json.optInt("id", 0);
                            message.title = message_json.optString("title");
                            message.body = message_json.optString("body");
                            message.time_send = message_json.optLong("time_send");
                            message.relation_type = message_json.optInt("relation_type");
                            messages.add(message);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed data shows as no messages, not as a partial list.
                    messages.clear();
                    e.printStackTrace();
                }
                // Refreshing stops on every outcome of onResponse, before the empty check.
                swip_messages.setRefreshing(false);
                if (messages.size() == 0) {
                    if (txt_no_message != null)
                        txt_no_message.setVisibility(View.VISIBLE);
                    // The list shown so far is now empty too.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                // Each refresh binds a fresh adapter over the same messages list.
                if (txt_no_message != null && rv_messages != null && llm != null) {
                    txt_no_message.setVisibility(View.GONE);
                    adapter = new MessageAdapter(messages);
                    rv_messages.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<APIModel> call, Throwable t) {
                // On failure the messages list is left untouched, so earlier items can stay listed
                // while the placeholder text shows.
                swip_messages.setRefreshing(false);
                if (txt_no_message != null)
                    txt_no_message.setVisibility(View.VISIBLE);
                t.printStackTrace();
            }
        });
    }
}
