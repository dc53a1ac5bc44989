package com.veltetra.signUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Base64;

public class base64 {
	public static void main(String[] args) throws UnsupportedEncodingException {
		String target1 = "";
		String test = decodeBase64(target1);
		System.out.println("test=" + test);
		String test2 = encodeBase64(target1);
		System.out.println("test2=" + test2);
	}

	public static String decodeBase64(String target) {
		byte[] result = Base64.decode(target);
		String resultString = "";
		try {
			resultString = new String(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return resultString;
	}

	public static String encodeBase64(String target) {
		byte[] result = Base64.encode(target.getBytes(StandardCharsets.UTF_8));
		String resultString = "";
		try {
			resultString = new String(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return resultString;
	}
}
