/*
 * Launches the activity the package manager reports as the launch entry and prints its class and
 * the test server's base. It then walks the window's view tree depth first, printing each visible
 * TextView's type and text, or its hint in parentheses when the text is empty.
 */
package cc.dallano;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: launches the manifest's MAIN/LAUNCHER activity against the server stand-in and
 * prints what its screen shows. Run it with: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends Harness {

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = start(launch);
		System.out.println("Started " + activity.getClass().getName() + " against " + server.getBase());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint, and a missing hint prints as "(null)".
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			System.out.println(view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
