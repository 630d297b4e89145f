package com.belvazo.msdk.api;

/**
 * msdk服务器的地址（token校验、下单、激活码）和默认的37支付页面
 */
public class ApiUrls {
	/** 37支付页面，下单应答的sdata没有给出时使用 */
	public static String payUrl = "https://pay.msdk.example/pay";
	/** 渠道登录的token校验 */
	public static String verifyTokenUrl = "https://api.msdk.example/verifyToken";
	/** 下单 */
	public static String orderUrl = "https://api.msdk.example/order";
	/** 激活码校验 */
	public static String activationUrl = "https://api.msdk.example/activate";
}
