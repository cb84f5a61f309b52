// Stand-in for the sharing SDK's resource helper (no registry serves the SDK).
package cn.sharesdk.framework.utils;

import android.content.Context;

import java.io.File;

public class R {
	/** The app's cache folder (or its subfolder), with a trailing separator. */
	public static String getCachePath(Context context, String folder) {
		File dir = folder == null ? context.getCacheDir() : new File(context.getCacheDir(), folder);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
