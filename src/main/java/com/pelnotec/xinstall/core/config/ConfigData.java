package com.pelnotec.xinstall.core.config;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The attribution server's config for this app and device, kept as the JSON text of toString().
 */
public class ConfigData {

    public String appId;

    public String channelCode;

    public String installData;

    public String wakeUpData;

    public String extraData;

    public String installId;

    /**
     * 安装参数：channelCode 与 data，由 refresh() 生成
     */
    public Map<String, String> installParams = new HashMap<>();

    /**
     * 唤醒参数：channelCode 与 data，由 refresh() 生成
     */
    public Map<String, String> wakeUpParams = new HashMap<>();

    /**
     * Reads the JSON that toString() writes. Empty or broken text gives an empty config.
     */
    public static ConfigData parse(String text) {
        ConfigData data = new ConfigData();
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONObject json = new JSONObject(text);
                data.appId = json.optString("appId", null);
                data.channelCode = json.optString("channelCode", null);
                data.installData = json.optString("installData", null);
                data.wakeUpData = json.optString("wakeUpData", null);
                data.extraData = json.optString("extraData", null);
                data.installId = json.optString("installId", null);
            } catch (JSONException ignored) {
            }
        }
        data.refresh();
        return data;
    }

    /**
     * Takes each field that the other config has; the fields it lacks keep their values.
     */
    public void update(ConfigData other) {
        appId = TextUtils.isEmpty(other.appId) ? appId : other.appId;
        channelCode = TextUtils.isEmpty(other.channelCode) ? channelCode : other.channelCode;
        installData = TextUtils.isEmpty(other.installData) ? installData : other.installData;
        wakeUpData = TextUtils.isEmpty(other.wakeUpData) ? wakeUpData : other.wakeUpData;
        extraData = TextUtils.isEmpty(other.extraData) ? extraData : other.extraData;
        installId = TextUtils.isEmpty(other.installId) ? installId : other.installId;
    }

    /**
     * Rebuilds the parameters that the listeners are handed from the fields.
     */
    public void refresh() {
        installParams = params(installData);
        wakeUpParams = params(wakeUpData);
    }

    private Map<String, String> params(String data) {
        Map<String, String> params = new HashMap<>();
        params.put("channelCode", channelCode == null ? "" : channelCode);
        params.put("data", data == null ? "" : data);
        return params;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", appId);
            json.put("channelCode", channelCode);
            json.put("installData", installData);
            json.put("wakeUpData", wakeUpData);
            json.put("extraData", extraData);
            json.put("installId", installId);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
