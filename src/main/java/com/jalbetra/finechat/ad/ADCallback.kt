/*
 * Outcomes a splash ad load reports back: shown, finished, failed or absent.
 */
package com.jalbetra.finechat.ad

interface ADCallback {
    fun onAdShow(showBrand: Boolean)
    fun onAdFinish()
    fun onAdError()
    fun onNoAd()
}
