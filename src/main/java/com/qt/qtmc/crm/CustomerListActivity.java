/*
 * Shows a paged list of customer records loaded from a server, ten rows per request, in a ListView
 * backed by a SimpleAdapter over the shared `data` list. MyThread runs each request off the UI
 * thread and posts the outcome to myHandler. On the main thread, json2list then fills `data` and
 * installs the scroll listener that requests the next page. The `flag` field stops a new page load
 * from starting while one is running. Adding a customer first makes sure four lookup lists are
 * cached on the application object through GetThread, then opens the add screen with request code
 * 100.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.ErrorDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerListActivity  extends Activity implements  AbsListView.OnScrollListener
{
	private View all_footview;
	/**
	 * Position of the last visible row, counted with the footer included; written by onScroll and
	 * compared with the adapter's row count.
	 */
	private int all_lastVisibleIndex;
	/**
	 * Each constant indexes `urls` and selects the parsing branch in get.
	 */
	private final int GET_TRADE = 0;
	private final int GET_TYPE = 1;
	private final int GET_ATTR = 2;
	private final int GET_STATE = 3;
	
	private String[] urls = new String[]{"index/trade","index/type","index/attr","index/state"};
	private ListView listView;
	private List<Map<String, String>> data;
	private SimpleAdapter simpleAdapter;
	private int start = 0;
	/**
	 * Row count reported by the server; pages are requested only while data.size() is below it.
	 */
	private int total = 0;
	/**
	 * First visible row, saved whenever scrolling stops and restored by json2list after each
	 * refresh.
	 */
	private int position = 0;
	private Dialog waiting;
	/**
	 * The FRIST codes belong to single-record fetches (page size 1), the ALL codes to normal
	 * pages; codes 0 and 2 come from GetThread.
	 */
	private static final int FRISTOK = 6;
	private static final int FRISTERROR = 7;
	private static final int ALLOK = 4;
	private static final int ALLERROR = 5;
	private imApp app;
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("接收到返回值","3333");
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Handles the result of the add screen started with request code 100: it fetches one record at
	 * offset 0, and json2list then places that record at the top of the list.
	 */
	public void handlerActivityResult(int requestCode,int resultCode,Intent data ){
		Log.d("接收到返回值","1111");
		if(requestCode==100 && resultCode==RESULT_OK){
			new MyThread(0,1).start();
			waiting.show();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_customer_list);
		app=(imApp)getApplication();
		listView = (ListView) findViewById(R.id.customer_list);
		listView.setCacheColorHint(0);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
			{
				// A click on the footer reports a position equal to data.size(), so that position
				// is ignored.
				if(arg2>=data.size()){
					return;
				}
				Intent intent=new Intent(CustomerListActivity.this,CustomerActivity.class);
				intent.putExtra("customerid", data.get(arg2).get("QT_ID"));
				startActivity(intent);
			}});
		// The footer is added before setAdapter, which older Android versions require for
		// addFooterView.
		all_footview = getLayoutInflater().inflate(R.layout.myattention_more_date, null);
		listView.addFooterView(all_footview);
		data = new ArrayList<Map<String, String>>();
		simpleAdapter = new SimpleAdapter(CustomerListActivity.this, data,
				R.layout.crm_customer_item, new String[]{"QT_CUSTOM","QT_OF","QT_DATA"},
				new int[]{R.id.customer_item_name,R.id.customer_item_flag,R.id.customer_item_time});
		listView.setAdapter(simpleAdapter);
		// First page, offset 0, ten rows.
		new MyThread(0,10).start();
		
		// The dialog exists before the thread's message can be handled, because the handler runs
		// on this same main thread only after onCreate returns.
		waiting=new WaitDialog(CustomerListActivity.this,"加载信息，请等待......");
		waiting.show();


	}
	public void addCustom(View view){
		// If any of the four cached lookup lists is missing, they are all fetched first; handler
		// case 2 then opens the add screen.
		if(app.getCustom_attrs()==null ||app.getCustom_states()==null || app.getCustom_trades()==null || app.getCustom_types()==null){
			new GetThread().start();				
			waiting.show();
		}else{
			Intent intent=new Intent(CustomerListActivity.this,AddCustomerActivity.class);
			getParent().startActivityForResult(intent, 100);
		}


	}
	/**
	 * Posts the user's credentials to the endpoint urls[flag] and throws unless qtRstBoot is "1".
	 * Flags 0 to 2 read "list" as an array of strings; flag 3 reads it as an object.
	 */
	private void get(int flag) throws Exception{
		Request request=Request.init(CustomerListActivity.this, "http://crm.example/waps/" + urls[flag]);
		request.addParams("usercode", app.getUserCode());
		request.addParams("username", app.getUserName());
		request.addParams("password", app.getPassword());
		String res=request.post();
		Log.d("custom_res"+flag, res);
		JSONObject json=new JSONObject(res);
		if(!json.getString("qtRstBoot").equals("1")){
			throw new Exception();
		}
		if(flag==0){
			JSONArray sources=json.getJSONArray("list");
			String[] ss=new String[sources.length()];
			for (int i=0;i<ss.length;i++){
				ss[i]=sources.getString(i);
			}
			app.setCustom_trades(ss);
		}else if(flag==1){
			JSONArray sources=json.getJSONArray("list");
			String[] ss=new String[sources.length()];
			for (int i=0;i<ss.length;i++){
				ss[i]=sources.getString(i);
			}
			app.setCustom_types(ss);
		}else if(flag==2){
			JSONArray sources=json.getJSONArray("list");
			String[] ss=new String[sources.length()];
			for (int i=0;i<ss.length;i++){
				ss[i]=sources.getString(i);
			}
			app.setCustom_attrs(ss);
		}else if(flag==3){
			// Keys and values go into two parallel lists that share the iteration order, so index
			// i of one list matches index i of the other.
			JSONObject sources=json.getJSONObject("list");
			List<String> states=new ArrayList<String>();
			List<String> states_values=new ArrayList<String>();
			Iterator<?> its=sources.keys();

			while(its.hasNext()){
				String key=its.next().toString();
				states.add(key);
				states_values.add(sources.getString(key));
			}
			app.setCustom_states(states);
			app.setCustom_states_values(states_values);
		}
	}
	/**
	 * Loads the four lookup lists one after another. The first failure skips the rest and sends
	 * code 0 with error text, though lists already stored stay cached. Success sends code 2.
	 */
	class GetThread extends Thread{

		@Override
		public void run()
		{
			Message msg=new Message();
			Looper.prepare();   //完成Looper对象的创建
			try
			{
				get(GET_TRADE);
				get(GET_TYPE);
				get(GET_STATE);
				get(GET_ATTR);
				msg.what=2;
			}
			catch (Exception e)
			{
				msg.what=0;
				msg.obj="数据请求失败";
			}
			myHandler.sendMessage(msg);
			// quit runs before loop, so loop returns at once and the thread ends.
			Looper.myLooper().quit();
			Looper.loop(); 
		}	
	}

	private void pass(){
		Intent intent=new Intent(CustomerListActivity.this,AddCustomerActivity.class);
		getParent().startActivityForResult(intent, 100);
	}


	private boolean flag = true;

	/**
	 * The constructor clears `flag`, so the scroll listener cannot start another load until the
	 * handler sets it back to true.
	 */
	class MyThread extends Thread {

		int startnum = 0;
		int endnum = 0;

		public MyThread(int startnum, int endnum) {
			this.startnum = startnum;
			this.endnum = endnum;
			flag = false;
		}

		@Override
		public void run() {
			final Message msg = new Message();
			// The failure code is chosen in advance, so an exception still reports the right kind
			// of error for this request.
			if(endnum==1){
				msg.what=FRISTERROR;
			}else{
				msg.what=ALLERROR;
			}
			Looper.prepare();   //完成Looper对象的创建
			try
			{
				Request request=Request.init(CustomerListActivity.this, "http://crm.example/waps/" + "index/Cause");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", startnum+"");
				request.addParams("page_size", endnum+"");
				String res=request.post();
				Log.d("resCustomerListActivity", res);
				JSONObject json=new JSONObject(res);
				if(json.getString("qtRstBoot").equals("1")){
					total=Integer.parseInt(json.getString("count").toString());
					if(endnum==1){
						msg.what=FRISTOK;
					}else{
						msg.what=ALLOK;
					}
					msg.obj=json.getJSONArray("result");
				}else{
					// The server's message becomes the error text that the handler shows.
					msg.obj=json.getString("qtRstMsg");
				}

			}
			catch (Exception e)
			{
				msg.obj="数据请求失败";
			}

			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();      
		}
	}

	/**
	 * Created on the main thread, so every message is handled there. Because dispatchMessage is
	 * overridden, handleMessage is never reached. After any case, the wait dialog is closed.
	 */
	Handler myHandler = new Handler() {   
		public void dispatchMessage(Message msg) {   
			switch (msg.what)   
			{   
			case ALLOK:   
				flag = true;
				all_footview.setVisibility(View.GONE);
				JSONArray jsonArray=(JSONArray) msg.obj;
				json2list(jsonArray,0);
				break;   
			case ALLERROR:
				flag = true;
				all_footview.setVisibility(View.GONE);           
				String strerr=(String) msg.obj;
				// This particular server message is replaced with a fixed empty-list text; any
				// other message is shown as it is.
				if(strerr.equals("没有找到匹配的数据")){
					((TextView)listView.getEmptyView()).setText("暂时没有市场活动");
				}else{
					((TextView)listView.getEmptyView()).setText(strerr);
				}

				break; 
			case 0:   
				ErrorDialog errorDialog00=new ErrorDialog(CustomerListActivity.this,(String) msg.obj);
				errorDialog00.show();
				break;
			case FRISTOK:
				flag = true;
				all_footview.setVisibility(View.GONE);
				JSONArray jsonArray02=(JSONArray) msg.obj;
				json2list(jsonArray02,1);
				break;
			case FRISTERROR:
				flag = true;
				all_footview.setVisibility(View.GONE);
				ErrorDialog errorDialog02=new ErrorDialog(CustomerListActivity.this,(String) msg.obj);
				errorDialog02.show();
				break;
			case 2:   
				pass();
				break;
			}   
			if(waiting !=null && waiting.isShowing()){
				waiting.cancel();
			}
		}   
	};  



	/**
	 * Copies every key of each JSON object into a string map. With tag 0 the maps are appended;
	 * otherwise each one is inserted at index 0, so several rows would land in reverse order. An
	 * object that fails to parse is skipped. The scroll listener is set again on each call.
	 */
	public void json2list(JSONArray jsonArray,int tag){

		for(int i=0;i<jsonArray.length();i++){
			JSONObject json;
			try
			{
				json = jsonArray.getJSONObject(i);
				Map<String, String> map=new HashMap<String, String>();
				Iterator<?> its=json.keys();
				while(its.hasNext()){
					String key=its.next().toString();
					map.put(key, json.getString(key));
					Log.d(key, json.getString(key));
				}
				if(tag==0){
					data.add(map);
				}else{
					data.add(0,map);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		simpleAdapter.notifyDataSetChanged();
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					position=listView.getFirstVisiblePosition();
				}
				// Loads more only when scrolling stops with the footer as the last visible item.
				// For example, with 10 rows, firstVisible 4 and visibleCount 7 give 4+7-1=10,
				// which equals getCount() of 10, so a request starts at offset 10.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && all_lastVisibleIndex == simpleAdapter.getCount() && data.size()<total && flag) {
					flag = false;
					all_footview.setVisibility(View.VISIBLE);
					start=data.size();
					new MyThread(start,10).start();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount){
				all_lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			}});
		listView.setSelection(position);


	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{

	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{

	}
}
