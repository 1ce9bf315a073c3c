/*
 * Wraps SharedPreferences for the signed-in user's profile and token, stored under string keys in
 * a named preferences file. Writers take the file name from the caller, but readSharedPreferences
 * and readMasterPhone read only "UserInfo", so data written to any other file is invisible to
 * them. Every write uses apply, which updates the in-memory preferences at once and saves to disk
 * in the background. getInstance shares one instance, while the public constructor can still
 * create separate ones.
 */
package com.galtario.flutterkymzz3.subsidiary;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MySharedPre {
    private static volatile MySharedPre mMySharedPre;
    private Context mContext;

    public MySharedPre(Context context){
        mContext = context;
    }

    /**
     * Double-checked locking on a volatile field builds the instance once. The Context from that
     * first call is kept, and every later argument is ignored, so a short-lived activity passed
     * first would stay referenced.
     */
    public static MySharedPre getInstance(Context context){
        if (mMySharedPre == null){
            synchronized (MySharedPre.class){
                if (mMySharedPre == null){
                    mMySharedPre = new MySharedPre(context);
                }
            }
        }
        return mMySharedPre;
    }
    public Map readSharedPreferences(){
        SharedPreferences prefs = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Returns a raw map of twelve keys. A missing key reads as an empty string, so an absent
        // user and blank fields look the same. The token comes back in the packed form written by
        // writeSharedPreferences.
        Map userMap = new HashMap();
        userMap.put("id", prefs.getString("id", ""));
        userMap.put("phone", prefs.getString("phone", ""));
        userMap.put("token", prefs.getString("token", ""));
        userMap.put("expireTime", prefs.getString("expireTime", ""));
        userMap.put("position", prefs.getString("position", ""));
        userMap.put("masterId", prefs.getString("masterId", ""));
        userMap.put("imgUrl", prefs.getString("imgUrl", ""));
        userMap.put("phoneBrand", prefs.getString("phoneBrand", ""));
        userMap.put("phoneModel", prefs.getString("phoneModel", ""));
        userMap.put("isValid", prefs.getString("isValid", ""));
        userMap.put("nickName", prefs.getString("nickName", ""));
        userMap.put("company", prefs.getString("company", ""));
        return  userMap;
    }
    public void writeSharedPreferences(String file, String id, String phone, String token, String expireTime,String position,String masterId,String imgUrl,String phoneBrand,String phoneModel,String isValid,String nickName,String company) {
        SharedPreferences.Editor edit = mContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        edit.putString("id", id);
        edit.putString("phone", phone);
        // The token is stored packed together with id and phone, whereas setToken stores its value
        // unchanged.
        edit.putString("token", tokenPackage(id, phone, token));
        edit.putString("expireTime", expireTime);
        edit.putString("position", position);
        edit.putString("masterId", masterId);
        edit.putString("imgUrl", imgUrl);
        edit.putString("phoneBrand", phoneBrand);
        edit.putString("phoneModel", phoneModel);
        edit.putString("isValid", isValid);
        edit.putString("nickName", nickName);
        edit.putString("company", company);
        edit.apply();
    }
    public void clearSharedPreferences(String file) {
        SharedPreferences.Editor edit = mContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        // Removes every key in that file, including masterPhone and anything added through
        // addNewKey.
        edit.clear();
        edit.apply();
    }
    public void deleteSharedPreferencesByKey(String file,String key) {
        SharedPreferences.Editor edit = mContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        edit.remove(key);
        edit.apply();
    }
    public void modifyValueByKey(String file,String key, String value) {
        SharedPreferences.Editor edit = mContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.apply();
    }
    /**
     * Behaves exactly like modifyValueByKey, because putString both overwrites an existing key and
     * creates a new one.
     */
    public void addNewKey(String file,String key, String value) {
        SharedPreferences.Editor edit = mContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.apply();
    }
    private String tokenPackage(String id, String phone, String token) {
        // Joins the parts with '|'. For example, id "7", phone "555" and token "abc" give
        // "7|555|abc". A null part becomes the text "null".
        return id + "|" + phone + "|" + token;
    }

    public void writeMasterPhone(String file,String value) {
        // readMasterPhone looks only in "UserInfo", so the value is read back only when file is
        // "UserInfo".
        SharedPreferences.Editor edit = mContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        edit.putString("masterPhone", value);
        edit.apply();
    }
    public String readMasterPhone() {
        SharedPreferences prefs = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return  prefs.getString("masterPhone", "");
    }
    public void setToken(String file,String value) {
        SharedPreferences.Editor edit = mContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        edit.putString("token", value);
        edit.apply();
    }
}
