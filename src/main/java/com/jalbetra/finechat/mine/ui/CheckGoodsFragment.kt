/*
 * Lets the user type or paste an order identifier, checks it through MineVM and, on success, opens
 * PublishGoodsFragment with the returned goods. A clipboard listener copies each new primary clip
 * into the cdtInputOrder field. The title bar, handed over in onTitleBarInited, supplies the
 * action button that sends the check, and that button's color tracks whether the field is empty.
 * The checkGoods LiveData reply hides the progress bar, then either starts the next screen and
 * finishes this activity, or clears the field and shows the error as a toast. The clipboard
 * listener is added in onActivityCreated and removed in onDestroyView.
 */
package com.jalbetra.finechat.mine.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.remote.resp.GoodsResp
import com.jalbetra.finechat.mine.vm.MineVM
import com.jalbetra.finechat.widget.BaseTitleBar

class CheckGoodsFragment : BaseFragment(), ITitleBar {
    private var mTitleBar:BaseTitleBar?=null

    /**
     * Scoped to this fragment by ViewModelProviders.of(this), so the checkGoods LiveData observed
     * below and the request sent on the action click share one instance.
     */
    private val mineVM:MineVM by lazy {
        ViewModelProviders.of(this).get(MineVM::class.java)
    }

    private val clipboardManager: ClipboardManager by lazy {
        // Resolved on first access, which happens in onActivityCreated, after mActivity is
        // attached.
        mActivity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    // Pastes copied text into the order input field
    private val clipboardListener: ClipboardManager.OnPrimaryClipChangedListener by lazy {
        ClipboardManager.OnPrimaryClipChangedListener {

            if (clipboardManager.hasPrimaryClip()) {
                val clipData: ClipData? = clipboardManager.primaryClip
                // Only the first item's text is used; a clip with no items leaves the field as it
                // was.
                if (clipData!!.itemCount>0) {
                    val text = clipboardManager.primaryClip?.getItemAt(0)?.text
                    // setText replaces whatever was typed, so every clip change the listener
                    // receives while registered overwrites the field.
                    requireView().findViewById<CusEditText>(R.id.cdtInputOrder).setText(text)

                    Log.i("EndorsementActivity","复制、剪切的内容为：$text")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_check_goods_edittext, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        clipboardManager.addPrimaryClipChangedListener(clipboardListener)

        requireView().findViewById<CusEditText>(R.id.cdtInputOrder)?.setListener(object : CusEditText.CusEditListener{
            override fun afterTextChanged(editable: Editable?, s: String?) {
                requireView().findViewById<CusEditText>(R.id.cdtInputOrder).searchPoint()
            }
        })

        mineVM.checkGoods.observe(this, object : Observer<LiveResult<GoodsResp>> {
            override fun onChanged(goodsInfo: LiveResult<GoodsResp>?) {
                // Both run before the null check, so the progress bar shown on the click is hidden
                // for every emission, including null.
                cancelRefresh()
                hideProgressBar()
                if (goodsInfo == null) {
                    return
                }
                if (goodsInfo?.data != null) {
                    // Intent 跳转 展示商品信息
                    val bundle = Bundle().apply {
                        putSerializable("EXTRA_FRAGMENT_CLS", PublishGoodsFragment::class.java)
                        putString("EXTRA_TITLE", "代言")
                        putParcelable("EXTRA_GOODS", goodsInfo.data!!.goods)
                    }

                    StartFragmentActivity.startActivity(mActivity, bundle)
                    // Because the host activity is finished, back navigation from
                    // PublishGoodsFragment does not return to this screen.
                    mActivity?.finish()
                } else if (goodsInfo?.error != null) {
                    val cusEditText = requireView().findViewById<CusEditText>(R.id.cdtInputOrder)
                    cusEditText?.text?.clear()
                    CusToast.view(mActivity, R.layout.toast_style, R.id.toast_tv, goodsInfo.error?.message)
                }
            }
        })

        // 设置默认样式
        mActivity?.let {
            // mTitleBar is only set in onTitleBarInited; if that has not run yet, the safe calls
            // skip these color settings.
            mTitleBar?.tvLeftText?.setTextColor(ContextCompat.getColor(context!!, R.color.black))
        }

        mActivity?.let {
            mTitleBar?.mTextAction?.setTextColor(ContextCompat.getColor(it, R.color.primary_dark))
        }

        requireView().findViewById<CusEditText>(R.id.cdtInputOrder).setListener(object : CusEditText.CusEditListener {

            override fun afterTextChanged(editable: Editable?, s: String?) {
                // Null or empty text gives primary_dark and any other text gives black, which
                // matches the click handler ignoring empty input.
                if (s.isNullOrEmpty()) {
                    mActivity?.let {
                        mTitleBar?.mTextAction?.setTextColor(ContextCompat.getColor(it, R.color.primary_dark))
                    }
                } else {
                    mActivity?.let {
                        mTitleBar?.mTextAction?.setTextColor(ContextCompat.getColor(it, R.color.black))
                    }
                }
            }
        })

        mTitleBar?.mTextAction?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (requireView().findViewById<CusEditText>(R.id.cdtInputOrder).text.isNullOrEmpty()) {
                    return
                }
                // The request and progress bar happen only when Utils.isFastClick() returns true;
                // otherwise the click does nothing.
                if (Utils.isFastClick()) {
                    // The !! on uid throws if no account uid is set, so a signed-in account is a
                    // precondition for sending the check.
                    mineVM.checkGoods(FCAccount.mInstance.uid!!, requireView().findViewById<CusEditText>(R.id.cdtInputOrder).text.toString())
                    showProgressBar()
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the registration in onActivityCreated. Without it, a clip change after
        // the view is gone would reach requireView, which throws when the fragment has no view.
        clipboardManager.removePrimaryClipChangedListener(clipboardListener)
    }

    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        // Stored for the color setup and click listener installed in onActivityCreated.
        this.mTitleBar = titleBar
        titleBar.setLeftText("取消")
        titleBar.setActionText("下一步")
    }
}
