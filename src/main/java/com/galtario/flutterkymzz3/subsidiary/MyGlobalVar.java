/*
 * Keeps app-wide state in static fields that any class may read or assign, with no
 * synchronization, so threads get no ordering guarantee between writes and reads. Also offers
 * helpers for HTTP exchanges: reading a response stream into a JSONObject, building a query string
 * from a map, and parsing a JSON string into a map.
 */
package com.galtario.flutterkymzz3.subsidiary;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGlobalVar {
    public static boolean mIsReInstall = true;// 是否需要重新安装应用
    private static String mHeader = "https://www.vendor.example/";
    public static String mDmKey = ""; // 当前正在使用的模型的key
    public static Context mContext;
    public static String mDir; // 本地文件夹，（数据库、图片保存地址等）
    public static String mType = "five"; // 当前使用的算法（FIVE)
    public static String mThresholdValue = "5.0"; // 当前使用的模型Q值
    public static String mThresholdValue2; // 当前使用的模型R值
    public static String mSize = "1.0"; // 当前使用的模型比例尺
    public static String mPicTestThresholdValue = "4.0"; // 调用拍照测试算法的Q值
    public static String mPicTestThresholdValue2; // 调用拍照测试算法的R值
    public static List<File> mImgList = new ArrayList<File>();

    /*将http响应文本流 转成JSONObject*/
    public static JSONObject convertStreamToJSONObject(InputStream inputStream){
        JSONObject jsonObject = null;
        // Decodes with the platform default charset. Each readLine drops the line terminator, so
        // lines are joined with no separator; JSON tolerates this because newlines there are only
        // whitespace.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        StringBuilder result = new StringBuilder();
        try {
            while((line = bufferedReader.readLine()) != null){
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // A read failure leaves whatever text was read so far. If that text, or an empty body,
            // is not a JSON object, the error is printed and null is returned, so callers must
            // check for null.
            jsonObject = new JSONObject(result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Keys and values are joined as written, with no URL encoding, in the map's own iteration
     * order. For an ordered map {a=1, b=2} the loop builds "a=1&b=2&" and the trailing ampersand
     * is then cut. A null or empty map yields an empty string.
     */
    public static String getUrlParamsByMap(Map<String, Object> map) {
        if (map == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue());
            sb.append("&");
        }
        String s = sb.toString();
        if (s.endsWith("&")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * JSON字符串=>Map<String, Object>
     */
    public static Map<String, Object> jsonStringToMap(String result) {
        Gson gson = new GsonBuilder().create();
        // With Object as the value type, Gson turns JSON numbers into Double, so a value of 5
        // comes back as 5.0.
        return gson.fromJson(result, new TypeToken<Map<String, Object>>() {}.getType());
    }
}
