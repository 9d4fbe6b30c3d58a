/*
 * Binds story maps to wall rows, each showing name, content and time plus up to three thumbnails.
 * A thumbnail appears only when its QT_PATH2x key is present. It starts with a loading placeholder
 * and is tagged with its URL. It is then requested from one ImageDownloader, created when first
 * needed, whose callback finds the view in MyListView by that tag. Tapping a thumbnail opens
 * ShowImage2 with the matching QT_PATH1x URL.
 */
package com.qt.qtmc.myattention;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.common.NameTextView;

import java.util.ArrayList;
import java.util.HashMap;

class StoryAdapter extends BaseAdapter {

	/**
	 * The caller's list is kept by reference, so its changes show once the adapter is notified.
	 */
	private ArrayList<HashMap<String, String>> story_arraylist;
	private Context context;

	private MyListView myListView;
	private Activity activity;
	private ImageDownloader imageDownloader;

	public StoryAdapter(Context context, Activity activity,
			ArrayList<HashMap<String, String>> arrayList, MyListView listView) {
		this.context = context;
		story_arraylist = arrayList;
		myListView = listView;
		this.activity = activity;
	}

	public int getCount() {
		return story_arraylist.size();
	}

	@Override
	public Object getItem(int position) {
		return story_arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, so image views keep the layout's default visibility unless
		// their path key is present.
		convertView = LayoutInflater.from(activity).inflate(
				R.layout.story_wall_item, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (NameTextView) convertView
				.findViewById(R.id.story_wall_item_name);
		holder.content = (TextView) convertView
				.findViewById(R.id.story_wall_item_content);
		holder.time = (TextView) convertView
				.findViewById(R.id.story_wall_item_time);
		holder.image1 = (ImageView) convertView
				.findViewById(R.id.story_wall_item_image1);
		holder.image2 = (ImageView) convertView
				.findViewById(R.id.story_wall_item_image2);
		holder.image3 = (ImageView) convertView
				.findViewById(R.id.story_wall_item_image3);

		convertView.setTag(holder);

		final HashMap<String, String> hashMap = story_arraylist.get(position);
		// These three keys must be present. A missing one makes get return null and toString
		// throw.
		holder.name.setText(hashMap.get("QT_NAME").toString());
		holder.content.setText(hashMap.get("QT_CONTENT").toString());
		holder.time.setText(hashMap.get("QT_CREATE_AT").toString());
		if (hashMap.get("QT_PATH20") != null) {
			holder.image1.setImageResource(R.drawable.img_loading);
			holder.image1.setVisibility(View.VISIBLE);
			String c_url = hashMap.get("QT_PATH20").toString();
			// The URL tag is how the download callback later finds this view, even if the list has
			// redrawn since the request.
			holder.image1.setTag(c_url);
			if (imageDownloader == null) {
				imageDownloader = new ImageDownloader();
			}

			if (imageDownloader != null) {

				imageDownloader.imageDownload(c_url, holder.image1, "/qtmc",
						activity, new OnImageDownload() {

							public void onDownloadSucc(Bitmap b, String c_url,
									ImageView view) {
								// The row may have been recycled; look the view up by its url tag
								ImageView imageView = (ImageView) myListView
										.findViewWithTag(c_url);
								if (imageView != null) {
									imageView.setImageBitmap(b);
									// Clearing the tag means later lookups for the same URL no
									// longer match this view.
									imageView.setTag("");
								}

							}
						});
			}

			holder.image1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The full-size key is read only on tap; if it is absent, toString throws
					// there and not during binding.
					String big1URL = hashMap.get("QT_PATH10").toString();
					Intent intent = new Intent(context, ShowImage2.class);
					intent.putExtra("url", big1URL);
					context.startActivity(intent);
				}
			});

		}

		// Same flow as the first thumbnail, using QT_PATH21 for the thumbnail and QT_PATH11 for
		// the full-size image.
		if (hashMap.get("QT_PATH21") != null) {
			holder.image2.setImageResource(R.drawable.img_loading);
			holder.image2.setVisibility(View.VISIBLE);
			String c_url = hashMap.get("QT_PATH21").toString();
			holder.image2.setTag(c_url);
			if (imageDownloader == null) {
				imageDownloader = new ImageDownloader();
			}
			if (imageDownloader != null) {

				imageDownloader.imageDownload(c_url, holder.image2, "/qtmc",
						activity, new OnImageDownload() {

							public void onDownloadSucc(Bitmap b, String c_url,
									ImageView view) {
								ImageView imageView = (ImageView) myListView
										.findViewWithTag(c_url);
								if (imageView != null) {
									imageView.setImageBitmap(b);
									imageView.setTag("");
								}

							}
						});
			}

			holder.image2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String big2URL = hashMap.get("QT_PATH11").toString();
					Intent intent = new Intent(context, ShowImage2.class);
					intent.putExtra("url", big2URL);
					context.startActivity(intent);
				}
			});
		}

		// Same flow again, using QT_PATH22 for the thumbnail and QT_PATH12 for the full-size
		// image.
		if (hashMap.get("QT_PATH22") != null) {
			holder.image3.setImageResource(R.drawable.img_loading);
			holder.image3.setVisibility(View.VISIBLE);
			String c_url = hashMap.get("QT_PATH22").toString();
			holder.image3.setTag(c_url);
			if (imageDownloader == null) {
				imageDownloader = new ImageDownloader();
			}
			if (imageDownloader != null) {

				imageDownloader.imageDownload(c_url, holder.image3, "/qtmc",
						activity, new OnImageDownload() {

							public void onDownloadSucc(Bitmap b, String c_url,
									ImageView view) {
								ImageView imageView = (ImageView) myListView
										.findViewWithTag(c_url);
								if (imageView != null) {
									imageView.setImageBitmap(b);
									imageView.setTag("");
								}

							}
						});
			}

			holder.image3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String big3URL = hashMap.get("QT_PATH12").toString();
					Intent intent = new Intent(context, ShowImage2.class);
					intent.putExtra("url", big3URL);
					context.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	/**
	 * Holds the row's six views, looked up once when the row is inflated and stored as the row's
	 * tag.
	 */
	private class ViewHolder {
		private ImageView image1;
		private ImageView image2;
		private ImageView image3;

		private NameTextView name;
		private TextView content;
		private TextView time;

	}
}
