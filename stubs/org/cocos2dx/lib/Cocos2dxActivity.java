// Stand-in for the Cocos2d-x engine's activity base, which no registry serves: a plain Activity that
// keeps itself as the context the script-bridge handlers reach through getContext(). No engine runs.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
