/*
 * Lets the user enter text that is sent with the account uid to MineVM.checkGoods, then returns
 * the matching goods to the calling screen. The caller passes the already-chosen goods as a
 * parcelable list. When a result arrives, the observer first ends the loading state. It then
 * rejects errors, duplicates by id and a full list, and otherwise finishes with a Goods under
 * GOODS_ENTITY and EndorsementActivity's result code. Tapping Next shows the progress bar, which
 * the observer always hides.
 */
package com.jalbetra.finechat.mine.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.mine.remote.resp.GoodsResp
import com.jalbetra.finechat.mine.vm.MineVM

class OptimalCheckActivity : BaseActivity() {
    private val mineVM by lazy {
        ViewModelProviders.of(this).get(MineVM::class.java)
    }

    /**
     * Items chosen so far. If the extra is absent this is null, and both the duplicate check and
     * the size check are skipped.
     */
    private var goodsList: ArrayList<Goods>? = null

    /**
     * GOODS_LIST is the incoming list extra, and GOODS_ENTITY is the key of the returned Goods.
     */
    companion object{
        const val GOODS_LIST = "GOODS_LIST"
        const val GOODS_ENTITY = "GOODS_ENTITY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_optimal_check)
        goodsList = intent?.getParcelableArrayListExtra(GOODS_LIST)

        findViewById<TextView>(R.id.tvCancel)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                this@OptimalCheckActivity.finish()
            }

        })

        findViewById<TextView>(R.id.tvNext)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                showProgressBar()
                // The raw text is sent untrimmed; the uid!! throws if no account uid is set.
                mineVM.checkGoods(FCAccount.mInstance.uid!!, findViewById<CusEditText>(R.id.cdtCheckContent).text.toString())
            }

        })

        findViewById<CusEditText>(R.id.cdtCheckContent)?.setListener(object: CusEditText.CusEditListener {
            override fun afterTextChanged(editable: Editable?, s: String?) {
                findViewById<CusEditText>(R.id.cdtCheckContent)?.searchPoint()
                // Next is disabled only when the text is empty and the button still shows its
                // original label; in every other case it is enabled with black text.
                if(s.isNullOrEmpty() && findViewById<TextView>(R.id.tvNext).text == "下一步") {
                    findViewById<TextView>(R.id.tvNext).isEnabled = false
                    findViewById<TextView>(R.id.tvNext).setTextColor(ContextCompat.getColor(this@OptimalCheckActivity, R.color.primary_dark))
                } else {
                    findViewById<TextView>(R.id.tvNext).isEnabled = true
                    findViewById<TextView>(R.id.tvNext).setTextColor(ContextCompat.getColor(this@OptimalCheckActivity,R.color.black))

                }
            }
        })

        mineVM.checkGoods.observe(this, object: Observer<LiveResult<GoodsResp>> {
            override fun onChanged(t: LiveResult<GoodsResp>?) {
                // The loading UI is cleared before anything else so that every outcome, including
                // an early return, ends the spinner.
                cancelRefresh()
                hideProgressBar()
                // A null result, a null data field or any error shows a toast; the message may be
                // null when the data is simply missing.
                if(t?.error != null || t == null || t.data == null) CusToast.view(
                    this@OptimalCheckActivity,
                    R.layout.toast_style,
                    R.id.toast_tv, t?.error?.message
                )
                else {

                    goodsList?.forEach {
                        // A match clears the input and returns from onChanged, because forEach is
                        // inline, so the activity stays open. Two null ids also count as a match.
                        if (t.data!!.goods != null && it.id == t.data!!.goods!!.id) {
                            CusToast.view(
                                this@OptimalCheckActivity,
                                R.layout.toast_style,
                                R.id.toast_tv, "请勿重复添加"
                            )
                            findViewById<CusEditText>(R.id.cdtCheckContent)?.text?.clear()
                            return
                        }
                    }

                    // With 4 existing items the new one is returned as the fifth; with exactly 5,
                    // this toast appears and the input is kept.
                    if(goodsList?.size == 5) {
                        CusToast.view(
                            this@OptimalCheckActivity,
                            R.layout.toast_style,
                            R.id.toast_tv, "最多添加5个商品"
                        )
                        return
                    }

                    val resultIntent = Intent()
                    // The response goods is copied field by field into a new Goods whose last
                    // argument is null. If the response goods is null, every field is null.
                    val goodsEntity = Goods(
                        t.data!!.goods?.origin,
                        t.data!!.goods?.price,
                        t.data!!.goods?.pic,
                        t.data!!.goods?.shareUrl,
                        t.data!!.goods?.id,
                        t.data!!.goods?.title,
                        t.data!!.goods?.targetId,
                        null
                    )
                    resultIntent.putExtra(GOODS_ENTITY, goodsEntity)
                    // The Goods is returned under EndorsementActivity's result code, and finish()
                    // delivers it to the screen that started this activity.
                    setResult(EndorsementActivity.RESULT_CODE_CHECK_GOODS, resultIntent)
                    finish()
                }
            }

        })
    }
}
