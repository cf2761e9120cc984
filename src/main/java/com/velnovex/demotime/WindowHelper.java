/*
 * Gives shared access to the default display's size in two ways: queried live through the window
 * manager on each call, or cached into a static point by initWindowSize and read back by getWidth
 * and getHeight.
 */
package com.velnovex.demotime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class WindowHelper {

	private static WindowHelper instance;
	/**
	 * Stays at 0,0 until initWindowSize runs, since only that method writes it.
	 */
	private static final Point point = new Point();
	
	private WindowManager manager;

	private WindowHelper(Context context) {
		manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	public static WindowHelper getInstance(Context context) {
		if (instance == null) {
			// Only the first caller's context is used; later contexts are ignored.
			instance = new WindowHelper(context);
		}
		return instance;
	}
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void initWindowSize(Context context){
		if(instance == null){
			instance = new WindowHelper(context);
		}
		instance.manager.getDefaultDisplay().getSize(point);
	}

	public int getWindowWidth() {
		Display display = manager.getDefaultDisplay();
		return display.getWidth();
	}

	public int getWindowHeight() {
		Display display = manager.getDefaultDisplay();
		return display.getHeight();
	}
	public int getHeight(){
		return point.y;
	}
	public int getWidth(){
		return point.x;
	}
}
