// Stand-in for the sharing SDK's entry point (no registry serves the SDK).
package cn.sharesdk.framework;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class ShareSDK {
	/** The platforms this stand-in knows; a platform's id is its place here, from 1. */
	static final List<String> PLATFORMS = Arrays.asList("SinaWeibo", "TencentWeibo", "QZone",
			"Wechat", "WechatMoments", "Twitter");
	/** The stand-in needs no keys or set-up. */
	public static void initSDK(Context context) {
	}

	/** The platform's id, or -1 for a name it does not know. */
	public static int platformNameToId(String name) {
		int index = PLATFORMS.indexOf(name);
		return index < 0 ? -1 : index + 1;
	}
}
