package com.jalbetra.finechat.video.cache

import android.content.Context
import com.dorritra.framework.player.proxy.ProxyCacheManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors

/**
 * Reads the start of each queued video through the video cache proxy, so the video starts at once
 * when its page is shown.
 */
class PreloadManager private constructor(context: Context) {
    private val proxy = ProxyCacheManager.getVideoProxy(context.applicationContext)
    private val executor = Executors.newSingleThreadExecutor()
    private val queued = Collections.synchronizedSet(HashSet<String>())

    fun addPreloadTask(url: String, position: Int) {
        if (!queued.add(url)) return
        executor.execute {
            try {
                val proxyUrl = proxy.getProxyUrl(url)
                // A fully cached video comes back as a local file path: nothing to read.
                if (!proxyUrl.startsWith("http")) return@execute
                val connection = URL(proxyUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                try {
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(8192)
                        var read = 0
                        while (read < PRELOAD_LENGTH) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            read += n
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Failed (offline, bad url): let a later bind try again.
                queued.remove(url)
            }
        }
    }

    companion object {
        private const val PRELOAD_LENGTH = 512 * 1024

        @Volatile
        private var instance: PreloadManager? = null

        @JvmStatic
        fun getInstance(context: Context): PreloadManager =
            instance ?: synchronized(this) { instance ?: PreloadManager(context).also { instance = it } }
    }
}
