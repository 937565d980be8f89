package net.cyvolor.iam;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.TabManager;
import net.cyvolor.iam.tab.TabView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a page server on 127.0.0.1 (each path /x answers a page titled "x") and the
 * browser started from its launcher activity.
 */
public final class BrowserRun implements AutoCloseable {
	private final HttpServer server;
	private volatile CountDownLatch gate;

	public BrowserRun() throws Exception {
		// Port 0 lets the system pick a free port, and page() reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			// The gate is read once into a local, so a hold() that starts during this request does
			// not change it.
			CountDownLatch held = gate;
			if (held != null) {
				try {
					// The wait is limited to 20 seconds, so a latch nobody counts down only delays
					// the answer. After the timeout the page is still served.
					held.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Example: for the path /typed, name is "typed", and the page's title and body are
			// both "typed".
			byte[] body = ("<html><head><title>" + name + "</title></head><body>" + name + "</body></html>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// The length is in bytes, not characters, so names with non-ASCII characters still get
			// the right Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Tabs from an earlier test in this process would come back as live tabs.
		TabManager.getInstance().reset();
		// 4096 MB is far above the 100 MB threshold, so the browser does not start under memory
		// pressure.
		setFreeMemory(4096);
		ApplicationManager.getInstance().getPreferences().edit()
				.putString("defaultUrl", page("home")).putString("dashboardUrl", page("home")).commit();
	}

	public String page(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Holds the page answers until the returned latch is counted down. */
	public CountDownLatch hold() {
		gate = new CountDownLatch(1);
		return gate;
	}

	/** Available memory in MB over a 100 MB threshold; 100 or less counts as memory pressure. */
	public static void setFreeMemory(long megabytes) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// The factor is a long: 4096 × 1048576 = 4294967296, which would overflow int.
		info.availMem = megabytes * 1048576L;
		info.threshold = 100 * 1048576L;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	/** Starts the browser and waits until its start-up work and first page are done. */
	public ActivityController<HandsetBrowserActivity> launch() {
		ActivityController<HandsetBrowserActivity> controller =
				Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
		AtomicBoolean started = new AtomicBoolean();
		// The marker task is queued after the start-up work, so once it has run that work has been
		// reached.
		ApplicationManager.getInstance().getTaskExecutor().execute(() -> started.set(true));
		UiWait.until(started::get);
		waitLoaded(controller.get().getActiveTab());
		return controller;
	}

	/** The engine starts a load when the UI thread runs next; this waits for its end. */
	public static void waitLoaded(TabView tab) {
		// Without this idle, the previous page's progress of 100 could pass the check before the
		// new load starts.
		shadowOf(Looper.getMainLooper()).idle();
		UiWait.until(() -> tab.getProgress() == 100);
	}

	@Override
	public void close() {
		server.stop(0);
		TabManager.getInstance().reset();
	}
}
