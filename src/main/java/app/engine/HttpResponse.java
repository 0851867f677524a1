package app.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * An HTTP response.
 */
public final class HttpResponse
{

	/** The member list of the joined chat channel, or null outside one (cleared on logout). */
	public static BaseMenuItem EMPTY;

	/**
	 * The response status code.
	 * @see HttpURLConnection#getResponseCode()
	 */
	public final int statusCode;

	/**
	 * The response body as text.
	 */
	public final String body;

	/**
	 * The response headers.
	 * @see HttpURLConnection#getHeaderFields()
	 */
	public final Map headers;

	/**
	 * Empty constructor for default empty response.
	 */
	public HttpResponse()
	{
		this.statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
		this.headers = null;
		this.body = "";
	}

	/**
	 * Returns the header fields contained in the response, as a map from header name to a list of corresponding values.
	 * <p>
	 * For the default empty response this is null.
	 * @return the header fields as a map
	 */
	public final Map getHeaders()
	{
		return this.headers;
	}

	public static String capitalize(String text)
	{
		int length = text.length();
		char[] chars = new char[length];
		// 0: inside a word, 1: after other characters, 2: at the start of a sentence
		int state = 2;

		for (int index = 0; index < length; ++index) {
			char ch = text.charAt(index);
			if (state == 0) {
				ch = Character.toLowerCase(ch);
			} else if ((state == 2 || Character.isUpperCase(ch)) && ch != 181 && ch != 402) {
				ch = Character.toTitleCase(ch);
			}

			if (Character.isLetter(ch)) {
				state = 0;
			} else if (ch != 46 && ch != 63 && ch != 33) {
				if (!Character.isSpaceChar(ch) || state != 2) {
					state = 1;
				}
			} else {
				state = 2;
			}

			chars[index] = ch;
		}

		return new String(chars);
	}

	/**
	 * Creates an HTTP response from the provided connection by reading its response code and body.
	 *
	 * @param connection the connection
	 * @throws IOException see connection for details
	 */
	public HttpResponse(HttpURLConnection connection) throws IOException
	{
		this.statusCode = connection.getResponseCode();//得到状态码
		connection.getResponseMessage();//得到状态码描述
		this.headers = connection.getHeaderFields();//得到响应头

		StringBuilder builder = new StringBuilder();
		InputStream stream = null;
		if (this.statusCode >= 300) {
			stream = connection.getErrorStream();//得到异常错误流
		} else {
			stream = connection.getInputStream();//得到响应流
		}

		if (stream != null) {
			InputStreamReader streamReader = new InputStreamReader(stream);
			BufferedReader reader = new BufferedReader(streamReader);

			try {
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} finally {
				stream.close();
			}
		}

		this.body = builder.toString();
	}
}
