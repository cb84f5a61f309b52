// Stand-in for the sharing SDK's QZone platform (no registry serves the SDK): its name only.
package cn.sharesdk.tencent.qzone;

public class QZone {
	public static final String NAME = "QZone";
}
