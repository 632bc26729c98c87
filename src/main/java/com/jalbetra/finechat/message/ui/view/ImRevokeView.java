/*
 * Chat row shown in place of a revoked message. init inflates its layout and finds the time and
 * notice views. Each bind stores the message and its position, then applies the base send-time
 * rule. The notice text depends on whether the revoked message was sent by this user or by the
 * peer. The empty action list leaves the base long-press popup with no entries.
 */
package com.jalbetra.finechat.message.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbetra.finechat.R;
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter;
import com.jalbetra.finechat.message.model.IMMessage;

public class ImRevokeView extends AbsChatMsgView {

    /**
     * Empty, so initPopup adds no labels for this row.
     */
    private static String[] popActions = new String[]{};
    private TextView mRevokeTv;

    public ImRevokeView(Context context, ChatMsgListAdapter adapter) {
        super(context, adapter);
    }

    public ImRevokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ImRevokeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String[] getPopActions() {
        return popActions;
    }

    /**
     * Called from the adapter-taking base constructor; it assigns mSendTimeTv, which setSendTime
     * needs to be non-null.
     */
    @Override
    public void init() {
        LayoutInflater.from(mContext).inflate(R.layout.list_item_im_chat_revoke, this);
        setOrientation(LinearLayout.VERTICAL);
        mSendTimeTv = findViewById(R.id.tv_sendtime);
        mRevokeTv = findViewById(R.id.tv_revoke);
    }

    @Override
    public void setCardContent(IMMessage chatMsgInfo, int position, ViewGroup parent) {
        // The base call stores the message and rebuilds the popup before mPosition is updated
        // below. This is harmless because the popup reads mPosition only when clicked.
        super.setCardContent(chatMsgInfo, position, parent);
        if (chatMsgInfo == null) {
            return;
        }
        // Must be set before setMsgValue, since setSendTime compares against the item at mPosition
        // − 1.
        mPosition = position;
        mChatMsgInfo = chatMsgInfo;

        setMsgValue();
    }

    private void setMsgValue() {
        if (mChatMsgInfo == null) {
            return;
        }
        setSendTime();
        // The message's isSelf flag picks the self or peer wording.
        if (mChatMsgInfo.isSelf()) {
            mRevokeTv.setText(R.string.chat_revoke_self);
        } else {
            mRevokeTv.setText(R.string.chat_revoke_peer);
        }
    }
}
