/*
 * Base card for one row of the chat message list. A subclass inflates its layout in init, which
 * the adapter-taking constructor calls. On each bind, setCardContent stores the message and
 * rebuilds the long-press popup from the action keys that getPopActions returns. A chosen action
 * is sent back through the adapter's long-click listener, using the position held in mPosition.
 * Subclasses must set mPosition themselves and call setSendTime to decide whether the time header
 * shows. Clicking the peer's avatar opens that user's profile, and checkPlayable blocks playback
 * while a video call is active.
 */
package com.jalbetra.finechat.message.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import com.dorritra.framework.utils.DateUtils;
import com.dorritra.framework.utils.LogUtils;
import com.dorritra.framework.utils.ScreenUtil;
import com.dorritra.framework.utils.Utils;
import com.dorritra.framework.view.AbstractCard;
import com.dorritra.framework.view.CusToast;
import com.jalbetra.finechat.R;
import com.jalbetra.finechat.base.widget.user.UserAvatarView;
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter;
import com.jalbetra.finechat.message.model.IMMessage;
import com.jalbetra.finechat.rtc.ui.VideoChatActivity;
import com.jalbetra.finechat.user.ui.UserCenterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息基类
 */

public abstract class AbsChatMsgView extends AbstractCard<IMMessage> implements View.OnClickListener {
    /**
     * The message currently bound to this card; the popup and click handlers read it at event
     * time.
     */
    public IMMessage mChatMsgInfo;
    public TextView mSendTimeTv;
    /**
     * List index of the bound message. The base class never sets it, so subclasses must assign it
     * on bind before setSendTime runs.
     */
    public int mPosition;

    protected UserAvatarView mUserIv;
    public ChatMsgListAdapter mAdapter;
    /**
     * By default the menu offers delete and revoke, with no copy. Subclasses change this by
     * overriding getPopActions.
     */
    private static String[] defaultPopActions = {PopAction.ACTION_DEL, PopAction.ACTION_REVOKE};

    public AbsChatMsgView(Context context, ChatMsgListAdapter adapter) {
        super(context);
        mAdapter = adapter;
        // init runs inside this constructor, so a subclass override runs before that subclass's
        // own field initializers. Fields it assigns must not have initializers, or they would be
        // overwritten.
        init();
    }

    protected void init() {
    }

    /**
     * Constructors taking an AttributeSet neither set mAdapter nor call init here.
     */
    public AbsChatMsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsChatMsgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be called after the subclass has assigned mUserIv, otherwise it throws
     * NullPointerException.
     */
    protected void setAvatarOnClickListener() {
        mUserIv.setOnClickListener(this);
    }

    protected String[] getPopActions() {
        return defaultPopActions;
    }

    @CallSuper
    @Override
    public void setCardContent(IMMessage chatMsgInfo, int position, ViewGroup parent) {
        // A null message leaves the previous binding and popup untouched.
        if (chatMsgInfo == null) {
            return;
        }
        mChatMsgInfo = chatMsgInfo;
        initPopup();
    }

    protected void initPopup() {
        // Subclasses can override getPopAnchorView to attach the menu to a child view; returning
        // null disables the popup.
        final View anchor = getPopAnchorView();
        if (anchor == null) {
            return;
        }
        PopupList popup = new PopupList();
        List<String> popActions = new ArrayList<>();
        String[] actions = getPopActions();
        // Action keys become labels in order. Revoke is listed only when the message reports it
        // can still be revoked, and unknown keys are skipped.
        for (String a : actions) {
            switch (a) {
                case PopAction.ACTION_COPY:
                    popActions.add(mContext.getString(R.string.app_copy));
                    break;
                case PopAction.ACTION_DEL:
                    popActions.add(mContext.getString(R.string.app_delete));
                    break;
                case PopAction.ACTION_REVOKE:
                    if (mChatMsgInfo.canRevoke()) {
                        popActions.add(mContext.getString(R.string.action_revoke));
                    }
                    break;
            }
        }
        popup.init(mContext, anchor, popActions, (popupView, position, id) -> {
            // Nothing happens unless the adapter exposes a long-click listener, even for copy.
            if (mAdapter != null && mAdapter.getMChatMsgLongClickListener() != null) {
                // id indexes the key array returned by getPopActions, not the label list built
                // above.
                String action = actions[id];
                switch (action) {
                    case PopAction.ACTION_COPY:
                        // Copy works only when the anchor is a TextView with non-empty text.
                        if (anchor instanceof TextView) {
                            String text = ((TextView) anchor).getText().toString();
                            if (!TextUtils.isEmpty(text)) {
                                Utils.copy2Clipboard(text);
                                CusToast.view(mContext, R.layout.toast_style, R.id.toast_tv, "已复制到剪贴板");
                            }
                        }
                        break;
                    case PopAction.ACTION_DEL:
                        // mPosition is read when the item is clicked, so it reflects the latest
                        // bind.
                        mAdapter.getMChatMsgLongClickListener().onDeleteMsg(mPosition);
                        break;
                    case PopAction.ACTION_REVOKE:
                        mAdapter.getMChatMsgLongClickListener().onRevokeMsg(mPosition);
                        break;
                }
            }
        });
        // Adds a 16×8 dp arrow indicator to point the popup at the anchor.
        ImageView arrowView = new ImageView(mContext);
        arrowView.setImageResource(R.mipmap.popuplist_arrow);
        popup.setIndicatorView(arrowView);
        popup.setIndicatorSize(ScreenUtil.dip2px(mContext, 16), ScreenUtil.dip2px(mContext, 8));
    }

    protected View getPopAnchorView() {
        return this;
    }

    public void setSendTime() {
        if (mSendTimeTv == null) {
            return;
        }
        // The first row always shows its time.
        if (mPosition == 0) {
            mSendTimeTv.setVisibility(View.VISIBLE);
            mSendTimeTv.setText(mChatMsgInfo.timeText());
        } else {
            try {
                // Example: for position 3, the timestamp is compared with item 2's. The label
                // shows only when DateUtils.longInterval, given 1800, returns true.
                if (mAdapter != null && mPosition < mAdapter.getCount()) {
                    IMMessage lastMessage = (IMMessage) mAdapter.getList().get(mPosition - 1);
                    if (lastMessage != null) {
                        if (DateUtils.longInterval(mChatMsgInfo.getTimestamp(), lastMessage.getTimestamp(), 1800)) {
                            mSendTimeTv.setText(mChatMsgInfo.timeText());
                            mSendTimeTv.setVisibility(View.VISIBLE);
                        } else {
                            mSendTimeTv.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e);
                mSendTimeTv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mUserIv) {
            // Only a peer's avatar opens the profile, and only when the adapter has a target user;
            // tapping your own avatar does nothing.
            if (!mChatMsgInfo.isSelf() && mAdapter.getToUser() != null) {
                UserCenterActivity.Companion.startActivity(mContext, mAdapter.getToUser(), mAdapter.getToUser().getUserType());
            }
        }
    }

    /**
     * Shows a toast and returns false while a video call is in progress; otherwise returns true.
     */
    protected boolean checkPlayable() {
        if (VideoChatActivity.Companion.isCalling()) {
            CusToast.centerToast(getContext(), R.string.tip_calling);
            return false;
        }
        return true;
    }

    /**
     * Keys that getPopActions returns and that both initPopup switches compare against.
     */
    public static class PopAction {
        public static final String ACTION_COPY = "copy";
        public static final String ACTION_REVOKE = "revoke";
        public static final String ACTION_DEL = "del";
    }
}
