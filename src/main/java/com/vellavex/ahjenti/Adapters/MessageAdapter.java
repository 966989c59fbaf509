/*
 * Turns a list of Messages into inbox rows showing subject, date and body, and marks unread
 * messages by painting the subject on a grey background with black text. Recycled rows reuse a
 * holder kept in the view tag, and each bind sets either the unread look or the read look, so no
 * styling carries over from the row's previous message.
 */
package com.vellavex.ahjenti.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellavex.ahjenti.Dialog.Messages;
import com.vellavex.ahjenti.R;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    private ArrayList<Messages> arrayData = new ArrayList<>();

    private Context mContext;

    /**
     * The list is kept by reference, not copied; the context must be an Activity, since getView
     * casts it to reach the layout inflater.
     */
    public MessageAdapter(ArrayList<Messages> liveArray, Context context){
        mContext = context;
        arrayData = liveArray;
    }

    public int getCount() {
        return arrayData.size();
    }

    public Object getItem(int position) {
        return arrayData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        MessageHolder holder = null;

        if (convertView == null) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.messages_row, parent, false);

            holder = new MessageHolder();
            holder.subject = convertView.findViewById(R.id.subject);
            holder.timestamp = convertView.findViewById(R.id.timestamp);
            holder.message = convertView.findViewById(R.id.message);
            // Saves the subject's colors from the freshly inflated layout, before any bind changes
            // them, so read rows can be put back to the layout's own colors.
            holder.subjectColors = holder.subject.getTextColors();

            convertView.setTag(holder);
        }
        else {
            holder = (MessageHolder) convertView.getTag();
        }

        final Messages message = arrayData.get(position);
        // Only the exact string unread gets the highlight; any other status is shown as read, and
        // a null status would throw here.
        if (message.status.equals("unread")) {
            holder.subject.setText(message.subject);
            holder.subject.setBackgroundColor(convertView.getResources().getColor(R.color.grey));
            holder.subject.setTextColor(convertView.getResources().getColor(R.color.black));

        }else{
            holder.subject.setText(message.subject);
            // a recycled unread row loses its unread look
            holder.subject.setBackgroundResource(0);
            holder.subject.setTextColor(holder.subjectColors);

        }
        holder.timestamp.setText(message.date);
        holder.message.setText(message.message);

        return convertView;
    }

    private static class MessageHolder {
        TextView subject;
        TextView timestamp;
        TextView message;
        ColorStateList subjectColors;
    }
}
