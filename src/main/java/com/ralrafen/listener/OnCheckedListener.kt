package com.ralrafen.listener

/** Told when "original size" is switched on or off. */
interface OnCheckedListener {
    fun onCheck(isChecked: Boolean)
}
