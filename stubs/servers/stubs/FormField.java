/*
 * Part of the server stand-ins (statistics and update servers): reads the form field that the
 * app's clients post their JSON in.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

public final class FormField {

	private FormField() {
	}

	/**
	 * The decoded value of the field json of an x-www-form-urlencoded body, or null.
	 */
	public static String json(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			body.write(buf, 0, len);
		}
		String json = null;
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && "json".equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
				json = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return json;
	}
}
