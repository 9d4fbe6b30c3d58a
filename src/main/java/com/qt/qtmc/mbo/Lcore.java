/*
 * Shows the user's monthly assessment rows in an expandable list grouped by year, then by month.
 * onCreate queues a LOADING message for the wait dialog and starts a GetJson worker thread, which
 * calls Query.Lcore and posts OK with the reply text, or ERROR when there is no reply. The
 * main-thread handler dismisses the dialog, checks qtRstBoot and hands a successful reply to
 * analyJson, which builds a fresh YearAdapter tree. getMonthView is the adapter's callback for
 * filling each row. The sign field lets only one group stay expanded, and isOnRefresh stops
 * pull-to-refresh from starting a second request while one is running.
 */
package com.qt.qtmc.mbo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.NameTextView;
import com.qt.qtmc.mbo.XExpandableListView.MonthAdapter;
import com.qt.qtmc.mbo.XExpandableListView.XExpandableListView;
import com.qt.qtmc.mbo.XExpandableListView.YearAdapter;
import com.qt.qtmc.myattention.Util;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看考核.
 */
@SuppressLint("HandlerLeak")
public class Lcore extends Activity implements YearAdapter.GetMonthChildView,
		XExpandableListView.IXExpandableListViewListener {

	private XExpandableListView mbo_lcore_list;
	/**
	 * Made visible in place of the list when the server answers with the message "没有数据".
	 */
	private LinearLayout mbo_lcore_null;

	// 提示对话框
	private Dialog checkDialog = null;
	private final static int LOADING = 0;
	private final static int OK = 1;
	private final static int ERROR = 2;
	/**
	 * Holds the index of the one expanded group, or -1 when none is expanded.
	 */
	private int sign = -1;//通过sign来判断是否要展开

	private WaitDialog waitDialog;

	private YearAdapter yearAdapter;

	/**
	 * Starts true so a pull-to-refresh during the first load starts no second request. Any reply
	 * or error clears it, so a later pull-to-refresh can load again.
	 */
	private boolean isOnRefresh = true;// 是否刷新了

	ExpandableListView.OnChildClickListener stvClickEvent = new ExpandableListView.OnChildClickListener() {
		public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition,
				final int childPosition, final long id) {
			// 返回的布尔值标识该单击事件是否在这里消耗掉
			return false;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_lcore);

		// This is a static field, so it is set before analyJson builds any adapter.
		MonthAdapter.ChildView = R.layout.mbo_lcore_item;// 设置子布局
		mbo_lcore_null = (LinearLayout) findViewById(R.id.mbo_lcore_null);
		mbo_lcore_list = (XExpandableListView) findViewById(R.id.mbo_lcore_list);
		// Pull-to-refresh calls onRefresh on this activity.
		mbo_lcore_list.setXExpandableListViewListener(this);
		mbo_lcore_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id)
			{
				// Example: with sign -1, tapping group 2 expands it and sets sign 2. Tapping 2
				// again collapses it and sets sign -1. Tapping 0 instead collapses 2, expands 0
				// and sets sign 0.
				if(sign == -1){
					// 展开被选的group  
					mbo_lcore_list.expandGroup(groupPosition);
					// 设置被选中的group置于顶端  
					mbo_lcore_list.setSelectedGroup(groupPosition);
					sign = groupPosition;
				} else if(sign == groupPosition){
					mbo_lcore_list.collapseGroup(sign);
					sign = -1;
				} else{
					// 收缩展开的分组  
					mbo_lcore_list.collapseGroup(sign);
					// 展开被选的group  
					mbo_lcore_list.expandGroup(groupPosition);
					// 设置被选中的group置于顶端  
					mbo_lcore_list.setSelectedGroup(groupPosition);
					sign = groupPosition;
				}
				// Returning true consumes the click, so the list's default toggle does not run on
				// top of the manual expand and collapse above.
				return true;// 不执行展开事件
			}
		});
		// 等待提示框
		Message message = new Message();
		// LOADING is queued before the worker starts, so the dialog exists before an OK or ERROR
		// message can dismiss it.
		message.what = LOADING;
		handler.sendMessage(message);
		// 开启线程获取考核信息
		new GetJson("100", "", "1").start();
	}

	/**
	 * 解析从服务器返回的result
	 */
	private void analyJson(String res) {
		// analyJson runs only from the handler's OK case, after a reply whose qtRstBoot is "1".
		mbo_lcore_list.stopRefresh();// 停止刷新
		mbo_lcore_list.setRefreshTime(Util.getInstance().getDate());

		// Each reply builds a new adapter, so rows from an earlier load are replaced rather than
		// merged.
		yearAdapter = new YearAdapter(this);
		yearAdapter.setMonthChildView(this);
		List<YearAdapter.YearNode> superNodeTree = yearAdapter.GetTreeNode();
		// Year groups run from the current year down over four years and months from 12 down to 1,
		// newest first. Rows outside those years are never shown.
		for (int i = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), last = i - 4; i > last; i--)
		{
			YearAdapter.YearNode supNode = new YearAdapter.YearNode();
			supNode.year = i + "年度工作目标";
			for (int j = 12; j >= 1; j--)
			{
				MonthAdapter.MonthNode childNode = new MonthAdapter.MonthNode();
				// Each month node starts empty and collects the rows whose year and month both
				// match.
				childNode.month = j + "月份工作目标";
				try
				{
					// The reply is parsed again for each of the 48 months. A JSONException, such
					// as a matching row without QT_NAME, drops only that month, because the node
					// is added inside the try.
					JSONObject jsonObject = new JSONObject(res);
					JSONArray resultArray = jsonObject.getJSONArray("result");
					for (int k = 0; k < resultArray.length(); k++)
					{
						JSONObject items = resultArray.optJSONObject(k);
						// Example: a row with QT_YEAR "2023" and QT_MONTH "5" lands in the 2023
						// group under month 5, but only if 2023 is one of the four years built by
						// the loop.
						if (Integer.parseInt(items.getString("QT_YEAR")) == i
								&& Integer.parseInt(items.getString("QT_MONTH")) == j)
						{
							HashMap<String, String> json = new HashMap<String, String>();
							// 拿到数据
							json.put("QT_ID", items.getString("QT_ID"));
							json.put("QT_YEAR", items.getString("QT_YEAR"));
							json.put("QT_MONTH", items.getString("QT_MONTH"));
							json.put("QT_TITLE", items.getString("QT_TITLE"));
							json.put("QT_USER_NAME", items.getString("QT_USER_NAME"));
							json.put("QT_WEIGHT", items.getString("QT_WEIGHT"));
							json.put("QT_CORE", items.getString("QT_CORE"));
							// For a JSON null, getString returns the text "null", so that value is
							// shown as an empty string.
							if (items.getString("QT_TEXT").equals("null"))
								json.put("QT_TEXT", "");
							else
								json.put("QT_TEXT", items.getString("QT_TEXT"));
							json.put("QT_NAME", items.getString("QT_NAME"));

							childNode.childs.add(json);
						}
					}

					// Months with no matching rows are left out of the year group.
					if (!childNode.childs.isEmpty())
					{// 判断该用户该月是否有任务
						supNode.childs.add(childNode);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			// A year is shown only if at least one of its months kept a row, so a reply with no
			// row in the four years gives an empty list.
			if (!supNode.childs.isEmpty())
			{// 判断该用户是否存在某年的任务
				superNodeTree.add(supNode);
			}
		}
		yearAdapter.UpdateTreeNode(superNodeTree);

		mbo_lcore_list.setAdapter(yearAdapter);
		// The new adapter replaces the groups, so sign is reset and the next tap expands a group
		// rather than collapsing one.
		sign = -1;
	}

	/**
	 * 当点击返回键时触发
	 */
	@Override
	public void onBackPressed() {
		int leftMenu = MboMain.mDrawer.getDrawerState();
		// 抽屉状态为0或1时切换菜单，否则弹出退出确认框
		if (leftMenu == 0
				|| leftMenu == 1) {
			MboMain.mDrawer.toggleMenu();
			return;
		}

		// A new dialog view is inflated on each back press. The button listeners read checkDialog
		// when clicked, so they close the dialog assigned below.
		View checkView = getLayoutInflater().inflate(
				R.layout.project_task_exit, null);
		TextView content = (TextView) checkView
				.findViewById(R.id.project_task_exit_content);
		Button yesB = (Button) checkView.findViewById(R.id.project_task_exit_yes);
		Button noB = (Button) checkView.findViewById(R.id.project_task_exit_no);
		noB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkDialog.cancel();
			}
		});
		content.setText("确定要退出月度考核吗?");
		yesB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkDialog.cancel();
				// The dialog is cancelled before finish so it is not left attached to the closing
				// activity.
				finish();
			}
		});
		checkDialog = new CustomDialog(this, checkView);
		checkDialog.show();
	}

	/**
	 * Called by YearAdapter for each row. The map is one of the HashMaps built in analyJson, and
	 * its QT_ID goes to MboDetails under the extra "id" from both the title and the details link.
	 */
	@Override
	public void getMonthView(View view, final Map<String, String> map) {
		((NameTextView) view.findViewById(R.id.mbo_lcore_item_name))
				.setText(map.get("QT_USER_NAME"));// 姓名
		((TextView) view.findViewById(R.id.mbo_lcore_item_project_name))
				.setText(map.get("QT_TITLE"));// 项目名称
		((TextView) view.findViewById(R.id.mbo_lcore_item_weight))
				.setText(map.get("QT_WEIGHT"));// 权重
		((TextView) view.findViewById(R.id.mbo_lcore_item_score1))
				.setText(map.get("QT_CORE"));// 评分
		((TextView) view.findViewById(R.id.mbo_lcore_item_text))
				.setText(map.get("QT_TEXT"));// 完成情况
		// 项目名称绑定超链接
		TextView mbo_lcore_item_project_name = (TextView) view
				.findViewById(R.id.mbo_lcore_item_project_name);
		mbo_lcore_item_project_name
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Lcore.this, MboDetails.class);
						intent.putExtra("id", map.get("QT_ID"));
						startActivity(intent);
					}
				});
		// 查看详情
		((TextView) view.findViewById(R.id.mbo_lcore_item_details))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Lcore.this, MboDetails.class);
						intent.putExtra("id", map.get("QT_ID"));
						startActivity(intent);
					}
				});
	}

	/**
	 * 开启线程，防止界面假死
	 * 
	 */
	private class GetJson extends Thread {
		/**
		 * Passed unchanged to Query.Lcore; onCreate and onRefresh both use "100", "", "1".
		 */
		String pagesize, id, after;
		private String response;
		/**
		 * Each worker makes its own Message and sends it once.
		 */
		private Message message = new Message();// 消息

		public GetJson(String pagesize, String id, String after) {
			this.pagesize = pagesize;
			this.id = id;
			this.after = after;
		}

		public void run() {
			// The worker gets its own looper. It is quit before Looper.loop(), so the thread ends
			// after it posts its result.
			Looper.prepare();

			try {
				// 发出请求
				Query POST = new Query((imApp) getApplication());
				// Any exception leaves response null, which is reported as ERROR below.
				response = POST.Lcore(Lcore.this, pagesize, id, after);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 返回消息,response等于null表示出错！
			if (response == null) {
				message.what = ERROR;
			} else {
				message.obj = response;
				message.what = OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}

	}

	/**
	 * Built as a field while the activity is constructed on the main thread, so it uses the main
	 * looper and handleMessage can touch the views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			switch (msg.what) {
			case LOADING:
				// 等待框
				waitDialog = new WaitDialog(Lcore.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case OK:// 有返回数据
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// Cleared for every reply, successful or not, so pull-to-refresh works again
				// afterwards.
				isOnRefresh = false;
				mbo_lcore_list.stopRefresh();
				try {
					// 拿到返回数据，根据qtRstBoot是否为“1”来判断是否成功，然后提示qtRstMsg信息
					jsonObject = new JSONObject(msg.obj.toString());
					// "1" means success. The message "没有数据" swaps the list for the empty layout,
					// and any other message is shown as a toast.
					if (jsonObject.getString("qtRstBoot").equals("1")) {
						isOnRefresh = false;
						analyJson(msg.obj.toString());
					} else if (jsonObject.getString("qtRstMsg").equals("没有数据")) {
						mbo_lcore_list.setVisibility(View.GONE);
						mbo_lcore_null.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(Lcore.this,
								jsonObject.getString("qtRstMsg"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// This is reached when the reply is not JSON or lacks qtRstBoot or qtRstMsg.
					Toast.makeText(Lcore.this, "服务器异常,请稍后再试..",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ERROR:// 请求失败
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				isOnRefresh = false;
				mbo_lcore_list.stopRefresh();
				Toast.makeText(Lcore.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	public void onRefresh() {// 用于处理刷新问题
		// While a request is running, further pulls are ignored.
		if (!isOnRefresh) {
			isOnRefresh = true;
			// 开启线程获取考核信息
			new GetJson("100", "", "1").start();
		}
	}
}
