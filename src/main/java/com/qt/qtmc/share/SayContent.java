/*
 * Shows one shared post, passing its HTML body, title, author and time in through Intent extras,
 * and then fetches its reply count from the server. onCreate fills the views, shows a wait dialog
 * and starts GetContentThread. That thread posts the user's credentials and the post id, then
 * sends handler either CONTENTOK with the raw response or CONTENTERROR with a short reason. On the
 * UI thread, handler closes the dialog and parses the reply count or shows an error dialog.
 * Tapping the reply area opens SayReplyList for the same msgid.
 */
package com.qt.qtmc.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.ErrorDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 察看说说的内容
 *
 */
public class SayContent extends Activity {
	private TextView name;
	private WebView web;
	private TextView time;
	private TextView title;
	private TextView replynum;
	private LinearLayout replyly;
	
	private static final int CONTENTOK=0;
	private static final int CONTENTERROR=1;
	
	private String msgid;
	private imApp app;
	private int num=0;
	private WaitDialog waitdialog;
	
	boolean downloadinterrupt = false;
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Drops late results once the activity is closing, so no dialog is shown on a window
			// that is going away.
			if(SayContent.this.isFinishing())
				return;
			switch(msg.what){
			case CONTENTOK:
				// Non-null here because onCreate creates and shows it before starting the thread.
				waitdialog.cancel();
				String res = (String)msg.obj;
				analyJson(res);
				break;
			case CONTENTERROR:
				waitdialog.cancel();
				ErrorDialog error = new ErrorDialog(SayContent.this,"请求失败,"+(String)msg.obj);
				error.show();
				break;
			}
			
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_say_content);
		
		app = (imApp) this.getApplication();
		name = (TextView) findViewById(R.id.share_content_name);
		web = (WebView)findViewById(R.id.say_content_text);
		replynum = (TextView) findViewById(R.id.share_content_replynum);
		time = (TextView) findViewById(R.id.share_content_time);
		title = (TextView) findViewById(R.id.say_content_title);
		replyly = (LinearLayout) findViewById(R.id.share_content_reply);
		web.getSettings().setSupportZoom(true);          //支持缩放  
		web.getSettings().setDefaultTextEncodingName("UTF-8") ;//设置默认为utf-8  
		web.getSettings().setJavaScriptEnabled(true);             //支持js  
		
		web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //支持内容重新布局
		web.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		
		Intent intent = getIntent();
		Log.d("显示的内容", intent.getStringExtra("text"));
		// The body is an HTML string, not a URL, so no base URL is given and relative links have
		// nothing to resolve against.
		web.loadDataWithBaseURL(null, intent.getStringExtra("text"),"text/html", "UTF-8",null);
		title.setText(intent.getStringExtra("title"));
		name.setText(intent.getStringExtra("name"));
		// Must be set before GetContentThread starts, because the thread and the reply click
		// handler both read it.
		msgid = intent.getStringExtra("msgid");
		time.setText(intent.getStringExtra("time"));
		Log.d("图片个数", intent.getStringExtra("hasimage"));
		       
		waitdialog = new WaitDialog(this,"数据加载中，请稍后。。。");
		waitdialog.show();
		new GetContentThread().start();
		
		replyly.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(SayContent.this,SayReplyList.class);
				intent.putExtra("msgid", msgid);
				SayContent.this.startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returns true without adding items, so the menu has no entries.
		return true;
	}
	//解析Json数据
	private void analyJson(String string){
		try {
			JSONObject resjsonObject = new JSONObject(string);
			// A reqResult of "0" marks failure; any other value is treated as success and
			// result.QT_ARTI_COUNT is read as an integer.
			if(resjsonObject.getString("reqResult").equals("0")){
				Toast.makeText(SayContent.this, "查询失败,原因是"+resjsonObject.getString("errorReason"), Toast.LENGTH_SHORT).show();
			}else{
				JSONObject res = resjsonObject.getJSONObject("result");
				String numsay = res.getString("QT_ARTI_COUNT").toString();
				num = Integer.parseInt(numsay);
				replynum.setText(num+"");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(SayContent.this, "数据格式错误", Toast.LENGTH_SHORT).show();
		}
	}
	class GetContentThread extends Thread{

		@Override
		public void run() {
			Message msg = new Message();
			// Starts as an error, and switches to CONTENTOK only after post() returns, so every
			// exception path reports CONTENTERROR.
			msg.what = CONTENTERROR;
			String strResult = "";
			try{
				String url = "http://share-service.example/waps/Share/viewsay";
				Request request = Request.init(SayContent.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("sayId", msgid);
				strResult = request.post();
				Log.d("返回结果", strResult);
				msg.what = CONTENTOK;
				
			}catch(InterruptedException e){
				strResult="请求中断";
				strResult = "网络繁忙";
			}catch(JSONException e){
				strResult = "数据格式错误";
			}catch(Exception e){
				e.printStackTrace();
				strResult = "请求失败";
				strResult = "网络繁忙";
			}
			// Holds the response body on success, or a short reason that the handler appends to
			// its failure text.
			msg.obj = strResult;
			handler.sendMessage(msg);
		}
		
	}
}
