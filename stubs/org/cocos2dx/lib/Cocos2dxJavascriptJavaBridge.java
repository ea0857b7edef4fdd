// Stand-in for the Cocos2d-x engine's JavaScript bridge (served by no registry; the engine is not
// rebuilt). There is no script engine here: the script is logged, so a run can read what the game's
// script would have received.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
        return 0;
    }
}
