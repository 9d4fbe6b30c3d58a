package com.qt.qtmc.myattention;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.qt.qtmc.share.AsyncImageLoader;

/**
 * Loads an image in the background through share.AsyncImageLoader, cached on the SD card under
 * cacheDir and in the app cache, both named by the url's last path segment. The callback runs on
 * the UI thread and only for a bitmap that was got.
 */
public class ImageDownloader {

	public void imageDownload(final String url, final ImageView imageView, String cacheDir,
			Activity activity, final OnImageDownload download) {
		AsyncImageLoader loader = new AsyncImageLoader(activity, cacheDir);
		final Bitmap bitmap = loader.loadBitmap(imageView, url, new AsyncImageLoader.ImageCallBack() {

			@Override
			public void imageLoad(ImageView view, Bitmap b) {
				if (b != null) {
					download.onDownloadSucc(b, url, view);
				}
			}
		});
		// A cached bitmap comes back at once, while the row is still being built; posting the
		// callback lets it find the view by its url tag once the row is in the list.
		if (bitmap != null) {
			new Handler(activity.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					download.onDownloadSucc(bitmap, url, imageView);
				}
			});
		}
	}
}
