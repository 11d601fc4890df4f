/*
 * Stand-in for ShareSDK (cn.sharesdk): the name of the QQ platform, as ShareSDK.getPlatform takes it.
 */
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
