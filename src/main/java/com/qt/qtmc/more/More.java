package com.qt.qtmc.more;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.LoginActivity;
import com.qt.qtmc.MyTabActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.company.Dyanmic;
import com.qt.qtmc.crm.CrmMain;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.emails.EmailBoxsActivity;
import com.qt.qtmc.mbo.MboMain;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.XmppConnManager;
import com.qt.qtmc.services.imApp;
import com.qt.qtmc.share.ShareList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class More extends MyTabActivity implements View.OnClickListener{
	//定义RelativeLayout
	private RelativeLayout more_name,more_data,more_app,more_about,more_more,more_suggest,
		more_app1,more_app2,more_app3,more_app4,more_www,more_password_edit,more_crm;
	private RelativeLayout more_update_set,more_share_friend;
	
	private TextView username;
	CheckBox cb01;
	RadioGroup rg;
	private imApp app;
	private DBHelper dbHelper;
	private Map<String, String> usermap;
	private View noapp;
	private Dialog checkDialog;
	private Dialog waiting;
	Animation amin,amout;
	private LinearLayout set;
	private ListView appList;
	private List<Map<String,String>> yesApp;
	private ScrollView more_scroll;
	private SharedPreferences spupdate;
	SharedPreferences.Editor updateeditor;
	private final String IS_SAVE="issave";
	private final String USERNAME="username";
	private final String PASSWORD="password";
	private final String IS_UPDATE="isupdate";
	private final String IS_WIFI="iswifi";
		//about意见反馈弹出框
		private EditText opinionContent;  
		CustomDialog fankui_dialog;
		CustomDialog about; 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		spupdate = getSharedPreferences("update", MODE_PRIVATE);
		updateeditor=spupdate.edit();
		//未安装产品展示程序时的提示框
		View checkView = getLayoutInflater().inflate(R.layout.sys_exit, null);
		TextView noNetMsg = (TextView) checkView
				.findViewById(R.id.no_network_msg);
		noNetMsg.setText("没有安装产品展示程序，是否下载安装?");

		Button yesB = (Button) checkView.findViewById(R.id.sys_exit_exit);
		yesB.setText("确定");
		yesB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkDialog.cancel();
				Log.d("download", "http://ysxt.platform.example/waps/GetDemo/getdemo?userCode="
						+ app.getUserCode() + "&companyCode="
						+ dbHelper.getRoot().get("id"));
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://ysxt.platform.example/waps/GetDemo/getdemo?userCode="
								+ app.getUserCode()
								+ "&companyCode="
								+ dbHelper
										.getRoot().get("id")));
				startActivity(intent);
			}
		});

		Button noB = (Button) checkView.findViewById(R.id.sys_exit_cancel);
		noB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkDialog.cancel();
			}
		});

		checkDialog = new CustomDialog(this, checkView);
		appList=(ListView)findViewById(R.id.more_applist);
		appList.setOnItemClickListener(new AppClick());
		noapp=findViewById(R.id.more_noapp);
		//设置密码修改导航栏
		more_password_edit=(RelativeLayout) findViewById(R.id.more_password);
		more_password_edit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent();
				intent.setClass(More.this, PasswordEdit.class);
				startActivity(intent);
				}
		});
		more_name=(RelativeLayout) findViewById(R.id.more_name);
		more_data=(RelativeLayout) findViewById(R.id.more_data);
		more_app=(RelativeLayout) findViewById(R.id.more_app);
		more_about=(RelativeLayout) findViewById(R.id.more_about);
		more_suggest=(RelativeLayout) findViewById(R.id.more_suggest);
		
		more_more=(RelativeLayout) findViewById(R.id.more_more);
		
		//应用
		more_app1=(RelativeLayout) findViewById(R.id.more_app1);
		more_app2=(RelativeLayout) findViewById(R.id.more_app2);
		more_app3=(RelativeLayout) findViewById(R.id.more_app3);
		more_app4=(RelativeLayout) findViewById(R.id.more_app4);
		more_crm=(RelativeLayout) findViewById(R.id.more_app_crm);
		more_www=(RelativeLayout) findViewById(R.id.more_app_www);	
		
		more_share_friend=(RelativeLayout) findViewById(R.id.more_sharetofriend);
		username=(TextView) findViewById(R.id.more_username);
		more_update_set=(RelativeLayout) findViewById(R.id.more_update_set);
		set=(LinearLayout) findViewById(R.id.more_set_ly);
		more_scroll=(ScrollView) findViewById(R.id.more_scroll);
		cb01=(CheckBox)findViewById(R.id.more_check_01);
		rg=(RadioGroup) findViewById(R.id.more_rg);
		amin = AnimationUtils.loadAnimation(this, R.anim.more_data_popfadein);
		amout = AnimationUtils.loadAnimation(this, R.anim.more_data_popfadeout);
		amout.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				Log.d("kaishi", "kaishi");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				set.setVisibility(View.GONE);
			}
			
		});
		//对选择框的监听
		if(spupdate.getBoolean(IS_UPDATE, true)){
			cb01.setChecked(true);
			rg.setVisibility(View.VISIBLE);
		}else{
			cb01.setChecked(false);
			rg.setVisibility(View.VISIBLE);;
		}
		if(spupdate.getBoolean(IS_WIFI, false)){
			rg.check(R.id.more_rb1);
		}else{
			rg.check(R.id.more_rb2);
		}
		cb01.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					updateeditor.putBoolean(IS_UPDATE, true);
					rg.setVisibility(View.VISIBLE);
				}
				else{
					updateeditor.putBoolean(IS_UPDATE, false);
					rg.setVisibility(View.GONE);
				}
				updateeditor.commit();
		    }
		});
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.more_rb1){
					updateeditor.putBoolean(IS_WIFI, true);
				}else if(checkedId==R.id.more_rb2){
					updateeditor.putBoolean(IS_WIFI, false);
				}
				updateeditor.commit();
			}
			
		});
		//绑定onclick事件
		more_data.setOnClickListener(this);
		more_app.setOnClickListener(this);
		more_about.setOnClickListener(this);
		more_suggest.setOnClickListener(this);
		more_more.setOnClickListener(this);
		more_app1.setOnClickListener(this);
		more_app2.setOnClickListener(this);
		more_app3.setOnClickListener(this);
		more_app4.setOnClickListener(this);
		more_crm.setOnClickListener(this);
		more_www.setOnClickListener(this);
		more_update_set.setOnClickListener(this);
		more_share_friend.setOnClickListener(this);
		//设置标签
		more_name.setTag(1);
		more_data.setTag(2);
		more_app.setTag(3);
		more_about.setTag(4);
		more_suggest.setTag(5);
		more_more.setTag(1);
		more_app1.setTag(6);
		more_app2.setTag(8);
		more_app3.setTag(13);
		more_app4.setTag(1);
		more_crm.setTag(10);
		more_www.setTag(12);
		more_update_set.setTag(7);
		more_share_friend.setTag(11);
		app=(imApp) getApplication();
		dbHelper=new DBHelper(this);
		usermap=dbHelper.getPersonById(app.getUserCode());
		if(usermap!=null){
			username.setText((String)usermap.get("name"));
		}
		refreshAppList();
	}
	private void refreshAppList(){
		yesApp=new ArrayList<Map<String,String>>();
		//把已选中应用的标题放入列表
		String sel=Apps.getSelectedApps();
		Log.d("sel", "sel:"+sel);
		for(int x=0;x<Apps.apps.length;x++){
			String app=Apps.apps[x];
			Map<String,String> map=new HashMap<String,String>();
			map.put("title", app);
			if(sel.contains(app+",")){
				yesApp.add(map);
			}
		}

		MoreAppAdapter yesAdapter=new MoreAppAdapter(this, yesApp, R.layout.more_app_item);
		appList.setAdapter(yesAdapter);
		if(yesApp.size()>0){
			noapp.setVisibility(View.GONE);
		}else{
			noapp.setVisibility(View.VISIBLE);
		}
	}
	
	public void unload(View view){
		//先清空用户数据
		SharedPreferences sp=getSharedPreferences("user", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		edit.commit();
		//断开连接并跳转
		XmppConnManager.getInstance().closeConnection();
		//删除保存的单位信息
		Log.d("del", dbHelper.delUnitsAndPersons()+"个");
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 对key值进行判断
	 */
	public void onClick(View v) {
		int key=(Integer) v.getTag();
		switch(key){
			case 2:
				Intent intent1=new Intent(this,MoreData.class);
				startActivity(intent1);
				break;
			//弹出窗口方式
			case 3:
				Intent intent2=new Intent(this,MoreApp.class);
				getParent().startActivityForResult(intent2, 0);
				break;
			case 4:
				about=new CustomDialog(this, R.layout.mydialog_customdialog,1);
				about.show();
				TextView about_title=(TextView) about.findViewById(R.id.mydialog_customdialog_title);
				about_title.setText(Html.fromHtml("关于<font color=\"#74B22D\">青藤</font>"));
				Html.ImageGetter imageGetter = new Html.ImageGetter() { 
					public Drawable getDrawable(String source) { 
						Drawable drawable = null; 
		
						// source就是由<img>标签的src属性所指定的资源路径 
		
						int rId=Integer.parseInt(source);
		
						drawable=getResources().getDrawable(rId);
		
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), 
		
						drawable.getIntrinsicHeight()); 
		
						return drawable; 
		
						} 
		
				}; 
				TextView about_content=(TextView) about.findViewById(R.id.mydialog_customdialog_text);
				about_content.setText(Html.fromHtml("<img src=\"2130837580\" /><br/><br/>"+
						"青藤企业社交平台为中国移动倾力打造<br/><br/>"+
						"<font color=\"#74B22D\">为企业客户提供一站式服务，</font><br/>"+
						"<img src=\"2130837697\" width='100%'/>"+
						"  <strong> <font color=\"#006699\"><br/>可办理如下业务:</font></strong><br/>"+
						"项目管理，任务管理，即时通信，文档中心，目标管理，绩效考核，CRM管理，人力管理，技术支持，应用商城，企业邮箱，企业公告，企业关注，产品展示平台，个人微博，关注、分享。<br/><br/><strong>"+
						"<font color=\"#009933\">具有以下特点：</font></strong><br/>"+
						" 1）<font color=red>低成本：</font>无需采购硬件、软件和雇佣专业的IT人员 。<br/>"+
						"2）<font color=red>易用性：</font>平台以人为本，无需复杂培训，易学易用。<br/>"+
						"3）<font color=red>易维护：</font>产品在线自动升级，最新最全功能随您使用。<br/>"+
						"4）<font color=red>安全性：</font>中国移动品质和云平台安全技术双重保护。<br/><br/>"+
						"企业注册入口：<a href=\"www.platform.example\">www.platform.example</a><br/><br/>"+
						"企业微博：<a href=\"weibo.platform.example\">http://weibo.platform.example</a><br/><br/>"+
						"联系方式：4000 000 000",
						imageGetter , null));
				Button about_btn=(Button) about.findViewById(R.id.mydialog_errordialog_btn);
				about_btn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						about.cancel();
					}
				});
				break;
			case 5:
				fankui_dialog = new CustomDialog(this,R.layout.mydialog_custom_edit_dialog);
				fankui_dialog.show();
				opinionContent=(EditText) fankui_dialog.findViewById(R.id.mydialog_customdialog_content);
				TextView fankui_title=(TextView) fankui_dialog.findViewById(R.id.mydialog_customdialog_title);
				fankui_title.setText("意见反馈");
				Button fankui_btn =(Button)fankui_dialog.findViewById(R.id.mydialog_errordialog_btn);
				fankui_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(opinionContent.getText().toString().trim().equals("")){
							Toast.makeText(More.this, "意见反馈内容不能为空",
									2000).show();
						}else{
							new OpinionThread().start();
							waiting = new WaitDialog(More.this,
									"正在上传信息......");
							waiting.show();
							fankui_dialog.cancel();
						}
					}
				});
				break;
			case 6://邮箱
				Intent intent3=new Intent();
				intent3.setClass(this, EmailBoxsActivity.class);
				startActivity(intent3);
				break;
			case 7://自动更新设置
				if(set.getVisibility()==View.VISIBLE){
					set.setVisibility(View.GONE);
					set.setVisibility(View.VISIBLE);
					set.setAnimation(amout);
					amout.start();
				}else{
					more_scroll.fullScroll(ScrollView.FOCUS_DOWN);
					set.setAnimation(amin);
					amin.start();
					set.setVisibility(View.VISIBLE);
				}
				break;
			case 8://分享
				Intent intent4=new Intent(this,ShareList.class);
				startActivity(intent4);
				break;
			case 10://CRM
				Intent intent10=new Intent(this,CrmMain.class);
				startActivity(intent10);
				break;
				
			case 11://分享给朋友
				Uri uri = Uri.parse("smsto:");
				Intent intent_msg = new Intent(Intent.ACTION_SENDTO, uri);
				intent_msg.putExtra("sms_body", "我正在使用“青藤企业社交平台”，效果很不错，快来体验吧！下载地址http://htd.platform.example/apk/app.apk");
				startActivity(intent_msg);
				break;
			case 12://产品展示
				try{
					Intent intent = new Intent();
					ComponentName cn = new ComponentName("com.kingtcpzs.webchanpin", "com.kingtcpzs.webchanpin.WebActivity");
					intent.setComponent(cn);
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
				}
				catch(Exception e){
					checkDialog.show();
				}
				break;
			case 13:
				Intent intent13=new Intent(this,MboMain.class);
				startActivity(intent13);
				break;
		}
	}
	//需要 startActivityForResult
	@Override
	public void handlerActivityResult(int requestCode, int resultCode, Intent data) {
		refreshAppList();
	}
	class AppClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			@SuppressWarnings("unchecked")
			Map<String,String> item=(Map<String,String>) arg1.getTag();
			String text=(String) item.get("title");
			if(text.equals("我的邮箱")){
				Intent intent=new Intent();
				intent.setClass(More.this, EmailBoxsActivity.class);
				startActivity(intent); 
			}else if(text.equals("产品展示")){
				try{
					Intent intent = new Intent();
					ComponentName cn = new ComponentName("com.kingtcpzs.webchanpin", "com.kingtcpzs.webchanpin.WebActivity");
					intent.setComponent(cn);
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
				}
				catch(Exception e){
					checkDialog.show();
				}
			}else if(text.equals("分享")){
				Intent intent=new Intent(More.this,ShareList.class);
				startActivity(intent);
			}else if(text.equals("企业动态")){
				Intent intent=new Intent(More.this,Dyanmic.class);
				startActivity(intent);
			}
		}
		
	}
	//意见反馈提示选择框
	Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (waiting != null && waiting.isShowing()) {
					waiting.cancel();
				}
				Toast.makeText(More.this,
							"提交成功，感谢您提出宝贵意见！", 2000)
							.show();
					break;
			case 0:
				if (waiting != null && waiting.isShowing()) {
					waiting.cancel();
				}
				Toast.makeText(More.this, (String)msg.obj,
							300).show();
				break;
			}
		}

	};
	class OpinionThread extends Thread{
		public void run(){
			//0表示提交失败，1表示提交成功
			Message msg = new Message();
			msg.what = 0;
			Request request = Request.init(More.this, "http://platform.example/waps/opinion");
			request.addParams("userCode", app.getUserCode());
			request.addParams("userName", app.getUserName());
			request.addParams("password", app.getPassword());
			request.addParams("content", opinionContent.getText().toString());
			Log.d("request",app.getUserCode()+" "+app.getUserName());
			String resString  = "";
			try {
				resString = request.post();
				Log.d("意见反馈",resString);
				JSONObject json = new JSONObject(resString);
				resString = json.getString("qtRstMsg");
				if(json.getString("qtRstBoot").equals("ok")){
					msg.what = 1;
				}
			} catch (Exception e1) {
				resString = "请求失败";
				e1.printStackTrace();
			}
			msg.obj = resString;
			myHandler.sendMessage(msg);
			Log.d("res", resString);
		}
	}
}
