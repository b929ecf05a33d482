/*
 * Describes one phone contact on the add-friend page, joining what the phone knows (number and
 * contact name) with what the server knows (user id, nick and picture). Every value is kept as a
 * string exactly as it was set.
 */
package com.velvodex.beans;

/**
 * 通讯录中的一个联系人. state "0" not a user, "1" a user but not a friend, "2" a friend or already
 * asked. user_id, nick and user_pic stay null for a contact who is not a user.
 */
public class AddFriendNo {

	//手机号
	private String phone_num ;

	//通讯录中的名字
	private String phone_name ;

	//状态
	private String state ;

	//用户id
	private String user_id ;

	//昵称
	private String nick ;

	//头像
	private String user_pic ;


	public String getPhone_num() {
		return phone_num;
	}

	public void setPhone_num(String phone_num) {
		this.phone_num = phone_num;
	}

	public String getPhone_name() {
		return phone_name;
	}

	public void setPhone_name(String phone_name) {
		this.phone_name = phone_name;
	}

	/**
	 * Check this before the user getters: for state "0" they return null.
	 */
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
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

}
