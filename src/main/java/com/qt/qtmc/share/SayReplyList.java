/*
 * Shows the replies to one post, whose id comes from the "msgid" intent extra, as a paged list,
 * and lets the user add a reply. Worker threads post to the server and pass the raw response
 * string to the handler on the main thread. The message code says whether the call succeeded and
 * whether it was a page load or a newest-reply fetch. The handler parses the JSON into maps held
 * in Alls, which backs the SimpleAdapter. Scrolling to the footer requests the next page starting
 * at Alls.size(), but only while flag is true; flag is cleared when a GetAllThread is built and
 * set again by the handler.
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

public class SayReplyList extends Activity implements OnScrollListener{
	/**
	 * Message codes for the handler. Each thread sets an error code first and switches to the OK
	 * code only after post returns, so any exception leaves the error code in place.
	 */
	private static final int ALLOK=0;
	private static final int ALLERROR=1;
	private static final int REPLYOK=2;
	private static final int REPLYERROR=3;
	/**
	 * FRISTOK and FRISTERROR mark the one-item fetch made after a reply is added; that item is
	 * inserted at the head of the list instead of appended.
	 */
	private static final int FRISTOK=4;
	private static final int FRISTERROR=5;
	private imApp app;
	private String msgId;
	private ListView listAll;
	private List<Map<String, String>> Alls;
	SimpleAdapter allAdapter;
	private View all_footview;
	
	/**
	 * start is the offset of the next page. total is the count the server reported, and paging
	 * stops once Alls.size() reaches it.
	 */
	private int pagesize=10;
	private int start=0;
	private int total=0;
	/**
	 * The adapter position of the last visible row, updated in onScroll. The footer sits at
	 * position Alls.size(), so this equals allAdapter.getCount() exactly when the footer is on
	 * screen.
	 */
	private int  all_lastVisibleIndex;
	/**
	 * The first visible position saved when scrolling stops; it is restored after each reload so
	 * the view does not jump.
	 */
	private int positionall=0;
	private boolean flag=true;
	private ImageView send;
	private Button replyfirst;
	private CustomDialog send_dialog;
	private TextView replyContent;
	private Button replysend;
	private String text;
	private WaitDialog waitdialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharereplylist);
		app=(imApp) getApplication();
		msgId=getIntent().getStringExtra("msgid");
		listAll=(ListView) findViewById(R.id.share_reply_list);
		Alls=new ArrayList<Map<String,String>>();
		// The footer row is shown while another page is loading and hidden by every handler case
		// except the reply ones.
		all_footview = this.getLayoutInflater().inflate(R.layout.myattention_more_date, null);
		listAll.addFooterView(all_footview);
		send=(ImageView) findViewById(R.id.share_reply_send);
		replyfirst=(Button) findViewById(R.id.share_reply_first);
		waitdialog=new WaitDialog(SayReplyList.this,"数据加载中，请稍后。。。");
		waitdialog.show();
		// The dialog is shown and cancelled at once. Its reply field and send button are then
		// looked up and stay bound for the life of the activity.
		send_dialog=new CustomDialog(SayReplyList.this,R.layout.sharereply_send);
		send_dialog.show();
		send_dialog.cancel();
		replyContent=(TextView) send_dialog.findViewById(R.id.share_reply_text);
		replysend=(Button) send_dialog.findViewById(R.id.share_reply_btn);
		replysend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The trimmed text is kept in the text field, which AddReplyThread sends as
				// Content. A blank or whitespace-only reply gets a toast and no request.
				text=replyContent.getText().toString().trim();
				if(text.equals("")){
					Toast.makeText(SayReplyList.this,"回复内容不能为空", 2000).show();
				}else{
					waitdialog.show();
					new AddReplyThread().start();
				}
			}
		});
		replyfirst.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				replyfirst.setVisibility(View.GONE);
				send_dialog.show();
			}
		});
		send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				replyfirst.setVisibility(View.GONE);
				send_dialog.show();
			}
		});
		// Only these three JSON keys are drawn in a row; any other keys stored in a map are
		// ignored by the adapter.
		allAdapter=new SimpleAdapter(this,Alls,R.layout.sharereplylist_item,new String[]{"QT_NAME","QT_REVI_CONTENT","QT_REVI_PUSHTIME"},
						new int[]{R.id.share_reply_item_name,R.id.share_reply_item_content,R.id.share_reply_item_time});
		listAll.setAdapter(allAdapter);
		// First page: offset 0, with pagesize (10) passed as end, so the server gets start=0,
		// end=10.
		new GetAllThread(start, pagesize).start();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity is finishing are dropped, so no dialog or
			// toast opens on a closing screen.
			if(!isFinishing()){
				switch(msg.what){
				case ALLOK:
					flag=true;
					waitdialog.cancel();
					all_footview.setVisibility(View.GONE);
					// msg.obj is the response body on success, or a short failure text set in the
					// thread's catch blocks.
					String allres=(String) msg.obj;
					Log.d("回复列表", allres);
					analyAllJson(allres,0);
					break;
				case ALLERROR:
					flag=true;
					waitdialog.cancel();
					all_footview.setVisibility(View.GONE);
					ErrorDialog error=new ErrorDialog(SayReplyList.this,"请求失败"+(String)msg.obj);
					error.show();
					break;
				case REPLYOK:
					flag=true;
					waitdialog.cancel();
					Log.d("回复结果", (String)msg.obj);
					analyReplyJson((String)msg.obj);
					break;
				case REPLYERROR:
					flag=true;
					// Only a successful reply clears replyContent, so the typed text is kept for
					// another try.
					send_dialog.cancel();
					waitdialog.cancel();
					ErrorDialog error02=new ErrorDialog(SayReplyList.this,"回复添加失败,原因是"+(String)msg.obj);
					error02.show();
					break;
				case FRISTERROR:
					flag=true;
					waitdialog.cancel();
					Toast.makeText(SayReplyList.this, "刷新失败"+(String)msg.obj, 2000).show();
					all_footview.setVisibility(View.GONE);
					break;
				case FRISTOK:
					flag=true;
					waitdialog.cancel();
					all_footview.setVisibility(View.GONE);
					String fristres=(String) msg.obj;
					Log.d("回复列表", fristres);
					analyAllJson(fristres,1);
					break;
				}
			}
		};
	};
	private void analyReplyJson(String str) {
		try {
			JSONObject resjsonObject=new JSONObject(str);
			// A reqResult of "0" means the server refused and gives errorReason. Any other value
			// counts as success.
			if(resjsonObject.getString("reqResult").equals("0")){
				Toast.makeText(SayReplyList.this, "添加失败,原因是"+resjsonObject.getString("errorReason"), 1000).show();
			}else{
				Toast.makeText(SayReplyList.this, "回复成功", 1000).show();
				waitdialog.show();
		    	send_dialog.cancel();
		    	replyContent.setText("");
		    	// Start 0 and end 1 fetch just the newest reply. The handler treats it as FRISTOK
		    	// and puts it at index 0.
		    	new GetAllThread(0, 1).start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void analyAllJson(String json,int tag) {
		JSONObject jsonObject;
		try {
			JSONObject resjsonObject=new JSONObject(json);
			if(resjsonObject.getString("reqResult").equals("0")){
				Toast.makeText(SayReplyList.this, "查询失败,原因是"+resjsonObject.getString("errorReason"), 1000).show();
			}else{
				// total is refreshed on every successful parse. A count of 0 shows the first-reply
				// button and adds no rows.
				total=Integer.parseInt(resjsonObject.getString("count").toString());
				if(total==0){
					replyfirst.setVisibility(View.VISIBLE);
				}else{
					JSONArray jsonArray=resjsonObject.getJSONArray("result");
					for(int i=0;i<jsonArray.length();i++){
						jsonObject=jsonArray.optJSONObject(i);
						Map<String, String> map=new HashMap<String, String>();
						Iterator<String> iter=jsonObject.keys();
						while(iter.hasNext()){
							String key=iter.next();
							// Reply content is rendered from HTML to plain text; concatenating
							// with "" turns the Spanned result into a String.
							if(key.equals("QT_REVI_CONTENT")){
								map.put(key, ""+Html.fromHtml(jsonObject.getString(key)));
							}else{
								map.put(key, jsonObject.getString(key));
							}
						}
						// With tag 1, each item goes to index 0. With several items, later ones
						// would land above earlier ones; the single-item fetch avoids this.
						if(tag==0){
							Alls.add(map);
						}else{
							Alls.add(0, map);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(SayReplyList.this, "请求回复内容失败，请重试！", 1000).show();
		}
		// This runs even after a server refusal or a parse error, so the list shows whatever rows
		// were added.
		allAdapter.notifyDataSetChanged();
		listAll.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
					positionall = listAll.getFirstVisiblePosition();
		        }
				// Example: with 10 rows and total 25, first=3 and visible=8 give 3+8-1=10, which
				// matches getCount(). The request then uses start=10, end=10.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && all_lastVisibleIndex == allAdapter.getCount() && 
						Alls.size() < total && flag) {
					flag=false;
					all_footview.setVisibility(View.VISIBLE);
					// Using the current size as the offset means the next page follows every row
					// already shown, including one inserted after a reply.
					start=Alls.size();
					new GetAllThread(start, pagesize).start();;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				all_lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		listAll.setSelection(positionall);
    	// Zero totals are excluded, so an empty thread does not report that everything has loaded.
    	if(Alls.size()>=total && total>0){
    		Toast.makeText(SayReplyList.this, "已经全部加载完毕", 2000).show();
    	};
	}
	// endnum==1 fetches only the newest reply, which is put at the top of the list
	class GetAllThread extends Thread{
		int startnum=0;
		int endnum=0;
		String strResult;
		public GetAllThread(int startnum,int endnum){
			this.startnum=startnum;
			this.endnum=endnum;
			// This runs in the constructor, on the calling main thread, so flag is false before
			// the request starts.
			flag=false;
		}
		@Override
		public void run() {
			// The error code is set by default and replaced only after a successful post.
			Message msg=new Message();
			if(endnum==1){
				msg.what=FRISTERROR;
			}else{
				msg.what=ALLERROR;
			}
			try {
				String url = "http://share-service.example/waps/Share/listsayrepaly";
				Request request = Request.init( SayReplyList.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("sayId",msgId);
				request.addParams("start",startnum+"");
				request.addParams("end", endnum+"");
				strResult = request.post();
				if(endnum==1){
					msg.what=FRISTOK;
				}else{
					msg.what=ALLOK;
				}
			} catch (InterruptedException e) {
				strResult = "请求中断";
			}catch (JSONException e) {
				strResult = "数据格式错误";
			}catch (Exception e) {
				e.printStackTrace();
				strResult = "请求失败";
			}
			msg.obj=strResult;
			handler.sendMessage(msg);
		}
	}
	class AddReplyThread extends Thread{
		String strResult;
		@Override
		public void run() {
			// Same pattern as GetAllThread: REPLYERROR stays unless post returns, and the catch
			// text becomes msg.obj.
			Message msg=new Message();
			msg.what=REPLYERROR;
			try {
				String url = "http://share-service.example/waps/Share/addsayreplay";
				Request request = Request.init( SayReplyList.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("sayId",msgId);
				request.addParams("Content",text);
				strResult = request.post();
				msg.what=REPLYOK;
			} catch (InterruptedException e) {
				strResult = "请求中断";
				strResult = "网络繁忙";
			}catch (JSONException e) {
				strResult = "数据格式错误";
			}catch (Exception e) {
				e.printStackTrace();
				strResult = "请求失败";
			}
			msg.obj=strResult;
			handler.sendMessage(msg);
		}
	}
	/**
	 * The activity's own scroll callbacks do nothing; the list uses the listener installed in
	 * analyAllJson.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
