package com.jalbetra.finechat.base.widget.entity

/** Text and ARGB stroke/fill colours of a PersonalTextView. */
class PersonalEntity(val content: CharSequence?, val stroke: Int, val color: Int)
