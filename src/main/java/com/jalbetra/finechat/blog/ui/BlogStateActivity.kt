/*
 * Shows which users liked and which viewed a blog post, as two eight-column grids of avatars. The
 * blog arrives as an intent extra, and BlogVM is asked for its stats once at start and again on
 * each pull-to-refresh. The observer on blogStatResp fills both adapters and their count captions.
 * The likes grid is shown only to the blog's author, and tapping any avatar opens that user's
 * profile.
 */
package com.jalbetra.finechat.blog.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.extraDelegate
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseTitleBarActivity
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.BlogLikeItem
import com.jalbetra.finechat.find.model.BlogViewItem
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.QuickAdapter
import com.youzan.titan.divider.HorizontalDivider
import com.youzan.titan.holder.AutoViewHolder
import kotlinx.android.synthetic.main.activity_blog_state.*

/**
 * 动态细节
 */

class BlogStateActivity : BaseTitleBarActivity(){

    companion object {

        /**
         * Caps the cells each grid shows: with 150 likers the grid draws 100 cells while the
         * caption still reports 150.
         */
        const val MAX_VIEWS = 100

        /**
         * With a null blog no extra is added, so the delegate yields null, no stats are ever
         * requested and the author check hides the likes grid for any signed-in uid.
         */
        fun startActivity(context: Context, blog: Blog?) {
            val intent = Intent(context, BlogStateActivity::class.java)
            if(blog != null){
                intent.putExtra("EXTRA_BLOG", blog)
            }
            context.startActivity(intent)
        }
    }

    // Assigned only by initLikeList and initViewList; the observer and click listeners dereference
    // these with !!, so both init calls must run before any response arrives.
    private var likeAdapter: QuickAdapter<BlogLikeItem>? = null
    private var viewAdapter: QuickAdapter<BlogViewItem>? = null

    private val blogVM: BlogVM by lazy {
        ViewModelProviders.of(this).get(BlogVM::class.java)
    }
    private val blog by extraDelegate<Blog>("EXTRA_BLOG")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initTitleBar()
        setContentView(R.layout.activity_blog_state)


        // A null blog or author gives a null uid, which differs from any non-null account uid, so
        // only the author sees likers while viewers stay visible to all.
        if(blog?.author?.uid != FCAccount.mInstance.uid){
            blog_likes_recyclerView.visibility = View.GONE
            blog_likes_tip.visibility = View.GONE
        }
        blog_views_recyclerView.isNestedScrollingEnabled = false
        blog_likes_recyclerView.isNestedScrollingEnabled = false

        refresh.setOnRefreshListener {
            blog?.let { blogVM.getBlogStat(it) }
        }

        // Cells and spacing scale with screen width: a 1080 px screen gives itemHeight 108 and a
        // divider of 27 px, one white divider shared by both grids.
        val itemHeight = ScreenUtil.getScreenWidth(this) / 10
        val color = ContextCompat.getColor(this, R.color.white)
        val horizontalDivider: HorizontalDivider = HorizontalDivider.Builder(this)
                .size(itemHeight / 4)
                .color(color)
                .build()

        initLikeList(itemHeight, horizontalDivider)

        initViewList(itemHeight, horizontalDivider)


        if(blog != null){
           // The delegate is read again here, so the earlier null check does not smart-cast it and
           // !! is needed.
           blogVM.getBlogStat(blog!!)
        }

        // Captions use the full list sizes, not the capped grid counts; on an error the old lists
        // and captions are kept.
        blogVM.blogStatResp.observe(this, Observer {
            if(it?.error == null){
                blog_likes_tip.text = getString(R.string.blog_state_likes, it?.data?.likes?.size)
                blog_views_tip.text = getString(R.string.blog_state_views, it?.data?.views?.size)

                likeAdapter!!.setData(it?.data?.likes)

                viewAdapter!!.setData(it?.data?.views)
            }
            // Runs for both success and error, so the refresh spinner always stops once a response
            // arrives.
            refresh.isRefreshing = false
        })
    }

    private fun initLikeList(itemHeight: Int, horizontalDivider: HorizontalDivider) {

        blog_likes_recyclerView
                .layoutManager = GridLayoutManager(this, 8)
        blog_likes_recyclerView.addItemDecoration(horizontalDivider)
        // Both grids inflate the same cell layout and bind only uid, name and image into its
        // avatar view.
        likeAdapter = object : QuickAdapter<BlogLikeItem>(R.layout.blog_state_item) {

            override fun bindView(holder: AutoViewHolder?, position: Int, model: BlogLikeItem?) {
                super.bindView(holder, position, model)
                val view = holder?.get<UserAvatarView>(R.id.user_avatar_view)

                if(model != null && view != null){
                    view.bindUser(User(uid = model.uid, name = model.name, img = model.img))
                }
            }

            // Show at most MAX_VIEWS avatars
            override fun getAdapterItemCount(): Int {
                // Returns min(count, MAX_VIEWS), so cells past the hundredth are never bound or
                // clickable.
                val count = super.getAdapterItemCount()
                if(count > MAX_VIEWS){
                    return MAX_VIEWS
                }
                return count
            }
        }
        blog_likes_recyclerView.adapter = likeAdapter
        blog_likes_recyclerView
                .setOnItemClickListener { _, _, position, _ ->
                    val item = likeAdapter!!.data[position]
                    gotoProfile(User(
                            uid = item.uid,
                            name = item.name,
                            img = item.img,
                            createTime = item.createTime))
                }
    }

    private fun initViewList(itemHeight: Int, horizontalDivider: HorizontalDivider) {

        blog_views_recyclerView
                .layoutManager = GridLayoutManager(this, 8)
        blog_views_recyclerView.addItemDecoration(horizontalDivider)
        // Mirrors the likes adapter but over BlogViewItem, with the same cap and binding.
        viewAdapter = object : QuickAdapter<BlogViewItem>(R.layout.blog_state_item) {

            override fun bindView(holder: AutoViewHolder?, position: Int, model: BlogViewItem?) {
                super.bindView(holder, position, model)
                val view = holder?.get<UserAvatarView>(R.id.user_avatar_view)

                if(model != null && view != null){
                    view.bindUser(User(uid = model.uid, name = model.name, img = model.img))
                }
            }

            // Show at most MAX_VIEWS avatars
            override fun getAdapterItemCount(): Int {
                val count = super.getAdapterItemCount()
                if(count > MAX_VIEWS){
                    return MAX_VIEWS
                }
                return count
            }
        }
        blog_views_recyclerView.adapter = viewAdapter
        blog_views_recyclerView
                .setOnItemClickListener { _, _, position, _ ->
                    val item = viewAdapter!!.data[position]
                    gotoProfile(User(
                            uid = item.uid,
                            name = item.name,
                            img = item.img,
                            createTime = item.createTime))

                }
    }

    // account.userType comes from the User built by the click listeners, which pass no userType,
    // so it holds whatever the constructor gives by default.
    fun gotoProfile(account: User){
        UserCenterActivity.startActivity(
                this,
                account,
                account.userType)

    }

}
