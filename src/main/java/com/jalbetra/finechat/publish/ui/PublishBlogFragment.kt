/*
 * Composer screen that gathers text, pictures or a single video, a channel, a location, goods and
 * an optional link, then hands them to Publisher as one PublishTask. Text and the picture list are
 * written to shared preferences on each change and restored when the view is created.
 * onActivityResult feeds each picker's answer back into the fields and redraws the rows. Each text
 * or photo change ends in updatePublishState, which tells the listener whether there is anything
 * to publish. All photo changes go through setPhotos, which decides whether the list is a video
 * and sets the grid's limits.
 */
package com.jalbetra.finechat.publish.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import com.amap.api.services.core.PoiItem
import com.blankj.utilcode.util.ImageUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.ShareParamUtils
import com.dorritra.framework.view.CusEditText
import com.jalbetra.finechat.R
import com.jalbetra.finechat.STORAGE_PUBLISH_DES
import com.jalbetra.finechat.STORAGE_PUBLISH_IMG
import com.jalbetra.finechat.base.image.Glide4Engine
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.find.model.Link
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.publish.model.Topics
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.publisher.Publisher
import com.ralrafen.Matisse
import com.ralrafen.MimeTypeManager
import com.ralrafen.entity.CaptureStrategy
import com.ralrafen.utils.Platform

/**
 * The default composer: text, up to 9 pictures or one video, a channel, a location and goods.
 * Text and pictures are kept as drafts until published.
 */
class PublishBlogFragment : PublishBaseFragment(), BGASortableNinePhotoLayout.Delegate {

    /**
     * Read from the arguments in onCreate. When true, the photo grid is hidden, saved pictures are
     * not restored and the picker never opens by itself.
     */
    var onlyText = false
        private set
    /**
     * listener and topic are set only by getInstance and are not stored in the arguments, so a
     * fragment recreated by the system starts with both null.
     */
    private var listener: OnPublishListener? = null
    private var topic: Topics? = null
    private var link: Link? = null
    private var location: PoiItem? = null
    /**
     * Replaced whole by the goods screen's result; its ids make up the comma-separated list sent
     * on publish.
     */
    private var goods = arrayListOf<Goods>()
    /**
     * Non-null only when the photo list is a single path that is not an image; only setPhotos sets
     * it.
     */
    private var videoPath: String? = null

    /** Set when the picker is reopened by back: leaving it without a pick closes the composer. */
    private var closeOnCancel = false

    companion object {
        private const val REQUEST_CODE_CHOOSE_PIC = 1
        private const val REQUEST_CODE_TOPIC = 2
        private const val REQUEST_CODE_LOCATION = 3
        private const val REQUEST_CODE_GOODS = 4
        /**
         * Limit on pictures and the grid's max item count; a video lowers the count to 1.
         */
        private const val MAX_PICS = 9

        /**
         * extras become the arguments, so onlyText and the link are read from them; listener and
         * topic go straight into fields.
         */
        fun getInstance(back: TextView?, extras: Bundle?, listener: OnPublishListener, topic: Topics?): PublishBlogFragment {
            val fragment = PublishBlogFragment()
            fragment.arguments = extras
            fragment.listener = listener
            fragment.topic = topic
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onlyText = arguments?.getBoolean(PublishActivity.EXTRA_ONLY_TEXT) ?: false
        // If the key is missing, link stays null and the task carries no link id.
        link = arguments?.getParcelable("EXTRA_LINK")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return setView(R.layout.fragment_publish_blog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val text = view.findViewById<CusEditText>(R.id.publish_blog_text)
        // Restores the saved draft text; each later edit writes it back and refreshes the publish
        // state.
        text.setText(ShareParamUtils.getString(STORAGE_PUBLISH_DES))
        text.setOnClickListener { text.searchPoint() }
        text.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(editable: Editable?, s: String?) {
                ShareParamUtils.putString(STORAGE_PUBLISH_DES, s)
                updatePublishState()
            }
        })

        photos().run {
            setEditable(true)
            setPlusEnable(true)
            setSortable(true)
            setMaxItemCount(MAX_PICS)
            setDelegate(this@PublishBlogFragment)
            visibility = if (onlyText) View.GONE else View.VISIBLE
        }
        if (!onlyText) {
            // An empty saved string is skipped, and a null parse result gives an empty grid.
            ShareParamUtils.getString(STORAGE_PUBLISH_IMG)?.takeIf { it.isNotEmpty() }?.let {
                setPhotos(JsonUtil.fromJson(it, Array<String>::class.java)?.toList() ?: emptyList())
            }
        }

        view.findViewById<View>(R.id.publishTopicLayout).setOnClickListener {
            PublishTelevisionActivity.start(this, REQUEST_CODE_TOPIC, topic)
        }
        view.findViewById<View>(R.id.publishLocationLayout).setOnClickListener {
            startActivityForResult(Intent(mActivity, LocationSelectActivity::class.java), REQUEST_CODE_LOCATION)
        }
        view.findViewById<View>(R.id.publishGoodsLayout).setOnClickListener {
            val intent = Intent(mActivity, PublishOptimalActivity::class.java)
            // The current goods are passed along so the goods screen starts from them.
            intent.putParcelableArrayListExtra("goodsList", goods)
            startActivityForResult(intent, REQUEST_CODE_GOODS)
        }
        updateRows()
        updatePublishState()
        // Opens the picker by itself only on a fresh start with nothing restored. It does not open
        // after recreation or when a draft was restored.
        if (!onlyText && savedInstanceState == null && photos().data.isEmpty()) {
            choosePic()
        }
    }

    /**
     * Looked up on every call; requireView throws when there is no view, so callers must only use
     * it while the view exists.
     */
    private fun photos() = requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto)

    /** A single non-image entry is a video, which stands alone. */
    private fun setPhotos(paths: List<String>) {
        // singleOrNull gives null for zero or several paths. So [clip], where clip is not an
        // image, sets videoPath, while [a.jpg] or [clip, a.jpg] leave it null.
        videoPath = paths.singleOrNull()?.takeIf { !ImageUtils.isImage(it) }
        photos().run {
            // With a video, the plus tile is hidden and the grid holds only that one item.
            setPlusEnable(videoPath == null)
            setMaxItemCount(if (videoPath == null) MAX_PICS else 1)
            // The grid gets its own copy of the list, not the caller's.
            data = ArrayList(paths)
        }
        // An empty list clears the stored draft instead of saving an empty array.
        ShareParamUtils.putString(STORAGE_PUBLISH_IMG, if (paths.isEmpty()) null else JsonUtil.toJson(paths))
        updatePublishState()
    }

    /**
     * No slots are free while a video is present; otherwise, for example, 4 pictures leave 9 − 4 =
     * 5 slots.
     */
    private fun freeSlots() = if (videoPath != null) 0 else MAX_PICS - photos().data.size

    /**
     * Reopens the picker for more pictures; with no free slot the composer closes.
     */
    fun startChoosePic() {
        // With a full grid or a video there is nothing to add, so the screen closes instead of
        // opening the picker.
        if (freeSlots() <= 0) {
            mActivity?.finish()
            return
        }
        // Marks this opening so that leaving the picker without a pick closes the composer; any
        // picker result clears the mark.
        closeOnCancel = true
        choosePic()
    }

    private fun choosePic() {
        val free = freeSlots()
        // Guards every caller, including the grid's plus tile.
        if (free <= 0) return
        // All media types are offered, but once any photo is present no video can be chosen, and
        // picks are capped at the free slots; for example, 3 pictures allow 6 more images and 0
        // videos.
        Matisse.from(this)
            .choose(MimeTypeManager.ofAll(), true)
            .countable(true)
            .showSingleMediaType(true)
            .setStatusIsDark(true)
            .theme(R.style.Come_Default)
            .captureStrategy(CaptureStrategy(true, Platform.getPackageName(mActivity) + ".fileprovider"))
            .maxSelectableImage(free)
            .maxSelectableVideo(if (photos().data.isEmpty()) 1 else 0)
            .thumbnailScale(0.8f)
            .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .imageEngine(Glide4Engine())
            .originalEnable(false)
            .forResult(REQUEST_CODE_CHOOSE_PIC)
    }

    private fun updateRows() {
        val view = view ?: return
        // Each row shows its prompt text when nothing has been chosen.
        view.findViewById<TextView>(R.id.publishTopicText).text = topic?.name ?: "选择频道"
        view.findViewById<TextView>(R.id.publishLocationText).text = location?.title ?: getString(R.string.location_title)
        view.findViewById<TextView>(R.id.publishGoodsText).text =
            if (goods.isEmpty()) "添加代言" else "已添加${goods.size}个商品"
    }

    /**
     * Trimmed, so text made only of spaces counts as empty; with no view it returns empty.
     */
    private fun description() = view?.findViewById<CusEditText>(R.id.publish_blog_text)?.text?.toString()?.trim() ?: ""

    private fun updatePublishState() {
        if (view == null) return
        // Reports "blog" as publishable when there is trimmed text or at least one photo or video.
        listener?.onResult("blog", description().isNotEmpty() || photos().data.isNotEmpty())
    }

    override fun publish() {
        // With nothing to send it returns without any message.
        if (description().isEmpty() && photos().data.isEmpty()) return
        // Only one publish can run at a time. A second request gets a toast, and the composer
        // stays open with its content.
        if (Publisher.isPublishing) {
            createToast(getString(R.string.publish_progressing))
            return
        }
        publishWorks()
    }

    override fun publishWorks() {
        // Pictures are sent only when there is no video; with a video the picture list is null and
        // videoPath carries the file.
        val pictures = if (videoPath == null) ArrayList(photos().data) else null
        // Arguments are positional, so their order must match PublishTask's constructor. Goods ids
        // are joined with commas, e.g. ids 3 and 8 give "3,8", and no goods give null.
        val task = PublishTask(
            null, System.currentTimeMillis(), description(), location, topic?.id, videoPath,
            AmapLocationHelper.instance.latitude, AmapLocationHelper.instance.longitude,
            null, null, 0, null, pictures, null, null,
            goods.takeIf { it.isNotEmpty() }?.joinToString(",") { it.id.toString() },
            link?.id, topic?.name
        )
        Publisher.publish(task, "blog")
        // The composer closes right after the hand-off.
        mActivity?.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_CHOOSE_PIC -> {
                // A cancelled or empty pick gives null.
                val picked = if (resultCode == Activity.RESULT_OK && data != null) Matisse.obtainPathResult(data) else null
                if (picked.isNullOrEmpty()) {
                    // Closes the composer only when startChoosePic opened the picker; after any
                    // other opening the composer stays.
                    if (closeOnCancel) mActivity?.finish()
                } else {
                    // New picks are added after the current ones and duplicates are dropped, e.g.
                    // [a, b] + [b, c] gives [a, b, c].
                    setPhotos((photos().data + picked).distinct())
                }
                // Cleared on every picker result, so a later pick through the plus tile never
                // closes the screen.
                closeOnCancel = false
            }
            // A cancelled channel pick keeps the previous topic; an OK result without the extra
            // clears it.
            REQUEST_CODE_TOPIC -> if (resultCode == Activity.RESULT_OK) {
                topic = data?.getParcelableExtra(PublishTelevisionActivity.EXTRA_SELECT_TELE)
                updateRows()
            }
            REQUEST_CODE_LOCATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    location = data?.getParcelableExtra(LocationSelectActivity.EXTRA_SELECT_POI)
                } else if (resultCode == LocationSelectActivity.RESULT_SELECT_NO) {
                    location = null
                }
                updateRows()
            }
            REQUEST_CODE_GOODS -> if (resultCode == Activity.RESULT_OK && data != null) {
                // An OK result without the extra leaves no goods instead of keeping the old list.
                goods = data.getParcelableArrayListExtra(PublishOptimalActivity.EXTRA_SELECT_GOODS) ?: arrayListOf()
                updateRows()
            }
        }
    }

    override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: ArrayList<String>?) {
        // The plus tile opens the picker without closeOnCancel, so backing out keeps the composer
        // open.
        choosePic()
    }

    override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        // Removes every entry equal to the tapped path, then works out the video state again and
        // saves the draft.
        setPhotos(photos().data.filter { it != model })
    }

    override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
    }

    override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: ArrayList<String>?) {
        // Saves the grid's current order to the draft.
        setPhotos(photos().data)
    }

    override fun onPause() {
        super.onPause()
        view?.findViewById<CusEditText>(R.id.publish_blog_text)?.losePoint()
    }
}
