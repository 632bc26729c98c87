/*
 * Renders a blog's text, with an optional 《music title》 line, into the blogDesc view, and folds
 * text longer than three lines into a three-line preview ending in a grey "...更多" marker. bind
 * first picks the top padding. For type 13 it shows the full text. For other types it computes the
 * folded text once through getFoldText, which is fed by getMusicText, and caches it on the Blog.
 * Fold state lives in blog.isFold and blog.foldText, so it survives view recycling. A tap toggles
 * the fold and a long press offers to copy the description.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.content.Context
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import com.dorritra.framework.extension.doOnLongTouch
import com.dorritra.framework.extension.getColor
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.extension.setPaddingTop
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.widget.RichTextView
import com.jalbetra.finechat.find.model.Blog

/**
 * 动态-文字描述(标题)
 */
class BlogDescVH(itemView: View, val groupAdapter: GroupAdapter) : ChildVH(itemView) {

    /**
     * Set at the start of each bind, and getFoldText reads it, so getFoldText must only run after
     * bind has begun.
     */
    private lateinit var mContext: Context

    /**
     * Read once per holder at construction and used as the top padding whenever media or a title
     * sits above the text.
     */
    private var padding6: Int = itemView.getDimensionPixelSize(R.dimen.padding6)

    companion object {
        const val MORE_TEXT: String = "...更多"
    }
    override fun bind(postion: Int, blog: Blog) {
        mContext = itemView.context
        val updateText: String
        // Padding is 0 only for a text-only blog with no title, so the text sits flush at the top;
        // any image, video, music or title gets padding6.
        if (
            ((blog.imgs.isNullOrEmpty())
                    && blog.video == null
                    && blog.music == null)
        ) {
            if (blog.title.isNullOrEmpty()) {
                itemView.findViewById<RichTextView>(R.id.blogDesc).setPaddingTop(0)
            } else {
                itemView.findViewById<RichTextView>(R.id.blogDesc).setPaddingTop(padding6)
            }
        } else {
            itemView.findViewById<RichTextView>(R.id.blogDesc).setPaddingTop(padding6)
        }
        // Type 13 shows the full text with no folding, clears any earlier click and long-touch
        // handlers, and returns before the handlers below are attached.
        if (blog.blogType == 13) {
            if (blog.music != null) {
                itemView.findViewById<RichTextView>(R.id.blogDesc).text =getMusicText(blog)
            } else {
                itemView.findViewById<RichTextView>(R.id.blogDesc).text = blog.desc
            }
            itemView.findViewById<RichTextView>(R.id.blogDesc).visibility = View.VISIBLE
            itemView.findViewById<RichTextView>(R.id.blogDesc).setOnClickListener(null)
            itemView.findViewById<RichTextView>(R.id.blogDesc).doOnLongTouch { }
            return
        }
        // With no description, music alone still shows its title line, otherwise the view is
        // hidden. foldText is stored here but isFold is left unchanged, and taps are ignored
        // because desc is empty.
        if (TextUtils.isEmpty(blog.desc)) {
            if (blog.music != null) {
                updateText = getMusicText(blog)
                blog.foldText = getFoldText(blog, updateText)
                itemView.findViewById<RichTextView>(R.id.blogDesc)?.text = updateText
                itemView.findViewById<RichTextView>(R.id.blogDesc)?.visibility = View.VISIBLE
            } else {
                itemView.findViewById<RichTextView>(R.id.blogDesc)?.visibility = View.GONE
            }
        } else {
            // foldText is computed once per Blog and cached, and isFold is forced to true only on
            // that first computation, so an expanded row stays expanded when it is rebound.
            if (blog.foldText == null || blog.foldText!!.isEmpty()) {
                blog.isFold = true
                if (blog.music != null) {
                    blog.foldText = getFoldText(blog, getMusicText(blog))
                } else {
                    blog.foldText = getFoldText(blog, blog.desc.toString())
                }
            }
            if (blog.isFold) {
                if (blog.foldText != null && blog.foldText!!.isNotEmpty()) {
                    itemView.findViewById<RichTextView>(R.id.blogDesc).text = blog.foldText as CharSequence
                }
            } else {
                if (blog.music != null) {
                    itemView.findViewById<RichTextView>(R.id.blogDesc).text =getMusicText(blog)
                } else {
                    itemView.findViewById<RichTextView>(R.id.blogDesc).text = blog.desc.toString()
                }
            }
            itemView.findViewById<RichTextView>(R.id.blogDesc).visibility = View.VISIBLE
        }

        itemView.findViewById<RichTextView>(R.id.blogDesc).setOnClickListener{
            if (blog.blogType == 13) {
                return@setOnClickListener
            }
            // Taps on a blog with an empty desc do nothing, even when a music title is shown.
            if (!blog.desc.isNullOrEmpty()) {
                blog.isFold = !blog.isFold
                val textView = itemView.findViewById<RichTextView>(R.id.blogDesc)
                if (blog.isFold) {
                    // The adapter is asked to scroll to this row's position before the shorter
                    // folded text is set.
                    groupAdapter.scrollToPosition(postion)
                    textView.text = blog.foldText
                } else {
                    if (blog.music != null && !TextUtils.isEmpty(blog.music!!.name)) {
                        textView.text = "《" + blog.music!!.name + "》\n" + blog.desc
                    } else {
                        textView.text = blog.desc
                    }
                }
            }
        }

        // The dialog has a single item, so any selection copies blog.desc alone, without the music
        // title.
        itemView.findViewById<RichTextView>(R.id.blogDesc).doOnLongTouch {
            DialogView.createList(itemView.context, mutableListOf("复制文字")).setOnItemListener { dialog, position, id, item->
                Utils.copy2Clipboard(blog.desc)
                CusToast.txt("已复制动态文字")
            }.show()
        }
    }

    /**
     * With a non-empty music name, puts "《name》" on its own line above desc, or alone when desc is
     * empty. Without one, returns desc, or an empty string when desc is null.
     */
    private fun getMusicText(blog: Blog): String {
        return if (blog.music != null && !TextUtils.isEmpty(blog.music!!.name)) {
            if (!TextUtils.isEmpty(blog.desc)) {
                ("《" + blog.music!!.name + "》\n"
                        + blog.desc)
            } else {
                "《" + blog.music!!.name + "》"
            }
        } else {
            if (blog.desc == null) {
                ""
            } else {
                blog.desc.toString()
            }
        }
    }

    /**
     * Returns desc unchanged when it is empty or fits in three lines, measured with the text
     * view's paint at screen width minus 16dp. Otherwise returns a Spannable cut to three lines
     * plus the marker.
     */
    private fun getFoldText(blog: Blog, desc: String): CharSequence {
        var foldText: CharSequence = desc
        if (desc.isEmpty()) {
            return foldText
        }
        val screenWidth: Int = ScreenUtil.getScreenWidth(mContext) - ScreenUtil.dip2px(mContext, 16f)
        var layout = StaticLayout(foldText, itemView.findViewById<RichTextView>(R.id.blogDesc).paint, screenWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        val sb = SpannableStringBuilder()
        if (layout.lineCount <= 3) {
            foldText = desc
        } else {
            // lineEnd starts at the end of the third line (index 2) and is clamped below
            // desc.length, so the later substring stays in range.
            var lineEnd = layout.getLineEnd(2)
            if (lineEnd >= desc.length) lineEnd = desc.length - 1

            // The third line plus the marker is laid out again to see whether the marker pushes it
            // onto a second line.
            val moreText = "${desc.substring(layout.getLineStart(2), layout.getLineEnd(2)).removeSuffix("\n")}${MORE_TEXT}"
            layout = StaticLayout(moreText, itemView.findViewById<RichTextView>(R.id.blogDesc).paint, screenWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)

            if (layout.lineCount > 1) {
                // Example: the third line spans 40..60 and moreText is 25 chars; if its second
                // line starts at 22, the 3 overflowing chars are cut and lineEnd becomes 57.
                lineEnd -=  (moreText.length - layout.getLineStart(1))
            }
            sb.append(desc.substring(0, lineEnd))
            // One more char is dropped from the kept prefix before the marker is appended, so
            // lineEnd 57 keeps chars 0..55.
            foldText = sb.subSequence(0, sb.length - 1).toString() + "...更多"
            val spannableString = SpannableString(foldText)
            val color = itemView.getColor(R.color.text_9)
            // The last 5 chars are exactly the 5-char marker, which is coloured text_9 and sized
            // 12dp.
            spannableString.setSpan(ForegroundColorSpan(color), spannableString.length - 5, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(AbsoluteSizeSpan(12, true), spannableString.length - 5, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            return spannableString
        }
        return foldText
    }

}
