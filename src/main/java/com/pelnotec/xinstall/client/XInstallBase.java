/*
 * Holds the state shared by the install client: context, app key, app config, cached server
 * config, preference storage, executor and the device, app and install-id helpers. buildUrl and
 * getParams both use appKey, which the constructor leaves null, so setAppKey must be called before
 * them. getParams builds the device part of the request once and refreshes the install id on every
 * call. saveConfig merges a server response into the cached config, persists it and keeps the
 * install id store in step.
 */
package com.pelnotec.xinstall.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelnotec.xinstall.core.config.ConfigData;
import com.pelnotec.xinstall.core.net.ServerConfig;
import com.pelnotec.xinstall.core.store.InstallIdStore;
import com.pelnotec.xinstall.core.util.AppInfo;
import com.pelnotec.xinstall.core.util.DeviceInfo;
import com.pelnotec.xinstall.core.util.ThreadPools;

import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

public class XInstallBase {

    protected Context context;

    protected String appKey;

    protected AppConfig config;

    /**
     * saveConfig calls update and refresh on this object and never reassigns the field.
     */
    protected ConfigData cachedConfig;

    protected ConfigStore storage;

    protected ThreadPoolExecutor executor;

    protected DeviceInfo deviceInfo;

    protected AppInfo appInfo;

    protected InstallIdStore installIdStore;


    /**
     * 创建 XInstallBase 对象
     */
    public XInstallBase(Context context, AppConfig config, ConfigData cachedConfig, ConfigStore storage) {
        this.context = context;
        this.config = config;
        this.cachedConfig = cachedConfig;
        this.storage = storage;

        // The helpers come from getInstance factories; appKey is not set here and stays null until
        // setAppKey is called.
        executor = ThreadPools.getExecutor();
        deviceInfo = DeviceInfo.getInstance(context);
        appInfo = AppInfo.getInstance(context);
        installIdStore = InstallIdStore.getInstance(context);
    }

    /**
     * 构造请求链接
     */
    public final String buildUrl(String action) {
        // If appKey is still null, String.format writes the text null into the path.
        return String.format("%s/xinstall/app/android/%s/%s",
                ServerConfig.baseUrl, appKey, action);
    }

    /**
     * 获取请求参数
     */
    public final IdentityHashMap<String, String> getParams() {
        DeviceInfo info = deviceInfo;
        // Device fields are copied into DeviceInfo.params only on the first call and reused
        // afterwards, so later changes to those fields or to extraParams are not picked up.
        if (info.params == null) {
            // IdentityHashMap compares keys by reference. The literal keys here are interned, so
            // repeated puts of installId and isx replace their old entries, while an extraParams
            // key that is equal in content but a different String object stays a separate entry.
            info.params = new IdentityHashMap<>();
            info.params.put("os", "Android");
            info.params.put("brand", info.brand);
            info.params.put("model", info.model);
            info.params.put("pkg", info.packageName);
            info.params.put("version", info.versionName);
            info.params.put("deviceId", info.deviceId);
            info.params.put("serialNumber", info.serialNumber);
            info.params.put("androidId", info.androidId);
            info.params.put("macAddress", info.macAddress);
            info.params.put("certFinger", info.getCertFinger());
            info.params.put("width", String.valueOf(info.width));
            info.params.put("height", String.valueOf(info.height));
            info.params.put("versionCode", String.valueOf(info.versionCode));
            info.params.put("apiVersion", "1.0.4");
            info.params.put("buildId", info.buildId);
            info.params.put("buildDisplay", info.buildDisplay);
            info.params.putAll(info.extraParams);
        }
        IdentityHashMap<String, String> params = info.params;

        // The store is read only when the cached config has no install id. Otherwise the cached
        // id is sent, and "isx" is "true" whenever the sent id is null or blank.
        String installId = TextUtils.isEmpty(cachedConfig.installId) ? installIdStore.getInstallId(appKey) : cachedConfig.installId;
        params.put("installId", installId);
        params.put("isx", installId == null || installId.trim().isEmpty() ? "true" : "false");
        // The same map object is returned on every call, so a caller that changes it also changes
        // the cached params.
        return params;
    }

    public final Context getContext() {
        return context;
    }

    public final void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public final AppConfig getConfig() {
        return config;
    }

    /**
     * 保存配置
     */
    public final void saveConfig(String config) {
        // Null or empty input does nothing.
        if (!TextUtils.isEmpty(config)) {
            ConfigData data = ConfigData.parse(config);

            ConfigData current = this.cachedConfig;
            boolean same = false;
            // The configs count as the same only when the class and every listed field match; a
            // difference in any of them, installId included, triggers the update.
            if (current == data) {
                same = true;
            } else if (current.getClass() == data.getClass()
                    && Objects.equals(current.appId, data.appId)
                    && Objects.equals(current.channelCode, data.channelCode)
                    && Objects.equals(current.installData, data.installData)
                    && Objects.equals(current.wakeUpData, data.wakeUpData)
                    && Objects.equals(current.extraData, data.extraData)) {
                same = Objects.equals(current.installId, data.installId);
            }

            if (!same) {
                // Merges, persists under config_data and then refreshes. apply writes to disk
                // asynchronously, and any exception while saving is ignored, so the in-memory
                // update stands either way.
                this.cachedConfig.update(data);
                try {
                    SharedPreferences.Editor editor = storage.preferences.edit();
                    editor.putString("config_data", cachedConfig.toString());
                    editor.apply();
                } catch (Exception ignored) {
                }

                cachedConfig.refresh();
            }
            // Runs even when nothing changed, so every save brings the install id store back in
            // line with the cached id.
            if (!TextUtils.isEmpty(cachedConfig.installId)) {
                String installId = cachedConfig.installId;
                String storedId = installIdStore.getInstallId(appKey);
                // Saves only when the store has no id for appKey or holds a different one.
                if (storedId == null || !storedId.equals(installId)) {
                    installIdStore.store.save(appKey, installId);
                }
            }
        }
    }

    public final ConfigData getCachedConfig() {
        return cachedConfig;
    }

    public final String getAppKey() {
        return appKey;
    }

    public final ConfigStore getStorage() {
        return storage;
    }

    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public final AppInfo getAppInfo() {
        return appInfo;
    }

}
