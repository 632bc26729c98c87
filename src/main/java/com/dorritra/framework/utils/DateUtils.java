package com.dorritra.framework.utils;

import android.os.CountDownTimer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A countdown timer reporting to an {@link OnDateListener}, and the date/time texts the screens show.
 */
public class DateUtils extends CountDownTimer {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private OnDateListener listener;

    public interface OnDateListener {
        void onTick(long millisUntilFinished);

        void onFinish();
    }

    public DateUtils(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public DateUtils setListener(OnDateListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) listener.onTick(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        if (listener != null) listener.onFinish();
    }

    /** How long ago a moment (ms) was: 刚刚, N分钟前, N小时前, N天前, then the date. */
    public static String getAfterTimeStr(long millis) {
        long diff = System.currentTimeMillis() - millis;
        if (diff < MINUTE) return "刚刚";
        if (diff < HOUR) return diff / MINUTE + "分钟前";
        if (diff < DAY) return diff / HOUR + "小时前";
        if (diff < 30 * DAY) return diff / DAY + "天前";
        return long2String(millis, "yyyy-MM-dd");
    }

    /** Time of a chat message (seconds): HH:mm today, 昨天 HH:mm, MM月dd日 HH:mm this year, else with the year. */
    public static String getChatTimeStr(long seconds) {
        long millis = seconds * 1000;
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
        if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) return long2String(millis, "yyyy年MM月dd日 HH:mm");
        if (days == 0) return long2String(millis, "HH:mm");
        if (days == 1) return long2String(millis, "昨天 HH:mm");
        return long2String(millis, "MM月dd日 HH:mm");
    }

    /** Full years since a birthday written yyyyMMdd or yyyy-MM-dd; 0 when it can't be read. */
    public static int getCurrentAge(String birthday) {
        String digits = birthday == null ? "" : birthday.replaceAll("\\D", "");
        if (digits.length() < 8) return 0;
        int year = Integer.parseInt(digits.substring(0, 4));
        int monthDay = Integer.parseInt(digits.substring(4, 8));
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        if ((now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < monthDay) age--;
        return Math.max(age, 0);
    }

    public static String getDate2String(long millis, String pattern) {
        return long2String(millis, pattern);
    }

    public static String long2String(long millis) {
        return long2String(millis, "yyyy-MM-dd HH:mm");
    }

    public static String long2String(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Time left of a period (start and length in seconds), e.g. "1小时2分钟5秒"; "0秒" once over. */
    public static String getDiffTime(long startAt, long duration) {
        long left = startAt + duration - System.currentTimeMillis() / 1000;
        if (left <= 0) return "0秒";
        StringBuilder text = new StringBuilder();
        long[] units = {86400, 3600, 60, 1};
        String[] names = {"天", "小时", "分钟", "秒"};
        for (int i = 0; i < units.length; i++) {
            long n = left / units[i];
            left %= units[i];
            if (n > 0) text.append(n).append(names[i]);
        }
        return text.toString();
    }

    /** Seconds as mm:ss, or h:mm:ss from one hour on. */
    public static String formatSeconds(long seconds) {
        return generateShortTime((int) seconds);
    }

    /** Seconds as mm:ss, or h:mm:ss from one hour on, e.g. 125 gives "02:05". */
    public static String generateShortTime(int seconds) {
        return SystemUtils.stringForTime(seconds * 1000);
    }

    /** Whether two moments (seconds) lie more than {@code seconds} apart. */
    public static boolean longInterval(long first, long second, long seconds) {
        return Math.abs(first - second) > seconds;
    }
}
