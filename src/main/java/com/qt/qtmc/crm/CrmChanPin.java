/*
 * Shows a paged product list that is kept in a local SQLite cache and filled from a remote
 * service, with checkboxes for selecting rows, edit and delete actions, and a button to create a
 * product. On create, rows from the product table go into the shared chanpin list; if that table
 * is empty, GetJson fetches the first page instead. The worker threads GetJson, GetUpdate,
 * DelThread and SelectThread post a Message whose what code tells the handler, on the main thread,
 * how to react. The handler passes responses to analyJson, which appends rows to chanpin, inserts
 * them into product and stores the server's total count in the total table. The fields start,
 * MaxDateNum, flag and isRefresh decide whether a load-more or a refresh may start.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.add.AddCrmChanPin;
import com.qt.qtmc.crm.detail.DetailCrmProduct;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.myattention.Util;
import com.qt.qtmc.myattention.xlistview.XListView;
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
 * @description:产品列表
 */
public class CrmChanPin extends Activity implements XListView.IXListViewListener {
    private XListView list;
    /**
     * Rows shared by the adapter, the click listeners and analyJson. Each map holds the QT_*
     * columns plus "ischecked", which is "1" for a selected row and "0" otherwise.
     */
    private List<Map<String, String>> chanpin;
    private MyAdapter simpleAdapter;
    private imApp app;
    private static final int LOADING = 0;
    private WaitDialog waitDialog;// 等待框
    private static final int OK = 1;
    private static final int ERROR = 2;
    private static final int UPDATEOK = 4;
    private Toast toast;
    private TextView empty;
    /**
     * Total number of products, taken from the server's "count" or from the total table.
     * onLoadMore compares chanpin.size() with it to decide whether more pages exist.
     */
    private int MaxDateNum;
    /**
     * Offset sent as "start" by GetJson. onCreate sets it to the number of cached rows, and
     * analyJson resets it to chanpin.size() after each parse.
     */
    private int start = 0;
    /**
     * Allows only one load-more at a time: onLoadMore clears it before starting GetJson, and it is
     * set again when a page arrives (OK) or when the server reports a failure.
     */
    private boolean flag;
    /**
     * True while a full refresh may start. onRefresh and onActivityResult clear it before starting
     * GetUpdate, and UPDATEOK or ERROR sets it back.
     */
    private boolean isRefresh = true;
    /**
     * Request code for AddCrmChanPin; onActivityResult refreshes the list only for this code with
     * RESULT_OK.
     */
    private static final int RES_CP_NEW = 0;
    private static final int DELOK = 5;
    private static final int DELERROR = 6;
    private static final int SELECTOK = 7;
    private static final int SELECTERROR = 8;
    /**
     * Comma-joined ids built by del(). It is a field because the confirm button's listener reads
     * it later, when the user taps it.
     */
    private String id = "";
    private Button all;
    private CustomDialog img_dialog;// 长按产品名称时的弹出框
    /**
     * QT_ID of the last long-pressed row. The edit button uses it directly, or the SELECTOK branch
     * uses it after the product types finish loading.
     */
    private String clickid = "";
    private CustomDialog checkDialog;
    /**
     * Created during field setup on the UI thread, so handleMessage runs on the main thread. All
     * UI and database work that follows a worker thread's result happens here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("傳的參數", msg.what + "...");
            switch (msg.what) {
                case LOADING:
                    waitDialog = new WaitDialog(CrmChanPin.this,
                            "正在加载，请稍后...");
                    waitDialog.show();
                    break;
                // A page from GetJson arrived. flag is set before parsing so the next pull-up can
                // request another page; analyJson appends to the existing rows.
                case OK:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    onLoad();
                    flag = true;
                    analyJson((String) msg.obj);
                    break;
                // Failure from GetJson or GetUpdate. isRefresh is reset so a later pull-down can
                // retry the refresh.
                case ERROR:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    isRefresh = true;
                    onLoad();
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(CrmChanPin.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                // Full reload from GetUpdate. The list, the product table and the product count
                // are cleared before analyJson runs, so the response replaces the old data. In the
                // opposite order, the delete would wipe the rows that were just inserted.
                case UPDATEOK:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    onLoad();
                    isRefresh = true;
                    chanpin.clear();
                    simpleAdapter.notifyDataSetChanged();
                    DBHelper dbHelper = new DBHelper(CrmChanPin.this);
                    SQLiteDatabase sd = dbHelper.getWritableDatabase();
                    String sql = "delete from product";
                    String sql2 = "delete from total where type=?";
                    sd.execSQL(sql);
                    sd.execSQL(sql2, new String[] { "product" });
                    sd.close();
                    Log.d("返回值", msg.obj + "123");
                    analyJson((String) msg.obj);
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(CrmChanPin.this, "更新完毕!", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                // After a delete, onRefresh reloads from offset 0. The wait dialog gets new text
                // and stays open until the refresh result dismisses it.
                case DELOK:
                    waitDialog.SetWaitext("正在请求数据，请稍后。。。");
                    Toast.makeText(CrmChanPin.this, "删除完毕", 2000).show();
                    onRefresh();
                    break;
                // The list is reloaded even after a failed delete, so it matches the server again.
                case DELERROR:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    Toast.makeText(CrmChanPin.this, "删除失败", 2000).show();
                    onRefresh();
                    break;
                // Product types are now stored in app. msg.obj is the type string given to
                // SelectThread: "0" opens an empty form, and any other value edits the row in
                // clickid.
                case SELECTOK:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    // 进入新建产品界面
                    Intent newxs = new Intent(CrmChanPin.this, AddCrmChanPin.class);
                    if (((String) msg.obj).equals("0")) {
                        newxs.putExtra("type", "new");
                    } else {
                        newxs.putExtra("type", "edit");
                        newxs.putExtra("id", clickid);
                    }
                    startActivityForResult(newxs, RES_CP_NEW);
                    break;
                case SELECTERROR:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    Toast.makeText(CrmChanPin.this, "数据请求失败，请重试", 2000).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crm_chanpin);
        app = (imApp) getApplication();
        list = (XListView) findViewById(R.id.chanpin_list);
        // Pull-to-load is enabled, but the footer stays hidden until the cache or a response shows
        // that more rows exist.
        list.setPullLoadEnable(true);
        list.setEmptyView(findViewById(R.id.empty));
        chanpin = new ArrayList<Map<String, String>>();
        list.goneFooterView();
        list.setXListViewListener(this);
        empty = (TextView) findViewById(R.id.empty);
        list.setEmptyView(empty);
        simpleAdapter = new MyAdapter(CrmChanPin.this, chanpin);
        list.setAdapter(simpleAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, final View arg1, int arg2,
                    long arg3) {
                // Positions from the list run one ahead of chanpin, so arg2 - 1 picks the row;
                // tapping the first product gives arg2 = 1 and index 0. The map is updated along
                // with the checkbox, so getView redraws the same state when views are recycled.
                CheckBox ck = (CheckBox) arg1.findViewById(R.id.crm_ck);
                if (ck.isChecked()) {
                    chanpin.get(arg2 - 1).put("ischecked", "0");
                    ck.setChecked(false);
                } else {
                    chanpin.get(arg2 - 1).put("ischecked", "1");
                    ck.setChecked(true);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                    final int arg2, long arg3) {
                final int p = arg2;
                // Saved in a field because the edit path may finish asynchronously through
                // SelectThread and the handler.
                clickid = chanpin.get(p - 1).get("QT_ID").toString();
                Button button = (Button) arg1.findViewById(R.id.crm_del);
                Button button1 = (Button) arg1.findViewById(R.id.crm_edit);
                // Reuses the share_getimg dialog layout and relabels its two buttons as edit and
                // delete.
                img_dialog = new CustomDialog(CrmChanPin.this, R.layout.share_getimg);
                img_dialog.show();
                img_dialog.setCanceledOnTouchOutside(true);
                img_dialog.setCancelable(true);
                TextView title = (TextView) img_dialog
                        .findViewById(R.id.mydialog_customdialog_title);
                Button btn01 = (Button) img_dialog.findViewById(R.id.share_getimg_new);
                Button btn02 = (Button) img_dialog.findViewById(R.id.share_getimg_old);
                title.setText(chanpin.get(arg2 - 1).get("QT_PRODUCT"));
                btn01.setText("编辑");
                btn02.setText("删除");
                btn01.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        img_dialog.cancel();
                        // A null type list means the product types were never loaded.
                        // SelectThread("1") loads them first, then the SELECTOK branch opens the
                        // edit screen for clickid.
                        if (app.getProduct_type() != null) {
                            // 进入新建产品界面
                            Intent newchanpin = new Intent(CrmChanPin.this,
                                    AddCrmChanPin.class);
                            newchanpin.putExtra("type", "edit");
                            newchanpin.putExtra("id", clickid);
                            startActivityForResult(newchanpin, RES_CP_NEW);
                        } else {
                            // 说明未加载过数据 先异步加载
                            new SelectThread("1").start();
                        }
                    }
                });
                // 删除
                btn02.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        img_dialog.cancel();
                        // Builds a confirmation dialog from the sys_exit layout. Confirming
                        // deletes only the long-pressed row's id.
                        View checkView = getLayoutInflater().inflate(
                                R.layout.sys_exit, null);
                        TextView text = (TextView) checkView
                                .findViewById(R.id.no_network_msg);
                        Button yesB = (Button) checkView
                                .findViewById(R.id.sys_exit_exit);
                        text.setText("确定删除"
                                + chanpin.get(p - 1).get("QT_PRODUCT").toString() + "吗？");
                        yesB.setText("确定");
                        yesB.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                waitDialog.SetWaitext("正在删除...");
                                waitDialog.show();
                                checkDialog.cancel();
                                new DelThread(chanpin.get(p - 1).get("QT_ID")
                                        .toString()).start();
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
                        checkDialog = new CustomDialog(CrmChanPin.this, checkView);
                        checkDialog.show();
                    }
                });
                return true;
            }
        });
        // Creating the wait dialog here gives the later SetWaitext and show calls in the handlers
        // and buttons an instance to work with.
        waitDialog = new WaitDialog(CrmChanPin.this,
                "正在请求数据，请稍后。。。");
        // 判断是否存在product表，如果忽存在就直接拿出数据显示，不存在请求数据库！
        waitDialog.show();
        waitDialog.cancel();
        // A non-empty product table is shown as is, with no network request. An empty table
        // triggers GetJson for the first page.
        DBHelper dbHelper = new DBHelper(CrmChanPin.this);
        SQLiteDatabase sd = dbHelper.getWritableDatabase();
        Cursor cursor = sd.rawQuery("select * from product", null);
        if (cursor.getCount() != 0) {
            // Paging continues after the cached rows. For example, with 10 cached rows the next
            // GetJson asks for start=10.
            start = cursor.getCount();
            while (cursor.moveToNext()) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                // Reads columns by position 0 to 8, in the order analyJson inserts them. The
                // product table's column order must match this order.
                hashMap.put("QT_ID", cursor.getString(0));
                hashMap.put("QT_PRODUCT", cursor.getString(1));
                hashMap.put("QT_PNUM", cursor.getString(2));
                hashMap.put("QT_TYPE", cursor.getString(3));
                hashMap.put("QT_MODEL", cursor.getString(4));
                hashMap.put("QT_PRICE", cursor.getString(5));
                hashMap.put("QT_PRIME", cursor.getString(6));
                hashMap.put("QT_TOTA", cursor.getString(7));
                hashMap.put("QT_ADDRESS", cursor.getString(8));
                // Rows loaded from the cache always start unchecked.
                hashMap.put("ischecked", "0");
                chanpin.add(hashMap);
            }
            Cursor cursor2 = sd.rawQuery("select * from total where type=?",
                    new String[] { "product" });
            if (cursor2.moveToFirst()) {
                // Reads the saved total from column index 2 of the total row for type "product".
                MaxDateNum = cursor2.getInt(2);
            }
            cursor2.close();
            // For example, 10 cached rows with MaxDateNum 23 show the footer and set flag, so the
            // next pull-up fetches more. With 23 of 23 cached, the footer is removed.
            if (start < MaxDateNum) {
                flag = true;
                list.visibleFooterView();
                list.setXListViewListener(this);
            } else {
                list.removeFooterView();
            }
            simpleAdapter.notifyDataSetChanged();
        } else {
            waitDialog.show();
            // 请求网络数据
            new GetJson().start();
        }
        cursor.close();
        sd.close();
        dbHelper.close();
        all = (Button) findViewById(R.id.crm_all);
        // The button's own label holds the toggle state: "全选" checks every row, and any other
        // label unchecks every row. An empty list does nothing.
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chanpin.size() > 0) {
                    if (all.getText().equals("全选")) {
                        for (int i = 0; i < chanpin.size(); i++) {
                            chanpin.get(i).put("ischecked", "1");
                        }
                        simpleAdapter.notifyDataSetChanged();
                        all.setText("全不选");
                    } else {
                        for (int i = 0; i < chanpin.size(); i++) {
                            chanpin.get(i).put("ischecked", "0");
                        }
                        simpleAdapter.notifyDataSetChanged();
                        all.setText("全选");
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Passes back presses to the parent activity that hosts this one.
        getParent().onBackPressed();
    }

    /**
     * 删除操作
     * 
     * @param view
     */
    public void del(View view) {
        // Collects every checked row. Ids are prepended and names appended. For example, checked
        // rows A (id 3) then B (id 7) give id "7,3," and name ",A,B", which are trimmed below to
        // "7,3" and "A,B".
        id = "";
        String name = "";
        for (int i = 0; i < chanpin.size(); i++) {
            Map<String, String> map = chanpin.get(i);
            if (map.get("ischecked").equals("1")) {
                id = map.get("QT_ID") + "," + id;
                name = name + "," + map.get("QT_PRODUCT");
            }
        }
        // With nothing checked, id stays empty and no dialog is shown.
        if (!id.equals("")) {
            id = id.substring(0, id.length() - 1);
            // name 以逗号开头，去掉开头的逗号
            name = name.substring(1);
            View checkView = getLayoutInflater().inflate(R.layout.sys_exit, null);
            TextView text = (TextView) checkView.findViewById(R.id.no_network_msg);
            Button yesB = (Button) checkView.findViewById(R.id.sys_exit_exit);
            text.setText("确定删除" + name + "吗？");
            yesB.setText("确定");
            yesB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitDialog.SetWaitext("正在删除...");
                    waitDialog.show();
                    checkDialog.cancel();
                    // Reads the id field at the moment of the tap, so it sends the list built by
                    // the latest del() call.
                    new DelThread(id).start();
                }
            });
            Button noB = (Button) checkView.findViewById(R.id.sys_exit_cancel);
            noB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkDialog.cancel();
                }
            });
            checkDialog = new CustomDialog(CrmChanPin.this, checkView);
            checkDialog.show();
        }
    }

    /**
     * 新建产品的点击
     * 
     * @param view
     */
    public void newchanpin(View view) {
        // 先查看type是否存在，否则调用异步请求接口 并跳转
        if (app.getProduct_type() == null) {
            // Without loaded product types, SelectThread("0") fetches them and the handler then
            // opens the form in "new" mode.
            waitDialog.SetWaitext("请求数据中，请稍后。。。");
            waitDialog.show();
            new SelectThread("0").start();
        } else {
            // 进入新建产品界面
            Intent intent = new Intent(CrmChanPin.this, AddCrmChanPin.class);
            intent.putExtra("type", "new");
            startActivityForResult(intent, RES_CP_NEW);
        }
    }

    /**
     * 异步删除产品
     */
    private class DelThread extends Thread {
        String id;
        Message message = new Message();
        String string;
        public DelThread(String id) {
            this.id = id;
            Log.d("删除的id", id);
        }

        @Override
        public void run() {
            Looper.prepare();
            try {
                Request request = Request.init(CrmChanPin.this,
                        "http://crm.example/waps/index/delproduct");
                // Posts the user's credentials from app together with the id, which is either a
                // single QT_ID or the comma-joined list built by del().
                request.addParams("usercode", app.getUserCode());
                request.addParams("username", app.getUserName());
                request.addParams("password", app.getPassword());
                request.addParams("id", id);
                string = request.post();
                Log.d("删除产品返回值", string);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null response, a qtRstBoot other than "1", or unparsable JSON all lead to
            // DELERROR; only qtRstBoot "1" gives DELOK.
            if (string == null) {
                message.what = DELERROR;
            } else {
                message.obj = string;
                message.what = DELERROR;
                try {
                    if (new JSONObject(string).getString("qtRstBoot").equals("1"))
                        message.what = DELOK;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The thread's single Message goes to the handler, which refreshes the list in both
            // outcomes.
            handler.sendMessage(message);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * 异步获取json
     */
    private class GetJson extends Thread {
        Message message = new Message();
        String string;
        @Override
        public void run() {
            Looper.prepare();
            try {
                Request request = Request.init(CrmChanPin.this,
                        "http://crm.example/waps/index/product");
                request.addParams("usercode", app.getUserCode());
                request.addParams("username", app.getUserName());
                request.addParams("password", app.getPassword());
                // Asks for at most 5 rows starting at start. For example, start=10 requests rows
                // 10 to 14.
                request.addParams("start", start + "");
                request.addParams("page_size", "5");
                string = request.post();
                Log.d("返回的产品列表", string);
            } catch (Exception e) {
                e.printStackTrace();
                message.what = ERROR;
                message.obj = "数据请求失败";
            }
            // A request exception leaves string null, so the message becomes ERROR; any non-null
            // response is sent as OK and checked by analyJson.
            if (string == null) {
                message.what = ERROR;
            } else {
                message.obj = string;
                message.what = OK;
            }
            handler.sendMessage(message);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * json解析并显示到list
     * 
     * @param string
     */
    private void analyJson(String string) {
        try {
            JSONObject jsonObject = new JSONObject(string);
            Log.d("返回的客户信息", string);
            // qtRstBoot "1" marks success. MaxDateNum then takes the server's count, even when
            // this response holds only one page.
            if (jsonObject.getString("qtRstBoot").equals("1")) {
                int lxr_MaxDateNum = jsonObject.getInt("count");
                MaxDateNum = lxr_MaxDateNum;
                if (lxr_MaxDateNum != 0) {
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    DBHelper dbHelper = new DBHelper(CrmChanPin.this);
                    SQLiteDatabase sd = dbHelper.getWritableDatabase();
                    // Every key of each result object is copied into the map, but only the nine
                    // QT_* columns are written to the product table. Rows go into chanpin and the
                    // cache in the same order.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        Map<String, String> map = new HashMap<String, String>();
                        for (@SuppressWarnings("unchecked")
                        Iterator<String> its = json.keys(); its.hasNext();) {
                            String key = its.next();
                            map.put(key, json.getString(key));
                            Log.d(key, json.getString(key));
                        }
                        map.put("ischecked", "0");
                        chanpin.add(map);
                        sd.execSQL(
                                "insert into product(QT_ID,QT_PRODUCT,QT_PNUM,QT_TYPE,QT_MODEL,QT_PRICE,QT_PRIME,QT_TOTA,QT_ADDRESS) values(?,?,?,?,?,?,?,?,?)",
                                new String[] { map.get("QT_ID"),
                                        map.get("QT_PRODUCT"),
                                        map.get("QT_PNUM"),
                                        map.get("QT_TYPE"),
                                        map.get("QT_MODEL"),
                                        map.get("QT_PRICE"),
                                        map.get("QT_PRIME"),
                                        map.get("QT_TOTA"),
                                        map.get("QT_ADDRESS") });
                    }
                    simpleAdapter.notifyDataSetChanged();
                    // 判断是否含有该表 保存其中的最大数量 没有添加 含有更新
                    String sql = "select * from total where type=?";
                    // Keeps exactly one total row for "product": it is inserted the first time and
                    // updated afterwards.
                    Cursor cursor = sd.rawQuery(sql, new String[] { "product" });
                    if (cursor.getCount() == 0) {
                        sd.execSQL("insert into total(type,count) values(?,?)",
                                new Object[] { "product", lxr_MaxDateNum });
                    } else {
                        sd.execSQL("update total set count=? where type=?",
                                new Object[] { lxr_MaxDateNum, "product" });
                    }
                    cursor.close();
                    sd.close();
                    dbHelper.close();
                } else {
                    // A zero count changes nothing in the list or the cache; it only shows a
                    // toast.
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(CrmChanPin.this, "暂时没有关注!", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                // On a server-side failure, loading stops, load-more is allowed again, and the
                // server's qtRstMsg is shown in the empty view.
                onLoad();
                flag = true;
                if (toast != null) {
                    toast.cancel();
                }
                empty.setText(jsonObject.getString("qtRstMsg"));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            toast = Toast.makeText(this, "加载出错", 2000);
            toast.show();
        }
        // Runs after success, failure and parse errors alike. For example, 10 rows plus a page of
        // 5 give start = 15, and after a full update start equals the size of the fresh list.
        start = chanpin.size();
    }

    private void onLoad() {
        // Ends both the pull-down and the pull-up indicators, whichever one started the request.
        list.stopRefresh();
        list.stopLoadMore();
        list.setRefreshTime(Util.getInstance().getDate());
    }

    @Override
    public void onRefresh() {
        // Ignored while a refresh is running, so at most one GetUpdate runs at a time through this
        // path.
        if (isRefresh) {
            isRefresh = false;
            new GetUpdate().start();
        }
    }

    @Override
    public void onLoadMore() {
        // Fetches the next page only while rows are missing and no load is running. For example,
        // 15 of 23 rows with flag true starts GetJson.
        if (chanpin.size() < MaxDateNum && flag) {
            flag = false;
            // 请求网路数据
            new GetJson().start();
        }
        // Once every row is present and the total is over one page, reports completion and drops
        // the footer. With a total of 4 or 5 the toast is never shown.
        if (chanpin.size() >= MaxDateNum && MaxDateNum > 5 && flag) {
            flag = false;
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, "已经全部加载完毕!", Toast.LENGTH_SHORT);
            toast.show();
            list.removeFooterView();
            simpleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新产品
     */
    private class GetUpdate extends Thread {
        String string;
        Message message = new Message();

        @Override
        public void run() {
            Looper.prepare();
            try {
                Request request = Request.init(CrmChanPin.this,
                        "http://crm.example/waps/index/product");
                request.addParams("usercode", app.getUserCode());
                request.addParams("username", app.getUserName());
                request.addParams("password", app.getPassword());
                // Reloads from offset 0 with a page one larger than the current list. For example,
                // 10 shown rows request start=0 and page_size=11, so a newly added product fits.
                request.addParams("start", 0 + "");
                request.addParams("page_size", (chanpin.size() + 1) + "");
                string = request.post();
                Log.d("返回的产品列表", string);
            } catch (Exception e) {
                e.printStackTrace();
                message.what = ERROR;
                message.obj = "数据请求失败";
            }
            if (string == null) {
                message.what = ERROR;
            } else {
                Log.d("chenggong", "chenggong");
                message.obj = string;
                message.what = UPDATEOK;
            }
            handler.sendMessage(message);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * lists is the same object as chanpin, so changes made anywhere in the activity appear after
     * notifyDataSetChanged.
     */
    public class MyAdapter extends BaseAdapter {
        private Context context;
        List<Map<String, String>> lists;
        TextView tv01, tv02, tv03, tv04, tv05, tv06, tv07, tv08;
        CheckBox ck;
        LinearLayout ly;

        public MyAdapter(Context context, List<Map<String, String>> lists) {
            this.context = context;
            this.lists = lists;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int arg0) {
            return lists.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // A recycled convertView is reused, but its child views are looked up again on every
            // call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.crm_chanpin_item, null);
            }
            Map<String, String> map = lists.get(position);
            tv01 = (TextView) convertView.findViewById(R.id.chanpin_item_mingcheng);
            tv02 = (TextView) convertView.findViewById(R.id.chanpin_item_bianhao);
            tv03 = (TextView) convertView.findViewById(R.id.chanpin_item_leibie);
            tv04 = (TextView) convertView.findViewById(R.id.chanpin_item_xinghao);
            tv05 = (TextView) convertView.findViewById(R.id.chanpin_item_gongyingshang);
            tv06 = (TextView) convertView.findViewById(R.id.chanpin_item_danjia);
            tv07 = (TextView) convertView.findViewById(R.id.chanpin_item_chengben);
            tv08 = (TextView) convertView.findViewById(R.id.chanpin_item_kucun);
            ck = (CheckBox) convertView.findViewById(R.id.crm_ck);
            tv01.setText(map.get("QT_PRODUCT").toString());
            tv02.setText(map.get("QT_PNUM").toString());
            tv03.setText(map.get("QT_TYPE").toString());
            tv04.setText(map.get("QT_MODEL").toString());
            tv05.setText(map.get("QT_ADDRESS").toString());
            tv06.setText(map.get("QT_PRICE").toString());
            tv07.setText(map.get("QT_PRIME").toString());
            tv08.setText(map.get("QT_TOTA").toString());
            // The checkbox state comes only from the row's "ischecked" value, so recycled views
            // never carry over another row's check.
            if (map.get("ischecked").toString().equals("0")) {
                ck.setChecked(false);
            } else {
                ck.setChecked(true);
            }
            ck.setTag(position);
            ly = (LinearLayout) convertView.findViewById(R.id.crm_ly);
            // The row map is stored as the tag so the click handler opens the detail screen with
            // that row's QT_ID.
            ly.setTag(map);
            ly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (HashMap<String, String>) v.getTag();
                    Intent detail = new Intent(context, DetailCrmProduct.class);
                    detail.putExtra("id", map.get("QT_ID").toString());
                    startActivity(detail);
                }
            });
            ly.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns false, so this view does not consume the long press.
                    return false;
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case RES_CP_NEW:
            if (resultCode == RESULT_OK) {
                waitDialog.SetWaitext("正在刷新，请稍后。。。");
                waitDialog.show();
                // Blocks a pull-down refresh while this update runs; UPDATEOK or ERROR sets
                // isRefresh back to true.
                isRefresh = false;
                // start counts the product that was just added; analyJson sets it to
                // chanpin.size() when the update arrives.
                start += 1;
                // 更新产品列表
                new GetUpdate().start();
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 异步获取产品类型
     */
    private class SelectThread extends Thread {
        String string;
        Message message = new Message();
        String stype = "";
        public SelectThread(String type) {
            stype = type;
        }

        @Override
        public void run() {
            Looper.prepare();
            // Starts as SELECTERROR, so an exception anywhere in the request or the parsing still
            // sends an error to the handler.
            message.what = SELECTERROR;
            try {
                Request request = Request.init(CrmChanPin.this,
                        "http://crm.example/waps/index/protype");
                request.addParams("usercode", app.getUserCode());
                request.addParams("username", app.getUserName());
                request.addParams("password", app.getPassword());
                string = request.post();
                Log.d("新建产品数据", string);
                JSONObject json = new JSONObject(string);
                if (json.getString("qtRstBoot").equals("1")) {
                    JSONArray list = json.getJSONArray("list");
                    Log.d("test", list.toString());
                    // Copies the server's "list" array into a String array and stores it in app.
                    // Later create or edit taps see it and skip this request.
                    String[] type = new String[list.length()];
                    for (int i = 0; i < list.length(); i++) {
                        type[i] = list.getString(i);
                        Log.d(i + "", list.getString(i));
                    }
                    app.setProduct_type(type);
                    message.what = SELECTOK;
                    // Passes the caller's type string on, so the handler knows whether to open the
                    // form for a new product or for editing.
                    message.obj = stype;
                } else {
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
}
