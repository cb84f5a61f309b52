// Stand-in for the sharing SDK's Wechat platform (no registry serves the SDK): its name only.
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
