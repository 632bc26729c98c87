package com.jalbetra.finechat.message.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * 长按锚点后在其上方弹出的横向菜单，箭头指向锚点
 */
public class PopupList {

    public interface PopupListListener {
        void onPopupListClick(View contextView, int contextPosition, int position);
    }

    private Context mContext;
    private View mAnchorView;
    private List<String> mPopupItemList;
    private PopupListListener mPopupListListener;
    private View mIndicatorView;
    private int mIndicatorWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mIndicatorHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public void init(Context context, View anchorView, List<String> popupItemList, PopupListListener listener) {
        mContext = context;
        mAnchorView = anchorView;
        mPopupItemList = popupItemList;
        mPopupListListener = listener;
        anchorView.setOnLongClickListener(v -> {
            showPopupListWindow();
            return true;
        });
    }

    public void setIndicatorView(View indicatorView) {
        mIndicatorView = indicatorView;
    }

    public void setIndicatorSize(int width, int height) {
        mIndicatorWidth = width;
        mIndicatorHeight = height;
    }

    private void showPopupListWindow() {
        if (mPopupItemList == null || mPopupItemList.isEmpty()) {
            return;
        }
        LinearLayout contentView = new LinearLayout(mContext);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout itemsView = new LinearLayout(mContext);
        itemsView.setBackgroundColor(0xCC000000);
        contentView.addView(itemsView);
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        int padding = (int) (10 * mContext.getResources().getDisplayMetrics().density);
        for (int i = 0; i < mPopupItemList.size(); i++) {
            final int position = i;
            TextView itemView = new TextView(mContext);
            itemView.setText(mPopupItemList.get(i));
            itemView.setTextColor(Color.WHITE);
            itemView.setPadding(padding * 2, padding, padding * 2, padding);
            itemView.setOnClickListener(v -> {
                popupWindow.dismiss();
                if (mPopupListListener != null) {
                    mPopupListListener.onPopupListClick(mAnchorView, 0, position);
                }
            });
            itemsView.addView(itemView);
        }
        if (mIndicatorView != null) {
            if (mIndicatorView.getParent() != null) {
                ((ViewGroup) mIndicatorView.getParent()).removeView(mIndicatorView);
            }
            contentView.addView(mIndicatorView, new LinearLayout.LayoutParams(mIndicatorWidth, mIndicatorHeight));
        }
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWindow.showAsDropDown(mAnchorView, (mAnchorView.getWidth() - contentView.getMeasuredWidth()) / 2,
                -(mAnchorView.getHeight() + contentView.getMeasuredHeight()));
    }
}
