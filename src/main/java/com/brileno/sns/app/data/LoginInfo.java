/*
 * Turns a login reply into a status code plus birthday, province and city, or builds a bare
 * success or failure result.
 */
package com.brileno.sns.app.data;

import com.brileno.sns.app.http.bean.LoginBean;

import java.io.Serializable;

public class LoginInfo implements Serializable {

	public static final int STATE_LOGIN_FAILED = -1;
	public static final int STATE_LOGIN_SUCCESS = 0;
	public static final int STATE_NEED_REG = 1;
	
	private static final long serialVersionUID = 1L;

	private Long birthday;
	private String province;
	private String city;
	private int status = STATE_LOGIN_FAILED;

	public LoginInfo(LoginBean obj) {
		this.birthday = obj.getBirdthday();
		this.province = obj.getProvince();
		this.city = obj.getCity();

		// A null server status means failure, -1 means registration is needed, and any other
		// value, e.g. 0 or 3, means success.
		Integer status = obj.getStatus();
		if (status == null) {
			this.status = STATE_LOGIN_FAILED;
		} else if (status == -1) {
			this.status = STATE_NEED_REG;
		} else if (status != -1) {
			this.status = STATE_LOGIN_SUCCESS;
		}
	}
	
	/**
	 * Leaves birthday, province and city null.
	 */
	public LoginInfo(boolean success){
		this.status = success?STATE_LOGIN_SUCCESS:STATE_LOGIN_FAILED; 
	}

	public Long getBirthday() {
		return birthday;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public int getStatus() {
		return status;
	}
}
