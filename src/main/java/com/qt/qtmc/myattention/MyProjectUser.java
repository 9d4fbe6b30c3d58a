/*
 * Shows who belongs to a project or task: one manager, the members and the followers, in a window
 * pushed to the bottom of the screen at full display width. onCreate reads "pid" and "tid" from
 * the launching intent and starts one worker thread: Prouser when a pid is present, otherwise
 * Taskuer. The worker fetches a JSON string through Query and posts SUCCESS or ERROR to handler.
 * Because handler runs on the main thread, it hides the loading view and then either builds the
 * name views in analyJson or shows a network-error toast.
 */
package com.qt.qtmc.myattention;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.NameTextView;
import com.qt.qtmc.services.imApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目或任务负责人或成员
 */
public class MyProjectUser extends Activity {

	/**
	 * Project id from the intent; when it is non-null it wins and tid is never used.
	 */
	private String pid;
	private String tid;
	private LinearLayout myproject_user_fz;
	private LinearLayout myproject_user_cy;
	private LinearLayout myproject_user_gz;
	private LinearLayout myproject_user_loading;
	/**
	 * Written by the worker thread; handler reads the same string from msg.obj instead.
	 */
	private String result;
	private static final int SUCCESS = 1;
	private static final int ERROR = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.myproject_user);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Sets the y offset to the full screen height and the width to the display width, so the
		// window sits at the bottom edge and spans the screen.
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.x = 0;
		params.y = dm.heightPixels;
		params.width = this.getWindowManager().getDefaultDisplay().getWidth();
		this.getWindow().setAttributes(params);// 设置Activity在窗口中的位置
		myproject_user_fz = (LinearLayout) this
				.findViewById(R.id.myproject_user_fz);
		myproject_user_cy = (LinearLayout) this
				.findViewById(R.id.myproject_user_cy);
		myproject_user_gz = (LinearLayout) this
				.findViewById(R.id.myproject_user_gz);
		myproject_user_loading = (LinearLayout) this
				.findViewById(R.id.myproject_user_loading);
		Intent intent = this.getIntent();
		pid = intent.getStringExtra("pid");
		tid = intent.getStringExtra("tid");
		if (pid != null) {
			new Prouser().start();
		} else {
			new Taskuer().start();
		}
	}

	/**
	 * Runs the project query off the main thread; a null reply counts as a network failure and
	 * becomes ERROR.
	 */
	private class Prouser extends Thread {
		Message message = new Message();

		@Override
		public void run() {
			result = new Query((imApp) getApplication()).prouser(
					MyProjectUser.this, pid);
			if (result == null) {
				message.what = ERROR;
			} else {
				message.what = SUCCESS;
				message.obj = result;
			}
			// handler was created while the activity was constructed on the main thread, so the
			// message is processed there and may touch views.
			handler.sendMessage(message);
		}
	}

	/**
	 * Same flow as Prouser, but queries by task id.
	 */
	private class Taskuer extends Thread {
		Message message = new Message();

		@Override
		public void run() {
			result = new Query((imApp) getApplication()).taskuer(
					MyProjectUser.this, tid);
			if (result == null) {
				message.what = ERROR;
			} else {
				message.what = SUCCESS;
				message.obj = result;
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Both outcomes hide the loading indicator first, so it never stays visible after a reply.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				myproject_user_loading.setVisibility(View.GONE);
				analyJson((String) msg.obj);
				break;
			case ERROR:
				myproject_user_loading.setVisibility(View.GONE);
				Toast.makeText(MyProjectUser.this, "网络异常，请检查网络!",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads three optional keys: "manager" as an object, and "chengyuan" and "guanzhu" as arrays.
	 * A missing key skips its section. A missing "QT_NAME" makes getString throw, which stops the
	 * remaining sections and shows the parse-error toast; views already added stay on screen.
	 */
	private void analyJson(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			JSONObject fz = obj.optJSONObject("manager");
			if (fz != null) {
				NameTextView name = new NameTextView(this);
				name.setText(fz.getString("QT_NAME"));
				myproject_user_fz.addView(name);
			}
			JSONArray arr = obj.optJSONArray("chengyuan");
			if (arr != null) {
				LinearLayout lm4;
				// Fewer than four members go into one row; an empty array still adds one empty
				// row.
				if (arr.length() < 4) {
					LinearLayout lm = new LinearLayout(this);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject e = arr.optJSONObject(i);
						NameTextView tv = new NameTextView(this);
						// A one-space TextView placed after each name separates neighbours in the
						// row.
						TextView kong = new TextView(this);
						tv.setText(e.getString("QT_NAME"));
						kong.setText(" ");
						lm.addView(tv);
						lm.addView(kong);
					}
					myproject_user_cy.addView(lm);
				} else {
					// Only the inner loop advances i, so each outer pass starts a new row of up to
					// four; for example, 10 members give rows of 4, 4 and 2.
					for (int i = 0; i < arr.length();) {
						lm4 = new LinearLayout(this);
						for (int j = 0; j < 4 && i < arr.length(); j++, i++) {
							JSONObject e = arr.optJSONObject(i);
							NameTextView tv = new NameTextView(this);
							TextView kong = new TextView(this);
							tv.setText(e.getString("QT_NAME"));
							kong.setText(" ");
							lm4.addView(tv);
							lm4.addView(kong);
						}
						myproject_user_cy.addView(lm4);
					}
				}
			}
			// Followers use the same row rules as members but go into myproject_user_gz.
			JSONArray arr2 = obj.optJSONArray("guanzhu");
			if (arr2 != null) {
				if (arr2.length() < 4) {
					LinearLayout lm = new LinearLayout(this);
					for (int i = 0; i < arr2.length(); i++) {
						JSONObject e = arr2.optJSONObject(i);
						NameTextView tv = new NameTextView(this);
						TextView kong = new TextView(this);
						tv.setText(e.getString("QT_NAME"));
						kong.setText(" ");
						lm.addView(tv);
						lm.addView(kong);
					}
					myproject_user_gz.addView(lm);
				} else {
					for (int i = 0; i < arr2.length();) {
						LinearLayout lm4 = new LinearLayout(this);
						for (int j = 0; j < 4 && i < arr2.length(); j++, i++) {
							JSONObject e = arr2.optJSONObject(i);
							NameTextView tv = new NameTextView(this);
							TextView kong = new TextView(this);
							tv.setText(e.getString("QT_NAME"));
							kong.setText(" ");
							lm4.addView(tv);
							lm4.addView(kong);
						}
						myproject_user_gz.addView(lm4);
					}
				}
			}
		} catch (JSONException e1) {
			// A parse failure leaves the loading view hidden and only toasts.
			e1.printStackTrace();
			Toast.makeText(this, "解析错误", Toast.LENGTH_LONG).show();
		}
	}
}
