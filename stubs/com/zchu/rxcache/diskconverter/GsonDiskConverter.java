// Stand-in for com.zchu:rxcache GsonDiskConverter: cached values as JSON through Gson.
package com.zchu.rxcache.diskconverter;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public class GsonDiskConverter implements IDiskConverter {
    private final Gson gson = new Gson();

    @Override
    public <T> T load(InputStream source, Type type) {
        return gson.fromJson(new InputStreamReader(source, StandardCharsets.UTF_8), type);
    }

    @Override
    public void writer(OutputStream sink, Object data) throws IOException {
        Writer w = new OutputStreamWriter(sink, StandardCharsets.UTF_8);
        gson.toJson(data, w);
        w.flush();
    }
}
