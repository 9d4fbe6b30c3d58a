/*
 * Watches the call state and, when a number that maps to a stored person rings, floats a draggable
 * button naming that person over other apps. The overlay's WindowManager and params are kept in
 * fields so the touch listener can move the window and the idle state can remove it. A non-null
 * windowManager marks that an overlay is showing.
 */
package com.qt.qtmc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.qt.qtmc.db.DBHelper;

import java.util.Map;

public class TelListener extends PhoneStateListener{
	WindowManager.LayoutParams params;
	private Button floatButton;
	private WindowManager windowManager;
	private Context context;
	private DBHelper dbHelper;
	public TelListener(Context context) {
		super();
		this.context=context;
		dbHelper =new DBHelper(this.context);
	}
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		Log.d("来电", incomingNumber+"&");
		// Looked up on every state change; only the ringing branch reads the map, using its "name"
		// entry.
		Map<String,String> map = dbHelper.getPersonByPhone(incomingNumber);
		// Numbers with no matching person are ignored while ringing, so no overlay is added for
		// them.
		if(map==null && state==TelephonyManager.CALL_STATE_RINGING) return;
		switch(state){
		case TelephonyManager.CALL_STATE_RINGING:
			
		   windowManager = (WindowManager)context
		   .getApplicationContext().getSystemService(
		   Context.WINDOW_SERVICE);
		   params = new WindowManager.LayoutParams();
		   //设置window type
		   params.type = WindowManager.LayoutParams.TYPE_PHONE; 
		   // Lets touches outside the small window reach whatever is underneath, and keeps the
		   // window from taking key focus.
		   params.flags =WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL 
		     | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; //设置Window flag
		 
		   params.width = WindowManager.LayoutParams.WRAP_CONTENT;     
		   params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		   params.format = PixelFormat.RGBA_8888;   //设置图片格式，效果为背景透明
		 
		   //Button  使按钮初始化bUtton
		   floatButton = new Button(context);
		   floatButton.setText("青藤:"+map.get("name")+"来电\n");
		   // temp stores where inside the button the finger went down. Each move places the window
		   // at the raw touch point minus that offset, so the same spot of the button stays under
		   // the finger. Example: down at (20,10) in the button, then the finger at raw (300,500),
		   // gives params.x 280 and params.y 490.
		   floatButton.setOnTouchListener(new View.OnTouchListener(){ 
				   int[] temp = new int[2];
				   public boolean onTouch(View v, MotionEvent event) {		
					   final int x = (int) event.getRawX();    
					    final int y = (int) event.getRawY();    
					    int eventaction = event.getAction();  
					    Log.e("testButtonMove", "OnTouchAction:" + eventaction);  
					    switch (event.getAction()) {   
					    case MotionEvent.ACTION_DOWN:  
					     temp[0] = (int) event.getX();    
					     temp[1] = (int) event.getY();  
					     v.postInvalidate();  
					     break;   
					    case MotionEvent.ACTION_MOVE:    
					     int left = x - temp[0];    
					     int top = y - temp[1];  
					     params.x = left;  
					     params.y = top;  
					     windowManager.updateViewLayout(v, params);  
					   break;  
					   default:  
					     break;   
					   }   
					    return true;   
					   }      
				  });   
		 
		   /*
		     * setOnTouchListener():按键拖动事件，系统提供的接口
		     */
		 // 添加悬浮按钮
		   windowManager.addView(floatButton, params);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// Only the ringing branch sets windowManager, so idle with no overlay does nothing,
			// and clearing it makes a repeated idle skip the removal.
			if(windowManager!=null) {
				// 移除悬浮窗口
				windowManager.removeView(floatButton);	
				windowManager = null;
			}
			break;
		}
	}
}
