/*
 * Binds a feed of user rows to a RecyclerView, giving each row one of three layouts depending on
 * whether it carries one, two, or three or more photos. Pages of rows come in through
 * removeRepeatList, which filters and de-duplicates them before handing them to the base adapter.
 * getAttackItemViewType picks the layout, createVHolder inflates it, and showItemView fills in the
 * tag, name, location or distance text, avatar, photos and click handlers. Tapping a follow button
 * stores that row's user in lastUser and asks homeVM to add the friend. The three LiveEventBus
 * observers later match event payloads against lastUser and refresh the list.
 */
package com.jalbetra.finechat.home.adapter

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.bus.events.FriendChangeEvent
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.widget.TagTextView
import com.jalbetra.finechat.find.model.Image
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.fragment.WorldFragment
import com.jalbetra.finechat.home.model.Normal
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.jalbetra.finechat.home.vm.HomeVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.TitanAdapter
import java.util.ArrayList
import java.util.HashSet
import kotlin.math.roundToInt

/**
 * 空间适配器
 */
class WorldPhotoAdapter(val worldFragment: WorldFragment, val homeVM: HomeVM) : TitanAdapter<Normal>() {

    /**
     * View-type codes returned by getAttackItemViewType and read by createVHolder. A row with 1
     * image maps to ONE and a row with 2 maps to TWO; any other count maps to THREE.
     */
    companion object {
        const val ONE = 0
        const val TWO = 1
        const val THREE = 2
    }

    /**
     * Overwritten on every bind with the follow view of the row bound most recently. That may not
     * be the row whose button was tapped, so the observers hide or show whichever follow view was
     * bound last.
     */
    private var tvFollowUser: TextView? = null
    /**
     * Set only when a follow button is tapped. The observers compare an event payload with this
     * user's uid.
     */
    private var lastUser: User? = null
    /**
     * Rows accepted since the last refresh. It is cleared only when removeRepeatList runs with
     * isRefresh true.
     */
    private val hash: HashSet<Normal> by lazy {
        HashSet<Normal>()
    }

    init {
        // Starts with an empty list so that mData can be indexed and appended to before any page
        // arrives.
        mData = ArrayList()
        // The observer is tied to worldFragment's lifecycle. It acts only when the payload equals
        // lastUser's uid under ==, so the payload has to be the uid value itself. It marks the
        // user as a contact, and notifyDataSetChanged rebinds the rows so each follow button's
        // visibility is worked out again from isContact.
        LiveEventBus.get<Any>("EVENT_FOLLOW_FRIEND").observe(worldFragment, Observer {
            if (it != null && lastUser != null && it == lastUser?.uid) {
                lastUser!!.isContact = true
                tvFollowUser?.visibility = View.GONE
                notifyDataSetChanged()
            }
        })
        // Handled the same way as the follow-friend event, except that lastUser is reached through
        // a safe call.
        LiveEventBus.get<Any>("EVENT_FOLLOW_REFRESH").observe(worldFragment, Observer {
            if (it != null && lastUser != null && it == lastUser?.uid) {
                lastUser?.isContact = true
                tvFollowUser?.visibility = View.GONE
                notifyDataSetChanged()
            }
        })

        // The payload has to be a FriendChangeEvent. isContact is copied from the event, so it can
        // become false. The follow view is made visible here, and the rebind then sets its final
        // visibility from isContact.
        LiveEventBus.get<Any>("EVENT_FRIEND_CHANGE").observe(worldFragment, Observer {
            if (it != null && lastUser != null && it is FriendChangeEvent && it.friendUid == lastUser!!.uid) {
                lastUser?.isContact = it.isContact
                tvFollowUser?.visibility = View.VISIBLE
                notifyDataSetChanged()
            }
        })
    }

    /**
     * Any view type other than ONE or TWO inflates the three-photo layout.
     */
    override fun createVHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        var worldPhotoHolder: RecyclerView.ViewHolder
        when (viewType) {
            ONE -> {
                val itemView = LayoutInflater.from(parent?.context).inflate(R.layout.fragment_world_photo_single, parent, false)
                worldPhotoHolder = WorldPhotoSingle(itemView)
            }
            TWO -> {
                val itemView = LayoutInflater.from(parent?.context).inflate(R.layout.fragment_world_photo_two, parent, false)
                worldPhotoHolder = WorldPhotoTwo(itemView)
            }
            THREE -> {
                val itemView = LayoutInflater.from(parent?.context).inflate(R.layout.fragment_world_photo_three, parent, false)
                worldPhotoHolder = WorldPhotoThree(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(parent?.context).inflate(R.layout.fragment_world_photo_three, parent, false)
                worldPhotoHolder = WorldPhotoThree(itemView)
            }
        }
        return worldPhotoHolder
    }

    /**
     * The id is the row's position, so a row's id shifts whenever rows before it are added or
     * removed.
     */
    override fun getAdapterItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each holder type reads image indices 0 up to 2. This is in range because
     * getAttackItemViewType chose the holder from the size of the same imageSize list.
     */
    override fun showItemView(holder: RecyclerView.ViewHolder?, position: Int) {
        val model = mData[position] ?: return
        if (model.user == null || model.user?.tag == null) {
            holder?.itemView?.findViewById<TagTextView>(R.id.tvBlogNameTag)?.visibility = View.GONE
        } else {
            val userTag = holder?.itemView?.findViewById<TagTextView>(R.id.tvBlogNameTag)
            if (userTag != null) {
                userTag.visibility = View.VISIBLE
                userTag.setCusTag(model.user!!.tag!!)
            }
        }
        // Uses the first non-empty value among city.cityname, location.name and gLocation.name. If
        // none is set, the text stays empty.
        var cityName = ""
        if (model.user!!.city != null && !TextUtils.isEmpty(model.user!!.city?.cityname)) {
            cityName = "" + model.user!!.city?.cityname
        } else if (model.user!!.location != null && !TextUtils.isEmpty(model.user!!.location?.name)) {
            cityName = "" + model.user!!.location?.name
        } else if (model.user!!.gLocation != null && !TextUtils.isEmpty(model.user!!.gLocation?.name)) {
            cityName = "" + model.user!!.gLocation?.name
        }
        val distanceView = holder?.itemView?.findViewById<TextView>(R.id.tvCitySex)
        // A dis of -1 or 0 shows the city name, 1 to 99 shows the under-100m text, and 100 to 999
        // shows whole meters. All other values fall through to kilometers.
        distanceView?.text = if (model.dis in -1L..0L) {
            cityName
        } else if (model.dis in 1L..99L) {
            "100m以内"
        } else if (model.dis in 100L..999L) {
            model.dis.toString() + "m"
        } else {
            // The value is rounded to hundreds of meters and then shown with one decimal. For
            // example, 1234 becomes 12.34, which rounds to 12 and displays as "1.2km".
            val num = (model.dis / 100f).roundToInt()
            "${num / 10f}km"
        }
        // Each blog is stamped with the row's user, so the blog list opened from an image click
        // carries its author.
        val blogs = model.blogs
        if (blogs != null) {
            for (blog in blogs) {
                blog.author = model.user
            }
        }
        // The three branches follow the same steps; only the view ids and the number of images
        // differ.
        if (holder is WorldPhotoSingle) {
            tvFollowUser = holder.itemView.findViewById<TextView>(R.id.tvFollowUser)
            setAvatar(model.user!!.img, holder.itemView.findViewById(R.id.ivAvatar))
            ivAvatarClickListener(holder.itemView.findViewById(R.id.ivAvatar), holder.itemView.context, model.user!!, model.user!!.userType)
            holder.itemView.findViewById<TextView>(R.id.tvFollowUser)?.visibility = if (model.user!!.isContact) View.GONE else View.VISIBLE
            // The click goes ahead only when Utils.isFastClick returns true. lastUser is set
            // before the request so that the follow events arriving afterwards can be matched to
            // this user.
            holder.itemView.findViewById<TextView>(R.id.tvFollowUser)?.setOnClickListener {
                if (Utils.isFastClick()) {
                    lastUser = model.user
                    homeVM.addToEachOtherAsFriends(holder.itemView.context, model.user!!.uid!!, model.user!!.remark)
                }
            }
            holder.itemView.findViewById<TextView>(R.id.tvBlogItemTitle)?.text = model.user!!.remarkOrName
            // The photo URL goes through aliSMUrl before loading, and the same is done for every
            // photo below.
            ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(model.imageSize[0].url), holder.itemView.findViewById<ImageView>(R.id.ivImageOne))
            imageClickOnTheHandle(
                holder.itemView.findViewById(R.id.ivImageOne),
                model,
                model.imageSize,
                0,
                holder.itemView.context
            )
        } else if (holder is WorldPhotoTwo) {
            setAvatar(model.user!!.img, holder.itemView.findViewById(R.id.ivAvatarTwo))
            tvFollowUser = holder.itemView.findViewById<TextView>(R.id.tvFollowUserTwo)
            ivAvatarClickListener(holder.itemView.findViewById(R.id.ivAvatarTwo), holder.itemView.context, model.user!!, model.user!!.userType)
            holder.itemView.findViewById<TextView>(R.id.tvFollowUserTwo)?.visibility = if (model.user!!.isContact) View.GONE else View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvFollowUserTwo)?.setOnClickListener {
                if (Utils.isFastClick()) {
                    lastUser = model.user
                    homeVM.addToEachOtherAsFriends(holder.itemView.context, model.user!!.uid!!, model.user!!.remark)
                }
            }
            holder.itemView.findViewById<TextView>(R.id.tvBlogItemTitleTwo)?.text = model.user!!.remarkOrName
            ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(model.imageSize[0].url), holder.itemView.findViewById<ImageView>(R.id.ivImageTwo))
            ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(model.imageSize[1].url), holder.itemView.findViewById<ImageView>(R.id.ivImageThree))
            // Each image view is given the index of the photo it shows. The click handler uses
            // that index to find the blog to open.
            imageClickOnTheHandle(
                holder.itemView.findViewById(R.id.ivImageTwo),
                model,
                model.imageSize,
                0,
                holder.itemView.context
            )
            imageClickOnTheHandle(
                holder.itemView.findViewById(R.id.ivImageThree),
                model,
                model.imageSize,
                1,
                holder.itemView.context
            )
        } else if (holder is WorldPhotoThree) {
            setAvatar(model.user!!.img, holder.itemView.findViewById(R.id.ivAvatarThree))
            tvFollowUser = holder.itemView.findViewById<TextView>(R.id.tvFollowUserThree)
            ivAvatarClickListener(holder.itemView.findViewById(R.id.ivAvatarThree), holder.itemView.context, model.user!!, model.user!!.userType)
            holder.itemView.findViewById<TextView>(R.id.tvFollowUserThree)?.visibility = if (model.user!!.isContact) View.GONE else View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvFollowUserThree)?.setOnClickListener {
                if (Utils.isFastClick()) {
                    lastUser = model.user
                    homeVM.addToEachOtherAsFriends(holder.itemView.context, model.user!!.uid!!, model.user!!.remark)
                }
            }
            holder.itemView.findViewById<TextView>(R.id.tvBlogItemTitleThree)?.text = model.user!!.remarkOrName
            ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(model.imageSize[0].url), holder.itemView.findViewById<ImageView>(R.id.ivImageFour))
            ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(model.imageSize[1].url), holder.itemView.findViewById<ImageView>(R.id.ivImageFive))
            ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(model.imageSize[2].url), holder.itemView.findViewById<ImageView>(R.id.ivImageSix))
            // Indices 0, 1 and 2 line up with ivImageFour, ivImageFive and ivImageSix, in the same
            // order as the loads above.
            imageClickOnTheHandle(
                holder.itemView.findViewById(R.id.ivImageFour),
                model,
                model.imageSize,
                0,
                holder.itemView.context
            )
            imageClickOnTheHandle(
                holder.itemView.findViewById(R.id.ivImageFive),
                model,
                model.imageSize,
                1,
                holder.itemView.context
            )
            imageClickOnTheHandle(
                holder.itemView.findViewById(R.id.ivImageSix),
                model,
                model.imageSize,
                2,
                holder.itemView.context
            )
        }
    }

    /**
     * 图片点击事件
     */
    private fun imageClickOnTheHandle(view: ImageView?, model: Normal, images: List<Image>, position: Int, context: Context) {
        // On a click, the handler scans every blog in the row and opens the list for any blog
        // whose imgs contain the URL of images[position]. If several blogs hold that URL, one
        // activity is started for each match.
        view?.setOnClickListener {
            if (Utils.isFastClick()) {
                model.blogs?.forEachIndexed { index, blog ->
                    val imgs = blog.imgs
                    // Opens the blog that contains the clicked image
                    if (imgs != null && imgs.any { it.url == images[position].url }) {
                        // The entity receives the matched blog, a copy of the row's whole blog
                        // list and the matched index, so the list screen can start at that blog.
                        val blogEntity = BlogEntity(blog, model.blogs?.toMutableList(), index, true)
                        var bundle = Bundle()
                        bundle.apply {
                            putString("EXTRA_TITLE", "发现")
                            putParcelable("PERSION_BLOG_ENTITY", blogEntity)
                            putSerializable("EXTRA_FRAGMENT_CLS", DynamicListFragment::class.java)
                            // The URLs of the matched blog's images are passed in the same
                            // aliSMUrl form used for the thumbnails, so they can be loaded in
                            // advance.
                            var urlImgs = ArrayList<String>()
                            imgs.forEach {
                                urlImgs.add(ImageLoadUtil.aliSMUrl(it.url))
                            }
                            putStringArrayList("EXTRA_PRE_LOAD_IMAGE", urlImgs)
                        }
                        StartFragmentActivity.startActivity(context, bundle)
                    }
                }
            }
        }
    }

    /**
     * An empty imageSize would also map to THREE. removeRepeatList never lets such a row in.
     */
    override fun getAttackItemViewType(position: Int): Int {
        val model = mData[position]
        return when (model.imageSize.size) {
            1 -> ONE
            2 -> TWO
            else -> THREE
        }
    }

    /**
     * Loads the avatar clipped to a circle, using the aliAvatarSm form of the URL.
     */
    private fun setAvatar(img: String?, ivAvatar: ImageView) {
        ImageLoadUtil.loadImageCircle(ImageLoadUtil.aliAvatarSm(img), ivAvatar)
    }

    /**
     * Opens the user's profile screen with the row's user and userType, guarded by the same
     * isFastClick check as the other clicks.
     */
    private fun ivAvatarClickListener(ivAvatar: ImageView, context: Context, user: User, userType: Int) {
        ivAvatar.setOnClickListener {
            if (Utils.isFastClick()) {
                UserCenterActivity.startActivity(context, user, userType)
            }
        }
    }

    /**
     * 保证数据唯一性
     */
    fun removeRepeatList(list: List<Normal>, isRefresh: Boolean) {
        // Despite its name, repeatList collects only the rows that pass the filter, which are the
        // new and distinct ones.
        val repeatList = ArrayList<Normal>()
        // A refresh resets the seen set together with the data, so rows shown on earlier pages can
        // be accepted again.
        if (isRefresh) {
            hash.clear()
            clearData()
        }
        list.forEach {
            // Rows without a user, rows without images, and rows whose uid is "10000000000", are
            // never added. Because of this, showItemView can treat model.user as non-null and
            // model.imageSize as non-empty. hash.add returns false for
            // an item already seen since the last refresh, so duplicates are dropped both within
            // one list and across pages. Duplicates are judged by Normal's equals/hashCode.
            if (it.user != null && it.user!!.uid != "10000000000" && it.imageSize.isNotEmpty() && hash.add(it)) {
                repeatList.add(it)
            }
        }
        // A refresh replaces the whole list with the accepted rows. A later page appends them
        // after the rows already shown.
        if (isRefresh) {
            setData(repeatList)
        } else {
            addDataEnd(repeatList)
        }
    }

    /**
     * The holders keep no view references, so showItemView finds each view by id on every bind.
     */
    inner class WorldPhotoSingle(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class WorldPhotoTwo(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class WorldPhotoThree(itemView: View) : RecyclerView.ViewHolder(itemView)

}
