/*
 * Mutable container for one parsed server reply: an int status and info text, plus optional
 * payload slots for strings, string-array rows, maps and typed bean lists. Each slot has an
 * unchecked getter/setter pair; unset slots stay null and status stays 0 until set.
 */
package com.velvodex.beans;

import java.util.List;
import java.util.Map;

public class RequestReturnBean {
	

	//返回状态
	private int status ;
	

	//返回json的info
	private String info ;
	
	//返回的字符串
	private String[] arrReturn ;
	
	/**
	 * Rows as String[] with no layout fixed here; whoever fills the list decides it.
	 */
	private List<String[]> listReturn ;
	
	/**
	 * Rows as maps; the keys are whatever the filler chose, and none are fixed by this class.
	 */
	private List<Map<String , String>> listMap ;
	
	//获取新活动列表
	private List<NewActBean> listNewAct ;
	
	//获取好友和圈子
	private List<FriendsBean> listFriend ;
	
	//获取新建圈子
	private List<FriendGroupBean> listGroupBean ;
	
	//获取消息
	private List<MessBean> listMessBean ;

	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Returns the stored array itself, so edits by the caller reach this bean.
	 */
	public String[] getArrReturn() {
		return arrReturn;
	}

	public void setArrReturn(String[] arrReturn) {
		this.arrReturn = arrReturn;
	}

	public List<String[]> getListReturn() {
		return listReturn;
	}

	public void setListReturn(List<String[]> listReturn) {
		this.listReturn = listReturn;
	}

	
	public List<Map<String, String>> getListMap() {
		return listMap;
	}

	public void setListMap(List<Map<String, String>> listMap) {
		this.listMap = listMap;
	}

	
	public List<NewActBean> getListNewAct() {
		return listNewAct;
	}

	public void setListNewAct(List<NewActBean> listNewAct) {
		this.listNewAct = listNewAct;
	}

	public List<FriendsBean> getListFriend() {
		return listFriend;
	}

	public void setListFriend(List<FriendsBean> listFriend) {
		this.listFriend = listFriend;
	}

	public List<FriendGroupBean> getListGroupBean() {
		return listGroupBean;
	}

	public void setListGroupBean(List<FriendGroupBean> listGroupBean) {
		this.listGroupBean = listGroupBean;
	}

	public List<MessBean> getListMessBean() {
		return listMessBean;
	}

	public void setListMessBean(List<MessBean> listMessBean) {
		this.listMessBean = listMessBean;
	}

}
