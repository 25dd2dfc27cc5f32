/*
 * Robolectric tests of WXUtils against a signed WeChat package in the package manager. Creating
 * the singleton registers the app with WeChat by broadcast, and a refresh broadcast triggers one
 * more registration. Login starts a WeChat activity that carries the auth request. Each test
 * clears the static instance first, so registrations are counted from zero.
 */
package org.cocos2dx.javascript.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.WeChatStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WXUtilsTest {
    private Application app;

    @Before
    public void start() throws Exception {
        // WXUtils' instance is a static that outlives the test that made it.
        Field instance = WXUtils.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // This is installed before the activity and before any WXUtils call, so that the SDK finds
        // the package.
        WeChatStandIn.install();
        app = Robolectric.buildActivity(AppActivity.class).setup().get().getApplication();
    }

    private long registrations() {
        // Counts only broadcasts with WeChat's register action, out of everything the app has
        // sent.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(i.getAction()))
                .count();
    }

    @Test
    public void registersOnceAndAgainOnRefresh() {
        assertSame(WXUtils.getInstance(), WXUtils.getInstance());
        assertEquals(1, registrations());

        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Receivers run on the main looper, which must be idled before the second registration
        // shows up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, registrations());
    }

    @Test
    public void loginSendsAuthRequestToWeChat() {
        WXUtils.getInstance().login();
        Intent request = WeChatStandIn.nextRequest();
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        assertEquals("wechat_sdk_demo_test", request.getStringExtra("_wxapi_sendauth_req_state"));
    }
}
