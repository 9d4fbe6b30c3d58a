/*
 * Shows a paged wall of stories for the id passed in the launching Intent and lets the user post a
 * new story with an optional image. Network work runs on worker threads (GetStory, GetNewStory,
 * Upload, AddStory), which report back by sending Message codes to the main-thread handler. The
 * handler parses the JSON, updates story_arraylist and refreshes the adapter. The threads and the
 * handler share page, flag, FileName, uploads and waitDialog. A post with an image runs Upload,
 * then UPLOAD_SUCESS starts AddStory(2), then SUBMIT_SUCCESS starts GetNewStory, and NEW_STORY
 * puts the result at the top.
 */
package com.qt.qtmc.myattention;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.encryp.RSA;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;
import com.qt.qtmc.share.UpLoad;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryWall extends Activity {
	/**
	 * Message codes read by the handler's switch; onCreate sends LOADING as the literal 1, so
	 * these values must stay as they are.
	 */
	private static final int ERROR = 0;
	private static final int LOADING = 1;
	private static final int LIST_SUCCESS = 2;
	private static final int SUBMIT_SUCCESS = 3;
	private static final int UPLOAD_SUCESS = 4;
	private static final int NEW_STORY = 5;

	private EditText story_wall_content;
	private Button story_wall_return;
	private Button story_wall_select_image;
	private Button story_wall_submit;
	private ImageView story_image;
	private Uri uri;
	private File small;
	private MyScrollView story_wall_scroll;
	private LinearLayout story_wall_scroll_layout;
	private WaitDialog waitDialog;
	private String id;
	private MyListView story_wall_list;
	private StoryAdapter story_adapter;
	private ArrayList<HashMap<String, String>> story_arraylist;

	private View story_footview;
	/**
	 * Filled from the list response's "page_count" and "total" fields and used to decide when
	 * paging stops.
	 */
	private int page_count;
	/**
	 * Offset sent as the page argument to liststory. It grows by 5 for each successful page load
	 * and by 1 for each new story put at the top, so later pages are not shifted by local inserts.
	 */
	private int page = 0;
	private int max_count;
	private String content;
	private String FileName;
	private imApp app;
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/qtmc");
	/**
	 * Gate for scroll-triggered loading: set false when a GetStory starts, true again on ERROR or
	 * on a list response, and left false once page reaches max_count.
	 */
	private boolean flag = true;
	/**
	 * Server-side file name returned by the image upload, sent with the story by AddStory(2).
	 */
	private String uploads = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_wall);
		app = (imApp) getApplication();
		init();

		id = getIntent().getStringExtra("id");

		// Queued before the thread starts, so the wait dialog exists before the LIST_SUCCESS or
		// ERROR message that dismisses it.
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
		new GetStory().start();
	}

	/**
	 * Created on the main thread, so every case runs on the UI thread and may touch views. The
	 * worker threads only send messages to it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR:
				if (null != waitDialog && waitDialog.isShowing())
					waitDialog.dismiss();
				flag = true;
				Toast.makeText(StoryWall.this, "错误", Toast.LENGTH_LONG).show();
				break;
			case LOADING:
				waitDialog = new WaitDialog(StoryWall.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case LIST_SUCCESS:
				if (null != waitDialog && waitDialog.isShowing())
					waitDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					int reqResult = jsonObject.getInt("reqResult");
					// A reqResult of 1 means success; any other value shows the server's
					// errorReason text.
					if (reqResult == 1) {
						JSONArray arrJsonArray = jsonObject
								.optJSONArray("list");
						if (arrJsonArray != null) {
							// Matches the page size "5" that GetStory requests, so the next
							// request starts after the rows already shown.
							page += 5;
							flag = true;
							storylist((String) msg.obj);
						}

					} else {
						String message = jsonObject.getString("errorReason");
						Toast.makeText(StoryWall.this, message,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(StoryWall.this, "服务器返回错误!",
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				break;
			case SUBMIT_SUCCESS:
				if (null != waitDialog && waitDialog.isShowing())
					waitDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					int reqResult = jsonObject.getInt("reqResult");
					if (reqResult == 1) {
						Toast.makeText(StoryWall.this, "发故事成功!",
								Toast.LENGTH_LONG).show();
						// After a successful post, the preview, the chosen file and the text are
						// cleared, then only the newest story is fetched instead of reloading the
						// list.
						story_image.setImageBitmap(null);
						FileName = null;
						story_wall_content.setText("");
						waitDialog = new WaitDialog(StoryWall.this, "正在刷新,请稍后...");
						waitDialog.show();
						new GetNewStory().start();
					} else {
						String message = jsonObject.getString("errorReason");
						Toast.makeText(StoryWall.this, message,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(StoryWall.this, "服务器返回错误!",
							Toast.LENGTH_LONG).show();
					Log.v("服务器返回值:", (String) msg.obj);
					e.printStackTrace();
				}
				break;
			case UPLOAD_SUCESS:
				// On success the wait dialog stays open because AddStory carries on the same post;
				// SUBMIT_SUCCESS or ERROR dismisses it later.
				String string = (String) msg.obj;
				try {
					JSONObject jsonObject = new JSONObject(string);
					int reqResult = jsonObject.getInt("reqResult");
					if (reqResult == 1) {
						uploads = jsonObject.getString("filename");
						Log.v("filename", uploads);
						new AddStory(2).start();
					} else {
						if (null != waitDialog && waitDialog.isShowing())
							waitDialog.dismiss();
						Toast.makeText(StoryWall.this, "上传图片返回错误!",
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(StoryWall.this, "服务器错误!", Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}
				break;
			case NEW_STORY:
				if (null != waitDialog && waitDialog.isShowing())
					waitDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					int reqResult = jsonObject.getInt("reqResult");
					if (reqResult == 1) {
						JSONArray arrJsonArray = jsonObject
								.optJSONArray("list");
						if (arrJsonArray != null) {
							for (int i = 0; i < arrJsonArray.length(); i++) {
								JSONObject jsonObject2 = arrJsonArray
										.optJSONObject(i);
								HashMap<String, String> story = new HashMap<String, String>();
								story.put("QT_NAME",
										jsonObject2.getString("QT_NAME"));
								story.put("QT_CREATE_AT",
										jsonObject2.getString("QT_CREATE_AT"));
								story.put("QT_CONTENT",
										jsonObject2.getString("QT_CONTENT"));
								JSONArray jsonArray = jsonObject2
										.optJSONArray("QT_FILE");
								if (jsonArray != null) {
									for (int j = 0; j < jsonArray.length(); j++) {
										JSONObject jsonObject3 = jsonArray
												.optJSONObject(j);

										// Each attached file gets keys made of the field name plus
										// its index: the first file gives QT_PATH10 and QT_PATH20,
										// the second QT_PATH11 and QT_PATH21.
										story.put(
												"QT_PATH1" + j,
												jsonObject3.getString("QT_PATH1"));
										story.put(
												"QT_PATH2" + j,
												jsonObject3.getString("QT_PATH2"));

									}
								}
								// Each fetched story is inserted at position 0 so the newest story
								// shows first.
								story_arraylist.add(0, story);
							}
							// One row added at the head moves every later server row down by one,
							// so the offset moves with it.
							page++;
							story_adapter.notifyDataSetChanged();
						}

					} else {
						String message = jsonObject.getString("errorReason");
						Toast.makeText(StoryWall.this, message,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(StoryWall.this, "服务器返回错误!",
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Appends one page of stories from the raw response. It is called only from LIST_SUCCESS after
	 * "list" has been checked to exist.
	 */
	private void storylist(String str) {

		try {
			JSONObject jsonObject = new JSONObject(str);
			page_count = jsonObject.getInt("page_count");
			max_count = jsonObject.getInt("total");
			JSONArray arrJsonArray = jsonObject.optJSONArray("list");
			for (int i = 0; i < arrJsonArray.length(); i++) {
				JSONObject jsonObject2 = arrJsonArray.optJSONObject(i);
				HashMap<String, String> story = new HashMap<String, String>();
				story.put("QT_NAME", jsonObject2.getString("QT_NAME"));
				story.put("QT_CREATE_AT", jsonObject2.getString("QT_CREATE_AT"));
				story.put("QT_CONTENT", jsonObject2.getString("QT_CONTENT"));
				JSONArray jsonArray = jsonObject2.optJSONArray("QT_FILE");
				if (jsonArray != null) {
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject jsonObject3 = jsonArray.optJSONObject(j);
						story.put("QT_PATH1" + j,
								jsonObject3.getString("QT_PATH1"));
						story.put("QT_PATH2" + j,
								jsonObject3.getString("QT_PATH2"));

					}
				}
				story_arraylist.add(story);
			}
			// page has already been advanced before this runs. With total 12, loads leave page at
			// 5, 10 and then 15; at 15 the footer is removed and flag stays false, so scrolling
			// stops fetching.
			if (page_count > 1) {
				story_footview.setVisibility(View.VISIBLE);
				if (page >= max_count) {
					flag = false;
					story_wall_list.removeFooterView(story_footview);
					story_adapter.notifyDataSetChanged();
					Toast.makeText(StoryWall.this, "已经全部加载完毕!",
							Toast.LENGTH_LONG).show();
				}
			}
			story_adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			story_adapter.notifyDataSetChanged();
			Toast.makeText(StoryWall.this, "服务器返回错误!",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Binds the views and gives each button an OnClick with its own action number. The footer is
	 * added before setAdapter, which older ListView versions require.
	 */
	private void init() {

		story_wall_scroll = (MyScrollView) findViewById(R.id.story_wall_scroll);
		story_wall_scroll_layout = (LinearLayout) findViewById(R.id.story_wall_scroll_layout);
		story_wall_return = (Button) findViewById(R.id.story_wall_return);
		story_image = (ImageView) findViewById(R.id.story_image);
		story_wall_content = (EditText) findViewById(R.id.story_wall_content);
		story_wall_select_image = (Button) findViewById(R.id.story_wall_select_image);
		story_wall_submit = (Button) findViewById(R.id.story_wall_submit);
		story_footview = getLayoutInflater().inflate(
				R.layout.myattention_more_date, null);

		story_wall_scroll.setScrollListener(new scrollviewlistener());
		story_wall_return.setOnClickListener(new OnClick(0));
		story_wall_select_image.setOnClickListener(new OnClick(1));
		story_wall_submit.setOnClickListener(new OnClick(2));
		story_image.setOnClickListener(new OnClick(3));
		story_wall_list = (MyListView) findViewById(R.id.story_wall_list);
		story_arraylist = new ArrayList<HashMap<String, String>>();
		story_adapter = new StoryAdapter(StoryWall.this, (Activity) StoryWall.this,
				story_arraylist, story_wall_list);
		story_wall_list.addFooterView(story_footview);
		story_wall_list.setAdapter(story_adapter);
	}

	/**
	 * Turns a content Uri into a file path through the MediaStore DATA column. managedQuery ties
	 * the cursor to this activity's lifecycle.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 2001 is the SelectImage request. Its result carries the small and big file names and
		// "from", which tells how the image was obtained.
		if (requestCode == 2001) {
			if (data != null && data.getData() != null) {
				String smallname = data.getStringExtra("smallname");
				String bigname = data.getStringExtra("bigname");
				String from = data.getStringExtra("from");
				uri = data.getData();
				// A gallery image gets its path from the media store; a camera image is found
				// under PHOTO_DIR by its big name.
				if (from.equals("local")) {
					FileName = getPath(uri);

				} else if (from.equals("camera")) {
					FileName = PHOTO_DIR + "/" + data.getStringExtra("bigname");
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
				Log.v("传过来的小图名称", smallname);
				Log.v("传过来的大图名称", bigname);
				// The preview is always decoded from the small file in PHOTO_DIR. If reading
				// fails, bitmap stays null and the preview is cleared.
				small = new File(PHOTO_DIR, smallname);
				Bitmap bitmap = null;
				try {
					FileInputStream fis = new FileInputStream(
							small.getAbsolutePath());
					try {
						bitmap = BitmapFactory.decodeStream(fis);
					} finally {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				story_image.setAdjustViewBounds(true);
				story_image.setImageBitmap(bitmap);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == 4253) {
			if (data != null && data.getStringExtra("state").equals("delete")) {
				story_image.setImageBitmap(null);
				FileName = null;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Posts the story: i == 1 sends text only and i == 2 also sends the uploaded file name. A null
	 * reply becomes ERROR, otherwise SUBMIT_SUCCESS with the reply.
	 */
	private class AddStory extends Thread {

		String string;
		Message message = new Message();
		int i;

		public AddStory(int i) {
			this.i = i;
		}

		@Override
		public void run() {
			if (i == 1) {
				string = new Query((imApp) getApplication()).addstory(
						StoryWall.this, id, content);
			} else if (i == 2) {
				string = new Query((imApp) getApplication()).addstory(
						StoryWall.this, id, content, uploads);
			}
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = SUBMIT_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}

	}

	/**
	 * Uploads the file at FileName to a URL whose query carries the user's code, name, password
	 * and field name, each run through RSA.encrypt2Hex. An exception leaves string null, so a null
	 * or empty reply becomes ERROR.
	 */
	private class Upload extends Thread {

		String string;
		Message message = new Message();

		@Override
		public void run() {

			try {
				String url = "http://upload.example/waps/Share/uploadimage?usercode="
						+ RSA.encrypt2Hex(StoryWall.this, app.getUserCode())
						+ "&username="
						+ RSA.encrypt2Hex(StoryWall.this, app.getUserName())
						+ "&password="
						+ RSA.encrypt2Hex(StoryWall.this, app.getPassword())
						+ "&filename="
						+ RSA.encrypt2Hex(StoryWall.this, "uploadedfile");

				UpLoad up = new UpLoad();
				string = up.uploadFile(url, FileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null || "".equals(string)) {
				message.what = ERROR;
			} else {
				message.what = UPLOAD_SUCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Requests five stories starting at the current page offset. The reply goes into obj even on
	 * ERROR.
	 */
	private class GetStory extends Thread {
		String string;
		Message message = new Message();

		@Override
		public void run() {
			string = new Query((imApp) getApplication()).liststory(
					StoryWall.this, id, "5", page + "");
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = LIST_SUCCESS;
			}
			message.obj = string;
			handler.sendMessage(message);
		}

	}

	/**
	 * Requests one story at offset 0, the newest, after a successful post.
	 */
	private class GetNewStory extends Thread {
		String string;
		Message message = new Message();

		@Override
		public void run() {
			string = new Query((imApp) getApplication()).liststory(
					StoryWall.this, id, "1", "0");
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = NEW_STORY;
			}
			message.obj = string;
			handler.sendMessage(message);
		}

	}

	/**
	 * Loads the next page when the view is scrolled to the bottom. With content 2000 px high, a
	 * view 800 px high and scrollY 1200, 2000 <= 1200 + 800 holds, so a load starts.
	 */
	private class scrollviewlistener implements ScrollViewListener {
		@Override
		public void onScrollChanged(MyScrollView scrollView, int x, int y,
				int oldx, int oldy) {
			if (flag
					&& story_wall_scroll_layout.getMeasuredHeight() <= story_wall_scroll
							.getScrollY() + story_wall_scroll.getHeight()) {
				// Together with flag, this stops further requests once the offset passes the
				// server total.
				if (page < max_count + 1) {
					story_footview.setVisibility(View.VISIBLE);
					new GetStory().start();
					flag = false;
				}

			}
		}
	}

	/**
	 * One listener class for four views; i picks the action: 0 closes, 1 picks an image, 2
	 * submits, 3 opens the chosen image.
	 */
	private class OnClick implements View.OnClickListener {
		private int i;

		public OnClick(int i) {
			this.i = i;

		}

		@Override
		public void onClick(View v) {
			switch (i) {
			case 0:
				finish();
				break;
			case 1:
				Intent selectImage = new Intent(StoryWall.this,
						SelectImage.class);
				startActivityForResult(selectImage, 2001);
				break;
			case 2:
				// Stored in a field because the AddStory thread reads content later.
				content = story_wall_content.getText().toString().trim();
				if ("".equals(content) || content == null) {
					Toast.makeText(StoryWall.this, "请输入故事内容!",
							Toast.LENGTH_LONG).show();
				} else {
					waitDialog = new WaitDialog(StoryWall.this, "正在发布，请稍后...");
					waitDialog.show();

					// Without a chosen image the story is posted at once; otherwise the image is
					// uploaded first, and the post follows in the UPLOAD_SUCESS case.
					if (FileName == null) {
						new AddStory(1).start();
					} else {
						new Upload().start();
					}
				}
				break;
			case 3:
				Intent intent = new Intent(StoryWall.this, ShowImage.class);
				// Hands the chosen image's Uri to ShowImage, which can send back a "delete" state
				// under request 4253.
				intent.setData(uri);
				startActivityForResult(intent, 4253);
				break;
			default:
				break;
			}
		}

	}
}
