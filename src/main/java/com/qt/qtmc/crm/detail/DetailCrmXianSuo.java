/*
 * Shows the details of one lead record in a screen with two foldable sections. onCreate shows a
 * wait dialog, binds the views, and starts a worker thread that posts the user's credentials and
 * the id from the intent to the service. The reply reaches a main-thread handler as a result array
 * (what 1) or an error text (what 0). The handler closes the dialog and then fills seventeen text
 * views from the first record, or shows a toast. showaddress and showmiaoshu toggle the address
 * and description tables and swap their arrow images.
 */
package com.qt.qtmc.crm.detail;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailCrmXianSuo extends Activity {
	
	//所属者、公司、联系人、职位、邮箱、电话、传真
	//手机、来源、状态、员工数、等级、街道
	//城市、省市、邮编、描述
	
	private TextView suoyouzhe,gongsi,xingming,zhiwei,youxiang,dianhua;
	private TextView chuanzhen,shouji,laiyuan,zhuangtai,yuangongshu,dengji;
	private TextView jiedao,chengshi,shengshi,youbian,miaoshu;
	/**
	 * Address and description tables, which the two show methods fold and unfold.
	 */
	private TableLayout tb1,tb2;
	/**
	 * Arrows beside tb1 and tb2. They show a right arrow when the table is folded and a down arrow
	 * when it is open.
	 */
	private ImageView img1,img2;
	private WaitDialog waitDialog;
	private imApp app;
	/**
	 * Record id from the intent extra "id", sent as the request's id parameter.
	 */
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_xiansuo_detail);
		
		app = (imApp) getApplication();
		waitDialog = new WaitDialog(this, "正在请求数据，请稍后。。。");
		waitDialog.show();
		id = getIntent().getStringExtra("id");
		Log.d("显示的id", id);
		init();
		// Started after init, so the views exist when the reply arrives.
		new MyThread().start();
	}
	
	public void init(){
		suoyouzhe = (TextView) findViewById(R.id.xs_syz);
		gongsi = (TextView) findViewById(R.id.xs_gs);
		xingming = (TextView) findViewById(R.id.xs_xm);
		zhiwei = (TextView) findViewById(R.id.xs_zw);
		youxiang = (TextView) findViewById(R.id.xs_yx);
		dianhua = (TextView) findViewById(R.id.xs_dh);
		chuanzhen = (TextView) findViewById(R.id.xs_cz);
		shouji = (TextView) findViewById(R.id.xs_sj);
		laiyuan = (TextView) findViewById(R.id.xs_ly);
		zhuangtai = (TextView) findViewById(R.id.xs_zt);
		yuangongshu = (TextView) findViewById(R.id.xs_ygs);
		dengji = (TextView) findViewById(R.id.xs_dj);
		jiedao = (TextView) findViewById(R.id.xs_jd);
		chengshi = (TextView) findViewById(R.id.xs_cs);
		shengshi = (TextView) findViewById(R.id.xs_ss);
		youbian = (TextView) findViewById(R.id.xs_yb);
		miaoshu = (TextView) findViewById(R.id.xs_ms);
		
		tb1 = (TableLayout) findViewById(R.id.xiansuo_address);
		tb2 = (TableLayout) findViewById(R.id.xiansuo_miaoshu);
		img1 = (ImageView) findViewById(R.id.imageView1);
		img2 = (ImageView) findViewById(R.id.imageView2);
	}
	
	/**
	 * Takes a View so it can serve as a click handler named in the layout. A visible table is set
	 * to GONE, which frees its space. Any other state, GONE or INVISIBLE, makes it visible.
	 */
	public void showaddress(View v){
		if (tb1.getVisibility()==View.VISIBLE) {
			img1.setBackgroundResource(R.drawable.right_arrow);
			tb1.setVisibility(View.GONE);
		} else {
			img1.setBackgroundResource(R.drawable.down_arrow);
			tb1.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The same toggle as showaddress, applied to the description table and its arrow.
	 */
	public void showmiaoshu(View v){
		if (tb2.getVisibility()==View.VISIBLE) {
			img2.setBackgroundResource(R.drawable.right_arrow);
			tb2.setVisibility(View.GONE);
		} else {
			img2.setBackgroundResource(R.drawable.down_arrow);
			tb2.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 数据请求进程
	 */
	class MyThread extends Thread{
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmXianSuo.this, "http://service.example/waps/index/viewclur");
				request.addParams("usercode",app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id",id);
				String res = request.post();
				Log.d("线索详情：", ""+res);
				JSONObject json = new JSONObject(res);
				// Only a qtRstBoot of "1" counts as success and passes on the result array.
				// Otherwise qtRstMsg becomes the toast text.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what=1;
					msg.obj = json.getJSONArray("result");
				} else {
					msg.what=0;
					msg.obj=json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				// Network, parsing and missing-key failures send the fixed failure text with what
				// 0.
				e.printStackTrace();
				msg.what=0;
				msg.obj = "数据请求失败";
			}
			handler.sendMessage(msg);
			// Quitting the looper before loop lets loop return at once, so the thread ends after
			// sending.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * 消息队列处理
	 */
	Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			// what 0 carries a String to toast, and what 1 the JSONArray from the reply. Both
			// branches close the wait dialog.
			switch (msg.what) {
			case 0:
				waitDialog.cancel();
				Toast.makeText(DetailCrmXianSuo.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;

			case 1:
				waitDialog.cancel();
				try {
					// A failure here, such as an empty array or a missing key, is only printed.
					// The dialog then closes with the views partly or wholly empty and no toast.
					JSONObject json = ((JSONArray)msg.obj).getJSONObject(0);
					// replace removes every occurrence of the letters null anywhere in the text,
					// not only a whole null value. For example, "null" becomes empty.
					suoyouzhe.setText(json.getString("QT_USER").replace("null",""));
					gongsi.setText(json.getString("QT_COMPANY").replace("null",""));
					xingming.setText(json.getString("QT_NAME").replace("null",""));
					zhiwei.setText(json.getString("QT_POST").replace("null",""));
					youxiang.setText(json.getString("QT_EMAIL").replace("null",""));
					dianhua.setText(json.getString("QT_TEL").replace("null",""));
					chuanzhen.setText(json.getString("QT_FAX").replace("null",""));
					shouji.setText(json.getString("QT_PHONE").replace("null",""));
					laiyuan.setText(json.getString("QT_SOURCE").replace("null",""));
					zhuangtai.setText(json.getString("QT_STATUS").replace("null",""));
					yuangongshu.setText(json.getString("QT_EMPLOYEE").replace("null",""));
					dengji.setText(json.getString("QT_RATING").replace("null",""));
					jiedao.setText(json.getString("QT_ADRESS").replace("null",""));
					chengshi.setText(json.getString("QT_CITY").replace("null",""));
					shengshi.setText(json.getString("QT_PROVINCES").replace("null",""));
					youbian.setText(json.getString("QT_ZIP").replace("null",""));
					miaoshu.setText(json.getString("QT_CONENT").replace("null",""));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
}
