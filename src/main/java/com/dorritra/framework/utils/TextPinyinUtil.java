package com.dorritra.framework.utils;

import java.nio.charset.Charset;

/**
 * Pinyin initials of Chinese characters (GB2312 level-1 characters, ordered by pinyin).
 */
public final class TextPinyinUtil {
    private static final TextPinyinUtil INSTANCE = new TextPinyinUtil();
    private static final Charset GB2312 = Charset.forName("GB2312");
    /** Section/position code where each initial starts; the last entry ends the level-1 block. */
    private static final int[] STARTS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635,
            3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final String INITIALS = "abcdefghjklmnopqrstwxyz";

    public static TextPinyinUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the text starts with a Chinese character. */
    public static boolean isChinaString(String text) {
        return text != null && !text.isEmpty() && Character.UnicodeScript.of(text.codePointAt(0)) == Character.UnicodeScript.HAN;
    }

    /** Whether the text starts with a latin letter. */
    public static boolean isEnglishString(String text) {
        return text != null && !text.isEmpty() && ((text.charAt(0) >= 'a' && text.charAt(0) <= 'z') || (text.charAt(0) >= 'A' && text.charAt(0) <= 'Z'));
    }

    /** The pinyin initial of each Chinese character, e.g. "张三" gives "zs"; other characters stay; unknown ones drop. */
    public String convert(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (!isChinaString(String.valueOf(c))) {
                result.append(c);
                continue;
            }
            byte[] bytes = String.valueOf(c).getBytes(GB2312);
            if (bytes.length < 2) continue;
            int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
            for (int i = 0; i < INITIALS.length(); i++) {
                if (code >= STARTS[i] && code < STARTS[i + 1]) {
                    result.append(INITIALS.charAt(i));
                    break;
                }
            }
        }
        return result.toString();
    }
}
