package com.ralrotia.core;

/**
 * The exit dialog's picture, link and package, as the login's window info sets them.
 */
public class IConfig {
	/**
	 * These stay empty until a login answer carries window info. Fields missing from it become
	 * empty again.
	 */
	public static String exitUrl = "";
	public static String exitDpgn = "";
	public static String exitImgPath = "";
}
