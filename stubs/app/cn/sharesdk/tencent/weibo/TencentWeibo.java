// Stand-in for the sharing SDK's TencentWeibo platform (no registry serves the SDK): its name only.
package cn.sharesdk.tencent.weibo;

public class TencentWeibo {
	public static final String NAME = "TencentWeibo";
}
