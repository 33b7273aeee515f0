/*
 * Posts sales, as a JSON array of their column maps, to the update server's webreports address,
 * with the OIB and program id in the query. The timer run opens its own connection and sends only
 * unreported rows; runRetroactive sends every sale and then records the global flag, and it needs
 * a connection already open.
 */
package rs.nom.dev.ugo.services;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimerTask;

import org.javalite.activejdbc.Base;
import org.json.JSONArray;
import org.json.JSONObject;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;

/** Sends the sales to the maker's web reports and marks them reported. */
public class WebReportsTimerTask extends TimerTask {

	private final int programId;

	public WebReportsTimerTask(int programId) {
		this.programId = programId;
	}

	@Override
	public void run() {
		Base.open(DBConnectionPool.INSTANCE.connectionPool);
		try {
			send(programId, Sale.where("reported=0"));
		} catch (IOException ex) {
			System.out.println("Web reports: " + ex.getMessage());
		} finally {
			// Closing in finally frees the thread's connection even after a failed send.
			Base.close();
		}
	}

	/** Sends all past sales once. */
	public static void runRetroactive(int programId) throws IOException {
		send(programId, Sale.findAll());
		UgoConfig.writeGlobal("webreports.retroactive_sent", 1);
	}

	private static void send(int programId, List<Sale> sales) throws IOException {
		if (sales.isEmpty()) {
			return;
		}
		JSONArray arr = new JSONArray();
		for (Sale s : sales) {
			arr.put(new JSONObject(s.toMap()));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(UgoConfig.upURL + "/index.php/webreports/sales?mb="
				+ UgoConfig.readGlobal("general.oib") + "&pid=" + programId).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Sales are marked reported only after a 200 answer; any other code throws and leaves them
		// unmarked, so the next run sends them again.
		if (c.getResponseCode() != 200) {
			throw new IOException("HTTP " + c.getResponseCode());
		}
		for (Sale s : sales) {
			s.set("reported", 1).saveIt();
		}
	}
}
