/*
 * Mutable record for one activity entry, filled and read through unchecked getter/setter pairs;
 * RequestReturnBean carries a list of these. Every field is a String except the member list, and
 * any field stays null until its setter is called.
 */
package com.velvodex.beans;

import java.util.List;

public class NewActBean {
	
	//活动id
	private String act_id ;
	
	//活动名称
	private String act_name ;
	
	//受邀推荐人数(包含2跳)
	private String act_count ;
	
	//受邀直接推荐人数(1跳)
	private String act_lt_count;
	
	//发起人ID
	private String act_fqr_id ;
	
	//发起人昵称
	private String act_fqr_nick ;
	
	//发起用户头像
	private String act_fqr_pic ;
	
	//参与状态
	private String act_state ;
	
	//参与活动的好友
	private List<String[]> act_member ;
	
	//推荐我活动的用户id
	private String act_t_u_id ;
	
	//推荐我活动的用户昵称
	private String act_t_u_nick ;
	
	//推荐我活动的用户头像
	private String act_t_u_pic ;

	
	public String getAct_id() {
		return act_id;
	}

	public void setAct_id(String act_id) {
		this.act_id = act_id;
	}

	public String getAct_name() {
		return act_name;
	}

	public void setAct_name(String act_name) {
		this.act_name = act_name;
	}

	/**
	 * The count is held as text, so code doing arithmetic must parse it and handle null or
	 * non-numeric values; the same holds for act_lt_count.
	 */
	public String getAct_count() {
		return act_count;
	}

	public void setAct_count(String act_count) {
		this.act_count = act_count;
	}
	
	public String getAct_lt_count() {
		return act_lt_count;
	}

	public void setAct_lt_count(String act_lt_count) {
		this.act_lt_count = act_lt_count;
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
	
	public String getAct_fqr_pic() {
		return act_fqr_pic;
	}

	public void setAct_fqr_pic(String act_fqr_pic) {
		this.act_fqr_pic = act_fqr_pic;
	}

	public String getAct_state() {
		return act_state;
	}

	public void setAct_state(String act_state) {
		this.act_state = act_state;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it show up in this bean.
	 */
	public List<String[]> getAct_member() {
		return act_member;
	}

	/**
	 * Keeps the caller's reference; nothing here fixes how many entries each String[] has or what
	 * they hold.
	 */
	public void setAct_member(List<String[]> act_member) {
		this.act_member = act_member;
	}

	public String getAct_t_u_id() {
		return act_t_u_id;
	}

	public void setAct_t_u_id(String act_t_u_id) {
		this.act_t_u_id = act_t_u_id;
	}

	public String getAct_t_u_nick() {
		return act_t_u_nick;
	}

	public void setAct_t_u_nick(String act_t_u_nick) {
		this.act_t_u_nick = act_t_u_nick;
	}

	public String getAct_t_u_pic() {
		return act_t_u_pic;
	}

	public void setAct_t_u_pic(String act_t_u_pic) {
		this.act_t_u_pic = act_t_u_pic;
	}

}
