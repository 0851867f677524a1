package loader;

import android.content.Context;

import androidx.fragment.app.JavConfig;

import com.vallafen.mobile.VallafenActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the jav_config document over HTTP and reads the client's start settings from it. Its
 * address is the string resource 2131755087 of the running activity.
 *
 * The document is text, one setting a line: "param=NAME=VALUE" lines hold the client params and
 * "codebase=ADDRESS" the codebase; both go into JavConfig.params by name. Other lines are not
 * read by the client.
 */
public final class ConfigLoader {

	private static final int TIMEOUT_MS = 30000;

	/**
	 * The request runs on a thread of its own, so a call from the activity's main thread does no
	 * network work on it; the call waits for the answer.
	 */
	public static JavConfig fetch() throws IOException {
		VallafenActivity activity = (VallafenActivity) VallafenActivity.activityRef.get();
		if (activity == null) {
			throw new IOException("no activity for the jav_config address");
		}
		final String address = ((Context) activity).getResources().getString(2131755087);
		final Object[] result = new Object[1];
		Thread request = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = load(address);
				} catch (IOException e) {
					result[0] = e;
				}
			}
		}, "jav_config");
		request.start();
		try {
			request.join(TIMEOUT_MS * 2L);
		} catch (InterruptedException e) {
			throw new IOException("interrupted while fetching " + address, e);
		}
		if (result[0] instanceof IOException) {
			throw (IOException) result[0];
		}
		if (result[0] == null) {
			throw new IOException("no answer from " + address);
		}
		return (JavConfig) result[0];
	}

	public static JavConfig load(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("jav_config: HTTP " + code + " from " + address);
			}
			try (InputStream in = connection.getInputStream()) {
				return parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1)));
			}
		} finally {
			connection.disconnect();
		}
	}

	public static JavConfig parse(BufferedReader reader) throws IOException {
		JavConfig config = new JavConfig();
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("param=")) {
				String setting = line.substring(6);
				int split = setting.indexOf('=');
				if (split > 0) {
					config.params.put(setting.substring(0, split), setting.substring(split + 1));
				}
			} else if (line.startsWith("codebase=")) {
				config.params.put("codebase", line.substring(9));
			}
		}
		return config;
	}
}
