/*
 * Stand-in for Huawei's com.huawei.dap.util.security.WCCcryptTool (not served anywhere).
 * The Huawei cipher and its keys can't be had, so passwords are kept in plain text here:
 * decrypt returns the text it is given. dubbo-sgp calls it at run time for the database passwords.
 */
package com.huawei.dap.util.security;

public class WCCcryptTool {
    public static String decrypt(String encrypted) {
        return encrypted;
    }
}
