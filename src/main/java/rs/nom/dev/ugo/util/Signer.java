/*
 * Appends each logged XML line to the file named by kasa.xml_log, opening it on the first log call
 * unless initLog opened one; autoflush writes every line at once.
 */
package rs.nom.dev.ugo.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import rs.nom.dev.ugo.UgoConfig;

/** The fiscal XML log: one receipt a line. */
public class Signer {

	private static PrintWriter log;

	public static void initLog(String path) throws IOException {
		log = new PrintWriter(new FileWriter(path, true), true);
	}

	public static void log(String xml) {
		try {
			if (log == null) {
				initLog(UgoConfig.read("kasa.xml_log"));
			}
			log.println(xml);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
