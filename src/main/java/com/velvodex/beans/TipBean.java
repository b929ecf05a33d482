/*
 * Holds the reply of the new-message check: a status code and a state in which 1 marks friend news
 * and 2 marks activity news, so 3 is 1 + 2 and means both.
 */
package com.velvodex.beans;

/**
 * check_tip 的返回. state 0 nothing new, 1 friends, 2 activities, 3 both; set only when status is
 * 1.
 */
public class TipBean {

	//返回状态
	private int status ;

	//返回json的info
	private String info ;

	//新消息状态
	private int state ;


	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
