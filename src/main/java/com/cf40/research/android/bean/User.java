/*
 * Holds a user's profile strings and session token. Each one starts as an empty string, so its
 * getter returns an empty string rather than null until it is set, and the setters accept any
 * value without checking it.
 */
package com.cf40.research.android.bean;

public class User {

	// 用户名
	private String customerAlias = "";
	// 用户姓名
	private String customerNameCN = "";

	private String regMobile = "";
	// 头像地址版本
	private String userLogoVersion = "";
	// 服务器返回及保存sem
	private String sessionToken = "";

	public String getCustomerAlias() {
		return customerAlias;
	}

	public void setCustomerAlias(String customerAlias) {
		this.customerAlias = customerAlias;
	}

	public String getCustomerNameCN() {
		return customerNameCN;
	}

	public void setCustomerNameCN(String customerNameCN) {
		this.customerNameCN = customerNameCN;
	}

	public String getRegMobile() {
		return regMobile;
	}

	public void setRegMobile(String regMobile) {
		this.regMobile = regMobile;
	}

	public String getUserLogoVersion() {
		return userLogoVersion;
	}

	public void setUserLogoVersion(String userLogoVersion) {
		this.userLogoVersion = userLogoVersion;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
}
