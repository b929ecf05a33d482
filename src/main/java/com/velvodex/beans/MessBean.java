/*
 * Holds one message of the discussion area as text fields, plus three flags that steer its
 * display: who sent it (left), where its media lives (msgType) and whether sending failed (filed).
 * msg_content is read according to msg_type, and for a picture or voice also according to msgType,
 * which starts out true.
 */
package com.velvodex.beans;

/**
 * 讨论区的一条消息. msg_type "0" text, "1" picture, "2" voice. msgType is true for a message that
 * came from the server (its picture or voice is loaded by URL) and false for one just sent from
 * this phone (a local file); setComMeg and setMsgType both set it. filed 0 marks a failed send.
 */
public class MessBean {

	//消息id
	private String msg_id ;

	//发送者id
	private String user_id ;

	//发送者头像
	private String user_pic ;

	//发送者昵称
	private String nick ;

	//消息类型
	private String msg_type ;

	//消息内容: 文字, 或图片/语音的地址
	private String msg_content ;

	//语音时长(秒)
	private String msg_time ;

	//显示的发送时间 yyyy-MM-dd HH:mm
	private String add_time ;

	//发送时间(秒)
	private String time ;

	//发送结果: 0失败
	private int filed ;

	//是否活动发起人的消息
	private boolean left ;

	//是否来自服务器的消息
	private boolean msgType = true ;


	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_pic() {
		return user_pic;
	}

	public void setUser_pic(String user_pic) {
		this.user_pic = user_pic;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(String msg_type) {
		this.msg_type = msg_type;
	}

	public String getMsg_content() {
		return msg_content;
	}

	public void setMsg_content(String msg_content) {
		this.msg_content = msg_content;
	}

	/**
	 * Seconds as text; meaningful only when msg_type is "2".
	 */
	public String getMsg_time() {
		return msg_time;
	}

	public void setMsg_time(String msg_time) {
		this.msg_time = msg_time;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	/**
	 * Seconds as text, the sortable counterpart of add_time's display form.
	 */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Starts at 0, the failed value, until setFiled is called.
	 */
	public int getFiled() {
		return filed;
	}

	public void setFiled(int filed) {
		this.filed = filed;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	/**
	 * Writes the same field as setMsgType, so the two setters are interchangeable.
	 */
	public void setComMeg(boolean comMeg) {
		this.msgType = comMeg;
	}

}
