/*
 * Plain AppCompatTextView subclass with the standard three constructor overloads and no added
 * behavior.
 */
package com.jalbetra.finechat.base.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class RichTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr){
}
