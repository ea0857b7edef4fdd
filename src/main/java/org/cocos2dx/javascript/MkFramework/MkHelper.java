package org.cocos2dx.javascript.MkFramework;

import android.util.Log;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class MkHelper {

    public static String TAG = "ExampleGame.MkHelper";

    /**
     * Hands the user to the game's script on the GL thread, escaped as
     * WXFactory.nativeWxLoginCallback escapes the code.
     */
    public static void nativeLoginCallback(String user) {
        Log.v(TAG, "nativeLoginCallback");

        final String tmpuser = user == null ? null : user.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("mk.op.loginCallback('" + tmpuser + "')");
            }
        });
    }
}
