// Stand-in for the sharing SDK's WechatMoments platform (no registry serves the SDK): its name only.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
