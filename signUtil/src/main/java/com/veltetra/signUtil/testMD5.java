package com.veltetra.signUtil;

import java.util.TreeMap;

public class testMD5 {
    public static void main(String[] args) {
        test2();
    }
    
    public static void test1() {
        TreeMap<String, String> params = new TreeMap();
        params.put("app_key", "");
        params.put("locale", "");
        params.put("password", "xxxx");
        params.put("rememberMe", "true");
        params.put("terminalType", "MOBILE");
        params.put("timestamp", "");
        params.put("username", "");

        System.out.println("自定义测试："+params);
        String sign1 = sign.md5Signature(params, "");
        System.out.println("自定义测试1："+sign1);
    }
 
    public static void test2() {
        TreeMap<String, String> params = new TreeMap();
        params.put("username", "");
        params.put("password", "admin123");
        params.put("wechatToken", "");
        params.put("loginType", "wechat_phone_one_touch");
        params.put("terminalType", "WEAPP");
        params.put("captchaId", "");
        params.put("captcha", "2222");
        params.put("rememberMe", "true");
        params.put("reLogin", "false");
        params.put("wxEncryptedData", "");
        params.put("mockSessionKey", "");
        params.put("", "");
        params.put("locale", "");
        params.put("timestamp", "");
        params.put("app_key", "");
        params.put("openId", "");
        System.out.println("自定义测试："+params);
        String sign1 = sign.md5Url(params, "");
        System.out.println("自定义测试1："+sign1);
    }
 
    // Parses a key=value&... query string; the "sign" entry is kept aside, the rest is signed again
    public static void test3() {
        TreeMap<String, String> params = new TreeMap();
        String test ="";
        String[] testSplit = test.split("&");
        String signBefore = "";
        for(String testSplitSingle : testSplit) {
            String[] testSplitSingleSingle = testSplitSingle.split("=");
            if(!testSplitSingleSingle[0].equalsIgnoreCase("sign")) {
                params.put(testSplitSingleSingle[0], testSplitSingleSingle[1]);
            }else {
                signBefore = testSplitSingleSingle[1];
            }
        }
        System.out.println("signBefore："+signBefore);
        System.out.println("自定义测试："+params);
        String sign1 = sign.getSign(params, "");
        System.out.println("sign=："+sign1);
            sign1 = sign.getSign(params, "");
        System.out.println("sign=："+sign1);
        String md5url = sign.md5Url(params, "");
        System.out.println(""+md5url);
    }
 
  public static void test4() {
      TreeMap<String, String> params = new TreeMap();
      params.put("app_key", "");
      params.put("timestamp", "");
      params.put("openId", "");
      params.put("mobileNoOrUserNo", "");
      params.put("promCode", "");
      System.out.println("自定义测试："+params);
      String sign1 = sign.md5Signature(params, "");
      System.out.println("自定义测试1："+sign1);
  }
}
