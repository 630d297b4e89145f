package com.ralrotia.bean;

/**
 * A saved account: name and stored password. It equals another UserInfo, or a name, with the same
 * name.
 */
public class UserInfo {
	private String uname;
	private String upwd;

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getUpwd() {
		return upwd;
	}

	public void setUpwd(String upwd) {
		this.upwd = upwd;
	}

	public boolean equals(Object o) {
		// Compared by name only; a plain String is compared as it is.
		if (o instanceof UserInfo)
			o = ((UserInfo) o).uname;
		// A UserInfo with a null name equals nothing, not even itself.
		return uname != null && uname.equals(o);
	}

	public int hashCode() {
		// The same name gives the same hash, which matches equals.
		return uname == null ? 0 : uname.hashCode();
	}
}
