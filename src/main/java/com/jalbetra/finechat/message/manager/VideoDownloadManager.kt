/*
 * Downloads video files and their snapshot images for chat messages through the IM SDK, keeping at
 * most 10 downloads of each kind running at once. A message whose path is not already in flight
 * goes straight into its in-flight map when there is room, or onto its FIFO waiting list
 * otherwise. Each finished or failed download drops its path from the map and then drains the
 * waiting list, so slots are refilled in order. A caller that needs one video now can use getVideo
 * with a callback; the video completion handler reports "YES" or "NO" to that single waiter.
 */
package com.jalbetra.finechat.message.manager

import android.util.Log
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.message.model.IMMessage
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMVideoElem

class VideoDownloadManager {
    companion object {
        /**
         * One shared instance, built on first access under a lock.
         */
        val INSTANCE by lazy (LazyThreadSafetyMode.SYNCHRONIZED){
            VideoDownloadManager()
        }
    }

    private val waitDownloadList by lazy (LazyThreadSafetyMode.SYNCHRONIZED){
        ArrayList<IMMessage>()
    }

    /**
     * Keyed by cache path, so a path already in flight is never started twice.
     */
    private val downloadingDic by lazy (LazyThreadSafetyMode.SYNCHRONIZED){
        mutableMapOf<String,IMMessage>()
    }

    private val snapshotList by lazy (LazyThreadSafetyMode.SYNCHRONIZED){
        ArrayList<IMMessage>()
    }

    private val snapshotDic by lazy (LazyThreadSafetyMode.SYNCHRONIZED){
        mutableMapOf<String,IMMessage>()
    }

    /**
     * The limit applies to videos and snapshots separately, so up to 10 of each can run together.
     */
    private val downloadingMaxCount = 10

    private var waitMsg: IMMessage? = null
    private var waitCompletion: CommonFinishBlock? = null

    fun downloadVideo(model: IMMessage){
        val videoCachePath = model.videoCachePath
        // An empty path is ignored. A path already in flight is neither restarted nor queued.
        if (videoCachePath.isNotEmpty()){
            // With 10 paths in flight, an 11th distinct path falls through to the waiting list.
            if (!downloadingDic.containsKey(videoCachePath) && downloadingDic.size < downloadingMaxCount){
                val videoElem = model.videoElem!!
                downloadingDic[videoCachePath] = model
                getVideo(videoElem,videoCachePath)
            }else if (!downloadingDic.containsKey(videoCachePath)){
                addToWaitDownloadList(model)
            }
        }
    }

    fun downloadSnapshot(model: IMMessage){
        val snapshotPath = model.snapshotPath
        // Snapshot paths may be null, so they are checked for null as well as for being empty.
        if (snapshotPath != null && snapshotPath.isNotEmpty()){
            if (!snapshotDic.containsKey(snapshotPath) && snapshotDic.size < downloadingMaxCount){
                val videoElem = model.videoElem!!
                snapshotDic[snapshotPath] = model
                getSnapshotInfo(videoElem,snapshotPath)
            }else if (!snapshotDic.containsKey(snapshotPath)){
                addToWaitDownloadSnapshot(model)
            }
        }
    }

    fun getVideo(elem:TIMVideoElem,path:String){
        elem.videoInfo.getVideo(path,null,object : TIMCallBack{
            override fun onSuccess() {
                LogUtils.i("下载的视频地址:$path")
                // The path is removed before downloadWaiting runs so that the freed slot can be
                // refilled.
                downloadingDic.remove(path)
                // The waiter is answered only when its message's path is the one that finished,
                // and then it is cleared.
                if (waitMsg != null && path == waitMsg?.videoCachePath) {
                    waitCompletion?.CommonFinishBlock("YES")
                    waitCompletion = null
                    waitMsg = null
                }
                downloadWaiting()
            }

            override fun onError(code: Int, desc: String?) {
                LogUtils.i("视频下载失败$path $code --- $desc")
                downloadingDic.remove(path)
                if (waitMsg != null && path == waitMsg?.videoCachePath) {
                    waitCompletion?.CommonFinishBlock("NO")
                    waitCompletion = null
                    waitMsg = null
                }
                downloadWaiting()
            }

        })
    }

    fun getSnapshotInfo(elem:TIMVideoElem,path: String){
        elem.snapshotInfo.getImage(path, object : TIMCallBack {
            override fun onSuccess() {
                LogUtils.i("下载快照图片成功图片地址:$path")
                snapshotDic.remove(path)
                downloadWaitingSnapshot()
            }

            // The map entry is removed on error as well as on success, otherwise the slot would
            // stay taken for good.
            override fun onError(code: Int, desc: String) {
                LogUtils.i("下载快照图片失败，code = $code, errorinfo = $desc")
                snapshotDic.remove(path)
                downloadWaitingSnapshot()
            }

        })
    }

    fun addToWaitDownloadList(msg: IMMessage){
        waitDownloadList.add(msg)
    }

    fun addToWaitDownloadSnapshot(msg: IMMessage){
        snapshotList.add(msg)
    }

    fun downloadWaiting(){
        // The loop always ends: each pass shrinks the list, and downloadVideo never queues again
        // while there is room. At 9 in flight, one waiting entry starts, the count goes back to
        // 10, and the loop stops.
        while (waitDownloadList.size > 0 && downloadingDic.size < downloadingMaxCount){
            val message = waitDownloadList[0]
            // The entry leaves the queue before downloadVideo checks it; if its path is already in
            // flight, it is dropped.
            waitDownloadList.remove(waitDownloadList[0])
            downloadVideo(message)
        }
    }

    fun downloadWaitingSnapshot(){
        while (snapshotList.size > 0 && snapshotDic.size < downloadingMaxCount){
            val message = snapshotList[0]
            snapshotList.remove(snapshotList[0])
            downloadSnapshot(message)
        }
    }

    /**
     * Reports "YES" at once if the file is already cached. Otherwise a waiting entry is pulled out
     * and started immediately, outside the limit, and recorded in downloadingDic; the download's
     * end reports "YES" or "NO". Only one waiter is kept; a later call replaces its callback.
     */
    fun getVideo(msg: IMMessage,commonFinishBlock: CommonFinishBlock){
        val videoCachePath = msg.videoCachePath
        if (FileUtils.isFileExists(videoCachePath)){
            commonFinishBlock.CommonFinishBlock("YES")
            return
        }
        if (downloadingDic.containsKey(videoCachePath)){
            Log.i("VideoDownloadManager","正在预下载中,等待预下载结束")
        }else{
            val videoElem = msg.videoElem!!
            if (waitDownloadList.contains(msg)){
                waitDownloadList.remove(msg)
                LogUtils.e("正在等待下载,直接开始下载,取消等待")
            }
            downloadingDic[videoCachePath] = msg
            getVideo(videoElem,videoCachePath)
            // The snapshot goes through the normal limit, so it may be queued rather than started.
            downloadSnapshot(msg)
        }
        waitMsg = msg
        waitCompletion = commonFinishBlock
    }

    fun downloadMsgsResource(msgs:List<IMMessage>){

    }

    interface CommonFinishBlock{
        /**
         * Receives "YES" or "NO" from this class.
         */
        fun CommonFinishBlock(type: String)
    }
}
