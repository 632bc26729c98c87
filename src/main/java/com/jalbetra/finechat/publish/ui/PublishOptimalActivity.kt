/*
 * Builds a short list of goods and hands it back to the caller as an ArrayList under
 * EXTRA_SELECT_GOODS. An optional "goodsList" extra seeds the list; each further entry is typed or
 * pasted into cdtInputOrder, sent through MineVM.checkGoods, and appended by the LiveData observer
 * only when its id is new. goodsId mirrors the ids of the adapter rows so adds can be
 * deduplicated, and deleting a row removes it from the adapter, picUrl and goodsId together.
 * Tapping a row opens the goods by its origin, 1 through TaoBaoHelper and 2 through the Kepler web
 * view service, whose status callbacks land in mOpenAppAction.
 */
package com.jalbetra.finechat.publish.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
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
import androidx.recyclerview.widget.RecyclerView

import com.jd.kepler.res.ApkResources
import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.login.KeplerApiManager
import com.kepler.jd.sdk.bean.KelperTask
import com.kepler.jd.sdk.bean.KeplerAttachParameter
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.image.GlideRoundTransform
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.AmountUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.taobao.TaoBaoHelper
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.mine.remote.resp.GoodsResp
import com.jalbetra.finechat.mine.vm.MineVM
import com.youzan.titan.QuickAdapter
import com.youzan.titan.holder.AutoViewHolder

import kotlinx.android.synthetic.main.activity_publish_optimal.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PublishOptimalActivity : BaseActivity() {

    companion object {
        /**
         * Result key under which both Cancel and Done put a copy of the adapter's rows.
         */
        const val EXTRA_SELECT_GOODS = "EXTRA_SELECT_GOODS"
    }

    /**
     * Assigned in onCreate before any click handler or observer can touch it.
     */
    private lateinit var mineVM: MineVM
    /**
     * Nullable so the clipboard listener can bail out instead of throwing.
     */
    private var clipboardManager: ClipboardManager? = null
    private var inputKeyBoard: InputMethodManager? = null
    var mAdapter: QuickAdapter<Goods>? = null
    /**
     * Task returned by openAppWebViewPage.
     */
    var mKelperTask: KelperTask? = null
    /**
     * One shared instance, passed to every openAppWebViewPage call.
     */
    val mKeplerAttachParameter = KeplerAttachParameter()
    /**
     * Holds Goods objects, not URL strings.
     */
    val picUrl = arrayListOf<Goods>()
    /**
     * id.toString() of each goods in the list; a new result whose id string is already here is not
     * added again.
     */
    val goodsId = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_optimal)
        // Null when the caller sends no "goodsList"; applied at the end of onCreate once the
        // adapter exists.
        val goodsList = intent.getParcelableArrayListExtra<Goods>("goodsList")
        mineVM = ViewModelProviders.of(this).get(MineVM::class.java)

        inputKeyBoard = mContext
            ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // clipboardListener is a property initializer, so it already exists here: initializers run
        // at construction, before onCreate.
        clipboardManager?.addPrimaryClipChangedListener(clipboardListener)
        trvOptimalList?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        tvCancel?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (Utils.isFastClick()) {
                    val intent = Intent()
                    // Cancel returns RESULT_OK with the listed goods, just like Done, so the
                    // caller still receives the list.
                    intent.putExtra(EXTRA_SELECT_GOODS, ArrayList(mAdapter?.data.orEmpty()))
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        })
        tvDone?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (Utils.isFastClick()) {
                    // An empty list shows a dialog instead of returning a result.
                    if (mAdapter?.data.isNullOrEmpty()) {
                        val list: ArrayList<String> = ArrayList()
                        list.add("提示 \n\n 你未添加代言")
                        list.add(getString(R.string.confirm))
                        val colorList: ArrayList<Int> = ArrayList()
                        colorList.add(R.color.text_8c)
                        colorList.add(R.color.blue)
                        DialogView.createList(this@PublishOptimalActivity, list, colorList)
                            .setOnItemListener { parent, view, position, id ->
                                when (list[position]) {
                                    getString(R.string.confirm) -> {
                                        // Finishes without setResult, so the caller gets
                                        // RESULT_CANCELED and no EXTRA_SELECT_GOODS.
                                        finish()
                                    }
                                    getString(R.string.app_cancel) -> {
                                    }
                                }
                            }.show()
                    } else {
                        val intent = Intent()
                        // A new ArrayList, so the result does not share the adapter's backing
                        // list.
                        intent.putExtra(EXTRA_SELECT_GOODS, ArrayList(mAdapter?.data.orEmpty()))
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        })
        tvEntry?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (Utils.isFastClick()) {
                    hideMsgIputKeyboard()
                    // With 5 rows already listed the tap only shows a toast: no request is sent
                    // and the input text is kept.
                    if (mAdapter?.data?.size == 5) {
                        CusToast.view(
                            this@PublishOptimalActivity,
                            R.layout.toast_style,
                            R.id.toast_tv,
                            "最多添加5个商品"
                        )
                        return
                    }
                    // The raw text is sent untrimmed; the progress bar stays up until the
                    // checkGoods observer hides it, and uid!! throws if no uid is set.
                    if (cdtInputOrder.text.toString().length > 0) {
                        showProgressBar()
                        mineVM.checkGoods(
                            FCAccount.mInstance.uid!!,
                            "${cdtInputOrder.text.toString()}"
                        )
                    } else {
                        CusToast.view(
                            this@PublishOptimalActivity,
                            R.layout.toast_style,
                            R.id.toast_tv,
                            "请输入内容"
                        )
                    }
                }
            }
        })

        cdtInputOrder?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cdtInputOrder?.searchPoint()
            }
        })

        cdtInputOrder?.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(s: Editable?, text: String) {
                // Only restyles tvEntry; its click handler checks the text length again on its
                // own.
                if (text.length > 0) {
                    tvEntry?.setClickable(true)
                    tvEntry?.setBackgroundResource(R.drawable.bg_corner_trans_10)
                    tvEntry?.setTextColor(ContextCompat.getColor(
                        this@PublishOptimalActivity,
                        R.color.white
                    ))
                } else {
                    tvEntry?.setClickable(false)
                    tvEntry?.setBackgroundResource(R.drawable.bg_corner_gray_10)
                    tvEntry?.setTextColor(ContextCompat.getColor(
                        this@PublishOptimalActivity,
                        R.color.text_9
                    ))
                }
            }
        })

        // Registered before mAdapter is assigned, but LiveData only dispatches once the activity
        // is STARTED, which is after onCreate, so mAdapter is set by the time results arrive.
        mineVM.checkGoods.observe(this, Observer(fun(result: LiveResult<GoodsResp>?) {
            // Runs for every emission, including null and error results.
            hideProgressBar()
            if (result != null && result.error == null && result.data != null) {
                cdtInputOrder?.text?.clear()
                if (result.data.goods != null) {
                    trvOptimalList?.visibility = View.VISIBLE
                    // For example, if a row with id 42 is already listed and the result's goods
                    // has id 42, the toast shows and nothing is added.
                    for (mGoods in mAdapter?.data.orEmpty()) {
                        if (mGoods.id == result.data.goods?.id) {
                            CusToast.view(
                                this@PublishOptimalActivity,
                                R.layout.toast_style,
                                R.id.toast_tv,
                                "请勿重复添加"
                            )
                            cdtInputOrder?.text?.clear()
                            return
                        }
                    }
                    // Second guard on the id strings in goodsId, which also include ids from the
                    // seeded goodsList.
                    if (!goodsId.contains(result.data.goods!!.id.toString())) {
                        goodsId.add(result.data.goods!!.id.toString())
                        mAdapter?.addDataEnd(result.data.goods)
                    }
                }
            }
            // Handled separately from the success branch; the error's message may be null and is
            // passed to the toast as is.
            if (result != null && result.error != null) {
                CusToast.view(
                    this@PublishOptimalActivity,
                    R.layout.toast_style,
                    R.id.toast_tv,
                    result.error?.message
                )
                cdtInputOrder?.text?.clear()
            }
        }))

        // Starts empty; rows come from the seeded goodsList and from checkGoods results.
        mAdapter = object : QuickAdapter<Goods>(
            R.layout.publish_optimal_item_list,
            ArrayList<Goods>()
        ) {
            override fun bindView(holder: AutoViewHolder?, position: Int, model: Goods?) {
                super.bindView(holder, position, model)
                val picImg: ImageView? = holder?.get(R.id.ivCommodityImages) as ImageView?
                val titleTv: TextView? = holder?.get(R.id.tvCommodityDesc) as TextView?
                val priceTv: TextView? = holder?.get(R.id.tvCommodityPrice) as TextView?
                val deleteImg: ImageView? = holder?.get(R.id.ivClose) as ImageView?
                val lyCommodity: RelativeLayout? = holder?.get(R.id.rlCommodityLayout) as RelativeLayout?
                ImageLoadUtil.loadImageRound(
                    model?.pic,
                    picImg,
                    20,
                    GlideRoundTransform.CornerType.ALL
                )
                // Every bind appends its model to picUrl; Cancel and Done return the adapter's
                // own data instead.
                model?.let { picUrl.add(it) }
                titleTv?.text = model?.title
                // model!! means a bind with a null model throws here.
                model!!.run {
                    // A null or 0 price shows the placeholder text; any other value is formatted
                    // by AmountUtils.changeF2Y after the ¥ prefix.
                    if (price != null && price != 0) {
                        priceTv?.text = "¥  " + AmountUtils.changeF2Y(price!!)
                    } else {
                        priceTv?.text = "点击查看价格"
                    }
                }
                deleteImg?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Uses the model captured at bind time, so it removes that object rather
                        // than whatever currently sits at this position.
                        mAdapter?.remove(model)
                        picUrl.remove(model)
                        // Dropping the id lets the same goods be added again later.
                        goodsId.remove(model!!.id.toString())
                    }
                })
                lyCommodity?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Origins other than 1 and 2 make the tap do nothing.
                        if (model?.origin != null && model?.origin == 1) {
                            TaoBaoHelper.goGoodsDetail(
                                this@PublishOptimalActivity,
                                model?.shareUrl
                            )
                        } else if (model?.origin != null && model.origin == 2) {
                            // Kept in mKelperTask until mOpenAppAction reports a status.
                            mKelperTask = KeplerApiManager.getWebViewService().openAppWebViewPage(
                                this@PublishOptimalActivity,
                                model?.shareUrl,
                                mKeplerAttachParameter,
                                mOpenAppAction
                            )
                        }
                    }
                })
            }
        }
        trvOptimalList.adapter = mAdapter
        if (goodsList != null) {
            // True here because the adapter was just created with an empty list; ids are
            // deduplicated into goodsId, but goodsList itself is added whole, duplicates included.
            if (mAdapter?.data?.isNullOrEmpty() == true) {
                for (scope in goodsList) {
                    if (!goodsId.contains(scope.id.toString())) {
                        goodsId.add(scope.id.toString())
                    }
                }
                mAdapter?.addDataEnd(goodsList)
            }
        }
    }

    /**
     * On every primary clip change, the text of the first item is copied into cdtInputOrder, whose
     * afterTextChanged then enables tvEntry. This lasts only while registered, from onCreate to
     * onDestroy.
     */
    private val clipboardListener = object : ClipboardManager.OnPrimaryClipChangedListener {
        override fun onPrimaryClipChanged() {
            if (clipboardManager == null) {
                return
            }
            // Both checks guard the primaryClip!! dereferences below.
            if (clipboardManager!!.hasPrimaryClip()) {
                if (clipboardManager!!.primaryClip!!.itemCount > 0) {
                    val addedText = clipboardManager!!.primaryClip!!
                        .getItemAt(0).text
                    cdtInputOrder.setText(addedText)
                }
            }
        }
    }

    /**
     * Passed as the callback to every openAppWebViewPage call made from a row tap.
     */
    var mOpenAppAction: OpenAppAction = object : OpenAppAction {
        override fun onStatus(status: Int, url: String?) {
            // Toasts need a looper thread
            GlobalScope.launch(Dispatchers.Main) {
                // Any status other than 1 drops the pending task
                when (status) {
                    // Status 1 leaves mKelperTask as it is.
                    1 -> {
                    }
                    0 -> {
                        // mKelperTask is written on the main thread here, the same thread that
                        // assigns it in the row click handler.
                        mKelperTask = null
                    }
                    2 -> {
                        mKelperTask = null
                        // Each toast includes the raw status, and some also include the url, so
                        // the value can be read off the screen.
                        Toast.makeText(
                            this@PublishOptimalActivity,
                            "呼起协议异常 ," +
                                    "code=" + status,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    3 -> {
                        mKelperTask = null
                        Toast.makeText(
                            this@PublishOptimalActivity,
                            "您未安装京东app，你可以手动打开以下链接地址：" +
                                    url +
                                    " ,code=" + status,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    -1100 -> {
                        mKelperTask = null
                        Toast.makeText(
                            this@PublishOptimalActivity,
                            ApkResources.getSingleton().getString("kepler_check_net") +
                                    " ," +
                                    "code=" + status + " ,url=" + url,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    4 -> {
                        mKelperTask = null
                        Toast.makeText(
                            this@PublishOptimalActivity,
                            "url不在白名单，你可以手动打开以下链接地址：" + url + " ,code=" + status,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else -> {
                        mKelperTask = null
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the searchPoint call made when cdtInputOrder is tapped.
        cdtInputOrder.losePoint()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once removed, later clipboard changes no longer write into this activity's views.
        clipboardManager?.removePrimaryClipChangedListener(clipboardListener)
        // Called after super.onDestroy, once per destroy of this activity.
        TaoBaoHelper.AlibcTradeSDKDestroy()
    }

    /**
     * 隐藏输入键盘
     */
    fun hideMsgIputKeyboard() {
        // Requires mContext to be an Activity; the cast throws otherwise.
        val window = (mContext as Activity).window
        // When the window's softInputMode is SOFT_INPUT_STATE_HIDDEN, nothing is done.
        if (window.attributes.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
        } else {
            // Without a focused view there is no window token to hide from, so it returns.
            val view: View = (mContext as Activity).getCurrentFocus() ?: return
            inputKeyBoard?.hideSoftInputFromWindow(
                view.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }

}
