/*
 * Lists contracts from the server, filtered by customer name, number and a state picked in a
 * spinner, and lets the user edit or delete rows whose QT_OF is "2". GetList and DelThread make
 * the network calls off the UI thread and each post exactly one Message to myHandler. myHandler
 * updates the shared hetong list on the main thread, and after a successful delete it reloads by
 * calling search. One waiting dialog is reused for every request and is cancelled when myHandler
 * handles the result. The dialog buttons find their row through selItem.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.add.AddCrmHeTong;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrmHeTong extends Activity {

	private imApp app;
	private ListView list;
	private TextView emptyText;
	private List<Map<String, String>> hetong;
	private SimpleAdapter simpleAdapter;
	private EditText nameEdit, numEdit;

	/**
	 * Spinner labels, parallel to states: the label at index i sends states[i] as the state
	 * filter, so index 0 sends an empty string and index 2 sends "2".
	 */
	private String[] tiaojian = { "全部", "草稿", "审核中", "已批准", "已生效", "被拒绝" };
	private String[] states = { "", "0", "2", "3", "4", "1" };
	private Spinner sp;
	/**
	 * Message codes for list loading; delete results arrive in myHandler as 0 and 1.
	 */
	private final int LOAD_OK = 1001;
	private final int LOAD_ERROR = 1002;
	private WaitDialog waiting;
	private CustomDialog checkDialog;
	/**
	 * Position of the last tapped row, or -1 before any tap.
	 */
	private int selItem = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_hetong);
		app = ((imApp) getApplication());
		waiting = new WaitDialog(this, "正在加载信息");
		list = (ListView) findViewById(R.id.hetong_list);
		emptyText = (TextView) findViewById(R.id.crm_hetong_empty);
		list.setEmptyView(emptyText);
		hetong = new ArrayList<Map<String, String>>();
		sp = (Spinner) findViewById(R.id.hetong_state_sp);
		nameEdit = (EditText) findViewById(R.id.crm_hetong_name);
		numEdit = (EditText) findViewById(R.id.crm_hetong_num);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tiaojian);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		// The adapter holds hetong itself, so a refresh must change that list in place and then
		// notify, not swap in a new list.
		simpleAdapter = new SimpleAdapter(this, hetong,
				R.layout.crm_hetong_item, new String[] { "QT_NAME", "QT_STATE",
						"QT_NUM", "QT_CUSTOM", "QT_CUSSIGER" }, new int[] {
						R.id.hetong_item_mingcheng,
						R.id.hetong_item_zhuangtai, R.id.hetong_item_bianhao,
						R.id.hetong_item_kehuming, R.id.hetong_item_shenpiren });
		list.setAdapter(simpleAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Kept in a field so the nested dialog listeners, which run later, read the same
				// row.
				selItem = position;
				// only contracts in state "2" can be edited or deleted
				if (!hetong.get(selItem).get("QT_OF").equals("2"))
					return;
				// A two-button layout whose buttons are relabelled below as edit and delete.
				final CustomDialog img_dialog = new CustomDialog(
						CrmHeTong.this, R.layout.share_getimg);
				img_dialog.show();
				img_dialog.setCanceledOnTouchOutside(true);
				img_dialog.setCancelable(true);
				TextView title = (TextView) img_dialog
						.findViewById(R.id.mydialog_customdialog_title);
				Button btn01 = (Button) img_dialog
						.findViewById(R.id.share_getimg_new);
				Button btn02 = (Button) img_dialog
						.findViewById(R.id.share_getimg_old);
				title.setText(hetong.get(selItem).get("QT_NAME").toString());
				btn01.setText("编辑");
				btn02.setText("删除");
				btn01.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						Intent intent = new Intent(CrmHeTong.this,
								AddCrmHeTong.class);
						// The editor receives the row's QT_ID and is started with request code 0.
						intent.putExtra("id", hetong.get(selItem).get("QT_ID"));
						startActivityForResult(intent, 0);
					}
				});
				btn02.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						// checkDialog is assigned further down, after these listeners are built;
						// that is enough because the listeners only use it when clicked.
						View checkView = getLayoutInflater().inflate(
								R.layout.sys_exit, null);
						TextView text = (TextView) checkView
								.findViewById(R.id.no_network_msg);

						Button yesB = (Button) checkView
								.findViewById(R.id.sys_exit_exit);
						text.setText("确定删除<"
								+ hetong.get(selItem).get("QT_NAME") + ">吗？");
						yesB.setText("确定");
						yesB.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The id is captured when DelThread is built, so a later change to
								// selItem does not change which contract is deleted.
								waiting.SetWaitext("正在删除"
										+ hetong.get(selItem).get("QT_NAME")
												.toString());
								waiting.show();
								checkDialog.cancel();
								new DelThread(hetong.get(selItem).get("QT_ID"))
										.start();
							}
						});
						Button noB = (Button) checkView
								.findViewById(R.id.sys_exit_cancel);
						noB.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								checkDialog.cancel();
							}
						});
						checkDialog = new CustomDialog(CrmHeTong.this,
								checkView);
						checkDialog.show();
					}
				});
			}
		});
		// First load: spinner position 0 sends an empty state, and the name and number fields hold
		// whatever the layout starts them with.
		waiting.show();
		new GetList().start();
	}

	@Override
	public void onBackPressed() {
		// Back is handed to the parent activity instead of finishing this one.
		getParent().onBackPressed();
	}

	/**
	 * Opens the editor with no id extra, unlike the edit button, and requests no result.
	 */
	public void newhetong(View view) {
		Intent newhetong = new Intent(CrmHeTong.this, AddCrmHeTong.class);
		startActivity(newhetong);
	}

	/**
	 * Reloads using the current filter values; myHandler also calls this with a null view to
	 * refresh after a delete.
	 */
	public void search(View view) {
		waiting.SetWaitext("正在请求信息");
		waiting.show();
		new GetList().start();
	}

	/**
	 * Created as a field initializer on the UI thread, so messages from the worker threads are
	 * handled on that thread, where views and hetong may be touched.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case LOAD_OK:
				waiting.cancel();
				// Clearing and then adding keeps the same list instance that simpleAdapter holds.
				hetong.clear();
				hetong.addAll((List<Map<String, String>>) msg.obj);
				Log.d("length", hetong.size() + "");
				simpleAdapter.notifyDataSetChanged();
				list.setAdapter(simpleAdapter);
				break;
			case LOAD_ERROR:
				waiting.cancel();
				// Old rows stay on error; the message is seen only while the list has no rows and
				// the empty view is showing.
				emptyText.setText((String) msg.obj);
				simpleAdapter.notifyDataSetChanged();
				break;
			case 0:
				// Delete succeeded: waiting is not cancelled here because search shows it again
				// for the reload.
				Toast.makeText(CrmHeTong.this, (String) msg.obj, 2000).show();
				search(null);
				break;
			case 1:
				waiting.cancel();
				Toast.makeText(CrmHeTong.this, (String) msg.obj, 2000).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fetches the first page (start 0, page_size 30) and turns each JSON object into a map of its
	 * own keys, which the adapter and click handler read as QT_NAME, QT_ID, QT_OF and so on.
	 */
	class GetList extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				Request request = Request
						.init(CrmHeTong.this,
								"http://crm.server.example/waps/index/pactlist");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", "0");
				request.addParams("page_size", "30");
				// The filter widgets are read on this worker thread at request time.
				request.addParams("customname", nameEdit.getText().toString());
				request.addParams("num", numEdit.getText().toString());
				request.addParams("state", states[sp.getSelectedItemPosition()]);
				String res = request.post();
				Log.d("hetong_list_res", res);
				JSONObject json = new JSONObject(res);
				// qtRstBoot equal to "1" means success; any other value reports the server's
				// qtRstMsg.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = LOAD_OK;
					JSONArray jarray = json.getJSONArray("list");
					List<Map<String, String>> data = new ArrayList<Map<String, String>>();
					msg.obj = data;
					for (int i = 0; i < jarray.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject obj = jarray.getJSONObject(i);
						Iterator<String> it = obj.keys();
						while (it.hasNext()) {
							String key = it.next();
							// getString turns every value into text, so numbers in the reply are
							// stored as strings.
							map.put(key, obj.getString(key));
						}
						data.add(map);
					}
				} else {
					msg.what = LOAD_ERROR;
					msg.obj = "下载信息失败，原因：" + json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = LOAD_ERROR;
				msg.obj = "下载信息失败";
			}
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Deletes one contract by id; success is read from reqResult, while the failure reason still
	 * comes from qtRstMsg.
	 */
	class DelThread extends Thread {
		private String id;

		public DelThread(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			Message msg = new Message();
			try {
				Request request = Request
						.init(CrmHeTong.this,
								"http://crm.server.example/waps/index/delpact");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				String res = request.post();
				Log.d("add_res", res);
				JSONObject json = new JSONObject(res);
				if (json.getString("reqResult").equals("1")) {
					// In myHandler, code 0 shows a toast and reloads; code 1 only shows a toast.
					msg.what = 0;
					msg.obj = "删除成功";
				} else {
					msg.what = 1;
					msg.obj = "删除失败，原因：" + json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = "删除失败";
			}
			myHandler.sendMessage(msg);
		}
	}

}
