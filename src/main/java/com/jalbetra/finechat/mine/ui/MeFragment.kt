/*
 * Shows the signed-in user's own profile page. It has a header with avatar, sex/location line, age
 * and constellation or join date, visitor count with a red dot, and the come id. Below the header
 * is a tabbed pager of blog, album and an optional goods page. onCreate registers an observer on
 * friendListVM.userInfo and several LiveEventBus listeners that call detailHomePage again. A
 * result for the current uid flows into initUserDataView, which rebuilds the tabs when the goods
 * page must appear or disappear, and into initUserInfo, which rebinds the header and tab titles.
 * onViewCreated wires the click handlers, builds the first tab set from the cached account user
 * and configures the pager. LiveData only delivers to a STARTED owner, so results reach the
 * requireView() calls after the view exists.
 */
package com.jalbetra.finechat.mine.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.adapter.CusFragmentPagerAdapter
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.setDrawableLeft
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusTabLayout
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.CusViewPager
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.base.widget.user.UserAvatarView
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.remote.resp.UserInfoResp
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.photopick.PhotoPagerConfig
import com.jalbetra.finechat.user.ui.UserCenterAlbumFragment
import com.jalbetra.finechat.user.ui.UserCenterBlogFragment
import com.jalbetra.finechat.user.ui.UserOptimalProductFragment
import com.jalbetra.finechat.user.ui.UserProfileEditActivity
import com.jalbetra.finechat.user.util.UserUtils
import com.zchu.rxcache.stategy.CacheStrategy

class MeFragment : BaseFragment(), AppBarLayout.OnOffsetChangedListener {

    /**
     * Scoped to this fragment and created on first access, which happens in onCreate when the
     * observer is registered.
     */
    private val friendListVM: FriendListVM by lazy { ViewModelProviders.of(this).get(FriendListVM::class.java) }
    /**
     * Pages handed to the adapter, in tab order. It is replaced by a new list on every
     * initFragments call, and initUserDataView scans it to see whether a goods page is currently
     * shown.
     */
    private var fragments: MutableList<BaseFragment>? = null

    private var mPagerAdapter: CusFragmentPagerAdapter? = null

    /**
     * Each child page is created once and then reused; later rebuilds only call updateUser on it.
     */
    private var centerBlogFragment: UserCenterBlogFragment? = null

    private var albumFragment: UserCenterAlbumFragment? = null

    private var optimalFragment: UserOptimalProductFragment? = null

    /**
     * Set in onViewCreated from the header dimensions, e.g. maxHeight 300 and minHeight 100 give
     * 300 - 2 * 200 = -100.
     */
    private var mMaxOffset = 0//最大的偏移量

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //监听用户信息变化
        friendListVM.userInfo.observe(this, Observer<LiveResult<UserInfoResp>> { result ->
            result?.let {
                // Only data for the signed-in uid is applied. The error branch is reached when
                // data is null or belongs to another uid, and it shows the error message as a
                // toast.
                if (it.data != null && it.data.user.uid == FCAccount.getInstance().uid) {
                    initUserDataView(it.data.user)
                    initUserInfo(it.data.user)
                } else if (it.error != null) {
                    createToast(it.error.message)
                }
            }
        })
        // The first profile request is sent only when an account exists; the listeners below
        // dereference curAccount with !! instead.
        if (FCAccount.mInstance.curAccount != null) {//发起获取用户资料请求
            friendListVM.detailHomePage(FCAccount.mInstance.curAccount!!.uid, CacheStrategy.firstRemote())
        }

        // 监听页面刷新事件，通知当前页刷新
        LiveEventBus.get<Any>("EVENT_MINE_REFRESH").observe(this, Observer {
            // Only a payload of 0 reacts: it re-posts EVENT_ME_REFRESH carrying the pager's
            // current index, so the visible child page can refresh itself.
            if (it == 0) {
                LiveEventBus.get<Any>("EVENT_ME_REFRESH").post(requireView().findViewById<CusViewPager>(R.id.viewpager)?.currentItem)
            }
        })

        // 监听删除博文事件
        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH").observe(this, Observer {
            //删除后刷新个人资料 主要是更新 博文数
            if (it is Blog) {
                // Only Blog payloads trigger the reload, which refreshes the counts shown in the
                // tab titles.
                friendListVM.detailHomePage(FCAccount.mInstance.curAccount!!.uid, CacheStrategy.firstRemote())
            }
        })

        // 监听博文刷新事件
        LiveEventBus.get<Any>("EVENT_ME_REFRESH_BLOG").observe(this, Observer {
            // Any non-null payload reloads the profile.
            if (it != null) {
                friendListVM.detailHomePage(FCAccount.mInstance.curAccount!!.uid, CacheStrategy.firstRemote())
            }
        })
        // Every publish-success event reloads the profile, whatever its payload.
        LiveEventBus.get<Any>("EVENT_PUBLISH_SUCCESS").observe(this, Observer {
            friendListVM.detailHomePage(FCAccount.mInstance.curAccount!!.uid, CacheStrategy.firstRemote())
        })

        // 修改用户信息后刷新用户资料
        LiveEventBus.get<Any>("EVENT_CHANGE_USER_INFO").observe(this, Observer { friendListVM.detailHomePage(FCAccount.mInstance.curAccount!!.uid, CacheStrategy.firstRemote()) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return setView(R.layout.fragment_me_center, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Asks for the profile again each time the view is created, with the same
        // CacheStrategy.firstRemote() used elsewhere.
        friendListVM.detailHomePageResp(FCAccount.mInstance.uid!!, CacheStrategy.firstRemote())
        //编辑资料
        view.findViewById<TextView>(R.id.tvEditData)?.setOnClickListener {
            // The editor opens only when Utils.isFastClick() returns true; the same gate guards
            // the goods and come-id buttons.
            if (Utils.isFastClick()) {
                //编辑
                startActivity(Intent(mActivity, UserProfileEditActivity::class.java))
            }
        }
        //发布好物
        view.findViewById<TextView>(R.id.tvPublishGoods)?.setOnClickListener {
            if (Utils.isFastClick()) {
                // If either check returns true, the handler stops before the goods picker opens.
                if (UserUtils.checkForbidPosting(context!!)) return@setOnClickListener
                if (FCAccount.getInstance().checkBanned(context!!, R.string.banned_tip_title_blog)) return@setOnClickListener
                val bundle = Bundle()
                // StartFragmentActivity receives the fragment class and the title through this
                // bundle.
                bundle.putSerializable("EXTRA_FRAGMENT_CLS", CheckGoodsFragment::class.java)
                bundle.putString("EXTRA_TITLE", "代言")
                StartFragmentActivity.startActivity(mActivity, bundle)
            }
        }
        //访客
        view.findViewById<TextView>(R.id.tvVisitors)?.setOnClickListener {
            // Tapping visitors hides the red dot and resets the label to 0 before opening the
            // list. The next profile load writes the real count back in initUserInfo.
            hideRetdot()
            requireView().findViewById<TextView>(R.id.tvVisitors).text = "访客 " + 0
            val bundle = Bundle()
            bundle.putSerializable("EXTRA_FRAGMENT_CLS", VisitorFragment::class.java)
            bundle.putString("EXTRA_TITLE", "访客")
            StartFragmentActivity.startActivity(mActivity, bundle)
        }
        //Come号
        view.findViewById<TextView>(R.id.tvComeId).setOnClickListener {
            if (Utils.isFastClick()) {
                // When user is null, the safe call yields null and toString() puts the text "null"
                // on the clipboard.
                Utils.copy2Clipboard(FCAccount.mInstance.curAccount!!.user?.fcid.toString())
                CusToast.view(context, R.layout.toast_style, R.id.toast_tv, getString(R.string.settings_come_id_copy_succ))
            }
        }

        //获取最大偏移量
        val maxHeight = resources.getDimensionPixelSize(R.dimen.me_header_height)
        val minHeight = resources.getDimensionPixelSize(R.dimen.me_header_tool_bar_height)
        // Stored in mMaxOffset; the worked example is on that field.
        mMaxOffset = maxHeight - 2 * (maxHeight - minHeight)
        // The fragment registers itself as the offset listener, but its onOffsetChanged body is
        // empty.
        view.findViewById<AppBarLayout>(R.id.app_bar_user_center)?.let {
            it.addOnOffsetChangedListener(this)
        }

        // 红点
        setRetdot()

        //初始化自己的
        initFragments(FCAccount.getInstance().curAccount!!.user!!, true)

        //初始化viewPager
        view.findViewById<CusViewPager>(R.id.viewpager).offscreenPageLimit = 2
        view.findViewById<CusViewPager>(R.id.viewpager)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                //FineChat 各页面播放视频的时候，滑动tab页，视频自动停止播放
                NiceVideoPlayerManager.instance().resumeStop()
            }
        })
        view.findViewById<CusViewPager>(R.id.viewpager)?.setCurrentItem(0, true)
    }

    /**
     * 初始化自己的fragments
     */
    private fun initFragments(user: User, isUseCache: Boolean = true) {
        // A fresh list is built on each call, so pages that are no longer wanted simply aren't
        // added.
        fragments = ArrayList()
        if (null == centerBlogFragment) {
            // Each child page gets this fragment's own arguments when it is first created.
            centerBlogFragment = UserCenterBlogFragment.getInstance(arguments)
        } else {
            centerBlogFragment?.updateUser(user, isUseCache)
        }
        if (null == albumFragment) {
            albumFragment = UserCenterAlbumFragment.getInstance(arguments)
        } else {
            albumFragment?.updateUser(user)
        }
        // The goods page is created only while goodsCount is above 0. If the count later drops,
        // the instance is kept but not added.
        if (user.goodsCount > 0) {
            if (null == optimalFragment) {
                optimalFragment = UserOptimalProductFragment.getInstance(arguments)
            } else {
                optimalFragment?.updateUser(user)
            }
        }

        //添加fragment
        if (user.userType == 0) {
            fragments!!.add(centerBlogFragment!!)
        }
        fragments!!.add(albumFragment!!)

        if (user.goodsCount > 0) {
            fragments!!.add(optimalFragment!!)
        }

        // The adapter is created once through the pager's create extension and attached; later
        // calls reconfigure that same adapter.
        if (mPagerAdapter == null) {
            mPagerAdapter = requireView().findViewById<CusViewPager>(R.id.viewpager).create(childFragmentManager)
            requireView().findViewById<CusViewPager>(R.id.viewpager).adapter = mPagerAdapter
        }
        // 设置fragment
        mPagerAdapter!!.setTitles(addFragmentTitle(user)).setTitleSize(15)
                .setFragment(fragments)
                .setIndicatorBottomDivider(true)
                .setLineIndicatorMode(true)
                .setLineHeight(ScreenUtil.dip2px(context, 1f))
                .setLinePagerIndicator(getColor(R.color.black))
                .initTabs(mActivity, requireView().findViewById<CusTabLayout>(R.id.tabs),
                        requireView().findViewById<CusViewPager>(R.id.viewpager), true)
        // Forces the pager to pick up the rebuilt page list and titles.
        mPagerAdapter?.notifyDataSetChanged()
    }

    /**
     * 更新好物数据
     */
    private fun initUserDataView(user: User) {
        // Becomes true when the current page list already contains a UserOptimalProductFragment.
        var isNeedAlbum = false
        //最优好物0,1
        val needAlbum = user.goodsCount > 0
        //检查是否已包含好物页
        if (null != fragments) {
            for (fragment in fragments!!) {
                if (fragment is UserOptimalProductFragment) {
                    isNeedAlbum = true
                    break
                }
            }
        }
        // Rebuild only when presence must change. For example, goodsCount 3 with no goods page
        // gives true xor false = true, so initFragments runs with isUseCache false; when both are
        // true or both false, nothing is rebuilt.
        if (needAlbum xor isNeedAlbum) {
            //添加或者删除
            initFragments(user, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the profile on every resume, so counts changed elsewhere appear on return.
        friendListVM.detailHomePageResp(FCAccount.mInstance.uid!!, CacheStrategy.firstRemote())
    }

    /**
     * Intentionally no reaction to header collapse.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
    }

    /**
     * 绑定数据
     */
    @SuppressLint("SetTextI18n")
    private fun initUserInfo(user: User) {
        requireView().findViewById<UserAvatarView>(R.id.userAvatar)?.setOnClickListener {
            // Avatar taps do nothing without an image URL. Otherwise they open the photo pager
            // with the big URL, the small aliAvatarSm URL and saving enabled.
            if (user.img == null) {
                return@setOnClickListener
            }
            PhotoPagerConfig.Builder(mActivity)
                    .addSingleBigImageUrl(user.img)
                    .addSingleSmallImageUrl(ImageLoadUtil.aliAvatarSm(user.img))
                    .setSavaImage(true)
                    .build()
        }
        setDot(user)
        //访客数
        requireView().findViewById<TextView>(R.id.tvVisitors).text = "访客 " + user.visitCount
        //设置性别图标
        if (user.sex == 2) {
            // Sex 2 gets the women icon and 1 the man icon; any other value leaves the current
            // drawable unchanged.
            requireView().findViewById<TextView>(R.id.mineSexAgeAddr).setDrawableLeft(R.mipmap.sex_women)
        } else if (user.sex == 1) {
            requireView().findViewById<TextView>(R.id.mineSexAgeAddr).setDrawableLeft(R.mipmap.sex_man)
        }

        // Location preference is city name, then location name, then gLocation name. Each is
        // prefixed by the dot string; the city is checked only for null, the others also for
        // empty. With none of them, the text becomes empty.
        var stringBuilder: StringBuilder? = StringBuilder()
        val strCity = null != user.city && null != user.city!!.cityname
        if (strCity) {
            stringBuilder!!.append(getString(R.string.dot))
            stringBuilder!!.append(user.city!!.cityname)
        } else if (user.location != null && !TextUtils.isEmpty(user.location!!.name)) {
            stringBuilder!!.append(getString(R.string.dot))
            stringBuilder!!.append(user.location!!.name)
        } else if (user.gLocation != null && !TextUtils.isEmpty(user.gLocation!!.name)) {
            stringBuilder!!.append(getString(R.string.dot))
            stringBuilder!!.append(user.gLocation!!.name)
        } else {
            stringBuilder = null
        }
        requireView().findViewById<TextView>(R.id.mineSexAgeAddr).text=if (stringBuilder != null) stringBuilder.toString() else ""
        // Keeps the tab titles' counts in step with the new user data without rebuilding the
        // pages.
        mPagerAdapter?.setTitles(addFragmentTitle(user))
        mPagerAdapter?.notifyDataSetChanged()
        requireView().findViewById<UserAvatarView>(R.id.userAvatar).bindUser(user, false)
        // Without a birthday the line shows the join date from createTime, formatted yyyy-MM-dd.
        // Otherwise it shows age and constellation joined by the dot string.
        if (user.birthday.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvTimeJoin)?.let {
                it.text = DateUtils.long2String(user.createTime, "yyyy-MM-dd") + " 加入"
            }
        } else {
            //年龄
            val currYear = DateUtils.getCurrentAge(user.birthday)
            //星座
            val star = if (user.birthday.isNullOrEmpty()) "" else UserUtils.getConstellation(user.birthday!!)
            var stringBuilders: StringBuilder? = StringBuilder()
            if (currYear != 0) {
                stringBuilders!!.append(currYear).append(getString(R.string.dot))
            }
            if (star.isNotEmpty()) {
                stringBuilders!!.append(star).append(getString(R.string.dot))
            }
            if (stringBuilders!!.isNotEmpty()) {
                // Removes the trailing separator. For example, age 25 and a constellation give
                // "25·star·", which becomes "25·star"; if both are skipped, the builder stays
                // empty.
                stringBuilders = stringBuilders.delete(stringBuilders.length - getString(R.string.dot).length, stringBuilders.length)
            }
            requireView().findViewById<TextView>(R.id.tvTimeJoin)?.let {
                it.text = stringBuilders
            }
        }
        // fcid
        //设置come号
        requireView().findViewById<TextView>(R.id.tvComeId).text = "come号：" + user.fcid
    }

    /**
     * Each title is a label plus its count, added in the same conditional order as the pages in
     * initFragments, so index i names page i.
     */
    private fun addFragmentTitle(user: User): ArrayList<String> {
        val mTitles = ArrayList<String>()
        if (user.userType == 0) {
            mTitles.add(getString(R.string.app_blog) + user.blogCount)
        }
        mTitles.add(getString(R.string.app_album) + user.albumBlogCount)
        if (user.goodsCount > 0) {
            mTitles.add(getString(R.string.app_optimal) + user.goodsCount)
        }
        return mTitles
    }

    private fun setDot(user: User) {
        if (user.visitCount > 0) {
            showRetdot()
        } else {
            hideRetdot()
        }
    }

    private fun showRetdot() {
        requireView().findViewById<TextView>(R.id.tvRedDot).visibility = View.VISIBLE
    }

    private fun hideRetdot() {
        requireView().findViewById<TextView>(R.id.tvRedDot).visibility = View.GONE
    }

    /**
     * 设置Dot
     */
    private fun setRetdot() {
        // Builds the red-dot background: a rectangle with 2dp rounded corners filled with this
        // color, applied only on API level 16 and above.
        val fillColor = Color.parseColor("#f14850")

        //详细设置为多个圆角，可分别设置四个角的x，y方向的圆角半径
        val outerR = ScreenUtil.dp2px(2).toFloat()
        // The eight values are the x and y radii of the four corners. With null inset and inner
        // radii the shape is a solid fill.
        val roundRectShape = RoundRectShape(floatArrayOf(outerR, outerR, outerR, outerR, outerR, outerR, outerR, outerR), null, null)

        val drawable = ShapeDrawable(roundRectShape)
        drawable.paint.color = fillColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            requireView().findViewById<TextView>(R.id.tvRedDot).background = drawable
        }
    }
}
