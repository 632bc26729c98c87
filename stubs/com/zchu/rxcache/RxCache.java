// Stand-in for com.zchu:rxcache 2.x (RxJava 2 cache): values kept on disk (and in memory) by key, replayed by strategy.
package com.zchu.rxcache;

import android.util.LruCache;
import com.zchu.rxcache.data.CacheResult;
import com.zchu.rxcache.data.ResultFrom;
import com.zchu.rxcache.diskconverter.IDiskConverter;
import com.zchu.rxcache.stategy.IObservableStrategy;
import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class RxCache {
    private static RxCache sDefault;

    private final File dir;
    private final IDiskConverter converter;
    private final long diskMax;
    private final boolean debug;
    private final LruCache<String, CacheResult<byte[]>> memory;

    private RxCache(Builder b) {
        dir = b.diskDir;
        converter = b.converter;
        diskMax = b.diskMax;
        debug = b.debug;
        memory = new LruCache<String, CacheResult<byte[]>>((int) b.memoryMax) {
            @Override protected int sizeOf(String key, CacheResult<byte[]> value) { return value.data.length; }
        };
        dir.mkdirs();
        File version = new File(dir, ".version");
        try {
            String v = String.valueOf(b.appVersion);
            if (!version.exists() || !v.equals(new String(Files.readAllBytes(version.toPath())))) {
                File[] old = dir.listFiles();
                if (old != null) for (File f : old) f.delete();
                Files.write(version.toPath(), v.getBytes());
            }
        } catch (IOException e) {
            log(e);
        }
    }

    public static void initializeDefault(RxCache cache) { sDefault = cache; }

    public static RxCache getDefault() {
        if (sDefault == null) throw new IllegalStateException("RxCache.initializeDefault was not called");
        return sDefault;
    }

    public <T> ObservableTransformer<T, CacheResult<T>> transformObservable(String key, Type type, IObservableStrategy strategy) {
        return upstream -> strategy.execute(this, key, upstream, type);
    }

    /** Emits the cached value of key, or fails when there is none. */
    public <T> Observable<CacheResult<T>> load(String key, Type type) {
        return Observable.create(emitter -> {
            CacheResult<T> r = get(key, type);
            if (r == null) throw new NullPointerException("no cache for " + key);
            emitter.onNext(r);
            emitter.onComplete();
        });
    }

    public <T> Observable<Boolean> save(String key, T value) {
        return Observable.fromCallable(() -> put(key, value));
    }

    public synchronized <T> CacheResult<T> get(String key, Type type) throws IOException {
        CacheResult<byte[]> raw = memory.get(key);
        ResultFrom from = ResultFrom.Memory;
        if (raw == null) {
            File f = file(key);
            if (!f.exists()) return null;
            raw = new CacheResult<>(ResultFrom.Disk, Files.readAllBytes(f.toPath()), f.lastModified());
            memory.put(key, raw);
            from = ResultFrom.Disk;
        }
        T data = converter.load(new ByteArrayInputStream(raw.data), type);
        return data == null ? null : new CacheResult<>(from, data, raw.timestamp);
    }

    public synchronized boolean put(String key, Object value) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            converter.writer(out, value);
            byte[] bytes = out.toByteArray();
            Files.write(file(key).toPath(), bytes);
            memory.put(key, new CacheResult<>(ResultFrom.Disk, bytes, System.currentTimeMillis()));
            trimDisk();
            return true;
        } catch (IOException e) {
            log(e);
            return false;
        }
    }

    private File file(String key) throws IOException {
        return new File(dir, URLEncoder.encode(key, "UTF-8"));
    }

    private void trimDisk() {
        File[] files = dir.listFiles(f -> !f.getName().equals(".version"));
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        // This stub drops cache files oldest-written first, and a read never changes a file's
        // time. The library's disk cache is built on DiskLruCache, which evicts the least recently
        // used entry, and a read counts as a use.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; total > diskMax && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private void log(Exception e) {
        if (debug) e.printStackTrace();
    }

    public static final class Builder {
        private int appVersion;
        private File diskDir;
        private IDiskConverter converter;
        private long diskMax;
        private long memoryMax;
        private boolean debug;

        public Builder appVersion(int v) { appVersion = v; return this; }
        public Builder diskDir(File d) { diskDir = d; return this; }
        public Builder diskConverter(IDiskConverter c) { converter = c; return this; }
        public Builder diskMax(long max) { diskMax = max; return this; }
        public Builder memoryMax(long max) { memoryMax = max; return this; }
        public Builder setDebug(boolean d) { debug = d; return this; }
        public RxCache build() { return new RxCache(this); }
    }
}
