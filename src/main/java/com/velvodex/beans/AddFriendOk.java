/*
 * Holds one pending friend request as it was received: who asked, by user id, phone number and
 * nick, with the asker's picture and the request time. add_time has only a setter, so it cannot be
 * read back through this class.
 */
package com.velvodex.beans;

/**
 * 等待我验证的好友请求.
 */
public class AddFriendOk {

	//用户id
	private String user_id ;

	//手机号
	private String phone_num ;

	//昵称
	private String nick ;

	//头像
	private String user_pic ;

	//请求时间
	private String add_time ;


	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getPhone_num() {
		return phone_num;
	}

	public void setPhone_num(String phone_num) {
		this.phone_num = phone_num;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUser_pic() {
		return user_pic;
	}

	public void setUser_pic(String user_pic) {
		this.user_pic = user_pic;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

}
