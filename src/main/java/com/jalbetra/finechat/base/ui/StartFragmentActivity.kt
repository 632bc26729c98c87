/*
 * Hosts a BaseFragment subclass named in the intent extras, reading the fragment class, the title
 * and the search type through extraDelegate properties. onCreate creates the fragment, passes
 * every extra as its arguments, and sets up the title bar only if a fragment was actually created.
 * Back presses go to the video player first and otherwise close the activity normally.
 */
package com.jalbetra.finechat.base.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.extraDelegate
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseTitleBarActivity

/**
 * 带标题的公共Fragment展示Activity
 *
 */
class StartFragmentActivity : BaseTitleBarActivity() {

    companion object {

        const val EXTRA_TITLE = "EXTRA_TITLE" // activity title
        const val EXTRA_FRAGMENT_CLS = "EXTRA_FRAGMENT_CLS" // 显示的fragment class
        const val EXTRA_TITLE_TYPE = "EXTRA_TITLE_TYPE" // 搜索类型

        const val EXTRA_CREATE_MODE = "mode"

        const val EXTRA_ACCOUNT = "EXTRA_ACCOUNT"
        const val EXTRA_USER_TYPE = "EXTRA_USER_TYPE"

        const val EXTRA_TOPIC_ID = "item"
        const val EXTRA_CHANNEL_PUBLISH_TITLE = "title"


        const val EXTRA_PRE_LOAD_IMAGE = "EXTRA_PRE_LOAD_IMAGE"

        const val EXTRA_BLOG = "EXTRA_BLOG"

        //商品
        const val EXTRA_GOODS = "EXTRA_GOODS"

        const val EXTRA_BLOG_ID = "EXTRA_BLOG_ID"

        const val EXTRA_BLOG_INDEX = "EXTRA_BLOG_INDEX"

        /**
         * A null context returns before any intent is built, so nothing is started.
         */
        fun startActivity(context: Context?, extras: Bundle) {
            val intent = Intent(context ?: return, StartFragmentActivity::class.java)
            intent.putExtras(extras)
            context?.startActivity(intent)
        }
    }

    /**
     * Read lazily from the intent extras through extraDelegate, and null when the extra is
     * missing.
     */
    private val fragmentCls :Class<BaseFragment>? by extraDelegate(EXTRA_FRAGMENT_CLS)

    private val title: String? by extraDelegate(EXTRA_TITLE)

    private val titleType: String? by extraDelegate(EXTRA_TITLE_TYPE)
    /**
     * Reified helper that builds an intent for activity type T from the receiver activity and
     * starts it with the given extras; it is declared as a member, so it can only be called where
     * a StartFragmentActivity is in scope.
     */
    inline fun <reified T: Activity> Activity.startActivity(extras: Bundle) {
        val intent = Intent(this,T::class.java)
        intent.putExtras(extras)
        startActivity(intent)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_no_title)
        // If the class extra is missing, no fragment is added and no title bar is set up, so only
        // the empty layout is shown. newInstance needs a public no-argument constructor.
        fragmentCls?.newInstance()?.let {
            it.arguments = intent.extras
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_content, it)
                .commitAllowingStateLoss()

            // The bar is skipped only when the title is null or empty and the fragment is not an
            // ITitleBar.
            if (!(title.isNullOrEmpty() && it !is ITitleBar)) {
                initTitleBar().apply {
                    setTitle(title)
                    if (it is ITitleBar) {
                        it.onTitleBarInited(this)
                    }
                }
            }
            // A non-null search type is checked by the same rule and calls initTitleBar again to
            // show search text and a cancel label.
            titleType?.let { type ->
                if (!(type.isEmpty() && it !is ITitleBar)) {
                    initTitleBar().apply {
                        setSearchText(type)
                        setCancelText("取消")
                    }
                }

            }


        }
    }

    /**
     * The hosted fragment is never asked about the back press here, unlike in
     * CommonFragmentActivity.
     */
    override fun onBackPressed() {
        // 优先拦截 内部视频播放器 返回处理
        if (NiceVideoPlayerManager.instance().onBackPressd()) return
        super.onBackPressed()
    }

}
