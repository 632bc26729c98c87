package com.ralrafen.entity

/**
 * Why an item can't be selected, told to the user.
 */
class IncapableCause(val message: String)
