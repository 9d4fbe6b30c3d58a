/*
 * Loads assessment rows from the server on a worker thread, shows them in a pull-to-refresh list
 * and sends chosen scores and remarks back. onCreate and onRefresh start GetJson, and its reply
 * reaches the main-thread handler, which clears arrayList and has analyJson rebuild it. The
 * adapter shares that same list, and its text watchers write edits straight into the row maps.
 * onClick later reads those maps, and Submit posts its reply to the same handler. The fields
 * isSubmit and state are set while a reply is parsed and then decide the submit button and every
 * row's status label.
 */
package com.qt.qtmc.mbo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.NameTextView;
import com.qt.qtmc.myattention.Util;
import com.qt.qtmc.myattention.xlistview.XListView;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考核提交界面
 * 
 */

@SuppressLint("HandlerLeak")
public class Ccore extends Activity implements XListView.IXListViewListener, View.OnClickListener {

    /**
     * Message codes for the handler. LOADING shows the wait dialog, OK carries the fetched JSON,
     * SUBMIT carries the submit reply, and ERROR is sent when a query gives no string.
     */
    private static final int LOADING = 0;
    private static final int OK = 1;
    private static final int ERROR = 2;
    private static final int SUBMIT = 3;

    private XListView mbo_ccore_xlist;
    private LinearLayout mbo_ccore_layout;
    private TextView mbo_ccore_submit, mbo_ccore_sjgao,
                    mbo_ccore_sjdi, mbo_ccore_QT_UPNUM,
                    mbo_ccore_QT_DOWNNUM;

    /**
     * One map per "result" entry, keyed by the server's field names. The adapter holds this same
     * list object, so changes here show after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String,String>> arrayList;

	private CcoreAdapter adapter;
	private WaitDialog waitDialog;
	private Handler mHandler;

	/**
	 * The "submit" value of the last parsed reply. getView gives every row the same status label
	 * from it, and "1" means submitted.
	 */
	private String state;

	private int save_position ;

	private int count = 0;

	/**
	 * Set true for each successful load before parsing. analyJson clears it at the first row whose
	 * QT_ISTRUE is not "2", and if it stays true the submit button is hidden.
	 */
	private boolean isSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before init, which looks up views in this layout.
		this.setContentView(R.layout.mbo_ccore);
		init();
		// Shows the wait dialog before the fetch starts; the OK or ERROR reply from GetJson
		// dismisses it.
		Message message = new Message();
        message.what = LOADING;
        handler.sendMessage(message);
        new GetJson().start();
	}

	private void init() {
		// Used only to delay the reset in onLoadMore.
		mHandler = new Handler();
		arrayList = new ArrayList<HashMap<String,String>>();
		mbo_ccore_xlist = (XListView) findViewById(R.id.mbo_ccore_xlist);
		mbo_ccore_xlist.setPullLoadEnable(true);
		adapter = new CcoreAdapter(arrayList);
		mbo_ccore_xlist.setAdapter(adapter);
		mbo_ccore_xlist.goneFooterView();
		mbo_ccore_xlist.setXListViewListener(this);

		mbo_ccore_layout = (LinearLayout) findViewById(R.id.mbo_ccore_layout);
		mbo_ccore_submit = (TextView) findViewById(R.id.mbo_ccore_submit);
		// The summary layout stays hidden until a successful reply is parsed.
		mbo_ccore_layout.setVisibility(View.GONE);
		mbo_ccore_submit.setOnClickListener(this);

		mbo_ccore_QT_UPNUM = (TextView) findViewById(R.id.mbo_ccore_QT_UPNUM);
		mbo_ccore_sjgao = (TextView) findViewById(R.id.mbo_ccore_sjgao);
		mbo_ccore_QT_DOWNNUM = (TextView) findViewById(R.id.mbo_ccore_QT_DOWNNUM);
		mbo_ccore_sjdi = (TextView) findViewById(R.id.mbo_ccore_sjdi);
	}

	/**
	 * Built with no Looper while the activity is constructed, so it binds to the main thread and
	 * handleMessage can touch views; both worker threads report here.
	 */
	Handler handler=new Handler(){@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case LOADING:
			// Each LOADING creates a new dialog, and the field keeps only the latest one for later
			// dismissal.
			waitDialog = new WaitDialog(Ccore.this,"正在加载，请稍后...");
			waitDialog.show();
			break;

		case OK:
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			try {
			    // qtRstBoot "1" means success; any other value shows qtRstMsg. Malformed JSON or a
			    // missing key ends in the generic server-error toast.
			    JSONObject jsonObject = new JSONObject(msg.obj.toString());
			    if (jsonObject.getString("qtRstBoot").equals("1")) {
			    	isSubmit = true;
			    	// Clearing before parsing makes a refresh replace the rows rather than append
			    	// to them.
			    	arrayList.clear();
                    analyJson(msg.obj.toString());
                } else {
                    Toast.makeText(Ccore.this,jsonObject.getString("qtRstMsg"),Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(Ccore.this,"服务器异常,请稍后再试..",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
			break;
		case ERROR:
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			Toast.makeText(Ccore.this,"网络异常，请检查网络!",Toast.LENGTH_SHORT).show();
			break;
		case SUBMIT:
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			try {
				// The reply is only reported; the list is not reloaded after a submit.
				JSONObject jsonObject = new JSONObject(msg.obj.toString());
				if (jsonObject.getString("qtRstBoot").equals("1")) {
					Toast.makeText(Ccore.this,"提交成功！",Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Ccore.this,jsonObject.getString("qtRstMsg"),Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(Ccore.this,"服务器异常,请稍后再试..",Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		
	}
	
	};

	/**
	 * One-shot fetch worker. A Thread can be started only once, so each caller creates a new
	 * instance.
	 */
	private class GetJson extends Thread{
		String string;
		Message message = new Message();
		@Override
		public void run() {
			// Gives the worker thread its own message queue. Looper.loop below returns at once,
			// as the looper is quit just before it.
			Looper.prepare();
			try {
				 // An exception leaves string null, which is then reported as ERROR.
				 string = new Query((imApp) getApplication()).Ccore(Ccore.this);
				} catch (Exception e) {
				e.printStackTrace();
				}
			 if(string == null ){
			   message.what=ERROR;
			 }else {
				 message.obj = string;
				 message.what=OK;
			 }
			 handler.sendMessage(message);
			 Looper.myLooper().quit();
			 Looper.loop();
		}
	}

	/**
	 * Same pattern as GetJson, but it sends the comma-joined strings built in onClick and reports
	 * the reply as SUBMIT.
	 */
	private class Submit extends Thread{
		String string;
		Message message = new Message();
		String id,core,text;

		public Submit(String id,String core,String text) {
			this.id = id;
			this.core = core;
			this.text = text;
		}

		@Override
		public void run() {
			// Same Looper steps as GetJson; loop returns at once because quit comes first.
			Looper.prepare();
			try {
				 string = new Query((imApp) getApplication()).Callsave(Ccore.this,id,core,text);
				} catch (Exception e) {
				e.printStackTrace();
				}
			 if(string == null ){
			   message.what=ERROR;
			 }else {
				 message.obj = string;
				 message.what=SUBMIT;
			 }
			 handler.sendMessage(message);
			 Looper.myLooper().quit();
			 Looper.loop();
		}
	}

	
/**
 * Binds one row map per list item. For editable rows, the row's editors copy every change back
 * into that map.
 */
private class CcoreAdapter extends BaseAdapter {

	 private ArrayList<HashMap<String,String>> arrayList;
	 public CcoreAdapter(ArrayList<HashMap<String,String>> list) {
	  this.arrayList = list;
	 }

	 @Override
	 public int getCount() {
	  return arrayList.size();
	 }

	 @Override
	 public Object getItem(int position) {
	  return arrayList.get(position); 
	 }

	 @Override
	 public long getItemId(int position) {
	  return position;
	 }

	 @Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
	  // Recycled views are reused as they are, so every field below is set again on each bind.
	  if(convertView == null){
	   convertView = getLayoutInflater().inflate(R.layout.mbo_ccore_item,null);
	  }
	  save_position = position;
	  HashMap<String,String> mbo_ccore_item = arrayList.get(position);
	  
	  NameTextView mbo_ccore_item_name = (NameTextView)convertView.findViewById(R.id.mbo_ccore_item_name);
	  TextView mbo_ccore_item_state = (TextView)convertView.findViewById(R.id.mbo_ccore_item_state);
	  TextView mbo_ccore_item_xishu = (TextView)convertView.findViewById(R.id.mbo_ccore_item_xishu);
	  TextView mbo_ccore_item_location = (TextView)convertView.findViewById(R.id.mbo_ccore_item_location);
	  TextView mbo_ccore_item_score = (TextView)convertView.findViewById(R.id.mbo_ccore_item_score);
	  TextView mbo_ccore_item_score1 = (TextView)convertView.findViewById(R.id.mbo_ccore_item_score1);
	  final EditText mbo_ccore_item_score2 = (EditText)convertView.findViewById(R.id.mbo_ccore_item_score2);
	  TextView mbo_ccore_item_text = (TextView)convertView.findViewById(R.id.mbo_ccore_item_text);
	  final EditText mbo_ccore_item_text2 = (EditText)convertView.findViewById(R.id.mbo_ccore_item_text2);
	  // Watchers find their row through this tag rather than by any stored index, so a recycled
	  // view writes to the row it currently shows.
	  mbo_ccore_item_score2.setTag(position);
	  mbo_ccore_item_text2.setTag(position);
	  
	  mbo_ccore_item_name.setText(mbo_ccore_item.get("QT_USER_NAME"));
	  mbo_ccore_item_xishu.setText(mbo_ccore_item.get("shishu"));
	  mbo_ccore_item_location.setText(mbo_ccore_item.get("QT_NAME"));
	  mbo_ccore_item_score.setText(mbo_ccore_item.get("QT_SCORE"));
	  mbo_ccore_item_score1.setText(mbo_ccore_item.get("QT_RSCORE"));
	  // The editors start with the same stored values that the read-only fields show.
	  mbo_ccore_item_score2.setText(mbo_ccore_item.get("QT_RSCORE"));
	  mbo_ccore_item_text.setText(mbo_ccore_item.get("QT_RTEXT"));
	  mbo_ccore_item_text2.setText(mbo_ccore_item.get("QT_RTEXT"));
	  
	  // Rows with QT_ISTRUE "2" show editable score and remark fields. All other rows show the
	  // read-only copies.
	  if (mbo_ccore_item.get("QT_ISTRUE").equals("2")) {
		  mbo_ccore_item_score1.setVisibility(View.GONE);
		  mbo_ccore_item_text.setVisibility(View.GONE);
		  mbo_ccore_item_score2.setVisibility(View.VISIBLE);
		  mbo_ccore_item_text2.setVisibility(View.VISIBLE);
	}else{
		  mbo_ccore_item_score1.setVisibility(View.VISIBLE);
		  mbo_ccore_item_text.setVisibility(View.VISIBLE);
		  mbo_ccore_item_score2.setVisibility(View.GONE);
		  mbo_ccore_item_text2.setVisibility(View.GONE);
	}

	// One screen-wide value, so all rows get the same label.
	if (state.equals("1")) {
		mbo_ccore_item_state.setText("已提交");
		mbo_ccore_item_state.setBackgroundColor(Color.argb(0xFF, 0xCC, 0xCC, 0x00));
	} else {
		mbo_ccore_item_state.setText("未提交");
		mbo_ccore_item_state.setBackgroundDrawable(null);
	}

	  mbo_ccore_item_score2.addTextChangedListener(new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		
			// Each change is stored in the row's QT_RSCORE at once, so there is no separate save
			// step.
			arrayList.get((Integer) mbo_ccore_item_score2.getTag()).put("QT_RSCORE", s.toString());
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}

	});
	  
	  mbo_ccore_item_text2.addTextChangedListener(new TextWatcher() {
		  public void onTextChanged(CharSequence s, int start, int before,
			  int count) {
		  // Same write-back as above, for the remark in QT_RTEXT.
		  arrayList.get((Integer) mbo_ccore_item_text2.getTag()).put("QT_RTEXT", s.toString());
		  }
	 
		  public void beforeTextChanged(CharSequence s, int start, int count,
			  int after) {
		  }
	 
		  public void afterTextChanged(Editable s) {
		  }
		  
		  });
	  
	  
	  return convertView;
	 }
	}

    /**
     * Ends both the refresh and load-more animations and stamps the refresh time.
     */
    private void onLoad() {
        mbo_ccore_xlist.stopRefresh();
        mbo_ccore_xlist.stopLoadMore();
        mbo_ccore_xlist.setRefreshTime(Util.getInstance().getDate());
    }

	@Override
    public void onRefresh() {
        onLoad();
        new GetJson().start();
    }

    @Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			    onLoad();
			}
		}, 2000);
	}


	@Override
	public void onClick(View v) {
		String id = "";
    	String core = "";
    	String text = "";
		// Joins the rows whose QT_ISTRUE is not "2" in list order, each value prefixed with a
		// comma. For example, ids "7" and "9" give ",7,9". A remark's own commas become "，",
		// so the server splits the remarks into as many parts as the ids.
		for (int i = 0; i < arrayList.size(); i++) {
			if (!arrayList.get(i).get("QT_ISTRUE").equals("2")) {
				count++;
				id+=","+arrayList.get(i).get("QT_ID");
				core+=","+arrayList.get(i).get("QT_RSCORE");
				text+=","+arrayList.get(i).get("QT_RTEXT").replace(",", "，");
			}
		}
		// Drops the leading comma, so ",7,9" becomes "7,9". When no such row is left, nothing
		// is sent.
		if (id.length() == 0) {
			return;
		}
		id = id.substring(1,id.length());
		core = core.substring(1,core.length());
		text = text.substring(1,text.length());
		Log.v("id", id);
		Log.v("core", core);
		Log.v("text", text);
		
		// The wait dialog is shown before the view id is checked. Only the submit button starts
		// Submit, whose SUBMIT or ERROR reply dismisses the dialog.
		Message message = new Message();
		message.what = LOADING;
		handler.sendMessage(message);
		switch (v.getId()) {
		case R.id.mbo_ccore_submit:
		    new Submit(id,core,text).start();
			break;

		default:
			break;
		}
	}
	/**
	 * Kept in a field so that the button listeners, created before the dialog, can cancel it when
	 * clicked.
	 */
	private Dialog checkDialog;
	@Override
	public void onBackPressed() {
		// For drawer states 0 and 1, Back toggles the menu. Any other state asks for confirmation
		// before finishing.
		int state = MboMain.mDrawer.getDrawerState();
		if (state == 0 || state == 1) {
			MboMain.mDrawer.toggleMenu();
		} else {
			View checkView;
			checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);
			TextView content = (TextView) checkView.findViewById(R.id.project_task_exit_content);
			Button yesB = (Button) checkView.findViewById(R.id.project_task_exit_yes);
			Button noB = (Button) checkView.findViewById(R.id.project_task_exit_no);
			noB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkDialog.cancel();
				}
			});
			content.setText("确定要退出月度考核吗?");
			yesB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					checkDialog.cancel();
					finish();
				}
			});
			// Assigned after the listeners are set up; they read the field only when clicked, by
			// which time it holds this dialog.
			checkDialog = new CustomDialog(Ccore.this, checkView);
			checkDialog.show();
		}
	}

	/**
	 * Any missing key throws JSONException, which is caught below. Rows added before the failure
	 * stay in the list, and the adapter is still notified.
	 */
	private void analyJson(String string) {
		try {
		    JSONObject jsonObject = new JSONObject(string);
		    // Read first, because the status labels in getView depend on it.
		    state = jsonObject.getString("submit");
		    JSONObject renshu = jsonObject.getJSONObject("renshu");
		    mbo_ccore_QT_UPNUM.setText(renshu.getString("QT_UPNUM"));
		    mbo_ccore_QT_DOWNNUM.setText(renshu.getString("QT_DOWNNUM"));
		    mbo_ccore_sjgao.setText(jsonObject.getString("sjgao"));
		    mbo_ccore_sjdi.setText(jsonObject.getString("sjdi"));

			// Shown here, but hidden again below if an unsubmitted row brings up the submit
			// button.
			mbo_ccore_layout.setVisibility(View.VISIBLE);

            JSONArray jsonArray = jsonObject.getJSONArray("result");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
            	HashMap<String,String> hashMap = new HashMap<String,String>();
                hashMap.put("QT_ID", json.getString("QT_ID"));
                hashMap.put("QT_USER_NAME", json.getString("QT_USER_NAME"));
                hashMap.put("QT_SCORE", json.getString("QT_SCORE"));
                hashMap.put("QT_RSCORE", json.getString("QT_RSCORE"));
                hashMap.put("QT_NAME", json.getString("QT_NAME"));
                hashMap.put("QT_RTEXT", json.getString("QT_RTEXT"));
                hashMap.put("shishu", json.getString("shishu"));
                hashMap.put("QT_ISTRUE", json.getString("QT_ISTRUE"));

            	// Fires for the first row whose QT_ISTRUE is not "2". Clearing isSubmit stops
            	// later rows from repeating it and keeps the button shown after the loop.
            	if (!json.getString("QT_ISTRUE").equals("2") && isSubmit) {
            	    isSubmit=false;
            		mbo_ccore_submit.setVisibility(View.VISIBLE);
            		mbo_ccore_layout.setVisibility(View.GONE);
				}
                arrayList.add(hashMap);
            }
            // Still true only when no row is left unsubmitted, so there is nothing to submit.
            if (isSubmit) {
            	mbo_ccore_submit.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
            
        } catch (JSONException e) {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
        }
    }
}
