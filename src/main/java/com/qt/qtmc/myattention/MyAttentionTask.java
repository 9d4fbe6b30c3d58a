/*
 * Shows a task detail screen whose name and cycle come from the launching intent's taskname and
 * tasktime extras. Its two lists are filled from rows built in code: five identical rows in the
 * dynamic list and three in the evolve list. Pressing submit appends the typed text as a new
 * evolve row with a fixed time and refreshes that adapter. Nothing is sent to a server or stored,
 * so added rows last only as long as this activity instance.
 */
package com.qt.qtmc.myattention;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.qt.qtmc.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyAttentionTask extends Activity {

	private TextView taskname,tasktime;
	private ListView mytask_dynamic_list,mytask_evolve_list;
	private EditText edit_evolve_content;
	private Button submit_evolve_content;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mytask_content);
		Intent intent=getIntent();
		
		taskname=(TextView) findViewById(R.id.taskname2);
		// getStringExtra returns null when the extra is absent, and setText then shows empty text.
		taskname.setText(intent.getStringExtra("taskname"));
		
		tasktime=(TextView) findViewById(R.id.taskcycle2);
		tasktime.setText(intent.getStringExtra("tasktime"));
		/********************************任务动态部分*****************************************/
		mytask_dynamic_list=(ListView) findViewById(R.id.mytask_dynamic_list);
		//fake data
		ArrayList<HashMap<String, String>> arrayList=new ArrayList<HashMap<String,String>>();
		for(int i=0;i<5;i++)
		{
			HashMap<String, String> hashMap=new HashMap<String, String>();
			hashMap.put("name", "张三");
			hashMap.put("content", "内容111");
			hashMap.put("time", "2013-05-16 09:15:30");
			arrayList.add(hashMap);
		}
		// The keys name, content and time map by position onto the three views of
		// dynamic_list_item.
		SimpleAdapter simpleAdapter=new SimpleAdapter(this, arrayList, R.layout.dynamic_list_item, new String[]{"name","content","time"}, 
				new int[]{R.id.dynamic_name,R.id.dynamic_content,R.id.dynamic_time});
		mytask_dynamic_list.setAdapter(simpleAdapter);
		
		/********************************任务流程部分*****************************************/
		mytask_evolve_list=(ListView) findViewById(R.id.mytask_evolve_list);
		//fake data
				final ArrayList<HashMap<String, String>> arrayList2=new ArrayList<HashMap<String,String>>();
				for(int i=0;i<3;i++)
				{
					HashMap<String, String> hashMap=new HashMap<String, String>();
					hashMap.put("name", "张三: ");
					hashMap.put("content", "内容111");
					hashMap.put("time", "2013-05-16 10:15:30");
					arrayList2.add(hashMap);
				}
				final SimpleAdapter simpleAdapter2=new SimpleAdapter(this, arrayList2, R.layout.evolve_list_item, new String[]{"name","content","time"},
						new int[]{R.id.evolve_name,R.id.evolve_content,R.id.evolve_time});
				mytask_evolve_list.setAdapter(simpleAdapter2);
				edit_evolve_content=(EditText) findViewById(R.id.edit_task_evolve_content);
				submit_evolve_content=(Button) findViewById(R.id.submit_task_evolve_content);
				submit_evolve_content.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The edit box is not cleared, so pressing again adds another row with the
						// same text, and an empty box adds a row with empty content.
						HashMap<String, String> hashMap=new HashMap<String, String>();
						hashMap.put("name", "张三: ");
						hashMap.put("content", edit_evolve_content.getText().toString());
						hashMap.put("time", "2013-05-17 09:00:00");
						arrayList2.add(hashMap);
						simpleAdapter2.notifyDataSetChanged();
					}
				});
	}

}
