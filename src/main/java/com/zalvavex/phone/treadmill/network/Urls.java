package com.zalvavex.phone.treadmill.network;

/**
 * 所有接口类
 * 
 */
public class Urls {
	/* 主机 */
	private static String host = System.getProperty("treadmill.server", "http://www.app-server.example/");

	/* 地址 */
	public static String address = host + "client/treadmill/app.do?";

	/** 图片上传接口* */
	public static String upload = host + "client/app/o_upload_image.do";

}
