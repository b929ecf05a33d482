/*
 * Drives the friends screens under Robolectric against a backend object, checking both what the
 * views show and what the backend returns afterwards. setUp registers two accounts and installs a
 * contacts provider whose rows each test sets through contacts. friendsTab logs in and builds
 * FriendsMainUI, whose tab buttons swap the fragment in one container. Helpers wait on adapter
 * counts, build rows through the adapter, fake swipes and read a fragment's private handler so
 * tests can inject or await its messages. Server-side effects are checked with post and count on
 * the same paths the app calls.
 */
package com.velvodex;

import static com.velvodex.TestSupport.click;
import static com.velvodex.TestSupport.text;
import static com.velvodex.TestSupport.tap;
import static com.velvodex.TestSupport.next;
import static com.velvodex.TestSupport.post;
import static com.velvodex.TestSupport.register;
import static com.velvodex.TestSupport.waitToast;
import static com.velvodex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvodex.beans.AddFriendNo;
import com.velvodex.beans.FriendsBean;
import com.velvodex.db.operate.FriendsDBOpenHelper;
import com.velvodex.ui.friends.AddFriendsFragment;
import com.velvodex.ui.friends.AllFriendsFragment;
import com.velvodex.ui.friends.CreateGroupFriendsUI;
import com.velvodex.ui.friends.FriendsInfoUI;
import com.velvodex.ui.friends.FriendsMainUI;
import com.velvodex.ui.friends.GroupFriendsAddUI;
import com.velvodex.ui.friends.GroupFriendsFragment;
import com.velvodex.ui.friends.GroupFriendsListUI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import backend.StubBackend;

/** The friends tab, all friends, groups, group members, add friends and friend info. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Phone numbers and the shared password. A and B are registered in setUp, while C is
	 * registered only by a test that needs it.
	 */
	private static final String A = "13800000001", B = "13800000002", C = "13900000003", PW = "secret1";

	private StubBackend backend;
	/**
	 * User ids returned by register, distinct from the phone numbers: forms sent with post carry
	 * these ids, while logins use A and B.
	 */
	private String a, b;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		// the phone's contacts: AccountTest's stand-in provider
		contacts();
		Robolectric.setupContentProvider(AccountTest.Contacts.class, ContactsContract.AUTHORITY);
		a = register(A, "Ann", PW);
		b = register(B, "Ben", PW);
	}

	/** Name and number pairs, as the phone's contact table gives them. */
	private static void contacts(String... pairs) {
		// Pairs are read two at a time, so an odd count drops the trailing name.
		String[][] rows = new String[pairs.length / 2][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new String[] {pairs[2 * i], pairs[2 * i + 1]};
		}
		AccountTest.Contacts.rows = rows;
	}

	/**
	 * Takes user ids. The request goes from from to to, and to accepts it, so both accounts end up
	 * friends.
	 */
	private static void befriend(String from, String to) {
		post("add_velvodex", "user_id=" + from + "&friend_id=" + to);
		post("accept_velvodex", "user_id=" + to + "&friend_id=" + from);
	}

	/** Logs in and starts the friends tab as ControlCenterUI's TabHost would. */
	private static ActivityController<FriendsMainUI> friendsTab(String phone, String password) {
		// The login comes before setup(), which runs onCreate through onResume, so the tab's first
		// loads run as this account.
		TestSupport.login(phone, password);
		return Robolectric.buildActivity(FriendsMainUI.class).setup();
	}

	private static Fragment shown(FriendsMainUI ui) {
		// The fragment currently in the container, which each tab click replaces.
		return ui.getSupportFragmentManager().findFragmentById(R.id.fl_friends_main_layout);
	}

	private static ListView rows(Activity activity, int id, int count) {
		ListView lv = (ListView) activity.findViewById(id);
		// Waits for an adapter with exactly count rows, so a count of 0 checks that a list
		// finished loading empty rather than not loaded yet.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
		return lv;
	}

	private static View row(ListView lv, int position) {
		// A null convertView makes the adapter build a new row on every call. A test that must
		// swipe and then tap the same row keeps one reference, as with bob and team.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** A sideways swipe over a row, which shows its delete button. */
	private static void swipe(View row) {
		// A press at x=100 and a release 50 ms later at x=160 on the same y: a 60-pixel move to
		// the right.
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 10, 0));
	}

	private static int count(String path, String form) throws Exception {
		// The number of entries in the data array of the backend's reply.
		return post(path, form).getJSONArray("data").length();
	}

	private static Handler handlerOf(Fragment fragment) throws Exception {
		// getDeclaredField looks only at the fragment's own class, so mHandler must be declared
		// there and not on a superclass.
		java.lang.reflect.Field field = fragment.getClass().getDeclaredField("mHandler");
		field.setAccessible(true);
		return (Handler) field.get(fragment);
	}

	private static List<Map<String, String>> synced() {
		// The rows that a contacts sync stored in the app's friends database.
		return new FriendsDBOpenHelper(RuntimeEnvironment.getApplication()).getAllUser();
	}

	private static void syncContacts(FriendsMainUI ui) {
		click(ui, R.id.btn_common_header_complete);
		// The header button starts a sync behind a dialog, and the sync counts as done once the
		// latest dialog is no longer showing.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tabsSwitchThroughBroadcastAndSyncKeepsOneRowPerNumber() {
		contacts("Bob", B);
		FriendsMainUI ui = friendsTab(A, PW).get();
		int green = ui.getResources().getColor(R.color.green);
		// Each click is checked both by the fragment type shown and by the label's colour turning
		// green.
		assertTrue(shown(ui) instanceof AllFriendsFragment);
		click(ui, R.id.tv_friends_main_group);
		assertTrue(shown(ui) instanceof GroupFriendsFragment);
		assertEquals(green, ((TextView) ui.findViewById(R.id.tv_friends_main_group)).getCurrentTextColor());
		click(ui, R.id.tv_friends_main_add);
		assertTrue(shown(ui) instanceof AddFriendsFragment);
		click(ui, R.id.tv_friends_main_all);
		assertTrue(shown(ui) instanceof AllFriendsFragment);
		assertEquals(green, ((TextView) ui.findViewById(R.id.tv_friends_main_all)).getCurrentTextColor());

		syncContacts(ui);
		assertEquals("Bob", synced().get(0).get("phone_name"));
		// Besides storing the contact name, a sync sets the tongbu flag in the config preferences.
		assertTrue(ui.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("tongbu", false));
		// the contact renamed on the phone: the next sync renames the stored row
		contacts("Bobby", B);
		syncContacts(ui);
		// Still one row after the rename, so a second sync updates the stored number's row instead
		// of adding another.
		assertEquals(1, synced().size());
		assertEquals("Bobby", synced().get(0).get("phone_name"));
	}

	@Test
	public void administratorSeesEveryUserAndOnlyThatTab() {
		// The administrator account sees only the all-users label. Its list holds both registered
		// accounts in registration order.
		FriendsMainUI ui = friendsTab("18200000000", TestSupport.ADMIN_PASSWORD).get();
		assertEquals(View.GONE, ui.findViewById(R.id.tv_friends_main_all).getVisibility());
		assertEquals(View.GONE, ui.findViewById(R.id.tv_friends_main_add).getVisibility());
		assertEquals(View.GONE, ui.findViewById(R.id.btn_common_header_complete).getVisibility());
		assertEquals(View.VISIBLE, ui.findViewById(R.id.tv_friends_main_all_user).getVisibility());
		ListView lv = rows(ui, R.id.lv_all_velvodex, 2);
		assertEquals("Ann", ((FriendsBean) lv.getAdapter().getItem(0)).getNick());
		assertEquals("Ben", ((FriendsBean) lv.getAdapter().getItem(1)).getNick());
	}

	@Test
	public void allFriendsHelperFirstContactNameThroughCheckStrInfoAndDelete() throws Exception {
		befriend(a, b);
		// The contact number carries a country prefix and separators, yet the synced row for B
		// gets the name Bob below.
		contacts("Bob", "+86 138-0000-0002");
		FriendsMainUI ui = friendsTab(A, PW).get();
		syncContacts(ui);
		click(ui, R.id.tv_friends_main_all);
		ListView lv = rows(ui, R.id.lv_all_velvodex, 2);
		// Two rows for one friend: row 0 is the extra user id 9999 and row 1 is the friend with
		// the contact name.
		assertEquals("9999", ((FriendsBean) lv.getAdapter().getItem(0)).getUser_id());
		assertEquals("Bob", ((FriendsBean) lv.getAdapter().getItem(1)).getName());
		// scrolling hands the helper's row over to a friend
		View reused = lv.getAdapter().getView(1, row(lv, 0), lv);
		// Binding position 1 into the view built for position 0 must reset the number label, so
		// nothing from the first row's binding carries over.
		assertEquals("手机：", ((TextView) reused.findViewById(R.id.tv_all_friends_item_num_bef)).getText().toString());

		tap(row(lv, 1));
		FriendsInfoUI info = next(ui, FriendsInfoUI.class);
		waitUntil(() -> "Ben".equals(text(info, R.id.tv_friends_info_nick)));
		assertEquals("Bob", text(info, R.id.tv_friends_info_name));
		// Both action buttons stay hidden when the info screen is opened from the friends list.
		assertEquals(View.GONE, info.findViewById(R.id.btn_friends_info_add).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.btn_friends_info_again).getVisibility());

		View bob = row(lv, 1);
		swipe(bob);
		View del = bob.findViewById(R.id.btn_all_friends_item_del);
		assertEquals(View.VISIBLE, del.getVisibility());
		tap(del);
		// The row leaves the list, and the backend's friend list for Ann is empty too.
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		assertEquals(0, count("get_all_velvodex", "user_id=" + a));
	}

	@Test
	public void groupsCreateWithTickedFriendOpenAndDelete() throws Exception {
		befriend(a, b);
		ActivityController<FriendsMainUI> tab = friendsTab(A, PW);
		FriendsMainUI ui = tab.get();
		click(ui, R.id.tv_friends_main_group);
		// The group list is captured while it is still empty; the same ListView is checked again
		// after the save.
		ListView groups = rows(ui, R.id.lv_group_velvodex, 0);

		click(ui, R.id.tv_group_friends_create);
		CreateGroupFriendsUI create = next(ui, CreateGroupFriendsUI.class);
		ListView friends = rows(create, R.id.lv_create_group_velvodex, 1);
		tap(row(friends, 0).findViewById(R.id.cb_create_group_friends_item_selected));
		// the row bound again (scrolled back) keeps the tick
		assertTrue(((CheckBox) row(friends, 0).findViewById(R.id.cb_create_group_friends_item_selected)).isChecked());
		((EditText) create.findViewById(R.id.et_create_group_friends_name)).setText("Team");
		click(create, R.id.btn_create_group_velvodex_save);
		waitUntil(create::isFinishing);
		// Pausing and resuming the tab makes the group list load again, which picks up the new
		// group.
		tab.pause().resume();
		waitUntil(() -> groups.getAdapter().getCount() == 1);
		// Each group item is a String array: index 0 is the group id used with the backend, and
		// index 1 is the name.
		String[] group = (String[]) groups.getAdapter().getItem(0);
		assertEquals("Team", group[1]);
		assertEquals(1, count("get_group_user", "user_id=" + a + "&f_g_id=" + group[0]));

		tap(row(groups, 0));
		GroupFriendsListUI members = next(ui, GroupFriendsListUI.class);
		assertEquals("Team", text(members, R.id.tv_group_friends_list_name));
		rows(members, R.id.lv_group_friends_list, 1);

		View team = row(groups, 0);
		swipe(team);
		tap(team.findViewById(R.id.btn_group_velvodex_item_del));
		waitUntil(() -> groups.getAdapter().getCount() == 0);
		assertEquals(1, count("get_friend_group", "user_id=" + a)); // only the default group "0"
	}

	@Test
	public void groupMembersInfoRemoveAndAddBack() throws Exception {
		befriend(a, b);
		// Ben is put in two groups, so removing him from one can be shown to leave the other
		// untouched.
		String gid = post("add_group", "user_id=" + a + "&gname=Team&group_member=" + b)
				.getJSONObject("data").getString("f_g_id");
		String other = post("add_group", "user_id=" + a + "&gname=Other&group_member=" + b)
				.getJSONObject("data").getString("f_g_id");
		TestSupport.login(A, PW);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupFriendsListUI.class)
				.putExtra("f_g_id", gid).putExtra("f_g_name", "Team");
		GroupFriendsListUI list = Robolectric.buildActivity(GroupFriendsListUI.class, open).setup().get();
		ListView lv = rows(list, R.id.lv_group_friends_list, 1);
		tap(row(lv, 0));
		FriendsInfoUI info = next(list, FriendsInfoUI.class);
		waitUntil(() -> B.equals(text(info, R.id.tv_friends_info_phone)));

		View ben = row(lv, 0);
		swipe(ben);
		tap(ben.findViewById(R.id.btn_all_friends_item_del));
		waitUntil(() -> lv.getAdapter().getCount() == 0);
		String members = "user_id=" + a + "&f_g_id=" + gid;
		assertEquals(0, count("get_group_user", members));
		// Removal is per group: Ben is still a member of Other.
		assertEquals(1, count("get_group_user", "user_id=" + a + "&f_g_id=" + other));

		click(list, R.id.tv_group_friends_list_add);
		GroupFriendsAddUI add = next(list, GroupFriendsAddUI.class);
		// Opening the add screen finishes the member list. Going back later starts a new list,
		// which the last line waits on.
		assertTrue(list.isFinishing());
		// Only friends outside the group are offered: Ben, removed above.
		ListView outside = rows(add, R.id.lv_group_friends_add, 1);
		tap(row(outside, 0).findViewById(R.id.cb_create_group_friends_item_selected));
		click(add, R.id.btn_common_header_complete);
		waitUntil(() -> outside.getAdapter().getCount() == 0);
		assertEquals(1, count("get_group_user", members));

		click(add, R.id.iv_common_header_back);
		rows(next(add, GroupFriendsListUI.class), R.id.lv_group_friends_list, 1);
	}

	@Test
	public void addFriendsContactsByStateInviteAddThenRequestAccepted() throws Exception {
		contacts("Bob", B, "Carl", C);
		ActivityController<FriendsMainUI> tabA = friendsTab(A, PW);
		FriendsMainUI ui = tabA.get();
		click(ui, R.id.tv_friends_main_add);
		// Bob's number is registered and Carl's is not, and the count label shows both contacts.
		ListView contacts = rows(ui, R.id.lv_add_velvodex_two, 2);
		assertEquals("(2)", text(ui, R.id.tv_add_friends_txl_count));
		AddFriendNo bob = (AddFriendNo) contacts.getAdapter().getItem(0);
		assertEquals("1", bob.getState());
		View carl = row(contacts, 1);
		// Carl has no account, so his row offers only the invite, which sends one message to his
		// number.
		assertEquals(View.GONE, carl.findViewById(R.id.btn_add_friends_two_item_add).getVisibility());
		tap(carl.findViewById(R.id.btn_add_friends_two_item_yq));
		waitUntil(() -> backend.sentMessages(C).size() == 1);

		View bobRow = row(contacts, 0);
		tap(bobRow);
		Intent info = shadowOf(ui).getNextStartedActivity();
		// The info screen is opened with index 2, the value that shows its add button in
		// friendInfoAcceptsOrAddsByIndex.
		assertEquals(2, info.getIntExtra("index", 0));
		assertEquals(b, info.getStringExtra("user_id"));
		// Bob's row scrolled on to Carl keeps neither Bob's nick nor his tap
		View reused = contacts.getAdapter().getView(1, row(contacts, 0), contacts);
		assertEquals("", ((TextView) reused.findViewById(R.id.tv_add_friends_two_item_nick)).getText().toString());
		tap(reused);
		// The reused row must carry no listener from Bob's binding, so tapping it starts nothing.
		assertNull(shadowOf(ui).getNextStartedActivity());
		tap(bobRow.findViewById(R.id.btn_add_friends_two_item_add));
		// Adding moves Bob's state from 1 to 2 in the list, without a reload.
		waitUntil(() -> "2".equals(((AddFriendNo) contacts.getAdapter().getItem(0)).getState()));

		// a later visit reads the contacts stored at the first one
		click(ui, R.id.tv_friends_main_all);
		click(ui, R.id.tv_friends_main_add);
		rows(ui, R.id.lv_add_velvodex_two, 2);
		tabA.destroy();

		FriendsMainUI uiB = friendsTab(B, PW).get();
		click(uiB, R.id.tv_friends_main_add);
		// Ben sees Ann's request as one pending row.
		ListView requests = rows(uiB, R.id.lv_add_velvodex_one, 1);
		assertEquals("(1)", text(uiB, R.id.tv_add_friends_dyz_count));
		View ann = row(requests, 0);
		tap(ann);
		// A pending request opens the info screen with index 1, which shows the accept button.
		assertEquals(1, shadowOf(uiB).getNextStartedActivity().getIntExtra("index", 0));
		tap(ann.findViewById(R.id.btn_address_list_item));
		waitUntil(() -> requests.getAdapter().getCount() == 0);
		assertEquals("(0)", text(uiB, R.id.tv_add_friends_dyz_count));
		// Accepting clears the pending row and the count, and makes the two accounts friends on
		// the backend.
		assertEquals(1, count("get_all_velvodex", "user_id=" + a));
	}

	/** A reply with status 1 whose rows lack a key is shown as a failed load on each list. */
	@Test
	public void aReplyLackingAKeyShowsTheFailure() throws Exception {
		// Status 1 marks success, but the rows lack fields the lists read, so each parse fails and
		// a failure toast appears.
		String lacking = "{\"status\":1,\"info\":\"\",\"data\":[{\"user_id\":\"" + b + "\",\"nick\":\"Ben\"}]}";
		// answerNext sets the reply for only the next call to that path; later calls are answered
		// as usual.
		backend.answerNext("get_all_velvodex", lacking);
		FriendsMainUI ui = friendsTab(A, PW).get();
		waitToast("请求数据失败");
		backend.answerNext("get_friend_group", "{\"status\":1,\"info\":\"\",\"data\":[{\"f_g_id\":\"1\"}]}");
		click(ui, R.id.tv_friends_main_group);
		waitToast("获取数据失败");
		backend.answerNext("add_velvodex_list", "{\"status\":1,\"info\":\"\",\"data\":{\"checkdata\":[]}}");
		click(ui, R.id.tv_friends_main_add);
		waitToast("请求数据失败");
		backend.answerNext("get_group_user", lacking);
		// Group id 0 with an empty name, opened straight from an intent so the member list's own
		// failure path runs.
		Intent open = new Intent(ui, GroupFriendsListUI.class).putExtra("f_g_id", "0").putExtra("f_g_name", "");
		Robolectric.buildActivity(GroupFriendsListUI.class, open).setup();
		waitToast("获取数据失败");
	}

	/** Leaving the friends tab while a list loads: the reply that comes after is dropped. */
	@Test
	public void leavingBeforeAReplyDropsIt() throws Exception {
		// A pending request gives the add tab something to load, and tongbu is preset as a
		// finished sync leaves it.
		post("add_velvodex", "user_id=" + b + "&friend_id=" + a); // a request waits for Ann
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean("tongbu", true).commit();
		int[] tabs = {R.id.tv_friends_main_all, R.id.tv_friends_main_group, R.id.tv_friends_main_add};
		// The message code each tab's handler receives for its list reply, parallel to tabs.
		int[] replies = {2, 3, 2};
		for (int i = 0; i < tabs.length; i++) {
			ActivityController<FriendsMainUI> tab = friendsTab(A, PW);
			Handler handler;
			synchronized (backend) { // the stand-in answers once the screen has gone
				click(tab.get(), tabs[i]);
				handler = handlerOf(shown(tab.get()));
				tab.destroy();
			}
			// Polls for up to five seconds until the late reply is queued on the handler of the
			// destroyed screen.
			long end = System.currentTimeMillis() + 5000;
			while (!handler.hasMessages(replies[i]) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertTrue(handler.hasMessages(replies[i]));
			// Runs that late message after destroy. An exception while handling it would fail the
			// test.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void friendInfoAcceptsOrAddsByIndex() throws Exception {
		String c = register(C, "Cid", PW);
		post("add_velvodex", "user_id=" + a + "&friend_id=" + b);
		TestSupport.login(B, PW);
		// Logged in as Ben, index 1 shows the accept path for Ann's request: the add button is
		// hidden and the other button accepts.
		FriendsInfoUI accept = info(a, 1);
		waitUntil(() -> "Ann".equals(text(accept, R.id.tv_friends_info_nick)));
		assertEquals(A, text(accept, R.id.tv_friends_info_phone));
		assertEquals(View.GONE, accept.findViewById(R.id.btn_friends_info_add).getVisibility());
		click(accept, R.id.btn_friends_info_again);
		waitUntil(accept::isFinishing);
		assertEquals(1, count("get_all_velvodex", "user_id=" + b));

		TestSupport.login(C, PW);
		// Logged in as Cid, index 2 shows only the add button, which sends a request that appears
		// first in Ann's pending list.
		FriendsInfoUI add = info(a, 2);
		assertEquals(View.GONE, add.findViewById(R.id.btn_friends_info_again).getVisibility());
		click(add, R.id.btn_friends_info_add);
		waitUntil(add::isFinishing);
		JSONObject waiting = post("add_velvodex_list", "user_id=" + a + "&phone_list=[]").getJSONObject("data");
		assertEquals(c, waiting.getJSONArray("checkdata").getJSONObject(0).getString("user_id"));

		FriendsInfoUI again = info(a, 2);
		waitUntil(() -> "Ann".equals(text(again, R.id.tv_friends_info_nick)));
		click(again, R.id.btn_friends_info_add);
		// A second request to the same user is answered with a failure toast, and the progress
		// dialog is closed again.
		waitToast("操作失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static FriendsInfoUI info(String userId, int index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsInfoUI.class)
				.putExtra("user_id", userId).putExtra("index", index);
		return Robolectric.buildActivity(FriendsInfoUI.class, intent).setup().get();
	}

	@Test
	public void addingOneselfIsRefusedWithoutRequest() throws Exception {
		FriendsMainUI ui = friendsTab(A, PW).get();
		click(ui, R.id.tv_friends_main_add);
		waitUntil(() -> "(0)".equals(text(ui, R.id.tv_add_friends_txl_count)));
		// Message code 20 carries a user id to add. Sending Ann her own id must raise the self-add
		// toast without opening a dialog.
		handlerOf(shown(ui)).sendMessage(Message.obtain(null, 20, a));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("不能添加本人为好友", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void deletingDefaultGroupIsRefused() throws Exception {
		FriendsMainUI ui = friendsTab(A, PW).get();
		click(ui, R.id.tv_friends_main_group);
		rows(ui, R.id.lv_group_velvodex, 0);
		// Message code 2 carries the group id to delete. Id 0 is the default group, so a toast
		// refuses it and no dialog stays open.
		handlerOf(shown(ui)).sendMessage(Message.obtain(null, 2, "0"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("该分组为默认分组，不能删除", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
