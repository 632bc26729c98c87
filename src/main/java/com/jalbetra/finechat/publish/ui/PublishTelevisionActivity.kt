/*
 * Lets the user pick a channel topic, either from tabbed category pages or by keyword search, and
 * hands the chosen Topics back to the caller as an activity result. On create it sets up the title
 * bar search box, listens on the "publish" event bus key, and loads channel groups, which become
 * one fragment per group in the view pager. Editing the search text switches between the pager
 * with its tabs and a result list, and sends a channel search whose response is dropped if the
 * text has changed since. Every request subscription goes into one CompositeDisposable that
 * onDestroy clears.
 */
package com.jalbetra.finechat.publish.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.view.CusEditText
import com.dorritra.framework.view.CusTabLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseTitleBarActivity
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.base.widget.SimpleTextWatcher
import com.jalbetra.finechat.publish.adapter.TelevisionFragmentViewPager
import com.jalbetra.finechat.publish.adapter.TelevisionItemAdapter
import com.jalbetra.finechat.publish.model.Topics
import com.jalbetra.finechat.publish.remote.PublishService
import com.jalbetra.finechat.publish.remote.resp.PublishTelevisionGroup
import com.jalbetra.finechat.publish.remote.resp.PublishTelevisionResp
import com.jalbetra.finechat.widget.BaseTitleBar
import com.youzan.titan.TitanRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * 频道选择页面
 */
class PublishTelevisionActivity : BaseTitleBarActivity() {
    private var titleBar: BaseTitleBar? = null
    /**
     * True only when the launching intent carried a previously selected topic; it is passed to the
     * first group fragment alone.
     */
    private var hasSelect = false
    /**
     * Replaced with a new adapter on each accepted search response.
     */
    var mAdapter: TelevisionItemAdapter? = null
    /**
     * Each request adds its Disposable through doOnSubscribe, so onDestroy can cancel pending
     * requests before their callbacks touch views.
     */
    private val disposables = CompositeDisposable()

    /**
     * Created on the first request, not at construction.
     */
    private val publishService: PublishService by lazy {
        RetrofitService.createService(PublishService::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleBar = initTitleBar()
        titleBar?.setSearchText("搜索频道")
        titleBar?.setCancelText("取消")
        setContentView(R.layout.activity_publis_television)
        // Must follow setContentView because initSearch looks up the result list with
        // findViewById.
        initSearch(titleBar!!)
        // Bound to this activity's lifecycle, so events arrive only while it is active. A Topics
        // with id 0 finishes with RESULT_OK and an intent without the extra; any other topic is
        // returned under EXTRA_SELECT_TELE.
        LiveEventBus.get<Any>("publish").observe(this, Observer {
            if (it is Topics && it.id == 0L) {
                setResult(Activity.RESULT_OK, Intent())
                finish()
                return@Observer
            }
            val intent = Intent()
            intent.putExtra(EXTRA_SELECT_TELE, it as Topics)
            setResult(Activity.RESULT_OK, intent)
            finish()
        })
        loadData()
        // 触摸列表区域时输入框失去焦点
        findViewById<TitanRecyclerView>(R.id.trv_search_television).setOnTouchListener { v, event ->
            titleBar?.mCusEditText?.losePoint()
            // Returning false leaves the touch unconsumed, so scrolling and tab clicks still work
            // after the search box loses focus.
            false
        }
        findViewById<CusTabLayout>(R.id.tabs_television).setOnTouchListener { v, event ->
            titleBar?.mCusEditText?.losePoint()
            false
        }
        findViewById<TelevisionFragmentViewPager>(R.id.television_view_pager).setOnCustomTouchListener { v, event ->
            titleBar?.mCusEditText?.losePoint()
            false
        }
        titleBar?.mCusEditText?.setOnClickListener {
            titleBar?.mCusEditText?.searchPoint()
        }
        // Read before the group response can use it: onNext is delivered on the main thread, which
        // only runs it after onCreate returns.
        hasSelect = intent.hasExtra(EXTRA_SELECT_TELE)
    }

    companion object {
        const val EXTRA_SELECT_TELE = "EXTRA_SELECT_TELE"
        /**
         * The extra is added only for a non-null topic, which is exactly what hasSelect tests; the
         * result comes back to the fragment's onActivityResult with requestCode.
         */
        fun start(fragment: Fragment, requestCode: Int, selectTopic: Topics?) {
            val intent = Intent(fragment.activity, PublishTelevisionActivity::class.java)
            if (selectTopic != null) {
                intent.putExtra(EXTRA_SELECT_TELE, selectTopic)
            }
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Filled once by loadData; its order must match the tab titles.
     */
    private var fragments: MutableList<Fragment> = mutableListOf()
    private fun loadData() {
        publishService.channelTopicGroup()
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : BaseObserver<PublishTelevisionGroup>() {
                override fun onNext(t: PublishTelevisionGroup) {
                    super.onNext(t)
                    val title = arrayListOf<String>()
                    t.groups.forEach {
                        title.add(it.name)
                    }
                    // For groups A, B and C this adds three fragments: A gets hasSelect, while B
                    // and C always get false.
                    for (index in 0 until t.groups.size) {
                        fragments.add(
                            ChannelClassificationFragment.getInstance(
                                t.groups[index].id,
                                if (index == 0) {
                                    hasSelect
                                } else {
                                    false
                                }
                            )
                        )
                    }
                    // Titles and fragments are built from the same group list in the same order,
                    // so tab i shows group i's fragment.
                    findViewById<TelevisionFragmentViewPager>(R.id.television_view_pager).setAdapter(
                        findViewById<TelevisionFragmentViewPager>(R.id.television_view_pager)
                            .create(supportFragmentManager)
                            .setTitles(title)
                            .setFragment(fragments)
                            .initTabs(
                                this@PublishTelevisionActivity,
                                findViewById<CusTabLayout>(R.id.tabs_television),
                                findViewById<TelevisionFragmentViewPager>(R.id.television_view_pager)
                            )
                            .setLinePagerIndicator(
                                ContextCompat.getColor(
                                    this@PublishTelevisionActivity,
                                    R.color.black
                                )
                            )
                    )
                }
            })
    }

    private fun initSearch(titleBar: BaseTitleBar) {
        // 输入框监听
        titleBar.mCusEditText?.addTextChangedListener(object : SimpleTextWatcher() {
            // Each edit restores the focused look of the search box.
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                titleBar.mCusEditText?.searchPoint()
                // Every non-empty edit sends a request, so typing "abc" sends searches for "a",
                // "ab" and "abc"; the stale responses are discarded in onSearchTelevision.
                if (s!!.isNotEmpty()) {
                    // 请求数据
                    onSearchTelevision(titleBar.mCusEditText?.text.toString())
                }
            }
        })

        // 输入为空时显示频道分类，否则显示搜索结果
        titleBar.mCusEditText?.setListener(object : CusEditText.CusEditListener {
            override fun afterTextChanged(s: Editable?, inputStr: String?) {
                // Clearing the text brings back the category pager and tabs and hides the results;
                // any other text shows only the result list.
                if (s!!.isEmpty()) {
                    findViewById<TelevisionFragmentViewPager>(R.id.television_view_pager).visibility =
                        View.VISIBLE
                    findViewById<CusTabLayout>(R.id.tabs_television).visibility = View.VISIBLE
                    findViewById<TitanRecyclerView>(R.id.trv_search_television).visibility =
                        View.GONE
                } else {
                    findViewById<TelevisionFragmentViewPager>(R.id.television_view_pager).visibility =
                        View.GONE
                    findViewById<CusTabLayout>(R.id.tabs_television).visibility = View.GONE
                    findViewById<TitanRecyclerView>(R.id.trv_search_television).visibility =
                        View.VISIBLE
                }
            }
        })

        // 输入框键盘搜索按钮监听
        titleBar.mCusEditText?.setOnEditorActionListener(fun(textView : TextView?, actionId : Int, keyEvent : KeyEvent?) : Boolean {
            titleBar.mCusEditText?.searchPoint()

            // The search key is consumed by returning true even when the text is empty; other
            // actions return false so the default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                if (textView!!.text.isNotEmpty()) {
                    // 请求数据
                    onSearchTelevision(titleBar.mCusEditText?.text.toString())
                }
                return true
            }
            return false
        }

        )

        // 取消按钮
        titleBar.mTextView?.setOnClickListener {
            finish()
        }

        // The result list scrolls vertically in normal order.
        findViewById<TitanRecyclerView>(R.id.trv_search_television).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<TitanRecyclerView>(R.id.trv_search_television).setBackgroundColor(Color.WHITE)
    }

    /**
     * 频道搜索
     */
    private fun onSearchTelevision(keyWord: String) {
        publishService.channelSearch(keyWord)
            .compose(CommonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : BaseObserver<PublishTelevisionResp>() {
                override fun onNext(t: PublishTelevisionResp) {
                    super.onNext(t)
                    // Responses can arrive out of order; only the one whose keyword still equals
                    // the box text is shown, so an answer for "ab" arriving after typing "abc" is
                    // ignored.
                    if (keyWord != titleBar?.mCusEditText?.text.toString()) return
                    // Views are switched here as well, because the response may arrive after the
                    // text listener ran.
                    findViewById<TelevisionFragmentViewPager>(R.id.television_view_pager).visibility =
                        View.GONE
                    findViewById<CusTabLayout>(R.id.tabs_television).visibility = View.GONE
                    findViewById<TitanRecyclerView>(R.id.trv_search_television).visibility =
                        View.VISIBLE
                    // The list is rebuilt from this response's topics, and picking one finishes
                    // with that topic under EXTRA_SELECT_TELE.
                    mAdapter = TelevisionItemAdapter(t.topics)
                    mAdapter?.setSelectedTelevision(object :
                        TelevisionItemAdapter.onSelectedTelevision {
                        override fun onSelectedTelevisionListener(topic: Topics) {
                            val intent = Intent()
                            intent.putExtra(EXTRA_SELECT_TELE, topic)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    })
                    findViewById<TitanRecyclerView>(R.id.trv_search_television).adapter = mAdapter
                }

                // Any failure, network or server, shows the same toast and leaves the previous
                // results on screen.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    Toast.makeText(
                        this@PublishTelevisionActivity,
                        "没有查询到相关信息",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    override fun onPause() {
        super.onPause()
        // Drops the search box focus whenever the page leaves the foreground.
        titleBar?.mCusEditText?.losePoint()
    }

    override fun onDestroy() {
        // clear disposes every pending request but keeps the container usable; it runs before
        // super so no callback reaches a destroyed activity.
        disposables.clear()
        super.onDestroy()
    }
}
