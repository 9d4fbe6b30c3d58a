/*
 * Shows a CRM home screen with three summary counts and two short lists, each holding the first
 * three items, all loaded from the server. onCreate starts GetNumThread, Get_Daiban and
 * Get_Yingxiao, and each sends one Message to myHandler, which fills the views on the main thread.
 * Tapping a list row opens a detail dialog whose action label starts an rw_caozuo thread; when
 * that thread succeeds, the handler reloads the list the row came from. The add-contact and
 * add-customer buttons first load any lookup arrays missing from the shared imApp object, then
 * open the add screen from the handler. Every request sends the user code, name and password held
 * in imApp.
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
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.common.CrmContactSerch;
import com.qt.qtmc.crm.common.CrmCustomerSerch;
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
 * Runs as a child of a parent activity: back presses and tab switches go through getParent().
 */
public class CrmShouYe extends Activity {
    /**
     * Shared application object that holds the login credentials used by every request and caches
     * the lookup arrays, so they are fetched only while still null.
     */
    private imApp app;
    TextView searchtv;
    TextView title;
    int height;
    int width;
    Dialog baifangdialog;
    String type;
    String baifangid;
    /**
     * Each list container is paired with a placeholder text view, and the handler always shows
     * exactly one of the two.
     */
    private LinearLayout daibanLayout, yingxiaoLayout;
    private TextView noDaiban, noYingxiao;
    private TextView num1, num2, num3;
    /**
     * Detail dialog from the most recent row click; the action-success cases in myHandler cancel
     * it after the task call returns.
     */
    private CustomDialog convertView;
    /**
     * One wait dialog shared by the count load, the lookup loads and the task actions; the handler
     * cases for each of them cancel it.
     */
    private WaitDialog waitDialog;
    /**
     * Indexed by the GET_* constants through get(flag), so the order of this array must match
     * their values.
     */
    private String[] urls = new String[]{//请求URL
            "http://api.example/waps/index/trade",
            "http://api.example/waps/index/type",
            "http://api.example/waps/index/attr",
            "http://api.example/waps/index/state",
            "http://api.example/waps/index/customnum",
            "http://api.example/waps/index/source",
            "http://api.example/waps/index/customgrade"
    };
    /**
     * Indices into urls rather than message codes, e.g. GET_CUSTOMNUM = 4 selects the fifth entry,
     * ".../customnum".
     */
    private final int GET_TRADE = 0;//请求trade标记
    private final int GET_TYPE = 1;//请求type标记
    private final int GET_ATTR = 2;//请求attr标记
    private final int GET_STATE = 3;//请求state标记
    private final int GET_CUSTOMNUM = 4;//请求customnum标记
    private final int GET_SOURCE = 5;//请求客户来源
    private final int GET_CUSTOMGRADE = 6;//请求客户等级
    /**
     * Message codes for myHandler.what; values 0 to 12 are all distinct, so each switch case
     * belongs to exactly one kind of result.
     */
    private final int SPDATA_OK = 0;//请求成功
    private final int SPDATA_ERROR = 1;//请求失败
    private final int GET_OK = 2;
    private final int GET_FAIL = 3;
    private final int NUM_OK = 4;
    private final int NUM_FAIL = 5;
    private final int DAIBAN_OK = 6;
    private final int DAIBAN_FAIL = 7;
    private final int YINGXIAO_OK = 8;
    private final int YINGXIAO_FAIL = 9;
    private final int RW_CAOZUOOK = 10;
    private final int RW_YX_CAOZUOOK = 11;
    private final int RW_CAOZUOERROR = 12;
    /**
     * Indices into rw_urls, e.g. TASK_COMPLETE = 2 selects ".../completetask"; rw_caozuo.tag holds
     * one of these.
     */
    private final int TASK_RECEIVE = 0;//任务接受
    private final int TASK_END = 1;//任务结束
    private final int TASK_COMPLETE = 2;//任务完成
    private final int TASK_RESTART = 3;//任务重启
    /**
     * Request codes that onActivityResult uses to decide which list to reload.
     */
    private final int RW_ACTIVITY = 1001;//待办任务页面请求码
    private final int YX_ACTIVITY = 1002;//营销待办页面请求码
    private String[] rw_urls = new String[]{
            "http://api.example/waps/index/receivetask",
            "http://api.example/waps/index/endtask",
            "http://api.example/waps/index/completetask",
            "http://api.example/waps/index/restarttask"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing the title bar must happen before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crm_shouye);
        app = (imApp) getApplication();
        searchtv = (TextView) findViewById(R.id.shouye_search_text);
        daibanLayout = (LinearLayout) findViewById(R.id.crm_shouye_daiban_list);
        yingxiaoLayout = (LinearLayout) findViewById(R.id.crm_shouye_yingixiao_list);
        noDaiban = (TextView) findViewById(R.id.crm_shouye_no_daiban);
        // Placeholder text stays visible until the handler gets a result for this list.
        noDaiban.setText("正在加载信息，请等待...");
        noYingxiao = (TextView) findViewById(R.id.crm_shouye_no_yingxiao);
        noYingxiao.setText("正在加载信息，请等待...");
        waitDialog = new WaitDialog(this, "正在请求数据，请稍后。。。");
        // Only the NUM_OK and NUM_FAIL cases close this dialog at startup, so it stays up until
        // the count request finishes; the list loads report through their own placeholders.
        waitDialog.show();
        num1 = (TextView) findViewById(R.id.shouye_num01);
        num2 = (TextView) findViewById(R.id.shouye_num02);
        num3 = (TextView) findViewById(R.id.shouye_num03);
        // The three loads run at the same time and may finish in any order; each handler case
        // touches only its own views.
        new GetNumThread().start();
        new Get_Daiban().start();
        new Get_Yingxiao().start();

    }

    /**
     * Hands the back press to the hosting parent activity instead of closing this one.
     */
    public void onBackPressed() {
        getParent().onBackPressed();
    }

    /**
     * Opens CrmShouYeRenwu with "renwu" = 0; t2 does the same with 1.
     */
    public void t1(View v) {
        Intent intent = new Intent(this, CrmShouYeRenwu.class);
        intent.putExtra("renwu", 0);
        startActivity(intent);
    }

    public void t2(View v) {
        Intent intent = new Intent(this, CrmShouYeRenwu.class);
        intent.putExtra("renwu", 1);
        startActivity(intent);
    }

    public void toDaiban(View v) {
        Intent intent = new Intent(this, CrmDaiban.class);
        // Uses a request code so that returning with RESULT_OK reloads the list.
        startActivityForResult(intent,RW_ACTIVITY);
    }
    public void toYingxiao(View v) {
        Intent intent = new Intent(this, CrmDaibanYingxiao.class);
        startActivityForResult(intent,YX_ACTIVITY);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("request:"+requestCode,"result:"+resultCode);
        // Only RESULT_OK reloads; any other result code leaves the current rows as they are.
        if (requestCode==RW_ACTIVITY&&resultCode==RESULT_OK) {
            noDaiban.setText("正在刷新信息，请等待...");
            noDaiban.setVisibility(View.VISIBLE);
            // Hides the old rows while the reload runs; DAIBAN_OK later clears them before adding
            // new ones.
            daibanLayout.setVisibility(View.GONE);
            new Get_Daiban().start();
        }else if (requestCode==YX_ACTIVITY&&resultCode==RESULT_OK) {
            noYingxiao.setText("正在刷新信息，请等待...");
            noYingxiao.setVisibility(View.VISIBLE);
            yingxiaoLayout.setVisibility(View.GONE);
            new Get_Yingxiao().start();
        }
        // Passed on after the refresh checks so the base class still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //客户
    public void searchcustomer(View v) {
        Intent customer = new Intent(this, CrmCustomerSerch.class);
        // The trimmed search text goes to the search screen as "tiaojian"; a blank field sends an
        // empty string.
        customer.putExtra("tiaojian", searchtv.getText().toString().trim());
        startActivity(customer);
    }

    //联系人
    public void searchcontect(View v) {
        Intent customer = new Intent(this, CrmContactSerch.class);
        customer.putExtra("tiaojian", searchtv.getText().toString().trim());
        startActivity(customer);
    }

    //联系人
    public void showtab1(View v) {
        ((CrmMain)getParent()).switchtab(4,"contact");
    }
    //客户
    public void showtab2(View v) {
        ((CrmMain)getParent()).switchtab(4,null);
    }
    //添加联系人
    public void showtab3(View v) {
        // Contact sources are fetched only once: when the cache is null, the GET_OK handler case
        // opens AddContactsActivity after the load, and later taps open it directly.
        if (app.getContact_source() == null) {
            waitDialog.show();
            new GetSourceThread().start();
        } else {
            Intent intent = new Intent(this, AddContactsActivity.class);
            intent.putExtra("type", "new");
            startActivity(intent);
        }
    }
    //添加客户
    public void showtab4(View v) {
        // Only four of the seven arrays that GetThread loads are checked, so the load is skipped
        // once these four are cached.
        if (app.getCustom_attrs() == null || app.getCustom_states() == null
                || app.getCustom_trades() == null
                || app.getCustom_types() == null) {
            new GetThread().start();
            // The SPDATA handler cases check isShowing before canceling this dialog.
            waitDialog.show();
        } else {
            Intent kehu = new Intent(this, AddCustomerActivity.class);
            kehu.putExtra("type", "new");
            startActivity(kehu);
        }
    }

    /**
     * Runs on a worker thread: POSTs the credentials to urls[flag], parses the reply and stores
     * its "list" in the matching imApp field. It throws if the status is not "1" or the JSON does
     * not match, and that aborts GetThread's remaining fetches.
     */
    private void get(int flag) throws Exception {
        Request request = Request.init(this, urls[flag]);
        request.addParams("usercode", app.getUserCode());
        request.addParams("username", app.getUserName());
        request.addParams("password", app.getPassword());
        String res = request.post();
        Log.d("新建客户资源获取custom_res" + flag, res);
        JSONObject json = new JSONObject(res);
        // Any status other than "1" counts as failure; a missing "qtRstBoot" makes getString throw
        // a JSONException, which also propagates.
        if (!json.getString("qtRstBoot").equals("1")) {
            throw new Exception();
        }
        if (flag == GET_TRADE) {
            JSONArray sources = json.getJSONArray("list");
            // Copies the JSON array into a String array of the same length; an empty list stores
            // an empty array, not null.
            String[] ss = new String[sources.length()];
            for (int i = 0; i < ss.length; i++) {
                ss[i] = sources.getString(i);
            }
            app.setCustom_trades(ss);
        } else if (flag == GET_TYPE) {
            JSONArray sources = json.getJSONArray("list");
            String[] ss = new String[sources.length()];
            for (int i = 0; i < ss.length; i++) {
                ss[i] = sources.getString(i);
            }
            app.setCustom_types(ss);
        } else if (flag == GET_ATTR) {
            JSONArray sources = json.getJSONArray("list");
            String[] ss = new String[sources.length()];
            for (int i = 0; i < ss.length; i++) {
                ss[i] = sources.getString(i);
            }
            app.setCustom_attrs(ss);
        } else if (flag == GET_STATE) {
            // States arrive as a JSON object, not an array: its keys and values go into two
            // parallel lists in the order the keys iterator returns them, so index i of one pairs
            // with index i of the other.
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
        } else if (flag == GET_SOURCE) {
            JSONArray sources = json.getJSONArray("list");
            String[] ss = new String[sources.length()];
            for (int i = 0; i < ss.length; i++) {
                ss[i] = sources.getString(i);
            }
            app.setCustom_source(ss);
        } else if (flag == GET_CUSTOMNUM) {
            JSONArray sources = json.getJSONArray("list");
            String[] ss = new String[sources.length()];
            for (int i = 0; i < ss.length; i++) {
                ss[i] = sources.getString(i);
            }
            app.setCustom_customnum(ss);
        } else if (flag == GET_CUSTOMGRADE) {
            JSONArray sources = json.getJSONArray("list");
            String[] ss = new String[sources.length()];
            for (int i = 0; i < ss.length; i++) {
                ss[i] = sources.getString(i);
            }
            app.setCustom_customgrade(ss);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds one short row per task map, with its title and state, and stores the map as the view
     * tag for the click handler. The handler builds each map from the server's fields plus an
     * added "isrw".
     */
    public View getViewByMap(Map<String, String> map) {
        View view = getLayoutInflater().inflate(R.layout.crm_renwu_item_simple, null);
        view.setTag(map);
        TextView nameT = (TextView) view.findViewById(R.id.renwu_name);
        nameT.setText(map.get("QT_TITLE"));
        TextView stateT = (TextView) view.findViewById(R.id.renwu_item_zhuangtai);
        stateT.setText(map.get("state"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the row's map back from the clicked view's tag, not from the outer
                // parameter.
                Map<String, String> map = (Map<String, String>) v.getTag();
                // A new dialog is created on every click and replaces convertView, so the action
                // handlers always cancel the dialog opened last.
                convertView = new CustomDialog(CrmShouYe.this, R.layout.crm_renwu_item_1);
                convertView.setCanceledOnTouchOutside(true);
                convertView.show();
                TextView tv01 = (TextView) convertView.findViewById(R.id.renwu_name);
                TextView tv02 = (TextView) convertView.findViewById(R.id.renwu_name_1);
                TextView tv03 = (TextView) convertView.findViewById(R.id.renwu_name_2);
                TextView tv04 = (TextView) convertView.findViewById(R.id.renwu_dongtai);
                TextView tv05 = (TextView) convertView.findViewById(R.id.renwu_zhouqi);
                TextView tv06 = (TextView) convertView.findViewById(R.id.renwu_kehu);
                TextView tv07 = (TextView) convertView.findViewById(R.id.renwu_item_zhuangtai);
                TextView caozuo = (TextView) convertView.findViewById(R.id.renwu_caozuo);
                tv01.setText(map.get("QT_TITLE"));
                tv02.setText(map.get("managename"));
                tv03.setText("" + map.get("username"));
                tv04.setText(map.get("descript"));
                tv05.setText(map.get("starttime") + " " + map.get("endtime"));
                tv06.setText(map.get("custom"));
                tv07.setText(map.get("state"));
                caozuo.setText(map.get("caozuo"));
                caozuo.setTag(map);
                // An empty action label hides the action button, so the row can only be viewed.
                if (map.get("caozuo").equals("")) {
                    caozuo.setVisibility(View.GONE);
                } else {
                    caozuo.setVisibility(View.VISIBLE);
                }
                // "isrw" = "1" marks rows added by DAIBAN_OK and "0" marks rows added by
                // YINGXIAO_OK; it decides which success code rw_caozuo sends and so which list
                // reloads.
                caozuo.setOnClickListener(new CaozuoClick(map, map.get("isrw").equals("1")));
            }
        });
        return view;
    }

    /**
     * Maps a row's action label to a TASK_* index and starts the matching server call, keeping the
     * row's map and list kind.
     */
    class CaozuoClick implements View.OnClickListener {
        private Map<String, String> map;
        private boolean isRW;

        public CaozuoClick(Map<String, String> map, boolean isRW) {
            this.map = map;
            this.isRW = isRW;
        }

        @Override
        public void onClick(View v) {
            String id = map.get("QT_ID");
            // The wait text is changed here, so later uses of the shared dialog show this text.
            waitDialog.SetWaitext("操作处理中。。。。");
            waitDialog.show();
            if (map.get("caozuo").equals("接受")) {
                // Accepting a task is the only action that sends the row's start and end times, so
                // it uses the four-argument constructor.
                new rw_caozuo(id, map.get("starttime"), map.get("endtime"), isRW).start();
            } else if (map.get("caozuo").equals("完成")) {
                new rw_caozuo(TASK_COMPLETE, id, isRW).start();
            } else if (map.get("caozuo").equals("结束")) {
                new rw_caozuo(TASK_END, id, isRW).start();
            } else if (map.get("caozuo").equals("重启")) {
                new rw_caozuo(TASK_RESTART, id, isRW).start();
            }
        }
    }

    /**
     * Worker thread that POSTs one task action: tag picks the rw_urls endpoint and flag tells
     * which list the row came from.
     */
    class rw_caozuo extends Thread {
        int tag;
        String id;
        boolean flag;
        String starttime;
        String endtime;

        public rw_caozuo(int tag, String id, boolean flag) {
            this.tag = tag;
            this.id = id;
            this.flag = flag;
        }

        public rw_caozuo(String id, String starttime, String endtime, boolean flag) {
            // The four-argument constructor is used only for accepting, so it fixes tag to
            // TASK_RECEIVE.
            this.tag = TASK_RECEIVE;
            this.id = id;
            this.starttime = starttime;
            this.endtime = endtime;
            this.flag = flag;
        }

        @Override
        public void run() {
            Message msg = new Message();
            // Gives this worker thread a message queue; quitting it before loop() makes loop()
            // return at once, so the thread ends after posting its single result.
            Looper.prepare();
            try {
                Request request = Request.init(CrmShouYe.this, rw_urls[tag]);
                request.addParams("usercode", app.getUserCode());
                request.addParams("username", app.getUserName());
                request.addParams("password", app.getPassword());
                request.addParams("taskid", id);
                // Only the receive endpoint gets starttime and endtime; the other three actions
                // send just the credentials and taskid.
                if (tag == TASK_RECEIVE) {//接受任务
                    request.addParams("starttime", starttime);
                    request.addParams("endtime", endtime);
                }
                String res = request.post();
                Log.d("操作返回值", res);
                JSONObject json = new JSONObject(res);
                if (json.getString("qtRstBoot").equals("1")) {
                    // A row from the task list has flag true and gets RW_CAOZUOOK, which reloads
                    // that list; flag false gets RW_YX_CAOZUOOK, which reloads the other list.
                    msg.what = flag ? RW_CAOZUOOK : RW_YX_CAOZUOOK;
                    msg.obj = id;
                } else {
                    msg.what = RW_CAOZUOERROR;
                    // The server's own error text is shown in the failure toast.
                    msg.obj = json.getString("qtRstMsg");
                }
            } catch (Exception e) {
                msg.what = RW_CAOZUOERROR;
                // Network and JSON errors both end up as this generic failure text.
                msg.obj = "数据请求失败";
            }
            myHandler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Created during field initialization on the main thread, so it is bound to the main looper;
     * overriding dispatchMessage routes every worker result through this switch on the UI thread.
     */
    Handler myHandler = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {
                case SPDATA_OK://请求成功
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.cancel();
                    }
                    // The lookup arrays are already stored in imApp by GetThread before this
                    // message is sent.
                    Intent kehu = new Intent(CrmShouYe.this, AddCustomerActivity.class);
                    kehu.putExtra("type", "new");
                    startActivity(kehu);
                    break;
                case SPDATA_ERROR://请求失败
                    Toast.makeText(CrmShouYe.this, "更新数据请求失败!", Toast.LENGTH_SHORT).show();
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.cancel();
                    }
                    break;
                case GET_OK:
                    // GetSourceThread stores the contact sources in imApp before sending GET_OK,
                    // so the add screen can read them.
                    waitDialog.cancel();
                    Intent intent = new Intent(CrmShouYe.this, AddContactsActivity.class);
                    intent.putExtra("type", "new");
                    startActivity(intent);
                    break;
                case GET_FAIL:
                    waitDialog.cancel();
                    Toast.makeText(CrmShouYe.this, "加载联系人来源失败", 300).show();
                    break;
                case NUM_OK:
                    // msg.obj is the "result" object taken from the count reply; a missing field
                    // keeps the old text for that and later counts, but the dialog still closes.
                    JSONObject json = (JSONObject) msg.obj;
                    try {
                        num1.setText(json.getString("visitcount"));
                        num2.setText(json.getString("yixiang"));
                        num3.setText(json.getString("unvisitcount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    waitDialog.cancel();
                    break;
                case NUM_FAIL:
                    Toast.makeText(CrmShouYe.this, "请求首页数据失败" + (String) msg.obj, 2000).show();
                    waitDialog.cancel();
                    break;
                case DAIBAN_OK:
                    try {
                        // The worker passes the raw reply text, and parsing happens here on the
                        // main thread.
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        if (jsonObject.getString("qtRstBoot").equals("1")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            // A successful reply with an empty list shows the placeholder; break
                            // leaves the switch case early.
                            if (jsonArray.length() < 1) {
                                noDaiban.setText("数据为空");
                                noDaiban.setVisibility(View.VISIBLE);
                                daibanLayout.setVisibility(View.GONE);
                                break;
                            }
                            // Old rows are removed first, so a refresh replaces the list instead
                            // of adding to it.
                            daibanLayout.removeAllViews();
                            noDaiban.setVisibility(View.GONE);
                            daibanLayout.setVisibility(View.VISIBLE);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json1 = jsonArray.getJSONObject(i);
                                Map<String, String> map = new HashMap<String, String>();
                                Iterator<String> its = json1.keys();
                                while (its.hasNext()) {
                                    String key = its.next();
                                    // Every field of the item is copied as a string; getString
                                    // turns numbers into text.
                                    map.put(key, json1.getString(key));
                                }
                                // Marks these rows as task-list rows for CaozuoClick.
                                map.put("isrw", "1");
                                daibanLayout.addView(getViewByMap(map));
                            }
                        } else {
                            // A non-success status shows the server's message in place of the
                            // list.
                            noDaiban.setText(jsonObject.getString("qtRstMsg"));
                            noDaiban.setVisibility(View.VISIBLE);
                            daibanLayout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        // Any JSON problem, such as a missing "list" or a non-object item, shows
                        // this message instead.
                        noDaiban.setText("返回的数据格式错误");
                        noDaiban.setVisibility(View.VISIBLE);
                        daibanLayout.setVisibility(View.GONE);
                    }
                    break;
                case YINGXIAO_OK:
                    try {
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        if (jsonObject.getString("qtRstBoot").equals("1")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            if (jsonArray.length() < 1) {
                                noYingxiao.setText("数据为空");
                                noYingxiao.setVisibility(View.VISIBLE);
                                yingxiaoLayout.setVisibility(View.GONE);
                                break;
                            }
                            yingxiaoLayout.removeAllViews();
                            noYingxiao.setVisibility(View.GONE);
                            yingxiaoLayout.setVisibility(View.VISIBLE);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json1 = jsonArray.getJSONObject(i);
                                Map<String, String> map = new HashMap<String, String>();
                                Iterator<String> its = json1.keys();
                                while (its.hasNext()) {
                                    String key = its.next();
                                    map.put(key, json1.getString(key));
                                }
                                // Marks these rows as not from the task list, so actions on them
                                // reload this list.
                                map.put("isrw", "0");
                                yingxiaoLayout.addView(getViewByMap(map));
                            }
                        } else {
                            noYingxiao.setText(jsonObject.getString("qtRstMsg"));
                            noYingxiao.setVisibility(View.VISIBLE);
                            yingxiaoLayout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        noYingxiao.setText("返回的数据格式错误");
                        noYingxiao.setVisibility(View.VISIBLE);
                        yingxiaoLayout.setVisibility(View.GONE);
                    }
                    break;
                case YINGXIAO_FAIL:
                    noYingxiao.setText("数据请求失败");
                    noYingxiao.setVisibility(View.VISIBLE);
                    yingxiaoLayout.setVisibility(View.GONE);
                    break;
                case DAIBAN_FAIL:
                    noDaiban.setText("数据请求失败");
                    noDaiban.setVisibility(View.VISIBLE);
                    daibanLayout.setVisibility(View.GONE);
                    break;
                case RW_CAOZUOOK:
                    // After a successful action, the detail dialog and wait dialog close and the
                    // task list reloads from the server.
                    noDaiban.setText("正在刷新信息，请等待...");
                    noDaiban.setVisibility(View.VISIBLE);
                    daibanLayout.setVisibility(View.GONE);
                    waitDialog.cancel();
                    convertView.cancel();
                    new Get_Daiban().start();
                    //刷新待办列表
                    break;
                case RW_YX_CAOZUOOK:
                    // Same flow for rows from the other list: close both dialogs and reload that
                    // list.
                    noYingxiao.setText("正在刷新信息，请等待...");
                    noYingxiao.setVisibility(View.VISIBLE);
                    yingxiaoLayout.setVisibility(View.GONE);
                    waitDialog.cancel();
                    convertView.cancel();
                    new Get_Yingxiao().start();
                    //刷新营销列表
                    break;

                case RW_CAOZUOERROR:
                    // On failure only the wait dialog closes; the detail dialog stays open so the
                    // action can be retried.
                    Toast.makeText(CrmShouYe.this, "任务操作失败:" + (String) msg.obj, 2000).show();
                    waitDialog.cancel();
                    break;
            }
        }

        ;
    };

    /**
     * Loads the three home counts and sends NUM_OK with the "result" object, or NUM_FAIL with a
     * message.
     */
    class GetNumThread extends Thread {

        @Override
        public void run() {
            Message msg = new Message();
            Looper.prepare();
            try {
                Request request = Request
                        .init(CrmShouYe.this,
                                "http://api.example/waps/index/count");
                request.addParams("usercode", app.getUserCode());
                request.addParams("username", app.getUserName());
                request.addParams("password", app.getPassword());
                String res = request.post();
                Log.d("res_source", res + "");
                JSONObject json = new JSONObject(res);
                if (json.getString("qtRstBoot").equals("1")) {
                    msg.what = NUM_OK;
                    // Sends the parsed JSONObject itself, so the handler reads the counts without
                    // parsing again.
                    msg.obj = json.getJSONObject("result");
                } else {
                    msg.what = NUM_FAIL;
                    msg.obj = json.getString("qtRstMsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.what = NUM_FAIL;
                msg.obj = "数据请求失败";
            }
            myHandler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }

    }

    /**
     * Loads the contact sources into imApp on this worker thread, then sends GET_OK without a
     * payload.
     */
    class GetSourceThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            Looper.prepare();
            try {
                Request request = Request
                        .init(CrmShouYe.this,
                                "http://api.example/waps/index/customsource");
                request.addParams("usercode", app.getUserCode());
                request.addParams("username", app.getUserName());
                request.addParams("password", app.getPassword());
                String res = request.post();
                Log.d("res_source", res + "");
                JSONObject json = new JSONObject(res);
                if (json.getString("qtRstBoot").equals("1")) {
                    msg.what = GET_OK;
                    JSONArray sources = json.getJSONArray("list");
                    String[] ss = new String[sources.length()];
                    for (int i = 0; i < ss.length; i++) {
                        ss[i] = sources.getString(i);
                    }
                    // Stored before the message is sent, so the handler can open the add screen
                    // straight away.
                    app.setContact_source(ss);
                } else {
                    msg.what = GET_FAIL;
                    msg.obj = json.getString("qtRstMsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.what = GET_FAIL;
                msg.obj = "数据请求失败";
            }
            myHandler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Fetches seven lookup lists one after another; the first failure skips the rest, and lists
     * stored before it stay cached. For example, if GET_STATE fails, trades and types are kept but
     * attrs stays null, so the next showtab4 tap starts the whole load again.
     */
    class GetThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            Looper.prepare();
            try {
                get(GET_TRADE);
                get(GET_TYPE);
                get(GET_STATE);
                get(GET_ATTR);
                get(GET_CUSTOMGRADE);
                get(GET_CUSTOMNUM);
                get(GET_SOURCE);
                msg.what = SPDATA_OK;
            } catch (Exception e) {
                msg.what = SPDATA_ERROR;
                msg.obj = "数据请求失败";
            }
            myHandler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    class Get_Daiban extends Thread {
        /**
         * The response text stays null only if the request throws before assigning it, and that
         * case becomes DAIBAN_FAIL.
         */
        String string;
        /**
         * One Message per thread instance, and each refresh starts a new instance, so a message is
         * never sent twice.
         */
        Message message = new Message();

        @Override
        public void run() {
            Looper.prepare();
            try {
                // Requests the first page of three task items; the handler parses the reply.
                Request request = Request.init(CrmShouYe.this, "http://api.example/waps/index/weektasks");
                request.addParams("usercode", app.getUserCode());
                request.addParams("username", app.getUserName());
                request.addParams("password", app.getPassword());
                request.addParams("start", "0");
                request.addParams("page_size", "3");
                string = request.post();
                Log.d("任务列表", string);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any non-null reply, even an error reply, goes to DAIBAN_OK, which checks the status
            // itself.
            if ((string == null)) {
                message.what = DAIBAN_FAIL;
            } else {
                message.obj = string;
                message.what = DAIBAN_OK;
            }

            myHandler.sendMessage(message);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Works like Get_Daiban but against the planlist endpoint, reporting YINGXIAO_OK or
     * YINGXIAO_FAIL.
     */
    class Get_Yingxiao extends Thread {
        String string;
        Message message = new Message();

        @Override
        public void run() {
            Looper.prepare();
            try {
                Request request = Request.init(CrmShouYe.this, "http://api.example/waps/index/planlist");
                request.addParams("usercode", app.getUserCode());
                request.addParams("username", app.getUserName());
                request.addParams("password", app.getPassword());
                request.addParams("start", "0");
                // Requests the first page of three items, starting at index 0.
                request.addParams("page_size", "3");
                string = request.post();
                Log.d("任务列表", string);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null response means the request threw; any reply text, success or error, goes to
            // the handler to parse.
            if ((string == null)) {
                message.what = YINGXIAO_FAIL;
            } else {
                message.obj = string;
                message.what = YINGXIAO_OK;
            }

            myHandler.sendMessage(message);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }
}
