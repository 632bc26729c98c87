package com.dorritra.framework.utils;

import java.math.BigDecimal;

/**
 * Money amounts.
 */
public final class AmountUtils {

    /** Fen to yuan with two decimals, e.g. 1990 gives "19.90". */
    public static String changeF2Y(int fen) {
        return BigDecimal.valueOf(fen).movePointLeft(2).setScale(2).toPlainString();
    }
}
