/*
 * Helpers shared by other code, such as JARUpdater reading a number from the update server. A URL
 * body is read whole as UTF-8, and the int variant trims it so a trailing newline still parses.
 */
package rs.nom.dev.ugo.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

public class Utils {

	public static final SimpleDateFormat dateDBFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static boolean exists(String s) {
		return s != null && !s.trim().isEmpty();
	}

	public static String getURLContent(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static int getIntURLContent(String url) throws IOException {
		return Integer.parseInt(getURLContent(url).trim());
	}
}
