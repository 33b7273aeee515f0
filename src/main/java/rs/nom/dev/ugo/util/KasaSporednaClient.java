package rs.nom.dev.ugo.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import rs.nom.dev.ugo.UgoConfig;

/** A secondary register takes its clock from the main one (general.kasa_glavna_ip). */
public class KasaSporednaClient {

	/**
	 * Null when the main register can't be reached or its reply isn't a number; changeTime then
	 * sets nothing.
	 */
	public static Long getServerTime() {
		try (Socket s = new Socket(UgoConfig.readGlobal("general.kasa_glavna_ip"), UgoConfig.readInt("kasa.glavna_port"))) {
			return Long.valueOf(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().trim());
		} catch (Exception ex) {
			System.out.println("Can't get the main register's time: " + ex.getMessage());
			return null;
		}
	}

	/** Sets the system clock when it differs from the given time by a second or more; true when it was set. */
	public static boolean changeTime(Long serverTime) {
		if (serverTime == null || Math.abs(serverTime - System.currentTimeMillis()) < 1000) {
			return false;
		}
		try {
			// date -s takes whole seconds, so 1700000000999 ms becomes @1700000000.
			new ProcessBuilder("date", "-s", "@" + serverTime / 1000).inheritIO().start().waitFor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
}
