/*
 * Keeps the SDK's process-wide settings in static fields. init stores the application context and
 * credential provider and replaces the instance that getInstance returns, which is null until
 * then. Getters that use the context need init to have run, because appContext is otherwise null.
 * The environment stays PRODUCTION until changed; the user agent and Android ID are looked up on
 * first request and cached.
 */
package com.elvetro.sdk.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.elvetro.sdk.CSSession;
import com.elvetro.sdk.credentialprovider.ElvetroBasicCredentialProvider;

public class SdkConfig {
    private static SdkConfig instance = null;
    private static CSEnvironment environment = CSEnvironment.PRODUCTION;
    private static String userAgent = null;
    private static String androidId = null;
    private static ElvetroBasicCredentialProvider credentialProvider = null;
    private static Context appContext = null;

    private SdkConfig(Context context, ElvetroBasicCredentialProvider provider) {
        appContext = context;
        credentialProvider = provider;
    }

    /**
     * Calling init again replaces the context and provider but keeps the environment and any
     * cached user agent and Android ID.
     */
    public static void init(Context context, ElvetroBasicCredentialProvider provider) {
        instance = new SdkConfig(context, provider);
    }

    public static SdkConfig getInstance() {
        return instance;
    }

    public void setEnvironment(CSEnvironment environment) {
        this.environment = environment;
    }

    public CSEnvironment getEnvironment() {
        return environment;
    }

    /**
     * The user agent is built from the package name, versionName cut to 10 characters,
     * versionCode, OS release and SDK version; "1.2.3-beta-build77" becomes "1.2.3-beta". If the
     * package lookup fails, the placeholder string is cached instead.
     */
    public String getUserAgent() {
        if (userAgent == null) {
            String fixedUserAgent = "?/?-? Android Android/? VendorSDK/0.0.1";
            try {
                PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                fixedUserAgent = String.format("%s/%s-%d Android Android/%s VendorSDK/%s",
                        packageInfo.packageName,
                        packageInfo.versionName.substring(0,Math.min(packageInfo.versionName.length(), 10)),
                        packageInfo.versionCode,
                        Build.VERSION.RELEASE,
                        CSSession.getSDKVersion());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            userAgent  = fixedUserAgent;
        }
        return userAgent;
    }

    public String getAndroidId() {
        // An empty cached value is looked up again, not only a null one.
        if (androidId == null || androidId.isEmpty()) {
            androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public ElvetroBasicCredentialProvider getCredentialProvider() {
        return credentialProvider;
    }

    public String getPackageName() {
        return appContext.getPackageName();
    }

    public Context getContext() {
        return appContext;
    }
}
