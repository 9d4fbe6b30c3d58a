package com.qt.qtmc.share;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A full-screen image: one finger drags it, two fingers pinch it larger or smaller (from its first
 * size up to MAX_SCALE times that). It stays inside the display while it is smaller than the
 * display, and keeps covering the display on a side where it is larger.
 */
public class TouchView extends ImageView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final float MAX_SCALE = 4f;

	private int mode = NONE;
	private int screenW;
	private int screenH;
	private float lastX, lastY;
	private float beforeLength;
	/** Width and height when first touched; -1 until then. */
	private int startW = -1, startH;

	public TouchView(Context context, int displayW, int displayH) {
		super(context);
		screenW = displayW;
		screenH = displayH;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (startW == -1) {
				startW = getWidth();
				startH = getHeight();
			}
			mode = DRAG;
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			beforeLength = spacing(event);
			if (beforeLength > 10f) {
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				int dx = (int) (event.getRawX() - lastX);
				int dy = (int) (event.getRawY() - lastY);
				lastX = event.getRawX();
				lastY = event.getRawY();
				place(getLeft() + dx, getTop() + dy, getWidth(), getHeight());
			} else if (mode == ZOOM) {
				float afterLength = spacing(event);
				if (Math.abs(afterLength - beforeLength) > 5f) {
					zoom(afterLength / beforeLength);
					beforeLength = afterLength;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
		return true;
	}

	/** Distance between the first two fingers. */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Scales the view about its centre, kept between its first size and MAX_SCALE times it. */
	private void zoom(float scale) {
		int w = (int) (getWidth() * scale);
		if (w < startW) {
			w = startW;
		} else if (w > startW * MAX_SCALE) {
			w = (int) (startW * MAX_SCALE);
		}
		int h = startW == 0 ? getHeight() : startH * w / startW;
		place(getLeft() - (w - getWidth()) / 2, getTop() - (h - getHeight()) / 2, w, h);
	}

	private void place(int left, int top, int w, int h) {
		left = bound(left, w, screenW);
		top = bound(top, h, screenH);
		layout(left, top, left + w, top + h);
	}

	private static int bound(int start, int size, int screen) {
		if (size <= screen) {
			return Math.max(0, Math.min(start, screen - size));
		}
		return Math.min(0, Math.max(start, screen - size));
	}
}
