/*
 * Hands a signed-in user from Java to the game's script: the text is escaped for a single-quoted
 * JS literal and the call is queued on the shared activity's GL thread.
 */
package org.cocos2dx.javascript.MkFramework;

import android.util.Log;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class MkHelper {

    public static String TAG = "ExampleGame.MkHelper";

    /**
     * Escapes text for a JS single-quoted string; backslashes first, so the backslashes added for
     * quotes and newlines are not doubled. null stays null.
     */
    public static String escapeForJs(String text) {
        return text == null ? null : text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Hands the user to the game's script on the GL thread, escaped for a JS string.
     */
    public static void nativeLoginCallback(String user) {
        Log.v(TAG, "nativeLoginCallback");

        // Escaped on the calling thread. For a'b the script gets mk.op.loginCallback('a\'b'), and
        // a null user arrives as the text null.
        final String escapedUser = escapeForJs(user);
        // Throws if AppActivity has not been created, since getInstance is null then.
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("mk.op.loginCallback('" + escapedUser + "')");
            }
        });
    }
}
