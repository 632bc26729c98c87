package com.jalbetra.finechat.message.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorritra.framework.adapter.AbsListAdapter;
import com.dorritra.framework.image.ImageLoadUtil;
import com.dorritra.framework.utils.DateUtils;
import com.jalbetra.finechat.R;
import com.jalbetra.finechat.message.model.ImExtNotify;

import java.util.List;

/************************************************
 * 功能说明: "notify" 会话里的通知 Adapter
 ************************************************/
public class NotifyAdapter extends AbsListAdapter<ImExtNotify> {

    public NotifyAdapter(Context context) {
        super(context);
    }

    public List<ImExtNotify> getList() {
        return mList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_notify, parent, false);
        }
        ImExtNotify notify = mList.get(position);
        ImageView avatar = convertView.findViewById(R.id.iv_msg_avatar);
        if (notify.srcUser != null) {
            ImageLoadUtil.loadImageCircle(ImageLoadUtil.aliAvatarSm(notify.srcUser.img), avatar);
            ((TextView) convertView.findViewById(R.id.tv_msg_title)).setText(notify.srcUser.getRemarkOrName());
        } else {
            avatar.setImageResource(R.mipmap.ic_message_notice);
            ((TextView) convertView.findViewById(R.id.tv_msg_title)).setText(R.string.app_notify);
        }
        ((TextView) convertView.findViewById(R.id.tv_msg_text)).setText(notify.message);
        ((TextView) convertView.findViewById(R.id.tv_msg_time)).setText(DateUtils.getAfterTimeStr(notify.sendTime * 1000));
        return convertView;
    }
}
