/*
 * Shows a vertical list of channel topics for one group and broadcasts the topic the user picks.
 * getInstance stores the group id and whether to add an opt-out row. onAttach requests the group's
 * topics for the signed-in user on an IO thread. On the main thread, it builds an adapter over the
 * result and sets it on the list that onCreateView looked up. A selection is not returned to a
 * caller; it is posted on the "publish" event-bus key.
 */
package com.jalbetra.finechat.publish.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.publish.adapter.TelevisionItemAdapter
import com.jalbetra.finechat.publish.model.Topics
import com.jalbetra.finechat.publish.remote.PublishService
import com.jalbetra.finechat.publish.remote.resp.PublishTelevisionResp
import com.youzan.titan.TitanRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ChannelClassificationFragment : BaseFragment() {

    private var mView: View? = null
    private var mNormal: TextView? = null
    var mRecyclerView: TitanRecyclerView? = null
    var mAdapter: TelevisionItemAdapter? = null
    /**
     * Set only by getInstance; while it is null, onAttach sends no request and the list stays
     * empty.
     */
    private var mGroupId: Int? = null
    var mShowNoOption = false
    private val publishService: PublishService by lazy {
        RetrofitService.createService(PublishService::class.java)
    }

    companion object {
        /**
         * For example, getInstance(3, true) requests topics for group "3" and puts the opt-out row
         * first.
         */
        fun getInstance(groupId: Int, showNoOption: Boolean) =
            ChannelClassificationFragment().apply {
                mGroupId = groupId
                this.mShowNoOption = showNoOption
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflates only on the first call; later calls return the cached view and repeat the
        // lookups below on it.
        if (mView == null) {
            mView = inflater.inflate(R.layout.one_frag_layout, container, false)
        }
        mView?.setBackgroundColor(Color.WHITE)
        mNormal = mView?.findViewById(R.id.tv_normal_text)
        mRecyclerView = mView?.findViewById<TitanRecyclerView>(R.id.television_list)
        // The layout manager is set here, so it is already in place whenever the adapter arrives
        // from the network response.
        mRecyclerView?.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        return mView
    }

    /**
     * Only makes tv_normal_text visible; nothing in this class hides it again.
     */
    public fun setNormalText() {
        mNormal?.visibility = View.VISIBLE
    }

    fun getNormalText(): TextView? {
        return mNormal
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Returning false leaves every touch unconsumed, so the list still scrolls and handles
        // item clicks as usual.
        mRecyclerView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return false
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The request is skipped when getUid returns null or no group id was set.
        FCAccount().getUid()?.let { uid ->
            mGroupId?.let { groupId ->
                publishService.channelTopicOptions(uid, groupId.toString())
                    .compose(CommonTransformer(null))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<PublishTelevisionResp>() {
                        override fun onNext(t: PublishTelevisionResp) {
                            super.onNext(t)
                            val list: List<Topics>
                            // With three topics from the server and mShowNoOption true, the
                            // adapter gets four rows, with the opt-out entry at index 0.
                            if (mShowNoOption) {
                                // Extra leading entry for opting out of every channel
                                val options = ArrayList<Topics>()
                                options.add(Topics(0, "不参与任何频道"))
                                options.addAll(t.topics)
                                list = options
                            } else {
                                list = t.topics
                            }
                            // Each response builds a fresh adapter, replacing any earlier one on
                            // the list.
                            mAdapter = TelevisionItemAdapter(list)
                            mAdapter?.setSelectedTelevision(object : TelevisionItemAdapter.onSelectedTelevision {
                                override fun onSelectedTelevisionListener(
                                    topic: Topics
                                ) {
                                    // Every tap posts the chosen Topics object, including the
                                    // opt-out entry, to all observers of "publish".
                                    LiveEventBus.get<Any>("publish").post(topic)
                                }
                            })
                            mRecyclerView?.adapter = mAdapter
                        }

                        // Only defers to BaseObserver, so on failure no adapter is set and the
                        // list stays blank.
                        override fun onError(e: Throwable) {
                            super.onError(e)
                        }
                    })
            }
        }
    }
}
