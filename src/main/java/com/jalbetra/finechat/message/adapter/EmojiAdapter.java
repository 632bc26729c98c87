/*
 * Supplies emoji cells for a list or grid widget. Each cell is a TextView inflated from
 * list_item_emoji and recycled through a ViewHolder kept in the row view's tag.
 */
package com.jalbetra.finechat.message.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorritra.framework.adapter.AbsListAdapter;
import com.dorritra.framework.view.widget.EmojisHeloper;
import com.jalbetra.finechat.R;

import java.util.List;

/************************************************
 * 功能说明: 输表情Adapter
 ************************************************/

public class EmojiAdapter extends AbsListAdapter<String> {

    public EmojiAdapter(Context context) {
        super(context);
    }

    /**
     * Reads the entry at position from the adapter's own list only to decide whether the cell is
     * blank. The text shown is taken from EmojisHeloper's list at the same index, so position must
     * be valid in both lists.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String emoji = mList.get(position);
        ViewHolder holder = null;
        // Only a fresh row is inflated and given a holder. Recycled rows reuse the holder stored
        // in their tag and skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_emoji, null);
            holder.tvItemEmoji = convertView.findViewById(R.id.tvItemEmoji);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled cell keeps its old text, so an empty or null entry must clear it explicitly.
        if (TextUtils.isEmpty(emoji)) {
            holder.tvItemEmoji.setText("");

        } else {
            // The raw entry is stored as the TextView's own tag, separate from the holder tag on
            // the row view.
            holder.tvItemEmoji.setTag(emoji);

            List<String> emoList = EmojisHeloper.Companion.getInstance().getEmojiList();
            holder.tvItemEmoji.setText(emoList.get(position));
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvItemEmoji;
    }
}
