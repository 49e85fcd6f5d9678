// Stand-in for the game engine's activity, which is not rebuilt here: it shows a plain black view
// where the engine would draw, and takes the engine's messages in handleMessage.
package org.tvp.kirikiri2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

public abstract class KR2Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View engine = new View(this);
        engine.setBackgroundColor(Color.BLACK);
        setContentView(engine);
    }

    /** The id of the image the engine shows to explain the SD-card step. */
    public abstract int get_res_sd_operate_step();

    /** Messages the engine sends to the app. */
    public void handleMessage(Message msg) {
    }
}
