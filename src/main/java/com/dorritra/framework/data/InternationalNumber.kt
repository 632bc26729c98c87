/*
 * Wraps one Countries value; @Keep protects it from code shrinking.
 */
package com.dorritra.framework.data

import androidx.annotation.Keep

@Keep
data class InternationalNumber(val countries: Countries)
