/*
 * Wraps one shared Gson, configured once in a static block, behind static helpers that turn
 * objects into JSON and parse JSON back, mostly logging parse failures and returning null instead
 * of throwing. JsonTransform gives callers the same instance and adds a helper that builds the
 * List type itself. Asset files and a stored preference string are read as JSON arrays and turned
 * into lists, using a fresh default Gson or JsonParser rather than the shared instance.
 */
package com.dorritra.framework.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.dorritra.framework.data.CityData;
import com.dorritra.framework.data.Countries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class JsonUtil {
    /**
     * Pattern the shared Gson uses when writing Date fields and tries first when reading them.
     */
    private static final String ISO_DATETIME_FORMAT_SORT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Built once when the class loads and reused by every static helper and by each JsonTransform;
     * one Gson instance can be shared across threads.
     */
    private static Gson gson;
    static {

        // Fields without @Expose are never skipped; @Expose(serialize/deserialize = false) skips one.
        ExclusionStrategy serializationStrategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                Expose fieldAnnotation = f.getAnnotation(Expose.class);
                return fieldAnnotation != null && !fieldAnnotation.serialize();
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }

        };

        // Mirror of the serialization rule, checked only while parsing, so a field can be written
        // but ignored on input, or the reverse.
        ExclusionStrategy deserializationStrategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                Expose fieldAnnotation = f.getAnnotation(Expose.class);
                return fieldAnnotation != null && !fieldAnnotation.deserialize();
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }

        };

        // serializeNulls makes null fields appear as "field": null instead of being dropped; the
        // two strategies apply separately to writing and reading.
        gson = new GsonBuilder()
                .serializeNulls()
                .addSerializationExclusionStrategy(serializationStrategy)
                .addDeserializationExclusionStrategy(deserializationStrategy)
                .setDateFormat(ISO_DATETIME_FORMAT_SORT)
                .create();
    }

    public static JsonTransform with() {
        return new JsonTransform(gson);
    }

    /**
     * Unlike the parsing helpers, the toJson variants catch nothing, so a serialization error
     * reaches the caller.
     */
    public static <T> String toJson(T src) {
        return gson.toJson(src);
    }

    public static <T> String toJsonNoStrict(T src) {
        return gson.toJson(src);
    }

    public static String toJson(Map<String, ?> src) {
        return gson.toJson(src);
    }

    public static <T> String toJson(List<T> src) {
        return gson.toJson(src);
    }

    /**
     * Gives null both for malformed text and for JSON whose top level is not an object, such as an
     * array; the failure is only logged.
     */
    public static JsonObject fromJson(String json) {
        JsonObject rv = null;
        try {
            rv = gson.fromJson(json, JsonObject.class);
        } catch (Exception e) {
            LogUtils.e("json can not convert to " + JsonObject.class.getName(), e);
        }

        return rv;
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        T ret = null;
        try {
            ret = gson.fromJson(json, clazz);
        } catch (Exception e) {
            LogUtils.e("json can not convert to " + clazz.getName(), e, " | ", json);
        }

        return ret;
    }

    /**
     * Same parse as fromJson(String, Class); the only difference is that the raw JSON is left out
     * of the log line.
     */
    public static <T> T fromJsonNoStrict(String json, Class<T> clazz) {
        T ret = null;
        try {
            ret = gson.fromJson(json, clazz);
        } catch (Exception e) {
            LogUtils.e("json can not convert to " + clazz.getName(), e);
        }

        return ret;
    }

    /**
     * Takes a full Type, e.g. one from TypeToken, so generic targets such as Map<String, User>
     * keep their element types; the result is cast unchecked to T.
     */
    public static <T> T fromJson(String json, Type t) {
        T ret = null;
        try {
            ret = gson.fromJson(json, t);
        } catch (Exception e) {
            LogUtils.e("json can not convert to " + t.toString(), e);
        }

        return ret;
    }

    public static <T> T fromJson(JsonElement jsonElement, Class<T> clazz) {
        T ret = null;
        try {
            ret = gson.fromJson(jsonElement, clazz);
        } catch (Exception e) {
            LogUtils.e("json can not convert to " + clazz.getName(), e);
        }

        return ret;
    }

    /**
     * No try block here: one element that cannot become clazz throws out of the method and no
     * partial list is returned. An empty array gives an empty list.
     */
    public static <T> List<T> fromJsonToList(JsonArray jsonArray, Class<T> clazz) {
        List<T> list = new ArrayList<>();

        int len = jsonArray.size();
        for (int index = 0; index < len; index++) {
            list.add(gson.fromJson(jsonArray.get(index), clazz));
        }

        return list;
    }

    /**
     * t must already describe the whole list type, unlike JsonTransform.fromJsonToList, which
     * takes only the element type.
     */
    public static <T> List<T> fromJsonToList(String json, Type t) {
        List<T> ret = null;
        try {
            ret = gson.fromJson(json, t);
        } catch (Exception e) {
            LogUtils.e("json can not convert to " + t.getClass().getName(), e);
        }

        return ret;
    }

    public static <T> T fromJson(JsonReader reader, Type t) {
        T ret = null;
        try {
            ret = gson.fromJson(reader, t);
        } catch (Exception e) {
            LogUtils.e("json can not convert to " + t.getClass().getName(), e);
        }

        return ret;
    }

    public static class JsonTransform {
        private Gson gson;

        private JsonTransform(Gson gson) {
            this.gson = gson;
        }

        public <T> List<T> fromJsonToList(String json, Type t) {
            List<T> ret = null;
            try {
                // Wraps the element type into List<t>: passing User.class yields List<User>, which
                // Gson fills with User objects instead of generic maps.
                Type type = TypeToken.getParameterized(List.class, t).getType();
                ret = gson.fromJson(json, type);
            } catch (Exception e) {
                LogUtils.e("json can not convert to " + t.getClass().getName(), e);
            }

            return ret;
        }

        public JsonObject fromJson(String json) {
            JsonObject ret = null;
            try {
                ret = gson.fromJson(json, JsonObject.class);
            } catch (Exception e) {
                LogUtils.e("json can not convert to " + JsonObject.class.getName(), e);
            }

            return ret;
        }

        public <T> T fromJson(JsonElement jsonElement, Class<T> clazz) {
            T ret = null;
            try {
                ret = gson.fromJson(jsonElement, clazz);
            } catch (Exception e) {
                LogUtils.e("json can not convert to " + clazz.getName(), e);
            }

            return ret;
        }

        public <T> T fromJson(String json, Type t) {
            T ret = null;
            try {
                ret = gson.fromJson(json, t);
            } catch (Exception e) {
                LogUtils.e("json can not convert to " + t.getClass(), e);
            }

            return ret;
        }

        public <T> T fromJson(String json, Class<T> clazz) {
            T ret = null;
            try {
                ret = gson.fromJson(json, clazz);
            } catch (Exception e) {
                LogUtils.e("json can not convert to " + clazz.getName(), e, " | ", json);
            }

            return ret;
        }

        public <T> String toJson(T src) {
            return gson.toJson(src);
        }

        /**
         * Produces a JsonElement tree under the same settings, so a caller can edit the tree
         * before writing it out.
         */
        public JsonElement toJsonTree(Object src) {
            return gson.toJsonTree(src);
        }

    }

    /**
     * 从assets文件夹读取json文件
     */
    public static String getJson(Context context, String fileName) {
        // Lines are appended without their line breaks, so a file holding "[1," and "2]" comes
        // back as "[1,2]". A missing asset or read error is only printed, and the text read so far
        // is returned, empty if nothing was read.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            BufferedReader bf = new BufferedReader(
                    new InputStreamReader(assetManager.open(fileName)));
            String line;
            try {
                while ((line = bf.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } finally {
                bf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public static ArrayList<CityData> getFileToCitys(Context context, String fileName) {
        String json = getJson(context, fileName);
        return getCitys(json);
    }

    public static ArrayList<Countries> getFileToInternational(Context context, String fileName) {
        String json = getJson(context, fileName);
        return getCountries(json);
    }

    public static ArrayList<CityData> getCitys(String string) {
        ArrayList<CityData> cityData = new ArrayList<>();
        if (TextUtils.isEmpty(string)) {
            return cityData;
        }
        try {
            JSONArray ja = new JSONArray(string);
            Gson gson = new Gson();
            for (int i = 0; i < ja.length(); i++) {
                // optJSONObject gives null for an element that is not an object, and toString then
                // throws; the catch ends the loop, keeping only items parsed before it, e.g.
                // [{..},{..},5,{..}] yields two items.
                CityData agent = gson.fromJson(ja.optJSONObject(i).toString(), CityData.class);
                cityData.add(agent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cityData;
    }

    public static ArrayList<Countries> getCountries(String string) {
        ArrayList<Countries> cityData = new ArrayList<>();
        if (TextUtils.isEmpty(string)) {
            return cityData;
        }
        try {
            JSONArray ja = new JSONArray(string);
            Gson gson = new Gson();
            for (int i = 0; i < ja.length(); i++) {
                Countries agent = gson.fromJson(ja.optJSONObject(i).toString(), Countries.class);
                cityData.add(agent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cityData;
    }

    /**
     * 从本地存储取出json字符串，转为字符串List集合
     */
    public static List<String> getArrStrFromSP(Context activity, final String key) {
        // Reads the stored string for key from ShareParamUtils and expects a JSON array of
        // strings.
        String keystring = ShareParamUtils.getString(key);
        List<String> keysList = new ArrayList<>();
        if (!TextUtils.isEmpty(keystring)) {
            try {
                // E.g. ["a","b"] yields [a, b]; a non-array value or an object element makes
                // getAsJsonArray or getAsString throw, and the list keeps only strings added
                // before the failure.
                JsonArray jsonArray = new JsonParser().parse(keystring).getAsJsonArray();
                for (JsonElement bean : jsonArray) {
                    keysList.add(bean.getAsString());
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }

        return keysList;
    }
}
