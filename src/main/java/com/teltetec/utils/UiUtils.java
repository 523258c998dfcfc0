package com.teltetec.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltetec.application.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen helpers. Members that take no Context use the application (MainApplication.getInstance()).
 */
public class UiUtils {

	private static Toast singleToast = null;

	/**
	 * Sets the activity's layout. From API 19 the status bar is made translucent (as MainActivity
	 * does) and the content is pushed below it, the strip behind the status bar painted in colorId.
	 */
	public static void initActivityContent(Activity activity, int layoutId, int colorId) {
		activity.setContentView(layoutId);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Window window = activity.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			content.setPadding(0, getStatusBarHeight(activity), 0, 0);
			content.setBackgroundColor(activity.getResources().getColor(colorId));
		}
	}

	/** Height of the system status bar in pixels (25dp when the system does not tell). */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			return context.getResources().getDimensionPixelSize(id);
		}
		return (int) (25 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth() {
		return MainApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
	}

	public static int dip2px(float dip) {
		float density = MainApplication.getInstance().getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	public static int px2dip(float px) {
		float density = MainApplication.getInstance().getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}

	public static int getColor(int colorId) {
		return MainApplication.getInstance().getResources().getColor(colorId);
	}

	/**
	 * One toast is reused, so a new text replaces the one on screen. duration is a Toast length.
	 * Calls from other threads are passed to the main thread.
	 */
	public static void showSingleToast(final String text, final int duration) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showSingleToast(text, duration);
				}
			});
			return;
		}
		if (singleToast == null) {
			singleToast = Toast.makeText(MainApplication.getInstance(), text, duration);
		} else {
			singleToast.setText(text);
			singleToast.setDuration(duration);
		}
		singleToast.show();
	}

	/** Writes the bitmap to file as PNG, creating the folder. Returns false when it cannot. */
	public static boolean saveBitmap(Bitmap bitmap, File file) {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Whether the screen point (x, y), as in MotionEvent.getRawX/getRawY, lies on the view. */
	public static boolean inRangeOfView(View view, float x, float y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return x >= location[0] && x < location[0] + view.getWidth()
				&& y >= location[1] && y < location[1] + view.getHeight();
	}
}
