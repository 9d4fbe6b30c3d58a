/*
 * Shows a picker window listing contacts and returns the tapped one to the caller as an activity
 * result. onCreate fills the shared contacts list from the local "contect" table; if that table is
 * empty it shows a wait dialog and starts lxr_GetUpdate, which posts the server reply to handler
 * on the main thread. On success handler clears the cached rows and the stored count, then
 * analyLXRJson parses the reply, appends to contacts, writes each row back and records the count.
 * search refilters the cached table, and every loader edits contacts in place and then calls
 * notifyDataSetChanged.
 */
package com.qt.qtmc.crm.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.db.DBHelper;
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

public class CrmContectSel extends Activity {

    private ListView list;
    private TextView empty;
    private EditText searchEdit;
    private List<Map<String, String>> contacts;
    private SimpleAdapter adapter;
    private WaitDialog waitdialog;
    private imApp app;
    private Toast toast;

    /**
     * Created with the activity on the main thread, so messages from the download thread are
     * handled there. what 0 carries the raw JSON reply in obj, and what 1 means failure.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (waitdialog != null && waitdialog.isShowing()) {
                        waitdialog.cancel();
                    }
                    Toast.makeText(CrmContectSel.this, "联系人数据下载成功", 2000).show();
                    // Removes the old cache and its count before parsing, so the fresh download
                    // replaces earlier rows instead of adding to them. If parsing then fails, the
                    // table stays empty and the next onCreate downloads again.
                    DBHelper dbHelperlxr = new DBHelper(CrmContectSel.this);
                    SQLiteDatabase sdlxr = dbHelperlxr.getWritableDatabase();
                    String lxr_sql1 = "delete from contect";
                    String lxr_sql2 = "delete from total where type=?";
                    sdlxr.execSQL(lxr_sql1);
                    sdlxr.execSQL(lxr_sql2, new String[]{"contect"});
                    sdlxr.close();
                    dbHelperlxr.close();
                    analyLXRJson((String) msg.obj);
                    break;
                case 1:
                    if (waitdialog != null && waitdialog.isShowing()) {
                        waitdialog.cancel();
                    }
                    Toast.makeText(CrmContectSel.this, "下载失败", 2000).show();
                    // Finishing without setResult gives the caller the default RESULT_CANCELED.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.crm_contect_sel);

        //如果不是平板设备，则窗口宽度为90%
        float per = 0.9f;
        if (isPad()) {
            per = 0.7f;
        }
        WindowManager wm = this.getWindow().getWindowManager();
        Display d = wm.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = (int) (d.getWidth() * per); // 宽度设置为屏幕的90%（平板为70%）
        // The window height always uses the full screen height; only the width depends on isPad.
        p.height = (int) (d.getHeight() * 1);
        getWindow().setAttributes(p);

        // The application object supplies the user code, name and password sent with the download
        // request.
        app = (imApp) this.getApplication();

        //初始化控件
        list = (ListView) findViewById(R.id.contect_sel_list);
        empty = (TextView) findViewById(R.id.empty_contect);
        contacts = new ArrayList<Map<String, String>>();
        list.setEmptyView(empty);

        //设置适配器
        adapter = new SimpleAdapter(this, contacts, R.layout.crm_contect_sel_item, new String[]{"QT_CUSTOM", "QT_TEL", "QT_CUSTOM_NAME"}, new int[]{R.id.contect_sel_item_name, R.id.contect_sel_item_tel, R.id.contect_sel_item_kehu});
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the row position, which indexes contacts directly because the list adds
                // no header rows.
                Map<String, String> map = contacts.get(arg2);
                // Reuses the launching intent to carry the result back; the caller reads the name,
                // id, kehu and kehuid extras.
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                intent.putExtra("name", map.get("QT_CUSTOM"));
                intent.putExtra("id", map.get("QT_ID"));
                intent.putExtra("kehu", map.get("QT_CUSTOM_NAME"));
                intent.putExtra("kehuid", map.get("QT_CUSTOM_ID"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        waitdialog = new WaitDialog(this, "正在加载数据，请稍后。。。");
        searchEdit = (EditText) findViewById(R.id.contect_sel_search);

        //加载本地数据
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase sd = dbHelper.getWritableDatabase();
        String sql = "select * from contect";
        // Columns are read by position starting at index 1, so the table's column order must match
        // the order of the keys below and of the insert in analyLXRJson.
        Cursor cursor = sd.rawQuery(sql, null);

        // Only an empty cache triggers the download, so cached data is shown without contacting
        // the server. The downloaded rows reach the list later, through handler.
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("QT_ID", cursor.getString(1));
                hashMap.put("QT_CUSTOM", cursor.getString(2));
                hashMap.put("QT_JOB", cursor.getString(3));
                hashMap.put("QT_SOURCE", cursor.getString(4));
                hashMap.put("QT_CUSTOM_NAME", cursor.getString(5));
                hashMap.put("QT_USER_ID", cursor.getString(6));
                hashMap.put("QT_TEL", cursor.getString(7));
                hashMap.put("QT_CUSTOM_ID", cursor.getString(8));
                hashMap.put("QT_STP", cursor.getString(9));
                hashMap.put("QT_TEL_Q", cursor.getString(10));
                contacts.add(hashMap);
            }
        } else {
            waitdialog.show();
            new lxr_GetUpdate().start();
        }
        cursor.close();
        sd.close();
        dbHelper.close();
        adapter.notifyDataSetChanged();

    }

    /**
     * Rebuilds contacts only from the cached table, never from the server. The pattern wraps the
     * trimmed text in %, so it matches any substring of QT_CUSTOM, and empty text matches every
     * row whose QT_CUSTOM is not null.
     */
    public void search(View view) {
        contacts.clear();
        DBHelper dbHelper = new DBHelper(CrmContectSel.this);
        SQLiteDatabase sd = dbHelper.getWritableDatabase();
        String sql = "select * from contect where QT_CUSTOM like ?";
        Cursor cursor = sd.rawQuery(sql, new String[]{"%" + searchEdit.getText().toString().trim() + "%"});
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("QT_ID", cursor.getString(1));
                hashMap.put("QT_CUSTOM", cursor.getString(2));
                hashMap.put("QT_JOB", cursor.getString(3));
                hashMap.put("QT_SOURCE", cursor.getString(4));
                hashMap.put("QT_CUSTOM_NAME", cursor.getString(5));
                hashMap.put("QT_USER_ID", cursor.getString(6));
                hashMap.put("QT_TEL", cursor.getString(7));
                hashMap.put("QT_CUSTOM_ID", cursor.getString(8));
                hashMap.put("QT_STP", cursor.getString(9));
                hashMap.put("QT_TEL_Q", cursor.getString(10));
                contacts.add(hashMap);
            }
        }
        cursor.close();
        sd.close();
        dbHelper.close();
        adapter.notifyDataSetChanged();
    }

    private class lxr_GetUpdate extends Thread {

        @Override
        public void run() {

            // The message starts as a failure, and only a reply whose qtRstBoot equals "1"
            // switches it to success.
            Message msg = new Message();
            msg.what = 1;
            Looper.prepare();
            try {
                Request request = Request.init(CrmContectSel.this, "https://crm.example/waps/index/contactall");
                request.addParams("usercode", app.getUserCode());
                request.addParams("username", app.getUserName());
                request.addParams("password", app.getPassword());
                String res = request.post();
                JSONObject json = new JSONObject(res);

                if (json.getString("qtRstBoot").equals("1")) {
                    msg.what = 0;
                    msg.obj = res;
                } else {
                    // handler's failure case does not read obj, so this server message is not
                    // shown to the user.
                    msg.obj = json.getString("qtRstMsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.what = 1;
                msg.obj = "数据请求失败";
            }
            // The parsing, database and UI work are left to handler so they run on the main
            // thread.
            handler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Parses the server reply, appends one map per list element to contacts and stores ten fields
     * of each element in the contect table. The "count" field decides whether anything is stored:
     * with zero only a toast is shown.
     */
    private void analyLXRJson(String string) {
        try {
            JSONObject jsonObject = new JSONObject(string);
            Log.d("返回的客户信息", string);
            int lxr_MaxDateNum = jsonObject.getInt("count");
            if (lxr_MaxDateNum != 0) {
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                DBHelper dbHelper = new DBHelper(this);
                SQLiteDatabase sd = dbHelper.getWritableDatabase();

                // Loops over the array's real length, while the stored total is the server's count
                // field, so the two can differ.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    Map<String, String> map = new HashMap<String, String>();
                    Iterator<String> its = json.keys();
                    while (its.hasNext()) {
                        String key = its.next();
                        // SimpleDateFormat.parse reads from the start of the text and ignores any
                        // characters after the pattern, so the value is reformatted to the
                        // "yyyy-MM-dd HH:mm" form. Text that does not match is kept unchanged.
                        // These two keys are not among the inserted columns, so only the in-memory
                        // map holds them.
                        if (key.equals("QT_KDATE") || key.equals("QT_EDATE")) {
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm");
                            try {
                                Date data = sdf.parse(json.getString(key)
                                        .toString());
                                map.put(key, sdf.format(data));
                            } catch (ParseException e) {
                                e.printStackTrace();
                                Log.d("出错了", "1111");
                                map.put(key, json.getString(key));
                            }


                        } else {
                            map.put(key, json.getString(key));
                            Log.d(key, json.getString(key));
                        }
                    }
                    // The row is visible in the list at once, but the table keeps only the ten
                    // keys named in the insert.
                    contacts.add(map);
                    //把数据存到数据库里面
                    sd.execSQL("insert into contect(QT_ID,QT_CUSTOM,QT_JOB,QT_SOURCE,QT_CUSTOM_NAME,QT_USER_ID,QT_TEL,QT_CUSTOM_ID,QT_STP,QT_TEL_Q) values(?,?,?,?,?,?,?,?,?,?)", new String[]{map.get("QT_ID"), map.get("QT_CUSTOM"), map.get("QT_JOB"), map.get("QT_SOURCE"), map.get("QT_CUSTOM_NAME"), map.get("QT_USER_ID"), map.get("QT_TEL"), map.get("QT_CUSTOM_ID"), map.get("QT_STP"), map.get("QT_TEL_Q")});
                }
                // Notified once after the loop, so the list redraws a single time for the whole
                // download.
                adapter.notifyDataSetChanged();

                //把数据总数存到数据库
                String sql = "select * from total where type=?";
                Cursor cursor = sd.rawQuery(sql, new String[]{"contect"});
                if (cursor.getCount() == 0) {
                    sd.execSQL("insert into total(type,count) values(?,?)", new Object[]{"contect", lxr_MaxDateNum});
                } else {
                    sd.execSQL("update total set count=? where type=?", new Object[]{lxr_MaxDateNum, "contect"});
                }
                cursor.close();
                sd.close();
                dbHelper.close();
            } else {
                // Cancels any earlier toast so that repeated messages replace each other instead
                // of queuing.
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(CrmContectSel.this, "暂时没有关注!", Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (JSONException e1) {
            // There is no transaction, so rows inserted before the JSON error stay in the table.
            e1.printStackTrace();
            toast = Toast.makeText(CrmContectSel.this, "加载出错", 2000);
            toast.show();
        }

    }

    /**
     * 判断是否是平板
     */
    public boolean isPad() {
        // Computes the diagonal in inches as sqrt(width² + height²) / densityDpi. For example,
        // 1080×1920 at 480 dpi gives about 2203 / 480 ≈ 4.6, which is a phone, while 1600×2560 at
        // 320 dpi gives about 3019 / 320 ≈ 9.4, which counts as a tablet.
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float density = dm.density;
        int densityDpi = dm.densityDpi;
        double x = screenWidth * screenWidth + screenHeight * screenHeight;
        double diagonalPixels = Math.sqrt(x);
        double screenSize = diagonalPixels / densityDpi;
        if (screenSize > 7) {
            return true;
        } else {
            return false;
        }
    }

}
