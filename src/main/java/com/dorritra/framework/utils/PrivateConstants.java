/*
 * Holds compile-time constants: an app id, a key where present and a long business id for each
 * push channel prefix, plus a business id for FCM and a Bugly app id.
 */
package com.dorritra.framework.utils;

public class PrivateConstants {

    public static final String HW_PUSH_APPID = "";

    /**
     * The HW channel has an id and a business id but no key constant, unlike the other channel
     * groups.
     */
    public static final long HW_PUSH_BUZID = 0L;

    public static final String XM_PUSH_APPID = "";
    public static final String XM_PUSH_APPKEY = "";
    public static final long XM_PUSH_BUZID = 0L;

    public static final String MZ_PUSH_APPID = "";
    public static final String MZ_PUSH_APPKEY = "";
    public static final long MZ_PUSH_BUZID = 0L;

    public static final String OPPO_PUSH_APPID = " ";
    public static final String OPPO_PUSH_APPKEY = "";
    public static final long OPPO_PUSH_BUZID = 0L;

    public static final String VIVO_PUSH_APPID = "";
    public static final String VIVO_PUSH_APPKEY = "";
    public static final long VIVO_PUSH_BUZID = 0L;

    // 这个推送是fcm的不是三方的
    public static final long GOOGLE_FCM_PUSH_BUZID = 0L;


    public static final String BUGLY_APPID = "";

}
