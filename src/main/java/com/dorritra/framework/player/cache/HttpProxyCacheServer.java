/*
 * Runs a loopback HTTP server that a media player reads instead of the origin. getProxyUrl returns
 * a finished cache file's path, or a proxy address carrying the encoded origin url; serve then
 * parses the request and its Range header and answers from the cache file or from the origin. A
 * whole-file origin read is copied to a .download file named by the url's MD5 and the worker
 * thread, renamed to the cache name when complete, and then trim deletes the least recently
 * modified files until the total fits maxCacheSize.
 */
package com.dorritra.framework.player.cache;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local HTTP proxy that caches media on disk: a player asks the proxy instead of the origin, the
 * proxy streams the origin to it while writing the cache file; once complete, the file is played
 * directly. The cache keeps under its size limit by dropping the least recently used files.
 */
public class HttpProxyCacheServer {
    /**
     * The server binds only to this loopback address, so only this device can reach the proxy.
     */
    private static final String HOST = "127.0.0.1";
    private final File cacheRoot;
    private final long maxCacheSize;
    private final int port;
    private final ExecutorService workers = Executors.newCachedThreadPool();

    public static class Builder {
        private File cacheRoot;
        /**
         * Default limit 512 MiB, i.e. 536,870,912 bytes.
         */
        private long maxCacheSize = 512L * 1024 * 1024;

        public Builder(Context context) {
            cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File dir) {
            cacheRoot = dir;
            return this;
        }

        public Builder maxCacheSize(long bytes) {
            maxCacheSize = bytes;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot, maxCacheSize);
        }
    }

    private HttpProxyCacheServer(File cacheRoot, long maxCacheSize) {
        this.cacheRoot = cacheRoot;
        this.maxCacheSize = maxCacheSize;
        cacheRoot.mkdirs();
        try {
            // Port 0 lets the system pick a free port, read back into port; up to 8 connections
            // may wait to be accepted.
            ServerSocket server = new ServerSocket(0, 8, InetAddress.getByName(HOST));
            port = server.getLocalPort();
            // Each accepted connection is served on a pool thread; the loop ends when accept
            // throws.
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        workers.execute(() -> serve(socket));
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "HttpProxyCacheServer");
            // A daemon thread, so this loop alone does not keep the process running.
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException e) {
            // Failing to bind makes build throw instead of handing out a proxy without a port.
            throw new IllegalStateException("can't start the media cache proxy", e);
        }
    }

    public File getCacheRoot() {
        return cacheRoot;
    }

    /** The cached file's path once {@code url} is fully cached, else the proxy's address for it. */
    public String getProxyUrl(String url) {
        File cached = cacheFile(url);
        if (cached.exists()) {
            // Touching the file marks it as recently used, moving it to the end of trim's deletion
            // order.
            cached.setLastModified(System.currentTimeMillis());
            return cached.getAbsolutePath();
        }
        try {
            return "http://" + HOST + ":" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException lands here; the player then reads the origin directly.
            return url;
        }
    }

    private File cacheFile(String url) {
        try {
            // The same url always gives the same 32-hex-digit name, each byte written as two
            // digits, e.g. 0x0a as "0a"; Java platforms must provide MD5.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) name.append(String.format(Locale.US, "%02x", b));
            return new File(cacheRoot, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            long rangeStart = 0;
            // Headers end at the blank line; only Range is read from them.
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                if (line.toLowerCase(Locale.US).startsWith("range: bytes=")) {
                    // Example: "Range: bytes=1000-" gives 1000; the suffix form "bytes=-500" has
                    // an empty start and is served from 0; a start that is not a number throws and
                    // ends the connection.
                    String start = line.substring("range: bytes=".length()).split("-")[0].trim();
                    if (!start.isEmpty()) rangeStart = Long.parseLong(start);
                }
            }
            // From "GET /http%3A... HTTP/1.1" this takes the second token, drops its leading slash
            // and decodes it; the method is not checked.
            String url = URLDecoder.decode(requestLine.split(" ")[1].substring(1), "UTF-8");
            File cached = cacheFile(url);
            if (cached.exists()) {
                serveFile(out, cached, rangeStart);
            } else {
                serveOrigin(out, url, cached, rangeStart);
            }
        } catch (IOException | RuntimeException ignored) {
            // the player went away or the origin failed: the player sees the connection end
        }
    }

    private static void writeHead(OutputStream out, int code, String type, long length, String contentRange) throws IOException {
        // Any code other than 206 gets the text OK.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code == 206 ? " Partial Content" : " OK").append("\r\n");
        if (type != null) head.append("Content-Type: ").append(type).append("\r\n");
        // A negative length, such as -1 when the origin's length is unknown, leaves Content-Length
        // out; with Connection: close the body then ends when the socket closes.
        if (length >= 0) head.append("Content-Length: ").append(length).append("\r\n");
        if (contentRange != null) head.append("Content-Range: ").append(contentRange).append("\r\n");
        head.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(OutputStream out, File file, long start) throws IOException {
        long length = file.length();
        // Example: a 1000-byte file asked from 400 gives 206, length 600 and "bytes 400-999/1000";
        // from 0 it gives 200 and the whole file.
        writeHead(out, start > 0 ? 206 : 200, null, length - start,
                start > 0 ? "bytes " + start + "-" + (length - 1) + "/" + length : null);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }

    /** Streams the origin to the player; a whole-file read is also written to the cache, to its end. */
    private void serveOrigin(OutputStream out, String url, File cached, long rangeStart) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only an open-ended range is forwarded, matching what serve parses.
        if (rangeStart > 0) connection.setRequestProperty("Range", "bytes=" + rangeStart + "-");
        int code = connection.getResponseCode();
        // The origin's type, length and Content-Range are passed on to the player.
        writeHead(out, code == 206 ? 206 : 200, connection.getContentType(), connection.getContentLengthLong(),
                connection.getHeaderField("Content-Range"));
        // Only a 200 answer to a request from byte 0 is cached; the thread id keeps two workers
        // fetching the same url from writing one temp file.
        File partial = rangeStart > 0 || code != 200 ? null : new File(cacheRoot, cached.getName() + "." + Thread.currentThread().getId() + ".download");
        boolean playerGone = false;
        try (InputStream in = connection.getInputStream(); OutputStream cache = partial == null ? null : new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (cache != null) cache.write(buffer, 0, n);
                // After the player disconnects, reading goes on only to finish the cache file;
                // without one, returning closes the origin stream at once.
                if (!playerGone) {
                    try {
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        playerGone = true;
                        if (cache == null) return;
                    }
                }
            }
        } catch (IOException e) {
            // An origin or disk error drops the half-written file and, through serve, ends the
            // player's connection.
            if (partial != null) partial.delete();
            throw e;
        } finally {
            // disconnect runs on every path, including the early return.
            connection.disconnect();
        }
        // Renaming only a complete file means cacheFile(url).exists() never sees a partial one;
        // trim runs after each new cache file.
        if (partial != null && partial.renameTo(cached)) trim();
    }

    /**
     * Synchronized so two workers finishing at once don't trim together. Example: a limit of 100
     * with files of 60 (oldest), 50 and 30 totals 140; deleting the 60 leaves 80 and stops.
     */
    private synchronized void trim() {
        File[] files = cacheRoot.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        // The total counts .download files, but the loop skips them so downloads in progress keep
        // their file.
        for (File file : files) total += file.length();
        for (int i = 0; total > maxCacheSize && i < files.length; i++) {
            if (files[i].getName().endsWith(".download")) continue;
            total -= files[i].length();
            files[i].delete();
        }
    }
}
