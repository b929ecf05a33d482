/*
 * Robolectric tests of the main screen against the backend that TestSupport serves: users are
 * registered and friend requests or activities are posted directly, then ControlCenterUI is
 * reached through login. Its check_tip replies drive two new-info marks, one for friends and one
 * for activities, and a fresh tip plays the notification sound and vibrates according to
 * PushSettingUI's two switches. setUp makes the sound observable by registering the notification
 * ringtone with ShadowMediaPlayer and collecting every player created; tipped then reports and
 * forgets what happened, so each check covers only events since the previous one.
 */
package com.velvodex;

import static com.velvodex.TestSupport.click;
import static com.velvodex.TestSupport.login;
import static com.velvodex.TestSupport.post;
import static com.velvodex.TestSupport.register;
import static com.velvodex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.velvodex.ui.ControlCenterUI;
import com.velvodex.ui.setting.PushSettingUI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** ControlCenterUI's tabs and new-info marks, PushSettingUI, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The application context, used for system services in setUp and tipped.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/** Media players created since the last check: the notification sound stands in as one. */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// Runs before every test, ahead of any register, post or login call.
		TestSupport.backend();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// ShadowMediaPlayer fails to prepare a source it has no MediaInfo for; this registers the
		// default notification sound as 1000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Every MediaPlayer created from here on is collected so tipped can see whether any of
		// them reached STARTED.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** Whether a notification sound and a vibration came since the last call; forgets both. */
	private String tipped() {
		// Sound counts if any collected player was started; vibration counts only if the last
		// vibration lasted exactly 1000 ms.
		boolean sound = false;
		for (MediaPlayer p : players) {
			sound |= shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED;
		}
		boolean vibrated = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE))
				.getMilliseconds() == 1000L;
		// Clearing the players and resetting the vibrator shadow makes the next call see only
		// later events.
		players.clear();
		ShadowVibrator.reset();
		// Builds the result from the two flags: sound only gives "sound", vibration only
		// "+vibrate", both "sound+vibrate", neither "".
		return (sound ? "sound" : "") + (vibrated ? "+vibrate" : "");
	}

	private static boolean shown(ControlCenterUI main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** "friend", "act", "both" or "none" after the next check_tip reply. */
	private static String marks(ControlCenterUI main) {
		// Visibility of the two mark views; for example friend visible and act hidden gives
		// "friend".
		boolean f = shown(main, R.id.iv_new_info_friend), a = shown(main, R.id.iv_new_info_act);
		return f && a ? "both" : f ? "friend" : a ? "act" : "none";
	}

	@Test
	public void tabsSwitchAndFriendMarkShowsWhileRequestWaits() throws Exception {
		// register returns the new user's id, which the posted requests refer to.
		String me = register("13900000001", "me", "pw1");
		String other = register("13900000002", "other", "pw2");
		// A request from other to me that stays pending, so every check_tip reply reports a friend
		// item for me.
		post("add_velvodex", "user_id=" + other + "&friend_id=" + me);
		ControlCenterUI main = login("13900000001", "pw1");
		// Login lands on the first tab.
		assertEquals("tag1", main.getTabHost().getCurrentTabTag());
		waitUntil(() -> shown(main, R.id.iv_new_info_friend));
		assertEquals("friend", marks(main));
		// The first mark also brought both the sound and the vibration, with both switches at
		// their defaults.
		assertEquals("sound+vibrate", tipped());

		// Switching to the second tab hides the friend mark at once, paints the chosen tab's text
		// white and the others black.
		main.findViewById(R.id.tv_control_center_tag_second).performClick();
		assertEquals("tag2", main.getTabHost().getCurrentTabTag());
		assertFalse(shown(main, R.id.iv_new_info_friend));
		assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.tv_control_center_tag_second)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.tv_control_center_tag_first)).getCurrentTextColor());
		// The mark comes back only through a later check_tip reply, because the request is still
		// pending.
		waitUntil(() -> shown(main, R.id.iv_new_info_friend)); // the request still waits
		click(main, R.id.tv_control_center_tag_thrid);
		assertEquals("tag3", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void checkTipStatesSetTheMarks() throws Exception {
		String me = register("13900000011", "me", "pw1");
		String a = register("13900000012", "a", "pw2");
		String b = register("13900000013", "b", "pw3");
		// An activity posted by user 9999 with me as its member, which sets the activity mark on
		// my first check.
		post("add_act", "user_id=9999&act_type=1&act_name=walk&act_time=&act_address=&act_desc=&act_member=" + me);
		ControlCenterUI main = login("13900000011", "pw1");
		waitUntil(() -> shown(main, R.id.iv_new_info_act)); // 2
		assertEquals("act", marks(main));

		post("add_velvodex", "user_id=" + a + "&friend_id=" + me);
		click(main, R.id.tv_control_center_tag_second); // hides the friends mark, then 3 shows both again
		waitUntil(() -> shown(main, R.id.iv_new_info_friend));
		assertEquals("both", marks(main));
		// Discards the tips from the marks so far, so the next check starts from nothing.
		tipped();

		// Accepting the request and listing my activities leave nothing new, so the next reply
		// clears both marks.
		post("accept_velvodex", "user_id=" + me + "&friend_id=" + a);
		post("get_all_act", "p=1&num=15&user_id=" + me + "&type=1");
		click(main, R.id.tv_control_center_tag_first); // 0 hides the friends mark too
		waitUntil(() -> !shown(main, R.id.iv_new_info_friend));
		assertEquals("none", marks(main));
		// A reply that clears the marks brings no sound and no vibration.
		assertEquals("", tipped());

		// A second pending request brings back the friend mark alone.
		post("add_velvodex", "user_id=" + b + "&friend_id=" + me);
		click(main, R.id.tv_control_center_tag_second);
		waitUntil(() -> shown(main, R.id.iv_new_info_friend)); // 1
		assertEquals("friend", marks(main));
	}

	@Test
	public void pushSwitchesShowAndKeepTheirState() {
		// A fresh PushSettingUI shows both switches on.
		PushSettingUI push = Robolectric.buildActivity(PushSettingUI.class).setup().get();
		View voice = push.findViewById(R.id.btn_setting_voice);
		View vibrator = push.findViewById(R.id.btn_setting_vibrator);
		assertTrue(voice.isSelected() && vibrator.isSelected());
		// Each click flips only its own switch: voice goes off, vibrator stays on.
		click(push, R.id.btn_setting_voice);
		assertFalse(voice.isSelected());
		assertTrue(vibrator.isSelected());
		// Vibrator off, then voice back on, leaving voice on and vibrator off before back closes
		// the screen.
		click(push, R.id.btn_setting_vibrator);
		click(push, R.id.btn_setting_voice);
		click(push, R.id.iv_common_header_back);
		assertTrue(push.isFinishing());

		// A new instance reads back the state the first one left: voice on, vibrator off.
		PushSettingUI again = Robolectric.buildActivity(PushSettingUI.class).setup().get();
		assertTrue(again.findViewById(R.id.btn_setting_voice).isSelected());
		assertFalse(again.findViewById(R.id.btn_setting_vibrator).isSelected());
	}

	@Test
	public void soundAndVibrationFollowTheSwitches() throws Exception {
		String me = register("13900000021", "me", "pw1");
		String a = register("13900000022", "a", "pw2");
		String b = register("13900000023", "b", "pw3");
		PushSettingUI push = Robolectric.buildActivity(PushSettingUI.class).setup().get();
		// Voice is switched off before login, so the first tip may only vibrate.
		click(push, R.id.btn_setting_voice);
		post("add_velvodex", "user_id=" + a + "&friend_id=" + me);
		ControlCenterUI main = login("13900000021", "pw1");
		waitUntil(() -> shown(main, R.id.iv_new_info_friend));
		assertEquals("+vibrate", tipped());

		// The same PushSettingUI instance stays alive to flip the switches while ControlCenterUI
		// runs: voice on, vibrator off, so the next tip only sounds.
		click(push, R.id.btn_setting_voice);
		click(push, R.id.btn_setting_vibrator);
		post("add_velvodex", "user_id=" + b + "&friend_id=" + me);
		click(main, R.id.tv_control_center_tag_second);
		waitUntil(() -> shown(main, R.id.iv_new_info_friend));
		assertEquals("sound", tipped());
	}
}
