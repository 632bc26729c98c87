/*
 * Lets the user write a post, attach a shared music link, preview the song and publish it. The
 * flow runs like this. getInstance sets the fields and the shared listener. onCreate reads any
 * preset link and stops background audio. onViewCreated restores the draft text and wires the
 * handlers. Each change to the link goes through updateLinkUI, which swaps the add-link button for
 * the music card and reports to the listener. The draft text is kept in ShareParamUtils under
 * "STORAGE_CHANNEL_DES": onDestroyView saves it and publishWorks clears it.
 */
package com.jalbetra.finechat.publish.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.dorritra.framework.extension.loadImage
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.view.CusEditText
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.audio.AudioService
import com.jalbetra.finechat.base.audio.AudioServiceHelper
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.find.fragment.ShareMusicFragment
import com.jalbetra.finechat.find.model.Link
import com.jalbetra.finechat.publish.audio.AudioSamplePlayer
import com.jalbetra.finechat.publish.model.Topics
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.publisher.Publisher

class PublishShareMusicFragment : PublishBaseFragment() {
    private var mTopic:Topics? = null
    private var mBack:TextView? = null
    /**
     * The currently attached link. A null value means nothing is attached. It drives updateLinkUI
     * and supplies the link id for the PublishTask.
     */
    private var link:Link ?= null

    companion object {
        const val EXTRA_LINK = "EXTRA_LINK"
        const val REQUEST_CODE_LINK = 0x1101

        /**
         * This lives in the companion, so all instances share it and each getInstance call
         * replaces it. Once onDestroyView nulls it, updateLinkUI reports to nobody.
         */
        private var mListener: OnPublishListener ?= null
        /**
         * Only extras travel as fragment arguments; back and topic are set directly on the new
         * instance.
         */
        fun getInstance(back:TextView?, extras: Bundle?, listener: OnPublishListener, topic: Topics?): PublishShareMusicFragment {
            val fragment = PublishShareMusicFragment()
            fragment.arguments = extras
            fragment.mBack = back
            mListener = listener
            fragment.mTopic = topic

            return fragment
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A link passed in the extras preselects a song; without one the add-link button shows.
        link = arguments?.getParcelable(EXTRA_LINK)
        // stop whatever the audio service is playing
        if (AudioServiceHelper.getMusicService() != null) {
            AudioService.startCommand(mActivity, "CMD_STOP")
        }

        // onStop clears the play button's selected state so the button stops showing as playing
        // once the sample ends.
        AudioSamplePlayer.getInstance().setEventListener(object:AudioSamplePlayer.EventListener{
            override fun onStart() {

            }

            override fun onStop() {
                requireView().findViewById<ImageView>(R.id.musicPlay)?.isSelected = false
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return setView(R.layout.fragment_publish_share_music, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restores the draft that onDestroyView saved under this key.
        val string = ShareParamUtils.getString("STORAGE_CHANNEL_DES")
        requireView().findViewById<CusEditText>(R.id.publish_text)?.setText(string)


        // The back view comes from the caller, and clicking it finishes the hosting activity.
        mBack?.setOnClickListener {
            activity?.finish()
        }

        // keep the scrolling parents from intercepting touches while the text is being touched
        requireView().findViewById<CusEditText>(R.id.publish_text)?.setOnTouchListener(View.OnTouchListener {
                v, event ->
            v.parent.parent.requestDisallowInterceptTouchEvent(true)
            // Masking strips the pointer index bits, so this matches the last finger lifting, and
            // the grandparent may intercept again. Returning false leaves normal editing intact.
            if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.parent.parent.requestDisallowInterceptTouchEvent(false)
            }
            return@OnTouchListener false
        })
        requireView().findViewById<CusEditText>(R.id.publish_text)?.setOnClickListener { requireView().findViewById<CusEditText>(R.id.publish_text)?.searchPoint() }

        requireView().findViewById<CusEditText>(R.id.publish_text)?.setListener (object: CusEditText.CusEditListener{
            override fun afterTextChanged(editable: Editable?, s: String?) {
                requireView().findViewById<CusEditText>(R.id.publish_text)?.searchPoint()
                // Every edit is stored under "STORAGE_PUBLISH_DES", a different key from the draft
                // key read above.
                ShareParamUtils.putString("STORAGE_PUBLISH_DES",s)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.publishAddLink).setOnClickListener {
            startSelectShareLink()
        }
        // Removing the link also stops any preview and resets the play button.
        requireView().findViewById<ImageView>(R.id.publishDel).setOnClickListener {
            link = null
            updateLinkUI()
            AudioSamplePlayer.getInstance().stop()
            requireView().findViewById<ImageView>(R.id.musicPlay).isSelected = false
        }

        requireView().findViewById<ImageView>(R.id.musicPlay).setOnClickListener {
            // Playback starts only for a non-empty music url. A link whose url is "" or null does
            // nothing. The same url is passed for both arguments.
            if (link?.music?.let { it.url }?.isNotEmpty() == true) {
                AudioSamplePlayer.getInstance().play(link?.music?.url, link?.music?.url)
                requireView().findViewById<ImageView>(R.id.musicPlay).isSelected = true
            }
        }

        updateLinkUI()
    }

    /**
     * Called on view creation, on delete and on each returned result. Every call reports
     * "shareMusic" with true when a link is attached and false otherwise.
     */
    private fun updateLinkUI() {
        if (link != null) {
            requireView().findViewById<LinearLayout>(R.id.publishMusicLayout).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.publishAddLink).visibility =
                View.GONE

            requireView().findViewById<AppCompatTextView>(R.id.musicArtist).text =
                link?.music?.artist
            requireView().findViewById<AppCompatTextView>(R.id.musicName).text =
                link?.music?.name
            // Inside this branch link was checked non-null just above.
            requireView().findViewById<AppCompatImageView>(R.id.musicCover).loadImage(link!!.img)
        } else {
            requireView().findViewById<LinearLayout>(R.id.publishMusicLayout).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.publishAddLink).visibility =
                View.VISIBLE
        }

        mListener?.onResult("shareMusic", link != null)
    }

    /**
     * Opens ShareMusicFragment in a generic host with EXTRA_JUMP_PUBLISH false. The chosen link
     * returns to onActivityResult under REQUEST_CODE_LINK.
     */
    fun startSelectShareLink() {
        CommonFragmentActivity.Launcher(getContext())
            .setFragmentCls(ShareMusicFragment::class.java)
            .setBoolean("EXTRA_JUMP_PUBLISH", false)
            .launchForResultFromFragment(this, REQUEST_CODE_LINK)
    }

    override fun publish() {
        publishWorks()
    }

    override fun publishWorks() {
        // The draft key is cleared before publishing. Together with the setText("") below, this
        // means onDestroyView later saves an empty draft rather than the published text.
        ShareParamUtils.clear("STORAGE_CHANNEL_DES")
        val publishDes = requireView().findViewById<CusEditText>(R.id.publish_text)?.text.toString()

        // Arguments are positional. From this screen come the time, description, topic id, current
        // latitude and longitude, and the link id; the rest are null, empty or 0.
        val task = PublishTask(
            "",
            System.currentTimeMillis(),
            publishDes,
            null,
            mTopic?.id,
            null,
            AmapLocationHelper.instance.latitude,
            AmapLocationHelper.instance.longitude,
            null,
            null,
            0,
            null,
            null,
            "",
            null,
            null,
            link?.id
        )
        Publisher.publish(task, "blog")
        // Emptying the field here is what keeps the published text out of the draft saved in
        // onDestroyView.
        requireView().findViewById<CusEditText>(R.id.publish_text)?.setText("")
        (mActivity as? PublishActivity)?.finishAndClear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_LINK -> {
                // Missing data leaves the current link unchanged. When data is present, resultCode
                // is not checked.
                if (data == null) return
                val linkData = data.getParcelableExtra<Link>(EXTRA_LINK)
                LogUtils.i("get share music: $linkData")
                // A result without the extra sets link to null, so the music card is hidden again.
                link = linkData
                updateLinkUI()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying this fragment also finishes its host activity and stops any preview still
        // playing.
        activity?.finish()
        AudioSamplePlayer.getInstance().stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Saves whatever text is in the field as the draft restored by onViewCreated next time.
        ShareParamUtils.putString("STORAGE_CHANNEL_DES",requireView().findViewById<CusEditText>(R.id.publish_text).text.toString())
        mListener = null
    }
    override fun onPause() {
        super.onPause()

        requireView().findViewById<CusEditText>(R.id.publish_text)?.losePoint()
    }


}
