// Stand-in for Tencent's QQ SDK (served by no registry; a sign-in service is not rebuilt).
// login signs in at once: it issues an openid, completes the listener with it and keeps the
// session valid from then on.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private String openId;

    /**
     * The arguments are ignored here; the SDK ties the instance to appId.
     */
    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return openId != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        try {
            listener.onComplete(new JSONObject().put("openid", openId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }
}
