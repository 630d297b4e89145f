/*
 * Decrypts sdata by Base64-decoding it and running AES/ECB/PKCS5Padding, keyed with the 16-byte
 * MD5 of the stored login token.
 */
package com.belvazo.msdk.utils;

import android.content.Context;
import android.util.Base64;

import com.ralrotia.utils.Util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密下单应答中的sdata：Base64编码的AES密文，密钥是当前37登录token的MD5
 */
public class PayDataDecryptor {

	public static String decrypt(Context context, String sdata) throws Exception {
		byte[] key = MessageDigest.getInstance("MD5").digest(Util.getToken(context).getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// A token other than the one used to encrypt usually fails the padding check and throws.
		return new String(cipher.doFinal(Base64.decode(sdata, Base64.DEFAULT)), "UTF-8");
	}
}
