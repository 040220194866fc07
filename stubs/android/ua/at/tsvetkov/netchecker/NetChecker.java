// Stand-in for ua.at.tsvetkov.netchecker.NetChecker (the NetChecker library is not served by any
// registry): checkNet needs a connected active network from ConnectivityManager, then sends an
// HTTP(S) HEAD request to the URL with the timeout; any HTTP answer counts as reachable.
package ua.at.tsvetkov.netchecker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetChecker {

	private static int timeout = 5000;

	public static int getTimeout() {
		return timeout;
	}

	public static void setTimeout(int timeoutMs) {
		timeout = timeoutMs;
	}

	public static NetStatus checkNet(Context context, String url) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetStatus.NO_NETWORK;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("HEAD");
			return connection.getResponseCode() > 0 ? NetStatus.NET_OK : NetStatus.URL_NOT_REACHABLE;
		} catch (IOException e) {
			return NetStatus.URL_NOT_REACHABLE;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
