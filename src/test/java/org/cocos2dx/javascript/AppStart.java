/*
 * Runs the app on Robolectric as a demo. It installs a signed WeChat package, then starts
 * AppActivity. It creates and prints a device ID, then sends a WeChat login and prints the scope
 * and state that the request carried.
 */
package org.cocos2dx.javascript;

import android.content.Intent;

import org.cocos2dx.javascript.utils.DeviceUtils;
import org.cocos2dx.javascript.utils.WXUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays Android and starts AppActivity, then this class makes the calls
 * that the game's scripts make. Run by the README's start command, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // This comes first so that the SDK finds a signed WeChat package when WXUtils registers
        // and logs in.
        WeChatStandIn.install();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        DeviceUtils.createDeviceId(activity);
        System.out.println("device ID: " + DeviceUtils.getDeviceId(activity));

        WXUtils.getInstance().login();
        Intent request = WeChatStandIn.nextRequest();
        System.out.println("WeChat received login: scope " + request.getStringExtra("_wxapi_sendauth_req_scope")
                + ", state " + request.getStringExtra("_wxapi_sendauth_req_state"));
    }
}
