/*
 * Binds each TransactionHistory entry to a three-line row: the amount paid, the date with the
 * service name, and the recipient ID. Inflated rows carry a holder in their tag, so recycled rows
 * skip the view lookups.
 */
package com.vellavex.ahjenti.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.Utility.TransactionHistory;

import java.util.ArrayList;

public class TransactionHistoryAdapter extends BaseAdapter {

    public ArrayList<TransactionHistory> arrayData = new ArrayList<>();

    public Context mContext;

    /**
     * The caller's list is held directly, so edits to it show up after notifyDataSetChanged; the
     * context must be an Activity for the cast in getView.
     */
    public TransactionHistoryAdapter(ArrayList<TransactionHistory> liveArray, Context context){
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
        TransactionHistoryHolder holder = null;

        if (convertView == null) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.activity_transaction_history_adapter, parent, false);

            holder = new TransactionHistoryHolder();
            holder.amountText = convertView
                    .findViewById(R.id.amount_paid);
            holder.dateAndServiceText = convertView.findViewById(R.id.date_and_service);
            holder.customerUniqueIdText = convertView.findViewById(R.id.customerUniqueId);

            convertView.setTag(holder);
        }
        else {
            holder = (TransactionHistoryHolder) convertView.getTag();
        }

        final TransactionHistory transactionHistory = arrayData.get(position);
        // The amount field is appended after the escaped symbol character as it stands, with no
        // number formatting, so 500 shows as that symbol followed by 500.
        holder.amountText.setText("\u20a6" + transactionHistory.amountPaid);
        // Joins date and service as, for example, D -- [S] when the date is D and the service name
        // is S.
        holder.dateAndServiceText.setText(transactionHistory.transactionDate + " -- [" + transactionHistory.serviceFullName + "]");
        holder.customerUniqueIdText.setText("Recipient: " + transactionHistory.CustomerUniqueID);

        return convertView;
    }

    static class TransactionHistoryHolder{
        TextView amountText;
        TextView dateAndServiceText;
        TextView customerUniqueIdText;
    }
}
