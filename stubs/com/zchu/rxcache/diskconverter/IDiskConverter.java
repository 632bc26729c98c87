// Stand-in for com.zchu:rxcache IDiskConverter: turns cached values into bytes and back.
package com.zchu.rxcache.diskconverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

public interface IDiskConverter {
    <T> T load(InputStream source, Type type) throws IOException;

    void writer(OutputStream sink, Object data) throws IOException;
}
