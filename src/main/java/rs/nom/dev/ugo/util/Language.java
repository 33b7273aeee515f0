/*
 * Loads the translations once, when the class is first used, keyed by the Croatian text. get
 * returns the translation, or the given text itself when the file or the key is missing.
 */
package rs.nom.dev.ugo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import rs.nom.dev.ugo.UgoConfig;

/** Texts in the language of general.language, from /lang/LANGUAGE.properties (Croatian text = its translation). */
public class Language {

	private static final Properties texts = new Properties();

	static {
		try (InputStream in = Language.class.getResourceAsStream("/lang/" + UgoConfig.read("general.language") + ".properties")) {
			if (in != null) {
				texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static String get(String text) {
		return texts.getProperty(text, text);
	}
}
