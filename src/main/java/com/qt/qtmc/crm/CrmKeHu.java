/*
 * Shows three tabbed lists, customers, contacts (filtered by group) and tasks, each loaded first
 * from a local SQLite cache and otherwise from HTTP POST calls made on short-lived worker threads.
 * Every worker thread ends by posting a Message whose `what` code picks a branch in the shared
 * `handler`, which runs on the main thread, updates the in-memory lists and adapters, and rewrites
 * the matching cache table plus a `total` row holding the server's item count. Customers and tasks
 * are paged: the start offset equals the number already loaded, and a refresh re-requests
 * everything from offset zero with that number as page size. Boolean flags per list are checked by
 * the pull-to-refresh and load-more listeners and reset by the handler, so a second pull does not
 * start a request while one is pending. Customer filtering by state and owner happens in memory,
 * copying matches from `allkehu` into the displayed `kehu` list.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.detail.DetailCrmCustomer;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.emails.EmailSendActivity;
import com.qt.qtmc.myattention.SubmitTask;
import com.qt.qtmc.myattention.Util;
import com.qt.qtmc.myattention.xlistview.XListView;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.ErrorDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//客户主页
public class CrmKeHu extends Activity {

	/**
	 * The three tab containers; onCreate and showtab1/2/3 make exactly one of them visible and
	 * hide the other two.
	 */
	private LinearLayout view1;
	private LinearLayout view2;
	private LinearLayout view3;
	private XListView kehulist;
	/**
	 * Displayed, filtered customers bound to kehuAdapter; getkehuByGroup clears and refills this
	 * same list object, so the adapter never needs rebinding.
	 */
	private List<Map<String, String>> kehu;
	private CrmKeHukhAdapter kehuAdapter;

	/**
	 * Task maps bound to renwudapter; analyJson_rw clears and rebuilds it from the crmrenwu table
	 * after each page.
	 */
	private List<Map<String, String>> renwu;
	private CrmKeHurwAdapter renwudapter;
	private XListView renwulist;
	private Dialog alertDialog;
	private Toast toast;
	private imApp app;

	private CustomDialog img_dialog;
	private Dialog checkDialog;
	private Dialog fanweiDialog;

	/**
	 * Group labels for the single-choice dialog, index-aligned with groups, so the dialog's
	 * `which` can be passed straight to setSelectedGroup.
	 */
	private String[] names;

	// 联系人有关数据 --------------------
	private XListView lianxirenlist;
	private TextView empty;
	private Button all;
	
	/**
	 * Every contact known to the tab, filled from the contect table or from the contactall
	 * response.
	 */
	private List<Map<String, String>> contacts;
	/**
	 * Contacts of the selected group; for the synthetic "all" group (id -1) it is the contacts
	 * list itself, not a copy, so edits to one show in the other.
	 */
	private List<Map<String, String>> contactsInGroup;
	/**
	 * Group maps carrying QT_ID, QT_VIEW and QT_CAUSE_MEM_ID, with a synthetic "all contacts"
	 * entry inserted at index 0 whenever the list is rebuilt.
	 */
	private List<Map<String, String>> groups;
	private Map<String, String> selGroup;
	//选择分组部分 --------
	private TextView selName;
	//分组adater
	CrmLianxirenAdapter lianxirendapter;
	
	//联系人部分的时间记录
	private boolean lxr_flag;
	/**
	 * Contact count from the server or from the total table; contacts are fetched in one request,
	 * so it only feeds the cache row.
	 */
	private int lxr_MaxDateNum;

	/**
	 * True while no contact refresh is pending; getContect also reads it to choose between reading
	 * the local cache (true) and going straight to the network (false).
	 */
	private boolean lxr_isRefresh = true;
	
	/**
	 * Contact last long-pressed; the edit and delete buttons and the LXR_GET_OK branch read it
	 * after the dialog closes.
	 */
	private Map<String, String> lxr_click_map;
	
	// 任务有关数据 --------------------

	private TextView empty_renwu;
	/**
	 * rw_flag gates load-more and rw_isRefresh gates pull-to-refresh for the task list; the
	 * handler sets them back to true when a request finishes.
	 */
	private boolean rw_flag = true;
	private boolean rw_isRefresh = true;

	/**
	 * rw_MaxDateNum is the server's task count; rw_start is the next page offset and equals the
	 * number of tasks currently held.
	 */
	private int rw_MaxDateNum;
	private int rw_start = 0;

	/**
	 * Task action codes double as indexes into rw_urls, so their values and the order of that
	 * array must stay in step.
	 */
	private final int TASK_RECEIVE = 0;
	private final int TASK_END = 1;
	private final int TASK_COMPLETE = 2;
	private final int TASK_RESTART = 3;

	/**
	 * Indexed by TASK_RECEIVE, TASK_END, TASK_COMPLETE and TASK_RESTART in that order inside
	 * rw_caozuo.run.
	 */
	private String[] rw_urls = {
			"http://crm.service.example/waps/index/receivetask",
			"http://crm.service.example/waps/index/endtask",
			"http://crm.service.example/waps/index/completetask",
			"http://crm.service.example/waps/index/restarttask" };

	/**
	 * Shared progress dialog; KH_LOADING and RW_LOADING replace it with a new instance while the
	 * other branches reuse it through SetWaitext, show and cancel.
	 */
	private WaitDialog waitDialog;
	//客户主页界面状态值--------------
	private static final int KH_LOADING = 0;//正在加载中
	private static final int KH_OK=1;//加载数据成功
	private static final int KH_ERROR=2;
	private static final int KH_UPDATEOK=3;
	private static final int KH_DELERROR=4;
	private static final int KH_DELOK=5;

	private static final int SPDATA_ERROR = 6;
	private static final int SPDATA_OK=7;

	private static final int LXR_LOADING = 8;//正在加载中
	private static final int LXR_ERROR=9;//刷新数据出错
	private static final int LXR_UPDATEOK=10;//刷新数据成功
	private static final int LXR_GROUP_ERROR=11;//分组请求失败
	private static final int LXR_GROUP_UPDATEOK=12;//分组请求成功
	private static final int LXR_DEL_OK=13;//删除联系人
	private static final int LXR_DEL_ERROR =14;
	private static final int LXR_GET_OK=15;
	private static final int LXR_GET_FAIL=16;

	private static final int RW_LOADING = 17;//正在加载中
	private static final int RW_OK=18;//加载数据成功
	private static final int RW_ERROR=19;
	private static final int RW_UPDATEOK=20;
	private static final int RW_CAOZUOOK=21;
	private static final int RW_CAOZUOERROR=22;

	
	//客户主页界面handler--------------
	Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			// Results from threads still running when the activity is closing are dropped, so no
			// dialog or toast is shown on a finishing window.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			   case KH_LOADING:
				waitDialog=new WaitDialog(CrmKeHu.this,"正在加载，请稍后...");
				waitDialog.show();
				break;
			// A page from kh_GetJson arrived: load-more is reopened, analyJson appends it to
			// allkehu and the cache, and the current state and scope filters are applied again.
			case KH_OK://开始加载更多数据
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				kh_onLoad();
				kh_flag=true;
				analyJson((String) msg.obj);
				setSelectedKeHu();
				break;
			// The obj tells which operation failed: "more" comes from kh_GetJson and reopens
			// load-more, anything else (kh_GetUpdate sends "update") reopens pull-to-refresh.
			case KH_ERROR://加载或刷新数据出错
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				if (((String) msg.obj).equals("more")) {
					kh_flag=true;
				}else{
					kh_isRefresh=true;
				}
				kh_onLoad();
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(CrmKeHu.this, "网络异常，请检查网络!",
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			// A refresh returns the whole list from offset zero, so memory, the kehu table and its
			// total row are emptied first and analyJson then writes the fresh response; waitDialog
			// is used without a null check because onCreate always creates one.
			case KH_UPDATEOK://刷新数据成功
				waitDialog.cancel();
				kh_onLoad();
				kh_isRefresh=true;
				allkehu.clear();
				kehuAdapter.notifyDataSetChanged();
				DBHelper dbHelper = new DBHelper(CrmKeHu.this);
				SQLiteDatabase sd = dbHelper.getWritableDatabase();
				String kh_sql="delete from kehu";
				String kh_sql2="delete from total where type=?";
				sd.execSQL(kh_sql);
				Object[] kk = new Object[] { "kehu" };
				sd.execSQL(kh_sql2, kk);
				sd.close();
				dbHelper.close();
				analyJson((String) msg.obj);
				if (toast != null) {
					toast.cancel();
				}
				setSelectedKeHu();
				break;
			// The server confirmed deletion; obj is the customer's QT_ID, which is removed from
			// both lists and then from the local customer, contact, task and visit tables keyed by
			// that id.
			case KH_DELOK://删除有效
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				String id=(String) msg.obj;
				for (int i = 0; i < kehu.size(); i++) {
					Map<String, String> map = kehu.get(i);
					if (id.equals(map.get("QT_ID"))) {
						kehu.remove(i);
					}
				}
				for (int i = 0; i < allkehu.size(); i++) {
					Map<String, String> map = allkehu.get(i);
					if (id.equals(map.get("QT_ID"))) {
						allkehu.remove(i);
					}
				}
				//删除数据库
				DBHelper dbHelperkh_del = new DBHelper(CrmKeHu.this);
				SQLiteDatabase sdke_del = dbHelperkh_del.getWritableDatabase();
				String kh_del_sql="delete from kehu where QT_ID=?";
				Object[] keody_del = new Object[] { id };
				sdke_del.execSQL(kh_del_sql, keody_del);
				String kh_lxr_del_sql="delete from contect where QT_CUSTOM_ID=?";
				Object[] lxr_del = new Object[] { id };
				sdke_del.execSQL(kh_lxr_del_sql, lxr_del);
				String kh_rw_del_sql="delete from crmrenwu where customid=?";
				Object[] kh_rw_del = new Object[] { id };
				sdke_del.execSQL(kh_rw_del_sql, kh_rw_del);
				String kh_bf_del_sql="delete from visit where QT_CUSTOM_ID=?";
				Object[] kh_bf_del = new Object[] { id };
				sdke_del.execSQL(kh_bf_del_sql, kh_bf_del);
				sdke_del.close();
				dbHelperkh_del.close();
				kehuAdapter.notifyDataSetChanged();
				// The next page offset is reset to the number of customers still held, so
				// load-more asks the server for the item after the last one kept.
				kh_start=allkehu.size();
				Toast.makeText(CrmKeHu.this, "删除成功",
						2000).show();
				break;
			case KH_DELERROR:
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				kh_isRefresh=true;
				toast = Toast.makeText(CrmKeHu.this,"删除失败!"+ (String) msg.obj,
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			case SPDATA_ERROR:
				// 基础数据处理错误
				toast = Toast.makeText(CrmKeHu.this, "更新数据请求失败!",
						Toast.LENGTH_SHORT);
				toast.show();
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.cancel();
				}
				break;
			// obj is the tag of the GetThread that finished: 0 opens the new-customer screen with
			// request code 2, 1 opens the editor for kh_clickid with request code 3, and 2 only
			// rebuilds the state spinner.
			case SPDATA_OK:
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.cancel();
				}
				int my=(Integer) msg.obj;
			if(my==0){
				Intent kehu = new Intent(CrmKeHu.this,
				AddCustomerActivity.class);
				kehu.putExtra("type", "new");
				startActivityForResult(kehu, 2);
			}
			else if(my==1) {//我得到标记值后修改数据
				Intent kehu = new Intent(CrmKeHu.this,
						AddCustomerActivity.class);
				kehu.putExtra("type", "edit");
				kehu.putExtra("id", kh_clickid);
				startActivityForResult(kehu, 3);
			} else if (my==2) {
				// 客户下拉列表状态初始化
				kh_type = new String[app.getCustom_states().size() + 1];
				kh_type[0] = "全部";
				for (int i = 0; i < app.getCustom_states().size(); i++) {
					kh_type[i + 1] = (String) app.getCustom_states().get(i);
				}
				ArrayAdapter<String> adapter;
				adapter = new ArrayAdapter<String>(CrmKeHu.this,
						android.R.layout.simple_spinner_item, kh_type);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				typeSpinner.setAdapter(adapter);
			}
			break;
			// Reuses the dialog created in onCreate; the message is handled after onCreate
			// returns, so that instance already exists.
			case LXR_LOADING:
				waitDialog.SetWaitext("正在加载请稍后。。。");
				waitDialog.show();
				break;
			case LXR_DEL_ERROR:
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(CrmKeHu.this, "删除失败!", 2000).show();
				break;
				
			// obj is the deleted contact's QT_ID; the map is removed by object from both lists,
			// and when the "all" group is shown both names refer to one list, so the second remove
			// finds nothing.
			case LXR_DEL_OK:
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.cancel();
				}
				String lisnxirenid=(String) msg.obj;
				for (int i = 0; i < contactsInGroup.size(); i++) {
					Map<String, String> mymap = contactsInGroup.get(i);
					if (lisnxirenid.equals(mymap.get("QT_ID"))) {
						contactsInGroup.remove(mymap);
						contacts.remove(mymap);
					}

				}
				//删除本地数据库
				DBHelper dbHelperlxr_del = new DBHelper(CrmKeHu.this);
				SQLiteDatabase sdlxr_del = dbHelperlxr_del.getWritableDatabase();
				String lxr_del_sql="delete from contect where QT_ID=?";
				Object[] lxr_del2 = new Object[] { lisnxirenid };
				sdlxr_del.execSQL(lxr_del_sql, lxr_del2);
				sdlxr_del.close();
				dbHelperlxr_del.close();
				lianxirendapter.notifyDataSetChanged();
				//删除数据库完成！
				Toast.makeText(CrmKeHu.this, "删除成功", 2000).show();
				break;
				//刷新联系人
			case LXR_UPDATEOK:
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.cancel();
				}
				lxr_onLoad();
				lxr_isRefresh = true;
				contacts.clear();
				lianxirendapter.notifyDataSetChanged();
				//删除联系人表中数据
				DBHelper dbHelperlxr = new DBHelper(CrmKeHu.this);
				SQLiteDatabase sdlxr = dbHelperlxr.getWritableDatabase();
				String lxr_sql1="delete from contect";
				String lxr_sql2="delete from total where type=?";
				sdlxr.execSQL(lxr_sql1);
				Object[] lxrr = new Object[] { "contect" };
				sdlxr.execSQL(lxr_sql2, lxrr);
				sdlxr.close();
				dbHelperlxr.close();
				//重新获取数据库中的数据
				analyLXRJson((String) msg.obj);
				setSelectedGroup(0);
				if (toast != null) {
					toast.cancel();
				}
				break;
			// obj holds either the server's qtRstMsg or a fixed failure text, shown in the contact
			// list's empty view.
			case LXR_ERROR://刷新联系人失败
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				lxr_isRefresh = true;
				lxr_onLoad();
				if (toast != null) {
					toast.cancel();
				}
				empty_lianxiren.setText((String) msg.obj);
				break;
			// obj is the group JSONArray; the local group table is emptied before analyGROUPJson
			// refills it, the synthetic "all" entry (id -1) is added only in memory, the chooser
			// dialog is rebuilt, and contacts are then loaded.
			case LXR_GROUP_UPDATEOK:
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				//清空本地分组表
				DBHelper dbHelpergrp = new DBHelper(CrmKeHu.this);
				SQLiteDatabase sdgrp = dbHelpergrp.getWritableDatabase();
				String grp_sql1="delete from contectgroup";
				sdgrp.execSQL(grp_sql1);
				sdgrp.close();
				dbHelpergrp.close();
				JSONArray array = (JSONArray) msg.obj;
				analyGROUPJson(array);
				Map<String, String> map = new HashMap<String, String>();
				map.put("QT_VIEW", "所有联系人");
				map.put("QT_CAUSE_MEM_ID", "-1");
				groups.add(0, map);// -1代表全部联系人
				names = new String[groups.size()];
				for (int i = 0; i < groups.size(); i++) {
					names[i] = groups.get(i).get("QT_VIEW");
				}
				alertDialog = new AlertDialog.Builder(CrmKeHu.this)
						.setSingleChoiceItems(names, 0,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										setSelectedGroup(which);
									}
								}).setTitle("选择分组").create();
				//开始获取联系人
				getContect();
				break;
			// Without groups the tab falls back to a single "all contacts" entry so selection
			// still works, and contacts are fetched anyway.
			case LXR_GROUP_ERROR:
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				groups = new ArrayList<Map<String, String>>();
				Map<String, String> map2 = new HashMap<String, String>();
				map2.put("QT_VIEW", "所有联系人");
				map2.put("QT_CAUSE_MEM_ID", "-1");
				groups.add(0, map2);// -1代表全部联系人
				names = new String[groups.size()];
				for (int i = 0; i < groups.size(); i++) {
					names[i] = groups.get(i).get("QT_VIEW");
				}
				waitDialog.SetWaitext("正在请求联系人信息");
				//分组获取失败，继续获取联系人
				getContect();
				
				break;
			// Contact source data is now in app; the edit screen opens for the contact saved in
			// lxr_click_map with request code 4, the same path taken directly when sources were
			// already loaded.
			case LXR_GET_OK:
				waitDialog.cancel();
				Intent intent2 = new Intent(CrmKeHu.this,AddContactsActivity.class);
				intent2.putExtra("id",
						((String) lxr_click_map.get("QT_CUSTOM_ID")).toString());
				intent2.putExtra("name",
						((String) lxr_click_map.get("QT_CUSTOM_NAME")).toString());
				intent2.putExtra("type", "edit");
				intent2.putExtra("contactid",
						((String) lxr_click_map.get("QT_ID")).toString());
				startActivityForResult(intent2, 4);
				break;
			case LXR_GET_FAIL:
				waitDialog.cancel();
				toast = Toast.makeText(CrmKeHu.this, "基础数据加载失败！",
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			// Mirrors KH_ERROR for tasks: "more" reopens load-more, "update" reopens
			// pull-to-refresh.
			case RW_ERROR:
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				if (((String) msg.obj).equals("more")) {
					rw_flag=true;
				}else{
					rw_isRefresh=true;
				}
				rw_onLoad();
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(CrmKeHu.this, "网络异常，请检查网络!",
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			case RW_LOADING:
				waitDialog=new WaitDialog(CrmKeHu.this,"正在加载，请稍后...");
				waitDialog.show();
				break;
			case RW_OK:
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.cancel();
				}
				rw_onLoad();
				rw_flag = true;
				analyJson_rw((String) msg.obj);
				break;
			case RW_UPDATEOK:
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.cancel();
				}
				rw_onLoad();
				rw_isRefresh = true;
				renwu.clear();
				renwudapter.notifyDataSetChanged();
				DBHelper dbHelperrw = new DBHelper(CrmKeHu.this);
				SQLiteDatabase sdrw = dbHelperrw.getWritableDatabase();
				String sql="delete from crmrenwu";
				String sql3="delete from total where type=?";
				sdrw.execSQL(sql);
				Object[] ooo = new Object[] { "crm_renwu" };
				sdrw.execSQL(sql3, ooo);
				sdrw.close();
				dbHelperrw.close();
				analyJson_rw((String) msg.obj);
				if (toast != null) {
					toast.cancel();
				}
				break;
			// The server accepted a task action, so the task list is reloaded from offset zero
			// with rw_GetUpdate while the progress dialog stays up to show the reload.
			case RW_CAOZUOOK:
				waitDialog.cancel();
				waitDialog.show();
				waitDialog.SetWaitext("正在刷新数据");
				rw_GetUpdate update = new rw_GetUpdate();
				update.start();
				break;
			case RW_CAOZUOERROR:
				waitDialog.cancel();
				toast = Toast.makeText(CrmKeHu.this, "操作失败!" + (String) msg.obj,
						Toast.LENGTH_SHORT);
				toast.show();
				break;

			default:
				break;
			}
		};
	};


	/**
	 * Ends both the refresh and load-more animations and stamps the refresh time; called on
	 * success and failure alike so the list never stays spinning.
	 */
	private void kh_onLoad() {
		kehulist.stopRefresh();
		kehulist.stopLoadMore();
		kehulist.setRefreshTime(Util.getInstance().getDate());
	}

	// 客户页面操作 ---------------------------------------------------

	private int kh_start = 0;

	/**
	 * Server-reported customer total, compared with allkehu.size() to decide whether the load-more
	 * footer is shown.
	 */
	private int kh_MaxDateNum;//客户最大值

	/**
	 * kh_flag gates load-more and kh_isRefresh gates pull-to-refresh; each is cleared when its
	 * request starts and set again by the handler.
	 */
	private boolean kh_flag = true;
	private boolean kh_isRefresh = true;
	/**
	 * All loaded customers, unfiltered; every filter pass copies from here into kehu.
	 */
	private List<Map<String, String>> allkehu;
	public String[] kh_type = null;
	private TextView fanweiEdit;
	private TextView empty_kehu;
	private Spinner typeSpinner;

	/**
	 * QT_ID of the customer last long-pressed, passed as the "id" extra when the edit screen
	 * opens.
	 */
	public String kh_clickid;

	/**
	 * Indexes into the url array inside get(); GET_STATE is the only code whose response list is
	 * parsed as a JSON object.
	 */
	private final int GET_TRADE = 0;
	private final int GET_TYPE = 1;
	private final int GET_ATTR = 2;
	private final int GET_STATE = 3;
	private final int GET_CUSTOMNUM = 4;
	private final int GET_SOURCE = 5;
	private final int GET_CUSTOMGRADE = 6;

	private final int RES_FZ_NEW = 0;
	private final int RES_KH_NEW = 2;
	private final int RES_KH_EDIT = 3;
	private final int RES_LXR_EDIT = 4;

	/**
	 * Blocking POST on the calling thread, run only from GetThread; it stores the parsed list in
	 * app. A response whose qtRstBoot is not "1" throws a bare Exception and malformed JSON throws
	 * JSONException, so GetThread turns either into SPDATA_ERROR.
	 */
	private void get(int flag) throws Exception {
		String[] urls = { "http://crm.service.example/waps/index/trade",
				"http://crm.service.example/waps/index/type",
				"http://crm.service.example/waps/index/attr",
				"http://crm.service.example/waps/index/state",
				"http://crm.service.example/waps/index/customnum",
				"http://crm.service.example/waps/index/source",
				"http://crm.service.example/waps/index/customgrade" };
		String url = urls[flag];
		String res = null;
		Request request = Request.init(CrmKeHu.this, url);
		request.addParams("usercode", app.getUserCode());
		request.addParams("username", app.getUserName());
		request.addParams("password", app.getPassword());
		res = request.post();
		Log.d("新建客户资源获取custom_res" + flag, res);// 获取成功
		JSONObject json = new JSONObject(res);
		if (json.getString("qtRstBoot").equals("1")) {// 获取数据成功
			if (flag == 0) {
				JSONArray sources = json.getJSONArray("list");
				String[] ss = new String[sources.length()];
				for (int i = 0; i < ss.length; i++) {
					ss[i] = sources.getString(i);
				}
				app.setCustom_trades(ss);
			} else if (flag == 1) {
				JSONArray sources = json.getJSONArray("list");
				String[] ss = new String[sources.length()];
				for (int i = 0; i < ss.length; i++) {
					ss[i] = sources.getString(i);
				}
				app.setCustom_types(ss);
			} else if (flag == 2) {
				JSONArray sources = json.getJSONArray("list");
				String[] ss = new String[sources.length()];
				for (int i = 0; i < ss.length; i++) {
					ss[i] = sources.getString(i);
				}
				app.setCustom_attrs(ss);
			} else if (flag == 3) {
				// States arrive as an object: each key becomes a state name and its value the
				// matching entry in a parallel list, both kept in the object's key-iteration
				// order.
				JSONObject sources = json.getJSONObject("list");
				List<String> states = new ArrayList<String>();
				List<String> states_values = new ArrayList<String>();
				Iterator<String> its = sources.keys();
				while (its.hasNext()) {
					String key = its.next();
					states.add(key);
					states_values.add(sources.getString(key));
				}
				app.setCustom_states(states);
				app.setCustom_states_values(states_values);
			} else if (flag == 5) {
				JSONArray sources = json.getJSONArray("list");
				String[] ss = new String[sources.length()];
				for (int i = 0; i < ss.length; i++) {
					ss[i] = sources.getString(i);
				}
				app.setCustom_source(ss);
			} else if (flag == 4) {
				JSONArray sources = json.getJSONArray("list");
				String[] ss = new String[sources.length()];
				for (int i = 0; i < ss.length; i++) {
					ss[i] = sources.getString(i);
				}
				app.setCustom_customnum(ss);
			} else if (flag == 6) {
				JSONArray sources = json.getJSONArray("list");
				String[] ss = new String[sources.length()];
				for (int i = 0; i < ss.length; i++) {
					ss[i] = sources.getString(i);
				}
				app.setCustom_customgrade(ss);
			}
		} else {
			throw new Exception();//请求出现异常
		}
	}

	// 联系人操作---------------------------------------------------
	private TextView empty_lianxiren;
	private String[] fanwei = { "全部客户", "我的客户", "选择其他" };

	/**
	 * Same as kh_onLoad for the contact list: stops both animations and records the time.
	 */
	private void lxr_onLoad() {
		lianxirenlist.stopRefresh();
		lianxirenlist.stopLoadMore();
		lianxirenlist.setRefreshTime(Util.getInstance().getDate());
	}

	

	/**
	 * position indexes groups, 0 being "all contacts"; the select-all button is reset because
	 * getContactsByGroup clears every check mark, and a new adapter is bound since contactsInGroup
	 * may now be a different list.
	 */
	private void setSelectedGroup(int position) {
		all.setText("全选");
		selGroup = groups.get(position);
		selName.setText(selGroup.get("QT_VIEW"));
		Log.d(position+"",selGroup.get("QT_VIEW")+"   "+selGroup.get("QT_CAUSE_MEM_ID"));
		contactsInGroup = getContactsByGroup(selGroup.get("QT_CAUSE_MEM_ID"));
		Log.d("daxiao",contactsInGroup.size()+"");
		lianxirendapter = new CrmLianxirenAdapter(CrmKeHu.this, contactsInGroup);
		lianxirenlist.setAdapter(lianxirendapter);
	}

	// 根据分组获取联系人
	private List<Map<String, String>> getContactsByGroup(String ids) {
		List<Map<String, String>> contactsInGroup = new ArrayList<Map<String, String>>();
		if (ids.equals("-1")) {
			for (int i = 0; i < contacts.size(); i++) {
				contacts.get(i).put("ischecked", "0");
			}
			contactsInGroup = contacts;
			return contactsInGroup;
		}
		for (int i = 0; i < contacts.size(); i++) {
			Map<String, String> map = contacts.get(i);
			Log.d(ids,map.get("QT_ID")+"-"+ids.contains("," + map.get("QT_ID")+ ","));
			if (ids.contains("," + map.get("QT_ID") + ",")) {
				map.put("ischecked", "0");
				contactsInGroup.add(map);
			}
		}
		return contactsInGroup;
	}
	
	/**
	 * Reads the state from the spinner position and the scope from the scope field's text, then
	 * refills kehu in place and redraws.
	 */
	private void setSelectedKeHu() {
		String mytype=kh_type[typeSpinner.getSelectedItemPosition()];
		String myfanwei=fanweiEdit.getText().toString().trim();
		kehu = getkehuByGroup(mytype,myfanwei,kehu);
		kehuAdapter.notifyDataSetChanged();
	}

	// 根据状态和范围筛选客户
	private List<Map<String, String>> getkehuByGroup(String mytype,String myfanwei,List<Map<String, String>> kehu) {
		List<Map<String, String>> contactsInGroup = kehu;
		contactsInGroup.clear();
		String type;
		if(mytype.equals("全部")){
			type="";
		}else{
			type=mytype;
		}		
		if(myfanwei.equals("全部客户")){
			for (int i = 0; i < allkehu.size(); i++) {//客户状态
				Map<String, String> map = allkehu.get(i);
				if(map.get("QT_OF").contains(type)){
						contactsInGroup.add(map);
				}
			}
		}else if (myfanwei.equals("我的客户")){
			DBHelper dbHelper = new DBHelper(this);			
					String fanwei=(String) dbHelper.getPersonById(app.getUserCode()).get("name");
					// Matching is by substring, so a chosen name "Ann" also keeps customers whose
					// QT_USER is "Anna".
					for (int i = 0; i < allkehu.size(); i++) {
						Map<String, String> map = allkehu.get(i);
						if(map.get("QT_OF").contains(type)&&map.get("QT_USER").contains(fanwei)){
								contactsInGroup.add(map);
						}
					}
			
			dbHelper.close();
		}else{
			String fanwei=myfanwei;//选择其他人
			for (int i = 0; i < allkehu.size(); i++) {
				Map<String, String> map = allkehu.get(i);
				if(map.get("QT_OF").contains(type)&&map.get("QT_USER").contains(fanwei)){
						contactsInGroup.add(map);
				}
			}
		}
		return contactsInGroup;
	}

	// 任务操作---------------------------------------------------


	private void rw_onLoad() {
		renwulist.stopRefresh();
		renwulist.stopLoadMore();
		renwulist.setRefreshTime(Util.getInstance().getDate());
	}

	// 数据解析

	private void analyJson(String string) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(string);
			if(jsonObject.getString("qtRstBoot").equals("1")){
				//获取数据成功
			kh_MaxDateNum = Integer.parseInt(jsonObject.getString("count")
				.toString());
			if(kh_MaxDateNum!=0){
			JSONArray jsonArray = jsonObject.getJSONArray("result");
			DBHelper dbHelper = new DBHelper(CrmKeHu.this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				Iterator<String> its = json.keys();
				while (its.hasNext()) {
					String key = its.next();
					// Values are stored through toString, so numeric JSON fields become strings;
					// "ischecked" is added afterwards so each customer starts unchecked.
					map.put(key, json.get(key).toString());
				}
				map.put("ischecked", "0");
				allkehu.add(map);
				sd.execSQL("insert into kehu"
								+ "(QT_ID,QT_CUSTOM,QT_TEL,QT_SOURCE,QT_GRADE,QT_OF,OT_COMPAY_TRADE,QT_DATA,QT_USER) values(?,?,?,?,?,?,?,?,?)",
						new String[] { map.get("QT_ID"),
								map.get("QT_CUSTOM"), map.get("QT_TEL"),
								map.get("QT_SOURCE"), map.get("QT_GRADE"),
								map.get("QT_OF"),
								map.get("OT_COMPAY_TRADE"),
								map.get("QT_DATA"), map.get("QT_USER") });
			}
			// The footer stays while the server holds more: count 12 with 10 loaded shows it, 12
			// loaded removes it.
			if (kh_MaxDateNum > allkehu.size()) {
				kehulist.visibleFooterView();
			} else {
				kehulist.removeFooterView();
			}
			kehuAdapter.notifyDataSetChanged();// 通知刷新
			// The total table holds one row per type, so it is updated when the row exists and
			// inserted otherwise.
			String sql="select * from total where type=?";
			Cursor cursor=sd.rawQuery(sql, new String[]{"kehu"});
			if (cursor.getCount() == 0) {
				sd.execSQL("insert into total"
						+ "(type,count) values(?,?)", new Object[]{ "kehu",kh_MaxDateNum });
			}else{
				sd.execSQL("update total set count=? where type=?", new Object[]{kh_MaxDateNum,"kehu"});
			}
			cursor.close();
			sd.close();
			dbHelper.close();
			}else{
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(CrmKeHu.this, "暂时没有关注!", Toast.LENGTH_SHORT);
				toast.show();
			}

		} else {// 获取数据失败
			kh_onLoad();
			kh_flag=true;
			if (toast != null) {
				toast.cancel();
			}
			empty_kehu.setText(jsonObject.getString("qtRstMsg"));
		}
		} catch (JSONException e1) {
			e1.printStackTrace();
			kh_onLoad();
			kh_flag=true;
			if (toast != null) {
				toast.cancel();
			}
			empty_kehu.setText("加载出错，请重新加载!");
		}
		kh_start = allkehu.size();
	}

	/**
	 * Parses the full contact response; lxr_GetUpdate has already checked qtRstBoot, so only count
	 * and list are read. Each contact is appended to contacts and inserted into the contect table,
	 * then the total row is written as for customers.
	 */
	private void analyLXRJson(String string) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(string);
			Log.d("返回的客户信息",string);
			lxr_MaxDateNum= jsonObject.getInt("count");
			if(lxr_MaxDateNum!=0){
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			DBHelper dbHelper = new DBHelper(CrmKeHu.this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				Iterator<String> its = json.keys();
				while (its.hasNext()) {
					String key = its.next();
					// DateFormat.parse reads only the leading part that fits the pattern, so a
					// value carrying seconds comes back reformatted to minutes; a value that
					// cannot be parsed is stored as received.
					if (key.equals("QT_KDATE")||key.equals("QT_EDATE")) {
						SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
						try {
							Date data=sdf.parse(json.getString(key).toString());
							map.put(key, sdf.format(data));
						} catch (ParseException e) {
							e.printStackTrace();
							Log.d("出错了",  "1111");
							map.put(key, json.getString(key));
						}
					} else {
						map.put(key, json.getString(key));
					}
				}
				contacts.add(map);
				sd.execSQL("insert into contect"
						+ "(QT_ID,QT_CUSTOM,QT_JOB,QT_SOURCE,QT_CUSTOM_NAME,QT_USER_ID,QT_TEL,QT_CUSTOM_ID,QT_STP,QT_TEL_Q) values(?,?,?,?,?,?,?,?,?,?)",
				new String[] { map.get("QT_ID"),map.get("QT_CUSTOM"),map.get("QT_JOB"),
						map.get("QT_SOURCE"), map.get("QT_CUSTOM_NAME"),map.get("QT_USER_ID"), 
						map.get("QT_TEL"),map.get("QT_CUSTOM_ID"), map.get("QT_STP"), map.get("QT_TEL_Q") });
			}
			
			lianxirendapter.notifyDataSetChanged();// 通知刷新
			String sql="select * from total where type=?";
			Cursor cursor=sd.rawQuery(sql, new String[]{"contect"});
			if (cursor.getCount() == 0) {
				sd.execSQL("insert into total"
						+ "(type,count) values(?,?)", new Object[]{ "contect",lxr_MaxDateNum });
			}else{
				sd.execSQL("update total set count=? where type=?", new Object[]{lxr_MaxDateNum,"contect"});
			}
			cursor.close();
			sd.close();
			dbHelper.close();
		}else{
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(CrmKeHu.this, "暂时没有联系人!", Toast.LENGTH_SHORT);
			toast.show();
		}

		} catch (JSONException e1) {
			e1.printStackTrace();
			lxr_onLoad();
			lxr_flag=true;
			if (toast != null) {
				toast.cancel();
			}
			empty_lianxiren.setText("加载出错，请重新加载!");
		}
		
	}
	
	/**
	 * Replaces groups with a fresh list and inserts each group into contectgroup; a malformed
	 * entry is logged and skipped without stopping the rest. The caller clears the table
	 * beforehand.
	 */
	private void analyGROUPJson(JSONArray jsonArray) {
		groups = new ArrayList<Map<String, String>>();
		DBHelper dbHelper = new DBHelper(CrmKeHu.this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				Iterator<String> its = json.keys();
						while (its.hasNext()) {
							String key = its.next();
							map.put(key, json.getString(key));
						}
					groups.add(map);
					sd.execSQL("insert into contectgroup"
							+ "(QT_ID,QT_VIEW,QT_CAUSE_MEM_ID) values(?,?,?)",
					new String[] { map.get("QT_ID"),map.get("QT_VIEW"),map.get("QT_CAUSE_MEM_ID") });
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		sd.close();
		dbHelper.close();
	}

	/**
	 * Inserts the new task page into crmrenwu, then rebuilds renwu from the whole table ordered by
	 * QT_ID descending, so the list shows cached plus new tasks. Columns are read by index, 0 into
	 * customid and 1 to 11 into the other fields, so this depends on the table's column order.
	 */
	private void analyJson_rw(String string) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(string);
			if(jsonObject.getString("qtRstBoot").equals("1")){//获取数据成功
			rw_MaxDateNum = jsonObject.getInt("count");
			if(rw_MaxDateNum!=0){
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			DBHelper dbHelper = new DBHelper(CrmKeHu.this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject json = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					Iterator<String> its = json.keys();
					while (its.hasNext()) {
						String key = its.next();
						map.put(key, json.getString(key));
						Log.d(key,json.getString(key));
					}
					sd.execSQL("insert into crmrenwu"
									+ "(QT_ID,QT_TITLE,custom,descript,managename,username,caozuo,state,users,starttime,endtime,customid) values(?,?,?,?,?,?,?,?,?,?,?,?)",
							new String[] { map.get("QT_ID"),
									map.get("QT_TITLE"),
									map.get("custom"), map.get("descript"),
									map.get("managename"), map.get("username"),
									map.get("caozuo"), map.get("state"),
									map.get("users"),
									map.get("starttime"),map.get("endtime"),
									map.get("customid") });
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			renwu.clear();
			Cursor cursor3 = sd
					.rawQuery("select * from crmrenwu order by QT_ID desc", null);
			while (cursor3.moveToNext()) {
				HashMap<String, String> returnmap = new HashMap<String, String>();
				returnmap.put("QT_ID", cursor3.getString(1));
				returnmap.put("QT_TITLE", cursor3.getString(2));
				returnmap.put("custom", cursor3.getString(3));
				returnmap.put("descript", cursor3.getString(4));
				returnmap.put("managename", cursor3.getString(5));
				returnmap.put("username", cursor3.getString(6));
				returnmap.put("caozuo", cursor3.getString(7));
				returnmap.put("state", cursor3.getString(8));
				returnmap.put("users", cursor3.getString(9));
				returnmap.put("starttime", cursor3.getString(10));
				returnmap.put("endtime", cursor3.getString(11));
				returnmap.put("customid", cursor3.getString(0));
				renwu.add(returnmap);
			}
			cursor3.close();
			// Footer rule as for customers: shown while the server count exceeds the number of
			// tasks held.
			if (rw_MaxDateNum > renwu.size()) {
				renwulist.visibleFooterView();
			} else {
				renwulist.removeFooterView();
			}
			renwudapter.notifyDataSetChanged();
			String sql="select * from total where type=?";
			Cursor cursor=sd.rawQuery(sql, new String[]{"crm_renwu"});
			if (cursor.getCount() == 0) {
				sd.execSQL("insert into total(type,count) values(?,?)", 
						new Object[]{ "crm_renwu",rw_MaxDateNum });
			}else{
				sd.execSQL("update total set count=? where type=?", new Object[]{rw_MaxDateNum,"crm_renwu"});
			}
			cursor.close();
			sd.close();
			dbHelper.close();
			}else{
				if (toast != null) {
					toast.cancel();
				}
				empty_renwu.setText("列表为空");
			}
		
		}else{//获取数据失败
			rw_onLoad();
			rw_flag = true;
			if (toast != null) {
				toast.cancel();
			}
			empty_renwu.setText(jsonObject.getString("qtRstMsg"));
		}
		} catch (JSONException e1) {
			e1.printStackTrace();
			rw_onLoad();
			rw_flag = true;
			if (toast != null) {
				toast.cancel();
			}
			empty_renwu.setText("加载出错，请重新加载!");
		}
		// Next task page starts after the rows now in renwu, whatever path was taken above.
		rw_start = renwu.size();
	}

	/**
	 * A non-null "type" extra opens the contacts tab, otherwise the customer tab; the task tab is
	 * set up only by showtab3. waitDialog is created after the init call, but loading messages
	 * queued there are handled only after onCreate returns, so they find it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_kehu);
		// 初始化
		app = ((imApp) getApplication());
		view1 = (LinearLayout) findViewById(R.id.tab1);
		view2 = (LinearLayout) findViewById(R.id.tab2);
		view3 = (LinearLayout) findViewById(R.id.tab3);
		String type = getIntent().getStringExtra("type");
		if (type != null) {
			// 进入联系人界面
			view1.setVisibility(View.GONE);
			view2.setVisibility(View.VISIBLE);
			view3.setVisibility(View.GONE);
			initlianxiren();
		} else {
			// 进入客户
			view1.setVisibility(View.VISIBLE);
			view2.setVisibility(View.GONE);
			view3.setVisibility(View.GONE);
			initkehu();
		}
		waitDialog=new WaitDialog(this);
		waitDialog.show();
		waitDialog.cancel();
	}
	// 返回键交由父Activity处理
	@Override
	public void onBackPressed() {
		// Relies on being embedded in a parent activity; getParent() returns null when it is not.
		getParent().onBackPressed();
	}
	
	/**
	 * Sets up the customer list, state spinner, scope chooser and list listeners, then fills the
	 * list from the kehu cache or starts the first network page.
	 */
	public void initkehu() {
		empty_kehu = (TextView) findViewById(R.id.empty_kehu);
		kehu = new ArrayList<Map<String, String>>();
		allkehu = new ArrayList<Map<String, String>>();
		kehulist = (XListView) findViewById(R.id.kehu_kehu);
		kehulist.setEmptyView(empty_kehu);
		kehulist.setPullLoadEnable(true);
		kehulist.goneFooterView();
		kehuAdapter = new CrmKeHukhAdapter(CrmKeHu.this, kehu);
		kehulist.setAdapter(kehuAdapter);
		// 客户状态下拉框
		typeSpinner = (Spinner) findViewById(R.id.kehu_zhuangtai);
		fanweiEdit = (TextView) findViewById(R.id.kehu_fanwei);
		// Without cached states the spinner starts with only "all" and GetThread(2) fetches them;
		// the SPDATA_OK branch then installs a fuller adapter.
		if (app.getCustom_states() == null
				|| app.getCustom_states().size() == 0) {
			kh_type = new String[1];
			kh_type[0] = "全部";
			new GetThread(2).start();
		} else {
			// 客户下拉列表状态初始化
			kh_type = new String[app.getCustom_states().size() + 1];
			kh_type[0] = "全部";
			for (int i = 0; i < app.getCustom_states().size(); i++) {
				kh_type[i + 1] = (String) app.getCustom_states().get(i);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, kh_type);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		// 范围下拉列表
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);
		// Scope chooser: item 2 opens the person picker with request code 1001, whose result
		// writes the chosen name into the scope field; other items copy their label. The filter is
		// applied on search or the next load.
		builder.setSingleChoiceItems(R.array.crm_fanwei, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						fanweiDialog.cancel();
						if (which == 2) {
							//跳转界面
							Intent intent=new Intent(CrmKeHu.this,PersonSelActivity.class);
							startActivityForResult(intent, 1001);
						} else {
							// 修改状态
							String fan = getResources().getStringArray(
									R.array.crm_fanwei)[which];
							fanweiEdit.setText(fan);
						}
					}
				});
		fanweiDialog = builder.create();

		fanweiEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fanweiDialog.show();
			}
		});
		kehulist.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Refresh re-requests everything loaded so far in one call through kh_GetUpdate.
				if (kh_isRefresh) {
					kh_isRefresh = false;
					kh_GetUpdate update = new kh_GetUpdate();
					update.start();
				}
			}
			@Override
			public void onLoadMore() {
				// Load-more resets both filters to "all" before fetching, so the appended page is
				// not hidden by an older selection.
				if (allkehu.size() < kh_MaxDateNum&&kh_flag) {
					kh_flag=false;
					typeSpinner.setSelection(0);
					fanweiEdit.setText("全部客户");
					kh_GetJson json = new kh_GetJson();
					json.start();
				}

				// Reached only when nothing is pending and all customers are loaded; with 5 or
				// fewer in total it stays silent. kh_flag remains false afterwards, so the notice
				// appears once until a page load reopens it.
				if (allkehu.size() >= kh_MaxDateNum
									&& kh_MaxDateNum > 5&&kh_flag) {
					kh_flag=false;
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(CrmKeHu.this, "已经全部加载完毕!", Toast.LENGTH_SHORT);
					toast.show();
					kehulist.removeFooterView();
					kehuAdapter.notifyDataSetChanged();
				}
			}
		});
		kehuAdapter = new CrmKeHukhAdapter(CrmKeHu.this, kehu);
		kehulist.setAdapter(kehuAdapter);
		// 跳转父详情
		kehulist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(CrmKeHu.this,
						DetailCrmCustomer.class);
				// List positions are one ahead of the kehu index, hence arg2 - 1; the displayed,
				// filtered list is what is indexed.
				intent.putExtra("customerid", kehu.get(arg2 - 1).get("QT_ID"));
				intent.putExtra("customername",
						kehu.get(arg2 - 1).get("QT_CUSTOM"));
				startActivity(intent);
			}
		});
		// 客户条目长按事件
		kehulist.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				int p = arg2;
				// Saved in the field because the edit path reaches tonewkehu and possibly the
				// SPDATA_OK branch after this listener has returned.
				kh_clickid = kehu.get(p - 1).get("QT_ID").toString();// 设置全局变量ID
				Button button = (Button) arg1.findViewById(R.id.crm_del);
				Button edit = (Button) arg1.findViewById(R.id.crm_edit);
				img_dialog = new CustomDialog(CrmKeHu.this,
						R.layout.share_getimg);
				img_dialog.show();
				img_dialog.setCanceledOnTouchOutside(true);
				img_dialog.setCancelable(true);
				TextView title = (TextView) img_dialog
						.findViewById(R.id.mydialog_customdialog_title);
				Button btn01 = (Button) img_dialog
						.findViewById(R.id.share_getimg_new);
				Button btn02 = (Button) img_dialog
						.findViewById(R.id.share_getimg_old);
				title.setText(((String) kehu.get(arg2 - 1).get("QT_CUSTOM")));
				btn01.setText("编辑");
				btn02.setText("删除");
				// 编辑
				btn01.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						tonewkehu();
					}
				});
				// 删除
				btn02.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						View vie = getLayoutInflater().inflate(R.layout.sys_exit,
								null);
						TextView text = (TextView) vie
								.findViewById(R.id.no_network_msg);
						Button yesB = (Button) vie.findViewById(R.id.sys_exit_exit);
						text.setText("确定删除"
								+ ((String) kehu.get(p - 1).get("QT_CUSTOM"))
										.toString() + "吗？");
						yesB.setText("确定");
						yesB.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								waitDialog.SetWaitext("正在删除...");
								waitDialog.show();
								checkDialog.cancel();
								// The id is read from kehu when Confirm is pressed, using the
								// position captured at long-press.
								new kh_Del(kehu.get(p - 1).get("QT_ID").toString())
										.start();

							}
						});
						Button noB = (Button) vie.findViewById(R.id.sys_exit_cancel);
						noB.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								checkDialog.cancel();
							}
						});
						checkDialog = new CustomDialog(CrmKeHu.this, vie);
						checkDialog.show();
					}
				});

				return true;
			}
		});
		// With cached customers the list comes from the kehu table by column index, kh_start is
		// set to the cached count and the server total comes from the total row; with an empty
		// table a loading dialog is queued and the first page is fetched from offset 0.
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		Cursor cursor = sd.rawQuery("select * from kehu", null);
		if (cursor.getCount() != 0) {
			Log.d("本地客户", "bendi");
			kh_start=cursor.getCount();
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
					map.put("QT_ID", cursor.getString(1));
					map.put("QT_CUSTOM", cursor.getString(2));
					map.put("QT_TEL", cursor.getString(3));
					map.put("QT_SOURCE", cursor.getString(4));
					map.put("QT_GRADE", cursor.getString(5));
					map.put("QT_OF", cursor.getString(6));
					map.put("OT_COMPAY_TRADE", cursor.getString(7));
					map.put("QT_DATA", cursor.getString(8));
					map.put("QT_USER", cursor.getString(9));
					allkehu.add(map);
			}
			Cursor cursor2 = sd.rawQuery("select * from total where type=?", new String[]{"kehu"});
			if (cursor2.moveToFirst()) {
				// Column 2 of the total row is the stored count.
				kh_MaxDateNum = cursor2.getInt(2);
			}
			cursor2.close();
			if(kh_start<kh_MaxDateNum){
				kh_flag=true;
				kehulist.visibleFooterView();
			}else{
				kehulist.removeFooterView();
			}
			setSelectedKeHu();
		} else {
			Message message=new Message();
			message.what=KH_LOADING;
			handler.sendMessage(message);
			Log.d("网络客户", "wangluo");
			kh_GetJson json = new kh_GetJson();
			json.start();
		}
		cursor.close();
		sd.close();
		dbHelper.close();
	}
	

	/**
	 * Contact tab set-up: contacts arrive in one request, so load-more does nothing. With cached
	 * groups the chooser is built from them and getContect follows; otherwise groups are requested
	 * first and their handler branch loads contacts afterwards.
	 */
	public void initlianxiren() {
		empty_lianxiren = (TextView) findViewById(R.id.empty_lianxiren);
		selName = (TextView) findViewById(R.id.crm_group_sel_name);
		selGroup = new HashMap<String, String>();
		contactsInGroup = new ArrayList<Map<String, String>>();
		contacts = new ArrayList<Map<String, String>>();
		groups = new ArrayList<Map<String, String>>();
		lianxirenlist = (XListView) findViewById(R.id.kehu_lianxiren);
		lianxirenlist.setEmptyView(empty_lianxiren);
		lianxirenlist.setPullLoadEnable(true);
		lianxirenlist.goneFooterView();
		lianxirenlist.removeFooterView();
		lianxirenlist.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				if(lxr_isRefresh){
					lxr_isRefresh=false;
				lxr_GROUPList group = new lxr_GROUPList();//刷新分组
				group.start();
				}
			}
			@Override
			public void onLoadMore() {

			}
		});
		lianxirendapter = new CrmLianxirenAdapter(this, contacts);
		lianxirenlist.setAdapter(lianxirendapter);
		// 设置条目点击事件
		lianxirenlist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				CheckBox ck = (CheckBox) arg1
						.findViewById(R.id.crm_group_item_ck);
				// Toggles the contact's "ischecked" value, which sendMessage, sendMail and the
				// select-all button read.
				if (contactsInGroup.get(arg2 - 1).get("ischecked").equals("1")) {
					 contactsInGroup.get(arg2 - 1).put("ischecked", "0");
					ck.setChecked(false);
				} else {
					contactsInGroup.get(arg2 - 1).put("ischecked", "1");
					ck.setChecked(true);
				}
				lianxirendapter.notifyDataSetChanged();
			}
		});
		// 列表项长按
		lianxirenlist.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Saved in a field because the edit and delete buttons and the LXR_GET_OK branch
				// need it later.
				lxr_click_map = contactsInGroup.get(arg2 - 1);

				final CustomDialog img_dialog = new CustomDialog(CrmKeHu.this,
						R.layout.share_getimg);
				img_dialog.show();
				img_dialog.setCanceledOnTouchOutside(true);
				img_dialog.setCancelable(true);
				TextView title = (TextView) img_dialog
						.findViewById(R.id.mydialog_customdialog_title);
				Button btn01 = (Button) img_dialog
						.findViewById(R.id.share_getimg_new);
				Button btn02 = (Button) img_dialog
						.findViewById(R.id.share_getimg_old);
				title.setText(((String) lxr_click_map.get("QT_CUSTOM"))
						.toString());
				btn01.setText("编辑");
				btn02.setText("删除");
				// 编辑
				btn01.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						
						// Editing needs the contact source list; when it is missing
						// GetSourceThread loads it and the LXR_GET_OK branch opens the editor
						// instead.
						if(app.getContact_source()==null){
						waitDialog.show();
						new GetSourceThread(1).start();
					}else {
						Intent intent = new Intent(CrmKeHu.this,
								AddContactsActivity.class);
						intent.putExtra("id",
								((String) lxr_click_map.get("QT_CUSTOM_ID"))
										.toString());
						intent.putExtra("name",
								((String) lxr_click_map.get("QT_CUSTOM_NAME"))
										.toString());
						intent.putExtra("type", "edit");
						intent.putExtra("contactid",
								((String) lxr_click_map.get("QT_ID")).toString());
						startActivityForResult(intent, 4);
					}
					}
				});
				// 删除
				btn02.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						img_dialog.cancel();
						View vie = getLayoutInflater().inflate(R.layout.sys_exit,
								null);
						TextView text = (TextView) vie
								.findViewById(R.id.no_network_msg);
						Button yesB = (Button) vie.findViewById(R.id.sys_exit_exit);
						text.setText("确定删除"
								+ lxr_click_map.get("QT_CUSTOM")
										.toString() + "吗？");
						yesB.setText("确定");
						yesB.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// 删除操作
								waitDialog.SetWaitext("正在删除联系人");
								waitDialog.show();//显示
								checkDialog.cancel();
								// 删除id
								new lxr_Del(lxr_click_map.get("QT_ID")
										.toString()).start();
							}
						});
						Button noB = (Button) vie.findViewById(R.id.sys_exit_cancel);
						noB.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								checkDialog.cancel();
							}
						});
						checkDialog = new CustomDialog(CrmKeHu.this, vie);
						checkDialog.show();
					}
				});

				return true;
			}
		});

		all = (Button) findViewById(R.id.crm_group_all);
		all.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(contactsInGroup.size()>0){
				// The button's own label tracks the state: "全选" checks every shown contact and
				// relabels, anything else unchecks them and restores that label.
				if (all.getText().equals("全选")) {
					for (int i = 0; i < contactsInGroup.size(); i++) {
						contactsInGroup.get(i).put("ischecked", "1");
					}
					lianxirendapter.notifyDataSetChanged();
					all.setText("全不选");
				} else {
					for (int i = 0; i < contactsInGroup.size(); i++) {
						contactsInGroup.get(i).put("ischecked", "0");
					}
					lianxirendapter.notifyDataSetChanged();
					all.setText("全选");
				}}
			}
		});
		
		// Cache path: groups are rebuilt from contectgroup with the synthetic "all contacts" entry
		// at index 0, and the single-choice dialog shares the names array indexes with groups.
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		Cursor cursor = sd.rawQuery("select * from contectgroup", null);
		if (cursor.getCount() != 0) {
			Log.d("本地分组", "bendi分组");
			while (cursor.moveToNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("QT_ID", cursor.getString(1));
					map.put("QT_VIEW", cursor.getString(2));
					map.put("QT_CAUSE_MEM_ID", cursor.getString(3));
					groups.add(map);
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("QT_VIEW", "所有联系人");
			map.put("QT_CAUSE_MEM_ID", "-1");
			groups.add(0, map);// -1代表全部联系人
			names = new String[groups.size()];
			for (int i = 0; i < groups.size(); i++) {
				names[i] = groups.get(i).get("QT_VIEW");
			}
			alertDialog = new AlertDialog.Builder(this)
					.setSingleChoiceItems(names, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									setSelectedGroup(which);
								}
							}).setTitle("选择分组").create();
		//本地没有联系人就请求联系人列表信息
			getContect();
		
		} else {
			Message message=new Message();
			message.what=LXR_LOADING;
			handler.sendMessage(message);
			lxr_GROUPList group = new lxr_GROUPList();//刷新分组
			group.start();
		}
			
		cursor.close();
		sd.close();
		dbHelper.close();
	}

	/**
	 * Task tab set-up on first visit: same cache-first pattern as customers, with rw_start and
	 * rw_MaxDateNum taken from the crmrenwu table and its total row.
	 */
	public void initrenwu() {
		empty_renwu = (TextView) findViewById(R.id.empty_renwu);
		renwu = new ArrayList<Map<String, String>>();
		renwulist = (XListView) findViewById(R.id.kehu_renwu);
		renwulist.setEmptyView(empty_renwu);
		renwulist.setPullLoadEnable(true);
		renwulist.goneFooterView();
		renwulist.removeFooterView();
		renwulist.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				if (rw_isRefresh) {
					rw_isRefresh = false;
					Log.d("刷新", "shuaxin");
					rw_GetUpdate update = new rw_GetUpdate();
					update.start();
				}
			}

			@Override
			public void onLoadMore() {
				// Requests the next 5 tasks from rw_start while the server reports more than are
				// held and no load is pending.
				if (renwu.size() < rw_MaxDateNum && rw_flag) {
					rw_flag = false;
					rw_GetJson json = new rw_GetJson();
					json.start();
				}

				// Same one-time "all loaded" notice as for customers, shown only when more than 5
				// tasks exist.
				if (renwu.size() >= rw_MaxDateNum && rw_MaxDateNum > 5&&rw_flag) {
					rw_flag = false;
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(CrmKeHu.this, "已经全部加载完毕!", Toast.LENGTH_SHORT);
					toast.show();
					renwulist.removeFooterView();
					renwudapter.notifyDataSetChanged();
				}
			}
		});
		renwudapter = new CrmKeHurwAdapter(this, renwu);
		renwulist.setAdapter(renwudapter);
		renwulist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		Cursor cursor = sd.rawQuery(
				"select * from crmrenwu order by QT_ID desc", null);
		if (cursor.getCount() != 0) {
			Log.d("本地任务", "bendi");
			rw_start= cursor.getCount();
			Log.d("rw_start",rw_start+":");
			while (cursor.moveToNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("QT_ID", cursor.getString(1));
					map.put("QT_TITLE", cursor.getString(2));
					map.put("custom", cursor.getString(3));
					map.put("descript", cursor.getString(4));
					map.put("managename", cursor.getString(5));
					map.put("username", cursor.getString(6));
					map.put("caozuo", cursor.getString(7));
					map.put("state", cursor.getString(8));
					map.put("users", cursor.getString(9));
					map.put("starttime", cursor.getString(10));
					map.put("endtime", cursor.getString(11));
					map.put("customid", cursor.getString(0));
					renwu.add(map);
			}
			Cursor cursor2 = sd.rawQuery("select * from total where type=?", new String[]{"crm_renwu"});
			if (cursor2.moveToFirst()) {
				rw_MaxDateNum = cursor2.getInt(2);
				Log.d("rw_MaxDateNum",rw_MaxDateNum+"");
			}
			cursor2.close();
			if(rw_start<rw_MaxDateNum){
				rw_flag=true;
				renwulist.visibleFooterView();
			}else{
				renwulist.removeFooterView();
			}
			renwudapter.notifyDataSetChanged();
		} else {
			Message message=new Message();
			message.what=RW_LOADING;
			handler.sendMessage(message);
			rw_GetJson json = new rw_GetJson();
			json.start();
		}
		cursor.close();
		sd.close();
		dbHelper.close();
	}
	
	//客户任务处理事件
	public void caozuo(View v) {
		final TextView tv=(TextView) v;
		Map<String, String> map=(Map<String, String>) v.getTag();
		String id = map.get("QT_ID");
		waitDialog.SetWaitext("操作处理中。。。。");
		waitDialog.show();
		if (tv.getText().equals("接受")) {
			rw_caozuo cao = new rw_caozuo(id,map.get("starttime"), map.get("endtime"));
			cao.start();
		}else if (tv.getText().equals("完成")) {
			rw_caozuo cao = new rw_caozuo(TASK_COMPLETE, id);
			cao.start();
		}else if (tv.getText().equals("结束")) {
			rw_caozuo cao = new rw_caozuo(TASK_END, id);
			cao.start();
		}else if (tv.getText().equals("重启")) {
			rw_caozuo cao = new rw_caozuo(TASK_RESTART, id);
			cao.start();
		}
	}

 	/**
 	 * initkehu runs only while no customers are held, so switching back keeps the list and its
 	 * filters; missing states are fetched again.
 	 */
 	public void showtab1(View v) {
		view1.setVisibility(View.VISIBLE);
		view2.setVisibility(View.GONE);
		view3.setVisibility(View.GONE);
		if(allkehu==null||allkehu.size()==0){
			initkehu();
		}
		if (app.getCustom_states() == null
				|| app.getCustom_states().size() == 0) {
			new GetThread(2).start();
		}
	}

	public void showtab2(View v) {
		view1.setVisibility(View.GONE);
		view2.setVisibility(View.VISIBLE);
		view3.setVisibility(View.GONE);
		// Initialises contacts only while none are loaded, so returning to the tab keeps the
		// current group and checks.
		if(contacts==null||contacts.size()==0){
			initlianxiren();
		}
	}

	//切换为任务列表界面
	public void showtab3(View v) {
		view1.setVisibility(View.GONE);
		view2.setVisibility(View.GONE);
		view3.setVisibility(View.VISIBLE);
		if(renwu==null||renwu.size()==0){
			initrenwu();
		}
	}

	/**
	 * Request codes: 0 group add or edit, 4 contact edit, 2 new customer, 3 customer edit, 1001
	 * person picker (which reports result code 1001 with "id" and "name" extras).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:// 添加或编辑分组
			if (resultCode == RESULT_OK) {// 分组返回值操作
				Log.d("刷新","返回值");//收到消息id
				waitDialog.SetWaitext("正在刷新分组列表");
				lxr_isRefresh=true;
				lxr_GROUPList group = new lxr_GROUPList();//刷新分组
				group.start();
				waitDialog.show();
			}
			break;
		case 4: //修改联系人返回值
			if (resultCode == RESULT_OK) {// 修改联系人返回值操作
				Log.d("刷新","返回值");//收到消息id
				waitDialog.SetWaitext("正在刷新分组列表");
				// With the flag false, getContect skips the local cache after the groups arrive
				// and refetches contacts from the server.
				lxr_isRefresh=false;
				lxr_GROUPList group = new lxr_GROUPList();//刷新分组
				group.start();
				waitDialog.show();
			}
			break;
		case 2:// 新增客户
			waitDialog.cancel();
			if (resultCode == RESULT_OK) {// 添加客户返回值操作
				Log.d("刷新","返回值");
				waitDialog.SetWaitext("正在刷新客户列表");
				// Page size for the refresh is one more than what is held: with 10 customers
				// loaded, kh_GetUpdate asks for start 0 and 11 items.
				kh_start = allkehu.size()+1;
				kh_isRefresh = false;
				new kh_GetUpdate().start();
				waitDialog.show();
			}
			break;
		case 3:// 修改客户
			waitDialog.cancel();
			if (resultCode == RESULT_OK) {// 修改客户返回值操作
				Log.d("刷新","返回值");
				waitDialog.SetWaitext("正在刷新客户列表");
				kh_start = allkehu.size() + 1;
				kh_isRefresh = false;
				new kh_GetUpdate().start();
				waitDialog.show();
			}
		case 1001://客户负责人选择返回值
			if(resultCode==1001){
				Bundle bundle=data.getExtras();//得到传过来的bundle
				Log.d("id:"+bundle.getString("id"),bundle.getString("name"));
				fanweiEdit.setText(bundle.getString("name"));
				fanweiEdit.setTag(bundle.getString("id"));
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Only shows a toast; nothing is deleted here.
	 */
	public void del(View v) {
		Toast.makeText(this, "删除条目", 2000).show();
	}



	// 跳转新建客户页面
	public void newkehu(View v) {
		if (app.getCustom_attrs() == null || app.getCustom_states() == null
				|| app.getCustom_trades() == null
				|| app.getCustom_types() == null) {
			// 重新取数据
			new GetThread(0).start();
			waitDialog.show();
		} else {
			Intent kehu = new Intent(this, AddCustomerActivity.class);
			kehu.putExtra("type", "new");
			startActivityForResult(kehu, 2);
		}
	}

	// 跳转新建任务页面
	public void newtask(View v) {
		Intent intent=new Intent(this,SubmitTask.class);
		startActivity(intent);
	}

	/**
	 * The editor needs seven lists; GetThread(1) fetches them and SPDATA_OK with tag 1 opens the
	 * editor for kh_clickid.
	 */
	public void tonewkehu() {
		if (app.getCustom_attrs() == null || app.getCustom_states() == null
				|| app.getCustom_trades() == null
				|| app.getCustom_types() == null
				|| app.getCustom_customgrade()==null
				|| app.getCustom_customnum()==null
				|| app.getCustom_source()==null) {
			new GetThread(1).start();
			waitDialog.show();
		} else {
			Intent kehu = new Intent(this, AddCustomerActivity.class);
			kehu.putExtra("type", "edit");
			kehu.putExtra("id", kh_clickid);
			startActivityForResult(kehu, 3);
		}
	}

	// 添加分组
	public void addGroup(View v) {
		Log.d("add", "add");
		Intent intent = new Intent(this, CrmGroupAdd.class);
		intent.putExtra("title", "添加分组");
		String[] names = new String[contacts.size()];
		String[] ids = new String[contacts.size()];
		for (int i = 0; i < contacts.size(); i++) {
			Map<String, String> map = contacts.get(i);
			names[i] = map.get("QT_CUSTOM");
			ids[i] = map.get("QT_ID");
		}
		intent.putExtra("names", names);
		intent.putExtra("ids", ids);
		startActivityForResult(intent,0);
	}

	// 编辑分组
	public void updateGroup(View v) {
		Log.d("update", "update");
		// The synthetic "all contacts" group cannot be edited; for real groups both the full
		// contact lists and the current members are sent with the group's name and id.
		if (!selName.getText().equals("所有联系人")) {
			Intent intent = new Intent(this, CrmGroupAdd.class);
			intent.putExtra("title", "编辑分组");
			String[] names = new String[contacts.size()];
			String[] ids = new String[contacts.size()];
			String[] cnames = new String[contactsInGroup.size()];
			String[] cids = new String[contactsInGroup.size()];
			for (int i = 0; i < contacts.size(); i++) {
				Map<String, String> map = contacts.get(i);
				names[i] = map.get("QT_CUSTOM");
				ids[i] = map.get("QT_ID");
			}
			for (int i = 0; i < contactsInGroup.size(); i++) {
				Map<String, String> map = contactsInGroup.get(i);
				cnames[i] = map.get("QT_CUSTOM");
				cids[i] = map.get("QT_ID");
			}
			intent.putExtra("names", names);
			intent.putExtra("ids", ids);
			intent.putExtra("cnames", cnames);
			intent.putExtra("cids", cids);
			intent.putExtra("groupName", selGroup.get("QT_VIEW"));
			intent.putExtra("groupID", selGroup.get("QT_ID"));
			startActivityForResult(intent,0);
		}
	}

	//获取联系人列表
	public void getContect(){
		Log.d("lxr_isRefresh",lxr_isRefresh+":::");
		if(lxr_isRefresh){//刷新
			DBHelper dbHelper = new DBHelper(this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			Cursor cursor = sd.rawQuery("select * from contect", null);
			if (cursor.getCount() != 0) {
				Log.d("本地联系人", "bendi联系人");
				contacts.clear();
				while (cursor.moveToNext()) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("QT_ID", cursor.getString(1));
						map.put("QT_CUSTOM", cursor.getString(2));
						map.put("QT_JOB", cursor.getString(3));
						map.put("QT_SOURCE", cursor.getString(4));
						map.put("QT_CUSTOM_NAME", cursor.getString(5));
						map.put("QT_USER_ID", cursor.getString(6));
						map.put("QT_TEL", cursor.getString(7));
						map.put("QT_CUSTOM_ID", cursor.getString(8));
						map.put("QT_STP", cursor.getString(9));
						map.put("QT_TEL_Q", cursor.getString(10));
						contacts.add(map);
				}
				setSelectedGroup(0);
				Cursor cursor2 = sd.rawQuery("select * from total where type=?", new String[]{"contect"});
				if (cursor2.moveToFirst()) {
					lxr_MaxDateNum = cursor2.getInt(2);
				}
				cursor2.close();
			} else {
				Message message=new Message();
				message.what=LXR_LOADING;
				handler.sendMessage(message);
				lxr_GetUpdate update=new lxr_GetUpdate();
				update.start();
			}
			cursor.close();
			sd.close();
			dbHelper.close();
		}else{//更新
			lxr_GetUpdate update=new lxr_GetUpdate();
			update.start();
		}
	}

	// 跳转分组界面

	public void selGroup(View v) {
		Log.d("sel", "sel");
		if (alertDialog != null) {
			alertDialog.show();
		}
	}
	
	// 给选中的联系人发短信
	public void sendMessage(View v) {
		Log.d("add", "add");
		if (contactsInGroup != null && contactsInGroup.size() > 0) {
			String phones = "";
			for (int i = 0; i < contactsInGroup.size(); i++) {
				Map<String, String> map = contactsInGroup.get(i);
				if (map.get("ischecked").equals("1")) {
					phones += map.get("QT_TEL") + ";";
				}
			}
			if (phones.equals("")) {
				ErrorDialog ed = new ErrorDialog(this, "请选择联系人");
				ed.show();
			} else {
				if(phones.endsWith(";")){
					phones=phones.substring(0, phones.length()-1);
				}
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phones));
				Log.d("phones", phones);
				startActivity(intent);// 调用短信接口
			}
		} else {
			ErrorDialog ed = new ErrorDialog(this, "请选择联系人");
			ed.show();
		}
	}
	
	/**
	 * Joins QT_STP of checked contacts with ",", keeping the trailing comma (a, b gives "a,b,"),
	 * and passes it as the EMAIL.TO extra to the mail screen.
	 */
	public void sendMail(View v) {
		Log.d("mail", "mail");
		if (contactsInGroup != null && contactsInGroup.size() > 0) {
			String phones = "";
			for (int i = 0; i < contactsInGroup.size(); i++) {
				Map<String, String> map = contactsInGroup.get(i);
				if (map.get("ischecked").equals("1")) {
					phones += map.get("QT_STP") + ",";
				}
			}
			if (phones.equals("")) {
				ErrorDialog ed = new ErrorDialog(this, "请选择联系人");
				ed.show();
			} else {
				Intent intent = new Intent(this, EmailSendActivity.class);
				intent.putExtra("EMAIL.TO",phones);
				startActivity(intent);// 调用邮件界面
			}
		} else {
			ErrorDialog ed = new ErrorDialog(this, "请选择联系人");
			ed.show();
		}
	}
	
	/**
	 * Applies the current state and scope filters to the loaded customers; no request is made.
	 */
	public void search(View v) {
		setSelectedKeHu();
	}

	// 获取联系人来源数据
	class GetSourceThread extends Thread{
		int tag;

		public GetSourceThread(int tag) {
			this.tag=tag;
		}

		@Override
		public void run() {
			Message msg=new Message();
			Looper.prepare();
			try{
				
			String url = "http://crm.service.example/waps/index/customsource";
			Request request = Request.init(CrmKeHu.this, url);
			request.addParams("usercode",app.getUserCode());
			request.addParams("username", app.getUserName());
			request.addParams("password", app.getPassword());
			String res=request.post();
			Log.d("res_source", res+"");
			JSONObject json = new JSONObject(res);
			if (json.getString("qtRstBoot").equals("1")) {
			//获取数据成功
				msg.what=LXR_GET_OK;
				if(tag==0){
					msg.obj=0;
				}else{
				msg.obj=1;
				}
				JSONArray sources = json.getJSONArray("list");
				String[] ss = new String[sources.length()];
				for (int i = 0; i < ss.length; i++) {
					ss[i] = sources.getString(i);
				}
				app.setContact_source(ss);
			}else{
				msg.what=LXR_GET_FAIL;
				msg.obj=json.getString("qtRstMsg");
			}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = LXR_GET_FAIL;
				msg.obj="数据请求失败";
			}
			handler.sendMessage(msg);
			// quit() before loop() makes loop() return at once, so the thread ends right after
			// posting its result; the same ending is used by every worker thread here.
			Looper.myLooper().quit();
			Looper.loop();
		}
	
	}
	
	/**
	 * tag 2 fetches customer states only; other tags fetch all seven lists in sequence, where the
	 * first failure skips the rest and reports SPDATA_ERROR. On success obj carries the tag so
	 * SPDATA_OK knows which screen, if any, to open.
	 */
	class GetThread extends Thread {
		int tag;

		public GetThread(int tag) {
			this.tag = tag;
		}

		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				if (tag == 2) {
					// 只获取客户状态
					get(GET_STATE);
				} else {
					// 获取所有数据
					get(GET_TRADE);
					get(GET_TYPE);
					get(GET_STATE);
					get(GET_ATTR);
					get(GET_CUSTOMGRADE);
					get(GET_CUSTOMNUM);
					get(GET_SOURCE);
				}
				msg.obj = tag;
				msg.what = SPDATA_OK;
			} catch (Exception e) {
				msg.what = SPDATA_ERROR;
				msg.obj="数据请求失败";
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Fetches the next 5 customers starting at kh_start; any response body goes to KH_OK, where
	 * analyJson checks qtRstBoot, and only a failed call leaves string null and reports "more".
	 */
	private class kh_GetJson extends Thread {
		Message message = new Message();
		String string;

		@Override
		public void run() {
			Looper.prepare();
			try {
				String url = "http://crm.service.example/waps/index/Cause";
				Request request = Request.init(CrmKeHu.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", kh_start+"");
				request.addParams("page_size", "5");
				
				string = request.post();
				Log.d("客户返回值",string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.obj = "more";
				message.what = KH_ERROR;
			} else {
				message.obj = string;
				message.what = KH_OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * The message starts as KH_DELERROR, so any path except a confirmed delete reports failure;
	 * success sends the id so the handler can remove local copies.
	 */
	private class kh_Del extends Thread {
		Message message = new Message();
		String string;
		String id;
		public kh_Del(String id) {
			this.id=id;
		}

		@Override
		public void run() {
			Looper.prepare();
			message.what = KH_DELERROR;
			try {
				String url = "http://crm.service.example/waps/index/delcustom";
				Request request = Request.init(CrmKeHu.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				string = request.post();
				Log.d("客户返回值",string);
				JSONObject json=new JSONObject(string);
				if(json.getString("qtRstBoot").equals("1")){
					message.what=KH_DELOK;
					message.obj=id;
				}else{
					message.obj=json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.obj = "数据请求失败";
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Re-requests everything already loaded from offset 0: with kh_start 15 it asks for 15 items,
	 * and with nothing loaded it asks for 5.
	 */
	private class kh_GetUpdate extends Thread {
		Message message = new Message();
		String string;

		@Override
		public void run() {
			Looper.prepare();
			try {
				String url = "http://crm.service.example/waps/index/Cause";
				Request request = Request.init(CrmKeHu.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", 0+"");
				request.addParams("page_size", (kh_start > 0 ? kh_start : 5)+"");
				string = request.post();
				Log.d("客户刷新",string);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (string == null) {
				message.what = KH_ERROR;
				message.obj="update";
			} else {
				message.obj = string;
				message.what = KH_UPDATEOK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Deletes one contact on the server; success posts its QT_ID, failure posts qtRstMsg or a
	 * fixed text.
	 */
	class lxr_Del extends Thread{   
		String id;
		   
	public lxr_Del(String id) {
			this.id=id;
		}

	@Override
		public void run() {
			Message msg=new Message();
			Looper.prepare();
			try{
				String url = "http://crm.service.example/waps/index/delcontact";
				Request request = Request.init(CrmKeHu.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				String res=request.post();
				Log.d("删除联系人",res+"");
				JSONObject json = new JSONObject(res);
				if(json.getString("qtRstBoot").equals("1")){//联系人
					//删除成功
					msg.what =LXR_DEL_OK;
					msg.obj=id;
				}else{
					msg.what = LXR_DEL_ERROR;
					msg.obj=json.getString("qtRstMsg");
				}
			}catch(Exception e){
				e.printStackTrace();
				msg.what = LXR_DEL_ERROR;
				msg.obj="数据请求失败";
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	
	/**
	 * Fetches every contact in one request; a server failure sends qtRstMsg as the LXR_ERROR text
	 * shown in the empty view.
	 */
	private class lxr_GetUpdate extends Thread {// 联系人信息刷新

		@Override
		public void run() {
			Message msg=new Message();
			msg.what=LXR_ERROR;
			Looper.prepare();
			try {
				String url = "http://crm.service.example/waps/index/contactall";
				Request request = Request.init(CrmKeHu.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				
				String res=request.post();
				JSONObject json = new JSONObject(res);
				if(json.getString("qtRstBoot").equals("1")){//联系人
					//刷新成功
					msg.what =LXR_UPDATEOK;
					msg.obj=res;
				}else{
					msg.obj=json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = LXR_ERROR;
				msg.obj="数据请求失败";
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Fetches all groups; success posts the "result" JSONArray itself, and every failure posts
	 * LXR_GROUP_ERROR so contacts still load.
	 */
	private class lxr_GROUPList extends Thread {//请求分组信息

		@Override
		public void run() {
			Message msg=new Message();
			msg.what=LXR_GROUP_ERROR;
			Looper.prepare();
			try{
			
			String url = "http://crm.service.example/waps/index/grouplist";
			Request request = Request.init(CrmKeHu.this, url);
			request.addParams("usercode", app.getUserCode());
			request.addParams("username", app.getUserName());
			request.addParams("password", app.getPassword());
			String res=request.post();
			Log.d("res", res+"");
			JSONObject json = new JSONObject(res);
			if (json.getString("qtRstBoot").equals("1")) {
				//获取数据成功
				msg.what=LXR_GROUP_UPDATEOK;
				JSONArray array = json.getJSONArray("result");
				msg.obj=array;
			}else{
				msg.obj=json.getString("qtRstMsg");
			}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = LXR_GROUP_ERROR;
				msg.obj="数据请求失败";
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Task counterpart of kh_GetJson: 5 tasks from rw_start, with "more" sent on failure.
	 */
	private class rw_GetJson extends Thread {
		Message message = new Message();
		String string;

		@Override
		public void run() {
			Looper.prepare();
			try {
				String url = "http://crm.service.example/waps/index/tasklist";
				Request request = Request.init(CrmKeHu.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", rw_start + "");
				request.addParams("page_size", "5");
				string = request.post();
				Log.d("任务列表", string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = RW_ERROR;
				message.obj="more";
			} else {
				message.obj = string;
				message.what = RW_OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Task counterpart of kh_GetUpdate: offset 0 and a page size of rw_start, or 5 when nothing is
	 * loaded.
	 */
	private class rw_GetUpdate extends Thread {
		String string;
		Message message = new Message();

		@Override
		public void run() {
			Looper.prepare();
			try {
				String url = "http://crm.service.example/waps/index/tasklist";
				Request request = Request.init(CrmKeHu.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", 0 + "");
				request.addParams("page_size", (rw_start > 0 ? rw_start : 5) + "");
				string = request.post();
				Log.d("任务列表", string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = RW_ERROR;
				message.obj="update";
			} else {
				message.obj = string;
				message.what = RW_UPDATEOK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Sends one task action: tag selects the url from rw_urls. The three-argument constructor
	 * fixes tag to TASK_RECEIVE and carries the start and end times, which only that action sends.
	 */
	class rw_caozuo extends Thread {
		int tag;
		String id;
		String starttime;
		String endtime;

		public rw_caozuo(int tag, String id) {
			this.tag = tag;
			this.id = id;
		}

		public rw_caozuo(String id, String am, String pm) {
			this.tag = TASK_RECEIVE;
			this.id = id;
			this.starttime = am;
			this.endtime = pm;
		}

		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				String url;
				url = rw_urls[tag];
				Request request = Request.init(CrmKeHu.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("taskid", id);
				if (tag == TASK_RECEIVE) {
					request.addParams("starttime", starttime);
					request.addParams("endtime", endtime);
				}
				String res = request.post();
				Log.d("操作返回值", res);
				JSONObject json = new JSONObject(res);
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = RW_CAOZUOOK;
					msg.obj=id;
				} else {
					msg.what = RW_CAOZUOERROR;
					msg.obj=json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				msg.obj = "数据请求失败";
				msg.what=RW_CAOZUOERROR;
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

}
