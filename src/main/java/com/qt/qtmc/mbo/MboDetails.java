/*
 * Shows the details of one assessment task whose id arrives in the Intent extra "id". onCreate
 * binds the views through init, which hides the detail layout, then queues LOADING for the wait
 * dialog and starts a GetJson worker. The worker calls Query.detailobj off the main thread and
 * posts OK with the reply or ERROR. The handler dismisses the dialog and, when qtRstBoot is "1",
 * lets analyJson fill the fields from the reply's "result" object and only then show the layout;
 * otherwise it shows a toast.
 */
package com.qt.qtmc.mbo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.NameTextView;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看详情.
 */
@SuppressLint("HandlerLeak")
public class MboDetails extends Activity implements View.OnClickListener{
	
	/**
	 * Stays hidden until analyJson fills every field, so a partial or failed load never shows.
	 */
	private LinearLayout mbo_details_layout;
	
	private TextView mbo_details_task_name,mbo_details_location,
					 mbo_details_standard,mbo_details_measure,
					 mbo_details_resource,mbo_details_finish,
					 mbo_details_create_time,mbo_details_weight,
					 mbo_details_score,mbo_details_description,
					 mbo_details_response,mbo_details_state,
					 mbo_details_initiator,mbo_details_name;
	private Button mbo_details_return;
	
	private final static int LOADING = 0;
	private final static int OK = 1;
	private final static int ERROR = 2;
	
	private WaitDialog waitDialog;
	
	/**
	 * Read from the Intent in onCreate and passed as is to Query.detailobj; getStringExtra gives
	 * null when the extra is absent.
	 */
	private String id;// 任务ID
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_details);
		id = getIntent().getStringExtra("id");
		init();//初始化
	
		// 等待提示框
		Message message = new Message();
		message.what = LOADING;
		handler.sendMessage(message);
		// 开启线程获取考核信息
		new GetJson(id).start();
	}
	
	private void init(){
		mbo_details_layout = (LinearLayout) findViewById(R.id.mbo_details_layout);
		mbo_details_task_name = (TextView) findViewById(R.id.mbo_details_task_name);//任务名称
		mbo_details_location = (TextView) findViewById(R.id.mbo_details_location);//结果落地方式
		mbo_details_standard = (TextView) findViewById(R.id.mbo_details_standard);//完成标准
		mbo_details_measure = (TextView) findViewById(R.id.mbo_details_measure);//执行措施
		mbo_details_resource = (TextView) findViewById(R.id.mbo_details_resource);//资源安排
		mbo_details_finish = (TextView) findViewById(R.id.mbo_details_finish);//完成情况
		mbo_details_create_time = (TextView) findViewById(R.id.mbo_details_create_time);//创建时间
		mbo_details_weight = (TextView) findViewById(R.id.mbo_details_weight);//权重分值
		mbo_details_score = (TextView) findViewById(R.id.mbo_details_score);//月度考核分值
		mbo_details_description = (TextView) findViewById(R.id.mbo_details_description);//任务描述
		mbo_details_response = (TextView) findViewById(R.id.mbo_details_response);//响应流程
		mbo_details_state = (TextView) findViewById(R.id.mbo_details_state);
		mbo_details_initiator = (NameTextView) findViewById(R.id.mbo_details_initiator);//主管领导
		mbo_details_name = (NameTextView) findViewById(R.id.mbo_details_name);//部门领导
		
		// Hidden here and made visible only at the end of a successful analyJson.
		mbo_details_layout.setVisibility(View.GONE);
		
		mbo_details_return = (Button) findViewById(R.id.mbo_details_return);
		// onClick handles only the return button, which closes this screen.
		mbo_details_return.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mbo_details_return:// 返回
			finish();
			break;
		}
	}
	
	/**
	 * 解析得到的数据
	 * @param result
	 */
	private void analyJson(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The first missing key throws a JSONException. Fields set before it keep their text
			// and the layout stays hidden.
			JSONObject resultJson = jsonObject.optJSONObject("result");
			mbo_details_task_name.setText(resultJson.getString("QT_TITLE"));
			// These two fields get fixed text rather than reply data.
			mbo_details_location.setText("");
			mbo_details_standard.setText(resultJson.getString("QT_COM_CRITERIA"));
			mbo_details_measure.setText(resultJson.getString("QT_STEP"));
			mbo_details_resource.setText(resultJson.getString("QT_RESOUSE"));
			mbo_details_create_time.setText(resultJson.getString("QT_PUSHTIME"));
			mbo_details_weight.setText(resultJson.getString("QT_WEIGHT"));
			mbo_details_score.setText(resultJson.getString("QT_CORE"));
			mbo_details_description.setText(resultJson.getString("QT_COM_DESCRIPTION"));
			mbo_details_response.setText("请求审批");
			mbo_details_initiator.setText(resultJson.getString("QT_USERNAME"));
			mbo_details_name.setText(resultJson.getString("QT_USER_NAME"));
			// Only "2" shows "是"; any other QT_STATE shows "否".
			if (resultJson.getString("QT_STATE").equals("2"))
				mbo_details_state.setText("是");
			else
				mbo_details_state.setText("否");
			// For a QT_STATUS other than "0" or "1", the completion field keeps its text from the
			// layout.
			if (resultJson.getString("QT_STATUS").equals("0"))
				mbo_details_finish.setText("未完成");
			else if (resultJson.getString("QT_STATUS").equals("1"))
				mbo_details_finish.setText("已完成");
			// Shown last, so it is only visible when every field above was read.
			mbo_details_layout.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 开启线程，防止界面假死
	 * 
	 */
	private class GetJson extends Thread {
		private String response;
		private Message message = new Message();// 消息
		private String id;

		public GetJson(String id) {
			this.id = id;
		}

		public void run() {
			// A looper is prepared for this thread and quit before loop is called, so the thread
			// ends right after it posts its one message.
			Looper.prepare();

			try {
				// 发出请求
				Query POST = new Query((imApp) getApplication());
				// Any exception leaves response null, and that is reported as ERROR.
				response = POST.detailobj(MboDetails.this, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 返回消息,response等于null表示出错！
			if (response == null) {
				message.what = ERROR;
			} else {
				message.obj = response;
				message.what = OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}

	}

	/**
	 * Created on the main thread with the activity, so the view updates run on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			switch (msg.what) {
			case LOADING:
				// 等待框
				waitDialog = new WaitDialog(MboDetails.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case OK:// 有返回数据
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					// 拿到返回数据，根据qtRstBoot是否为“1”来判断是否成功，然后提示qtRstMsg信息
					jsonObject = new JSONObject(msg.obj.toString());
					// Only "1" leads to analyJson; any other value shows qtRstMsg as a toast.
					if (jsonObject.getString("qtRstBoot").equals("1")) {
						analyJson(msg.obj.toString());
					} else {
						Toast.makeText(MboDetails.this,
								jsonObject.getString("qtRstMsg"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// This is reached when the reply is not JSON or lacks qtRstBoot or qtRstMsg.
					Toast.makeText(MboDetails.this, "服务器异常,请稍后再试..",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ERROR:// 请求失败
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// The layout stays hidden after a failed request.
				Toast.makeText(MboDetails.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
}
