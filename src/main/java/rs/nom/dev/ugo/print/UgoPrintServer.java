/*
 * Runs an endless accept loop on print.port: each connection's bytes are copied, in the order they
 * arrive, to print.device, which is opened in append mode, one job at a time.
 */
package rs.nom.dev.ugo.print;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.UgoConfiguration;

/** Takes print jobs on print.port and writes each to the printer print.device (a device or file path). */
public class UgoPrintServer implements Runnable {

	private final UgoConfiguration conf;

	public UgoPrintServer(Kasa kasa) {
		this(UgoConfig.local, kasa);
	}

	public UgoPrintServer(UgoConfiguration conf, Kasa kasa) {
		this.conf = conf;
	}

	@Override
	public void run() {
		try (ServerSocket ss = new ServerSocket(conf.readInt("print.port"))) {
			while (true) {
				// A failure on one job is printed, and the loop goes on to the next; only a
				// failure to bind the port ends run.
				try (Socket s = ss.accept(); OutputStream printer = new FileOutputStream(conf.read("print.device"), true)) {
					s.getInputStream().transferTo(printer);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
