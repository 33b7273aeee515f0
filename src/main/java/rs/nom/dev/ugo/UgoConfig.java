/*
 * Serves two kinds of settings through static methods: local ones read from ugo.properties by a
 * UgoConfiguration built at class load, and global ones from the settings table, cached in a map
 * that loadGlobals fills and writeGlobal keeps in step with the database. readGlobal and its typed
 * variants return null or false until loadGlobals has run with a database connection open.
 */
package rs.nom.dev.ugo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.nom.dev.ugo.models.Setting;
import rs.nom.dev.ugo.util.Utils;

/** Local settings (ugo.properties in the working folder) and global ones (the settings table). */
public class UgoConfig {

	public enum Region {
		HR, RS, BA;

		public String getCompany() {
			return readGlobal("general.company");
		}
	}

	public static final int ver = 1;
	public static final String UGO_VER = "UGO " + ver;
	public static final UgoConfiguration local = new UgoConfiguration("ugo.properties");
	public static final String upURL = read("update.url");
	/**
	 * Runs at class load, so a missing or unknown general.region makes valueOf throw and fails the
	 * initialisation of the whole class.
	 */
	public static final Region REGION = Region.valueOf(read("general.region"));
	public static boolean licence = false;
	private static final Map<String, String> globals = new HashMap<>();

	public static void loadGlobals() {
		List<Setting> settings = Setting.findAll();
		for (Setting s : settings) {
			globals.put(s.getString("name"), s.getString("value"));
		}
	}

	/**
	 * Only "1", or "true" in any case, counts as true; null, "0" or "yes" give false.
	 */
	private static boolean bool(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	public static String read(String key) {
		return local.read(key);
	}

	public static boolean readBool(String key) {
		return bool(read(key));
	}

	public static int readInt(String key) {
		return local.readInt(key);
	}

	public static String readGlobal(String name) {
		return globals.get(name);
	}

	public static boolean readBoolGlobal(String name) {
		return bool(readGlobal(name));
	}

	public static Integer readIntGlobal(String name) {
		// Null when Utils.exists rejects the value; otherwise the trimmed text must parse as an
		// int, or NumberFormatException is thrown.
		return Utils.exists(readGlobal(name)) ? Integer.valueOf(readGlobal(name).trim()) : null;
	}

	/**
	 * Updates the setting's row found by name, or inserts one, and then updates the cache, so
	 * later readGlobal calls see String.valueOf(value) without a reload.
	 */
	public static void writeGlobal(String name, Object value) {
		Setting s = Setting.findFirst("name=?", name);
		(s == null ? new Setting() : s).set("name", name).set("value", value).saveIt();
		globals.put(name, String.valueOf(value));
	}

	/** The licence check: the maker's server answers 1 for a licensed OIB. */
	public static void provera(int programId) {
		// Any failure, such as a network error or a non-numeric answer, leaves licence false.
		try {
			licence = Utils.getIntURLContent(upURL + "/index.php/partner/licenca?mb=" + readGlobal("general.oib") + "&pid="
					+ programId) == 1;
		} catch (Exception ex) {
			licence = false;
		}
	}
}
