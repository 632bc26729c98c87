/*
 * Shows one user's profile page: a header with name, avatar, age, location and friend buttons,
 * above a tabbed pager of child fragments for blog, album and goods. onCreate reads the user and
 * flags from the arguments and subscribes to FriendListVM results and LiveEventBus channels.
 * onViewCreated wires the clicks, builds the tabs with initWithArguments, then calls requestData.
 * The detail response comes back through the userInfo observer, which replaces `user` and redraws
 * the header and tabs. Every handler reads the shared mutable `user`, and a host can swap it with
 * preUpdateUser or updateUser.
 */
package com.jalbetra.finechat.user.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.NetworkUtils
import com.google.android.material.appbar.AppBarLayout
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.adapter.CusFragmentPagerAdapter
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.setDrawableLeft
import com.dorritra.framework.extension.setPaddingTop
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.view.CusRedDotView
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.bus.events.FriendChangeAction
import com.jalbetra.finechat.base.bus.events.FriendChangeEvent
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.message.ui.ChatDetailActivity
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.photopick.PhotoPagerConfig
import com.jalbetra.finechat.user.util.UserUtils
import com.jalbetra.finechat.video.IVideoListPager
import com.zchu.rxcache.stategy.CacheStrategy
import com.zchu.rxcache.stategy.IObservableStrategy
import kotlinx.android.synthetic.main.fragment_user_center.*

class UserCenterFragment : BaseFragment(), NetworkUtils.OnNetworkStatusChangedListener, AppBarLayout.OnOffsetChangedListener {

    // Created once, on the first initWithArguments call, and then reused; later calls only replace
    // its titles and fragment list.
    private var mPagerAdapter: CusFragmentPagerAdapter? = null
    // Replaced by the server response, updateUser or preUpdateUser. Most click handlers
    // dereference its uid with !!, so it must be set before they fire.
    var user: User? = null
    // Set only when the detail request fails with an ErrorResponseException; it reduces the
    // settings dialog to its two-item menu.
    private var blacklist: Boolean = false
    // Logged-in account, read once in onCreate; its uid is compared with the shown user's uid to
    // hide the actions a user cannot take on their own profile.
    private var my: Account? = null
    // Badge over the tabs, created lazily when the user has new goods; reset in onDestroyView so a
    // recreated view gets a fresh badge.
    private var redDot: CusRedDotView? = null
    // Child fragments are kept across user changes so that initWithArguments can push the new user
    // into them instead of creating new instances.
    private var centerBlogFragment: UserCenterBlogFragment? = null
    private var albumFragment: UserCenterAlbumFragment? = null
    private var optimalFragment: UserOptimalProductFragment? = null

    // When true, onViewCreated pads the root view by the status bar height.
    private var mNoStatusBar: Boolean = false // 是否调整状态栏高度

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkUtils.registerNetworkStatusChangedListener(this)

        // The same "account" key is reused for the bundle handed to the child fragments.
        user = arguments?.getParcelable("account")
        // getInt yields 0 when the key is absent from a non-null bundle, so the blog tab then
        // shows; userType stays null only when there are no arguments.
        userType =  arguments?.getInt("EXTRA_USER_TYPE")

        arguments?.let {
            // The current value, false, is the default when the key is missing.
            mNoStatusBar = it.getBoolean(EXTRA_NO_STATUS_BAR, mNoStatusBar)
        }
        my = FCAccount.mInstance.curAccount
        // A report result only dismisses the progress bar that the report dialog shows.
        friendListVM.reportResult.observe(this, Observer {
            hideProgressBar()
        })

        // Handles the profile detail response for both the cache-and-remote and the remote-only
        // fetches.
        friendListVM.userInfo.observe(this, Observer {
            hideProgressBar()
            cancelRefresh()
            if (it != null) {
                if (it.data != null) {
                    // A response for another uid is ignored, for example one still in flight after
                    // updateUser switched users. Both the header and the tabs are rebuilt because
                    // the counts, such as goodsCount, decide which tabs exist.
                    if (user?.uid == it.data.user.uid) {
                        user = it.data.user
                        initUserInfo()
                        initWithArguments()
                    }
                } else {
                    val error = it.error
                    if (error != null) {
                        // Only server error responses show the tip and set the blacklist flag;
                        // other errors leave the page unchanged.
                        if (error is ErrorResponseException) {
                            userCenterTips.visibility = View.VISIBLE
                            userCenterTips.text =  it.error!!.message
                            blacklist = true
                        }
                    }
                }
            }
        })

        // A successful block leaves the page only when the host is UserCenterActivity.
        friendListVM.blackOneResult.observe(this, Observer {
            hideProgressBar()
            if (it != null) {
                if (it.error == null) {
                    if (mActivity is UserCenterActivity) {
                        mActivity?.onBackPressed()
                    }
                }
            }
        })

        // The result data is the new remark; initUserInfo redraws the header and the tab titles
        // with it.
        friendListVM.setRemarkResult.observe(this, Observer {
            hideProgressBar()
            if (it.error == null) {
                user?.remark = it.data
                initUserInfo()
            }
        })

        // The server's blogBlackStatus bitmask replaces the local one; showDialog reads bits 1 and
        // 2 from it to pick its labels.
        friendListVM.blogBlacklistResult.observe(this, Observer {
            if (it.error == null) {
                user?.blogBlackStatus = it.data.blogBlackStatus
                createToast(getString(R.string.action_nosear_success))
            }
            hideProgressBar()
        })

        // A friend-change broadcast from anywhere in the app, applied only when its friendUid
        // matches the shown user. A DELETE action keeps the old remark.
        LiveEventBus.get<Any>("EVENT_FRIEND_CHANGE").observe(this, Observer<Any?> { event ->
            hideProgressBar()
            if (event != null && event is FriendChangeEvent) {
                if (event.friendUid == user?.uid) {
                    user?.isContact = event.isContact
                    if (event.action != FriendChangeAction.DELETE) {
                        user?.remark = event.remark
                    }
                    topAddFriend?.visibility = View.GONE
                    // These two fixed uids never show the report icon, and neither does the user's
                    // own profile.
                    if (user?.uid == "10000000000" || user?.uid == "10000000001") {
                        img_settings_report.visibility = View.GONE
                    } else {
                        if (user?.uid == my?.uid) {
                            img_settings_report?.visibility = View.GONE
                        } else {
                            img_settings_report.visibility = View.VISIBLE
                        }
                    }
                    updateUserInfo()
                }
            }
        })

        // The payload is compared with the current uid; on a match the detail is fetched from the
        // remote only, bypassing the cache.
        LiveEventBus.get<Any>("EVENT_USER_CENTER_REFRESH").observe(
            this, Observer<Any?> {
                if (it == user?.uid) {
                    friendListVM.detailHomePageResp(
                        user!!.uid!!,
                        CacheStrategy.onlyRemote() as IObservableStrategy
                    )
                }
            })

        // Refetches on any payload, but only while the page shows the logged-in user's own
        // profile.
        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH").observe(
            this, Observer<Any?> {
                if (user?.uid == FCAccount.instance.uid) {
                    friendListVM.detailHomePageResp(
                        user!!.uid!!,
                        CacheStrategy.cacheAndRemote() as IObservableStrategy
                    )
                }
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_user_center, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Padding is applied here because the view exists only from this point.
        if (mNoStatusBar) {
            view.setPaddingTop(SystemUtils.getStatusBarHeight(activity))
        }

        // Lets onOffsetChanged toggle the compact add button as the app bar collapses.
        app_bar_user_center?.addOnOffsetChangedListener(this)

        // Taps on the user's own profile are ignored. For a contact the button deletes the friend
        // at once, with no confirmation; otherwise it sends a friend request.
        addFriend?.setOnClickListener {
            val currentUser = user ?: return@setOnClickListener
            if (currentUser.uid == my?.uid) return@setOnClickListener
            if (currentUser.isContact == true) {
                friendListVM.delFriend(user?.uid!!)
            } else {
                addFriend()
            }
        }
        topAddFriend?.setOnClickListener {
            addFriend()
        }

        // In a video-list host the button switches back to the video page instead of finishing the
        // activity.
        img_back?.setOnClickListener {
            if (mActivity is IVideoListPager) {
                (mActivity as IVideoListPager).selectVideoPage()
            } else {
                mActivity?.finish()
            }
        }
        img_settings_report.setOnClickListener {
            showDialog()
        }
        // 头像查看
        userAvatar?.setOnClickListener {
            // The tap does nothing when the user has no image. The viewer gets the full URL as the
            // big image and the aliAvatarSm form as the thumbnail.
            user?.img?: return@setOnClickListener
            PhotoPagerConfig.Builder(mActivity)
                .addSingleBigImageUrl(user?.img)
                .addSingleSmallImageUrl(ImageLoadUtil.aliAvatarSm(user?.img))
                .setSavaImage(false)
                .build()
        }
        openChat.setOnClickListener {
            if (user != null) {
                ChatDetailActivity.startActivity(mActivity as Context, user!!)
            }
        }
        // A limit of 2 keeps up to three tabs alive, so switching tabs does not recreate the child
        // fragments.
        viewpager.setOffscreenPageLimit(2)
        viewpager?.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

            // Any playing video is stopped on a page change. Index 2 is the goods tab only when
            // the blog tab is present, and opening that tab hides the new-goods dot.
            override fun onPageSelected(p0: Int) {
                NiceVideoPlayerManager.instance().resumeStop()
                if (p0 == 2) {
                    redDot?.visibility = View.GONE
                }
            }
        })

        // The tabs are built from the argument user first, so the page shows before the fetch
        // returns.
        initWithArguments()
        requestData()
    }

    // With cacheAndRemote the userInfo observer may fire twice, first for the cached data and then
    // for the remote data. A visit record is also posted for the viewed uid.
    private fun requestData() {
        if (user != null) {
            friendListVM.detailHomePageResp(
                user!!.uid!!,
                CacheStrategy.cacheAndRemote() as IObservableStrategy
            )
            friendListVM.addVisitHomePageRecord(user!!.uid!!)
        }
    }

    // Blanks the header and hides the pager while a host loads another user; initWithArguments
    // makes the pager visible again.
    fun clearUser() {
        if (!isAdded) return
        userAvatar.reset()
        tvTimeJoin.text = ""
        userSexAgeAddr.text = ""
        tv_user_name.text = ""
        viewpager.visibility = View.INVISIBLE
    }

    // Only swaps the user and redraws the header; it makes no fetch and leaves the tabs unchanged.
    // The header draws only while the fragment is resumed.
    fun preUpdateUser(user: User) {
        this.user = user
        initUserInfo()
    }

    // The user is stored even when the fragment is not added, so a later onViewCreated uses it.
    // The rebuild and the fetch run 200 ms later on the calling thread's looper, while the app bar
    // expands at once.
    fun updateUser(user: User) {
        this.user = user
        if (!isAdded) return
        Handler().postDelayed({
            initWithArguments()
            requestData()
        }, 200)
        app_bar_user_center.setExpanded(true)
    }

    // Builds the ordered fragment list for the current user and binds it, together with the
    // titles, to the pager.
    private fun initWithArguments() {
        if (user == null) return
        val bundle = Bundle()
        bundle.putParcelable("account", user)

        val listFragment = mutableListOf<BaseFragment>()

        // After recreation the child FragmentManager already holds restored fragments, so an
        // existing instance of each type is reused before a new one is created. A cached fragment
        // is given the new user instead.
        if (centerBlogFragment == null) {
            centerBlogFragment = childFragmentManager.fragments.filterIsInstance<UserCenterBlogFragment>().firstOrNull() ?: UserCenterBlogFragment.getInstance(bundle)
        } else {
            centerBlogFragment!!.updateUser(user!!)
        }

        if (albumFragment == null) {
            albumFragment = childFragmentManager.fragments.filterIsInstance<UserCenterAlbumFragment>().firstOrNull() ?: UserCenterAlbumFragment.getInstance(bundle)
        } else {
            albumFragment!!.updateUser(user!!)
        }

        // The goods fragment is created only when goodsCount > 0. Once created it stays in its
        // field, but it is left out of the list if the count later drops to 0.
        if ((user?.goodsCount ?: 0) > 0) {
            if (optimalFragment == null) {
                optimalFragment = childFragmentManager.fragments.filterIsInstance<UserOptimalProductFragment>().firstOrNull() ?: UserOptimalProductFragment.getInstance(bundle)
            } else {
                optimalFragment!!.updateUser(user!!)
            }
        }

        // The blog fragment joins the list only when userType is exactly 0.
        if (userType != null) {
            if(userType == 0) {
                listFragment.add(centerBlogFragment!!)
            }
        }
        listFragment.add(albumFragment!!)
        if ((user?.goodsCount ?: 0) > 0) {
            listFragment.add(optimalFragment!!)
        }

        if (mPagerAdapter == null) {
            mPagerAdapter = viewpager.create(childFragmentManager)
            viewpager.setAdapter(mPagerAdapter!!)
        }
        // The titles are rebuilt from the same counts, and their order must match listFragment:
        // blog, album, goods. initTabs then binds the tab strip to the pager.
        mPagerAdapter!!.setTitles(generateTitles(user!!))
            .setTitleSize(15)
            .setFragment(listFragment)
            .setIndicatorBottomDivider(true)
            .setLineIndicatorMode(true)
            .setLineHeight(ScreenUtil.dip2px(context, 1f))
            .setLinePagerIndicator(getColor(R.color.black))
            .initTabs(mActivity as Context, tabs, viewpager, true)
        // notifyDataSetChanged makes the pager pick up the changed fragment list before it scrolls
        // to the first tab.
        mPagerAdapter?.notifyDataSetChanged()
        viewpager.visibility = View.VISIBLE
        viewpager?.setCurrentItem(0, true)
    }

    // Redraws the header and the tab titles without rebuilding the fragments.
    private fun initUserInfo() {
        if (user != null) {
            updateUserInfo()
            mPagerAdapter?.setTitles(generateTitles(user!!))
        }
    }

    // Calls made before the fragment is resumed draw nothing, and nothing here redraws the header
    // on resume.
    private fun updateUserInfo() {
        if (!isResumed) return
        val user = this.user
        if (user != null) {
            if (user.uid == "10000000000" || user.uid == "10000000001") {
                img_settings_report.visibility = View.GONE
            } else {
                if (user.uid == my?.uid) {
                    img_settings_report?.visibility = View.GONE
                } else {
                    img_settings_report.visibility = View.VISIBLE
                }
            }
            // The badge is built once and attached to the tab strip; later calls only toggle its
            // visibility from hasNewGoods.
            if (user.hasNewGoods) {
                if (redDot == null) {
                    val redDotView = CusRedDotView(context)
                    redDotView.setTargetView(tabs)
                    redDotView.setBadgeView(4)
                    redDotView.setRedHotViewGravity(Gravity.END or Gravity.RIGHT)
                    redDotView.setBadgeMargin(0, 10, 20, 0)
                    this.redDot = redDotView
                }
                redDot?.visibility = View.VISIBLE
            } else {
                redDot?.visibility = View.GONE
            }
            // Button states for another user: contact and follower gives the mutual label in dark
            // style; contact only gives the delete label; follower only gives the follow-back
            // label in light style; neither gives add friend. The chat button shows for every user
            // except oneself.
            if (user.uid == my?.uid) {
                addFriend?.visibility = View.GONE
                openChat?.visibility = View.GONE
            } else {
                if (user.isContact == true && user.isFollowMe == true) {
                    addFriend?.text = getString(R.string.user_follow_each)
                    addFriend?.visibility = View.VISIBLE
                    openChat?.visibility = View.VISIBLE
                    addFriend?.setBackgroundResource(R.drawable.persnail_text_style)
                    addFriend?.setTextColor(getColor(R.color.black))
                } else if (user.isContact == true) {
                    addFriend?.visibility = View.VISIBLE
                    addFriend?.text = getString(R.string.chat_del_friend)
                    addFriend?.setBackgroundResource(R.drawable.persnail_text_style)
                    addFriend?.setTextColor(getColor(R.color.black))
                    openChat?.visibility = View.VISIBLE
                } else if (user.isFollowMe == true) {
                    addFriend?.visibility = View.VISIBLE
                    addFriend?.text = getString(R.string.user_follow_back)
                    addFriend?.setBackgroundResource(R.drawable.personal_user_text_style)
                    addFriend?.setTextColor(getColor(R.color.white))
                    openChat?.visibility = View.VISIBLE
                } else {
                    addFriend?.visibility = View.VISIBLE
                    addFriend?.text = getString(R.string.action_add_friend)
                    addFriend?.setBackgroundResource(R.drawable.personal_user_text_style)
                    addFriend?.setTextColor(getColor(R.color.white))
                    openChat?.visibility = View.VISIBLE
                }
            }

            tv_user_name?.text = user.remarkOrName
            // Sex 2 gets the women icon, 1 gets the men icon, and any other value clears the
            // drawable.
            if (user.sex == 2) {
                userSexAgeAddr.setDrawableLeft(R.mipmap.sex_women)
            } else if (user.sex == 1) {
                userSexAgeAddr.setDrawableLeft(R.mipmap.sex_man)
            } else {
                userSexAgeAddr.setDrawableLeft(0)
            }

            // Uses the first available of city, location and gLocation, each prefixed by the dot
            // separator. A non-null city wins even if its name is null, and with none of them the
            // text is empty.
            var locationText = ""

            if (user.city != null) {
                locationText += getString(R.string.dot) + user.city?.cityname
            } else if (user.location != null && !TextUtils.isEmpty(user.location?.name)) {
                locationText += getString(R.string.dot) + user.location?.name
            } else if (user.gLocation != null && !TextUtils.isEmpty(user.gLocation?.name)) {
                locationText += getString(R.string.dot) + user.gLocation?.name
            }

            userSexAgeAddr.text = locationText

            // With no birthday and dis == -1 the line shows the join date taken from createTime.
            // Otherwise it joins age, constellation and distance with the dot separator.
            if (user.birthday.isNullOrEmpty() && user.dis == -1) {
                val time = DateUtils.long2String(user.createTime, "yyyy-MM-dd")
                tvTimeJoin?.text = "$time 加入"
            } else {
                var cons = ""
                val age = DateUtils.getCurrentAge(user.birthday)
                if (!user.birthday.isNullOrEmpty()) {
                    cons = UserUtils.getConstellation(user.birthday!!)
                }
                val profileLine = StringBuilder()
                // An age of 0 is skipped, so a missing birthday leaves only the distance.
                if (age != 0) {
                    profileLine.append(age)
                    profileLine.append(getString(R.string.dot))
                }
                if (cons.isNotEmpty()) {
                    profileLine.append(cons)
                    profileLine.append(getString(R.string.dot))
                }
                val dis = user.disStr
                if (dis.isNotEmpty()) {
                    profileLine.append(dis)
                    profileLine.append(getString(R.string.dot))
                }
                if (profileLine.isNotEmpty()) {
                    // Removes the trailing separator: with age 25, no constellation and dis "3km"
                    // the builder holds 25, dot, 3km, dot, and ends as 25, dot, 3km.
                    profileLine.delete(profileLine.length - getString(R.string.dot).length, profileLine.length)
                }

                tvTimeJoin?.text = profileLine
            }

            userAvatar.bindUser(user, false)
            // The tag label shows only when the tag text is not empty; setCusTag runs whenever the
            // tag object exists.
            tv_title_tag?.apply {
                visibility = if (this@UserCenterFragment.user?.tag?.tag.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            if (this.user != null) {
                if (this.user!!.tag != null) tv_title_tag.setCusTag(this.user!!.tag!!)
            }
        }
    }

    // When the remark is empty the user's name is sent as the remark. The progress bar shown here
    // is hidden by an observer, such as the friend-change handler.
    internal fun addFriend() {
        showProgressBar()
        var remark: String? =  user?.remark
        if (TextUtils.isEmpty(remark)) {
            remark = user?.name
        }
        friendListVM.addFriend(user?.uid!!, remark)
    }
    // The menu is rebuilt on every open. In blacklist mode it has two red items; otherwise it has
    // six items with matching colours.
    private fun showDialog() {
        if (user == null) return
        var arrays: MutableList<String>
        var colors: MutableList<Int>

        if (blacklist) {
            arrays = mutableListOf(getString(R.string.action_add_blacklist),getString(R.string.report_current_user))
            colors = mutableListOf(R.color.red, R.color.red)
        } else {
            var action_nosea = getString(R.string.action_nosea_blog)
            // Bit 1 of blogBlackStatus turns the hide-their-blog label into its reverse, and bit 2
            // does the same for the hide-my-blog label; a status of 3 reverses both.
            if ((user!!.blogBlackStatus.and(1) > 0)) {
                action_nosea = getString(R.string.action_see_blog)
            }
            var action_nosea_me = getString(R.string.action_nosea_blog_me)
            if ((user!!.blogBlackStatus.and(2) > 0)) {
                action_nosea_me = getString(R.string.action_sea_blog_me)
            }

            var actionFriend = getString(R.string.add_friend)
            if (user?.isContact!!) {
                actionFriend = getString(R.string.del_friend)
            }

            arrays = mutableListOf(actionFriend,getString(R.string.action_update_remark), getString(R.string.action_add_blacklist), action_nosea, action_nosea_me,getString(R.string.report_current_user))
            colors = mutableListOf(R.color.blue, R.color.blue, R.color.red, R.color.red, R.color.red, R.color.red)
        }

        DialogView.createList(mActivity as Context, arrays, colors)
            .setOnItemListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The action is chosen by comparing the tapped label with string resources, so
                    // each label must be distinct. The hide labels send 2 or 1 to seaState, and
                    // their reverse labels send -2 or -1.
                    var content = arrays.get(position)
                    if (content == getString(R.string.add_friend)) {
                        addFriend()
                    } else if (content == getString(R.string.del_friend)) {
                        friendListVM.delFriend(user?.uid!!)
                    } else if (content == getString(R.string.action_update_remark)) {
                        remark()
                    } else if (content == getString(R.string.action_add_blacklist)) {
                        // The block goes ahead only after the user confirms; its success then
                        // closes the page through the blackOneResult observer.
                        DialogView.create(activity as Context)
                            .setTitles(R.string.chat_blacklist_tip_title)
                            .setContent(R.string.chat_blacklist_tip_message)
                            .setListener(object : DialogView.DialogOnClickListener {
                                override fun onDialogClick(isCancel: Boolean, content: String?) {
                                    if (isCancel) return

                                    friendListVM.blackOne(user?.uid!!)
                                }
                            }).show()
                    } else if (content == getString(R.string.action_nosea_blog_me)) {
                        friendListVM.seaState(user?.uid!!, 2)
                    } else if (content == getString(R.string.action_sea_blog_me)) {
                        friendListVM.seaState(user?.uid!!, -2)
                    } else if (content == getString(R.string.action_nosea_blog)) {
                        friendListVM.seaState(user?.uid!!, 1)
                    } else if (content == getString(R.string.action_see_blog)) {
                        friendListVM.seaState(user?.uid!!, -1)
                    }  else if (content == getString(R.string.report_current_user)) {
                        // The report text is capped at 30 characters; the reportResult observer
                        // hides the progress bar shown after sending.
                        DialogView.create(activity as Context)
                            .setTitles(R.string.blog_report_title)
                            .setEdit(true)
                            .setEditMaxLength(30)
                            .setDelayShow(500)
                            .setListener(object : DialogView.DialogOnClickListener {
                                override fun onDialogClick(isCancel: Boolean, editMessage: String) {
                                    if (isCancel) return
                                    friendListVM.report((user?.uid!!),
                                        editMessage
                                    )
                                    showProgressBar()
                                }
                            }).show()
                    }
                }
            }).show()
    }

    // The network callbacks are required by the listener interface but take no action.
    override fun onConnected(networkType: NetworkUtils.NetworkType?) {

    }

    override fun onDisconnected() {
    }

    // Dropping the badge ensures that a recreated view attaches a new one to its new tab strip.
    override fun onDestroyView() {
        super.onDestroyView()
        redDot = null
        NetworkUtils.unregisterNetworkStatusChangedListener(this)
    }

    // The blog title is added when userType is null or 0, the album title always, and the goods
    // title only when goodsCount > 0. For example, userType 0 with counts 5, 2 and 0 gives the
    // blog and album titles only.
    private fun generateTitles(user: User): ArrayList<String> {
        val titles = ArrayList<String>()
        if (userType == null) {
            titles.add(getString(R.string.app_blog) + " " + user.blogCount)
        } else {
            if (userType == 0) {
                titles.add(getString(R.string.app_blog) + " " + user.blogCount)
            }
        }

        titles.add(getString(R.string.app_album) + " " + user.albumBlogCount)
        if (user.goodsCount > 0) {
            titles.add(getString(R.string.app_optimal) + " " + user.goodsCount)
        }
        return titles
    }

    // Null only when the fragment was created without arguments, as set in onCreate.
    private var userType: Int? = null

    // Scoped to this fragment and created on first access, which is in onCreate.
    private val friendListVM: FriendListVM by lazy {
        ViewModelProviders.of(this).get(FriendListVM::class.java)
    }

    // The dialog is prefilled with the current remark and capped at 8 characters. A null entry is
    // ignored, and the setRemarkResult observer applies the saved value.
    internal fun remark() {
        DialogView.create(activity as Context)
            .setTitles(R.string.chat_set_remark_title)
            .setEdit(true)
            .setEditMaxLength(8)
            .setDelayShow(500)
            .setEditContent(user!!.remark)
            .setListener(object : DialogView.DialogOnClickListener {
                override fun onDialogClick(isCancel: Boolean, content: String?) {
                    if (isCancel) return

                    content?.let {
                        friendListVM.setRemark(
                            content,
                            user?.uid!!
                        )
                        showProgressBar()
                    }

                }
            }).show()
    }

    companion object {
        const val EXTRA_NO_STATUS_BAR = "EXTRA_NO_STATUS_BAR"
    }

    // For a non-contact other user, the compact add button shows once the remaining collapse
    // distance is below the header button's height. For example, a range of 300 and an offset of
    // -260 leave 40, which is below a 48-pixel button, so it shows. For contacts and for one's own
    // profile the button is left as it is.
    override fun onOffsetChanged(p0: AppBarLayout, verticalOffset: Int) {
        if (user != null && my != null) {
            if (user!!.uid != my!!.uid && !user!!.isContact) {
                val scrollDistance = p0.getTotalScrollRange() - Math.abs(verticalOffset)
                if (scrollDistance < addFriend.height) {
                    topAddFriend?.visibility = View.VISIBLE
                } else {
                    topAddFriend?.visibility = View.GONE
                }
            }
        }
    }
}
