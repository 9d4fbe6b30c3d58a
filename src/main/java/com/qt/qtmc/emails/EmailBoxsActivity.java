package com.qt.qtmc.emails;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.emails.bean.EFolder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class EmailBoxsActivity extends EmailUserGetActivity implements View.OnClickListener ,
	EmailUserGetActivity.CallBack<String, Object>{
	@ViewInject(id=R.id.email_inbox)
	ViewGroup inbox;
	@ViewInject(id=R.id.email_draft)
	ViewGroup draft;
	@ViewInject(id=R.id.email_send)
	ViewGroup send;
	@ViewInject(id=R.id.email_trash)
	ViewGroup trash;
	@ViewInject(id=R.id.email_trashemail)
	ViewGroup trashemail;
	@ViewInject(id=R.id.email_virus)
	ViewGroup virus;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_emailboxs_grid);
	}
	@Override
	public void hasEmailToWork() {
		// Listeners are set before the folder list arrives, so an early click falls back to the
		// box's label text.
		inbox.setOnClickListener(this);
		draft.setOnClickListener(this);
		send.setOnClickListener(this);
		trash.setOnClickListener(this);
		trashemail.setOnClickListener(this);
		virus.setOnClickListener(this);

    	setDialogMessage("正在获取", "获取邮件文件夹!");
    	// doWork ignores its params, so an empty array is enough.
    	startWork(false, EmailBoxsActivity.this, new String[0]);
	}
	@Override
	public Object doWork(String... params) throws Exception {
		return emailApi.folder();
	}
	@Override
	public void doWorkResult(Object result) {
		// A null result leaves every box untagged, so clicks pass the label text instead.
		if(result != null){
			List<Map<String, String>> list = (List<Map<String, String>>)result;
			Iterator<Map<String, String>> it = list.iterator();
			while(it.hasNext()){
				Map<String, String> re = it.next();
				// The tag keeps the server folder name, and onClick prefers it over the label.
				String tag = re.get("folderName");
				String count = re.get("folderUnseedCount");
				EFolder.Name name = EFolder.get(tag);
				switch(name){
				case INBOX:
					inbox.setTag(tag);
					// count must parse as an integer, and the unread badge appears only for a
					// non-zero inbox count.
					if(Integer.parseInt(count) != 0){
						TextView textView = (TextView)inbox.findViewById(R.id.noread);
						textView.setText(count);
						textView.setVisibility(View.VISIBLE);
					}
					break;
				case Sent:
					send.setTag(tag);
					break;
				case Draft:
					draft.setTag(tag);
					break;
				case Trash:
					trash.setTag(tag);
					break;
				// trashemail and virus are never tagged here and always open by their label text.
				default:
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		String boxname ;
		if(v.getTag() != null){
			boxname = v.getTag().toString();
		}else{
			TextView textView = (TextView)v.findViewById(R.id.boxname);
			boxname = textView.getText().toString();
		}
		Intent intent = new Intent(this, EmailListActivity.class);
		intent.putExtra("folderName", boxname);
		startActivity(intent);
	}
}
