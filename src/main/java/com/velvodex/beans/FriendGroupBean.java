/*
 * Pairs a friend group's id and name with the friends in it and a checked flag for selection
 * lists. The children list is stored and returned as the same reference, so edits made through
 * getListChildren change the group itself.
 */
package com.velvodex.beans;

import java.util.List;

/**
 * 好友圈子. g_id "0" is the default group that holds all friends.
 */
public class FriendGroupBean {

	//圈子id
	private String g_id ;

	//圈子名称
	private String g_name ;

	//圈子中的好友
	private List<FriendsBean> listChildren ;

	//是否选中
	private boolean checked ;


	public String getG_id() {
		return g_id;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public String getG_name() {
		return g_name;
	}

	public void setG_name(String g_name) {
		this.g_name = g_name;
	}

	public List<FriendsBean> getListChildren() {
		return listChildren;
	}

	public void setListChildren(List<FriendsBean> listChildren) {
		this.listChildren = listChildren;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
