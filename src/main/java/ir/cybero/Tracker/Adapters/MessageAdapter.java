/*
 * Renders Message entries as expandable cards with a title, an HTML body in a WebView, and a send
 * date in the Persian calendar. Each message's open flag decides whether the extra section is
 * visible. Tapping either the card or the title flips that flag and the visibility together.
 * Because the flag lives on the model rather than the view, the expanded state survives scrolling
 * and recycling.
 */
package ir.cybero.Tracker.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import saman.zamani.persiandate.PersianDateFormat;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Models.Message;
import ir.cybero.Tracker.R;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private ArrayList<Message> messages;

    public MessageAdapter(ArrayList<Message> messages) {
        this.messages = messages;
    }


    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message message = messages.get(position);

        holder.txt_message_item_title.setText(message.title);
        // Newlines become <br> so that plain-text line breaks survive HTML rendering; the null
        // base and history URLs leave the WebView on its default about:blank base.
        holder.wv_message_item_body.loadDataWithBaseURL(null, message.body.replace("\n", "<br>"), "text/html", "utf-8", null);

        // Visibility is set from the model on every bind, since a recycled holder may still show
        // the previous message's expanded state.
        holder.ll_another_container.setVisibility(message.open ? View.VISIBLE : View.GONE);


        // The card and the title share the same toggle, which mutates the Message object itself so
        // the next bind restores the same state.
        holder.card_message_container.setOnClickListener(view -> {
            message.open = !message.open;
            holder.ll_another_container.setVisibility(message.open ? View.VISIBLE : View.GONE);
        });

        holder.txt_message_item_title.setOnClickListener(view -> {
            message.open = !message.open;
            holder.ll_another_container.setVisibility(message.open ? View.VISIBLE : View.GONE);
        });

        // time_send is in seconds; multiplying by the long 1000L gives milliseconds without int
        // overflow, so 90 becomes 90000.
        saman.zamani.persiandate.PersianDate sendDate = new saman.zamani.persiandate.PersianDate(message.time_send * 1000L);
        // Pattern gives year-month-day hour:minute:second in the Persian calendar.
        PersianDateFormat sdf = new PersianDateFormat("Y-m-d H:i:s");
        holder.txt_message_item_date.setText(sdf.format(sendDate));
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = (LayoutInflater) Configs.current_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        CardView card_message_container;
        LinearLayout ll_another_container;
        TextView txt_message_item_title;
        WebView wv_message_item_body;
        TextView txt_message_item_date;

        MessageViewHolder(View view) {
            super(view);
            card_message_container = view.findViewById(R.id.card_message_container);
            ll_another_container = view.findViewById(R.id.ll_another_container);
            txt_message_item_title = view.findViewById(R.id.txt_message_item_title);
            wv_message_item_body = view.findViewById(R.id.wv_message_item_body);
            txt_message_item_date = view.findViewById(R.id.txt_message_item_date);
        }
    }
}
