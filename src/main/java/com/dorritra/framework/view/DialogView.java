/*
 * Builds dialogs on one shared layout, default_dialog, and shows or hides its title, message,
 * input, list, picker and button views for each kind; setters return the dialog for chaining
 * before show. The static factories create, createList and createWheelBirthday record their dialog
 * in current. Calling any of them with a null context dismisses that recorded dialog if it is
 * showing. Button presses go through onButton, which dismisses the dialog and then calls whichever
 * listeners are set. A single static popup is kept in popupWindow; each popuWindow call replaces
 * it and cancelPopu closes it.
 */
package com.dorritra.framework.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import com.dorritra.framework.R;

import java.util.Calendar;
import java.util.List;

/**
 * The app's dialogs, built in a chain: a message/input dialog (create), a list of actions (createList),
 * a birthday picker (createWheelBirthday) or any layout; plus a popup menu at a view (popuWindow).
 * The left button cancels, the right one confirms.
 */
public class DialogView extends Dialog {
    /**
     * The last dialog returned by a factory. Only track replaces it, and recording a new dialog
     * does not dismiss the old one.
     */
    private static DialogView current;
    /**
     * The popup from the last popuWindow call, or null once cancelled.
     */
    private static PopupWindow popupWindow;

    public interface DialogOnClickListener {
        /**
         * isCancel is true for the left button; content is the input's text, read even when the
         * input is hidden.
         */
        void onDialogClick(boolean isCancel, String content);
    }

    public interface DialogOnBtnClickListener {
        void onDialogClick(boolean isLeft);
    }

    public interface DialogViewWheelBirthdayListener {
        /**
         * Each value is a picker number as a decimal string, with the month counted from 1, e.g.
         * "1990", "5", "17".
         */
        void OnDialogWheelBirthday(boolean isCancel, String year, String month, String day);
    }

    public interface OnPopuListener {
        /**
         * isUp is decided before the view is measured and shown, so the layout can still be
         * adjusted to it.
         */
        void onView(View view, boolean isUp);
    }

    public interface DialogViewListener {
        void onView(View view);
    }

    private TextView title;
    private TextView content;
    private EditText edit;
    private TextView left;
    private TextView right;
    private NumberPicker year;
    private NumberPicker month;
    private NumberPicker day;
    private DialogOnClickListener clickListener;
    private DialogOnBtnClickListener btnListener;
    private DialogViewWheelBirthdayListener birthdayListener;
    private AdapterView.OnItemClickListener itemListener;
    /**
     * False by default, so confirming a visible but blank input is ignored.
     */
    private boolean contentCanBeEmpty;
    /**
     * Remembered so that setReturn does not turn outside-touch closing back on after it was
     * switched off.
     */
    private boolean outsideClose = true;
    /**
     * How many milliseconds show waits; 0 or less shows at once.
     */
    private long delayShow;

    /** A dialog showing {@code layout}, handed to {@code listener} to fill in. */
    public DialogView(Context context, @LayoutRes int layout, DialogViewListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(layout, null);
        setContentView(view);
        // The listener runs after setContentView, so it can find and wire the layout's views. This
        // dialog is not recorded in current.
        listener.onView(view);
    }

    private DialogView(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.default_dialog);
        // Makes the window background transparent, so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        title = findViewById(R.id.dialogTitle);
        content = findViewById(R.id.dialogContent);
        edit = findViewById(R.id.dialogEdit);
        left = findViewById(R.id.dialogLeft);
        right = findViewById(R.id.dialogRight);
        // The left button reports isLeft true, which listeners receive as a cancel.
        left.setOnClickListener(v -> onButton(true));
        right.setOnClickListener(v -> onButton(false));
    }

    private static DialogView track(DialogView dialog) {
        // Only a null argument dismisses. The factories pass null when their context is null,
        // which releases the dialog they made before.
        if (dialog == null && current != null && current.isShowing()) current.dismiss();
        current = dialog;
        return dialog;
    }

    /** A message dialog; null releases the last one. */
    public static DialogView create(Context context) {
        return track(context == null ? null : new DialogView(context));
    }

    public static DialogView createList(Context context, List<String> items) {
        return createList(context, items, null);
    }

    /** A list of actions, each in its colour resource; null releases the last dialog. */
    public static DialogView createList(Context context, List<String> items, List<Integer> colors) {
        if (context == null) return track(null);
        DialogView dialog = new DialogView(context);
        // A list has no title or buttons, so it closes only by picking an item or by cancelling
        // the dialog.
        dialog.title.setVisibility(View.GONE);
        dialog.findViewById(R.id.dialogButtons).setVisibility(View.GONE);
        ListView list = dialog.findViewById(R.id.dialogList);
        list.setVisibility(View.VISIBLE);
        // simple_list_item_1's root is a TextView, which getView casts to so it can centre and
        // colour each row.
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                // Colours pair with items by index; positions past the end of colors get no colour
                // set here.
                if (colors != null && position < colors.size()) {
                    view.setTextColor(ContextCompat.getColor(context, colors.get(position)));
                }
                return view;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            if (dialog.itemListener != null) dialog.itemListener.onItemClick(parent, view, position, id);
        });
        return track(dialog);
    }

    /** A year/month/day picker; null releases the last dialog. */
    public static DialogView createWheelBirthday(Context context) {
        if (context == null) return track(null);
        DialogView dialog = new DialogView(context);
        // The wheel container is hidden in the shared layout until a picker dialog shows it.
        dialog.findViewById(R.id.dialogWheel).setVisibility(View.VISIBLE);
        dialog.year = dialog.findViewById(R.id.dialogYear);
        dialog.month = dialog.findViewById(R.id.dialogMonth);
        dialog.day = dialog.findViewById(R.id.dialogDay);
        // Years run from 1900 to the current year, which is read once when the dialog is built.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        dialog.year.setMinValue(1900);
        dialog.year.setMaxValue(thisYear);
        dialog.month.setMinValue(1);
        dialog.month.setMaxValue(12);
        dialog.day.setMinValue(1);
        // Changing the year or month recomputes the day range; e.g. February 2000 allows 29 days.
        NumberPicker.OnValueChangeListener fitDays = (picker, oldVal, newVal) -> dialog.fitDays();
        dialog.year.setOnValueChangedListener(fitDays);
        dialog.month.setOnValueChangedListener(fitDays);
        // setBirthday needs all three pickers bound, so it runs last.
        dialog.setBirthday(null);
        return track(dialog);
    }

    /**
     * Sets the day picker's maximum to the month's length. The calendar is placed on day 1 of the
     * chosen month (month - 1, because Calendar months start at 0) and then asked for its largest
     * day; e.g. year 2023 and month 4 give 30.
     */
    private void fitDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year.getValue(), month.getValue() - 1, 1);
        day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** Shows {@code layout} as a popup next to {@code anchor}: above it when the anchor sits in the lower half. */
    public static void popuWindow(Context context, View anchor, @LayoutRes int layout, OnPopuListener listener) {
        // Only one popup is open at a time, so any earlier one is dismissed first.
        cancelPopu();
        View view = LayoutInflater.from(context).inflate(layout, null);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Compares the anchor's vertical centre with half the screen height. On a 2000 px screen,
        // an anchor at y 1400 that is 100 px tall has its centre at 1450 > 1000, so isUp is true.
        boolean isUp = location[1] + anchor.getHeight() / 2 > context.getResources().getDisplayMetrics().heightPixels / 2;
        listener.onView(view, isUp);
        // The popup is measured before showing so its size can place it relative to the anchor.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Centres the popup on the anchor: a 200 px anchor and a 300 px popup give x = -50.
        int x = (anchor.getWidth() - view.getMeasuredWidth()) / 2;
        // showAsDropDown puts the popup under the anchor. The negative offset of anchor height
        // plus popup height lifts it to sit right above the anchor.
        popupWindow.showAsDropDown(anchor, x, isUp ? -(anchor.getHeight() + view.getMeasuredHeight()) : 0);
    }

    public static void cancelPopu() {
        if (popupWindow != null) popupWindow.dismiss();
        popupWindow = null;
    }

    private void onButton(boolean isLeft) {
        String text = edit.getText().toString();
        // Only the right (confirm) button is checked. If the input is visible and empty content is
        // not allowed, text that is blank after trimming, e.g. "  ", leaves the dialog open and
        // calls no listener.
        if (!isLeft && edit.getVisibility() == View.VISIBLE && !contentCanBeEmpty && text.trim().isEmpty()) return;
        // Every set listener is called, in this order, after the dismiss.
        dismiss();
        if (clickListener != null) clickListener.onDialogClick(isLeft, text);
        if (btnListener != null) btnListener.onDialogClick(isLeft);
        // Only createWheelBirthday sets year, so birthday callbacks come only from picker dialogs.
        if (birthdayListener != null && year != null) {
            birthdayListener.OnDialogWheelBirthday(isLeft, String.valueOf(year.getValue()),
                    String.valueOf(month.getValue()), String.valueOf(day.getValue()));
        }
    }

    public DialogView setTitles(@StringRes int text) {
        return setTitles(getContext().getString(text));
    }

    public DialogView setTitles(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogView setContent(@StringRes int text) {
        return setContent(getContext().getString(text));
    }

    public DialogView setContent(String text) {
        content.setText(text);
        content.setVisibility(View.VISIBLE);
        return this;
    }

    /** The message without a title. */
    public DialogView setContentOnly(@StringRes int text) {
        return setContentOnly(getContext().getString(text));
    }

    public DialogView setContentOnly(String text) {
        title.setVisibility(View.GONE);
        return setContent(text);
    }

    public DialogView setContentPosition(int gravity) {
        content.setGravity(gravity);
        return this;
    }

    /** Message size in sp. */
    public DialogView setContentSize(int size) {
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return this;
    }

    /** Whether confirming an empty input is allowed. */
    public DialogView setContentCanBeEmpty(boolean canBeEmpty) {
        contentCanBeEmpty = canBeEmpty;
        return this;
    }

    public DialogView setEdit(boolean isEdit) {
        edit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        return this;
    }

    public DialogView setEditMaxLength(int maxLength) {
        // Replaces any earlier input filters with this single length limit.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return this;
    }

    public DialogView setEditContent(String text) {
        edit.setText(text);
        // Puts the cursor after the text, so typing continues at its end.
        if (text != null) edit.setSelection(edit.length());
        return this;
    }

    /** Shows only after {@code millis}, e.g. to let a keyboard close first. */
    public DialogView setDelayShow(long millis) {
        delayShow = millis;
        return this;
    }

    /** Only the confirm button. */
    public DialogView setOnlySure() {
        left.setVisibility(View.GONE);
        return this;
    }

    public DialogView setOnlySure(String text) {
        right.setText(text);
        return setOnlySure();
    }

    public DialogView setLeftTxt(@StringRes int text) {
        left.setText(text);
        return this;
    }

    public DialogView setLeftTxt(String text) {
        left.setText(text);
        return this;
    }

    public DialogView setRightTxt(@StringRes int text) {
        right.setText(text);
        return this;
    }

    public DialogView setRightTxt(String text) {
        right.setText(text);
        return this;
    }

    public DialogView setLeftTxtColor(@ColorRes int color) {
        left.setTextColor(ContextCompat.getColor(getContext(), color));
        return this;
    }

    public DialogView setRightTxtColor(@ColorRes int color) {
        right.setTextColor(ContextCompat.getColor(getContext(), color));
        return this;
    }

    /** Whether a touch outside closes the dialog. */
    public DialogView setOutsideClose(boolean close) {
        outsideClose = close;
        setCanceledOnTouchOutside(close);
        return this;
    }

    /** Whether Back closes the dialog. */
    public DialogView setReturn(boolean close) {
        setCancelable(close);
        // Outside touches close the dialog only when both this call and setOutsideClose allow it;
        // e.g. setOutsideClose(false) followed by setReturn(true) keeps outside touches from
        // closing it.
        setCanceledOnTouchOutside(close && outsideClose);
        return this;
    }

    /** The picker's start date, written yyyyMMdd or yyyy-MM-dd; today's date without one. */
    public DialogView setBirthday(String birthday) {
        // Non-digits are dropped, so "1990-05-17" and "19900517" both become 19900517. Fewer than
        // 8 digits keeps today.
        String digits = birthday == null ? "" : birthday.replaceAll("\\D", "");
        Calendar calendar = Calendar.getInstance();
        if (digits.length() >= 8) {
            // Digits 0-3 are the year, 4-5 the month (minus 1 for Calendar) and 6-7 the day, and
            // any further digits are ignored. The calendar is lenient, so "20230231" rolls on to 3
            // March 2023.
            calendar.set(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)) - 1, 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(digits.substring(6, 8)));
        }
        year.setValue(calendar.get(Calendar.YEAR));
        month.setValue(calendar.get(Calendar.MONTH) + 1);
        // The day range is fitted to the chosen month before the day is set, so the day is placed
        // within that month's range.
        fitDays();
        day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        return this;
    }

    public DialogView setListener(DialogOnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public DialogView setListener(DialogOnBtnClickListener listener) {
        btnListener = listener;
        return this;
    }

    public DialogView setOnWheelBirthdayListener(DialogViewWheelBirthdayListener listener) {
        birthdayListener = listener;
        return this;
    }

    public DialogView setOnItemListener(AdapterView.OnItemClickListener listener) {
        itemListener = listener;
        return this;
    }

    /** Window animations {@code style}, the dialog at the bottom. */
    public DialogView setAnim(@StyleRes int style) {
        getWindow().setWindowAnimations(style);
        getWindow().setGravity(Gravity.BOTTOM);
        return this;
    }

    @Override
    public void show() {
        // A positive delay posts the real show to the main looper, so this method returns before
        // the dialog appears.
        if (delayShow > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(super::show, delayShow);
        } else {
            super.show();
        }
    }
}
