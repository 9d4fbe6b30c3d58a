/*
 * Base class for the embedded tab pages. Back pressed once shows a one-second toast. Back pressed
 * again while that toast is live empties four local cache tables and finishes. MainTabActivity
 * forwards its activity results to the current page through handlerActivityResult.
 */
package com.qt.qtmc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.qt.qtmc.db.DBHelper;

public abstract class MyTabActivity extends Activity {
	private final int BACK = 0;
	private final int CANCEL = 1;
	private Toast toast;

	// 提示显示期间再次按返回时清空缓存表并退出
	@Override
	public void onBackPressed() {
		// A non-null toast means the previous press was less than about 1000 ms ago.
		if (toast != null) {
			DBHelper dbHelper = new DBHelper(this);
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			String sql1 = "delete from myproject";
			String sql2 = "delete from myattention";
			String sql3 = "delete from mytask";
			String sql4 = "delete from total";
			sd.execSQL(sql1);
			sd.execSQL(sql2);
			sd.execSQL(sql3);
			sd.execSQL(sql4);
			sd.close();
			finish();

		} else {
			toast = Toast.makeText(this, "再点一次退出", 1000);
			toast.show();
			// After 1000 ms the handler nulls the toast, which ends the window for the second
			// press.
			myHandler.sendEmptyMessageDelayed(CANCEL, 1000);
		}
	}

	Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			toast.cancel();
			toast = null;
		}
	};

	public abstract void handlerActivityResult(int requestCode, int resultCode,
			Intent data);

	/**
	 * Click listener that only cancels the dialog it was built with.
	 */
	class MyClick implements View.OnClickListener {
		private Dialog dialog;

		public MyClick(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.cancel();
		}
	}
}
