package com.dorritra.framework.utils.permission;

/**
 * Which vendor system the device runs (over blankj's RomUtils).
 */
public final class RomUtils {

    public static boolean isMiuiRom() {
        return com.blankj.utilcode.util.RomUtils.isXiaomi();
    }

    public static boolean isOppo() {
        return com.blankj.utilcode.util.RomUtils.isOppo();
    }

    public static boolean isVivo() {
        return com.blankj.utilcode.util.RomUtils.isVivo();
    }
}
