/*
 * Lazily created singleton that wraps the system WindowManager and reports the default display's
 * width and height. Only the Context passed on the first getInstance call is used to fetch the
 * manager; later contexts are ignored.
 */
package com.jalriza.healthtree.toolbox;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class WindowHelper {

    private static WindowHelper instance;

    private WindowManager manager;

    private WindowHelper(Context context){
        manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static WindowHelper getInstance(Context context){
        // The instance is created on the first call and reused by every later call.
        if(instance == null)
            instance = new WindowHelper(context);
        return instance;
    }

    /**
     * 获取屏幕的宽度
     * @return 屏幕的宽度
     */
    @SuppressWarnings("deprecation")
	public int getWindowWidth(){
        Display display = manager.getDefaultDisplay();
        //得到屏幕的宽度
        return display.getWidth();
    }

    /**
     * 获取屏幕的高度
     * @return 屏幕的高度
     */
    @SuppressWarnings("deprecation")
	public int getWindowHeight(){
        Display display = manager.getDefaultDisplay();
        //得到屏幕的高度
        return display.getHeight();
    }
}
