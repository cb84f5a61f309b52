// Stand-in for the sharing SDK's one-key share (no registry serves the SDK): it hands the title
// and text to the phone's share sheet, after the customize callback has had its say.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {
	private String title;
	private String text;
	private String platform;
	private ShareContentCustomizeCallback callback;

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String url) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String path) {
	}

	public void setUrl(String url) {
	}

	public void setFilePath(String path) {
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String url) {
	}

	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setDialogMode() {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText(text);
		if (callback != null)
			callback.onShare(new Platform(context, platform), params);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, params.getText());
		context.startActivity(Intent.createChooser(send, platform));
	}
}
