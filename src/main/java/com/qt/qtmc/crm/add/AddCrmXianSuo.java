/*
 * Drives a form that adds a sales lead from twelve text fields and five spinners. The spinner
 * choices come from string arrays held by the application object. yes() requires a company and a
 * contact, then MyThread posts every field with the user's credentials. myHandler shows the
 * outcome and finishes only on success.
 */
package com.qt.qtmc.crm.add;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Constants;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import org.json.JSONObject;

/**
 *    新建线索
 * */
public class AddCrmXianSuo extends Activity{

	//公司、联系人、职位、邮箱、电话、传真、手机
	//街道、城市、省市、邮编、描述
	private EditText gongsi,lianxiren,zhiwei,youxiang,dianhua,chuanzhen,shouji;
	/**
	 * Only company and contact are required; the other fields may be sent empty.
	 */
	private EditText jiedao,chengshi,shengshi,youbian,miaoshu;
	//来源、状态、行业、员工数、等级
	private Spinner laiyuan,zhuangtai,hangye,yuangongshu,dengji;
	private imApp app;
	private WaitDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_xiansuo_add);
		app = (imApp)getApplication();

		gongsi = (EditText)findViewById(R.id.xs_add_gs);
		lianxiren = (EditText)findViewById(R.id.xs_add_lxr);
		zhiwei = (EditText)findViewById(R.id.xs_add_zw);
		youxiang = (EditText)findViewById(R.id.xs_add_yx);
		dianhua = (EditText)findViewById(R.id.xs_add_dh);
		chuanzhen = (EditText)findViewById(R.id.xs_add_cz);
		shouji = (EditText)findViewById(R.id.xs_add_sj);
		jiedao = (EditText)findViewById(R.id.xs_add_jd);
		chengshi = (EditText)findViewById(R.id.xs_add_cs);
		shengshi = (EditText)findViewById(R.id.xs_add_ss);
		youbian = (EditText)findViewById(R.id.xs_add_yb);
		miaoshu = (EditText)findViewById(R.id.xs_add_ms);

		// the lists were loaded by CrmXianSuo (index/clurselect) before it opened this form
		laiyuan = spinner(R.id.xs_add_ly, app.getClur_Sources());
		zhuangtai = spinner(R.id.xs_add_zt, app.getClur_Status());
		hangye = spinner(R.id.xs_add_hy, app.getClur_Industry());
		yuangongshu = spinner(R.id.xs_add_ygs, app.getClur_Num());
		dengji = spinner(R.id.xs_add_dj, app.getClur_Rating());

		waitDialog = new WaitDialog(this, "正在提交，请稍后...");
	}

	/**
	 * Binds the string array to the spinner, which starts on the first entry. Unless the user
	 * changes it, each spinner submits its array's first value, and getSelectedItem is null for an
	 * empty array.
	 */
	private Spinner spinner(int id, String[] data){
		Spinner sp = (Spinner)findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, data);
		// The open dropdown uses its own row layout; the closed spinner uses simple_spinner_item.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		return sp;
	}

	public void no(View v){
		finish();
	}

	/**
	 * Trimmed checks run in order. The first empty field gets focus and a toast, and no request
	 * starts.
	 */
	public void yes(View v){
		if(gongsi.getText().toString().trim().equals("")){
			gongsi.requestFocus();
			Toast.makeText(this, "请输入公司名称", 2000).show();
		}else if(lianxiren.getText().toString().trim().equals("")){
			lianxiren.requestFocus();
			Toast.makeText(this, "请输入联系人", 2000).show();
		}else{
			waitDialog.show();
			new MyThread().start();
		}
	}

	/**
	 * Runs on the UI thread because it is created with the activity. It toasts msg.obj for both
	 * outcomes but returns RESULT_OK and closes only for code 0.
	 */
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			waitDialog.cancel();
			Toast.makeText(AddCrmXianSuo.this, (String)msg.obj, 300).show();
			if(msg.what == 0){
				setResult(RESULT_OK, getIntent());
				finish();
			}
		}
	};

	/**
	 * 发送线索
	 * */
	class MyThread extends Thread{
		public void run() {
			Message msg = new Message();
			try{
				Request request = Request.init(AddCrmXianSuo.this, Constants.ADDCLUR);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				// Text is sent as typed, untrimmed; empty optional fields go as empty strings.
				request.addParams("company", gongsi.getText().toString());
				request.addParams("name", lianxiren.getText().toString());
				request.addParams("post", zhiwei.getText().toString());
				request.addParams("email", youxiang.getText().toString());
				request.addParams("tel", dianhua.getText().toString());
				request.addParams("fax", chuanzhen.getText().toString());
				request.addParams("phone", shouji.getText().toString());
				// The adapters hold Strings, so the selected item can be cast directly.
				request.addParams("source", (String)laiyuan.getSelectedItem());
				request.addParams("status", (String)zhuangtai.getSelectedItem());
				request.addParams("industry", (String)hangye.getSelectedItem());
				request.addParams("num", (String)yuangongshu.getSelectedItem());
				request.addParams("rating", (String)dengji.getSelectedItem());
				request.addParams("address", jiedao.getText().toString());
				request.addParams("city", chengshi.getText().toString());
				request.addParams("province", shengshi.getText().toString());
				request.addParams("zip", youbian.getText().toString());
				request.addParams("content", miaoshu.getText().toString());
				String res = request.post();
				Log.d("添加线索返回值", res);
				JSONObject json = new JSONObject(res);
				// "1" in qtRstBoot is success. Any other value shows qtRstMsg and leaves the form
				// open.
				if(json.getString("qtRstBoot").equals("1")){
					msg.what = 0;
					msg.obj = "添加成功";
				}else{
					msg.what = 1;
					msg.obj = "添加失败，原因：" + json.getString("qtRstMsg");
				}
			}catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = "添加失败";
			}
			myHandler.sendMessage(msg);
		}
	}
}
