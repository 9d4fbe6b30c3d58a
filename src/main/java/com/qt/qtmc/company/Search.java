/*
 * Shows the companies the user follows and lets the user search for companies, follow a result, or
 * unfollow a followed one. Each server call runs on its own worker thread, which calls a Query
 * method and posts the raw reply string to the handler, or ERROR when no string came back. On the
 * main thread, the handler parses the JSON, dismisses the wait dialog and updates arrayList1
 * (followed) or arrayList2 (search results) and their adapters. Both lists share one screen, and
 * the return button switches back from results to followed companies. The row index of a pending
 * cancel or follow is kept in activity fields until the reply arrives.
 */
package com.qt.qtmc.company;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公对公查询
 */
@SuppressLint("HandlerLeak")
public class Search extends Activity implements OnClickListener{
	private Adapter1 adapter1;
	private Adapter2 adapter2;
	private ArrayList<HashMap<String, String>> arrayList1;
	private ArrayList<HashMap<String, String>> arrayList2;
	/**
	 * Index in arrayList1 of the row being unfollowed; the CancelAttention constructor writes it
	 * and the CANCEL_OK branch reads it.
	 */
	private int cancel_position;
	/**
	 * Index in arrayList2 of the row being followed; the AddAtention constructor writes it and the
	 * ADD_OK branch reads it.
	 */
	private int attention_position;
	private Dialog checkDialog;
	private WaitDialog waitDialog;
	/**
	 * LOADING is posted locally to show the wait dialog; the worker threads post the other codes,
	 * each carrying the server reply in obj.
	 */
	private static final int LOADING = 0;
	private static final int LIST_OK = 1;
	private static final int SEARCH_OK = 2;
	private static final int CANCEL_OK = 3;
	private static final int ADD_OK = 4;
	private static final int ERROR = 5;
	private EditText person_search_condition;
	private ImageView person_search_submit;
	private ListView company_search_list1;
	private ListView company_search_list2;
	private TextView company_search_text;
	private Button company_search_return;
	/**
	 * Created with no Looper argument, so it runs on the thread that constructs the activity, and
	 * every list and view update below happens there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING:
				// A new WaitDialog is built on each LOADING; the field keeps only the latest, and
				// that is the one later branches dismiss.
				waitDialog = new WaitDialog(Search.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case LIST_OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					// reqResult "1" means success. For "0", the qtRstMsg is checked against the
					// empty-result text, and any other case shows errorReason. If a key that is
					// read with getString is absent, getString throws JSONException and the
					// generic server error toast is shown instead.
					if (jsonObject.getString("reqResult").equals("1")) {
						JSONArray jsonArray = jsonObject.optJSONArray("data");
						// Rows are appended without clearing arrayList1; only onCreate starts
						// Caselist, so this branch fills the list once.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.optJSONObject(i);
							HashMap<String, String> map1 = new HashMap<String, String>();
							map1.put("QT_CODE", jsonObject2.getString("QT_CODE"));
							map1.put("name", jsonObject2.getString("QT_NAME"));
							arrayList1.add(map1);
						}
						adapter1.notifyDataSetChanged();
					} else if (jsonObject.getString("reqResult").equals("0")&& jsonObject.getString("qtRstMsg").equals("搜索结果为空")) {
							Toast.makeText(Search.this, "搜索结果为空",Toast.LENGTH_SHORT).show();
					} else {
							Toast.makeText(Search.this,jsonObject.getString("errorReason"),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Search.this, "服务器异常,请稍后再试..",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case SEARCH_OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// The return button gets its listener and becomes visible only once a search reply
				// has arrived.
				company_search_return.setOnClickListener(Search.this);
				// A fresh list replaces arrayList2, so a new search shows only its own results;
				// Adapter2 reads the field on each call, so it sees the new list.
				arrayList2 = new ArrayList<HashMap<String, String>>();
				company_search_return.setVisibility(View.VISIBLE);
				company_search_list1.setVisibility(View.GONE);
				company_search_list2.setVisibility(View.VISIBLE);
				company_search_text.setText("查询结果:");
				company_search_list2.setAdapter(adapter2);
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("reqResult").equals("1")) {
						JSONArray jsonArray = jsonObject.optJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.optJSONObject(i);
							HashMap<String, String> map2 = new HashMap<String, String>();
							map2.put("QT_CODE", jsonObject2.getString("QT_CODE"));
							map2.put("name", jsonObject2.getString("QT_NAME"));
							map2.put("QT_ATTE_STATE",	jsonObject2.getString("QT_ATTE_STATE"));
							arrayList2.add(map2);
						}
						adapter2.notifyDataSetChanged();
					} else if (jsonObject.getString("reqResult").equals("0")&& jsonObject.getString("qtRstMsg").equals("搜索结果为空")) {
							Toast.makeText(Search.this,"搜索结果为空", Toast.LENGTH_SHORT).show();
					} else {
							Toast.makeText(Search.this,jsonObject.getString("errorReason"),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Search.this, "服务器异常,请稍后再试..",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case CANCEL_OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("reqResult").equals("1")) {
						Toast.makeText(Search.this,"取消成功!", Toast.LENGTH_SHORT).show();
						// Removes the row whose button was tapped, using the position captured
						// when that row was bound.
						arrayList1.remove(cancel_position);
						adapter1.notifyDataSetChanged();

					}else if (jsonObject.getString("reqResult").equals("0")&& jsonObject.getString("qtRstMsg")	.equals("对不起您没有权限")) {
							Toast.makeText(Search.this,"对不起您没有权限", Toast.LENGTH_SHORT).show();
					} else {
							Toast.makeText(Search.this,jsonObject.getString("errorReason"),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Search.this, "服务器异常,请稍后再试..",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ADD_OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("reqResult").equals("1")) {
						Toast.makeText(Search.this, "添加成功!",Toast.LENGTH_SHORT).show();
						// Setting the state to "已收听" makes Adapter2 draw the row without a follow
						// action. The same HashMap object is then added to arrayList1, so both
						// lists hold that one map.
						arrayList2.get(attention_position).put("QT_ATTE_STATE", "已收听");;
						adapter2.notifyDataSetChanged();
						arrayList1.add(arrayList2.get(attention_position));
						adapter1.notifyDataSetChanged();	
					} else {
							Toast.makeText(Search.this,jsonObject.getString("errorReason"),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Search.this, "服务器异常,请稍后再试..",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			// Posted by a worker when its Query call returned null or threw.
			case ERROR:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(Search.this, "网络异常，请检查网络!",Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_search);
		person_search_condition = (EditText) findViewById(R.id.person_search_condition);
		company_search_text = (TextView) findViewById(R.id.company_search_text);
		company_search_return = (Button) findViewById(R.id.company_search_return);
		person_search_submit = (ImageView) findViewById(R.id.person_search_submit);
		person_search_submit.setOnClickListener(this);
		company_search_list1 = (ListView) findViewById(R.id.company_search_list1);
		company_search_list2 = (ListView) findViewById(R.id.company_search_list2);
		arrayList1 = new ArrayList<HashMap<String, String>>();
		arrayList2 = new ArrayList<HashMap<String, String>>();
		adapter1 = new Adapter1();
		adapter2 = new Adapter2();
		company_search_list1.setAdapter(adapter1);

		// The dialog is shown when the main loop handles this message, after onCreate returns; the
		// followed-company fetch starts at once on Caselist.
		Message message = new Message();
		message.what = Search.LOADING;
		handler.sendMessage(message);
		Caselist caselist = new Caselist();
		caselist.start();

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Each tap starts a new SearchCompany thread, which reads the search text from the
		// EditText off the main thread.
		case R.id.person_search_submit:
			Message message = new Message();
			message.what = Search.LOADING;
			handler.sendMessage(message);
			SearchCompany searchCompany = new SearchCompany();
			searchCompany.start();
			break;
		// Only switches which list is visible; arrayList2 keeps the last results until the next
		// search replaces them.
		case R.id.company_search_return:
			company_search_text.setText("已关注公司:");
			company_search_return.setVisibility(View.GONE);
			company_search_list1.setVisibility(View.VISIBLE);
			company_search_list2.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Renders arrayList1; each row's button asks for confirmation and then starts CancelAttention
	 * for that company.
	 */
	private class Adapter1 extends BaseAdapter {
		public int getCount() {
			return arrayList1.size();
		}

		public Object getItem(int position) {
			return arrayList1.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The click listeners capture this bind's map and position; a recycled convertView gets a
		 * new listener on every bind, so older captures are dropped.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final HashMap<String, String> map = arrayList1.get(position);
			if (convertView == null) {
				convertView = Search.this.getLayoutInflater().inflate(R.layout.company_search_item1, null);
			}
			TextView company_search_item1_name = (TextView) convertView.findViewById(R.id.company_search_item1_name);
			Button company_search_item1_bt = (Button) convertView.findViewById(R.id.company_search_item1_bt);
			company_search_item1_name.setText(map.get("name").toString());
			company_search_item1_bt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					View checkView = Search.this.getLayoutInflater().inflate(R.layout.project_task_exit, null);
					// checkDialog holds only the dialog opened last, and the yes and no handlers
					// cancel that one.
					checkDialog = new CustomDialog(Search.this, checkView);
					TextView content = (TextView) checkView.findViewById(R.id.project_task_exit_content);
					Button yesB = (Button) checkView.findViewById(R.id.project_task_exit_yes);
					Button noB = (Button) checkView.findViewById(R.id.project_task_exit_no);
					noB.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							checkDialog.cancel();
						}
					});
					content.setText("是否取消关注？");
					yesB.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							checkDialog.cancel();
							waitDialog = new WaitDialog(Search.this, "正在取消关注，请稍后...");
							waitDialog.show();
							// The constructor stores position into cancel_position on the main
							// thread before the thread starts, so the value is set before any
							// reply can be handled.
							CancelAttention cancelAttention = new CancelAttention(map.get("QT_CODE"), position);
							cancelAttention.start();
						}
					});
					checkDialog.show();
				}
			});
			return convertView;
		}
	}

	/**
	 * Renders arrayList2, showing each company's follow state as the button text.
	 */
	private class Adapter2 extends BaseAdapter {
		public int getCount() {
			return arrayList2.size();
		}
		public Object getItem(int position) {
			return arrayList2.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The lookups below assume every map holds "name" and "QT_ATTE_STATE", which the SEARCH_OK
		 * parser puts in each row.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final HashMap<String, String> map = arrayList2.get(position);
			if (convertView == null) {
				convertView = Search.this.getLayoutInflater().inflate(R.layout.company_search_item2, null);
			}
			TextView company_search_item2_name = (TextView) convertView.findViewById(R.id.company_search_item2_name);
			Button company_search_item2_bt = (Button) convertView.findViewById(R.id.company_search_item2_bt);
			company_search_item2_name.setText(map.get("name").toString());
			company_search_item2_bt.setText(map.get("QT_ATTE_STATE"));
			// Only rows in the "立即收听" state get a follow action. Others get a null listener, which
			// clears any listener left on a recycled view.
			if(map.get("QT_ATTE_STATE").equals("立即收听")){
				company_search_item2_bt.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						View checkView = Search.this.getLayoutInflater().inflate(R.layout.project_task_exit, null);
						checkDialog = new CustomDialog(Search.this, checkView);
						TextView content = (TextView) checkView.findViewById(R.id.project_task_exit_content);
						Button yesButton = (Button) checkView.findViewById(R.id.project_task_exit_yes);
						Button noButton = (Button) checkView.findViewById(R.id.project_task_exit_no);
						noButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								checkDialog.cancel();
							}
						});
						content.setText("是否立即收听？");
						yesButton.setOnClickListener(new OnClickListener() {
							public void onClick(View arg0) {
								checkDialog.cancel();
								waitDialog = new WaitDialog(Search.this, "正在收听，请稍后...");
								waitDialog.show();
								// As with cancel, the constructor writes attention_position before
								// start, and the ADD_OK branch updates that row.
								AddAtention addAtention = new AddAtention(map.get("QT_CODE"), position);
								addAtention.start();

							}
						});
						checkDialog.show();
					}
				});
			}else {
				company_search_item2_bt.setOnClickListener(null);
			}
			return convertView;
		}
	}

	/**
	 * Fetches the followed-company list through Query.carecompany and posts LIST_OK with the
	 * reply.
	 */
	private class Caselist extends Thread {
		String string;
		Message message = new Message();

		public void run() {
			// A Looper is prepared before the Query call, which receives the activity as its
			// context, and is torn down after the reply is posted.
			Looper.prepare();
			try {
				string = new Query((imApp) getApplication()).carecompany(Search.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// string is still null if carecompany returned null or threw, since the catch leaves
			// it unassigned; either way ERROR is posted.
			if (string == null) {
				message.what = ERROR;
			} else {
				message.obj = string;
				message.what = LIST_OK;
			}
			handler.sendMessage(message);
			// The looper is quit first, so Looper.loop() returns and the thread ends after the
			// reply is posted.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Sends the trimmed search text through Query.searchcompany and posts SEARCH_OK with the
	 * reply, or ERROR.
	 */
	private class SearchCompany extends Thread {
		String string;
		Message message = new Message();

		public void run() {
			Looper.prepare();
			try {
				string = new Query((imApp) getApplication()).searchcompany(Search.this,
						person_search_condition.getText().toString().trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = ERROR;
			} else {
				message.obj = string;
				message.what = SEARCH_OK;
			}
			handler.sendMessage(message);
			// As in Caselist, quitting before loop lets loop return at once, so the thread ends
			// after posting.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Unfollows one company through Query.delcomattention and posts CANCEL_OK with the reply, or
	 * ERROR.
	 */
	private class CancelAttention extends Thread {
		String companycode;
		String string;
		Message message = new Message();

		/**
		 * The row position goes into the activity field, not the thread, so the handler uses the
		 * position of whichever cancel was constructed last.
		 */
		public CancelAttention(String comcode, int position) {
			companycode = comcode;
			cancel_position = position;
		}

		public void run() {
			Looper.prepare();
			try {
				string = new Query((imApp) getApplication()).delcomattention(Search.this, companycode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null reply becomes ERROR; otherwise the raw string is passed to the handler
			// unparsed.
			if (string == null) {
				message.what = ERROR;
			} else {
				message.obj = string;
				message.what = CANCEL_OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Follows one company through Query.comchangestate and posts ADD_OK with the reply, or ERROR.
	 */
	private class AddAtention extends Thread {
		String companycode;
		String string;
		Message message = new Message();

		/**
		 * Like CancelAttention, it stores the position in the shared activity field that the
		 * ADD_OK branch reads.
		 */
		public AddAtention(String comcode, int position) {
			companycode = comcode;
			attention_position = position;
		}

		public void run() {
			Looper.prepare();
			try {
				string = new Query((imApp) getApplication()).comchangestate(Search.this, companycode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Same null check as the other workers: a null or failed call yields ERROR and the
			// network toast.
			if (string == null) {
				message.what = ERROR;
			} else {
				message.obj = string;
				message.what = ADD_OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
