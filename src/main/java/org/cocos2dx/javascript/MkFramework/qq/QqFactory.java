/*
 * Wraps the Tencent QQ SDK in a lazily created singleton. init stores the activity and creates the
 * Tencent client, and login then starts QQ authorization with that client and logs the returned
 * openid. init must run before login, because login uses both fields that init sets.
 */
package org.cocos2dx.javascript.MkFramework.qq;

import android.app.Activity;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QqFactory {

    private static QqFactory instance ;
    private String TAG = "ExampleGame_QqFactory";
    Tencent mTencent;
    Activity m_activity = null;

    public static QqFactory getInstance(){
        if (instance == null){
            instance = new QqFactory();
        }
        return instance;
    }

    public void init(Activity app){
        m_activity = app;
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", m_activity.getApplication(),"com.example.game.fileprovider");

    }

    public void login() {
        // A new login starts only when the SDK holds no valid session; otherwise the call does
        // nothing.
        if(!mTencent.isSessionValid()) {
            mTencent.login(m_activity, "all", new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    // The SDK hands back the response as an Object, which is cast to JSONObject
                    // before the openid is read.
                    JSONObject jsonObject = (JSONObject) o;
                    Log.v(TAG, "openid=" + jsonObject.optString("openid"));
                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onWarning(int i) {

                }
            });
        }
    }
}
