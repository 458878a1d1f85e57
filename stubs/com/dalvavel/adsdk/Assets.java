// Stand-in for the Dalvavel ad SDK's Assets: the navigation bar's button images, drawn plainly
// (back and next arrows, a refresh ring, an open-in-browser box).
package com.dalvavel.adsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class Assets {

	private static final int SIZE = 48;

	public static Bitmap navBackButtonBitmap() {
		return arrow(true);
	}

	public static Bitmap navNextButtonBitmap() {
		return arrow(false);
	}

	public static Bitmap navRefreshButtonBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawCircle(SIZE / 2, SIZE / 2, SIZE / 3, paint(Paint.Style.STROKE));
		return bitmap;
	}

	public static Bitmap navOpenBrowserButtonBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawRect(SIZE / 4, SIZE / 4, SIZE * 3 / 4, SIZE * 3 / 4, paint(Paint.Style.STROKE));
		return bitmap;
	}

	private static Bitmap arrow(boolean left) {
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Path path = new Path();
		int tip = left ? SIZE / 4 : SIZE * 3 / 4;
		int back = left ? SIZE * 3 / 4 : SIZE / 4;
		path.moveTo(tip, SIZE / 2);
		path.lineTo(back, SIZE / 4);
		path.lineTo(back, SIZE * 3 / 4);
		path.close();
		new Canvas(bitmap).drawPath(path, paint(Paint.Style.FILL));
		return bitmap;
	}

	private static Paint paint(Paint.Style style) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.parseColor("#303030"));
		paint.setStyle(style);
		paint.setStrokeWidth(4);
		return paint;
	}
}
