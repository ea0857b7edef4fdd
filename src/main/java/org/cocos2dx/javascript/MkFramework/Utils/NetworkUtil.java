/*
 * Fetches a URL on a fresh background thread and hands the raw body to a Handler as a message, so
 * the reply is read on the handler's own thread.
 */
package org.cocos2dx.javascript.MkFramework.Utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkUtil {

    public static String TAG = "ExampleGame.NetworkUtil";

    /**
     * GETs url off the UI thread and sends handler a message with what, the body under "result".
     * The body's bytes are read one to one (ISO-8859-1); the handler decodes what it needs.
     * A request that fails is logged and sends nothing.
     */
    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the stream on success and failure alike.
                try (InputStream in = new URL(url).openStream()) {
                    Bundle data = new Bundle();
                    // Each byte maps to exactly one char, so a handler can call
                    // getBytes(ISO_8859_1) and decode the original bytes as UTF-8 with nothing
                    // lost.
                    data.putString("result", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                    Message msg = handler.obtainMessage(what);
                    msg.setData(data);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, "request failed: " + e);
                }
            }
        }).start();
    }
}
