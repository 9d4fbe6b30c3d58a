/*
 * Callback receiving a downloaded bitmap with its URL and target view.
 */
package com.qt.qtmc.myattention;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownload {
	public void onDownloadSucc(Bitmap bitmap, String imageUrl, ImageView image);
}
