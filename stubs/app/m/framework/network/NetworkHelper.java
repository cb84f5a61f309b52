// Stand-in for the sharing SDK's HTTP helper (no registry serves the SDK): a plain GET.
package m.framework.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetworkHelper {

	/** GETs url with params as its query and headers as request headers; returns the body. */
	public String httpGet(String url, Map<String, String> params, Map<String, String> headers)
			throws Exception {
		StringBuilder address = new StringBuilder(url);
		if (params != null) {
			char separator = url.contains("?") ? '&' : '?';
			for (Map.Entry<String, String> param : params.entrySet()) {
				address.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
				separator = '&';
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
