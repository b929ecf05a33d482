/*
 * Drives the account screens under Robolectric against the backend that TestSupport provides. Each
 * test builds activities, types and clicks through TestSupport's helpers, waits for toasts or
 * started activities, and checks the results both on screen and by posting straight to the
 * backend. The application object holds the signed-in user, so tests set or read user_id,
 * phone_num and nick on it directly. Screens that start a code countdown go into counting so that
 * stopCountdowns can cancel their timers. Contacts, once registered under the contacts authority,
 * gives the address-list screen its phone rows.
 */
package com.velvodex;

import static com.velvodex.TestSupport.click;
import static com.velvodex.TestSupport.waitToast;
import static com.velvodex.TestSupport.type;
import static com.velvodex.TestSupport.text;
import static com.velvodex.TestSupport.next;
import static com.velvodex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvodex.ui.AddressListUI;
import com.velvodex.ui.ControlCenterUI;
import com.velvodex.ui.ForgetPassUI;
import com.velvodex.ui.LoginUI;
import com.velvodex.ui.RegisterSuccessUI;
import com.velvodex.ui.RegisterUI;
import com.velvodex.ui.ResetPassUI;
import com.velvodex.ui.WelcomeUI;
import com.velvodex.utils.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import backend.StubBackend;

/** Remembered login, login, register, register success, contacts import, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * A fresh instance from TestSupport for every test. Tests read it for sent codes and messages
	 * and tell it to give one request a set answer once.
	 */
	private StubBackend backend;
	/**
	 * Screens that asked for a code; stopCountdowns cancels each one's timer field after the test.
	 */
	private final List<Activity> counting = new ArrayList<>();

	/** The phone's contacts, a stand-in: name and number rows as ContactsContract's phone table gives them. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so a test can set the rows before Robolectric creates the provider. Each row
		 * must give its values in the order of the query's projection, and Utils.getPhoneContacts
		 * asks for the name and then the number.
		 */
		static String[][] rows = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The selection, arguments and sort order are ignored, so every query returns all
			// rows.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : rows) {
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing and return null or 0.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		backend = TestSupport.backend();
	}

	/** The code screens' countdown Timers outlive their screens: stopped so they post nothing into later tests. */
	@After
	public void stopCountdowns() throws Exception {
		// getDeclaredField looks only at the activity's own class, so each screen added to
		// counting must declare a field named timer there. A null timer means no countdown
		// started.
		for (Activity a : counting) {
			Field f = a.getClass().getDeclaredField("timer");
			f.setAccessible(true);
			if (f.get(a) != null) {
				((Timer) f.get(a)).cancel();
			}
		}
	}

	private static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	private static int loginStatus(String phone, String password) throws Exception {
		// Posts the same form the login screen sends, with the MD5 of the password. The tests read
		// status 1 as accepted and 0 as refused.
		return TestSupport.post("login", "phone_num=" + phone + "&user_pass=" + new MD5Util().createMD5(password)).getInt("status");
	}

	/** A code that is not the one sent. */
	private static String wrong(String code) {
		// The result never equals the sent code: 000000 gives 111111, and any other code gives
		// 000000.
		return code.equals("000000") ? "111111" : "000000";
	}

	/** Waits for the activity to start another one and checks which, without building it. */
	private static void opened(Activity from, Class<?> expected) {
		// peek only waits; getNext then takes the start off the queue, so a later check on the
		// same activity sees only newer starts.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	/** Waits a moment for a reply that must not start anything. */
	private static void stays(Activity a) {
		// Idling the main looper for 600 ms of real time gives replies from the request threads
		// the chance to arrive and act before the check.
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	/** RegisterUI with every field filled and the agreement ticked, the code already asked for. */
	private RegisterUI filledRegister(RegisterUI reg, String phone) {
		// The screen is added to counting because asking for a code starts the countdown. The code
		// is read from the backend only after the sent toast, once the request has gone through.
		counting.add(reg);
		type(reg, R.id.et_register_pbone_num, phone);
		click(reg, R.id.btn_register_getYzm);
		waitToast("验证码已发送，请注意查看");
		type(reg, R.id.et_register_yzm, backend.sentCode(phone));
		type(reg, R.id.et_register_pass, "secret1");
		type(reg, R.id.et_register_passagain, "secret1");
		type(reg, R.id.et_register_nick, "Anna");
		((CheckBox) reg.findViewById(R.id.cb_register_xieyi)).setChecked(true);
		return reg;
	}

	private LoginUI loginScreen(String phone, String password, boolean remember) {
		// The click comes last, so the returned screen has already sent its login; callers then
		// wait for a toast or a started activity.
		LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
		type(login, R.id.et_login_username, phone);
		type(login, R.id.et_login_password, password);
		((CheckBox) login.findViewById(R.id.cb_login_remember_password)).setChecked(remember);
		click(login, R.id.btn_login_login);
		return login;
	}

	@Test
	public void registerWithSentCodeOpensRegisterSuccess() throws Exception {
		// Goes from login to register, checks that the countdown ticks and that the agreement
		// dialog shows its bundled page, then registers. Logging in with the same password then
		// proves the account exists with the id the app stored.
		LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
		click(login, R.id.btn_login_register);
		RegisterUI reg = filledRegister(next(login, RegisterUI.class), "13800000001");
		assertFalse(reg.findViewById(R.id.btn_register_getYzm).isEnabled());
		// The button is disabled once the code is asked for, and waiting for 59S shows the
		// countdown has ticked.
		waitUntil(() -> "59S".equals(text(reg, R.id.tv_register_yzm_time)));

		click(reg, R.id.tv_register_agreement);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView web = (WebView) dialog.findViewById(R.id.webview);
		assertEquals("file:///android_asset/xieyi.html", shadowOf(web).getLastLoadedUrl());
		// Reads the asset directly as well, since the shadow WebView records the URL but renders
		// nothing.
		assertTrue(new String(reg.getAssets().open("xieyi.html").readAllBytes(), "UTF-8").contains("注册服务协议"));
		dialog.findViewById(R.id.btn_register_xieyi_confirm).performClick();
		assertFalse(dialog.isShowing());
		click(reg, R.id.btn_register_ok);
		next(reg, RegisterSuccessUI.class);
		assertEquals("13800000001", app().phone_num);
		assertEquals(app().user_id, TestSupport.post("login", "phone_num=13800000001&user_pass="
				+ new MD5Util().createMD5("secret1")).getJSONObject("data").getString("user_id"));
	}

	@Test
	public void registerSuccessLeadsToContactsOrMainScreen() {
		// The back arrow is hidden, so the two buttons are the only ways on. Each button is tried
		// on its own new screen, because opened takes the start off the queue.
		RegisterSuccessUI ok = Robolectric.buildActivity(RegisterSuccessUI.class).setup().get();
		assertEquals(View.GONE, ok.findViewById(R.id.iv_common_header_back).getVisibility());
		click(ok, R.id.btn_register_success_ok);
		opened(ok, ControlCenterUI.class);
		RegisterSuccessUI phone = Robolectric.buildActivity(RegisterSuccessUI.class).setup().get();
		click(phone, R.id.btn_register_success_phone);
		opened(phone, AddressListUI.class);
	}

	@Test
	public void contactsImportListsUsersFirstAndAddsOrInvites() throws Exception {
		// Two accounts: one is the importer, set as the app user. The other also appears in the
		// contacts, written with spaces as a phone stores it.
		String bob = TestSupport.register("13800000002", "Bob", "pw");
		app().user_id = TestSupport.register("13800000003", "Anna", "pw");
		Contacts.rows = new String[][] {{"Carol", "139-0000-0004"}, {"Bob Mobile", "138 0000 0002"}};
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// a reply whose row lacks a key is a failed import
		backend.answerNext("check_install", "{\"status\":1,\"info\":\"\",\"data\":[{\"user_id\":\"" + bob + "\"}]}");
		// This first screen gets the one set bad reply; the second screen below gets the backend's
		// real answer.
		Robolectric.buildActivity(AddressListUI.class).setup();
		waitToast("导入通讯录失败");

		AddressListUI list = Robolectric.buildActivity(AddressListUI.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lv_address_list);
		waitUntil(() -> lv.getAdapter() != null);
		ListAdapter first = lv.getAdapter();
		// Both contacts are listed: the registered one first with an add button, the other with an
		// invite button.
		assertEquals(2, first.getCount());
		View user = first.getView(0, null, lv), other = first.getView(1, null, lv);
		assertEquals("Bob", ((TextView) user.findViewById(R.id.tv_address_list_item_nick)).getText().toString());
		assertEquals(View.VISIBLE, user.findViewById(R.id.btn_address_list_item).getVisibility());
		assertEquals(View.GONE, user.findViewById(R.id.btn_address_list_item_yq).getVisibility());
		assertEquals("Carol", ((TextView) other.findViewById(R.id.tv_address_list_item_name)).getText().toString());
		assertEquals(View.VISIBLE, other.findViewById(R.id.btn_address_list_item_yq).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.btn_address_list_item).getVisibility());

		// Adding sends a friend request. The list is rebuilt with a new adapter, and the other
		// account then has one pending request.
		user.findViewById(R.id.btn_address_list_item).performClick();
		waitToast("操作成功");
		waitUntil(() -> lv.getAdapter() != first);
		assertEquals(1, TestSupport.post("check_tip", "user_id=" + bob).getInt("data")); // Bob has a request
		ListAdapter second = lv.getAdapter();
		assertEquals(2, second.getCount()); // rebuilt from the reply, the user still first
		assertEquals("Bob", ((java.util.Map<?, ?>) second.getItem(0)).get("nick"));

		// Clears earlier toasts so the next wait cannot match the add's success toast.
		ShadowToast.reset();
		second.getView(1, null, lv).findViewById(R.id.btn_address_list_item_yq).performClick();
		waitToast("操作成功");
		// The invite goes by text message to the cleaned number, and the message contains the
		// importer's number.
		assertEquals(1, backend.sentMessages("13900000004").size());
		assertTrue(backend.sentMessages("13900000004").get(0).contains("13800000003"));
		click(list, R.id.btn_address_list_ok);
		opened(list, ControlCenterUI.class);
	}

	@Test
	public void rememberedLoginLetsWelcomeLogInByItself() throws Exception {
		// Logs in with remember ticked, then builds WelcomeUI with no user in the app, so it must
		// log in from what the login stored.
		String id = TestSupport.register("13800000005", "Dora", "pw5");
		LoginUI login = loginScreen("13800000005", "pw5", true);
		opened(login, ControlCenterUI.class);
		assertEquals(id, app().user_id);
		assertEquals("Dora", app().nick);

		app().user_id = null;
		Context ctx = RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences("config", 0).edit().putBoolean("guide", true).commit();
		WelcomeUI welcome = Robolectric.buildActivity(WelcomeUI.class).setup().get();
		// Three seconds of looper time let any delayed step of WelcomeUI run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		opened(welcome, ControlCenterUI.class);
		assertEquals(id, app().user_id);
		assertFalse(app().isAdmin);

		// auto-login on, but no password remembered for the stored number: the login screen opens
		ctx.getSharedPreferences("config", 0).edit().putString("autoLoginUser", "13800000015").commit();
		WelcomeUI none = Robolectric.buildActivity(WelcomeUI.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		opened(none, LoginUI.class);
	}

	@Test
	public void forgottenPasswordResetsAndOnlyTheNewOneLogsIn() throws Exception {
		// Runs the whole forgotten-password path: code, reset screen without the old-password row,
		// back to login. It then checks that only the new password works.
		TestSupport.register("13800000006", "Emil", "old-pw");
		LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
		click(login, R.id.tv_login_forget_password);
		ForgetPassUI forget = next(login, ForgetPassUI.class);
		// The code countdown starts on this screen, so its timer is stopped after the test.
		counting.add(forget);
		type(forget, R.id.et_forget_password_pbone_num, "13800000006");
		click(forget, R.id.btn_forget_password_send_yzm);
		waitToast("验证码已发送，请注意查看");
		assertFalse(forget.findViewById(R.id.btn_forget_password_send_yzm).isEnabled());
		type(forget, R.id.et_forget_password_yzm, backend.sentCode("13800000006"));
		click(forget, R.id.btn_forget_password_forget_reset);
		ResetPassUI reset = next(forget, ResetPassUI.class);
		assertEquals(View.GONE, reset.findViewById(R.id.ll_reset_password_old_psw).getVisibility());
		type(reset, R.id.et_reset_password_new_psw, "new-pw");
		type(reset, R.id.et_reset_password_new_psw_again, "new-pw");
		click(reset, R.id.btn_reset_password_ok);
		next(reset, LoginUI.class);

		// The old password gets the failure toast and opens nothing.
		LoginUI old = loginScreen("13800000006", "old-pw", false);
		waitToast("登录失败");
		stays(old);
		opened(loginScreen("13800000006", "new-pw", false), ControlCenterUI.class);
	}

	@Test
	public void registerRefusesBadFieldsAndWrongCode() throws Exception {
		// Checks each refusal in turn: missing number, a code never asked for, empty nick,
		// differing passwords, agreement unticked and wrong code. None of them starts a screen or
		// creates an account.
		RegisterUI reg = Robolectric.buildActivity(RegisterUI.class).setup().get();
		click(reg, R.id.btn_register_getYzm); // no number: no code is asked for and no countdown starts
		// Checks done on the screen show their toast at once, so the latest toast is read without
		// waiting.
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(reg.findViewById(R.id.btn_register_getYzm).isEnabled());
		// refused by the server with no countdown running: the code can still be asked for after it
		type(reg, R.id.et_register_pbone_num, "13800000007");
		// 000000 is typed before any code has been sent for this number.
		type(reg, R.id.et_register_yzm, "000000");
		type(reg, R.id.et_register_pass, "secret1");
		type(reg, R.id.et_register_passagain, "secret1");
		type(reg, R.id.et_register_nick, "Anna");
		((CheckBox) reg.findViewById(R.id.cb_register_xieyi)).setChecked(true);
		click(reg, R.id.btn_register_ok);
		waitToast("注册失败");
		// Now asks for a real code; the fields this refills are then spoiled one at a time.
		filledRegister(reg, "13800000007");
		type(reg, R.id.et_register_nick, "");
		click(reg, R.id.btn_register_ok);
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.et_register_nick, "Anna");
		type(reg, R.id.et_register_passagain, "other");
		click(reg, R.id.btn_register_ok);
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.et_register_passagain, "secret1");
		((CheckBox) reg.findViewById(R.id.cb_register_xieyi)).setChecked(false);
		click(reg, R.id.btn_register_ok);
		assertEquals("请同意注册服务协议", ShadowToast.getTextOfLatestToast());
		// None of the three checks done on the screen started anything.
		stays(reg);

		((CheckBox) reg.findViewById(R.id.cb_register_xieyi)).setChecked(true);
		String code = backend.sentCode("13800000007");
		type(reg, R.id.et_register_yzm, wrong(code));
		click(reg, R.id.btn_register_ok);
		waitToast("注册失败");
		stays(reg);
		// Status 0 shows the wrong code left no account to log in to.
		assertEquals(0, loginStatus("13800000007", "secret1"));
	}

	@Test
	public void forgottenPasswordRefusesWrongCodeAndDifferingPasswords() throws Exception {
		// Registers an account, then refuses a wrong code on ForgetPassUI. It then opens
		// ResetPassUI straight from an intent with the number and the true code, and checks that
		// differing passwords are refused.
		TestSupport.register("13800000008", "Finn", "pw8");
		ForgetPassUI forget = Robolectric.buildActivity(ForgetPassUI.class).setup().get();
		counting.add(forget);
		type(forget, R.id.et_forget_password_pbone_num, "13800000008");
		click(forget, R.id.btn_forget_password_send_yzm);
		waitToast("验证码已发送，请注意查看");
		String code = backend.sentCode("13800000008");
		type(forget, R.id.et_forget_password_yzm, wrong(code));
		click(forget, R.id.btn_forget_password_forget_reset);
		waitToast("验证码输入不正确");
		stays(forget);

		// The extras phoneNum and yzm carry the number and the real code, so only the password
		// check can refuse.
		Intent intent = new Intent().putExtra("phoneNum", "13800000008").putExtra("yzm", code);
		ResetPassUI reset = Robolectric.buildActivity(ResetPassUI.class, intent).setup().get();
		type(reset, R.id.et_reset_password_new_psw, "new-pw");
		type(reset, R.id.et_reset_password_new_psw_again, "new-pX");
		click(reset, R.id.btn_reset_password_ok);
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		stays(reset);
		// Status 1 shows the old password still works after both refusals.
		assertEquals(1, loginStatus("13800000008", "pw8"));
	}

	@Test
	public void wrongPasswordOrPhoneIsRefused() throws Exception {
		TestSupport.register("13800000009", "Gina", "pw9");
		// A seven-digit number fails the format check on the screen, before any request is sent.
		LoginUI bad = loginScreen("1380000", "pw9", false);
		assertEquals("用户名格式不正确", ShadowToast.getTextOfLatestToast());
		stays(bad);
		LoginUI wrong = loginScreen("13800000009", "pw0", true);
		waitToast("登录失败");
		stays(wrong);
		// A refused login leaves the app with no user id.
		assertNull(app().user_id);
		LoginUI again = Robolectric.buildActivity(LoginUI.class).setup().get();
		assertEquals("", text(again, R.id.et_login_password)); // nothing remembered
	}

	@Test
	public void rememberedPasswordTickedThenNotTicked() throws Exception {
		// Logs in with remember ticked and checks that the next login screen comes filled in. It
		// then logs in without remember and checks that the password and tick are cleared while
		// the number stays. WelcomeUI then has nothing to log in with and opens the login screen.
		TestSupport.register("13800000010", "Hugo", "pw10");
		opened(loginScreen("13800000010", "pw10", true), ControlCenterUI.class);
		LoginUI shown = Robolectric.buildActivity(LoginUI.class).setup().get();
		assertEquals("13800000010", text(shown, R.id.et_login_username));
		assertEquals(new MD5Util().createMD5("pw10"), text(shown, R.id.et_login_password)); // the MD5 login sends, not the password
		assertTrue(((CheckBox) shown.findViewById(R.id.cb_login_remember_password)).isChecked());
		// Logging in with the filled-in hash as it stands opens the main screen.
		click(shown, R.id.btn_login_login);
		opened(shown, ControlCenterUI.class);

		opened(loginScreen("13800000010", "pw10", false), ControlCenterUI.class);
		LoginUI after = Robolectric.buildActivity(LoginUI.class).setup().get();
		assertEquals("13800000010", text(after, R.id.et_login_username));
		assertEquals("", text(after, R.id.et_login_password));
		assertFalse(((CheckBox) after.findViewById(R.id.cb_login_remember_password)).isChecked());

		// Sets guide the same way rememberedLoginLetsWelcomeLogInByItself does before building
		// WelcomeUI.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
				.putBoolean("guide", true).commit();
		WelcomeUI welcome = Robolectric.buildActivity(WelcomeUI.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		opened(welcome, LoginUI.class);
	}
}
