/*
 * Hosts a BaseFragment subclass inside an activity with a title bar, taking the fragment class,
 * the title and other values from the intent extras. Callers build the intent either through the
 * companion startActivity or through the chainable Launcher; both collect values in a Bundle that
 * is copied into the intent only when the activity is started. onCreate creates the fragment from
 * EXTRA_FRAGMENT_CLS, hands it every extra as its arguments, and sets up the title bar from the
 * title extras. Back presses go first to the video player, then to a fragment that implements
 * ICommonFragment.
 */
package com.jalbetra.finechat.base.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseTitleBarActivity
import com.jalbetra.finechat.mine.model.User

/**
 * 带标题的公共Fragment展示Activity
 *
 */
class CommonFragmentActivity : BaseTitleBarActivity() {

    companion object {

        const val EXTRA_TITLE = "EXTRA_TITLE" // activity title
        const val EXTRA_FRAGMENT_CLS = "EXTRA_FRAGMENT_CLS" // 显示的fragment class
        const val EXTRA_TITLE_TYPE = "EXTRA_TITLE_TYPE" // 搜索类型
        const val EXTRA_TITLE_LEFT = "EXTRA_TITLE_LEFT"
        const val EXTRA_ACCOUNT = "EXTRA_ACCOUNT"

        const val EXTRA_BLOG_ID = "EXTRA_BLOG_ID"

        const val EXTRA_BLOG_INDEX = "EXTRA_BLOG_INDEX"

        /**
         *    IM中的视频消息
         */
        const val EXTRA_MESSAGE_VIDEO = "EXTRA_MESSAGE_VIDEO"

        /**
         * 全面屏带文字导航栏
         */
        const val EXTRA_FULL_SCREEN_WITH_NAVIGATION_TRANS = "EXTRA_FULL_SCREEN_WITH_NAVIGATION_TRANS"


        const val EXTRA_CHANNEL_TOPIC_ID = "item"
        const val EXTRA_CHANNEL_TITLE = "title"



        /**
         * Adds each non-null optional value to the caller's own Bundle under its key, so that
         * Bundle is changed, then starts the activity with it.
         */
        fun <T : BaseFragment> startActivity(
            context: Context?,
            title: String? = null,
            fragmentCls: Class<T>?,
            extras: Bundle,
            bid: Long? = null,
            index: Int? = null,
            user: User? = null
        ) {
            // Without a context the intent has no target component; it is built but never started,
            // because the startActivity call below is null-safe.
            val intent = if (context != null) Intent(context, CommonFragmentActivity::class.java) else Intent()
            bid?.let {
                extras.putSerializable(EXTRA_BLOG_ID, it)
            }
            fragmentCls?.let {
                extras.putSerializable(EXTRA_FRAGMENT_CLS, it)
            }
            title?.let {
                // A String stored with putSerializable is still read back by getStringExtra in
                // onCreate, because the stored object is a String.
                extras.putSerializable(EXTRA_TITLE, title)
            }
            index?.let {
                extras.putSerializable(EXTRA_BLOG_INDEX, it)
            }
            user?.let {
                extras.putParcelable(EXTRA_ACCOUNT, user)
            }
            intent.putExtras(extras)
            context?.startActivity(intent)
        }


    }

    /**
     * Set in onCreate before anything else uses it; onBackPressed relies on it being initialised.
     */
    private lateinit var fragment: BaseFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_no_title)
        // newInstance calls the public no-argument constructor reflectively, so the class passed
        // in must have one and must extend BaseFragment.
        fragment = (intent.getSerializableExtra(EXTRA_FRAGMENT_CLS) as Class<*>).newInstance() as BaseFragment
        // The fragment receives the whole extras bundle, so keys set through Launcher.setInt,
        // setString and the other setters are read there as arguments.
        fragment.arguments = intent.extras
        // commitAllowingStateLoss lets the transaction go through even if state has already been
        // saved, instead of throwing.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_content, fragment)
            .commitAllowingStateLoss()
        val title = intent.getStringExtra(EXTRA_TITLE)
        val titleType = intent.getStringExtra(EXTRA_TITLE_TYPE)
        val titleLeft = intent.getStringExtra(EXTRA_TITLE_LEFT)

        // The bar is skipped only when the title is null or empty and the fragment is not an
        // ITitleBar. An ITitleBar fragment with an empty title still gets a bar, which it finishes
        // in onTitleBarInited.
        if (!(title.isNullOrEmpty() && fragment !is ITitleBar)) {
            initTitleBar().apply {
                setTitle(title)
                if (fragment is ITitleBar) {
                    (fragment as ITitleBar).onTitleBarInited(this)
                }
            }
        }

        if (intent.getBooleanExtra(EXTRA_FULL_SCREEN_WITH_NAVIGATION_TRANS, false)) {
            fullScreenWithTextNavigationTrans()
        }
        // A search type turns the bar into a search bar showing this text with a cancel label;
        // initTitleBar is called again here.
        titleType?.let {
            if (!(it.isEmpty() && fragment !is ITitleBar)) {
                initTitleBar().apply {
                    setSearchText(it)
                    setCancelText("取消")
                }
            }

        }
        // Any title-left value, whatever its text, sets fixed left, title and cancel labels. This
        // block runs after the title block, so its setTitle replaces the EXTRA_TITLE text.
        titleLeft?.let {
            if (!(it.isEmpty() && fragment !is ITitleBar)) {
                initTitleBar().apply {
                    setLeftText("取消")
                    setTitle("代言")
                    setCancelText("下一步")
                }
            }

        }


    }

    override fun onBackPressed() {
        // 优先拦截 内部视频播放器 返回处理
        if (NiceVideoPlayerManager.instance().onBackPressd()) return
        // The activity finishes only if the fragment does not report the back press as handled.
        if (fragment is ICommonFragment) {
            if ((fragment as ICommonFragment).onBackPressed()) {
                return
            }
        }

        super.onBackPressed()
    }


    /**
     * Chainable builder: setters write into extras, and each launch method copies extras into the
     * intent before starting the activity.
     */
    class Launcher(private val context: Context?) {

        /**
         * The for-result launchers set the class from their own activity or fragment, so they work
         * even when the Launcher was built with a null context.
         */
        private val intent = if (context != null) Intent(context, CommonFragmentActivity::class.java) else Intent()

        private val extras = Bundle()


        fun setTitle(title: String): Launcher {
            extras.putSerializable(EXTRA_TITLE, title)
            return this
        }
        fun setTitleLeft(left: String): Launcher {
            extras.putSerializable(EXTRA_TITLE_LEFT, left)
            return this
        }

        fun <T : BaseFragment> setFragmentCls(fragmentCls: Class<T>): Launcher {
            extras.putSerializable(EXTRA_FRAGMENT_CLS, fragmentCls)
            return this
        }

        /**
         * Android requires this flag when the activity is started from a context that is not an
         * Activity.
         */
        fun newTask(): Launcher {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return this
        }

        fun setIMMessage(videoPath: String): Launcher {
            extras.putString(EXTRA_MESSAGE_VIDEO, videoPath)
            return this
        }

        /**
         * Each typed setter goes through a temporary Bundle and putAll, which has the same effect
         * as writing to extras directly; a later call with the same key overwrites an earlier one.
         */
        fun setInt(key: String, it: Int): Launcher {
            val bundle = Bundle()
            bundle.putInt(key, it)
            extras.putAll(bundle)
            return this
        }

        fun setBoolean(key: String, it: Boolean): Launcher {
            val bundle = Bundle()
            bundle.putBoolean(key, it)
            extras.putAll(bundle)
            return this
        }

        fun setParcelable(key: String, it: Parcelable): Launcher {
            val bundle = Bundle()
            bundle.putParcelable(key, it)
            extras.putAll(bundle)
            return this
        }
        fun setLong(key: String, value: Long): Launcher {
            val bundle = Bundle()
            bundle.putLong(key, value)
            extras.putAll(bundle)
            return this
        }
        fun setString(key: String, value: String): Launcher {
            val bundle = Bundle()
            bundle.putString(key, value)
            extras.putAll(bundle)
            return this
        }

        fun <E:Parcelable> setList(key: String, value: ArrayList<E>): Launcher {
            val bundle = Bundle()
            bundle.putParcelableArrayList(key, value)
            extras.putAll(bundle)
            return this
        }
        /**
         * Written straight to the intent rather than to extras; putExtras at launch does not
         * remove it, because extras never uses this key.
         */
        fun fullScreenWithTextNavigationTrans(): Launcher {
            intent.putExtra(EXTRA_FULL_SCREEN_WITH_NAVIGATION_TRANS, true)
            return this
        }


        /**
         * With a null context nothing is started.
         */
        fun launch() {
            intent.putExtras(extras)
            context?.startActivity(intent)
        }

        fun launchForResultFromActivity(activity: Activity, requestCode: Int) {
            intent.putExtras(extras)
            activity.startActivityForResult(intent.setClass(activity, CommonFragmentActivity::class.java), requestCode)
        }

        fun launchForResultFromFragment(fragment: Fragment, requestCode: Int) {
            intent.putExtras(extras)
            fragment.startActivityForResult(intent.setClass(fragment.requireContext(), CommonFragmentActivity::class.java), requestCode)
        }

    }


    /**
     * Returning true means the fragment handled the back press, and the activity does not call
     * super.
     */
    interface ICommonFragment {

        fun onBackPressed(): Boolean

    }


}
