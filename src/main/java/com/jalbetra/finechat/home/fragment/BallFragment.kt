/*
 * Shows other users as planets in a ball view, plus a button that switches the current account's
 * love bell on or off. onCreate subscribes to two view models. Ball data replaces the shared users
 * list and refreshes the adapter. Profile results redraw the love bell button. The anonymous
 * adapter builds one PlanetView for each entry of users. onViewCreated attaches the adapter,
 * requests ball and profile data and wires the buttons. The showTip field links a love bell click
 * to the next profile result, so that a toast is shown once.
 */
package com.jalbetra.finechat.home.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.getColorCompat
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseTitleBarActivity
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.location.AmapLocationHelper
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.home.ball.adapter.PlanetAdapter
import com.jalbetra.finechat.home.ball.utils.SizeUtils
import com.jalbetra.finechat.home.ball.view.PlanetView
import com.jalbetra.finechat.home.vm.UserBallVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.vm.UserProfileVM
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.jalbetra.finechat.widget.BaseTitleBar
import kotlinx.android.synthetic.main.fragment_ball.*

class BallFragment : BaseFragment(), ITitleBar{
    private lateinit var adapter: PlanetAdapter

    private val ballVM by lazy { ViewModelProviders.of(this).get(UserBallVM::class.java) }

    private val userProfileVM by lazy { ViewModelProviders.of(this).get(UserProfileVM::class.java) }

    // Backing list for the adapter, filled only by the ball data observer; getCount and getView
    // index straight into it.
    private val users = mutableListOf<User>()

    // Set by a love bell click and cleared by updateLoveBellView, so the opened or closed toast is
    // shown only once per click.
    private var showTip: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as BaseTitleBarActivity).statusBarColorSameActionBar()
        // Sets the layout-stable flag, which replaces any other system UI visibility flags on the
        // window.
        val decorView = activity!!.window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // The adapter is assigned only after this observer is registered, but LiveData delivers
        // only once the fragment is at least started, so the lateinit adapter is set by then.
        ballVM.ballData.observe(this, Observer {
            // A null payload or null data list leaves the current planets unchanged; an empty list
            // clears them.
            it?.data?.let {
                users.clear()
                users.addAll(it)

                adapter.notifyDataSetChanged()
            }
        })

        // Any profile result, whatever its content, just redraws the button from the current
        // account.
        userProfileVM.userDataResult.observe(this, Observer {
            updateLoveBellView()
        })

        adapter = object : PlanetAdapter() {
            override fun getPopularity(position: Int): Int {
                // Popularity cycles from 0 to 9 by position, for example position 13 gives 3.
                return position % 10
            }

            override fun getView(context: Context?, position: Int, parent: ViewGroup?): View {
                val planetView = PlanetView(context)

                val user = users[position]
                // The hex literals exceed Int range and so are Longs; toInt keeps the low 32 bits
                // as an ARGB int.
                val color = if (user.isMale) {
                    0xffd1fcfc.toInt()
                } else {
                    0xfff0d3cd.toInt()
                }
                planetView.setStarColor(color)
                planetView.setHasShadow(false)
                planetView.setSign("")
                var name = users[position].name ?: ""
                // Names longer than four characters keep only their first four plus an ellipsis,
                // for example "Alexander" becomes "Alex...".
                if (name.length > 4) {
                    name = name.removeRange(4, name.length) + "..."
                }
                planetView.setMatch(name, "")
                planetView.setMatchColor(getColor(R.color.white))
                val width = SizeUtils.dp2px(context, 50f) // 设置宽度
                val height = SizeUtils.dp2px(context, 85f) // 设置高度
                val padding = SizeUtils.dp2px(context, 20f) // 设置上边距
                val layoutParams = ViewGroup.LayoutParams(width, height)
                planetView.setPadding(0, padding, 0, 0)
                planetView.setLayoutParams(layoutParams)

                // The click opens the user captured for this position.
                planetView.setOnClickListener {
                    UserCenterActivity.startActivity(context, user,user.userType)
                }
                return planetView
            }

            override fun getItem(position: Int): Any {
                return users[position]
            }

            override fun getCount(): Int {
                return users.size
            }

            override fun onThemeColorChanged(view: View?, themeColor: Int) {}
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_ball, false, false, container)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Results arrive through the ballData observer set in onCreate.
        ballVM.getBall()

        soulPlanetsView.setAdapter(adapter)
        btnMatch.setOnClickListener {
            // The match screen opens only when isFastClick returns true.
            if (Utils.isFastClick()) {
                CommonFragmentActivity.Launcher(context)
                        .setFragmentCls(MatchFragment::class.java)
                        .launch()
            }
        }


        // Draws the button from the cached account first; getUserData then triggers the observer,
        // which redraws it.
        updateLoveBellView()
        // 更新数据
        userProfileVM.apply {
            getUserData()
        }

        btnLoveBell.setOnClickListener {
            val curAccount = FCAccount.instance.getCurAccount()
            val isOpen = curAccount?.loveBellEnable == true
            // Requests the opposite of the current flag; the button changes only when the profile
            // result comes back.
            userProfileVM.putUserData(!isOpen)
            showTip = true
        }

        AmapLocationHelper.instance.startLocation();

    }

    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        titleBar.setTitle("聊天")
        titleBar.setTitleBarBgResource(R.color.bg_ball)
        titleBar.mTitleContent!!.setBackgroundResource(R.color.bg_ball)
        titleBar.mTitleContent!!.setTextColor(
                App.instance()!!.getColorCompat(
                        R.color.white
                )
        )
        titleBar.mImageLogo!!.setImageResource(R.drawable.ic_player_back)
        titleBar.mImageLogo!!.setBackgroundResource(R.color.bg_ball)
    }

    // Reads the flag from the current account, not from the observed result, and treats a missing
    // account or a null flag as closed.
    private fun updateLoveBellView() {
        val curAccount = FCAccount.instance.getCurAccount()
        val isOpen = curAccount?.loveBellEnable == true
        if (isOpen) {
            btnLoveBell.text = getString(R.string.match_love_bell_close)
            btnLoveBell.normalColor = R.color.match_close_love_bell
            btnLoveBell.pressedColor = R.color.match_close_love_bell
        } else {
            btnLoveBell.text = getString(R.string.match_love_bell_open)
            btnLoveBell.normalColor = R.color.match_open_love_bell
            btnLoveBell.pressedColor = R.color.match_open_love_bell
        }

        // The tip reports the state after the toggle, because isOpen was just read from the
        // updated account.
        if (showTip) {
            showTip = false

            if (isOpen) {
                CusToast.centerToast(context, R.string.match_love_bell_opened_tip)
            } else {
                CusToast.centerToast(context, R.string.match_love_bell_closed_tip)
            }

        }
    }
}
