/*
 * Loads one properties file once, at construction; an unreadable file only prints a message and
 * leaves every key absent, so read returns null and readInt throws.
 */
package rs.nom.dev.ugo;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Settings of one register, read from a properties file. */
public class UgoConfiguration {

	private final Properties props = new Properties();

	public UgoConfiguration(String file) {
		try (Reader in = Files.newBufferedReader(Path.of(file))) {
			props.load(in);
		} catch (IOException ex) {
			System.out.println("Can't read " + file + ": " + ex.getMessage());
		}
	}

	public String read(String key) {
		return props.getProperty(key);
	}

	public int readInt(String key) {
		return Integer.parseInt(read(key).trim());
	}
}
