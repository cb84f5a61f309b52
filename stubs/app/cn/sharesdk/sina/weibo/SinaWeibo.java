// Stand-in for the sharing SDK's SinaWeibo platform (no registry serves the SDK): its name only.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
