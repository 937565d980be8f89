package net.cyvolor.iam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.tab.TabView;
import net.serverdata.connectid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (left out of the default test run): starts the browser as Android would,
 * loads the URL given as -Durl in the current tab through the navigation bar, prints the tab's
 * URL and title and saves a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// Without -Durl, about:blank is loaded, so the run needs no network.
		String url = System.getProperty("url", "about:blank");
		HandsetBrowserActivity browser = Robolectric.buildActivity(HandsetBrowserActivity.class).setup().get();

		// Let the start-up work (restoring the extensions) finish first.
		AtomicBoolean started = new AtomicBoolean();
		ApplicationManager.getInstance().getTaskExecutor().execute(() -> started.set(true));
		UiWait.until(started::get);

		EditText urlField = browser.findViewById(R.id.url);
		urlField.requestFocus();
		urlField.setText(url);
		urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
		// The engine starts the load once the UI thread runs again; then wait for its end.
		shadowOf(Looper.getMainLooper()).idle();
		TabView tab = browser.getActiveTab();
		// 60 seconds instead of 20, because the given URL may be a slow remote page.
		UiWait.until(() -> tab.getProgress() == 100, 60000);

		System.out.println("URL:   " + tab.getUrl());
		System.out.println("Title: " + tab.getTitle());

		View decor = browser.getWindow().getDecorView();
		// The bitmap has the decor view's size after layout; a view with a zero size would make
		// createBitmap fail.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", "start.png");
		// target may not exist yet when the example runs on its own.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
