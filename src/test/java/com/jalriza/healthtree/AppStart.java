/*
 * Boots the back-end replacement, opens the welcome screen through Robolectric, then polls for the
 * activity that screen starts next and opens that one too. Each screen opened is printed and
 * rendered by show. Each poll round idles the main looper and sleeps 50 ms, because the welcome
 * screen starts its successor only after posted or off-thread work. show prints the visible text
 * through printText, then lays the decor view out at 480 by 800 and writes it as a PNG. When a
 * second screen opens, its image replaces the welcome screen's.
 */
package com.jalriza.healthtree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriza.healthtree.view.WelComeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * Starts the app as its host does: the back-end replacement, then the manifest's launcher activity.
 * Prints the screen that opens (its activity and visible text) and writes target/start.png.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend.start();
		Activity activity = Robolectric.buildActivity(WelComeActivity.class).setup().get();
		show(activity);
		Intent next = null;
		// Stops at the first started intent; after 100 rounds of 50 ms, about five seconds, with
		// none, only the welcome screen is shown.
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (next != null) {
			Activity opened = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// Twenty rounds of idle and sleep, about one second, let the opened screen's posted
			// and background work settle before it is drawn.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			show(opened);
		}
	}

	private static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName());
		printText(root);
		// Exact specs give the decor view a fixed size; measure and layout must run before draw or
		// the view has no size to draw into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printText(View view) {
		// Returning here skips the whole subtree, so children of a hidden or gone group print
		// nothing even if they are visible themselves.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i));
			}
		}
	}
}
