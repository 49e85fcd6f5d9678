// Stand-in for the ad service, which is not rebuilt here: its banner and pop ad are plain
// placeholders that show, and no ad is fetched.
package cn.waps;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppConnect {
    private static AppConnect instance;
    private boolean adInfo;
    private Dialog popAd;

    public static AppConnect getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnect();
        }
        return instance;
    }

    public void initAdInfo() {
        adInfo = true;
    }

    public void initPopAd(Context context) {
        popAd = new Dialog(context);
        popAd.setContentView(placeholder(context));
    }

    /** Fills the layout with a banner; no ad shows before initAdInfo. */
    public void showBannerAd(Context context, LinearLayout layout) {
        if (adInfo) {
            layout.addView(placeholder(context));
        }
    }

    /** Shows the pop ad that initPopAd made; no ad shows before initAdInfo. */
    public void showPopAd(Context context) {
        if (adInfo && popAd != null) {
            popAd.show();
        }
    }

    /** The pop ad that initPopAd made, or null before it. */
    public Dialog getPopAdDialog() {
        return popAd;
    }

    /** Takes the pop ad down and frees the service; getInstance makes a new one. */
    public void close() {
        if (popAd != null) {
            popAd.dismiss();
        }
        instance = null;
    }

    private static TextView placeholder(Context context) {
        TextView ad = new TextView(context);
        ad.setText("AD");
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.YELLOW);
        return ad;
    }
}
