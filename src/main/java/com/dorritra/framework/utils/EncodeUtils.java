/*
 * Static pass-throughs to the library's Base64 decoding of a string and encoding of bytes to a
 * string.
 */
package com.dorritra.framework.utils;

/**
 * Base64 (over blankj's EncodeUtils).
 */
public final class EncodeUtils {

    public static byte[] base64Decode(String input) {
        return com.blankj.utilcode.util.EncodeUtils.base64Decode(input);
    }

    public static String base64Encode2String(byte[] input) {
        return com.blankj.utilcode.util.EncodeUtils.base64Encode2String(input);
    }
}
