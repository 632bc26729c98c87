/*
 * Resolves the app's host names to IP addresses through the Alibaba HTTPDNS service and sends HTTP
 * and HTTPS requests to those addresses. Constructing the singleton sets up the shared
 * HttpDnsService in the companion and pre-resolves the two app hosts, which the request methods
 * then rely on. Each request method posts its work to one single-thread executor. When an address
 * is available, it rewrites the URL's host to that IP, keeps the original name in the Host header
 * and checks certificates against that name. The SNI path also follows redirects by calling
 * itself.
 */
package com.dorritra.framework.dns

import com.alibaba.sdk.android.httpdns.DegradationFilter
import com.alibaba.sdk.android.httpdns.HttpDns
import com.alibaba.sdk.android.httpdns.HttpDnsService
import com.jeremyliao.liveeventbus.utils.AppUtils
import com.dorritra.framework.utils.LogUtils
import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

class HttpsDNSHelper {

    companion object {

        /**
         * Reading this touches SingleHelper, whose single field is created on first use, so the
         * HTTPDNS setup in init runs at that moment.
         */
        val instance: HttpsDNSHelper
            get() = SingleHelper.single

        /**
         * Shared by every instance; it stays null until initHttpDns runs, and the safe calls below
         * then just yield null.
         */
        private var httpdns: HttpDnsService? = null
        /**
         * Bare host names with no scheme: they go into the pre-resolve list as they are and are
         * joined after HTTP_SCHEMA or HTTPS_SCHEMA to build request URLs.
         */
        private var BASE_URL = "www.app.example"
        private var PRE_URL = "pre.app.example"
        /**
         * One worker thread, so queued requests run one after another in submission order and
         * never overlap.
         */
        private val pool: ExecutorService = Executors.newSingleThreadExecutor()
        private var HTTP_SCHEMA = "http://"
        private var HTTPS_SCHEMA = "https://"
        var accountID = "YOUR_ACCOUNT_ID"
            private set
    }

    object SingleHelper {

        val single = HttpsDNSHelper()
    }

    private fun initHttpDns() {
        // 获取全局 HTTPDNS 实例
        httpdns = HttpDns.getService(AppUtils.getApp(), accountID)

        // 允许返回过期 IP，避免 getIpByHostAsync 返回空值
        httpdns?.setExpiredIPEnabled(true)

        // 关闭运行过程中的日志输出
        httpdns?.setLogEnabled(false)

        // Pre-resolving right after the service is created lets later lookups for these hosts be
        // answered from its cache.
        setPreResoveHosts()
    }

    init {
        // Runs on every construction, not just the singleton's, and each run overwrites the shared
        // httpdns in the companion.
        initHttpDns()
    }

    fun normalReqeust() {

        pool.execute(object : Runnable {
            override fun run() {
                try {
                    val url = HTTP_SCHEMA + BASE_URL
                    val target = URL(url)

                    val urlConnection = target.openConnection() as HttpURLConnection

                    // Null when no address is known; in that case nothing more is done.
                    val ip = httpdns?.getIpByHostAsync(target.host)
                    if (ip != null) {
                        LogUtils.d("Get IP: " + ip + " for host: " + target.host + " from HTTPDNS successfully!")
                        // 通过HTTPDNS获取IP成功，进行URL替换和HOST头设置
                        val newUrl: String = url.replaceFirst(target.host.toRegex(), ip)

                        val newUrlConnection = URL(newUrl).openConnection() as HttpURLConnection
                        newUrlConnection.setRequestProperty("Host", target.host)
                    }

                } catch (e: Throwable) {
                    // Throwable is caught, so nothing thrown here escapes onto the executor
                    // thread.
                    LogUtils.e("normal request failed.", e)
                }
            }
        })
    }

    /**
     * Sends nothing itself: it builds the URL only to extract its host and returns whatever
     * address the service has for it, or null, including when httpdns is not set.
     */
    fun aSynchronousRequest(): String? {
        var path = HTTP_SCHEMA

        path += "$BASE_URL/?sprefer=sypc00"

        val target = URL(path)

        return httpdns?.getIpByHostAsync(target.host)

    }

    fun httpsRequest() {
        pool.execute(object : Runnable{
            override fun run() {
                try {
                    var urlStr = HTTPS_SCHEMA

                    urlStr += "${BASE_URL}/?sprefer=sypc00"

                    val target = URL(urlStr)

                    var conn = target.openConnection() as HttpsURLConnection

                    // If httpdns is null, !! throws here and the catch below prints it.
                    val ip = httpdns!!.getIpByHostAsync(target.host)
                    if (ip != null) {
                        LogUtils.d("Get IP: " + ip + " for host: " + target.host + " from HTTPDNS successfully!")

                        // 通过HTTPDNS获取IP成功，进行URL替换和HOST头设置
                        val newUrl: String = urlStr.replaceFirst(target.host.toRegex(), ip);
                        // 替换url，这里只针对http和https请求
                        conn = URL(newUrl).openConnection() as HttpsURLConnection
                        conn.setRequestProperty("Host", target.host)
                    }

                    val finalConn = conn
                    // The certificate is checked against the Host header name, since the
                    // connection's URL may now hold a bare IP; without that header it falls back
                    // to the URL host. The hostname argument p0 is not consulted.
                    conn.hostnameVerifier = HostnameVerifier { p0, p1 ->
                        var host = finalConn.getRequestProperty("Host");
                        if (null == host) {
                            host = finalConn.url.host;
                        }
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(host, p1);
                    }

                    // 读取响应内容
                     val stream = DataInputStream(conn.inputStream)
                     // Reads in 4 KiB chunks; each chunk of hasRead bytes is decoded with the
                     // default charset and appended until read returns -1 at end of stream.
                     val buflen = 1024 * 4
                     val contentBuf = ByteArray(buflen)
                     val stringBuilder = StringBuilder()
                     var hasRead = 0
                     while (stream.read(contentBuf).also({ hasRead = it }) != -1) {
                         stringBuilder.append(String(contentBuf, 0, hasRead))
                     }
                     LogUtils.d("Response: $stringBuilder")

                } catch (e : java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun sniRequest() {
        pool.execute(object: Runnable {
            override fun run() {
                var url = HTTPS_SCHEMA

                url += "${BASE_URL}23o8PS"
                recursiveRequest(url, null)
            }
        })

    }

    /**
     * Follows at most 20 redirects, as HttpURLConnection does, so a redirect loop ends.
     */
    private fun recursiveRequest(path: String, reffer: String?, redirects: Int = 0) {
       // Holds the most recently opened connection so finally disconnects it even when an
       // exception is thrown.
       var connetion : HttpURLConnection? = null

        try {
            val target = URL(path)
            var conn = target.openConnection() as HttpsURLConnection
            connetion = conn

            val ip = httpdns?.getIpByHostAsync(target.host)

            if (ip != null) {
                LogUtils.d("Get IP: " + ip + " for host: " + target.host + " from HTTPDNS successfully!")

                // 通过HTTPDNS获取IP成功，进行URL替换和HOST头设置
                val newUrl: String = path.replaceFirst(target.host.toRegex(), ip);
                // 替换url，这里只针对http和https请求
                conn = URL(newUrl).openConnection() as HttpsURLConnection
                connetion = conn
                conn.setRequestProperty("Host", target.host)
            }

            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            // Automatic redirects are off, so each hop goes through recursiveRequest again and
            // gets its own HTTPDNS lookup, Host header and verifier.
            conn.instanceFollowRedirects = false

            // setting TLS SNI redirect 设置正确的SNI字段，解决SNI问题
            conn.sslSocketFactory =  HttpDnsTLSSniSocketFactory(conn)
            val finalConn = conn
            conn.hostnameVerifier = HostnameVerifier { p0, p1 ->
                var host = finalConn.getRequestProperty("Host");
                if (null == host) {
                    host = finalConn.url.host;
                }
                HttpsURLConnection.getDefaultHostnameVerifier().verify(host, p1);
            }

            // A redirect is followed inside this try, so this connection is disconnected only
            // after the whole chain below it returns.
            if (needRedirect(conn.getResponseCode())) {
                // 跟随重定向地址继续请求
                var location = conn.getHeaderField("Location")
                if (location == null) {
                    location = conn.getHeaderField("location")
                }

                // If neither header lookup finds a value, location!! throws and the generic catch
                // logs it.
                if (!(location!!.startsWith(HTTP_SCHEMA) || location.startsWith(
                        HTTPS_SCHEMA
                    ))
                ) {
                    val newUrl = URL(path)

                    // 某些时候会省略host，只返回path，否则就是返回的全路径
                    location = newUrl.protocol + "://" + newUrl.host + location
                }
                // Counting from 0, a hop is taken only while redirects is 0 through 19; once it
                // reaches 20 the chain stops without reading any body. The current path is passed
                // as reffer.
                if (redirects < 20) recursiveRequest(location, path, redirects + 1)

            } else {
                // 读取响应内容
                val stream = DataInputStream(conn.inputStream)
                val buflen = (1024 * 4)
                val contentBuf = ByteArray(buflen)
                val stringBuilder = StringBuilder()
                var hasRead = 0
                while ((stream.read(contentBuf).also { hasRead = it }) != -1) {
                    stringBuilder.append(String(contentBuf, 0, hasRead))
                }
                LogUtils.d("Response: $stringBuilder")
            }
        } catch (e: MalformedURLException) {
            LogUtils.w("recursiveRequest MalformedURLException " + e);
        } catch (e: IOException) {
            LogUtils.w("recursiveRequest IOException");
        } catch (e: Exception) {
            LogUtils.w("unknow exception");
        } finally {
            if (null != connetion) {
                connetion.disconnect();
            }
        }
    }


    private fun setPreResoveHosts() {
        val hostArray = arrayListOf(BASE_URL, PRE_URL)
        httpdns?.setPreResolveHosts(hostArray)
        LogUtils.i( "设置预解析域名成功")
    }

    private fun setDegrationFilter() {
        // Returns true only for a host name exactly equal to BASE_URL.
        val filter =
            DegradationFilter { hostName -> hostName == BASE_URL }
        httpdns?.setDegradationFilter(filter)
        LogUtils.i("自定义降级逻辑成功")
    }

    private fun needRedirect(code: Int): Boolean {
        // The range is inclusive, so every 3xx status, 304 included, is treated as a redirect.
        return code in 300..399
    }
}
