/*
 * Groups the add-friend reply: a status code plus two lists, one for each section of the page. A
 * bean that was never given a status reads 0, and then both getters return null, so the lists need
 * a null check unless status is 1.
 */
package com.velvodex.beans;

import java.util.List;

/**
 * 添加好友页的返回: requests waiting for this user (listBeanOk) and the contacts with their state
 * (listBeanNo). Both lists stay null unless status is 1.
 */
public class AddFriendBean {

	//返回状态
	private int status ;

	//返回json的info
	private String info ;

	//等待验证的好友请求
	private List<AddFriendOk> listBeanOk ;

	//通讯录中的联系人
	private List<AddFriendNo> listBeanNo ;


	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public List<AddFriendOk> getListBeanOk() {
		return listBeanOk;
	}

	public void setListBeanOk(List<AddFriendOk> listBeanOk) {
		this.listBeanOk = listBeanOk;
	}

	public List<AddFriendNo> getListBeanNo() {
		return listBeanNo;
	}

	public void setListBeanNo(List<AddFriendNo> listBeanNo) {
		this.listBeanNo = listBeanNo;
	}

}
