/*
 * Hosts one publishing fragment, picked from the launch extras, and drives it from a toolbar.
 * startActivity packs the source, topic, action, link and text-only flag into an Intent. onCreate
 * reads them back through extra delegates, then installs an audio, share-music or blog fragment,
 * or after recreation takes the one already in the container. The publish button calls that
 * fragment's publish(), and the fragment reports back through onResult to enable or grey out the
 * button. Leaving with back clears stored publish values before finishing.
 */
package com.jalbetra.finechat.publish.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.utils.extraDelegate
import com.jalbetra.finechat.R
import com.jalbetra.finechat.find.model.Link
import com.jalbetra.finechat.publish.model.Topics
import kotlinx.android.synthetic.main.activity_publish.*

class PublishActivity : BaseActivity(),PublishBaseFragment.OnPublishListener {

    // These are read from the launch Intent's extras and are null when startActivity left the key
    // out, for example when the source string was blank.
    private val from: String? by extraDelegate(PUBLISH_FROM)
    private val topic: Topics? by extraDelegate(PUBLISH_TOPIC)
    private val action:String? by extraDelegate(KEY_ACTION)


    companion object {
        const val PUBLISH_TOPIC = "PUBLISH_TOPIC"
        const val PUBLISH_FROM = "DYNAMIC_FROM"

        const val KEY_ACTION = "action"
        const val ACTION_BLOG = "blog"
        const val ACTION_AUDIO = "audio"
        const val ACTION_SHARE_MUISC = "shareMusic"


        // startActivity writes this on every launch, false unless the caller passes true.
        const val EXTRA_ONLY_TEXT = "EXTRA_ONLY_TEXT"

        const val MIN_CLICK_DELAY_TIME = 500
        // This lives in the companion, so the last accepted publish tap is shared by every
        // instance of this activity for the life of the process.
        private var lastClickTime: Long = 0

        // Only non-blank from and action strings are stored, so a blank action ends up with the
        // blog fragment in onCreate.
        fun startActivity(
            context: Context?,
            from: String?,
            topic: Topics?,
            action:String?,
            link: Link? = null,
            onlyText: Boolean = false,
        ) {
            var intent = Intent(context, PublishActivity::class.java)
            from?.run {
                if (length > 0 && !isBlank()) {
                    intent.putExtra(PUBLISH_FROM, from)
                }
            }
            topic?.run {
                intent.putExtra(PUBLISH_TOPIC, this)
            }
            action?.run {
                if (length > 0 && !isBlank()) {
                    intent.putExtra(KEY_ACTION, action)
                }
            }
            link?.let {
                // The key is a literal string rather than a constant, so anything reading the link
                // must use the same text.
                intent.putExtra("EXTRA_LINK", link)
            }
            intent.putExtra(EXTRA_ONLY_TEXT, onlyText)
            context?.startActivity(intent)
        }


    }
    private var publishFragment: PublishBaseFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        val extras=intent.extras
        setContentView(R.layout.activity_publish)
        // Only the findDetailBlog source relabels the publish button.
        if(!TextUtils.isEmpty(from) && from=="findDetailBlog"){
            action_publish.text=getString(R.string.app_publish)
            extras?.putString(PUBLISH_FROM,from)
        }

        action_publish.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Two checks gate publishing: Utils.isFastClick first, then the 500 ms window
                // against lastClickTime. For example, a tap at 1000 after one accepted at 700 is
                // dropped, because 300 is not above 500. The keyboard is hidden whenever
                // isFastClick passes, even if publish was skipped.
                if (Utils.isFastClick()) {

                    /**
                     * 防抖动点击处理
                     */
                    var timeStart: Long = System.currentTimeMillis()
                    if (timeStart - lastClickTime > MIN_CLICK_DELAY_TIME) {
                        lastClickTime = timeStart
                        publishFragment?.publish()
                    }

                    SystemUtils.hideKeyboard(
                        mContext, findViewById<TextView>
                            (R.id.action_publish)
                    )
                }
            }

        })
        cancel_action.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                SystemUtils.hideKeyboard(
                    mContext, findViewById<TextView>
                        (R.id.cancel_action)
                )
                finish()
            }

        })
        // Fragments are created only on a fresh start. After recreation the fragment manager has
        // already restored the one in the container, so the else branch looks it up instead of
        // adding a duplicate.
        if (savedInstanceState == null) {
            // Any other action, including none, gets the blog fragment.
            if(action== ACTION_AUDIO) {
                publisTitle.text="录制音频"
                publishFragment = PublishAudioFragment.getInstance(
                    extras,this
                )
            }else if(action== ACTION_SHARE_MUISC){
                publishFragment = PublishShareMusicFragment.getInstance(
                   cancel_action,extras,this,topic
                )
            }else{
                publishFragment = PublishBlogFragment.getInstance(
                    cancel_action,
                    extras,this,topic
                )
            }
            // commitNow attaches the fragment synchronously, so it is in place before onCreate
            // returns.
            publishFragment?.let {
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, it)
                    .commitNow()

            }


        } else {
            // as? leaves the field null if the container holds anything else. Publish taps then do
            // nothing, and back just clears and finishes.
            publishFragment = supportFragmentManager.findFragmentById(R.id.container) as? PublishBaseFragment
        }
    }

    override fun onBackPressed() {
        // A blog fragment that is not text-only answers back by starting its picture chooser
        // instead of closing.
        when(publishFragment){
            is PublishAudioFragment->{
                finishAndClear()

            }
            is PublishBlogFragment->{
                (publishFragment as PublishBlogFragment).apply {
                    if(onlyText){
                        finishAndClear()
                    }else{
                        startChoosePic()
                    }
                }
            }
            else->{
                finishAndClear()
            }
        }

    }

    // Drops the stored publish image key and the audio name and description keys through
    // ShareParamUtils, then finishes.
    fun finishAndClear(){
        ShareParamUtils.clear("STORAGE_PUBLISH_IMG")
        ShareParamUtils.clear("STORAGE_PUBLISH_AUDIO_NAME")
        ShareParamUtils.clear("STORAGE_PUBLISH_AUDIO_DES")
        finish()

    }

    // type is ignored; isEnable alone decides between enabled with black text and disabled with
    // grey text.
    override fun onResult(type:String,isEnable: Boolean) {
        action_publish.isEnabled=true
        if(!isEnable){
            action_publish.isEnabled=false
            action_publish.setTextColor(getResColor(R.color.text_8c))
        }else{
            action_publish.isEnabled=true
            action_publish.setTextColor(getResColor(R.color.black))

        }
    }

}
