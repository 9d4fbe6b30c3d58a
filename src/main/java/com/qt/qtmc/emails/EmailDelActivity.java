package com.qt.qtmc.emails;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import javax.mail.Flags;

public class EmailDelActivity extends EmailUserGetActivity implements EmailUserGetActivity.CallBack<Object, Object>{
	public static final String EXTRA_BOXNAME = "emailbox";
	public static final String EXTRA_ID = "delete";
	public static final String EXTRA_ACTION = "action";
	public static final String ACTION_SEEN = "SEEN";
	public static final String ACTION_DEL = "DELETE";
	protected int[] ids;
	protected String emailbox;
	protected String action;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A full-screen transparent view, so the activity shows nothing of its own besides the
		// dialog and toast.
		TextView textView = new TextView(this);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		textView.setBackgroundResource(android.R.color.transparent);
		setContentView(textView);
		emailbox = getIntent().getStringExtra(EXTRA_BOXNAME);
		ids = getIntent().getIntArrayExtra(EXTRA_ID);
		action = getIntent().getStringExtra(EXTRA_ACTION);
	}

	@Override
	protected void hasEmailToWork() {
    	setDialogMessage("提示", ACTION_SEEN.equals(action)?"正在标记邮件为已读！":"正在删除邮件！");
    	startWork(false, this);
	}

	@Override
	public Object doWork(Object... params) throws Exception {
		// Any other action yields false and is reported as a failure.
		return ACTION_DEL.equals(action)?emailApi.delete(emailbox, ids):
				ACTION_SEEN.equals(action)?emailApi.bats(emailbox, ids, Flags.Flag.SEEN):
				false;
	}

	@Override
	public void doWorkResult(Object result) {
		// result must be a Boolean, since a null would throw when unboxed.
		if((Boolean)result){
			Toast.makeText(this, "成功!", Toast.LENGTH_SHORT).show();
			// The result codes are string resource ids, so callers compare against
			// android.R.string.ok and android.R.string.no.
			setResult(android.R.string.ok);
		}else{
			Toast.makeText(this, "失败！", Toast.LENGTH_SHORT).show();
			setResult(android.R.string.no);
		}
		finish();
	}
}
