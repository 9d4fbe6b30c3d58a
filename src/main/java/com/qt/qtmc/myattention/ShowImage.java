/*
 * Displays an image named by the launching intent's data URI, decoded at full size. The return
 * button finishes at once, and the delete button finishes only after a yes in a confirmation
 * dialog. Both finish with result code 4253 and a "state" extra of "return" or "delete". This
 * activity removes no file itself; it only reports the choice to its caller.
 */
package com.qt.qtmc.myattention;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.mydialog.CustomDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 显示该图片
 */
public class ShowImage extends Activity implements OnClickListener {

	private Button show_image_return;
	private Button show_image_delete;
	private ImageView show_image_image;
	private String path;
	private Dialog checkDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.show_image);
		Intent intent = this.getIntent();
		Uri uri = intent.getData();
		Log.v("URI", uri.toString());
		if (uri.toString().indexOf("file") >= 0) {
			path = uri.toString().substring(8);
		} else {
			path = getPath(uri);
		}
		show_image_image = (ImageView) findViewById(R.id.show_image_image);
		show_image_return = (Button) findViewById(R.id.show_image_return);
		show_image_delete = (Button) findViewById(R.id.show_image_delete);
		show_image_return.setOnClickListener(this);
		show_image_delete.setOnClickListener(this);
		File file = new File(path);
		// Stays null if the file cannot be opened, so the view then shows no image.
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(file.getAbsolutePath());
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		show_image_image.setAdjustViewBounds(true);
		show_image_image.setImageBitmap(bitmap);
	}

	/**
	 * Expects the query to return at least one row, and reads the DATA column of the first row.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_image_delete:
			LayoutInflater inflater = getLayoutInflater();
			// Reuses the project_task_exit confirmation layout with its own question text.
			View checkView = inflater.inflate(R.layout.project_task_exit, null);
			TextView tv = (TextView) checkView
					.findViewById(R.id.project_task_exit_content);
			tv.setText("确定要删除该图片吗?");
			Button yesB = (Button) checkView
					.findViewById(R.id.project_task_exit_yes);
			Button noB = (Button) checkView
					.findViewById(R.id.project_task_exit_no);
			noB.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					checkDialog.cancel();
				}
			});
			yesB.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Clears the image before reporting "delete" and finishing.
					show_image_image.setImageBitmap(null);
					checkDialog.cancel();
					Intent intent = getIntent();
					intent.putExtra("state", "delete");
					ShowImage.this.setResult(4253, intent);
					ShowImage.this.finish();
				}
			});
			// Stored in a field so the yes and no listeners created above can cancel it.
			checkDialog = new CustomDialog(this, checkView);
			checkDialog.show();
			break;
		case R.id.show_image_return:
			// Reports "return" with the same result code as delete; only the "state" extra tells
			// the two apart.
			Intent intent = this.getIntent();
			intent.putExtra("state", "return");
			this.setResult(4253, intent);
			this.finish();
			break;
		default:
			break;
		}
	}

}
