/*
 * Downloads voice-message audio to each message's cache path, with up to 10 downloads at once and
 * the rest queued first-in first-out. downloadingDic, keyed by path, tracks downloads in flight.
 * Every completion, success or error, removes its entry and drains the queue. getSound with a
 * finish block keeps a single waiter that gets "YES" or "NO" when that path finishes, and a new
 * call replaces the previous waiter.
 */
package com.jalbetra.finechat.message.manager

import android.util.Log
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.message.model.IMMessage
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMSoundElem
import java.util.LinkedHashMap
import kotlin.LazyThreadSafetyMode

class SoundDownloadManager {

    /**
     * Messages that found every slot taken; downloadWaiting takes them from the front.
     */
    private val waitDownloadList: ArrayList<IMMessage> by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        ArrayList<IMMessage>()
    }
    //这里用有序Map
    private val downloadingDic: MutableMap<String, IMMessage> by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        LinkedHashMap<String, IMMessage>()
    }
    /**
     * The limit is checked only by downloadSound; getSound with a finish block starts its download
     * even when the limit is reached.
     */
    private val downloadingMaxCount = 10

    /**
     * The one message whose result someone awaits, paired with waitCompletion.
     */
    private var watiMsg: IMMessage? = null
    private var waitCompletion: CommonFinishBlock? = null

    fun downloadMsgsResource(msgs: List<IMMessage>) {
        for (msg in msgs) {
            if (msg.soundElem != null) {
                downloadSound(msg)
            }
        }
    }

    fun downloadSound(model: IMMessage) {
        val path = model.soundCachePath
        // An empty path is skipped, and a path already in flight is dropped. The same message can
        // be queued twice; the second copy is dropped on dequeue if its path is still in flight.
        if (path.isNotEmpty()) {
            //即将下载的语音没有在下载字典中
            if (!downloadingDic.containsKey(path) && downloadingDic.size < downloadingMaxCount) {
                // This relies on soundElem being set, as downloadMsgsResource checks before
                // calling.
                val soundElem = model.soundElem!!
                downloadingDic[path] = model
                getSound(soundElem, path)
            } else if (!downloadingDic.containsKey(path)) {
                addToWaitDownloadList(model)
            }
        }
    }

    fun getSound(elem: TIMSoundElem, path: String) {

        elem.getSoundToFile(path, null, object : TIMCallBack {
            override fun onError(p0: Int, p1: String?) {
                LogUtils.i("语音下载失败$path" + " " + p0 + " --- " + p1)
                downloadingDic.remove(path)
                //正在等待的任务下载结束,走CommonFinishBlock回调
                if (watiMsg != null && path == watiMsg!!.soundCachePath) {
                    watiMsg = null
                    waitCompletion?.let {
                        it.CommonFinishBlock("NO")
                    }
                    waitCompletion = null
                }
                // Each finished download, whether it failed or succeeded, starts waiting
                // messages while free slots remain.
                downloadWaiting()
            }
            override fun onSuccess() {
                Log.i("SoundDownloadManager", "下载的语音地址"+path)
                downloadingDic.remove(path)

                //正在等待的任务下载结束,走CommonFinishBlock回调
                if (watiMsg != null && path == watiMsg?.soundCachePath) {
                    waitCompletion?.let {
                        it.CommonFinishBlock("YES")
                    }
                    waitCompletion = null;
                    watiMsg = null;
                }
                downloadWaiting();
            }
        })
    }

    fun addToWaitDownloadList(msg: IMMessage) {
        waitDownloadList.add(msg)
    }

    fun downloadWaiting() {
        // Example: with 10 in flight, one completion leaves 9; the queue head starts, the count is
        // back to 10, and the loop stops.
        while (waitDownloadList.size > 0 && downloadingDic.size < downloadingMaxCount) {
            val msg = waitDownloadList[0]
            waitDownloadList.remove(waitDownloadList[0])
            downloadSound(msg)
        }
    }

    /**
     * Completes at once with "YES" if the file exists. If the path is already downloading, it
     * waits for that download. Otherwise it starts the download directly, outside the limit, and
     * records it in downloadingDic.
     */
    fun getSound(msg: IMMessage, commonFinishBlock: CommonFinishBlock) {
        val path = msg.soundCachePath
        // A cached file means no download is needed.
        if (FileUtils.isFileExists(path)) {
            commonFinishBlock.CommonFinishBlock("YES");
            return;
        }
        if (downloadingDic.containsKey(path)) {
            Log.i("SoundDownloadManager", "正在预下载中,等待预下载结束");
        } else {
            val soundElem = msg.soundElem!!
            //如果正在等待队列里面,就直接开始下载,去掉wating任务标记
            if (waitDownloadList.contains(msg)) {
                waitDownloadList.remove(msg)
                LogUtils.e("正在等待下载,直接开始下载,取消等待")
            }
            downloadingDic[path] = msg
            getSound(soundElem, path)
        }
        // The waiter is registered after the download starts; the callback arrives later and finds
        // it.
        watiMsg = msg;
        waitCompletion = commonFinishBlock
    }

    companion object {
        /**
         * A lazily created process-wide instance that shares the queue and slots.
         */
        val INSTANCE: SoundDownloadManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SoundDownloadManager()
        }
    }

    interface CommonFinishBlock {
        fun CommonFinishBlock(type: String)
    }
}
