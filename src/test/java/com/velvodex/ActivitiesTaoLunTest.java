/*
 * Drives the activity discussion screen under Robolectric against the backend from TestSupport,
 * with two users who are friends and one activity that a created and b joined. Helpers open the
 * screen after logging in, read its list adapter, scroll rows into view and send synthetic touches
 * for the voice button and pull-to-refresh. Messages are seeded straight through send_mess and
 * counted through get_mess paging, so each test can compare what the screen shows with what the
 * backend stores. A MediaRecorder shadow fills the output file on stop, so recorded clips have
 * bytes to upload.
 */
package com.velvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvodex.beans.MessBean;
import com.velvodex.ui.activities.ActivitiesInfoUI;
import com.velvodex.ui.activities.ActivitiesLaunchUI;
import com.velvodex.ui.activities.ActivitiesTaoLunUI;
import com.velvodex.ui.activities.LookOverActivity;
import com.velvodex.ui.activities.PreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.StubBackend;

/** The discussion of an activity (ActivitiesTaoLunUI). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ActivitiesTaoLunTest.Microphone.class)
public class ActivitiesTaoLunTest {

	/** The microphone's stand-in: writes the recording file that MediaRecorder would. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Runs the shadow's own stop first so its recorder state still advances, then writes bytes
		 * to the path the app passed to setOutputFile. stop cannot declare IOException, so a write
		 * failure is rethrown unchecked and fails the test.
		 */
		@Implementation
		@Override
		protected void stop() {
			super.stop();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write("#!AMR\n recorded voice".getBytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * User ids of the two registered users and the activity id, as the backend returns them; setUp
	 * assigns them again before every test.
	 */
	private String a, b, act;
	/**
	 * Kept so a test can lock it: while a test holds this lock, the backend sends no replies.
	 */
	private StubBackend server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.backend();
		a = TestSupport.register("13900001401", "Alice", "secret1");
		b = TestSupport.register("13900001402", "Bob", "secret2");
		// The request must come before the accept, because accept_velvodex answers a pending
		// request from a to b.
		TestSupport.post("add_velvodex", "user_id=" + a + "&friend_id=" + b);
		TestSupport.post("accept_velvodex", "user_id=" + b + "&friend_id=" + a);
		// b is invited as a member and the time is left empty; the reply's data object carries the
		// new act_id.
		act = TestSupport.post("add_act", "user_id=" + a + "&act_type=3&act_name=Picnic&act_time="
				+ "&act_address=Park&act_desc=Bring food&act_member=" + b).getJSONObject("data").getString("act_id");
		// b confirms the invitation, so the activity has two members and b's screens treat b as a
		// member.
		TestSupport.post("confirm_join_act", "user_id=" + b + "&act_id=" + act);
	}

	/** Logs in and opens the discussion as ActivitiesInfoUI does; waits for its history. */
	private ActivitiesTaoLunUI open(String phone, String password) {
		// Login comes first because the screen reads the current user as it starts; act_fqr_id
		// names a as the initiator, as the details screen would pass it.
		TestSupport.login(phone, password);
		Intent intent = new Intent().putExtra("act_id", act).putExtra("act_fqr_id", a);
		ActivitiesTaoLunUI ui = Robolectric.buildActivity(ActivitiesTaoLunUI.class, intent).setup().get();
		// The adapter is set only when the first history page has been handled, so returning
		// earlier would count an empty list.
		TestSupport.waitUntil(() -> list(ui).getAdapter() != null);
		return ui;
	}

	private static ListView list(Activity ui) {
		return (ListView) ui.findViewById(R.id.lv_activities_info_taolun);
	}

	/** The shown messages, oldest first (row 0 is the pull header). */
	private static MessBean message(Activity ui, int i) {
		// Adapter position 0 is the pull header, so message i is at position i + 1.
		return (MessBean) list(ui).getAdapter().getItem(i + 1);
	}

	private static int messages(Activity ui) {
		// Example: an adapter count of 10 means 9 messages.
		return list(ui).getAdapter().getCount() - 1;
	}

	/** The messages the backend holds, over all its pages. */
	private int stored() {
		// n starts at -1 so that page 1 is always fetched; the loop stops at the first empty page.
		// Example with pages of 10: 12 stored messages give 10, then 2, then 0, so the count is
		// 12.
		int count = 0;
		for (int p = 1, n = -1; n != 0; p++) {
			n = TestSupport.post("get_mess", "p=" + p + "&act_id=" + act).optJSONArray("data").length();
			count += n;
		}
		return count;
	}

	private void post(String user, String text) {
		// type=0 sends plain text; the assertion fails the test at once if the backend refuses the
		// message.
		assertEquals(1, TestSupport.post("send_mess", "act_id=" + act + "&user_id=" + user + "&type=0&content=" + text)
				.optInt("status"));
	}

	/** The on-screen row view of message i, once laid out. */
	private static View row(Activity ui, int i) {
		ListView list = list(ui);
		// setSelection is repeated inside the wait because the list may not have laid out yet; the
		// position counts only when it falls between the first and last visible rows.
		TestSupport.waitUntil(() -> {
			list.setSelection(i + 1);
			return list.getFirstVisiblePosition() <= i + 1 && list.getLastVisiblePosition() >= i + 1;
		});
		// Children are numbered from the first visible row. Example: message 7 is position 8, and
		// with row 3 first visible it is child 5.
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	private static boolean hasPicture(ImageView view) {
		Drawable d = view.getDrawable();
		// True only once a decoded bitmap is shown; a placeholder that is not a BitmapDrawable
		// counts as no picture.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event uses the same down time and event time at x = 50; idling the main looper runs
		// the handlers the touch posted before the next step.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds the voice button for the given time, as a finger would. */
	private static void holdVoice(Activity ui, long millis) throws InterruptedException {
		// The input-type toggle swaps the text field for the voice button; toggling it again
		// afterwards leaves the screen in text mode.
		TestSupport.click(ui, R.id.cb_input_type);
		View voice = ui.findViewById(R.id.btn_voice_send);
		assertEquals(View.VISIBLE, voice.getVisibility());
		touch(voice, MotionEvent.ACTION_DOWN, 10);
		// A short hold makes the screen refuse the clip, and a hold of about 2.7 s shows as 2'' in
		// the row.
		Thread.sleep(millis); // real time: the recording thread counts it
		touch(voice, MotionEvent.ACTION_UP, 10);
		TestSupport.click(ui, R.id.cb_input_type);
	}

	/** Pulls the list down from its top and lets go; older history loads above. */
	private static void pull(Activity ui) {
		ListView list = list(ui);
		// The list must be at its very top, otherwise a downward drag only scrolls it.
		TestSupport.waitUntil(() -> {
			list.setSelection(0);
			return list.getFirstVisiblePosition() == 0;
		});
		// A long downward drag from the top edge followed by a release; the list treats it as a
		// pull and loads the next older page.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 200);
		touch(list, MotionEvent.ACTION_MOVE, 900);
		touch(list, MotionEvent.ACTION_UP, 900);
	}

	/** The back arrow returns to the screen that opened the discussion, with its state and type. */
	@Test
	public void backArrowReturnsWithTheOpenersStateAndType() {
		// The initiator opens the discussion from the management screen with type 2 and act_state
		// "0"; going back must rebuild that screen in the same state, so its submit button shows
		// the full-members label.
		TestSupport.login("13900001401", "secret1");
		Intent mine = new Intent().putExtra("type", 2).putExtra("act_id", act).putExtra("act_state", "0");
		ActivitiesLaunchUI manage = Robolectric.buildActivity(ActivitiesLaunchUI.class, mine).setup().get();
		TestSupport.click(manage, R.id.ll_activities_launch_taolun);
		ActivitiesTaoLunUI talk = TestSupport.next(manage, ActivitiesTaoLunUI.class);
		TestSupport.click(talk, R.id.iv_common_header_back);
		assertEquals("成员已满", TestSupport.text(TestSupport.next(talk, ActivitiesLaunchUI.class),
				R.id.btn_act_launch_submit));

		// b opens from the details screen with type 3; going back must show the exit button, which
		// appears only for a member.
		TestSupport.login("13900001402", "secret2");
		Intent joined = new Intent().putExtra("type", 3).putExtra("act_id", act);
		ActivitiesInfoUI details = Robolectric.buildActivity(ActivitiesInfoUI.class, joined).setup().get();
		TestSupport.click(details, R.id.ll_activities_info_taolun);
		ActivitiesTaoLunUI talkB = TestSupport.next(details, ActivitiesTaoLunUI.class);
		TestSupport.click(talkB, R.id.iv_common_header_back);
		ActivitiesInfoUI back = TestSupport.next(talkB, ActivitiesInfoUI.class);
		assertEquals(View.VISIBLE, back.findViewById(R.id.btn_activities_info_exit).getVisibility());
	}

	@Test
	public void sendTextPictureVoiceAndReadThemPageByPage() throws Exception {
		// Nine messages fit on one page, so the first load shows all nine.
		for (int i = 1; i <= 9; i++) {
			post(b, "old" + i);
		}
		ActivitiesTaoLunUI ui = open("13900001401", "secret1");
		assertEquals(9, messages(ui));

		// a text with an emoji picked from the face panel
		TestSupport.click(ui, R.id.btn_face);
		// The face button and then its tab open the emoji panel inside the input bar.
		TestSupport.click(ui, R.id.tv_face);
		assertEquals(View.VISIBLE, ui.findViewById(R.id.rl_faceview).getVisibility());
		EditText typed = (EditText) ui.findViewById(R.id.et_sendmessage);
		typed.setText("hi ");
		// The cursor is placed after "hi ", so the emoji code is inserted at offset 3.
		typed.setSelection(3);
		GridView faces = (GridView) ((ViewGroup) ui.findViewById(R.id.vp_contains)).getChildAt(0);
		// Picks the first face on the first grid page of the panel.
		faces.performItemClick(null, 0, 0);
		TestSupport.click(ui, R.id.btn_send);
		TestSupport.waitUntil(() -> stored() == 10);

		// a picture from the gallery through PreviewActivity
		File picture = new File(ui.getCacheDir(), "beach.png");
		// A 40 by 30 image in one colour, written as a PNG to the cache directory so the gallery
		// result can point at a file.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF2E9E4F);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		TestSupport.click(ui, R.id.tv_pic);
		// Peeking keeps the pick intent without consuming it, so the preview's result can later be
		// delivered against the request that started it.
		Intent pick = shadowOf(ui).peekNextStartedActivity();
		PreviewActivity preview = TestSupport.next(ui, PreviewActivity.class);
		Intent gallery = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// PreviewActivity asks the gallery with GET_CONTENT; the test answers with the file's URI
		// as if a picture were chosen.
		shadowOf(preview).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		TestSupport.click(preview, R.id.preview_resume);
		// Robolectric does not pass results between activities, so the preview's result code and
		// intent are handed to the discussion screen by hand.
		shadowOf(ui).receiveResult(pick, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		TestSupport.waitUntil(() -> stored() == 11);

		// a two-second voice clip held on its button
		holdVoice(ui, 2700);
		TestSupport.waitUntil(() -> stored() == 12);
		// a's own screen lists everything a sent, so all 12 are shown even though one page holds
		// 10.
		assertEquals(12, messages(ui));

		// B sees the newest page, A's three messages last in order
		ActivitiesTaoLunUI seen = open("13900001402", "secret2");
		// A fresh open shows only the newest page: 10 of the 12, so old1 and old2 are left out and
		// old3 comes first, with a's three messages at rows 7 to 9.
		assertEquals(10, messages(seen));
		assertEquals("old3", message(seen, 0).getMsg_content());
		View text = row(seen, 7), pic = row(seen, 8), voice = row(seen, 9);
		assertEquals("Alice", ((TextView) text.findViewById(R.id.tv_chat_nickname)).getText().toString());
		Spanned shown = (Spanned) ((TextView) text.findViewById(R.id.tv_chatcontent)).getText();
		// The text keeps the emoji code, and a single ImageSpan draws the picture over it starting
		// at offset 3.
		assertEquals("hi [微笑]", shown.toString());
		ImageSpan[] emoji = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, emoji.length);
		assertEquals(3, shown.getSpanStart(emoji[0]));
		assertEquals("Alice", ((TextView) pic.findViewById(R.id.tv_chat_nickname)).getText().toString());
		// The picture loads asynchronously, so the row is looked up again on every check.
		TestSupport.waitUntil(() -> hasPicture((ImageView) row(seen, 8).findViewById(R.id.iv_chatcontent)));
		assertEquals("2''", ((TextView) voice.findViewById(R.id.tv_chat_voice_length)).getText().toString());
		assertEquals("Alice", ((TextView) voice.findViewById(R.id.tv_chat_nickname)).getText().toString());

		// the clip plays, a second tap stops it, a third plays it on a new player and frees the old
		List<MediaPlayer> players = new ArrayList<>();
		// Records each player the screen creates; the media info gives every source a 2000 ms
		// duration so prepare succeeds.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		View play = voice.findViewById(R.id.iv_chat_voice);
		// Tap 1 plays on player 0 and tap 2 stops it; tap 3 creates player 1 and releases player
		// 0, which ends in the END state.
		play.performClick();
		play.performClick();
		play.performClick();
		assertEquals(2, players.size());
		assertTrue(players.get(1).isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// the picture opens whole in LookOverActivity
		row(seen, 8).findViewById(R.id.iv_chatcontent).performClick();
		LookOverActivity look = TestSupport.next(seen, LookOverActivity.class);
		TestSupport.waitUntil(() -> hasPicture((ImageView) look.findViewById(R.id.alo_iv)));

		// pulling down brings the older page above
		pull(seen);
		TestSupport.waitUntil(() -> messages(seen) == 12);
		for (int i = 0; i < 9; i++) {
			assertEquals("old" + (i + 1), message(seen, i).getMsg_content());
		}
		assertEquals("0", message(seen, 9).getMsg_type());
		assertEquals("1", message(seen, 10).getMsg_type());
		assertEquals("2", message(seen, 11).getMsg_type());

		// copy a message, paste it into the input; delete it from the list
		assertTrue(row(seen, 9).findViewById(R.id.tv_chatcontent).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		EditText input = (EditText) seen.findViewById(R.id.et_sendmessage);
		// Long-pressing the input opens a dialog whose negative button pastes, so the input then
		// holds the copied text.
		input.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hi [微笑]", input.getText().toString());
		row(seen, 9).findViewById(R.id.tv_chatcontent).performLongClick();
		// Item 1 deletes the row, so the count drops to 11 and the picture moves up to index 9.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(11, messages(seen));
		assertEquals("1", message(seen, 9).getMsg_type());
	}

	@Test
	public void emptyTextAndShortRecordingAreNotSent() throws Exception {
		ActivitiesTaoLunUI ui = open("13900001402", "secret2");
		// Sending an empty input only shows a toast.
		TestSupport.click(ui, R.id.btn_send);
		assertEquals("您发送的内容为空", ShadowToast.getTextOfLatestToast());

		holdVoice(ui, 400);
		// The short-recording warning uses a custom toast view whose second child holds the text.
		TextView warning = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1);
		assertEquals("录音时间太短！", warning.getText().toString());
		assertEquals(0, messages(ui));
		// Neither the screen nor the backend gained a message.
		assertEquals(0, stored());
	}

	/** A text sent before the history arrives, or with no initiator known, is shown and sent; a clip held to 50 s is sent then. */
	@Test
	public void earlyTextAndVoiceHeldToTheLimitAreSent() throws Exception {
		TestSupport.login("13900001402", "secret2");
		Intent intent = new Intent().putExtra("act_id", act); // no act_fqr_id, as after a failed details load
		ActivitiesTaoLunUI ui;
		// The screen is built and sends its text while the backend cannot answer, so the send
		// happens before any history is loaded.
		synchronized (server) { // the backend answers nothing meanwhile
			ui = Robolectric.buildActivity(ActivitiesTaoLunUI.class, intent).setup().get();
			((EditText) ui.findViewById(R.id.et_sendmessage)).setText("early");
			TestSupport.click(ui, R.id.btn_send);
		}
		TestSupport.waitUntil(() -> stored() == 1);
		// The early text is the last row shown after the history arrives.
		assertEquals("early", message(ui, messages(ui) - 1).getMsg_content());

		TestSupport.click(ui, R.id.cb_input_type);
		TextView voice = (TextView) ui.findViewById(R.id.btn_voice_send);
		touch(voice, MotionEvent.ACTION_DOWN, 10);
		// The finger stays down until the button's label returns to its idle text, which happens
		// when recording stops at its limit; the wait is capped at 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (!"按住 说话".equals(voice.getText().toString()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		touch(voice, MotionEvent.ACTION_UP, 10);
		TestSupport.waitUntil(() -> stored() == 2);
		// Type "2" marks the newest message as a voice clip.
		assertEquals("2", message(ui, messages(ui) - 1).getMsg_type());
	}

	@Test
	public void emojiCodesAreDrawnAsTheirPictures() {
		// Three known codes around an "x" and one unknown code, all in one message.
		post(b, "[大笑]x[微笑][大笑][nope]");
		ActivitiesTaoLunUI ui = open("13900001402", "secret2");
		Spanned shown = (Spanned) ((TextView) row(ui, 0).findViewById(R.id.tv_chatcontent)).getText();
		assertEquals("[大笑]x[微笑][大笑][nope]", shown.toString());
		// Each known code is 4 characters: codes start at 0, 5 and 9, "x" sits at 4 and the
		// unknown code at 13.
		int[] starts = { 0, 5, 9 };
		int[] pictures = { R.drawable.emoji_2, R.drawable.emoji_1, R.drawable.emoji_2 };
		for (int i = 0; i < starts.length; i++) {
			ImageSpan[] spans = shown.getSpans(starts[i], starts[i] + 1, ImageSpan.class);
			assertEquals(1, spans.length);
			assertEquals(starts[i] + 4, shown.getSpanEnd(spans[0]));
			// The centre pixel identifies which picture a span draws, by comparing it with the
			// emoji resource.
			assertEquals(color(ui.getDrawable(pictures[i])), color(spans[0].getDrawable()));
		}
		// Neither the "x" nor the unknown code gets a span.
		assertEquals(0, shown.getSpans(4, 5, ImageSpan.class).length);
		assertEquals(0, shown.getSpans(13, shown.length(), ImageSpan.class).length);
	}

	private static int color(Drawable d) {
		// Assumes a BitmapDrawable and reads its centre pixel.
		Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void olderPagesGoAboveOldestFirstUntilNoneAreLeft() {
		// 23 messages make pages of 10, 10 and 3, so the first load shows m14 to m23.
		for (int i = 1; i <= 23; i++) {
			post(a, "m" + i);
		}
		ActivitiesTaoLunUI ui = open("13900001402", "secret2");
		assertEquals("m14", message(ui, 0).getMsg_content());
		// The first pull reaches 20 messages and the second 23; the third finds nothing more, and
		// the header tip returns to its idle text.
		pull(ui);
		TestSupport.waitUntil(() -> messages(ui) == 20);
		pull(ui);
		TestSupport.waitUntil(() -> messages(ui) == 23);
		pull(ui);
		TextView tip = (TextView) ui.findViewById(R.id.head_tipsTextView);
		TestSupport.waitUntil(() -> "下拉加载更早的消息".equals(tip.getText().toString()));
		assertEquals(23, messages(ui));
		for (int i = 0; i < 23; i++) {
			assertEquals("m" + (i + 1), message(ui, i).getMsg_content());
		}
	}
}
