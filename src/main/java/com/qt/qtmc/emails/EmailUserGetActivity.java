/*
 * Base activity for email screens. Once attached to a window, it checks whether the application
 * holds an email account. With an account it builds an EmailApi and calls hasEmailToWork for
 * subclasses; without one it either finishes when no user code is set or opens EmailRegActivity
 * and resumes in onActivityResult. startWork runs a CallBack's doWork on an AsyncTask background
 * thread and passes the result to doWorkResult on the UI thread, showing a WaitDialog with
 * dlgMessage unless the task is silent.
 */
package com.qt.qtmc.emails;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.qt.qtmc.common.bean.MyActivity;
import com.qt.qtmc.common.bean.MyTran;
import com.qt.qtmc.emails.bean.EmailAccout;
import com.qt.qtmc.emails.bean.EmailApi;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

public class EmailUserGetActivity extends MyActivity {

	protected String dlgtitle = "正在获取";
	protected String dlgMessage = "正在获取";
	protected WaitDialog dialog;
	protected EmailApi emailApi;
    
    /**
     * Returns true only when an account exists; in both false branches emailApi stays unset, so
     * callers must not go on to use it.
     */
    public boolean hasEmail(){
    	EmailAccout accout = getAccout();
		boolean result = false;
		if(accout == null){
			imApp app = (imApp) this.getApplication();
			String userCode = app.getUserCode();
			if(userCode == null || "".equals(userCode.trim())){
				Toast.makeText(self(), "用户未登录！", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				// The request code 0x400001 must match the case handled in onActivityResult, or
				// the registration outcome is passed to the superclass instead.
				this.startActivityForResult(new Intent(this, EmailRegActivity.class), 0x400001);
			}
		}else{
			emailApi = new EmailApi(this, accout);
			result = true;
		}
		return result;
	}

    protected void hasEmailToWork() {}
    
	protected EmailAccout getAccout() {
		imApp app = (imApp) this.getApplication();
		EmailAccout accout = app.getAccout();
		return accout;
	}
	public void setDialogMessage(String title, String message){
		dlgtitle = title;
		dlgMessage = message;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Subclass work starts here only when an account already exists; otherwise it starts later
		// from onActivityResult after a successful registration.
		if(hasEmail()) {
			hasEmailToWork();
		}
	}

	@Override
	public void getMessage(MyTran msg) {}

    public <T> T loadView(int layout){
        return (T)LayoutInflater.from(this).inflate(layout, null);
    }
    
    public <Param, Result> void startWork(boolean islient, 
	    	CallBack<Param, Result> callBack, Param... params){
		// Passing islient as true skips the wait dialog; params are handed unchanged to doWork.
		new GetAsyncTask<Param, Result>(islient, callBack).execute(params);
    }
    public interface CallBack<Param, Result>{
		public Result doWork(Param... params) throws Exception;
		public void doWorkResult(Result result);
    }
    public class GetAsyncTask<Param, Result> extends AsyncTask<Param, Object, Result>{
    	private boolean islient = false;
		protected CallBack<Param, Result> callBack;
		private WaitDialog taskDialog;
    	public GetAsyncTask(boolean islien, CallBack<Param, Result> callback) {
    		this.islient = islien; 
    		this.callBack = callback;
    	}
    	@Override
		protected void onPreExecute() {
    		if(!islient){
    			// The dialog is also stored in the shared dialog field, while taskDialog keeps
    			// this task's own dialog so onPostExecute closes the right one even if a later
    			// task has replaced dialog.
    			dialog = taskDialog = new WaitDialog(self(), dlgMessage);
        		
        		dialog.setCancelable(true);
        		dialog.setCanceledOnTouchOutside(false);
        		
        		dialog.show();
    		}
		}
		@Override
		protected Result doInBackground(Param... params) {
		    // Any exception is logged under dlgMessage and swallowed, so doWorkResult receives
		    // null on failure and must handle it.
		    Result rs = null;
            try {
                rs = callBack.doWork(params);
            } catch (Exception e) {
            	Log.e("email", dlgMessage, e);
			}
		    return rs;
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			// Only the first progress value is shown, as a long toast.
			Toast.makeText(self(), values[0].toString(), Toast.LENGTH_LONG).show();
		}
		@Override
		protected void onPostExecute(Result result) {
			try {
				callBack.doWorkResult(result);
			} catch (Exception e) {
				Log.e("email", "处理执行结果", e);
			}
			// The dialog is closed after the callback runs, even when the callback threw.
			if(!islient){
				try {
					taskDialog.cancel();
				} catch (Exception e) {
					Log.e("email", "关闭", e);
				}
			}
		}
    }
    public EmailUserGetActivity self(){
    	return this;
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0x400001:
			// the registration screen reports its outcome with these resource ids as result codes
			switch (resultCode) {
			// A yes result builds EmailApi from the newly stored account and runs subclass work;
			// result codes other than yes and no are ignored.
			case android.R.string.yes:
				emailApi = new EmailApi(this, getAccout());
				hasEmailToWork();
				break;
			case android.R.string.no:
				Toast.makeText(self(), "邮箱登录失败", Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
