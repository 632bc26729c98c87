/*
 * Lazily creates and then reuses one caching proxy server for video and one for audio, each
 * writing to its own cache directory with a 512 MB cap, and lets callers wipe either directory.
 */
package com.dorritra.framework.player.proxy

import android.content.Context
import com.dorritra.framework.player.cache.HttpProxyCacheServer
import com.dorritra.framework.player.cache.StorageUtils
import com.dorritra.framework.utils.FileUtils
import java.io.File

/**
 * 媒体缓存管理
 *
 */
object ProxyCacheManager {

    private var videoProxy: HttpProxyCacheServer? = null
    private var audioProxy: HttpProxyCacheServer? = null

    /**
     * 获取视频代理地址
     */
    fun getVideoProxy(context: Context):HttpProxyCacheServer{
        if(null == videoProxy){
            videoProxy = newProxy(context, FileUtils.getVideoCacheDir(context))
        }
        return videoProxy!!
    }

    /**
     * 获取音频代理地址
     */
    fun getAudioProxy(context: Context):HttpProxyCacheServer {
        if(null == audioProxy){
            audioProxy = newProxy(context, FileUtils.getAudioCacheDir(context))

        }
        return audioProxy!!
    }

    private fun newProxy(context: Context, cacheDir:File): HttpProxyCacheServer{
        return HttpProxyCacheServer
                    .Builder(context)
                    .maxCacheSize(1024L * 1024 * 512)
                    .cacheDirectory(cacheDir)
                    .build()
    }

    /**
     * 清除音频缓存
     */
    fun clearAudioCache(context: Context): Boolean{
        // Goes through the getter, so clearing builds the audio proxy first if none exists yet,
        // just to learn its cache root.
        return StorageUtils.deleteFiles(getAudioProxy(context).cacheRoot)
    }

    /**
     * 清除视频缓存
     */
    fun clearVideoCache(context: Context): Boolean{
        // Same as the audio case: the video proxy is created here if it was not built before.
        return StorageUtils.deleteFiles(getVideoProxy(context).cacheRoot)
    }
}
