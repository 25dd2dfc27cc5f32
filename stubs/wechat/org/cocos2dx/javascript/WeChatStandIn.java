/*
 * Installs com.tencent.mm with the signature the SDK expects, read by reflection, and picks out
 * activity intents sent to that package.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Stand-in for the WeChat app, which can't be had here: package com.tencent.mm in Robolectric's
 * package manager, signed with the signature that the OpenSDK checks, so that the SDK's
 * registration broadcast and requests go out to it.
 */
public class WeChatStandIn {
    public static final String PACKAGE = "com.tencent.mm";

    public static void install() throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The next request that reached WeChat as an activity intent, or null. */
    public static Intent nextRequest() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                return intent;
            }
        }
        return null;
    }
}
