/*
 * Runs the app under Robolectric as a launcher would: grants every permission the manifest
 * requests, starts the Backend server, and opens the launcher activity or the one the am.start
 * property names. It then follows each activity the current one starts, until one starts nothing
 * within its wait. The final screen's visible texts are printed, and its decor view is drawn to
 * target/screen.png.
 */
package com.taobao.fario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.Backend;

/** Starts the app as a device would: permissions granted, stand-in server up, launcher (or the activity am.start names) opened; prints and draws the screen it ends on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// Every requested permission is granted up front, so permission checks in the app pass.
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Backend backend = Backend.start(Backend.PORT);
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			// -Dam.start="PACKAGE/.ACTIVITY --es KEY VALUE --ei KEY N": that activity with its extras, as `am start -n` opens it
			String am = System.getProperty("am.start");
			if (am != null) {
				// Example: "pkg/.Main --ei id 3" sets the component pkg/.Main and the int extra
				// id=3; any flag other than --ei puts a string extra.
				String[] a = am.trim().split("\\s+");
				intent = new Intent().setComponent(ComponentName.unflattenFromString(a[0]));
				// Only whole flag-key-value triples are read; trailing tokens are ignored.
				for (int i = 1; i + 2 < a.length; i += 3)
					if (a[i].equals("--ei"))
						intent.putExtra(a[i + 1], Integer.parseInt(a[i + 2]));
					else
						intent.putExtra(a[i + 1], a[i + 2]);
			}
			Activity activity = null;
			// Each pass builds the resolved activity through setup, then waits for it to start
			// another.
			while (intent != null) {
				String name = pm.resolveActivity(intent, 0).activityInfo.name;
				activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
				intent = null;
				// up to 10 s of app time: the splash waits 2 s, the list waits for the server
				for (int i = 0; i < 40 && intent == null; i++) {
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
					intent = shadowOf(activity).getNextStartedActivity();
				}
			}
			View root = activity.getWindow().getDecorView();
			StringBuilder texts = new StringBuilder();
			collect(root, texts);
			System.out.println("Screen: " + activity.getClass().getName() + "\n" + texts);
			// At least 1 by 1, since a bitmap needs positive sizes.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			new File("target").mkdirs();
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			backend.stop();
		}
	}

	private static void collect(View v, StringBuilder out) {
		// Hidden views and their children are skipped, so only what shows is printed.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
