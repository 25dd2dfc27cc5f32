/*
 * Wraps the WeChat open SDK for login: the lazily created single instance registers the app with
 * WeChat when constructed, using the context held by SDKWrapper, and login then sends an
 * authorization request through that registered API object.
 */
package org.cocos2dx.javascript.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.Log;

import org.cocos2dx.javascript.SDKWrapper;

/**
 * WeChat Communications Utils
 */
public class WXUtils {
    private static WXUtils mInstance;

    public static WXUtils getInstance() {
        if (mInstance == null) {
            mInstance = new WXUtils();
        }
        return mInstance;
    }

    private static String TAG = WXUtils.class.getCanonicalName();
    private IWXAPI api;

    /**
     * Construction needs SDKWrapper to already hold a context, since both the registration and the
     * broadcast receiver use it.
     */
    public WXUtils() {
        regToWx();
    }

    private Context getContext() {
        return SDKWrapper.getInstance().getContext();
    }

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private void regToWx() {
        api = WXAPIFactory.createWXAPI(getContext(), APP_ID, true);
        api.registerApp(APP_ID);

        // Re-registers the app whenever WeChat broadcasts its refresh action, keeping the API
        // registration current.
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(APP_ID);

            }
        },new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

    }

    public void login(){
        Log.d(TAG, "*********** login"  );
        SendAuth.Req req = new SendAuth.Req();
        // Asks for user-info scope; the state value comes back with WeChat's response, letting it
        // be matched to this request.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }
}
