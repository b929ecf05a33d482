/*
 * Robolectric tests of the settings tab and the screens it opens: profile editing with date
 * picking and a picture that passes through camera or gallery and a crop step, password change,
 * feedback, the exit dialog and logging out. Tests log in against TestSupport's backend first,
 * then open screens either from SettingMainUI's buttons or built directly, and read results back
 * from MyApplication's session fields, the backend, the local user database or the "config"
 * preferences. Activities started for a result are answered by hand through answer, and popup
 * choices are made through pick; both drain the main looper so the screen has reacted before the
 * next assertion.
 */
package com.velvodex;

import static com.velvodex.TestSupport.click;
import static com.velvodex.TestSupport.waitToast;
import static com.velvodex.TestSupport.type;
import static com.velvodex.TestSupport.text;
import static com.velvodex.TestSupport.login;
import static com.velvodex.TestSupport.next;
import static com.velvodex.TestSupport.post;
import static com.velvodex.TestSupport.register;
import static com.velvodex.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.velvodex.db.operate.UserDBOpenHelper;
import com.velvodex.ui.ControlCenterUI;
import com.velvodex.ui.LoginUI;
import com.velvodex.ui.ResetPassUI;
import com.velvodex.ui.activities.TimeUI;
import com.velvodex.ui.setting.PushSettingUI;
import com.velvodex.ui.setting.SettingMainUI;
import com.velvodex.ui.setting.SuggestionFeedbackUI;
import com.velvodex.ui.setting.UpdataInfo;
import com.velvodex.utils.MD5Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

/** The settings tab and the screens it opens, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * JUnit creates this folder fresh for each test and deletes it afterwards; the profile test
	 * points UpdataInfo's saved picture into it.
	 */
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();
	/**
	 * Cast to MyApplication to read the logged-in session's fields such as nick, birthday, job,
	 * email, user_pic and user_id.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	/** The settings tab, started as ControlCenterUI's TabHost would start it. */
	private static SettingMainUI settings() {
		// setup() takes the activity through create, start and resume, so its views and listeners
		// are live.
		return Robolectric.buildActivity(SettingMainUI.class).setup().get();
	}

	/** Hands the last Intent the screen started for a result back with this result, as the device would. */
	private static Intent answer(Activity activity, String action, int resultCode, Intent data) {
		// Takes the oldest intent started for a result and checks it is the expected action before
		// answering it.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		// The same start is also queued among plain started activities; popping it here keeps it
		// from showing up in a later next() check.
		shadowOf(activity).getNextStartedActivity();
		// Delivers the result to onActivityResult, and the idle lets anything the screen posts in
		// reply run.
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
		return started.intent;
	}

	/** Picks an entry of the PopWindowMenu that the button drops. */
	private static void pick(Activity activity, int button, String item) {
		click(activity, button);
		// The drop-down is the latest PopupWindow the application showed; its list view is
		// searched by the shown text.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_window);
		for (int i = 0; i < list.getCount(); i++) {
			if (item.equals(list.getItemAtPosition(i))) {
				// Every entry equal to item is clicked, position passed as id; when none matches,
				// the final assertion fails.
				list.performItemClick(list, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The chosen entry must end up as the button's own text.
		assertEquals(item, text(activity, button));
	}

	@Test
	public void settingsOpenEachScreenAndExitDialogClosesMainScreen() throws Exception {
		register("13900000101", "me", "pw1");
		ControlCenterUI main = login("13900000101", "pw1");
		SettingMainUI settings = settings();
		// As a tab, the settings screen hides the header's back arrow.
		assertEquals(View.GONE, settings.findViewById(R.id.iv_common_header_back).getVisibility());
		click(settings, R.id.btn_setting_main_updata_info);
		next(settings, UpdataInfo.class);
		click(settings, R.id.btn_setting_main_updata_password);
		assertTrue(next(settings, ResetPassUI.class).getIntent().getBooleanExtra("isUpdata", false));
		click(settings, R.id.btn_setting_main_push);
		next(settings, PushSettingUI.class);
		click(settings, R.id.btn_setting_main_suggertion_feedback);
		next(settings, SuggestionFeedbackUI.class);

		// Back on the settings tab opens a confirm dialog instead of leaving.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button dismisses the dialog and leaves both screens running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing() || settings.isFinishing());
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button must finish ControlCenterUI, the screen holding the tabs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void profileChangesNickBirthdayAndPictureFromTheCropStep() throws Exception {
		String id = register("13900000102", "before", "pw1");
		login("13900000102", "pw1");
		UpdataInfo info = next(settingsClicked(R.id.btn_setting_main_updata_info), UpdataInfo.class);
		assertTrue(info.findViewById(R.id.et_updata_info_nick).isEnabled());
		assertEquals("before", text(info, R.id.et_updata_info_nick));
		Field path = UpdataInfo.class.getDeclaredField("path"); // the device's storage stands in as a folder
		path.setAccessible(true);
		// The trailing slash matters, since the saved picture is later read back as image/top.png
		// under this folder.
		path.set(info, sdcard.getRoot() + "/image/");

		click(info, R.id.tv_updata_info_birthday);
		TimeUI time = next(info, TimeUI.class);
		// isHs false asks for a date without hours and seconds, so the time row is hidden.
		assertFalse(time.getIntent().getBooleanExtra("isHs", true));
		assertEquals(View.GONE, time.findViewById(R.id.ll_time_hs).getVisibility());
		pick(time, R.id.btn_year, "1990");
		pick(time, R.id.btn_month, "05");
		pick(time, R.id.btn_day, "12");
		click(time, R.id.btn_time_ok);
		assertTrue(time.isFinishing());
		// Robolectric does not pass TimeUI's result back on its own, so its result code and data
		// are handed to UpdataInfo here.
		shadowOf(info).receiveResult(time.getIntent(), shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
		assertEquals("1990-05-12", text(info, R.id.tv_updata_info_birthday));

		// camera, then the crop step cancelled: nothing changes
		click(info, R.id.iv_updata_info_pic);
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_upload_dialog_xj).performClick();
		// The camera returns OK without data; the crop step is then started on temp.jpg in
		// external storage, and cancelling it changes nothing.
		answer(info, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
		Intent crop = answer(info, "com.android.camera.action.CROP", Activity.RESULT_CANCELED, null);
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")), crop.getData());
		// gallery, then the crop step returns the square picture
		click(info, R.id.iv_updata_info_pic);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.iv_upload_dialog_bd).performClick();
		// Choosing an entry also closes the picker dialog.
		assertFalse(dialog.isShowing());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		answer(info, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(picked));
		Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// The crop step asks for output 60 pixels wide and returns a 60 by 60 bitmap under "data".
		crop = answer(info, "com.android.camera.action.CROP", Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(picked, crop.getData());
		assertEquals(60, crop.getIntExtra("outputX", 0));

		type(info, R.id.et_updata_info_nick, "after");
		type(info, R.id.et_updata_info_job, "cook");
		click(info, R.id.btn_updata_info_submit);
		// The submit reply arrives asynchronously; app.nick changes only once the server has
		// accepted it.
		waitUntil(() -> "after".equals(app.nick));
		assertEquals("1990-05-12", app.birthday);

		// Logging in again reloads the profile from the backend, proving the new fields were
		// stored there and not only in the session.
		login("13900000102", "pw1");
		assertEquals("after", app.nick);
		assertEquals("cook", app.job);
		assertEquals("1990-05-12", app.birthday);
		// The picture written to the folder must match, byte for byte, what the backend serves at
		// the session's user_pic URL.
		byte[] saved = Files.readAllBytes(new File(sdcard.getRoot(), "image/top.png").toPath());
		try (InputStream in = new URL(app.user_pic).openStream()) {
			assertArrayEquals(saved, in.readAllBytes());
		}
		UpdataInfo again = Robolectric.buildActivity(UpdataInfo.class).setup().get();
		assertEquals("after", text(again, R.id.et_updata_info_nick));
		assertEquals("1990-05-12", text(again, R.id.tv_updata_info_birthday));
		// a text-only change keeps the picture
		String picture = app.user_pic;
		type(again, R.id.et_updata_info_nick, "later");
		click(again, R.id.btn_updata_info_submit);
		waitUntil(() -> "later".equals(app.nick));
		assertEquals(picture, app.user_pic);
	}

	private static SettingMainUI settingsClicked(int button) {
		SettingMainUI settings = settings();
		click(settings, button);
		return settings;
	}

	@Test
	public void adminNickIsLockedAndProfileSubmitsWithoutPicture() throws Exception {
		// The account 18200000000 shows its nick field disabled, so only the other fields can
		// change.
		login("18200000000", TestSupport.ADMIN_PASSWORD);
		UpdataInfo info = Robolectric.buildActivity(UpdataInfo.class).setup().get();
		assertFalse(info.findViewById(R.id.et_updata_info_nick).isEnabled());
		type(info, R.id.et_updata_info_email, "help@example.com");
		// The ampersand and the plus signs must survive form encoding: unencoded, an ampersand
		// would split the field and a plus would turn into a space.
		type(info, R.id.et_updata_info_job, "R&D, C++");
		click(info, R.id.btn_updata_info_submit);
		waitUntil(() -> "help@example.com".equals(app.email));
		JSONObject stored = post("get_user_info", "user_id=9999").getJSONObject("data");
		assertEquals("help@example.com", stored.getString("email"));
		assertEquals("R&D, C++", stored.getString("job"));
		// With no picture chosen, the stored user_pic stays empty.
		assertEquals("", stored.getString("user_pic"));
	}

	@Test
	public void passwordChangesAndNewOneLogsIn() throws Exception {
		register("13900000103", "me", "old-pw");
		login("13900000103", "old-pw");
		ResetPassUI reset = next(settingsClicked(R.id.btn_setting_main_updata_password), ResetPassUI.class);
		assertEquals("更改密码", text(reset, R.id.tv_common_header_title));
		// In change mode, reached with isUpdata true, the old-password row is shown.
		assertEquals(View.VISIBLE, reset.findViewById(R.id.ll_reset_password_old_psw).getVisibility());
		type(reset, R.id.et_reset_password_old_psw, "old-pw");
		type(reset, R.id.et_reset_password_new_psw, "new-pw");
		type(reset, R.id.et_reset_password_new_psw_again, "new-pw");
		click(reset, R.id.btn_reset_password_ok);
		// A successful change leads to LoginUI, after which only the new password is used to log
		// in.
		next(reset, LoginUI.class);
		login("13900000103", "new-pw");
	}

	@Test
	public void wrongOldPasswordIsRefused() throws Exception {
		register("13900000104", "me", "old-pw");
		login("13900000104", "old-pw");
		Intent intent = new Intent(app, ResetPassUI.class).putExtra("isUpdata", true);
		ResetPassUI reset = Robolectric.buildActivity(ResetPassUI.class, intent).setup().get();
		type(reset, R.id.et_reset_password_old_psw, "guess");
		type(reset, R.id.et_reset_password_new_psw, "new-pw");
		type(reset, R.id.et_reset_password_new_psw_again, "new-pw");
		click(reset, R.id.btn_reset_password_ok);
		// A wrong old password is refused with a toast: nothing is started, the screen stays open
		// and the old password still works.
		waitToast("原密码错误");
		assertNull(shadowOf(reset).getNextStartedActivity());
		assertFalse(reset.isFinishing());
		login("13900000104", "old-pw");
	}

	@Test
	public void feedbackIsSent() throws Exception {
		register("13900000105", "me", "pw1");
		login("13900000105", "pw1");
		SuggestionFeedbackUI feedback = next(settingsClicked(R.id.btn_setting_main_suggertion_feedback),
				SuggestionFeedbackUI.class);
		type(feedback, R.id.et_suggertion_feedback_content, "more colours please");
		click(feedback, R.id.btn_suggertion_feedback_submit);
		waitToast("问题提交成功");
	}

	@Test
	public void emptyFeedbackIsRefused() throws Exception {
		SuggestionFeedbackUI feedback = Robolectric.buildActivity(SuggestionFeedbackUI.class).setup().get();
		click(feedback, R.id.btn_suggertion_feedback_submit);
		// Empty content is refused with exactly one toast, and nothing is awaited.
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void logOutForgetsStoredPasswordAndOpensLogin() throws Exception {
		register("13900000106", "me", "pw1");
		LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
		type(login, R.id.et_login_username, "13900000106");
		type(login, R.id.et_login_password, "pw1");
		((android.widget.CheckBox) login.findViewById(R.id.cb_login_remember_password)).setChecked(true);
		click(login, R.id.btn_login_login);
		next(login, ControlCenterUI.class);
		assertEquals(new MD5Util().createMD5("pw1"), new UserDBOpenHelper(app).queryPassword("13900000106"));

		// Logging out finishes settings, opens LoginUI, clears user_id and the stored password,
		// turns off isAutoLogin, and leaves the phone number filled in with an empty password
		// field.
		SettingMainUI settings = settingsClicked(R.id.btn_setting_main_cancellation);
		LoginUI again = next(settings, LoginUI.class);
		assertTrue(settings.isFinishing());
		assertNull(app.user_id);
		assertEquals("", new UserDBOpenHelper(app).queryPassword("13900000106"));
		assertFalse(app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isAutoLogin", true));
		assertEquals("13900000106", text(again, R.id.et_login_username));
		assertEquals("", text(again, R.id.et_login_password));
	}
}
