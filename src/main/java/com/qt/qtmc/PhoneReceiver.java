/*
 * Shows a caller-info overlay during phone calls. On an outgoing call, or when the phone is
 * ringing, the number is looked up with DBHelper.getPersonByPhone. If a person is found, a
 * draggable button with the name and number is added as a system window. When a later broadcast
 * finds the call state idle, the overlay is removed. The window manager, button, params and drag
 * origin are static because each broadcast gets a new receiver instance.
 */
package com.qt.qtmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.qt.qtmc.db.DBHelper;

import java.util.Map;

public class PhoneReceiver extends BroadcastReceiver {
	private static final String TAG = "PhoneStatReceiver";
	/**
	 * Static so the state survives between broadcasts, each of which uses a fresh instance.
	 */
	private static boolean incomingFlag = false;
	private static String incoming_number = null;
	private static WindowManager wm;
	private static Button tv;
	private static WindowManager.LayoutParams params;
	private DBHelper dbHelper;
	 String phoneNumber = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 如果是去电
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			incomingFlag = false;
			 phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			 Log.i(TAG, "call OUT:" + phoneNumber);

		} else {
			// 非去电即来电
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			 if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
				 incomingFlag = true;
				 phoneNumber = intent.getStringExtra("incoming_number");
				 Log.i(TAG, "RINGING :" + phoneNumber);
			 } else {
				// A non-null wm means an overlay is showing. After removal it is reset so the
				// overlay is not removed twice.
				if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && wm != null) {
					wm.removeView(tv);
					wm = null;
				}
				// Other states, such as off-hook, leave any overlay in place and skip the lookup.
				return;
			}
		}
		//电话查询联系人信息
		dbHelper = new DBHelper(context);
		Log.d("tel", phoneNumber+"");
		Map<String, String> map = dbHelper.getPersonByPhone(phoneNumber);
		if (map != null) {
			
			// Removes an earlier overlay first, so at most one button is on screen.
			if (wm != null) {
				wm.removeView(tv);
			}
			wm = (WindowManager) context.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			params = new WindowManager.LayoutParams();
			// 设置window type
			params.type = WindowManager.LayoutParams.TYPE_PHONE;

			// The overlay does not take focus, and touches outside it pass through to the call
			// screen.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;

			params.format = 1;

			tv = new Button(context);
			tv.setText("云桥:" + map.get("name") + phoneNumber);
			tv.setOnTouchListener(new View.OnTouchListener() {

				int[] temp = new int[2];

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					int x = (int) event.getRawX();
					int y = (int) event.getRawY();
					Log.e("testButtonMove" + params.x, "OnTouchAction:"
							+ params.y);

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: // 捕获手指触摸按下动作
						temp[0] = x;
						// On finger down, the touch point and the window's current position are
						// saved as the drag origin.
						temp[1] = y - v.getTop();
						px = params.x;
						py = params.y;
						break;

					case MotionEvent.ACTION_MOVE: // 捕获手指触摸移动动作
						// New position = start position + finger movement. Example: down at (100,
						// 200) with params at (0, 0) and getTop 0, then a move to (130, 260) puts
						// the window at (30, 60).
						int left = x - temp[0];
						int top = y - temp[1];
						params.x = px + left;
						params.y = py + top;
						wm.updateViewLayout(v, params);//更新控件布局
						break;
					}
					return true;
				}
			});

			wm.addView(tv, params);// 添加该控件到WindowManager中
		}
	}

	// 悬浮窗口原始坐标
	private static int px = 0;
	private static int py = 0;
}
