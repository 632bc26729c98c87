/*
 * Runs three publish-related requests through PublishApi and exposes each result as a Resource in
 * its own LiveData. Every request is sent on the IO scheduler and observed on the main thread. The
 * observer then posts either Resource.success with the payload or Resource.failed with the error.
 * The UI observes a getter's LiveData and then calls the matching method. The methods are
 * independent and may be called in any order. A repeated call starts a new request whose result
 * overwrites the earlier value.
 */
package com.jalbetra.finechat.publish.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalbetra.finechat.base.account.AccountStore
import com.jalbetra.finechat.base.resource.Resource
import com.jalbetra.finechat.base.model.Column
import com.jalbetra.finechat.base.network.ServiceFactory
import com.jalbetra.finechat.base.network.observer.BaseObserver
import com.jalbetra.finechat.base.network.subscriber.ContextSubscriber
import com.jalbetra.finechat.publish.remote.PublishApi
import com.jalbetra.finechat.publish.remote.resp.ColumnsResp
import com.jalbetra.finechat.publish.remote.resp.CreateColumnResp
import com.jalbetra.finechat.publish.remote.resp.Topic
import com.jalbetra.finechat.publish.remote.resp.TopicsResp

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PublishVM : ViewModel() {

    /**
     * One service proxy is created per ViewModel and shared by all three requests.
     */
    private val api = ServiceFactory.create<PublishApi>(PublishApi::class.java)
    /**
     * Each LiveData keeps only the latest Resource for one request. The getters return them as
     * MutableLiveData, so anything holding a getter's result can also post into it.
     */
    private val topicsLiveData = MutableLiveData<Resource<List<Topic>>>()
    private val columnsLiveData = MutableLiveData<Resource<List<Column>>>()
    private val createColumnLiveData = MutableLiveData<Resource<Column>>()


    fun getTopicsLiveData(): MutableLiveData<Resource<List<Topic>>> {
        return topicsLiveData
    }

    fun getColumnsLiveData(): MutableLiveData<Resource<List<Column>>> {
        return columnsLiveData
    }

    fun getCreateColumnLiveData(): MutableLiveData<Resource<Column>> {
        return createColumnLiveData
    }

    /**
     * Fetches recommended topics. A success whose list is null posts nothing, so observers keep
     * whatever value they last received.
     */
    fun loadRecommendTopics() {
        api.getRecommendTopics()
                .compose(ContextSubscriber(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<TopicsResp>(null) {
                    override fun onSuccess(t: TopicsResp) {
                        if (t.recommendTopics != null) {
                            topicsLiveData.postValue(Resource.success(t.recommendTopics))
                        }
                    }

                    // Runs the BaseObserver handling, then posts a failed Resource so observers
                    // can tell a failure from a pending load.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        topicsLiveData.postValue(Resource.failed(e))
                    }
                })
    }

    fun loadColumns() {
        // Reads the current account's uid. The !! requires an account with a non-null uid and
        // throws before any request is made otherwise.
        val uid: String = AccountStore.AccountStoreHolder.account().getUid()!!

        api.getColumns(uid)
                .compose(ContextSubscriber(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ColumnsResp>(null) {
                    // As with topics, a null columns list leaves columnsLiveData unchanged rather
                    // than posting an empty success.
                    override fun onSuccess(t: ColumnsResp) {
                        if (t.columns != null) {
                            columnsLiveData.postValue(Resource.success(t.columns))
                        }
                    }

                    // Columns failures take the same path: BaseObserver's handling runs first,
                    // then Resource.failed is posted.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        columnsLiveData.postValue(Resource.failed(e))
                    }
                })
    }

    /**
     * Asks the server to create a column with the given name. The returned column is posted as
     * success exactly as it arrives in the response.
     */
    fun createColumn(name: String) {
        api.createColumn(name)
                .compose(ContextSubscriber(null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<CreateColumnResp>(null) {
                    override fun onSuccess(t: CreateColumnResp) {
                        createColumnLiveData.postValue(Resource.success(t.column))
                    }

                    // Failures are posted to createColumnLiveData, keeping creation errors apart
                    // from the columns list stream.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        createColumnLiveData.postValue(Resource.failed(e))
                    }
                })
    }
}
