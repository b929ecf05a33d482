/*
 * Exercises the activities tab and its screens under Robolectric against the backend from
 * TestSupport: three users, with a befriended by b and c, and activities seeded through add_act.
 * The tests drive the paged lists, details, the launch and management form, the time picker and
 * the invitation picker. loginAs goes through the real login screen so the app's session is filled
 * before any tab starts. Assertions compare the screens with backend replies from get_act_info,
 * get_all_act and check_tip and with the local invited-user table. Because replies arrive
 * asynchronously, helpers wait with waitUntil and clear old toasts so later checks see only new
 * ones.
 */
package com.velvodex;

import static com.velvodex.TestSupport.click;
import static com.velvodex.TestSupport.text;
import static com.velvodex.TestSupport.tap;
import static com.velvodex.TestSupport.next;
import static com.velvodex.TestSupport.post;
import static com.velvodex.TestSupport.register;
import static com.velvodex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvodex.db.operate.ActYaoqUserDBOpenHelper;
import com.velvodex.ui.LoginUI;
import com.velvodex.ui.activities.ActivitiesInfoUI;
import com.velvodex.ui.activities.ActivitiesLaunchUI;
import com.velvodex.ui.activities.ActivitiesMainUI;
import com.velvodex.ui.activities.ActivitiesTaoLunUI;
import com.velvodex.ui.activities.ActivitiesYaoQingUI;
import com.velvodex.ui.activities.MeActivitiesFragment;
import com.velvodex.ui.activities.MeToActivitiesFragment;
import com.velvodex.ui.activities.NewActivitiesFragment;
import com.velvodex.ui.activities.TimeUI;
import com.velvodex.ui.friends.FriendsInfoUI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import backend.StubBackend;

/** The activities tab's lists, details, launch, management and invitations. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	/**
	 * User ids of the three registered users, assigned again before each test.
	 */
	private String a, b, c;
	private StubBackend server;

	@Before
	public void setUp() throws Exception {
		// Every test starts with a befriended by both b and c, and b and c not friends.
		server = TestSupport.backend();
		a = register("13900000001", "Ann", "pw1111");
		b = register("13900000002", "Bob", "pw2222");
		c = register("13900000003", "Cat", "pw3333");
		befriend(a, b);
		befriend(a, c);
	}

	private static void befriend(String x, String y) {
		// The accept must follow the request it answers.
		post("add_velvodex", "user_id=" + x + "&friend_id=" + y);
		post("accept_velvodex", "user_id=" + y + "&friend_id=" + x);
	}

	/** A launches an activity through the backend; returns its id. */
	private static String launch(String user, String extra) throws Exception {
		// Every seeded activity has type 5, the same name, time and address; extra is appended as
		// it stands, so it must begin with "&".
		JSONObject r = post("add_act", "user_id=" + user + "&act_type=5&act_name=Picnic&act_time=2030-05-06 18:30"
				+ "&act_address=Park&act_desc=Bring food" + extra);
		return r.getJSONObject("data").getString("act_id");
	}

	private static JSONObject info(String actId) throws Exception {
		// The data object of get_act_info, from which tests read act_state, act_name, act_type and
		// act_member.
		return post("get_act_info", "act_id=" + actId).getJSONObject("data");
	}

	/** Logs in through LoginUI, which fills MyApplication, and leaves the main screen unstarted. */
	private static void loginAs(String phone, String password) {
		LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_username)).setText(phone);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		click(login, R.id.btn_login_login);
		// The login reply is handled when the next screen is started; that intent is then consumed
		// so later getNextStartedActivity checks see only later starts.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		shadowOf(login).getNextStartedActivity();
	}

	/** The activities tab as the TabHost would start it, with its first list loaded. */
	private static ActivitiesMainUI mainLoaded() {
		ActivitiesMainUI main = Robolectric.buildActivity(ActivitiesMainUI.class).setup().get();
		// The list's adapter is set only once the first page has been handled.
		waitUntil(() -> list(main).getAdapter() != null);
		return main;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.lv_new_activities);
	}

	/** Rows of an activity list without the pull header and the loading footer. */
	private static int rows(Activity activity) {
		// Example: a count of 17 means 15 activity rows.
		return list(activity).getCount() - 2;
	}

	/** Waits for a toast (replies may bring another right after it), then forgets the toasts shown. */
	private static void waitToast(String text) {
		// Replies may bring a second toast right after, so the toasts are cleared once the wanted
		// one is seen; later getTextOfLatestToast checks then see only new toasts.
		waitUntil(() -> ShadowToast.showedToast(text));
		ShadowToast.reset();
	}

	/** Taps a button of the managed activity, confirms its dialog, and checks the reply and the state. */
	private static void confirmed(Activity manage, int button, String question, String done, String id,
			String state) throws Exception {
		// The confirmation dialog uses the register agreement layout's ids for its question text
		// and its confirm button.
		click(manage, button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(question, ((TextView) dialog.findViewById(R.id.btn_register_xieyi_content)).getText().toString());
		tap(dialog.findViewById(R.id.btn_register_xieyi_confirm));
		waitToast(done);
		// The state is read from the backend, so the test checks the stored change as well as the
		// toast.
		assertEquals(state, info(id).getString("act_state"));
	}

	private static int backgroundRes(Activity activity, int id) {
		// Gives the drawable resource the background was inflated from, to identify the type icon.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Opens a group of the invitation screen and returns the list once its members show. */
	private static ExpandableListView openGroup(ActivitiesYaoQingUI yq, int group) {
		ExpandableListView lv = (ExpandableListView) yq.findViewById(R.id.ex_lv_activities_yaoqing);
		// The group row must be laid out before it can be clicked to expand.
		waitUntil(() -> lv.getChildCount() > group);
		lv.performItemClick(lv.getChildAt(group), group, group);
		// Members load asynchronously: the wait needs both a child count in the adapter and enough
		// laid-out rows to show them.
		waitUntil(() -> lv.getExpandableListAdapter().getChildrenCount(group) > 0
				&& lv.getChildCount() > group + lv.getExpandableListAdapter().getChildrenCount(group));
		return lv;
	}

	private static View member(ExpandableListView lv, String nick) {
		// Scans only the rows laid out now and returns the checkbox of the one with that nickname;
		// a hidden or missing member fails the test.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = (TextView) lv.getChildAt(i).findViewById(R.id.tv_act_yaoqing_chlild_nick);
			if (tv != null && nick.equals(tv.getText().toString())) {
				return lv.getChildAt(i).findViewById(R.id.cb_act_yaoqing_chlild);
			}
		}
		throw new AssertionError("no member " + nick);
	}

	/** The new list pages by scrolling to its footer, a pull reloads page one, tabs, exit dialog. */
	@Test
	public void listsPageRefreshSwitchTabsAndAskBeforeExit() throws Exception {
		// 16 activities make a first page of 15 and a second page of 1.
		for (int i = 0; i < 16; i++) {
			launch(a, "");
		}
		loginAs("13900000002", "pw2222");
		// a finger on the screen puts it in touch mode, where the list may show its header row again
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ActivitiesMainUI main = mainLoaded();
		assertEquals(15, rows(main));
		NewActivitiesFragment fragment = (NewActivitiesFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.fl_activities_main_layout);
		ListView lv = list(main);
		// Scrolls to the loading footer and reports an idle scroll state directly, since moving
		// the selection alone does not call the fragment's scroll listener; this loads page 2.
		lv.setSelection(lv.getCount() - 1);
		waitUntil(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		fragment.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> rows(main) == 16);

		lv.setSelection(0);
		waitUntil(() -> lv.getFirstVisiblePosition() == 0);
		long t = SystemClock.uptimeMillis();
		// A drag from near the top down to y = 700 and a release reloads page one, back to 15
		// rows.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 700, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 700, 0));
		waitUntil(() -> rows(main) == 15);

		click(main, R.id.tv_activities_main_me_to);
		waitUntil(() -> main.getSupportFragmentManager()
				.findFragmentById(R.id.fl_activities_main_layout) instanceof MeToActivitiesFragment);
		// The selected tab is marked by a green label.
		assertEquals(main.getResources().getColor(R.color.green),
				((TextView) main.findViewById(R.id.tv_activities_main_me_to)).getCurrentTextColor());

		// Back asks before exiting; confirming sends the app's exit broadcast.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(exit).getMessage().toString().startsWith("您确认退出"));
		tap(exit.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.velvodex.ui.exitReceiver".equals(i.getAction())));
	}

	/** Rule: scrolling past the last page loads nothing more and keeps the list. */
	@Test
	public void pageBeyondTheLastKeepsTheList() throws Exception {
		// Three activities fit on page one, so page 2 is empty: success toast, rows unchanged,
		// loading footer hidden.
		for (int i = 0; i < 3; i++) {
			launch(a, "");
		}
		loginAs("13900000002", "pw2222");
		ActivitiesMainUI main = mainLoaded();
		ListView lv = list(main);
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fl_activities_main_layout);
		waitUntil(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		ShadowToast.reset();
		((NewActivitiesFragment) fragment).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitToast("获取数据成功");
		assertEquals(3, rows(main));
		assertEquals(View.GONE, main.findViewById(R.id.ll_listview_loading).getVisibility());
	}

	/** Each list survives a failed or malformed reply, a footer tap, the back stack and leaving before a reply. */
	@Test
	public void listsSurviveFailedRepliesFooterTapsReturnsAndLeaving() throws Exception {
		launch(a, "");
		launch(a, "");
		launch(b, "");
		// b joins activity 1, so b's joined list has one row, and b's own activity 3 fills b's own
		// list.
		post("confirm_join_act", "user_id=" + b + "&act_id=1");
		loginAs("13900000002", "pw2222");
		ActivityController<ActivitiesMainUI> controller = Robolectric.buildActivity(ActivitiesMainUI.class).setup();
		ActivitiesMainUI main = controller.get();
		FragmentManager fm = main.getSupportFragmentManager();
		waitUntil(() -> list(main).getAdapter() != null);
		// Tapping the footer position starts no screen.
		list(main).performItemClick(null, list(main).getCount() - 1, 0);
		assertNull(shadowOf(main).getNextStartedActivity());

		click(main, R.id.tv_activities_main_me);
		waitUntil(() -> fm.findFragmentById(R.id.fl_activities_main_layout) instanceof MeActivitiesFragment
				&& list(main).getAdapter() != null);
		MeActivitiesFragment me = (MeActivitiesFragment) fm.findFragmentById(R.id.fl_activities_main_layout);
		// The next get_all_act reply is null, the failed case; the refresh still updates the
		// header time and keeps the earlier row, whose tap opens the management screen.
		server.answerNext("get_all_act", null);
		me.scrollRefresh();
		waitUntil(() -> text(main, R.id.head_lastUpdatedTextView).startsWith("最近更新"));
		list(main).performItemClick(null, 1, 1);
		assertEquals(ActivitiesLaunchUI.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ShadowToast.reset();
		// A reply whose item holds only act_id is treated as a failure, and the footer still opens
		// nothing.
		server.answerNext("get_all_act", "{\"status\":1,\"info\":\"成功\",\"data\":[{\"act_id\":\"3\"}]}");
		me.scrollRefresh();
		waitToast("获取数据失败");
		list(main).performItemClick(null, list(main).getCount() - 1, 0);
		assertNull(shadowOf(main).getNextStartedActivity());

		click(main, R.id.tv_activities_main_me_to);
		waitUntil(() -> fm.findFragmentById(R.id.fl_activities_main_layout) instanceof MeToActivitiesFragment
				&& list(main).getAdapter() != null);
		list(main).performItemClick(null, list(main).getCount() - 1, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		// back through the stack, the earlier lists show their rows again in their new views
		fm.popBackStackImmediate();
		waitUntil(() -> fm.findFragmentById(R.id.fl_activities_main_layout) instanceof MeActivitiesFragment
				&& list(main).getAdapter() != null && rows(main) == 1);
		fm.popBackStackImmediate();
		waitUntil(() -> fm.findFragmentById(R.id.fl_activities_main_layout) instanceof NewActivitiesFragment
				&& list(main).getAdapter() != null && rows(main) == 1);

		// holding the stand-in backend keeps the joined list's reply back until the screen is gone
		synchronized (server) {
			click(main, R.id.tv_activities_main_me_to);
			// The joined list's request is sent but cannot be answered before the activity is
			// destroyed.
			controller.pause().stop().destroy();
		}
		// After the lock is released the late reply reaches a destroyed screen; idling the looper
		// runs its handler, and the test passes if nothing throws.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launch: type, name, time from TimeUI, address and an invited friend; my list opens. */
	@Test
	public void launchWithTimeAndInvitationOpensMyList() throws Exception {
		loginAs("13900000001", "pw1111");
		ActivitiesMainUI main = mainLoaded();
		click(main, R.id.btn_common_header_complete);
		ActivitiesLaunchUI launch = next(main, ActivitiesLaunchUI.class);
		GridView types = (GridView) launch.findViewById(R.id.gv_activities_launch_act_type);
		// Grid position 2 is stored as act_type "3", as checked below.
		types.performItemClick(types.getChildAt(2), 2, 2);
		((EditText) launch.findViewById(R.id.et_act_launch_name)).setText("Hike");
		((EditText) launch.findViewById(R.id.et_act_launch_address)).setText("Hill");

		click(launch, R.id.tv_act_launch_time);
		TimeUI time = next(launch, TimeUI.class);
		// Year item 1 is next year and hour item 9 is 09; with the picker's other fields left as
		// they are, the result reads next year-01-01 09:00.
		click(time, R.id.btn_year);
		ListView years = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_window);
		years.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		click(time, R.id.btn_h);
		ListView hours = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_window);
		hours.performItemClick(null, 9, 9);
		shadowOf(Looper.getMainLooper()).idle();
		click(time, R.id.btn_time_ok);
		// TimeUI's result is handed back by hand because Robolectric does not route results
		// between activities.
		shadowOf(launch).receiveResult(time.getIntent(), shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
		String when = (Calendar.getInstance().get(Calendar.YEAR) + 1) + "-01-01 09:00";
		assertEquals(when, text(launch, R.id.tv_act_launch_time));

		click(launch, R.id.ll_activities_launch_yaoqing);
		ActivitiesYaoQingUI yq = next(launch, ActivitiesYaoQingUI.class);
		tap(member(openGroup(yq, 0), "Bob"));
		click(yq, R.id.btn_common_header_complete);
		// The form comes back from the invitation picker with its name and its ticked type kept.
		ActivitiesLaunchUI back = next(yq, ActivitiesLaunchUI.class);
		assertEquals("Hike", text(back, R.id.et_act_launch_name));
		GridView ticked = (GridView) back.findViewById(R.id.gv_activities_launch_act_type);
		assertEquals(View.VISIBLE, ticked.getChildAt(2).findViewById(R.id.iv_act_item_ok).getVisibility());
		click(back, R.id.btn_act_launch_submit);
		waitToast("活动发起成功");

		// After a successful launch the tab switches to the user's own list, which now has the new
		// activity as its one row.
		waitUntil(() -> main.getSupportFragmentManager()
				.findFragmentById(R.id.fl_activities_main_layout) instanceof MeActivitiesFragment && rows(main) == 1);
		JSONObject act = info("1");
		assertEquals("3", act.getString("act_type"));
		assertEquals("Hill", act.getString("act_address"));
		// The invitee list is saved locally, and b's invited list (type=1) has the activity.
		waitUntil(() -> new ActYaoqUserDBOpenHelper(main).getAllActUser("1").equals(Arrays.asList(b)));
		assertEquals(1, post("get_all_act", "p=1&num=15&type=1&user_id=" + b).getJSONArray("data").length());
	}

	/** Details, type icon, members, join and quit with their rule, member info, discussion. */
	@Test
	public void detailsJoinQuitMemberInfoAndDiscussion() throws Exception {
		String id = launch(a, "");
		loginAs("13900000002", "pw2222");
		ActivitiesMainUI main = mainLoaded();
		// Row 1 is the first activity, since row 0 is the header.
		list(main).performItemClick(null, 1, 1);
		ActivitiesInfoUI details = next(main, ActivitiesInfoUI.class);
		waitUntil(() -> "Picnic".equals(text(details, R.id.tv_activities_info_name)));
		assertEquals("2030-05-06 18:30", text(details, R.id.tv_activities_info_time));
		assertEquals("Ann", text(details, R.id.tv_activities_info_fqr_name));
		// act_type 5 selects the act_type_5 icon.
		assertEquals(R.drawable.act_type_5, backgroundRes(details, R.id.iv_activities_info_shuxing));
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_activities_info_add).getVisibility());
		click(details, R.id.btn_activities_info_add);
		waitToast("参加活动成功");
		// Joining adds b beside the initiator, giving two members.
		assertEquals(2, info(id).getJSONArray("act_member").length());

		click(main, R.id.tv_activities_main_me_to);
		waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fl_activities_main_layout)
				instanceof MeToActivitiesFragment && list(main).getAdapter() != null && rows(main) == 1);
		list(main).performItemClick(null, 1, 1);
		ActivitiesInfoUI joined = next(main, ActivitiesInfoUI.class);
		GridView members = (GridView) joined.findViewById(R.id.gv_activities_info_member);
		waitUntil(() -> members.getChildCount() == 2);
		// The first member cell is the initiator; tapping it opens friend info for a.
		members.getChildAt(0).findViewById(R.id.iv_activities_item_user).performClick();
		Intent friend = next(joined, FriendsInfoUI.class).getIntent();
		assertEquals(a, friend.getStringExtra("user_id"));
		click(joined, R.id.btn_activities_info_exit);
		waitToast("退出活动成功");
		assertEquals(1, info(id).getJSONArray("act_member").length());
		// A second exit fails because b is no longer a member.
		click(joined, R.id.btn_activities_info_exit);
		waitToast("退出活动失败");

		// The discussion intent carries the activity id, the initiator id and type 3, the type
		// used for a joined activity.
		click(joined, R.id.ll_activities_info_taolun);
		Intent talk = shadowOf(joined).getNextStartedActivity();
		assertEquals(ActivitiesTaoLunUI.class.getName(), talk.getComponent().getClassName());
		assertEquals(id, talk.getStringExtra("act_id"));
		assertEquals(a, talk.getStringExtra("act_fqr_id"));
		assertEquals(3, talk.getIntExtra("type", 0));
	}

	/** The type may be left empty, as the launch screen allows: its details open without an icon. */
	@Test
	public void activityWithoutTypeOpensItsDetails() throws Exception {
		// act_type is the literal "null" and the other fields are empty; the details still load
		// and leave the type icon without a background.
		JSONObject r = post("add_act", "user_id=" + a + "&act_type=null&act_name=Walk&act_time=&act_address=&act_desc=");
		Intent intent = new Intent().putExtra("act_id", r.getJSONObject("data").getString("act_id"));
		ActivitiesInfoUI details = Robolectric.buildActivity(ActivitiesInfoUI.class, intent).setup().get();
		waitUntil(() -> "Walk".equals(text(details, R.id.tv_activities_info_name)));
		assertNull(details.findViewById(R.id.iv_activities_info_shuxing).getBackground());
	}

	/** Manage and invite: my activity loads, is edited and saved, and invites one more friend. */
	@Test
	public void manageEditSaveAndInviteKeepsTheInvited() throws Exception {
		// b is invited and has joined, and the local table already lists b, as if a had launched
		// the activity on this device.
		String id = launch(a, "&act_member=" + b);
		post("confirm_join_act", "user_id=" + b + "&act_id=" + id);
		loginAs("13900000001", "pw1111");
		new ActYaoqUserDBOpenHelper(RuntimeEnvironment.getApplication()).insert(id, Arrays.asList(b));
		ActivitiesMainUI main = mainLoaded();
		click(main, R.id.tv_activities_main_me);
		waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fl_activities_main_layout)
				instanceof MeActivitiesFragment && list(main).getAdapter() != null && rows(main) == 1);
		list(main).performItemClick(null, 1, 1);
		ActivitiesLaunchUI manage = next(main, ActivitiesLaunchUI.class);
		waitUntil(() -> "Picnic".equals(text(manage, R.id.et_act_launch_name)));
		// With act_state "0" the submit button offers the full-members action.
		assertEquals("成员已满", text(manage, R.id.btn_act_launch_submit));
		assertEquals(R.drawable.act_type_5, backgroundRes(manage, R.id.iv_act_launch_type));
		assertEquals(2, ((GridView) manage.findViewById(R.id.gv_activities_launch_member)).getAdapter().getCount());

		// The header button toggles into edit mode and shows the save label; pressing it again
		// saves, keeping the type at 5.
		click(manage, R.id.btn_common_header_complete);
		assertEquals("保存", text(manage, R.id.btn_common_header_complete));
		((EditText) manage.findViewById(R.id.et_act_launch_name)).setText("Beach");
		click(manage, R.id.btn_common_header_complete);
		waitToast("活动保存成功");
		assertEquals("Beach", info(id).getString("act_name"));
		assertEquals("5", info(id).getString("act_type"));

		click(manage, R.id.btn_common_header_complete);
		click(manage, R.id.ll_activities_launch_yaoqing);
		ActivitiesYaoQingUI yq = next(manage, ActivitiesYaoQingUI.class);
		ExpandableListView lv = openGroup(yq, 0);
		// A friend already invited shows no checkbox and a gray row, so b cannot be invited twice.
		assertEquals(View.INVISIBLE, member(lv, "Bob").getVisibility());
		View bobRow = (View) member(lv, "Bob").getParent();
		assertEquals(manage.getResources().getColor(R.color.gray), ((ColorDrawable) bobRow.getBackground()).getColor());
		tap(member(lv, "Cat"));
		click(yq, R.id.btn_common_header_complete);
		ActivitiesLaunchUI saving = next(yq, ActivitiesLaunchUI.class);
		// back to the invitations before saving: Cat now shows as invited and is still sent
		waitUntil(() -> new ActYaoqUserDBOpenHelper(main).getAllActUser(id).equals(Arrays.asList(b, c)));
		click(saving, R.id.ll_activities_launch_yaoqing);
		ActivitiesYaoQingUI again = next(saving, ActivitiesYaoQingUI.class);
		assertEquals(View.INVISIBLE, member(openGroup(again, 0), "Cat").getVisibility());
		click(again, R.id.btn_common_header_complete);
		saving = next(again, ActivitiesLaunchUI.class);
		click(saving, R.id.btn_common_header_complete);
		waitToast("活动保存成功");
		// After the save c has two tips and one invited activity, and the local list stays b then
		// c.
		assertEquals(2, post("check_tip", "user_id=" + c).getInt("data"));
		assertEquals(1, post("get_all_act", "p=1&num=15&type=1&user_id=" + c).getJSONArray("data").length());
		waitUntil(() -> new ActYaoqUserDBOpenHelper(main).getAllActUser(id).equals(Arrays.asList(b, c)));
		click(saving, R.id.ll_activities_launch_taolun);
		// The discussion opened from management names a as its initiator.
		assertEquals(a, shadowOf(saving).getNextStartedActivity().getStringExtra("act_fqr_id"));
	}

	/** Rules: members full then resume; inviting refused while full and once cancelled. */
	@Test
	public void fullThenResumeAndInvitingRefusedWhenFullOrCancelled() throws Exception {
		String id = launch(a, "");
		loginAs("13900000001", "pw1111");
		// The management screen opened directly, as the own list opens it: type 2 and state "0".
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivitiesLaunchUI.class)
				.putExtra("type", 2).putExtra("act_id", id).putExtra("act_state", "0");
		ActivitiesLaunchUI manage = Robolectric.buildActivity(ActivitiesLaunchUI.class, open).setup().get();
		waitUntil(() -> "Picnic".equals(text(manage, R.id.et_act_launch_name)));
		click(manage, R.id.btn_common_header_complete); // 编辑 unlocks the invitation row
		assertTrue(manage.findViewById(R.id.ll_activities_launch_yaoqing).isEnabled());

		// Full members moves the state to "1", and inviting is then refused with a toast.
		confirmed(manage, R.id.btn_act_launch_submit, "您确定要成员已满吗？", "成员已满成功", id, "1");
		click(manage, R.id.ll_activities_launch_yaoqing);
		assertEquals("该活动已暂停，不能邀请好友", ShadowToast.getTextOfLatestToast());

		// Resuming moves the state back to "0", and the button offers full members again.
		confirmed(manage, R.id.btn_act_launch_submit, "您确定要恢复活动吗？", "恢复活动成功", id, "0");
		assertEquals("成员已满", text(manage, R.id.btn_act_launch_submit));

		// Cancelling moves the state to "2"; inviting is refused and no screen is started.
		confirmed(manage, R.id.btn_act_launch_cancle, "您确定要取消活动吗？", "取消活动成功", id, "2");
		click(manage, R.id.ll_activities_launch_yaoqing);
		assertEquals("该活动已取消，不能邀请好友", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(manage).getNextStartedActivity());
	}

	/** Rule: the name is required; nothing is sent without it. */
	@Test
	public void emptyNameIsRefused() throws Exception {
		loginAs("13900000001", "pw1111");
		ActivitiesLaunchUI launch = Robolectric.buildActivity(ActivitiesLaunchUI.class).setup().get();
		GridView types = (GridView) launch.findViewById(R.id.gv_activities_launch_act_type);
		// A type is picked, but the name is left empty.
		types.performItemClick(types.getChildAt(0), 0, 0);
		click(launch, R.id.btn_act_launch_submit);
		assertEquals("主题不能为空", ShadowToast.getTextOfLatestToast());
		// After a short pause the backend still lists no activity launched by a (type=2).
		Thread.sleep(300);
		assertEquals(0, post("get_all_act", "p=1&num=15&type=2&user_id=" + a).getJSONArray("data").length());
	}

	/** Invitations for the administrator: group "0" lists every user, all ticked, and all are invited. */
	@Test
	public void administratorsGroupZeroInvitesEveryUser() throws Exception {
		// The administrator's group 0 holds every registered user, each ticked from the start.
		loginAs("18200000000", TestSupport.ADMIN_PASSWORD);
		ActivitiesYaoQingUI yq = Robolectric.buildActivity(ActivitiesYaoQingUI.class).setup().get();
		ExpandableListView lv = openGroup(yq, 0);
		assertEquals(3, lv.getExpandableListAdapter().getChildrenCount(0));
		assertTrue(((CheckBox) member(lv, "Cat")).isChecked());
		click(yq, R.id.btn_common_header_complete);
		String invited = shadowOf(yq).getNextStartedActivity().getStringExtra("act_member");
		// The started intent's act_member is a comma-separated id list that must include all three
		// users.
		assertTrue(invited, Arrays.asList(invited.split(",")).containsAll(Arrays.asList(a, b, c)));
	}

	/** The tab recreated (a rotation) shows the one list it had, with its tab marked. */
	@Test
	public void recreatedTabKeepsOneListAndItsMark() throws Exception {
		loginAs("13900000001", "pw1111");
		ActivityController<ActivitiesMainUI> controller = Robolectric.buildActivity(ActivitiesMainUI.class).setup();
		click(controller.get(), R.id.tv_activities_main_me);
		waitUntil(() -> controller.get().getSupportFragmentManager()
				.findFragmentById(R.id.fl_activities_main_layout) instanceof MeActivitiesFragment);
		// After recreation the container holds a single fragment view and the own tab stays green.
		ActivitiesMainUI main = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.fl_activities_main_layout)).getChildCount());
		assertEquals(main.getResources().getColor(R.color.green),
				((TextView) main.findViewById(R.id.tv_activities_main_me)).getCurrentTextColor());
	}

	/** Invitations: a friend unticked in a ticked group stays unticked when the group is shown again. */
	@Test
	public void friendUntickedInATickedGroupStaysUnticked() throws Exception {
		loginAs("13900000001", "pw1111");
		ActivitiesYaoQingUI yq = Robolectric.buildActivity(ActivitiesYaoQingUI.class).setup().get();
		ExpandableListView lv = openGroup(yq, 0);
		// Ticking the group's checkbox ticks every member in it.
		tap(lv.getChildAt(0).findViewById(R.id.cb_activities_yaoqing_one_item));
		waitUntil(() -> ((CheckBox) member(lv, "Bob")).isChecked());
		tap(member(lv, "Bob"));
		// The group is collapsed and then expanded again; b's unticked state must survive being
		// shown again.
		lv.performItemClick(lv.getChildAt(0), 0, 0); // collapse
		waitUntil(() -> lv.getChildCount() == 1);
		openGroup(yq, 0);
		assertFalse(((CheckBox) member(lv, "Bob")).isChecked());
		click(yq, R.id.btn_common_header_complete);
		// Only c is sent as the invitee.
		assertEquals(c, shadowOf(yq).getNextStartedActivity().getStringExtra("act_member"));
	}

	/** Launch and manage: a new form scrolls by touch; after a failed load 编辑 still opens the form. */
	@Test
	public void launchFormScrollsAndEditsAfterAFailedLoad() throws Exception {
		loginAs("13900000001", "pw1111");
		ActivitiesLaunchUI launch = Robolectric.buildActivity(ActivitiesLaunchUI.class).setup().get();
		View form = launch.findViewById(R.id.gv_act_launch_all);
		long t = SystemClock.uptimeMillis();
		// An upward drag of 250 px must scroll the form.
		form.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		form.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		form.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 50, 0));
		form.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 50, 0));
		assertTrue(form.getScrollY() > 0);

		// Activity 99 does not exist, so loading it fails.
		Intent missing = new Intent().putExtra("type", 2).putExtra("act_id", "99").putExtra("act_state", "0");
		ActivitiesLaunchUI manage = Robolectric.buildActivity(ActivitiesLaunchUI.class, missing).setup().get();
		waitToast("获取数据失败");
		// Even after the failed load, the header button still switches the form into edit mode.
		click(manage, R.id.btn_common_header_complete);
		assertEquals("保存", text(manage, R.id.btn_common_header_complete));
	}
}
