/*
 * Static holder for one Volley RequestQueue and one Volley ImageLoader. init must run first, and
 * until it has, the getters and cancelAll throw IllegalStateException.
 */
package com.jalriza.healthtree.controller;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.jalriza.healthtree.toolbox.BitmapLruCache;

public class MyVolley {

	 private static RequestQueue mRequestQueue;
	 private static ImageLoader mImageLoader;

	 private MyVolley() {
	 }

	 public static void init(Context context) {

		 // Calling init again replaces both the queue and the loader.
		 mRequestQueue = Volley.newRequestQueue(context);
		
		 // The memory class is in megabytes, so a 64 MB class gives 1024 * 1024 * 64 / 8 =
		 // 8,388,608 bytes, about 8 MB, for the bitmap LRU cache.
		 int memClass = ((ActivityManager) context
				 .getSystemService(Context.ACTIVITY_SERVICE))
				 .getMemoryClass();

		 //Use 1/8th of the available memory for this mMemory cache.
		 int cacheSize = 1024 * 1024 * memClass / 8;

		 mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(
				 cacheSize));

	 }

	 public static RequestQueue getRequestQueue() {
		 if (mRequestQueue != null) {
			 return mRequestQueue;
		 } else {
			 throw new IllegalStateException("RequestQueue not initialized");
		 }
	 }

	 public static ImageLoader getImageLoader() {
		 if (mImageLoader != null) {
			 return mImageLoader;
		 } else {
			 throw new IllegalStateException("ImageLoader not initialized");
		 }
	 }

	 public static void cancelAll(Object tag) {
		 getRequestQueue().cancelAll(tag);
	 }

}
