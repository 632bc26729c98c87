/*
 * Loads the user profile once the view is created and, on each profile result, picks the child
 * screen for the creator section and sets the title to match. The decision reads the current
 * FCAccount rather than the emitted result, so it follows whatever account state holds when the
 * result arrives. The title bar comes in through onTitleBarInited; title updates made before that
 * call are skipped.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.vm.UserProfileVM
import com.jalbetra.finechat.widget.BaseTitleBar

/**
 * Host screen that shows either the apply form or the data list in fragment_content,
 * depending on the account's apply status.
 */
class CreatorFragment: BaseFragment(), ITitleBar {
    private lateinit var userProfileVM: UserProfileVM
    private var titleBar: BaseTitleBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userProfileVM = ViewModelProviders.of(this).get(UserProfileVM::class.java)
        userProfileVM.userDataResult.observe(
            this,
            object : Observer<LiveResult<User>> {
                override fun onChanged(result: LiveResult<User>?) {
                    var curAccount = FCAccount.getInstance().getCurAccount()
                    // Any status other than APPLY_SUCC, including a missing account or a null
                    // status, shows the apply form.
                    if ((curAccount?.adApplyStatus == null) || (curAccount?.adApplyStatus != APPLY_SUCC)) {
                        // replace swaps out whatever child is in fragment_content, so a repeated
                        // emission rebuilds the child instead of stacking another on top.
                        childFragmentManager.beginTransaction().replace(
                            R.id.fragment_content,
                            CreatorApplyFragment()
                        ).commit()
                        titleBar?.setTitle(getString(R.string.creator_apply_title))
                    } else {
                        childFragmentManager.beginTransaction().replace(
                            R.id.fragment_content,
                            CreatorDataFragment()
                        ).commit()
                        titleBar?.setTitle(getString(R.string.creator_data_title))
                    }
                }
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.common_activity_no_title, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        userProfileVM.getUserData()
    }

    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        this.titleBar = titleBar
    }

    companion object {
        /**
         * adApplyStatus value that switches this screen from the apply form to the data list.
         */
        const val APPLY_SUCC = 2
    }
}
