/*
 * Offers logging entry points at verbose, info, debug, warning and error levels, most in a form
 * with a method name and a form without, and one error form that takes an Exception. Every method
 * body is empty, so calls produce no output and have no side effects.
 */
package com.zalvavex.phone.treadmill.util;

public class LogUtil {

    private static final boolean Debug = false;

    /**
     * 详细消息
     */
    public static void v(String TAG, String methodName, String msg) {
    }

    /**
     * 详细消息
     */
    public static void v(String TAG, String msg) {
    }

    /**
     * 普通信息
     */
    public static void i(String TAG, String methodName, String msg) {
    }

    /**
     * 普通信息
     */
    public static void i(String TAG, String msg) {
    }

    /**
     * 调试信息
     */
    public static void d(String TAG, String methodName, String msg) {
    }

    /**
     * 调试信息
     */
    public static void d(String TAG, String msg) {
    }

    /**
     * 警告消息
     */
    public static void w(String TAG, String methodName, String msg) {
    }

    /**
     * 警告消息
     */
    public static void w(String TAG, String msg) {
    }

    /**
     * 错误消息
     */
    public static void e(String TAG, String methodName, String msg) {
    }

    /**
     * 错误消息
     */
    public static void e(String TAG, String methodName, Exception exception) {
    }

    /**
     * 错误消息
     */
    public static void e(String TAG, String msg) {
    }
}
