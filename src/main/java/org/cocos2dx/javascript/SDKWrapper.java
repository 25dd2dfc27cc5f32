/*
 * Lazily created singleton that keeps the Context last passed to init and returns it from
 * getContext. Before any init call, getContext gives null.
 */
package org.cocos2dx.javascript;

import android.content.Context;

/**
 * Holds the context that AppActivity hands on, for the utilities that need one.
 */
public class SDKWrapper {
    private static SDKWrapper mInstance;
    private Context mContext;

    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
