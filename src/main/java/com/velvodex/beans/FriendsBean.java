/*
 * Plain holder for a user's profile fields, used both for a whole reply and for a single entry in
 * a friend list. Only the fields that were set carry values; the rest stay null, with false for
 * check and 0 for status.
 */
package com.velvodex.beans;

/**
 * One user: the logged-in user's profile or a friend. status and info are set only when the bean
 * holds a whole reply (login, user info). name is the name from the phone's contacts, null when the
 * number is not among them.
 */
public class FriendsBean {

	//返回状态
	private int status ;

	//返回json的info
	private String info ;

	//用户id
	private String user_id ;

	//昵称
	private String nick ;

	//通讯录中的名字
	private String name ;

	//头像
	private String user_pic ;

	//手机号
	private String phone_num ;

	//邮箱
	private String email ;

	//生日
	private String birthday ;

	//职业
	private String job ;

	//学校
	private String school ;

	//个人描述
	private String desc ;

	//是否选中
	private boolean check ;


	/**
	 * Reads 0 when the bean is a list entry rather than a whole reply, because status is then
	 * never set.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setInfo(String info) {
		this.info = info;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUser_pic() {
		return user_pic;
	}

	public void setUser_pic(String user_pic) {
		this.user_pic = user_pic;
	}

	public String getPhone_num() {
		return phone_num;
	}

	public void setPhone_num(String phone_num) {
		this.phone_num = phone_num;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Kept as the text that was set; no date format is checked here.
	 */
	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * The selection flag lives on the bean, so it survives list redraws and travels with the bean;
	 * it is false until set.
	 */
	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

}
