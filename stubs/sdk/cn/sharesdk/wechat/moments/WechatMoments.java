/*
 * Stand-in for ShareSDK (cn.sharesdk): the name of the WechatMoments platform, as ShareSDK.getPlatform takes it.
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
