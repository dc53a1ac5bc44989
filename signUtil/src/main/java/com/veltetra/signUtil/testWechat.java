package com.veltetra.signUtil;

import com.veltetra.signUtil.vo.WXBizDataCrypt;
import com.veltetra.signUtil.vo.WechatTokenCrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class testWechat {
	public static String stampToDate(int time) {
		// A new SimpleDateFormat per call because it is not thread-safe; it formats in the JVM's
		// default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Seconds to milliseconds; the 1000L keeps the product a long, so large second values
		// don't overflow int.
		String times = format.format(new Date(time * 1000L));
		return times;
	}

	/**
	 * 转换unix时间戳
	 * 
	 * @param s 指定格式的时间字符串
	 * @return
	 */
	public static String dateToStamp(String s) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String res = "";
		// An empty string gives the current time. A null string reaches parse, and the resulting
		// exception is rethrown below as IllegalArgumentException.
		if (!"".equals(s)) {
			try {
				// Parsed in the JVM's default time zone; the result is Unix seconds.
				res = String.valueOf(sdf.parse(s).getTime() / 1000);
			} catch (Exception e) {
				throw new IllegalArgumentException("时间格式应为 yyyy-MM-dd HH:mm:ss：" + s, e);
			}
		} else {
			long time = System.currentTimeMillis();
			res = String.valueOf(time / 1000);
		}
		return res;
	}

	private static void wechatTokenCryptTest() {
		String wechatToken = "";

		String openId = WechatTokenCrypt.getOpenIdFromWechatToken(wechatToken);
		System.out.println(openId);
		String newWechatToken = sign.encryptByUseOfOpenId("", "");
		System.out.println(newWechatToken);

		System.out.println(wechatToken.equals(newWechatToken) ? "" : "");
	}

	private static void WXBizDataCryptTest() {
		String sessionKey = "";
		String wxIv = "";
		// The ${...} placeholders are encrypted as literal text; the check below only compares
		// strings.
		String jsonString = "{\"phoneNumber\":\"${P_contactMobile}\",\"purePhoneNumber\":\"${P_contactMobile}\",\"countryCode\":\"86\",\"watermark\":{\"appid\":\"${P_appKey}\",\"timestamp\":${__time(,)}}}";
		System.out.println("OriginData=" + jsonString);

		String encryptedData = sign.encryptDataString(sessionKey, jsonString, wxIv);
		System.out.println("encryptedData=" + encryptedData);

		WXBizDataCrypt wxBizDataCrypt = new WXBizDataCrypt(sessionKey);
		sign WXBizDatasign = new sign();
		String decryptedData = sign.decryptDataString(sessionKey, encryptedData, wxIv);
		System.out.println("decryptedData=" + decryptedData);

		System.out.println(jsonString.equals(decryptedData) ? "加解密方法成功" : "加解密方法失败");
	}

	private static void WXBizDataCryptTest2() {
		Map<String, String> testMap = new HashMap();
		Integer i = 1;
		String sessionKey = "";
		String wxIv = "";
		try (BufferedReader br = new BufferedReader(
					new InputStreamReader(new FileInputStream(new File("D:/Openid.csv")), "UTF-8"))) {
			String lineTxt = null;
			// Each line is encrypted on its own. Read errors are printed, not thrown.
			while ((lineTxt = br.readLine()) != null) {
				String jsonString = lineTxt;
				System.out.println("jsonString=" + jsonString);
				String encryptedData = sign.encryptDataString(sessionKey, jsonString, wxIv);
				System.out.println("encryptedData=" + encryptedData);
			}
		} catch (Exception e) {
			System.err.println("read errors :" + e);
		}
	}

	public static void getWechatToken() {
		String endPoint = "https://uim-dev.example"; // 开发环境
		String appKey = "";
		String appSecret = "";
		// Milliseconds. It goes into the watermark as a quoted JSON string.
		Long timeStamp = System.currentTimeMillis();
		System.out.println("timeStamp=" + timeStamp);
		String timestamp = "";
		String sessionKey = "";
		String wxIv = "";
		String password = "admin123";
		String openId = "";
		String unionId = "";
		String dealerNo = "";
		String phoneNumber = "";
		String jsonString = "{\"phoneNumber\":\"" + phoneNumber + "\",\"purePhoneNumber\":\"" + phoneNumber
				+ "\",\"countryCode\":\"86\",\"watermark\":{\"appid\":\"" + appKey + "\",\"timestamp\":\"" + timeStamp
				+ "\"}}";
		System.out.println("jsonString=" + jsonString);
		String encryptedData = WXBizDataCrypt.encryptDataString(sessionKey, jsonString, wxIv);
		System.out.println("encryptedData=" + encryptedData);
	}

	public static void main(String[] args) {
	}
}
