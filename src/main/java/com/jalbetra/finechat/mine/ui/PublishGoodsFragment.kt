/*
 * Lets the user enter a title and description, attach up to nine images or a single video through
 * a sortable nine-photo grid, and attach goods, then hands everything to Publisher as one
 * PublishTask. The goods list starts with the goods passed in the fragment arguments, and more
 * goods come back from OptimalCheckActivity through onActivityResult. The adapter data, goodsList
 * and the comma-joined goodsIds string are kept in step by hand. Picked media flow from Matisse
 * into selectedPicUris and videoPath, which the grid's delegate callbacks and the publish click
 * read and change. Tapping a goods card opens its shareUrl through TaoBaoHelper or the Kepler web
 * view service depending on origin, and mOpenAppAction reports the Kepler outcome.
 */
package com.jalbetra.finechat.mine.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import com.blankj.utilcode.util.ImageUtils
import com.jd.kepler.res.ApkResources
import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.login.KeplerApiManager
import com.kepler.jd.sdk.bean.KelperTask
import com.kepler.jd.sdk.bean.KeplerAttachParameter
import com.ralrafen.Matisse
import com.ralrafen.MimeTypeManager
import com.ralrafen.entity.CaptureStrategy
import com.ralrafen.utils.Platform
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.AmountUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.image.Glide4Engine
import com.jalbetra.finechat.base.taobao.TaoBaoHelper
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.base.util.CollectionUtils
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.publisher.Publisher
import com.jalbetra.finechat.widget.BaseTitleBar
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PublishGoodsFragment : BaseFragment(), ITitleBar, BGASortableNinePhotoLayout.Delegate {

    /**
     * Holds the task returned by the Kepler web view call when a goods card is tapped;
     * mOpenAppAction clears it whenever the reported status is anything other than 1.
     */
    internal var mKelperTask: KelperTask? = null

    companion object {
        //请求码
        const val REQUEST_CODE_CHOOSE_PIC = 1
        /**
         * REQUEST_CODE_CHECK_GOODS pairs with RESULT_CODE_CHECK_GOODS: onActivityResult accepts a
         * goods only when both match, so the goods picker must return 3 rather than RESULT_OK.
         */
        const val REQUEST_CODE_CHECK_GOODS = 2

        //返回码
        const val RESULT_CODE_CHECK_GOODS = 3
    }

    private var mTitleBar: BaseTitleBar? = null

    private val goodsAdapter by lazy { createGoodsAdapter() }
    /**
     * Scratch copy of the adapter data, refilled just before it is sent to OptimalCheckActivity as
     * GOODS_LIST.
     */
    private val goodsList by lazy { arrayListOf<Goods>() }

    private val mCheckGoods by lazy {
        // Yields null when EXTRA_GOODS is absent or is not a Goods, so an extra of the wrong type
        // gives null instead of a cast error.
        arguments?.get("EXTRA_GOODS").takeIf { it is Goods } as Goods?
    }

    internal val mKeplerAttachParameter by lazy { KeplerAttachParameter() }

    var mOpenAppAction: OpenAppAction = object : OpenAppAction {

        override fun onStatus(status: Int, url: String?) {

            // The toasts are shown from a coroutine on Dispatchers.Main, so the UI work does not
            // depend on which thread calls onStatus.
            GlobalScope.launch(Dispatchers.Main) {
                if (status != 1) {
                    mKelperTask = null
                }

                // Only -1100, 2, 3 and 4 show a toast; each toast includes the status code, and
                // -1100, 3 and 4 also include the url. Any other status shows nothing.
                when (status) {
                    -1100 -> {
                        Toast.makeText(mActivity,
                                ApkResources.getSingleton().getString("kepler_check_net") + " ,code=" + status + " ,url=" + url,
                                Toast.LENGTH_SHORT).show()
                    }
                    2 -> {
                        Toast.makeText(
                                mActivity, "呼起协议异常 ,code=$status", Toast.LENGTH_SHORT).show()
                    }
                    3 -> {
                        Toast.makeText(mActivity,
                                "您未安装京东app，你可以手动打开以下链接地址：" + url + " ,code=" + status,
                                Toast.LENGTH_SHORT).show()
                    }
                    4 -> {
                        Toast.makeText(mActivity,
                                "url不在白名单，你可以手动打开以下链接地址：" + url + " ,code=" + status,
                                Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_publish_goods_layout, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The grid is made editable, with the plus cell, drag sorting and a nine-item cap. This
        // fragment is set as its delegate so that add and delete taps reach choosePic and
        // onClickDeleteNinePhotoItem.
        requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto)?.run {
            setEditable(true)
        }
        requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto)?.run {
            setPlusEnable(true)
        }
        requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto)?.run {
            setSortable(true)
        }
        requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto)?.run {
            setMaxItemCount(9)
        }
        requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto)?.run {
            // 设置拖拽排序控件的代理
            setDelegate(this@PublishGoodsFragment)
        }
        // goodsIds starts from the argument goods id. Later adds append ",id", and deletes rebuild
        // the string from the adapter.
        goodsIds = mCheckGoods?.id.toString()
        // The argument goods becomes row 0, the only row that bindView gives a plus button instead
        // of a delete button.
        goodsAdapter.addDataTop(mCheckGoods)

        requireView().findViewById<TitanRecyclerView>(R.id.trvOptimalList)?.run {
            setAdapter(goodsAdapter)
        }

        // Returning true consumes every editor action, so the keyboard's action key does nothing
        // on the title field.
        requireView().findViewById<EditText>(R.id.cdtInputTitle)
                .setOnEditorActionListener { _, _, _ -> true }

        mTitleBar?.run {
            tvLeftText?.setTextColor(ContextCompat.getColor(this@PublishGoodsFragment.context!!, R.color.black))
        }
        mTitleBar?.run {
            mTextAction?.setTextColor(ContextCompat.getColor(this@PublishGoodsFragment.context!!, R.color.black))
        }

        // The publish body runs only when Utils.isFastClick returns true.
        mTitleBar?.mTextAction?.setOnClickListener {
            if (Utils.isFastClick()) {
                // A non-empty videoPath with at most one picked path means a video was chosen, so
                // the list is cleared and the video is sent alone. In every other case videoPath
                // becomes null, so the task carries either a video or images.
                videoPath?.run {
                    if (isNotEmpty() && selectedPicUris.size <= 1) {
                        selectedPicUris.clear()
                    } else {
                        videoPath = null
                    }
                } ?: run {
                    videoPath = null
                }
                // The task is filled with the description, title, media list and goodsIds; the
                // remaining fields are fixed constants or null.
                val publishTask = PublishTask(null, System.currentTimeMillis(),
                        requireView().findViewById<EditText>(R.id.cdtOrderDesc).text.toString(),
                        null,
                        8025,
                        videoPath,
                        null,
                        null,
                        null,
                        null,
                        0,
                        null,
                        selectedPicUris,
                        requireView().findViewById<EditText>(R.id.cdtInputTitle).text.toString(),
                        null,
                        goodsIds,
                        null
                )
                Publisher.publish(publishTask, "TAB_HOME_OPTIMAL")
                // The host activity closes right after the task is handed to Publisher, without
                // waiting for any result.
                mActivity?.finish()
            }
        }
    }

    private var goodsIds = ""
    /**
     * Stores the bar so onActivityCreated can color its texts and attach the publish click. If
     * this has not run by then, those steps are skipped through the null-safe mTitleBar calls.
     */
    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        mTitleBar = titleBar

        titleBar.run {
            setLeftText("取消")
            setActionText("发布")
        }
    }

    private val selectedPicUris by lazy { arrayListOf<String>() }
    /**
     * Empty until a single video is picked. The publish click either sets it to null or keeps it
     * as the path to send.
     */
    private var videoPath: String? = ""

    /**
     * 接受照片选择控件的回调,如果的是从相册选取照片的话必须复写这个方法
     *
     * @param requestCode 请求码
     * @param resultCode  响应码
     * @param data        响应结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Media results are handled only for RESULT_OK with REQUEST_CODE_CHOOSE_PIC.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_PIC) {
            Log.i("拿到的图片数据", data.toString())
            data?.run {
                val pictureLists: List<String?> = Matisse.obtainPathResult(this)
                if (CollectionUtils.isEmpty(pictureLists)) {
                    return
                }
                // A lone non-image path is treated as a video. For example, one video path gives
                // false, so the grid loses its plus cell and is capped at 1. Two paths, or one
                // image, give true and a cap of 9.
                val selectedIsPic: Boolean = when {
                    pictureLists.size == 1 && !ImageUtils.isImage(pictureLists[0]) -> false
                    else -> true
                }
                requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto).run {
                    setPlusEnable(selectedIsPic)
                    if (selectedIsPic) {
                        setMaxItemCount(9)
                    } else {
                        setMaxItemCount(1)
                    }
                }
                // 选中的是单个视频时记录视频路径
                if (pictureLists.size == 1 && !ImageUtils.isImage(pictureLists[0])) {
                    videoPath = pictureLists[0]
                }
                // Paths already in selectedPicUris are skipped with a toast, and new ones are
                // appended. The grid is then given this same list.
                for (picturePath in pictureLists) {
                    if (selectedPicUris.size <= 9) {
                        if (!selectedPicUris.contains(picturePath)) {
                            selectedPicUris.add(picturePath!!)
                        } else {
                            CusToast.view(mActivity, R.layout.toast_style, R.id.toast_tv, "不能选择已有的图片")
                        }
                    }
                }
                requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto).data = selectedPicUris
            }
        } else if (resultCode == RESULT_CODE_CHECK_GOODS && requestCode == REQUEST_CODE_CHECK_GOODS) {
            data?.run {
                // When the adapter already holds five goods, the returned one is dropped with a
                // toast, which caps the list at five.
                if (goodsAdapter.data?.size == 5) {
                    CusToast.view(mActivity, R.layout.toast_style, R.id.toast_tv, "最多添加5个商品")
                    return
                }
                val addGoods = getParcelableExtra<Goods>("GOODS_ENTITY")
                // The new id is appended after a comma; for example, "12" followed by goods 34
                // gives "12,34".
                goodsIds += ",${addGoods!!.id.toString()}"
                goodsAdapter.addDataEnd(addGoods)
            }
        }
    }

    /**
     * Each bind fills the image, title and price, shows the plus button at row 0 and the delete
     * button elsewhere, and wires three click handlers to the bound model.
     */
    private fun createGoodsAdapter(): QuickAdapter<Goods> {
        return object : QuickAdapter<Goods>(R.layout.publish_optimal_item_list, arrayListOf()) {
            override fun bindView(holder: AutoViewHolder?, position: Int, model: Goods?) {
                super.bindView(holder, position, model)
                val ivImg: ImageView? = holder?.get<ImageView>(R.id.ivCommodityImages)
                val tvName: TextView? = holder?.get<TextView>(R.id.tvCommodityDesc)
                val tvPrice: TextView? = holder?.get<TextView>(R.id.tvCommodityPrice)
                val ivDelete: ImageView? = holder?.get<ImageView>(R.id.ivDelete)
                val ivPlus: ImageView? = holder?.get<ImageView>(R.id.ivPlus)
                val rlCommodityLayout: RelativeLayout? = holder?.get<RelativeLayout>(R.id.rlCommodityLayout)

                ImageLoadUtil.loadImageRound(model?.pic, ivImg, 20)
                tvName?.text = model?.title
                // Throws if the adapter passes a null model. The image and title lines above have
                // already run with null-safe access.
                requireNotNull(model)
                tvPrice?.run {

                    // A null or zero price shows a prompt instead of an amount. Otherwise the
                    // value goes through AmountUtils.changeF2Y before display.
                    if (model.price == null || model.price == 0) {
                        text = "点击查看价格"
                    } else {
                        text = "¥  ${AmountUtils.changeF2Y(model.price!!)}"
                    }
                }

                if (position == 0) {
                    ivPlus?.visibility = View.VISIBLE
                    ivDelete?.visibility = View.GONE
                } else {
                    ivPlus?.visibility = View.GONE
                    ivDelete?.visibility = View.VISIBLE
                }

                ivPlus?.setOnClickListener {
                    if (Utils.isFastClick()) {
                        val checkGoods = Intent(this@PublishGoodsFragment.context, OptimalCheckActivity::class.java)
                        // goodsList is rebuilt from the adapter on each tap, so
                        // OptimalCheckActivity receives the current goods.
                        goodsList.clear()
                        goodsList.addAll(goodsAdapter.data)
                        checkGoods.putParcelableArrayListExtra("GOODS_LIST", goodsList)
                        startActivityForResult(checkGoods, REQUEST_CODE_CHECK_GOODS)
                    }
                }
                ivDelete?.setOnClickListener {
                    if (Utils.isFastClick()) {
                        goodsAdapter.remove(model)
                        goodsList.remove(model)
                        // goodsIds is rebuilt from the remaining adapter items; for example,
                        // "12,34,56" becomes "12,56" when goods 34 is deleted.
                        goodsIds = goodsAdapter.data.orEmpty().joinToString(",") { it.id.toString() }
                    }
                }

                rlCommodityLayout?.setOnClickListener {
                    if (Utils.isFastClick()) {
                        // Origin 1 opens shareUrl through TaoBaoHelper. Origin 2 opens it with the
                        // Kepler web view service and keeps the returned task. Any other origin
                        // does nothing.
                        if (model.origin == 1) {
                            TaoBaoHelper.goGoodsDetail(activity as Activity, model.shareUrl)
                        } else if (model.origin == 2) {
                            mKelperTask = KeplerApiManager.getWebViewService().openAppWebViewPage(mActivity, model.shareUrl, mKeplerAttachParameter, mOpenAppAction)
                        }

                    }
                }
            }
        }
    }

    private fun choosePic() {
        // The picker allows nine images minus those already in the grid; for example, 4 shown
        // leaves 5. Videos are limited to one.
        var maxSelectCount = 9
        if (!requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto).data.isNullOrEmpty()) {
            maxSelectCount -= requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto).data.size
        }

        Matisse.from(this)
                .choose(MimeTypeManager.ofAll(), true)
                .countable(true)
                .showSingleMediaType(true)
                .setStatusIsDark(true)
                .theme(R.style.Come_Default)
                .captureStrategy(CaptureStrategy(true, Platform.getPackageName(mActivity) + ".fileprovider"))
                .maxSelectableImage(maxSelectCount)
                .maxSelectableVideo(1)
                .thumbnailScale(0.8f)
                .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .imageEngine(Glide4Engine())
                .originalEnable(false)
                .maxOriginalSize(10)
                .forResult(REQUEST_CODE_CHOOSE_PIC)
    }

    override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: ArrayList<String>?) {
        choosePic()
    }

    override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
        // Deleting any cell re-enables the plus cell and clears a non-empty videoPath, so after a
        // picked video is removed the grid offers the plus cell again.
        requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto).setPlusEnable(true)
        if (selectedPicUris.size > 1) {
            selectedPicUris.remove(model)
        }
        videoPath?.run {
            if (isNotEmpty()) {
                videoPath = null
            }
        }
        requireView().findViewById<BGASortableNinePhotoLayout>(R.id.ninePhoto).data.remove(model)
    }

    override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
    }

    override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: ArrayList<String>?) {
    }
}
