// Stand-in for Kongzue DialogV3 CustomDialog: a dialog showing a layout that the caller binds.
package com.kongzue.dialog.v3;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import androidx.appcompat.app.AppCompatActivity;

public class CustomDialog {
    public interface OnBindView {
        void onBind(CustomDialog dialog, View v);
    }

    private final Dialog mDialog;

    private CustomDialog(AppCompatActivity activity, int layoutResId, OnBindView onBindView) {
        mDialog = new Dialog(activity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(activity, layoutResId, null);
        if (onBindView != null) onBindView.onBind(this, view);
        mDialog.setContentView(view);
        if (mDialog.getWindow() != null) mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static CustomDialog show(AppCompatActivity activity, int layoutResId, OnBindView onBindView) {
        CustomDialog dialog = new CustomDialog(activity, layoutResId, onBindView);
        dialog.mDialog.show();
        return dialog;
    }

    public void doDismiss() {
        mDialog.dismiss();
    }
}
