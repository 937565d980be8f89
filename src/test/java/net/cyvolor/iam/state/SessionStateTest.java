/*
 * Checks that separate SessionState objects share their stored values: a fresh one writes and the
 * one held by ApplicationManager reads. It covers seeded defaults, flags, a map of JSON values and
 * a string set.
 */
package net.cyvolor.iam.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every SessionState reads the same preference file, seeded from res/raw/settings. */
@RunWith(RobolectricTestRunner.class)
public class SessionStateTest {

	@Test
	public void valuesWrittenThroughOneStateAreReadByAnotherUnderTheReadersName() {
		ApplicationManager.getInstance().initialize();
		SessionState writer = new SessionState();
		SessionState reader = ApplicationManager.getInstance().getAppState();

		// Seeded defaults point at this machine.
		assertTrue(reader.getLoginUrl().startsWith("http://127.0.0.1"));
		assertTrue(reader.isCacheEnabled());
		assertFalse(reader.isLoggedIn());

		writer.setHomePage("http://127.0.0.1:8000/mine");
		writer.setCachePageData(false);
		// Setters and getters differ in name: setHomePage is read back with getHomeUrl, and
		// updateActive(true) shows in both isActive and isLoggedIn.
		writer.updateActive(true);
		writer.setHasCommunicationsKey(true);
		assertEquals("http://127.0.0.1:8000/mine", reader.getHomeUrl());
		assertFalse(reader.isCacheEnabled());
		assertTrue(reader.isActive() && reader.isLoggedIn() && reader.isConfigured());

		assertTrue(reader.getMap("chrome.storage.LOCAL").isEmpty());
		// "\"1\"" is a JSON string literal, so the quotes belong to the stored value.
		writer.putMap("chrome.storage.LOCAL", Collections.singletonMap("ext.a", "\"1\""));
		Map<String, String> map = reader.getMap("chrome.storage.LOCAL");
		assertEquals("\"1\"", map.get("ext.a"));

		Set<String> set = reader.getStringSet("domains");
		set.add("127.0.0.1");
		writer.putStringSet("domains", set);
		// A third, new SessionState sees the set, so the write reached the shared store.
		assertEquals(Collections.singleton("127.0.0.1"), new SessionState().getStringSet("domains"));
	}
}
