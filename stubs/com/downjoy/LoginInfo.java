/*
 * Stand-in for the Downjoy channel SDK's signed-in user (see Downjoy).
 */
package com.downjoy;

public class LoginInfo {
	private final String umid;
	private final String userName;
	private final String nickName;
	private final String token;

	public LoginInfo(String umid, String userName, String nickName, String token) {
		this.umid = umid;
		this.userName = userName;
		this.nickName = nickName;
		this.token = token;
	}

	public String getUmid() {
		return umid;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "LoginInfo{umid=" + umid + ", userName=" + userName + ", nickName=" + nickName + "}";
	}
}
