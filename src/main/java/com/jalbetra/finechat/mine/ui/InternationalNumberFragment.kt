/*
 * Shows a searchable list of countries with their phone codes and hands the tapped country back
 * through an event bus. onCreateView loads the full list from a bundled JSON file into
 * internationalNumber, and onActivityCreated then builds the search header, the A–Z side index and
 * the adapter. Searching replaces only the adapter's data, so internationalNumber always keeps the
 * full list for the next search. Tapping a row posts the Countries object on
 * "EVENT_SELECTOR_INTERNATIONAL", then closes the screen if the host is a StartFragmentActivity.
 */
package com.jalbetra.finechat.mine.ui

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.data.Countries
import com.dorritra.framework.extension.setPaddingLeft
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.view.CusEditText
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.widget.IndexBar
import com.youzan.titan.QuickAdapter
import com.youzan.titan.holder.AutoViewHolder

import kotlinx.android.synthetic.main.fragment_international_number.*

class InternationalNumberFragment : BaseFragment() {
    // Maps keys 0 to 25 to the letters "A" to "Z". Insertion order keeps the letters alphabetical
    // when the values are read back.
    private val mHeadContent: LinkedHashMap<Int, String> by lazy {
        LinkedHashMap<Int, String>()
    }

    private var searchEdit: CusEditText? = null
    // Source of the next key in mHeadContent. Starting at 0, the A–Z loop leaves it at 26.
    private var num = 0
    private var internationalNumber: ArrayList<Countries>? = null
    private var numberAdapter: QuickAdapter<Countries>? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Loaded before the view exists, so the list is ready when onActivityCreated gives it to
        // the adapter.
        internationalNumber = JsonUtil.getFileToInternational(
            context,
            "international_number_result.json"
        )
        return setView(R.layout.fragment_international_number, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //添加搜索布局
        val headView = addView(R.layout.search)
        // The height is a raw pixel value. If the header has no layout params yet, neither size is
        // set.
        headView.layoutParams?.apply {
            height = 50
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        headView.setPaddingLeft(14)
        searchEdit = headView.findViewById(R.id.searchEdit)
        val layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        trvCountries.layoutManager = layoutManager

        for (c: Char in 'A'..'Z') {
            mHeadContent[num++] = c.toString()
        }
        // Copies the letters in key order, so the side index lists A to Z top to bottom.
        val chars = arrayListOf<String>()
        mHeadContent.entries.let {
            for (entry in it) {
                chars.add(entry.value)
            }
        }
        shareAddContactSidebar.setNavigators(chars)
        shareAddContactSidebar.setOnTouchingLetterChangedListener(object :
            IndexBar.OnTouchingLetterChangeListener {
            override fun onTouchingLetterChanged(s: String?) {
                // Scrolls to the first listed country whose English name starts with the letter,
                // e.g. touching "J" shows Japan on top. A letter no country starts with leaves the
                // list where it is.
                for (integer in mHeadContent.keys) {
                    // The loop only checks that s is one of the 26 letters. The scroll target
                    // comes from the adapter's current data, which may be a filtered list.
                    if (mHeadContent[integer] == s) {
                        val position = numberAdapter?.data?.indexOfFirst { it.en.startsWith(s.orEmpty(), true) } ?: -1
                        // The search header comes before the rows.
                        if (position >= 0) layoutManager.scrollToPositionWithOffset(position + numberAdapter!!.customHeaderNum, 0)
                        break
                    }
                }
            }

            override fun onTouchingStart(s: String?) {

            }

            override fun onTouchingEnd(s: String?) {

            }
        })
        searchEdit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                searchEdit?.searchPoint()
            }

        })
        searchEdit?.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(s: Editable?, beferEditTxt: String?) {
                searchEdit?.searchPoint()
                // Only the Chinese name is matched, ignoring case. An empty query keeps every
                // country, so clearing the field restores the full list.
                var searchList = internationalNumber?.filter {
                    it.cn.contains(s ?: "", true)
                }
                numberAdapter?.setData(searchList)
                numberAdapter?.notifyDataSetChanged()
            }
        })
        // The adapter starts with an empty list. The header and the real data are set on it
        // further down.
        numberAdapter =
            object :
                QuickAdapter<Countries>(R.layout.internatinal_number_item, ArrayList<Countries>()) {
                override fun bindView(vh: AutoViewHolder?, position: Int, model: Countries?) {
                    super.bindView(vh, position, model)
                    vh?.get<TextView>(R.id.tvNumber)?.let {
                        // Gives the name, a space and the code. For example, cn "X" with
                        // phone_code "86" shows "X 86", and a null model shows "null null".
                        it.text = (model?.cn + StringBuilder().append(' ')
                            .append(model?.phone_code)).toString()
                        // Set again on every bind, so a recycled row always posts the country it
                        // currently shows.
                        it.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The country is posted before the back press, so listeners
                                // receive it while this screen is still up.
                                LiveEventBus
                                    .get<Any>("EVENT_SELECTOR_INTERNATIONAL")
                                    .post(model)
                                if (mActivity is StartFragmentActivity) {
                                    mActivity?.onBackPressed()
                                }
                            }
                        })
                    }
                }
            }
        numberAdapter?.headerView = headView
        numberAdapter?.setData(internationalNumber)
        numberAdapter?.notifyDataSetChanged()
        trvCountries.setAdapter(numberAdapter)
        // Returning false lets the list scroll as usual. Touching it only takes focus away from
        // the search field.
        trvCountries.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                searchEdit?.losePoint()
                return false
            }

        })
        ivPhoneChanBack?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mActivity is StartFragmentActivity) {
                    mActivity?.onBackPressed()
                }
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Takes focus away from the search field when the view is torn down.
        searchEdit?.losePoint()
    }


}
