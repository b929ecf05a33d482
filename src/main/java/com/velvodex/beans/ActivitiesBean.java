/*
 * Carries the activity-detail reply as plain string fields; nothing here parses or checks values,
 * so times, types and states stay exactly as they were set. A bean whose status was never set
 * reads 0, the same as a failed reply.
 */
package com.velvodex.beans;

import java.util.List;

/**
 * 活动详情: the reply of get_act_info. status and info come from the reply itself; the act_*
 * fields are filled only when status is 1.
 */
public class ActivitiesBean {

	//返回状态
	private int status ;

	//返回json的info
	private String info ;

	//活动id
	private String act_id ;

	//活动类型(1-8, "0" 未选)
	private String act_type ;

	//发起人ID
	private String act_fqr_id ;

	//发起人昵称
	private String act_fqr_nick ;

	//活动名称
	private String act_name ;

	//活动时间
	private String act_time ;

	//活动地点
	private String act_address ;

	//活动描述
	private String act_desc ;

	//活动状态: 0进行中, 1人满, 2取消
	private String act_state ;

	//参与活动的好友 [user_id, nick, user_pic]
	private List<String[]> act_member ;


	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setAct_id(String act_id) {
		this.act_id = act_id;
	}

	public String getAct_type() {
		return act_type;
	}

	public void setAct_type(String act_type) {
		this.act_type = act_type;
	}

	public String getAct_fqr_id() {
		return act_fqr_id;
	}

	public void setAct_fqr_id(String act_fqr_id) {
		this.act_fqr_id = act_fqr_id;
	}

	public String getAct_fqr_nick() {
		return act_fqr_nick;
	}

	public void setAct_fqr_nick(String act_fqr_nick) {
		this.act_fqr_nick = act_fqr_nick;
	}

	public String getAct_name() {
		return act_name;
	}

	public void setAct_name(String act_name) {
		this.act_name = act_name;
	}

	public String getAct_time() {
		return act_time;
	}

	public void setAct_time(String act_time) {
		this.act_time = act_time;
	}

	public String getAct_address() {
		return act_address;
	}

	public void setAct_address(String act_address) {
		this.act_address = act_address;
	}

	public String getAct_desc() {
		return act_desc;
	}

	public void setAct_desc(String act_desc) {
		this.act_desc = act_desc;
	}

	/**
	 * A string code such as "1"; compare it with equals, since equal text from different sources
	 * need not be the same object.
	 */
	public String getAct_state() {
		return act_state;
	}

	public void setAct_state(String act_state) {
		this.act_state = act_state;
	}

	/**
	 * Returns the stored list itself, so a caller's changes alter this bean; null when no member
	 * list was set.
	 */
	public List<String[]> getAct_member() {
		return act_member;
	}

	public void setAct_member(List<String[]> act_member) {
		this.act_member = act_member;
	}

}
