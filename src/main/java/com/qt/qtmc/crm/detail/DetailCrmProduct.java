/*
 * Shows one product's details and, under two tabs on one scrolling page, two paged lists: pending
 * activities and usage feedback. Network requests run on short worker threads, and each thread
 * posts one Message whose what code tells the handler field how to update views, rewrite the local
 * SQLite cache and start follow-up requests. Each list is shared between the main thread and its
 * worker. A server total and a boolean gate together decide whether reaching the bottom of the
 * scroll view fetches another page. A list is read from the cache when it has rows for this
 * product and fetched otherwise; edits happen in a separate editor screen, after which the
 * activity list is reloaded.
 */
package com.qt.qtmc.crm.detail;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.add.AddCrmChanPinUnactivity;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.myattention.MyScrollView;
import com.qt.qtmc.myattention.ScrollViewListener;
import com.qt.qtmc.mydialog.CustomDialog;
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

/**
 * 产品详情页面
 * @ClassName: DetailCrmProduct 
 */
public class DetailCrmProduct extends Activity{
	/**
	 * Eight display fields filled by the MAIN_OK branch of the handler from the product detail
	 * reply.
	 */
	private TextView nameEdit;
	private TextView danjiaEdit;
	private TextView bianhaoEdit;
	private TextView chengbenEdit;
	private TextView leibieEdit;
	private TextView xinghaoEdit;
	private TextView kucunEdit;
	private TextView timeEdit;
	/**
	 * Its checked button decides which list the scroll listener and upload page or refresh.
	 */
	private RadioGroup rg;
	/**
	 * tab1 and tab2 are shown one at a time by showtab1 and showtab2.
	 */
	private LinearLayout tab1;
	private LinearLayout tab2;
	//滚动条相关
	private LinearLayout crm_scroll_layout;
	/**
	 * Its listener compares the measured height of crm_scroll_layout with the visible bottom edge
	 * to trigger loading of the next page.
	 */
	private MyScrollView sc;
	//tab1,事件
	private TextView empty1;
	/**
	 * Backing list for adapter2; the handler and the cache loaders fill it, and MyShiJianThread
	 * reads its size to compute paging offsets.
	 */
	private List<Map<String, String>> shijian;
	private ListView shijianList;
	private SimpleAdapter adapter2;
	private ProgressBar shijianBar;
	/**
	 * Footer row shown while a further page loads; the LIST1_OK, LIST1_FAIL, LIST1_FRIST_OK and
	 * LIST1_FRIST_FAIL branches hide it again.
	 */
	private View sj_footview;
	/**
	 * Gate against overlapping loads: it goes false when a request starts and back to true when
	 * the handler processes the result, so repeated scroll callbacks at the bottom do not start a
	 * second request while one is pending.
	 */
	private boolean sj_isRefresh = true;
	/**
	 * Total row count reported by the server; scroll paging continues only while the list is
	 * smaller. The cache stores no total, so a cache load sets it to 9999, which keeps paging
	 * open.
	 */
	private int sj_MaxDateNum = 0;
	//tab2,反馈
	private TextView empty2;
	/**
	 * Same roles as the tab1 fields, for feedback rows cached in the capro table.
	 */
	private List<Map<String, String>> fankuiData;
	private ListView fankuiList;
	private SimpleAdapter adapter3;
	private ProgressBar fankuiBar;
	private View fk_footview;
	private boolean fk_isRefresh = true;
	private int fk_MaxDateNum = 0;
	//id
	private String id;
	/**
	 * Application object holding the credentials sent with every request here, plus the cached
	 * stage and source arrays the editor needs.
	 */
	private imApp app;
	/**
	 * Delete confirmation dialog, kept in a field so its own buttons can close it.
	 */
	private CustomDialog checkDialog;
	/**
	 * Shared progress dialog created in initData; handler branches cancel it, so initData must
	 * have run before any message arrives.
	 */
	private WaitDialog waitDialog;
	/**
	 * Last toast shown by the parsers, kept so the empty-result message can cancel an earlier one.
	 */
	private Toast toast;
	//访问成功标识
	private final int MAIN_OK = 0;
	private final int MAIN_FAIL = 1;
	private final int LIST1_OK = 2;
	private final int LIST1_FAIL = 3;
	private final int LIST1_FRIST_OK = 4;
	private final int LIST1_FRIST_FAIL = 5;
	private final int LIST1_ADD_OK = 6;
	private final int LIST1_ADD_FAIL = 7;
	private final int LIST2_OK = 8;
	private final int LIST2_FAIL = 9;
	private final int LIST2_FRIST_OK = 10;
	private final int LIST2_FRIST_FAIL = 11;
	private final int LIST2_ADD_OK = 12;
	private final int LIST2_ADD_FAIL = 13;
	/**
	 * Results of deleting an activity and of fetching the stage and source arrays.
	 */
	private final int DELOK = 14;
	private final int DELERROR = 15;
	private final int SELECTERROR = 16;
	private final int SELECTOK = 17;
	/**
	 * Request code for the editor, not a message code; onActivityResult refreshes the activity
	 * list when the editor returns RESULT_OK under it.
	 */
	private final int RES_AC_NEW = 18;
	//长按相关
	private String shijian_clickid;
	/**
	 * Edit/delete menu opened by a long press on an activity row.
	 */
	private CustomDialog img_dialog;
	//编辑备注相关
	private EditText title;
	/**
	 * Inputs read by EditMarkThread for the title and the optional content it sends.
	 */
	private EditText fname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_chanpin_detail);
		initApp();
		initUI();
		// initUI must run first, because initData adds cache rows to shijian and notifies
		// adapter2, and inittab1 creates both.
		initData();
	}
	/**
	 * @Title: initData 
	 * @Description:初始化数据
	 * @return void 返回类型 
	 */
	private void initData() {
		//刚进入页面的时候加载主要信息
		id = getIntent().getStringExtra("id");
		// The product id read just above keys the detail request, both list requests and every
		// cache query on this page.
		Log.d("显示的id",id);
		waitDialog = new WaitDialog(DetailCrmProduct.this, "正在加载数据，请稍后。。。");
		waitDialog.show();
		// Loads the product fields in the background; MAIN_OK or MAIN_FAIL closes the wait dialog.
		new MyThread().start();
		//检测是否到底部相关
		crm_scroll_layout = (LinearLayout) findViewById(R.id.crm_scroll_layout);
		rg = (RadioGroup) findViewById(R.id.detail_rg);
		sc = (MyScrollView) findViewById(R.id.crm_shangji_scroll);
		// Fires on each scroll change and loads the next page of whichever tab is checked once the
		// bottom is reached.
		sc.setScrollListener(new ScrollViewListener() {

			@Override
			public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
		        int id = rg.getCheckedRadioButtonId();
		        // Example: content height 1200, scrollY 700 and view height 500 give 1200 <= 1200.
		        // With 10 of 23 rows loaded and the gate open, one page is requested and the gate
		        // closes until the handler reopens it.
		        if( id== R.id.customer_tab0){
		        	//tab1
		        	if ((crm_scroll_layout.getMeasuredHeight() <= sc.getScrollY()+ sc.getHeight())
							&& shijian.size() < sj_MaxDateNum
							&& sj_isRefresh) {
						sj_footview.setVisibility(View.VISIBLE);
						// Tag 0 appends a page starting at the current list size.
						new MyShiJianThread(0).start();
						sj_isRefresh = false;
					}
		        }else if(id == R.id.customer_tab1){
		        	//tab2
		        	if ((crm_scroll_layout.getMeasuredHeight() <= sc.getScrollY()+ sc.getHeight())
							&& fankuiData.size() < fk_MaxDateNum
							&& fk_isRefresh) {
						fk_footview.setVisibility(View.VISIBLE);
						new MyFanKuiThread(0).start();
						fk_isRefresh = false;
					}
		        }
			}
		});
		//首先加载的是本地任务动态
		if(shijian == null || shijian.size() ==0){
			// Cache-first start for tab1: rows stored for this product are shown at once, highest
			// QT_ID first, with no network request.
			DBHelper dbHelper = new DBHelper(DetailCrmProduct.this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			Cursor cursor = sd.rawQuery("select * from productactivity where QT_PID = ? order by QT_ID desc", new String[]{id});
			if(cursor.getCount() != 0){
				//如果有本地数据的话就从本地加载
				Log.d("本地任务", "bendi");
				// The cache keeps no server total, so a large bound leaves scroll paging enabled.
				sj_MaxDateNum = 9999;
				while(cursor.moveToNext()){
					// Columns are read by position from select *, so this mapping depends on the
					// column order of productactivity.
					HashMap<String,String> hashMap = new HashMap<String,String>();
					hashMap.put("QT_ID", cursor.getString(0));
					hashMap.put("QT_ACTIVITY", cursor.getString(1));
					hashMap.put("QT_KDATE", cursor.getString(2));
					hashMap.put("QT_EDATE", cursor.getString(3));
					hashMap.put("QT_CUSTOM_MEM", cursor.getString(4));
					hashMap.put("QT_COUSE", cursor.getString(5));
					hashMap.put("QT_PID", cursor.getString(6));
					shijian.add(hashMap);
				}
				adapter2.notifyDataSetChanged();
				shijianBar.setVisibility(View.GONE);
			}else{
				//没有本地的话就从网络加载更新
				shijianBar.setVisibility(View.VISIBLE);
				// An empty cache falls back to fetching the first page from the server.
				new MyShiJianThread(0).start();
				Log.d("网络任务", "wangluo");
			}
			// Cursor, database and helper are closed on both branches.
			cursor.close();
			sd.close();
			dbHelper.close();
		}
	}
	/**
	 * @Title: initApp 
	 * @Description: 初始化App变量
	 * @return void 返回类型 
	 */
	private void initApp() {
		app= ((imApp) getApplication());
	}
	/**
	 * @Title: initUI 
	 * @Description: 初始化界面
	 * @return void 返回类型 
	 */
	private void initUI() {
		nameEdit = (TextView) findViewById(R.id.chanpin_item_name);
		danjiaEdit = (TextView) findViewById(R.id.chanpin_item_danjia);
		bianhaoEdit = (TextView) findViewById(R.id.chanpin_item_bianhao);
		chengbenEdit = (TextView) findViewById(R.id.chanpin_item_chengben);
		leibieEdit = (TextView) findViewById(R.id.chanpin_item_leibie);
		xinghaoEdit = (TextView) findViewById(R.id.chanpin_item_xinghao);
		kucunEdit = (TextView) findViewById(R.id.chanpin_item_kucun);
		timeEdit = (TextView) findViewById(R.id.chanpin_item_time);
		tab1 = (LinearLayout) findViewById(R.id.chanpin_tab1);
		tab2 = (LinearLayout) findViewById(R.id.chanpin_tab2);
		// Both lists are built here, so their adapters exist before any data arrives.
		inittab1();
		inittab2();
	}
	/**
	 * Builds the activity list: an empty view, a hidden load-more footer, an adapter bound to
	 * shijian, and a long-press menu for editing or deleting an entry.
	 */
	public void inittab1() {
		//事件
		shijian = new ArrayList<Map<String, String>>();
		shijianList = (ListView) findViewById(R.id.chanpin_list1);
		empty1 = (TextView) findViewById(R.id.empty1);
		shijianList.setEmptyView(empty1);
		
		shijianBar = (ProgressBar) findViewById(R.id.chanpin_list1_bar);
		sj_footview = getLayoutInflater().inflate(R.layout.myattention_more_date,
				null);
		// The footer is added before setAdapter and stays hidden until a page load starts.
		shijianList.addFooterView(sj_footview);
		sj_footview.setVisibility(View.GONE);
		
		// The five map keys are bound to the five item views by matching position in the two
		// arrays.
		adapter2 = new SimpleAdapter(this, shijian,
				R.layout.crm_chanpin_shijian_item, new String[] {
						"QT_ACTIVITY", "QT_KDATE", "QT_EDATE",
						"QT_CUSTOM_MEM", "QT_COUSE" }, 
						new int[] { R.id.shijian_title,
						R.id.shijian_date_start, R.id.shijian_date_end,
						R.id.shijian_contect, R.id.shijian_tag });
		shijianList.setAdapter(adapter2);
		//长按出现编辑/删除对话框
		shijianList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
			{
				// The position is copied to a final local so the delete listener can read it after
				// this callback returns.
				final int p = arg2;
				// The row's QT_ID goes into a field because the edit button, the delete thread,
				// DELOK and SELECTOK all read it later.
				shijian_clickid = shijian.get(arg2).get("QT_ID").toString();
				img_dialog = new CustomDialog(DetailCrmProduct.this,R.layout.share_getimg);
				img_dialog.show();
				img_dialog.setCanceledOnTouchOutside(true); // 外部点击取消
				img_dialog.setCancelable(true); // 可以用“返回键”取消
				
				TextView titledialog = (TextView) img_dialog.findViewById(R.id.mydialog_customdialog_title);
				Button btn01 = (Button) img_dialog.findViewById(R.id.share_getimg_new);
				Button btn02 = (Button) img_dialog.findViewById(R.id.share_getimg_old);
				
				titledialog.setText(shijian.get(arg2).get("QT_ACTIVITY"));
				btn01.setText("编辑");
				btn02.setText("删除");
				
				//编辑
				btn01.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the editor directly when the app already holds stage and source
						// arrays. Otherwise SelectThread with type 1 fetches them, and SELECTOK
						// then opens the editor in edit mode.
						img_dialog.cancel();
						if(app.getActivity_sources() != null && app.getActivity_stage() != null){
							Intent intent = new Intent(DetailCrmProduct.this,AddCrmChanPinUnactivity.class);
							intent.putExtra("id", id);
							intent.putExtra("type", "edit");
							intent.putExtra("shijianid", shijian_clickid);
							startActivityForResult(intent,RES_AC_NEW);
						}else{
							waitDialog.SetWaitext("正在加载，请稍后。。。");
							waitDialog.show();
							new SelectThread("1").start();
						}
						
					}
				});
				
				btn02.setOnClickListener(new View.OnClickListener() {
						
					@Override
					public void onClick(View v) {
						// Deletion needs a second confirmation; only the confirm button starts
						// DelBeizhuThread.
						img_dialog.cancel();
						//确定删除事件
						View checkView=DetailCrmProduct.this.getLayoutInflater().inflate(R.layout.sys_exit, null);
						TextView text = (TextView) checkView.findViewById(R.id.no_network_msg);
						Button yesB = (Button) checkView.findViewById(R.id.sys_exit_exit);
						text.setText("确定删除"+shijian.get(p).get("QT_ACTIVITY")+"吗？");
						yesB.setText("确定");
						yesB.setOnClickListener(new View.OnClickListener() {
								
							@Override
							public void onClick(View v) {
								//开个新线程删除，然后重新加载tab1
								waitDialog.SetWaitext("正在删除...");
								waitDialog.show();
								checkDialog.cancel();
								// On success, DELOK removes the cached row and reloads the list
								// from offset 0.
								new DelBeizhuThread (shijian_clickid).start();
							}
						});
							Button noB=(Button) checkView.findViewById(R.id.sys_exit_cancel);
							noB.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
										checkDialog.cancel();
								}
							});
						// checkDialog is assigned after the listeners are set; they read it only
						// when clicked, and by then it exists.
						checkDialog =new CustomDialog(DetailCrmProduct.this,checkView) ;
						checkDialog.show();
					}
				});
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
	}
	/**
	 * Same setup as inittab1 for feedback rows, with six keys bound to six views and no long-press
	 * menu.
	 */
	public void inittab2() {
		//反馈
		fankuiData = new ArrayList<Map<String, String>>();
		fankuiList = (ListView) findViewById(R.id.chanpin_list2);
		empty2 = (TextView) findViewById(R.id.empty2);
		fankuiList.setEmptyView(empty2);
		
		fankuiBar = (ProgressBar) findViewById(R.id.shangji_list2_bar);
		fk_footview = getLayoutInflater().inflate(R.layout.myattention_more_date, null);
		fankuiList.addFooterView(fk_footview);
		fk_footview.setVisibility(View.GONE);
		
		adapter3 = new SimpleAdapter(this, fankuiData,
				R.layout.crm_chanpin_fankui_item, new String[] {
						"QT_CUSTOM_NAME", "QT_LHAO", "QT_SUBJECT",
						"QT_LUSER", "QT_LEVEL", "QT_STATUS" }, new int[] {
						R.id.fankui_item_title, R.id.fankui_item_bianhao,
						R.id.fankui_item_zhuti, R.id.fankui_item_lianxiren,
						R.id.fankui_item_youxianji, R.id.fankui_item_tag });
		fankuiList.setAdapter(adapter3);
	}
	//点击事件的tab框并初始化
	public void showtab1(View view){
		// Shows tab1 and, if its list is still empty, repeats the cache-first load from initData.
		tab1.setVisibility(View.VISIBLE);
		tab2.setVisibility(View.GONE);
		adapter2.notifyDataSetChanged();
		if(shijian == null || shijian.size() ==0){
			DBHelper dbHelper = new DBHelper(DetailCrmProduct.this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			Cursor cursor = sd.rawQuery("select * from productactivity where QT_PID = ?order by QT_ID desc", new String[]{id});
			if(cursor.getCount() != 0){
				//如果有本地数据的话就从本地加载
				Log.d("本地事件", "bendi");
				sj_MaxDateNum = 9999;
				while(cursor.moveToNext()){
					HashMap<String,String> hashMap = new HashMap<String,String>();
					hashMap.put("QT_ID", cursor.getString(0));
					hashMap.put("QT_ACTIVITY", cursor.getString(1));
					hashMap.put("QT_KDATE", cursor.getString(2));
					hashMap.put("QT_EDATE", cursor.getString(3));
					hashMap.put("QT_CUSTOM_MEM", cursor.getString(4));
					hashMap.put("QT_COUSE", cursor.getString(5));
					hashMap.put("QT_PID", cursor.getString(6));
					shijian.add(hashMap);
				}
				adapter2.notifyDataSetChanged();
				shijianBar.setVisibility(View.GONE);
			}else{
				//没有本地的话就从网络加载更新
				shijianBar.setVisibility(View.VISIBLE);
				new MyShiJianThread(0).start();
				Log.d("网络事件", "wangluo");
			}
			cursor.close();
			sd.close();
			dbHelper.close();
		}
	}
	/**
	 * Shows tab2 and loads feedback lazily: first from the capro cache for this product, otherwise
	 * from the server with tag 0.
	 */
	public void showtab2(View view){
		tab2.setVisibility(View.VISIBLE);
		tab1.setVisibility(View.GONE);
		adapter3.notifyDataSetChanged();
		if(fankuiData == null || fankuiData.size() ==0){
			DBHelper dbHelper = new DBHelper(DetailCrmProduct.this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			Cursor cursor = sd.rawQuery("select * from capro where QT_PID = ?order by QT_ID desc", new String[]{id});
			if(cursor.getCount() != 0){
				//如果有本地数据的话就从本地加载
				Log.d("本地反馈", "bendi");
				// Same large bound as for tab1, keeping paging open after a cache load.
				fk_MaxDateNum = 9999;
				while(cursor.moveToNext()){
					HashMap<String,String> hashMap = new HashMap<String,String>();
					hashMap.put("QT_ID", cursor.getString(0));
					hashMap.put("QT_CUSTOM_NAME", cursor.getString(1));
					hashMap.put("QT_LHAO", cursor.getString(2));
					hashMap.put("QT_SUBJECT", cursor.getString(3));
					hashMap.put("QT_LUSER", cursor.getString(4));
					hashMap.put("QT_LEVEL", cursor.getString(5));
					hashMap.put("QT_STATUS", cursor.getString(6));
					fankuiData.add(hashMap);
				}
				adapter3.notifyDataSetChanged();
				fankuiBar.setVisibility(View.GONE);
			}else{
				//没有本地的话就从网络加载更新
				fankuiBar.setVisibility(View.VISIBLE);
				new MyFanKuiThread(0).start();
				Log.d("网络反馈", "wangluo");
			}
			cursor.close();
			sd.close();
			dbHelper.close();
		}
	}
	//重现更新
	public void upload(View view){
		// Forces a full refresh of the checked tab with tag 1. On success, that tab's cached rows
		// are wiped and the list is replaced.
		int id = rg.getCheckedRadioButtonId();
        if(id== R.id.customer_tab0){
        	shijianBar.setVisibility(View.VISIBLE);
			new MyShiJianThread(1).start();
			sj_isRefresh = false;
		}
		else if(id == R.id.customer_tab1){
			fankuiBar.setVisibility(View.VISIBLE);
			new MyFanKuiThread(1).start();
			fk_isRefresh = false;
		}
	}
	//增加未处理事件
	public void addunactivity(View view){
		// Opens the editor in new mode when the app holds stage and source arrays. Otherwise
		// SelectThread with type 0 fetches them first, and SELECTOK opens the editor.
		if(app.getActivity_sources() != null && app.getActivity_stage() != null){
			Intent intent = new Intent(this,AddCrmChanPinUnactivity.class);
			intent.putExtra("id", id);
			intent.putExtra("type", "new");
			startActivityForResult(intent,RES_AC_NEW);
		}else{
			waitDialog.SetWaitext("正在加载，请稍后。。。");
			waitDialog.show();
			new SelectThread("0").start();
		}
		
	}
	/**
	 * @Title: analySJJson 
	 * @Description: 处理未处理事件
	 * @param string
	 * @param i 更新标识，0--加载更多，1--刷新
	 * @return void 返回类型 
	 */
	private void analySJJson(String string, int i) {
		// Called on the main thread by the handler. A qtRstBoot of 1 with a nonzero total appends
		// each item of list to shijian and to the cache, and a refresh (i 1) clears shijian first.
		// Any other qtRstBoot freezes paging at the current size and shows qtRstMsg in the empty
		// view.
		try {
			JSONObject jsonObject = new JSONObject(string);
			Log.d("返回的未处理事件信息", string);
			if(jsonObject.getString("qtRstBoot").equals("1")){
				// total replaces the bound on every successful reply, so a cache-derived 9999 is
				// dropped after the first server response.
				sj_MaxDateNum = jsonObject.getInt("total");
				if(sj_MaxDateNum != 0){
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					DBHelper dbHelper = new DBHelper(this);
					SQLiteDatabase sd = dbHelper.getWritableDatabase();
					if (i ==1) {shijian.clear();}
					for (int j = 0; j < jsonArray.length(); j++) {
						// A malformed item is skipped and the loop goes on with the next one.
						try 
						{
							JSONObject json = jsonArray.getJSONObject(j);
							Map<String, String> map = new HashMap<String, String>();
							// Every key of the item is copied as a string, so a row holds whatever
							// fields the server sent, not only the seven cached columns.
							Iterator<String> its = json.keys();
							while (its.hasNext()) {
								String key = its.next();
								Log.d(key, json.getString(key));
								map.put(key, json.getString(key));
							}
							shijian.add(map);
							// Each parsed item is also written to productactivity so a later visit
							// can load from the cache.
							sd.execSQL("insert into productactivity(QT_ID,QT_ACTIVITY,QT_KDATE,QT_EDATE,QT_CUSTOM_MEM,QT_COUSE,QT_PID) values(?,?,?,?,?,?,?)",
									new String[]{map.get("QT_ID"),map.get("QT_ACTIVITY"),map.get("QT_KDATE"),map.get("QT_EDATE"),map.get("QT_CUSTOM_MEM"),map.get("QT_COUSE"),map.get("QT_PID")});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					//如果更新完了
					if(shijian.size() == sj_MaxDateNum){
						toast = Toast.makeText(this, "未处理事件更新完毕!", Toast.LENGTH_SHORT);
						toast.show();
					}
					sd.close();
					dbHelper.close();
				}else{
					if (toast != null) {toast.cancel();}
					toast = Toast.makeText(this, "暂时没有关注!", Toast.LENGTH_SHORT);
					toast.show();
				}
			}else{
				// Example: a failure with 7 rows held sets the bound to 7, so the scroll check 7 <
				// 7 fails and paging stops until a successful reply resets the total.
				sj_MaxDateNum = shijian.size();
				sj_isRefresh = true;
				empty1.setText(jsonObject.getString("qtRstMsg"));
			}
		} catch (JSONException e1) {
			// An unparseable reply leaves the list as it was and shows a reload hint.
			e1.printStackTrace();
			empty1.setText("加载出错，请重新加载！");
		}
		// Runs on every path, so the list shows any rows added before an error.
		adapter2.notifyDataSetChanged();
	}
	//处理反馈Json
	/**
	 * @Title: analyFKJson 
	 * @Description: 处理反馈
	 * @param string
	 * @param i 更新标识，0--加载更多，1--刷新
	 * @return void 返回类型 
	 */
	private void analyFKJson(String string,int i) {
		// Same flow as analySJJson for feedback rows, cached in capro with eight columns including
		// QT_PID; a failure freezes feedback paging at the current size.
		try {
			JSONObject jsonObject = new JSONObject(string);
			Log.d("返回的使用反馈信息", string);
			if(jsonObject.getString("qtRstBoot").equals("1")){
				fk_MaxDateNum = jsonObject.getInt("total");
				if(fk_MaxDateNum != 0){
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					DBHelper dbHelper = new DBHelper(this);
					SQLiteDatabase sd = dbHelper.getWritableDatabase();
					if (i ==1) {fankuiData.clear();}
					for (int j = 0; j < jsonArray.length(); j++) {
						try {
							JSONObject json = jsonArray.getJSONObject(j);
							Map<String, String> map = new HashMap<String, String>();
							Iterator<String> its = json.keys();
							while (its.hasNext()) {
								String key = its.next();
								Log.d(key, json.getString(key));
								map.put(key, json.getString(key));
							}
							fankuiData.add(map);
							sd.execSQL("insert into capro(QT_ID,QT_CUSTOM_NAME,QT_LHAO,QT_SUBJECT,QT_LUSER,QT_LEVEL,QT_STATUS,QT_PID) values(?,?,?,?,?,?,?,?)",
									new String[]{map.get("QT_ID"),map.get("QT_CUSTOM_NAME"),map.get("QT_LHAO"),map.get("QT_SUBJECT"),map.get("QT_LUSER"),map.get("QT_LEVEL"),map.get("QT_STATUS"),map.get("QT_PID")});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(fankuiData.size() == fk_MaxDateNum){
						toast = Toast.makeText(this, "使用反馈更新完毕!", Toast.LENGTH_SHORT);
						toast.show();
					}
					sd.close();
					dbHelper.close();
				}else{
					if (toast != null) {toast.cancel();}
					toast = Toast.makeText(this, "暂时没有关注!", Toast.LENGTH_SHORT);
					toast.show();
				}
			}else{
				fk_MaxDateNum = fankuiData.size();
				fk_isRefresh = true;
				empty2.setText(jsonObject.getString("qtRstMsg"));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			empty2.setText("加载出错，请重新加载！");
		}
		adapter3.notifyDataSetChanged();
	}
	/**
	 * 产品信息线程
	 * @ClassName: MyThread 
	 */
	class MyThread extends Thread{
		/**
		 * Posts the credentials and product id to the detail endpoint. On success the result
		 * object travels in msg.obj to MAIN_OK; any exception, including one from a null or
		 * unparseable reply, becomes MAIN_FAIL with a generic message.
		 */
		@Override		
		public void run()
		{
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmProduct.this,"http://crm.example/waps/index/viewproduct");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id",id);
				String res = request.post();
				Log.d("产品详情：", ""+res);
				JSONObject json = new JSONObject(res);
				if(json.getString("qtRstBoot").equals("1")){
					msg.what = MAIN_OK;
					msg.obj = json.getJSONObject("result");
				}else{
					msg.what = MAIN_FAIL;
					msg.obj =  json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what =  MAIN_FAIL;
				msg.obj = "数据请求失败";
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * 未处理事件列表
	 * @ClassName: MyShiJianThread 
	 */
	class MyShiJianThread extends Thread{
		/**
		 * 0 loads the next page after the current rows; 1 reloads from offset 0 enough rows to
		 * cover the current list plus one.
		 */
		int tag = 0;
		public MyShiJianThread(int tag){
			this.tag =tag;
		}
		@Override		
		public void run()
		{
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmProduct.this,"http://crm.example/waps/index/unactivity");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id",id);
				request.addParams("start", "0");
				request.addParams("page_size", "5");
				// Example: with 10 rows held, tag 0 asks for start 10 and page_size 5, while tag 1
				// asks for start 0 and page_size 11.
				if(tag ==0){
					request.addParams("start", shijian.size()+"");
					request.addParams("page_size", "5");
				}else{
					request.addParams("start", "0");
					request.addParams("page_size", (shijian.size()+1)+"");
				}
				String res = request.post();
				Log.d("未处理事件列表", res+"");
				// A null reply counts as failure; a non-null reply is passed on unparsed, and
				// analySJJson judges it.
				if(res != null){
					if(tag == 0){
						msg.what = LIST1_OK;
					}else{
						msg.what = LIST1_FRIST_OK;
					}
					msg.obj = res;
				}else{
					if(tag == 0){
						msg.what =  LIST1_FAIL;
					}else{
						msg.what =  LIST1_FRIST_FAIL;
					}
					msg.obj = "请求失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(tag == 0){
					msg.what =  LIST1_FAIL;
				}else{
					msg.what =  LIST1_FRIST_FAIL;
				}
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * 使用反馈
	 * @ClassName: MyFanKuiThread 
	 */
	class MyFanKuiThread extends Thread{
		/**
		 * Same paging scheme as MyShiJianThread, applied to fankuiData and the feedback endpoint.
		 */
		int tag = 0;
		public MyFanKuiThread(int tag){
			this.tag =tag;
		}
		@Override		
		public void run()
		{
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmProduct.this,"http://crm.example/waps/index/capro");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id",id);
				request.addParams("start", "0");
				request.addParams("page_size", "5");
				if(tag ==0){
					request.addParams("start", fankuiData.size()+"");
					request.addParams("page_size", "5");
				}else{
					request.addParams("start", "0");
					request.addParams("page_size", (fankuiData.size()+1)+"");
				}
				String res = request.post();
				Log.d("反馈列表", res+"");
				if(res != null){
					if(tag == 0){
						msg.what = LIST2_OK;
					}else{
						msg.what = LIST2_FRIST_OK;
					}
					msg.obj = res;
				}else{
					if(tag == 0){
						msg.what =  LIST2_FAIL;
					}else{
						msg.what =  LIST2_FRIST_FAIL;
					}
					msg.obj = "请求失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(tag == 0){
					msg.what =  LIST2_FAIL;
				}else{
					msg.what =  LIST2_FRIST_FAIL;
				}
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * 编辑商机备注
	 * @ClassName: EditMarkThread 
	 */
	class EditMarkThread extends Thread{
		/**
		 * Sends the title and, when not blank, the content for the remembered shijian_clickid.
		 * Success reuses LIST1_ADD_OK, which reloads the activity list with tag 1.
		 */
		@Override		
		public void run()
		{
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmProduct.this,"http://crm.example/waps/index/editchanceremark");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id",shijian_clickid);
				request.addParams("title",title.getText().toString());
				if(!fname.getText().toString().trim().equals("")){
					request.addParams("content",fname.getText().toString());
				}
				String res = request.post();
				Log.d("编辑商机备注：", ""+res);
				JSONObject json = new JSONObject(res);
				if(json.getString("qtRstBoot").equals("1")){
					//成功后重新加载列表
					msg.what = LIST1_ADD_OK;
				}else{
					msg.what = LIST1_ADD_FAIL;
					msg.obj =  json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what =  LIST1_ADD_FAIL;
				msg.obj = "数据请求失败";
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * 删除未处理事件
	 * @ClassName: DelBeizhuThread 
	 */
	private class DelBeizhuThread extends Thread {
		/**
		 * Deletes the activity whose id is passed in. This id field shadows the activity's product
		 * id, so the request names the event, not the product. A reply whose qtRstBoot is not 1,
		 * or any exception, sets string to null and yields DELERROR.
		 */
		String string;
		Message message = new Message();
		String id;
		
		public DelBeizhuThread(String id) {
			this.id = id;
			Log.d("删除的id", id);
		}

		@Override
		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmProduct.this, "http://crm.example/waps/index/delunactivity");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				string = request.post();
				Log.d("删除备注信息", string);
				if (!new JSONObject(string).getString("qtRstBoot").equals("1")) {
					string = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				string = null;
			}
			if (string == null) {
				message.what = DELERROR;
			} else {
				message.obj = string;
				message.what = DELOK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * 选择事件进入新建事件界面，获取前提
	 * @ClassName: SelectThread 
	 */
	private class SelectThread extends Thread{
		/**
		 * Fetches the stage and source lists the editor needs and stores them in the app, so later
		 * edit or new clicks skip this request.
		 */
		String string;
		Message message = new Message();
		String type = "";//0--新建，1--编辑
		public SelectThread(String type){
			this.type = type;
		}
		@Override
		public void run() {
			Looper.prepare();
			// Starts as SELECTERROR, so an exception, which is only logged, still reports failure.
			message.what = SELECTERROR;
			try {
				Request request = Request.init(DetailCrmProduct.this,"http://crm.example/waps/index/selectactivity");
				request.addParams("usercode",app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				string = request.post();
				Log.d("新建未处理事件基础数据", string);
				JSONObject json = new JSONObject(string);
				if(json.getString("qtRstBoot").equals("1")){
					JSONObject list = json.getJSONObject("list");
					JSONArray list1 = list.getJSONArray("stage");
					// Both JSON arrays are copied element by element into String arrays of
					// matching length.
					String[] status = new String[list1.length()];
					for(int i = 0;i < status.length;i++){
						status[i] = list1.getString(i);
					}
					app.setActivity_stage(status);
					JSONArray list2 = list.getJSONArray("sources");
					String[] sources = new String[list2.length()];
					for(int i = 0;i < sources.length;i++){
						sources[i] = list2.getString(i);
					}
					app.setActivity_sources(sources);
					
					message.what = SELECTOK;
					// type is passed back so SELECTOK knows whether to open the editor in new or
					// edit mode.
					message.obj = type;
				}else{
					message.what = SELECTERROR;
					message.obj = json.getString("qtRstMsg");
					Log.d("失败原因", json.getString("qtRstMsg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * Created during activity construction on the main thread, so every branch runs there and may
	 * touch the views and the lists the workers fill.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//主要信息
				case MAIN_OK:
					waitDialog.cancel();
					JSONObject json = (JSONObject) msg.obj;
					// A missing field throws at that field, leaving it and every later field
					// unset.
					try 
					{
						nameEdit.setText(json.getString("QT_PRODUCT"));
						danjiaEdit.setText(json.getString("QT_PRICE"));
						bianhaoEdit.setText(json.getString("QT_PNUM"));
						chengbenEdit.setText(json.getString("QT_PRIME"));
						leibieEdit.setText(json.getString("QT_TYPE"));
						xinghaoEdit.setText(json.getString("QT_MODEL"));
						kucunEdit.setText(json.getString("QT_TOTA"));
						timeEdit.setText(json.getString("QT_ADDTIME"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case MAIN_FAIL:
					waitDialog.cancel();
					Toast.makeText(DetailCrmProduct.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
					
				// Appended page: parse in mode 0, hide the progress bar and footer, and reopen the
				// paging gate.
				case LIST1_OK:
					waitDialog.cancel();
					analySJJson((String)msg.obj,0);
					shijianBar.setVisibility(View.GONE);
					sj_footview.setVisibility(View.GONE);
					sj_isRefresh = true;
					break;
				case LIST1_FAIL:
					waitDialog.cancel();
					((TextView) shijianList.getEmptyView()).setText((String)msg.obj);
					shijianBar.setVisibility(View.GONE);
					sj_footview.setVisibility(View.GONE);
					sj_isRefresh = true;
					break;
					
				// Full refresh: clears the list and deletes this product's cached activity rows
				// before parsing, so the cache ends up holding only the fresh reply.
				case LIST1_FRIST_OK:
					waitDialog.cancel();
					shijian.clear();
					//清空数据库相关项
					DBHelper dbHelperbf = new DBHelper(DetailCrmProduct.this);
					SQLiteDatabase sdbf = dbHelperbf.getWritableDatabase();
					 String bf_sql = "delete from productactivity where QT_PID=?";
					 sdbf.execSQL(bf_sql,new String[]{id});
				     sdbf.close();
				     dbHelperbf.close();
					analySJJson((String)msg.obj,1);
					shijianBar.setVisibility(View.GONE);
					sj_footview.setVisibility(View.GONE);
					sj_isRefresh = true;
					break;
				case LIST1_FRIST_FAIL:
					waitDialog.cancel();
					Toast.makeText(DetailCrmProduct.this, "业务备注刷新失败！", 2000).show();
					shijianBar.setVisibility(View.GONE);
					sj_footview.setVisibility(View.GONE);
					sj_isRefresh = true;
					break;
				// After a successful remark edit, the activity list is reloaded from offset 0.
				case LIST1_ADD_OK:
					waitDialog.cancel();
					shijianBar.setVisibility(View.VISIBLE);
					sj_isRefresh = true;
					new MyShiJianThread(1).start();
					break;
				case LIST1_ADD_FAIL:
					waitDialog.cancel();
					Toast.makeText(DetailCrmProduct.this, (String)msg.obj, 20000).show();
					break;
					
				case LIST2_OK:
					waitDialog.cancel();
					analyFKJson((String)msg.obj,0);
					fankuiBar.setVisibility(View.GONE);
					fk_footview.setVisibility(View.GONE);
					fk_isRefresh = true;
					break;
				case LIST2_FAIL:
					waitDialog.cancel();
					((TextView) fankuiList.getEmptyView()).setText((String)msg.obj);
					fankuiBar.setVisibility(View.GONE);
					fk_footview.setVisibility(View.GONE);
					fk_isRefresh = true;
					break;
					
				// Same as LIST1_FRIST_OK, for the feedback list and capro.
				case LIST2_FRIST_OK:
					waitDialog.cancel();
					fankuiData.clear();
					//清空数据库相关项
					DBHelper dbHelperjd = new DBHelper(DetailCrmProduct.this);
					SQLiteDatabase sdjd = dbHelperjd.getWritableDatabase();
					 String jd_sql = "delete from capro where QT_PID=?";
					 sdjd.execSQL(jd_sql,new String[]{id});
				     sdjd.close();
				     dbHelperjd.close();
					analyFKJson((String)msg.obj,1);
					fankuiBar.setVisibility(View.GONE);
					fk_footview.setVisibility(View.GONE);
					fk_isRefresh = true;
					break;
				case LIST2_FRIST_FAIL:
					waitDialog.cancel();
					Toast.makeText(DetailCrmProduct.this, "阶段记录刷新失败！", 2000).show();
					fankuiBar.setVisibility(View.GONE);
					fk_footview.setVisibility(View.GONE);
					fk_isRefresh = true;
					break;
				// Removes the deleted row from the cache by QT_ID, then reloads with tag 1. The
				// refresh size is taken while the deleted row is still in the list.
				case DELOK:
					waitDialog.cancel();
					DBHelper dbHelperdelbeizhu = new DBHelper(
							DetailCrmProduct.this);
					SQLiteDatabase sddel = dbHelperdelbeizhu
							.getWritableDatabase();
					String del_sql = "delete from productactivity where QT_ID=?";
					sddel.execSQL(del_sql, new String[] { shijian_clickid });
					sddel.close();
					dbHelperdelbeizhu.close();
					shijianBar.setVisibility(View.VISIBLE);
					new MyShiJianThread(1).start();
					break;
				case DELERROR:
					waitDialog.cancel();
					Toast.makeText(DetailCrmProduct.this, "删除商机备注失败", 2000)
							.show();
					break;
				case SELECTERROR:
					// Dismisses only when showing, since the same dialog is shared with other
					// loads.
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					Toast.makeText(DetailCrmProduct.this, "数据请求失败，请重试",
							2000).show();
					break;
				case SELECTOK:
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					// "0" comes from addunactivity and opens new mode; any other type, such as "1"
					// from the edit button, opens edit mode for shijian_clickid.
					if (((String)msg.obj).equals("0")) {
						Intent newsj = new Intent(DetailCrmProduct.this,
								AddCrmChanPinUnactivity.class);
						newsj.putExtra("id", id);
						newsj.putExtra("type", "new");
						startActivityForResult(newsj,RES_AC_NEW);
					} else {
						Intent newsj = new Intent(DetailCrmProduct.this,
								AddCrmChanPinUnactivity.class);
						newsj.putExtra("id", id);
						newsj.putExtra("type", "edit");
						newsj.putExtra("shijianid", shijian_clickid);
						startActivityForResult(newsj,RES_AC_NEW);
					}
					break;
				default:
					break;
			}
		};
	};
	/* 
	 * 响应从添加/编辑未处理事件返回的数据
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RES_AC_NEW with RESULT_OK triggers a refresh. The gate is closed first so scroll
		// paging cannot overlap the reload, and LIST1_FRIST_OK or LIST1_FRIST_FAIL reopens it.
		switch (requestCode) {
		case RES_AC_NEW:
			if (resultCode == RESULT_OK) {
				waitDialog.SetWaitext("正在刷新，请稍后。。。");
				waitDialog.show();
				sj_isRefresh = false;
				new MyShiJianThread(1).start();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
