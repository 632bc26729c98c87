package com.jalbetra.finechat.message.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorritra.framework.adapter.AbsListAdapter;
import com.jalbetra.finechat.R;
import com.jalbetra.finechat.base.widget.user.UserAvatarView;
import com.jalbetra.finechat.mine.model.User;

import java.util.List;

/************************************************
 * 功能说明: 通讯录（按字母排序）Adapter
 ************************************************/
public class ImFriendSortAdapter extends AbsListAdapter<User> {

    public ImFriendSortAdapter(Context context) {
        super(context);
    }

    public List<User> getList() {
        return mList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.im_friend_list_address_item, parent, false);
        }
        User user = mList.get(position);
        UserAvatarView avatarView = convertView.findViewById(R.id.userAvatar_view);
        avatarView.bindUser(user, true);
        ((TextView) convertView.findViewById(R.id.tv_user_name)).setText(user.getRemarkOrName());
        return convertView;
    }
}
