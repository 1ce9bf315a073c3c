package com.pelnotec.xinstall.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the store's install referrer service, a host program that can't be had here: it
 * answers the referrer library with the referrer it was given. register() installs the store's
 * package and service in Robolectric, so that the library binds to this stand-in.
 */
public final class StoreReferrerService extends IGetInstallReferrerService.Stub {

    private static final String STORE = "com.android.vending";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private final String referrer;

    public StoreReferrerService(String referrer) {
        this.referrer = referrer;
    }

    @Override
    public Bundle c(Bundle request) {
        long now = System.currentTimeMillis() / 1000;
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        answer.putLong("referrer_click_timestamp_seconds", now);
        answer.putLong("install_begin_timestamp_seconds", now);
        return answer;
    }

    public static void register(Application application, String referrer) {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.setLongVersionCode(80837300);
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = STORE;
        shadowOf(application.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(application.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(service), service, new StoreReferrerService(referrer));
    }
}
