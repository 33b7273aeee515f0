package rs.nom.dev.ugo.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import rs.nom.dev.ugo.UgoConfig;

/** The main register's clock: each connection on kasa.glavna_port gets its time in milliseconds. */
public class KasaGlavnaServer implements Runnable {

	@Override
	public void run() {
		try (ServerSocket ss = new ServerSocket(UgoConfig.readInt("kasa.glavna_port"))) {
			while (true) {
				// One line of milliseconds per connection, then close; KasaSporednaClient reads
				// exactly that line.
				try (Socket s = ss.accept()) {
					s.getOutputStream().write((System.currentTimeMillis() + "\n").getBytes());
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
