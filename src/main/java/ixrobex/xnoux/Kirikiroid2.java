/*
 * Hosts the engine activity and lays a bottom-aligned banner ad container over its content, then
 * shows, hides or moves ads in response to message codes. onCreate prepares AppConnect's ad info
 * and pop-up ad and adds bannerLayout, so it must run before showBannerAd or handleMessage touch
 * that field. In handleMessage, 0x10001 shows or dismisses the pop-up, 0x10002 toggles the banner,
 * and 0x10003 shows the banner at the position in arg1/arg2. onDestroy closes the AppConnect
 * instance.
 */
package ixrobex.xnoux;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.waps.AppConnect;

import org.tvp.kirikiri2.KR2Activity;

public class Kirikiroid2 extends KR2Activity{
    public LinearLayout bannerLayout = null;   //广告布局

    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        // The pop-up ad prepared here is the one that handleMessage later shows or dismisses for
        // code 0x10001.
        AppConnect.getInstance(this).initAdInfo();                          //初始化广告信息
        AppConnect.getInstance(this).initPopAd(this);          			    //初始化弹窗广告
         //-------------------------实例主窗口布局开始-------------------------
         
                 //定义并实例化主要容器
                 LinearLayout mainLayout = new LinearLayout(this);
         		mainLayout.setGravity(Gravity.LEFT | Gravity.BOTTOM);            //容器组位置（左下）
         		mainLayout.setBackgroundColor(0x00FFFFFF);                     //容器背景色（透明白）
         		
         		LinearLayout.LayoutParams content = new LinearLayout.LayoutParams(
         				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
         		);
         		
                         //定义并实例化内容容器
                         LinearLayout contentLayout = new LinearLayout(this);
                 		contentLayout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                 		
                 		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                 				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
                 		);
                         
         		// This is the field that showBannerAd and handleMessage use, so both would hit
         		// null if called before onCreate.
         		bannerLayout = new LinearLayout(this);   //广告布局
         		bannerLayout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
         		
         		// The width wraps the ad and the height fills the parent, and the rule pins the
         		// container to the parent's bottom edge.
         		RelativeLayout.LayoutParams adsLayoutParams = new RelativeLayout.LayoutParams           //广告布局属性
         				(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
         		adsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
         		
         	   //------------------------实例主窗口广告栏开始-------------------------
         			
         		AppConnect.getInstance(this).showBannerAd(this, bannerLayout);					//显示广告栏
         		
         		// addContentView adds the banner beside the content set by the superclass, so it
         		// sits over the engine view instead of replacing it.
         		addContentView(bannerLayout, adsLayoutParams);
         		
        		//------------------------实例主窗口广告栏结束-------------------------
        		
    }
    
    
	@Override
	public int get_res_sd_operate_step() {
		// Hands the superclass the drawable resource id for the storage-operation steps image.
		return R.drawable.sd_operate_step;
	}    

	@Override
    public void onDestroy() {
		AppConnect.getInstance(this).close();// 记得在onDestroy中调用close()关闭资源
		super.onDestroy();
	}
	public void showBannerAd(boolean flag) {
		// INVISIBLE keeps the view in layout, so its width and height stay available to the move
		// case below.
		bannerLayout.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
	}
	//处理各种消息
			@Override
			public void handleMessage(Message msg) {
				// For codes 0x10001 and 0x10002, a nonzero arg1 means show and zero means hide.
				if (msg.what == 0x10001) {
					// 显示广告
					if (msg.arg1 != 0) {
						AppConnect.getInstance(this).showPopAd(this);
						Dialog dialog =AppConnect.getInstance(this).getPopAdDialog();
						if(dialog!=null&&dialog.isShowing()){
							
						}
						
					} else {
						// 关闭广告
						 Dialog dialog = AppConnect.getInstance(this).getPopAdDialog();
					        // The dialog may be null or already hidden, so it is dismissed only
					        // while showing.
					        if (dialog != null && dialog.isShowing())
					        	dialog.dismiss();
					}
				} else if (msg.what == 0x10002) {
					// 显示广告
					if (msg.arg1 != 0) {
						showBannerAd(true);
					} else {
						// 关闭广告
						showBannerAd(false);
						
					}
				} else if (msg.what == 0x10003) {
					// 显示广告并移动到指定位置
					
						showBannerAd(true);
						// The size is read before moving because setLeft and setTop change the
						// width and height. For example, 320x50 with arg1=100 and arg2=600 gives
						// left 100, right 420, top 600 and bottom 650.
						int tempHeight=bannerLayout.getHeight();
						int tempWidth=bannerLayout.getWidth();
						bannerLayout.setLeft(msg.arg1);
						bannerLayout.setRight(msg.arg1+tempWidth);
						bannerLayout.setTop(msg.arg2);
						bannerLayout.setBottom(msg.arg2+tempHeight);
					
				}
				
			}
}
