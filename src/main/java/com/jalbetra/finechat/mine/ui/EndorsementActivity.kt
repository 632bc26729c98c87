/*
 * Lets the user check an order or goods entry and then compose a post with a title, a description,
 * up to nine photos or one video, and a list of goods, which it passes to Publisher. Text typed or
 * pasted from the clipboard into cdtInputOrder is sent to mineVM.checkGoods. The observer on
 * checkGoods appends the returned goods to the adapter and switches the screen into publish mode.
 * The photo-picker results, the grid's delete callback and the goods rows all change three shared
 * fields, selectedPicUris, videoPath and goodsIds, which the publish click reads. The clipboard
 * listener is added in onCreate and removed in onDestroy.
 */
package com.jalbetra.finechat.mine.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import com.jd.kepler.res.ApkResources
import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.login.KeplerApiManager
import com.kepler.jd.sdk.bean.KelperTask
import com.kepler.jd.sdk.bean.KeplerAttachParameter
import com.ralrafen.Matisse
import com.ralrafen.MimeTypeManager
import com.ralrafen.entity.CaptureStrategy
import com.ralrafen.utils.Platform
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.extension.isNullOrEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.AmountUtils
import com.dorritra.framework.utils.ImageUtils
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.image.Glide4Engine
import com.jalbetra.finechat.base.taobao.TaoBaoHelper
import com.jalbetra.finechat.base.util.CollectionUtils
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.mine.vm.MineVM
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.publisher.Publisher
import com.youzan.titan.QuickAdapter
import com.youzan.titan.holder.AutoViewHolder
import kotlinx.android.synthetic.main.fragment_endorsement.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements the grid delegate so that add and delete taps on ninePhoto call back into this
 * activity.
 */
class EndorsementActivity : BaseActivity(), BGASortableNinePhotoLayout.Delegate {

    private val mineVM: MineVM by lazy { ViewModelProviders.of(this)[MineVM::class.java] }
    /**
     * Holds the picked media paths in pick order; the same list is given to the grid through
     * setData and to PublishTask.
     */
    private val selectedPicUris: ArrayList<String> by lazy { ArrayList<String>() }
    private val mAdapter: QuickAdapter<Goods> by lazy { createGoodsAdapter() }
    private val goodsList: ArrayList<Goods> by lazy { ArrayList<Goods>() }
    private val clipboardManager: ClipboardManager by lazy { this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    private val inputKeyBoard by lazy { mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }
    /**
     * Set only when a pick returns exactly one non-image path; cleared by any grid delete, or at
     * publish time when more than one path is selected.
     */
    private var videoPath: String? = null
    /**
     * Comma-joined goods ids sent with the post. The observer overwrites it with one id, a
     * goods-picker result appends ",id", and removing a row rebuilds it, e.g. "12" plus a result
     * with id 34 gives "12,34".
     */
    private var goodsIds: String = ""
    /**
     * Holds the task returned by openAppWebViewPage; mOpenAppAction sets it back to null for any
     * status other than 1.
     */
    private var mKelperTask: KelperTask? = null
    private val mKeplerAttachParameter: KeplerAttachParameter by lazy { KeplerAttachParameter() }


    companion object {
        fun startActivity(
            context: Context?,
            goods: Goods?
        ) {
            // A null goods leaves the CHECK_GOODS extra unset, and a null context means nothing is
            // started.
            val intent = Intent(context, EndorsementActivity::class.java)
            if (goods != null) {
                // The cast selects the Parcelable overload of putExtra, so Goods must be
                // Parcelable or this line throws ClassCastException.
                intent.putExtra(CHECK_GOODS, goods as Parcelable)
            }
            context?.startActivity(intent)
        }

        const val CHECK_GOODS = "CHECK_GOODS"
        const val REQUEST_CODE_CHOOSE_PIC = 1
        const val REQUEST_CODE_CHECK_GOODS = 2
        const val RESULT_CODE_CHECK_GOODS = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_endorsement)
        ninePhoto?.setEditable(true)
        ninePhoto?.setPlusEnable(true)
        ninePhoto?.setSortable(true)
        ninePhoto?.setMaxItemCount(9)
        ninePhoto?.setDelegate(this)

        // Runs for each checkGoods result. It always stops refresh and progress and clears the
        // order input, then either appends the returned goods or shows the error message in a
        // toast.
        mineVM.checkGoods.observe(this, Observer {
            cancelRefresh()
            hideProgressBar()
            cdtInputOrder?.text?.clear()
            it?.let {
                it.data?.let {
                    // When six goods are already listed the whole observer returns here, so the
                    // switch to publish mode below does not run either.
                    if (mAdapter.data.size == 6) {
                        return@Observer
                    }
                    mAdapter.addDataEnd(it.goods)
                } ?: it.error?.let {
                    CusToast.view(
                        this,
                        R.layout.toast_style,
                        R.id.toast_tv,
                        it.message
                    )
                    cdtInputOrder?.text?.clear()
                }
            }
            // Switches to publish mode only for an error-free result with data. It hides the order
            // input, shows the title, description and divider views, and relabels tvNext so its
            // next click publishes.
            if (it?.error == null) {
                it?.let {
                    //选中商品，可以进行下一步
                    it.data?.let {
                        visibilityView(true)
                        tvNext.text = "发布"
                        tvNext.isEnabled = true
                        tvNext.setTextColor(ContextCompat.getColor(this, R.color.black))
                        tvTitleNumber.visibility = View.VISIBLE
                        vLineTwo?.visibility = View.VISIBLE
                        vLineOne?.visibility = View.VISIBLE
                        rlInputTitleLayout?.visibility = View.VISIBLE
                        cdtOrderDesc?.visibility = View.VISIBLE
                        cdtInputOrder?.visibility = View.GONE
                        // Replaces any earlier ids instead of appending; if goods is null,
                        // toString on the null id yields the text "null".
                        goodsIds = it.goods?.id.toString()
                        cdtInputOrder.text?.clear()
                        cdtInputOrder.hint = "介绍一下你代言的商品"
                    }
                }
            }
        })

        cdtInputTitle?.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(editable: Editable?, s: String?) {
                cdtInputTitle.searchPoint()
                // Shows how many of 20 characters remain, e.g. 7 typed shows 13. The !! throws if
                // the listener passes a null string.
                tvTitleNumber?.text = (20 - s!!.length).toString()
            }
        })

        // Returns true, which consumes the event, only for Enter key events; a null keyEvent, as
        // sent by soft-keyboard actions, returns false.
        cdtInputTitle?.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (keyEvent != null)
                keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER
            else
                false
        }

        tvCancel?.setOnClickListener {
            // The action runs only when Utils.isFastClick() returns true.
            if (Utils.isFastClick()) {
                SystemUtils.hideKeyboard(this)
                finish()
            }
        }

        tvNext?.setOnClickListener {
            if (Utils.isFastClick()) {
                // The button label acts as the mode. "下一步" sends the order text for checking, and
                // "发布" builds and publishes the post.
                if (tvNext.text == "下一步") {
                    showProgressBar()
                    mineVM.checkGoods(
                        FCAccount.mInstance.uid!!,
                        cdtInputOrder.text.toString()
                    )
                } else if (tvNext.text == "发布") {
                    // Chooses between video and photos. A non-empty videoPath with at most one
                    // path keeps the video and clears the photo list; otherwise the video is
                    // dropped and the photo paths are sent. E.g. one picked video leaves
                    // selectedPicUris as ["v.mp4"], so the list is cleared and only the video is
                    // sent.
                    if (videoPath != null && videoPath!!.isNotEmpty() && selectedPicUris.size <= 1) {
                        selectedPicUris.clear()
                    } else {
                        videoPath = null
                    }
                    // The task is published under the tag "TAB_HOME_OPTIMAL", and finish() follows
                    // at once.
                    Publisher.publish(
                        PublishTask(
                            null, System.currentTimeMillis(), cdtOrderDesc.text.toString(), null,
                            8025, videoPath, null, null, null, null, 0, null, selectedPicUris,
                            cdtInputTitle.text.toString(), null, goodsIds
                        ), "TAB_HOME_OPTIMAL"
                    )
                    finish()
                }
            }
        }

        cdtInputOrder?.setOnClickListener {
            cdtInputOrder?.searchPoint()
        }

        cdtInputOrder?.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(editable: Editable?, s: String?) {
                cdtInputOrder?.searchPoint()
                // tvNext is disabled only while the order input is empty in check mode; in publish
                // mode any text change enables it.
                if (s.isNullOrEmpty() && tvNext.text == "下一步") {
                    tvNext.isEnabled = false
                    tvNext.setTextColor(ContextCompat.getColor(this@EndorsementActivity, R.color.primary_dark))
                } else {
                    tvNext.isEnabled = true
                    tvNext.setTextColor(ContextCompat.getColor(this@EndorsementActivity, R.color.black))
                }
            }
        })

        trvOptimalList?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        trvOptimalList?.adapter = mAdapter
        // Must be paired with the removal in onDestroy, otherwise the clipboard service keeps a
        // reference to this listener and therefore to the activity.
        clipboardManager.addPrimaryClipChangedListener(clipboardListener)
    }

    private val clipboardListener: ClipboardManager.OnPrimaryClipChangedListener by lazy {
        object : ClipboardManager.OnPrimaryClipChangedListener {
            override fun onPrimaryClipChanged() {
                // Any clipboard change pastes the text of the first clip item into the order
                // input, replacing what was typed. The !! relies on hasPrimaryClip having just
                // returned true.
                if (clipboardManager.hasPrimaryClip()) {
                    if (clipboardManager.primaryClip!!.itemCount > 0) {
                        val content =
                            clipboardManager.primaryClip?.getItemAt(0)?.text
                        cdtInputOrder.setText(content)
                        Log.i("EndorsementActivity", "复制、剪切的内容为：$content")
                    }
                }
            }
        }
    }


    /**
     * Starts with an empty list; rows are added only through addDataEnd, from the observer and
     * from onActivityResult.
     */
    private fun createGoodsAdapter() = object : QuickAdapter<Goods>(
        R.layout.publish_optimal_item_list,
        ArrayList<Goods>()
    ) {
        override fun bindView(holder: AutoViewHolder?, position: Int, model: Goods?) {
            super.bindView(holder, position, model)
            val ivCommodityImages = holder?.get<ImageView>(R.id.ivCommodityImages)
            val tvCommodityDesc = holder?.get<TextView>(R.id.tvCommodityDesc)
            val tvCommodityPrice = holder?.get<TextView>(R.id.tvCommodityPrice)
            val ivPopfloat = holder?.get<ImageView>(R.id.ivPopfloat)
            val ivPlus = holder?.get<ImageView>(R.id.ivPlus)
            val rlCommodityLayout = holder?.get<RelativeLayout>(R.id.rlCommodityLayout)

            ImageLoadUtil.loadImageRound(model?.pic, ivCommodityImages, 20)
            tvCommodityDesc?.text = model?.title
            // model!! assumes the row model is never null. A null or zero price shows a
            // tap-to-see-price label instead of an amount.
            if (model!!.price == null || model.price == 0) {
                tvCommodityPrice?.text = "点击查看价格"
            } else {
                tvCommodityPrice?.text = "¥  " + AmountUtils.changeF2Y(model.price!!)
            }

            // Row 0 shows the plus icon for adding goods and the other rows show the remove icon,
            // so the first goods cannot be removed from the list.
            if (position == 0) {
                ivPlus?.visibility = View.VISIBLE
                ivPopfloat?.visibility = View.GONE
            } else {
                ivPlus?.visibility = View.GONE
                ivPopfloat?.visibility = View.VISIBLE
            }
            ivPlus?.setOnClickListener {
                if (Utils.isFastClick()) {
                    // goodsList is refilled from the adapter and sent as GOODS_LIST; the chosen
                    // goods come back to onActivityResult with REQUEST_CODE_CHECK_GOODS.
                    startActivityForResult(Intent(this@EndorsementActivity, OptimalCheckActivity::class.java).apply {
                        goodsList.clear()
                        goodsList.addAll(mAdapter.data)
                        this.putParcelableArrayListExtra("GOODS_LIST", goodsList)
                    }, REQUEST_CODE_CHECK_GOODS)
                }
            }


            ivPopfloat?.setOnClickListener {
                if (Utils.isFastClick()) {
                    mAdapter.remove(model)
                    goodsList.remove(model)
                    // Rebuilds the ids from the remaining rows, e.g. removing 34 from [12, 34, 56]
                    // gives "12,56".
                    goodsIds = mAdapter.data?.joinToString(",") { it.id.toString() } ?: ""
                }
            }
            rlCommodityLayout?.setOnClickListener {
                if (Utils.isFastClick()) {
                    // Origin 1 opens through TaoBaoHelper and origin 2 through the Kepler web
                    // view; any other origin does nothing.
                    when (model.origin) {
                        1 -> {
                            TaoBaoHelper.goGoodsDetail(
                                this@EndorsementActivity,
                                model.shareUrl
                            )
                        }
                        2 -> {
                            mKelperTask =
                                KeplerApiManager.getWebViewService().openAppWebViewPage(
                                    this@EndorsementActivity,
                                    model.shareUrl,
                                    mKeplerAttachParameter,
                                    mOpenAppAction
                                )
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives Kepler open status on any thread and posts the handling to the main thread. Status
     * 0 is silent, 2, 3, 4 and -1100 each show a toast with the code, and other values show
     * nothing.
     */
    var mOpenAppAction: OpenAppAction = object : OpenAppAction {
        override fun onStatus(
            status: Int,
            url: String?
        ) {
            // Toasts need the main thread
            GlobalScope.launch(Dispatchers.Main) {
                // Only status 1 keeps the task reference; every other status releases it.
                if (status != 1) mKelperTask =
                    null
                when (status) {
                    0 -> {
                    }
                    4 -> {
                        Toast.makeText(
                            this@EndorsementActivity,
                            "url不在白名单，你可以手动打开以下链接地址：" + url + " ,code=" + status,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    2 -> {
                        Toast.makeText(
                            this@EndorsementActivity,
                            "呼起协议异常 ,code=" + status,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    -1100 -> {
                        Toast.makeText(
                            this@EndorsementActivity,
                            ApkResources.getSingleton()
                                .getString("kepler_check_net") + " ,code=" + status + " ,url=" + url,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    3 -> {
                        Toast.makeText(
                            this@EndorsementActivity,
                            "您未安装京东app，你可以手动打开以下链接地址：" + url + " ,code=" + status,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        cdtInputOrder.losePoint()
    }


    override fun onDestroy() {
        super.onDestroy()
        clipboardManager.removePrimaryClipChangedListener(clipboardListener)
        // Called every time this activity is destroyed, after the clipboard listener is removed.
        TaoBaoHelper.AlibcTradeSDKDestroy()
        hideMsgIputKeyboard()
    }

    private fun choosePic() {
        // Limits the picker to the free grid slots, e.g. with 4 photos already shown the picker
        // allows 5 more images; videos are capped at 1.
        val maxCount: Int =
            if (ninePhoto.data.isNullOrEmpty()) {
                9
            } else {
                9 - ninePhoto.data.size
            }
        // The selection comes back to onActivityResult under REQUEST_CODE_CHOOSE_PIC.
        Matisse.from(this)
            .choose(MimeTypeManager.ofAll(), true)
            .countable(true)
            .showSingleMediaType(true)
            .setStatusIsDark(true)
            .theme(R.style.Come_Default)
            .captureStrategy(
                CaptureStrategy(
                    true,
                    Platform.getPackageName(this) + ".fileprovider"
                )
            )
            .maxSelectableImage(maxCount)
            .maxSelectableVideo(1)
            .thumbnailScale(0.8f)
            .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
            .restrictOrientation(SCREEN_ORIENTATION_PORTRAIT)
            .imageEngine(Glide4Engine())
            .originalEnable(false)
            .maxOriginalSize(10)
            .forResult(REQUEST_CODE_CHOOSE_PIC)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        //调用相机，或者相册，刷新UI之前，自动收起键盘
        hideMsgIputKeyboard()
        // Hiding the keyboard above runs for every result, including cancelled ones.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_PIC) {
            Log.i("拿到的图片数据", data.toString())
            if (data != null) {
                val newSelectedPicUris = Matisse.obtainPathResult(data)
                if (CollectionUtils.isEmpty(newSelectedPicUris)) {
                    return
                }
                // A single non-image path counts as a video: the plus cell is disabled, the grid
                // is capped at one item, and videoPath is set below.
                var newSelectPic = true
                if (newSelectedPicUris.size == 1 && !ImageUtils.isImage(
                        newSelectedPicUris[0]
                    )
                ) {
                    newSelectPic = false
                }
                ninePhoto?.setPlusEnable(newSelectPic)
                if (newSelectPic) {
                    ninePhoto.setMaxItemCount(9)
                } else {
                    ninePhoto.setMaxItemCount(1)
                }
                //初始化视频路径
                if (newSelectedPicUris.size == 1 && !ImageUtils.isImage(
                        newSelectedPicUris[0]
                    )
                ) {
                    videoPath = newSelectedPicUris[0]
                }
                //初始化照片路径
                for (photoPath in newSelectedPicUris) {
                    // Each path is added only while the list holds nine or fewer entries. A path
                    // already in the list is skipped and a duplicate-image toast is shown.
                    if (selectedPicUris.size <= 9) {
                        if (!selectedPicUris.contains(photoPath)) {
                            selectedPicUris.add(photoPath)
                        } else {
                            CusToast.view(
                                this,
                                R.layout.toast_style,
                                R.id.toast_tv,
                                "不能选择重复的图片"
                            );
                        }
                    }
                }
                // Rebinds the grid to the shared list, so the grid shows exactly what publish will
                // send.
                ninePhoto.setData(selectedPicUris)
            }
        } else if (resultCode == RESULT_CODE_CHECK_GOODS && requestCode == REQUEST_CODE_CHECK_GOODS && data != null) {
            val list = mAdapter.data
            if (list != null) {
                // With five goods already listed the new pick is dropped with a toast, and
                // goodsIds stays unchanged.
                if (list.size == 5) {
                    CusToast.view(
                        this,
                        R.layout.toast_style,
                        R.id.toast_tv,
                        "最多添加5个商品"
                    );
                    return
                }
            }
            // Assigning the result to a non-null Goods makes this line throw if GOODS_ENTITY is
            // missing.
            val goods: Goods = data.getParcelableExtra("GOODS_ENTITY")
            goodsIds = goodsIds + "," + goods.id
            mAdapter.addDataEnd(goods)
        }

    }

    override fun onNinePhotoItemExchanged(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        fromPosition: Int,
        toPosition: Int,
        models: ArrayList<String>?
    ) {
    }

    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: java.util.ArrayList<String>?
    ) {
        choosePic()
    }

    override fun onClickDeleteNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: java.util.ArrayList<String>?
    ) {
        // Any delete re-enables the plus cell and clears videoPath. The path is removed from
        // selectedPicUris only when that list holds more than one entry, and is then removed from
        // the grid's data.
        ninePhoto.setPlusEnable(true)
        if (selectedPicUris.size > 1) {
            selectedPicUris.remove(model)
        }
        if (videoPath != null && videoPath!!.isNotEmpty()) {
            videoPath = null
        }
        ninePhoto.data.remove(model)
    }

    override fun onClickNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: java.util.ArrayList<String>?
    ) {
    }


    private fun visibilityView(isShow: Boolean) {
        // Shows or hides the goods list, the title input and the photo grid together.
        trvOptimalList?.visibility = if (isShow) View.VISIBLE else View.GONE
        cdtInputTitle?.visibility = if (isShow) View.VISIBLE else View.GONE
        ninePhoto?.visibility = if (isShow) View.VISIBLE else View.GONE
    }


    fun hideMsgIputKeyboard() {
        // Hides the keyboard only when the window's soft-input mode is not SOFT_INPUT_STATE_HIDDEN
        // and some view has focus. The cast requires mContext to be an Activity.
        if ((mContext as Activity).window.attributes.softInputMode
            != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        ) {
            val view = (mContext as Activity).currentFocus
            view?.let { inputKeyBoard.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS) }
        }
    }
}
