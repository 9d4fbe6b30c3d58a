/*
 * Shows the help layout. Back either toggles the shared MboMain drawer, in drawer states 0 or 1,
 * or opens a confirmation dialog. Its yes button cancels the dialog and finishes the activity, and
 * its no button only cancels the dialog.
 */
package com.qt.qtmc.mbo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.mydialog.CustomDialog;

public class Mhelp extends Activity{
	private Dialog checkDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_mhelp);
	}
	
	@Override
	public void onBackPressed() {
		if(MboMain.mDrawer.getDrawerState()==0||MboMain.mDrawer.getDrawerState()==1){
			MboMain.mDrawer.toggleMenu();
		}else{
			View checkView=getLayoutInflater().inflate(R.layout.project_task_exit, null);
			TextView content=(TextView)checkView.findViewById(R.id.project_task_exit_content);
			Button yesB=(Button)checkView.findViewById(R.id.project_task_exit_yes);
			Button noB=(Button)checkView.findViewById(R.id.project_task_exit_no);
			noB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					checkDialog.cancel();
				}
			});
			content.setText("确定要退出月度考核吗?");
			yesB.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					checkDialog.cancel();
					finish();
				}
			});
			// Assigned before show, so the listeners set up above read a non-null dialog when
			// clicked.
			checkDialog=new CustomDialog(Mhelp.this, checkView);
			checkDialog.show();
		}
	}
}
