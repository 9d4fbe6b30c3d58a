/*
 * Shows the replies to one shared item, whose id comes from the "msgid" intent extra, and lets the
 * user post a new reply. Worker threads post requests through Request and hand the raw response
 * string to the handler in a Message whose what code names both the request type and whether it
 * succeeded. The handler runs on the UI thread, closes the wait dialog, re-enables loading and
 * passes successful responses to analyAllJson or analyReplyJson, which parse the JSON and update
 * the list. Pages load when the user scrolls to the footer. After a reply is posted, one row from
 * start 0 is fetched and placed at the top.
 */
package com.qt.qtmc.share;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.CustomDialog;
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

public class ShareReplyList extends Activity implements OnScrollListener{
	
	//ListView
	private ListView listAll;
	//应用实体类
	private imApp app;
	//加载动画类
	private WaitDialog waitdialog;
	//发表回复对话框
	private CustomDialog send_dialog;
	//发送回复按钮
	private Button replysend;
	//发表评论的文字内容
	private TextView replyContent;
	/**
	 * Shown only when a fetch returns no rows; opens the reply dialog like the send image does.
	 */
	private Button replyfirst;
	
	/**
	 * Trimmed reply text, set on the UI thread before AddReplyThread starts and read by that
	 * thread.
	 */
	private String text;
	
	private ImageView send;
	
	//适配器
	SimpleAdapter allAdapter;
	//回复信息列表
	private List<Map<String,String>> Alls;
	//listView的底部更多数据布局
	private View all_footview;
	//分享id
	private String msgId;
	//每页个数
	private int pagesize=10;
	//开始下标
	private int start = 0;
	//总数
	private int total=0;
	//是否可加载更多标识
	private boolean flag = true;
	//获取最底部数据下标
	private int all_lastVisibleIndex;
	//定位数据的位置
	private int positionall=0;
	
	//返回信息类型
	private static final int ALLOK=0;
	private static final int ALLERROR=1;
	/**
	 * Each request type has an OK and an ERROR code; the FRIST pair marks a fetch with end 1, the
	 * one-row refresh after posting.
	 */
	private static final int REPLYOK=2;
	private static final int REPLYERROR=3;
	private static final int FRISTOK=4;
	private static final int FRISTERROR=5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharereplylist);
		app=(imApp) getApplication();
		msgId=getIntent().getStringExtra("msgid");
		listAll = (ListView) findViewById(R.id.share_reply_list);
		Alls = new ArrayList<Map<String, String>>();
		all_footview = getLayoutInflater().inflate(
				R.layout.myattention_more_date, null);
		// The footer is added before setAdapter, which older ListView versions require.
		listAll.addFooterView(all_footview);
		send=(ImageView) findViewById(R.id.share_reply_send);
		replyfirst=(Button) findViewById(R.id.share_reply_first);
		
		waitdialog=new WaitDialog(this, "数据加载中，请稍后。。。");
		waitdialog.show();
		send_dialog=new CustomDialog(this, R.layout.sharereply_send);
		send_dialog.show();
		// The dialog is shown and cancelled once before its child views are looked up; the two
		// buttons below reopen it.
		send_dialog.cancel();
		replyContent=(TextView) send_dialog.findViewById(R.id.share_reply_text);
		replysend=(Button) send_dialog.findViewById(R.id.share_reply_btn);
		replysend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				text=replyContent.getText().toString().trim();
				// Whitespace-only input trims to empty and only shows a toast, so no request is
				// sent.
				if (text.equals("")) {
					Toast.makeText(ShareReplyList.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
				}
				else {
					waitdialog.show();
					new AddReplyThread().start();
				}
			}

			
		});
		replyfirst.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				replyfirst.setVisibility(View.GONE);
				send_dialog.show();
				
			}
		});
		send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				replyfirst.setVisibility(View.GONE);
				send_dialog.show();
				
			}
		});
		allAdapter = new SimpleAdapter(ShareReplyList.this, Alls, R.layout.sharereplylist_item,
				new String[] { "QT_NAME", "QT_ARTI_CONTENT","QT_ARTI_PUSHTIME"}, new int[] {
						  R.id.share_reply_item_name,
						R.id.share_reply_item_content,
						R.id.share_reply_item_time});
		listAll.setAdapter(allAdapter);
		//第一次加载时刷新
		new GetAllThread(start, pagesize).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	//异步回复内容请求
		class GetAllThread extends Thread {
			/**
			 * Sent as the "start" and "end" parameters; an endnum of 1 switches the result codes
			 * to the FRIST pair.
			 */
			int startnum = 0;
			int endnum = 0;
			String strResult;

			public GetAllThread(int startnum, int endnum) {
				this.startnum = startnum;
				this.endnum = endnum;
				// Cleared on the creating thread so the scroll listener starts no second page load
				// until the handler sets it back to true.
				flag = false;
			}

			@Override
			public void run() {
				Message msg = new Message();
				// The error code is set first and switched to OK only if post returns, so any
				// exception leaves the error code with an error text in strResult.
				if (endnum==1) {
					msg.what = FRISTERROR;
				}else {
					msg.what = ALLERROR;
				}

				try {
					String url = "http://share-service.example/waps/Share/listrepaly";
					Request request = Request.init(ShareReplyList.this, url);
					request.addParams("usercode", app.getUserCode());
					request.addParams("username", app.getUserName());
					request.addParams("password", app.getPassword());
					request.addParams("shareId", msgId);
					request.addParams("start", startnum + "");
					request.addParams("end", endnum + "");
					strResult = request.post();
					if (endnum==1) {
						msg.what = FRISTOK;
					}else {
					msg.what = ALLOK;
					}
				} catch (InterruptedException e) {
					strResult = "请求中断";
					strResult = "网络繁忙";
				} catch (JSONException e) {
					strResult = "数据格式错误";
				} catch (Exception e) {
					e.printStackTrace();
					strResult = "请求失败";
				}
				// Holds either the raw response or one of the error texts set above.
				msg.obj = strResult;
				handler.sendMessage(msg);
			}
		}
		
	
	//异步执行添加回复的异步方法
		class AddReplyThread extends Thread {
			String strResult;

			public AddReplyThread() {
				
			}

			@Override
			public void run() {
				Message msg = new Message();
				// Stays REPLYERROR unless post returns normally.
				msg.what = REPLYERROR;

				try {
					String url = "http://share-service.example/waps/Share/addreplay";
					Request request = Request.init(ShareReplyList.this, url);
					request.addParams("usercode", app.getUserCode());
					request.addParams("username", app.getUserName());
					request.addParams("password", app.getPassword());
					request.addParams("shareId", msgId);
					request.addParams("Content", text);
					strResult = request.post();
					msg.what = REPLYOK;
				} catch (InterruptedException e) {
					strResult = "请求中断";
					strResult = "网络繁忙";
				} catch (JSONException e) {
					strResult = "数据格式错误";
				} catch (Exception e) {
					e.printStackTrace();
					strResult = "请求失败";
				}
				msg.obj = strResult;
				handler.sendMessage(msg);
			}
		}

		private void analyReplyJson(String string) {
			try {
				JSONObject resjsonObject=new JSONObject(string);
				// A reqResult of "0" means the server refused the reply; errorReason is shown.
				if(resjsonObject.getString("reqResult").equals("0")){
					Toast.makeText(ShareReplyList.this, "添加失败,原因是"+resjsonObject.getString("errorReason"), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ShareReplyList.this, "回复成功", Toast.LENGTH_SHORT).show();
					waitdialog.show();
					send_dialog.cancel();
					replyContent.setText("");
					// Start 0 and end 1 makes the handler receive FRISTOK and call analyAllJson
					// with tag 1, which inserts the returned row at index 0 instead of reloading
					// the whole list.
					new GetAllThread(0,1).start();
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


	private void analyAllJson(String string, int tag) {
		try {
		
			// 解析返回数据
			JSONObject resjsonObject = new JSONObject(string);
			if (resjsonObject.getString("reqResult").equals("0")) {
				String errorReason = resjsonObject.getString("errorReason");
				Toast.makeText(ShareReplyList.this, "查询失败,原因是" + errorReason, Toast.LENGTH_SHORT)
						.show();
			} else {
				// total is the server's full reply count and decides whether more pages can be
				// requested.
				total = Integer.parseInt(resjsonObject.getString("count").toString());
				JSONArray jsonArray = resjsonObject
						.getJSONArray("messageData");
				// An empty page reveals the prompt button for posting a reply.
				if (jsonArray.length()==0) {
					replyfirst.setVisibility(View.VISIBLE);
				}else {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.optJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						Iterator<String> iter = jsonObject.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							// Content arrives as HTML and is reduced to its plain text for the
							// list item.
							if (key.equals("QT_ARTI_CONTENT"))
								map.put(key, Html.fromHtml(jsonObject.getString(key)) + "");
							else
								map.put(key, jsonObject.getString(key));
						}
						// Tag 0 appends a page at the end; any other tag inserts at the front.
						if (tag == 0)
							Alls.add(map);
						else
							Alls.add(0, map);
					}
				}
			
			}
		} catch (JSONException e) {
			// On a parse error the adapter is still refreshed and the listener still set below.
			e.printStackTrace();
			Toast.makeText(ShareReplyList.this, "请求回复内容失败，请重试！", Toast.LENGTH_SHORT).show();
		}
		allAdapter.notifyDataSetChanged();
		// A new listener replaces the old one after every parse; the activity's own empty scroll
		// methods are not used here.
		listAll.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					positionall = listAll.getFirstVisiblePosition();

				}
				// 停止滚动且到达底部时加载更多
				if (scrollState == SCROLL_STATE_IDLE
						&& all_lastVisibleIndex == allAdapter.getCount()) {
					if ((Alls.size() < total) && flag) {
						flag = false;
						all_footview.setVisibility(View.VISIBLE);
						// For example, with 10 rows loaded and a total of 25, the request sends
						// start 10 and end 10.
						start = Alls.size();
						new GetAllThread(start, pagesize).start();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Index of the last visible list position, footer included.
				all_lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		// Restores the first visible position recorded when scrolling last stopped, so the list
		// does not jump after the data changes.
		listAll.setSelection(positionall);
		// The total > 0 check keeps the message from showing for an item with no replies.
		if (Alls.size() >= total && total > 0) {
			Toast.makeText(ShareReplyList.this, "已经全部加载完毕", Toast.LENGTH_SHORT).show();
		}
	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Messages that arrive after the activity starts finishing are dropped so no dialogs
			// or toasts are opened on it.
			if (!ShareReplyList.this.isFinishing()) {
				switch (msg.what) {
				case FRISTOK:
					// Every case sets flag back to true so scrolling can request the next page
					// again.
					flag=true;
					waitdialog.cancel();
					all_footview.setVisibility(View.GONE);
					// 访问成功返回功能
					String fristres = (String) msg.obj;
					Log.d("回复列表", fristres);
					analyAllJson(fristres,1);
					break;
				case FRISTERROR:
					flag=true;
					waitdialog.cancel();
					Toast.makeText(ShareReplyList.this,
							"刷新失败"+(String) msg.obj, Toast.LENGTH_SHORT).show();
					all_footview.setVisibility(View.GONE);
					break;
				case REPLYERROR:
					flag=true;
					send_dialog.cancel();
					waitdialog.cancel();
					ErrorDialog error02 = new ErrorDialog(ShareReplyList.this,
							"回复添加失败,原因是" + (String) msg.obj);
					error02.show();
					break;
				case REPLYOK:
					flag=true;
					waitdialog.cancel();
					Log.d("回复结果", (String)msg.obj);
					analyReplyJson((String)msg.obj);
					break;
				case ALLERROR:
					flag=true;
					waitdialog.cancel();
					all_footview.setVisibility(View.GONE);
					ErrorDialog error = new ErrorDialog(ShareReplyList.this,
							"请求失败" + (String) msg.obj);
					error.show();
					break;
				case ALLOK:
					flag=true;
					waitdialog.cancel();
					all_footview.setVisibility(View.GONE);
					// 访问成功返回功能
					String allres = (String) msg.obj;
					Log.d("回复列表", allres);
					analyAllJson(allres,0);
					break;
				}
			}
		}
	};
	/**
	 * Empty; list scrolling is handled by the listener set in analyAllJson.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

}
