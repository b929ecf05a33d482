/*
 * Lets Robolectric tests run the app against a StubBackend on port 8680. backend() starts or
 * reuses that one server and empties it; post and register call it over plain HTTP, while login,
 * type, click and next work the activities as a user would. Network replies arrive on another
 * thread, so waitUntil keeps sleeping and idling the main looper until a condition holds, and next
 * and waitToast are built on it. Tests must call backend() before register, which reads the static
 * field that backend() sets.
 */
package com.velvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvodex.ui.ControlCenterUI;
import com.velvodex.ui.LoginUI;
import com.velvodex.utils.MD5Util;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

/** What the tests share: a fresh stand-in backend, waiting for replies, following started activities. */
public final class TestSupport {

	public static final String ADMIN_PASSWORD = "admin-pass";
	private static StubBackend backend;
	private static Runnable stopper;

	private TestSupport() {
	}

	/** The stand-in backend on the port that service_host_address names, emptied for each test. */
	public static synchronized StubBackend backend() {
		// Test classes with other Robolectric settings run in another class loader with their own
		// copy of this class; the one backend on the port is handed over through a JDK type.
		String key = StubBackend.class.getName();
		// The server is restarted when this copy has none, or when the stopper in the system
		// properties is not this copy's own, meaning another class loader started it. That copy's
		// stop runs first so that port 8680 is free to bind again.
		if (backend == null || System.getProperties().get(key) != stopper) {
			Object other = System.getProperties().get(key);
			if (other != null) {
				((Runnable) other).run();
			}
			try {
				backend = StubBackend.start(8680, ADMIN_PASSWORD);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			stopper = backend::stop;
			// The stopper is stored as a Runnable, a JDK type both class loaders share, so the
			// next loader can cast it and run it.
			System.getProperties().put(key, stopper);
		}
		// This runs on every call, even when the server is reused, so each test starts with only
		// the administrator account.
		backend.reset();
		return backend;
	}

	/** Posts a form to the stand-in backend as HttpRequestPost does and returns its reply. */
	public static JSONObject post(String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8680/" + path).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			// No request method is set: asking for the output stream with doOutput on makes
			// HttpURLConnection send a POST. The form is written as given, so callers must encode
			// the values themselves.
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers a user through the backend's calls, as RegisterUI does; returns the user_id. */
	public static String register(String phone, String nick, String password) throws Exception {
		// The code is requested first so that sentCode has one to return; the password is hashed
		// with MD5Util before it is sent.
		post("getyzm", "phone=" + phone);
		JSONObject reply = post("register", "phone_num=" + phone + "&code=" + backend.sentCode(phone)
				+ "&user_pass=" + new MD5Util().createMD5(password) + "&nick=" + nick);
		return reply.getJSONObject("data").getString("user_id");
	}

	/** Logs in through LoginUI, as a person would, and returns the main screen it opens. */
	public static ControlCenterUI login(String phone, String password) {
		LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
		type(login, R.id.et_login_username, phone);
		type(login, R.id.et_login_password, password);
		click(login, R.id.btn_login_login);
		return next(login, ControlCenterUI.class);
	}

	/** Runs the main looper until the condition holds; replies come from the network thread. */
	public static void waitUntil(BooleanSupplier condition) {
		// Ten-second deadline; at 20 ms per round that is about 500 polls before the
		// AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Idling runs the tasks posted to the main looper, so callbacks that the network
			// thread posted reach the UI before the condition is checked again.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the activity to start another one, checks which, and starts it as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// peek leaves the intent queued and getNextStartedActivity then takes it off, so a later
		// call of next sees the following start.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent.getComponent());
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Building from the captured intent hands its extras to the new activity.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Clicks a view of the activity and lets the main looper run. */
	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		tap(view);
	}

	/** Clicks the view and lets the main looper run. */
	public static void tap(View view) {
		view.performClick();
		// This runs only what the click posted right away; replies from the network still need
		// waitUntil.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until the latest toast says this. */
	public static void waitToast(String text) {
		// Only the latest toast is compared, so a matching toast that another one has replaced
		// never satisfies this wait.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
