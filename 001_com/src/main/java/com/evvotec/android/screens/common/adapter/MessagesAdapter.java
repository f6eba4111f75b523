/*
 * Adapts a list of Message objects to ListView rows, each showing up to two text lines and a
 * delete icon. Tapping the icon removes that row's message from the list, passes the remaining
 * count to the OnMessageListener, then redraws the list. In BaseMapFragment, a count of zero hides
 * the message box and cancels its close timer.
 */
package com.evvotec.android.screens.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvotec.android.R;
import com.evvotec.android.screens.common.bean.Message;

import java.util.ArrayList;

public class MessagesAdapter extends BaseAdapter {

    private Context mContext;
    ArrayList<Message> mMessages;
    private OnMessageListener mMessageLisetner;

    public interface OnMessageListener {
        void onMessageRemove(int msgCount);
    }

    /**
     * Constructor
     *
     * @param context
     * @param messages
     * @param pReportAdapter
     */
    public MessagesAdapter(Context context, ArrayList<Message> messages,
                           OnMessageListener pReportAdapter) {

        mContext = context;
        // The list is held by reference, so deletions made here also change the caller's list.
        this.mMessages = messages;
        mMessageLisetner = pReportAdapter;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions are used as IDs, so an ID moves to another message after a deletion.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // Inflate the list view item layout
        if (v == null) {
            // A new row is inflated only when there is no recycled view to reuse.
            v = View.inflate(mContext, R.layout.message_box_item_layout, null);
        }

        // Set the message details into list item views
        TextView msg1TV = (TextView) v
                .findViewById(R.id.message_box_item_message1_tv);
        TextView msg2TV = (TextView) v
                .findViewById(R.id.message_box_item_message2_tv);

        ImageView msgDelIV = (ImageView) v
                .findViewById(R.id.message_box_item_delete_iv);
        // The listener is set again on every bind. It reads the message from the icon's tag
        // instead of capturing the position, so a recycled row deletes the message it currently
        // shows.
        msgDelIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Remove the selected message from array
                mMessages.remove(v.getTag());

                if (mMessageLisetner != null) {
                    // The count is taken after the removal, so deleting one of two messages
                    // reports 1.
                    mMessageLisetner.onMessageRemove(mMessages.size());
                }
                //  Remove selected message from list view
                notifyDataSetChanged();
            }
        });

        // Set the message into tags
        Message msgBean = mMessages.get(position);
        msgDelIV.setTag(msgBean);

        // Assign messages into text view and if not then hide text views
        if (msgBean.message1 != null) {
            // Visibility is set on both branches because a recycled row may still hide or show a
            // line from its previous message.
            msg1TV.setText(msgBean.message1);
            msg1TV.setVisibility(View.VISIBLE);
        } else
            msg1TV.setVisibility(View.GONE);

        if (msgBean.message2 != null) {
            msg2TV.setText(msgBean.message2);
            msg2TV.setVisibility(View.VISIBLE);
        } else
            msg2TV.setVisibility(View.GONE);

        return v;
    }

}
