/*
 * Runs the whole program as java -jar ugo.jar from a glavna folder and checks it from outside: its
 * database, the files it writes, the main register's clock and the HTTP interface for waiters on
 * port 3644. The tests run in name order and share state: start prepares data and launches the
 * process once, each test builds on the orders and sales the previous ones left, and h_exit stops
 * the program to check its exit work. post, stavke, linije and file are small readers over that
 * interface and folder.
 */
package rs.nom.dev.ugo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.javalite.activejdbc.Base;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import makerserver.MakerServer;
import rs.nom.dev.ugo.util.KasaSporednaClient;

/** java -jar ugo.jar as the main register, with a virtual one, UgoShadow and the maker's server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UgoDesktopRunTest {

	/**
	 * The main register's run folder and the folder MakerServer serves from.
	 */
	static Path glavna, maker;
	static HttpServer server;
	static Process desktop;

	@BeforeClass
	public static void start() throws Exception {
		// Turns on backups at start and end and the order features. Of the two orders on table 2,
		// one is 10 days old, so cleaning with days_clean_tables 3 should remove only that one's
		// item.
		Baza.nova("UPDATE settings SET value = '1' WHERE name IN ('backup.auto_on_start', 'backup.auto_on_end', 'general.allorder_enabled', 'general.order_control');"
				+ "UPDATE settings SET value = '3' WHERE name = 'general.days_clean_tables';"
				+ "INSERT INTO orders (table_id, modified) VALUES (2, NOW() - INTERVAL 10 DAY), (2, NOW());"
				+ "INSERT INTO sale_items (order_id, product_id, amount, price) VALUES (1, 1, 1, 3), (2, 2, 1, 1.5)");
		// The main register also runs a virtual register 2 whose print server on 3647, the
		// fixture's kitchen printer port, writes kuhinja.txt.
		glavna = Baza.folder("glavna", "virtual_kasa_1=virtual1.properties\n");
		Files.writeString(glavna.resolve("virtual1.properties"), "print.port=3647\nprint.device=kuhinja.txt\nkasa.broj=2\n");
		maker = Files.createTempDirectory("maker");
		Files.createDirectories(maker.resolve("sql/1"));
		// SQL update 1 for program 1; a_startJobs expects start to apply it, adding the Desert
		// course and setting db_version to 1.
		Files.writeString(maker.resolve("sql/1/1.sql"), "INSERT INTO slijedovi (name) VALUES ('Desert');");
		// A program from an earlier test class may still hold these ports; each is waited on until
		// it can be bound again.
		for (int port = 3643; port <= 3650; port++) {
			int p = port;
			assertTrue(Baza.waitFor(() -> Baza.free(p)));
		}
		server = MakerServer.start(maker, 3650);
		desktop = Baza.start(glavna, "java", "-jar", "ugo.jar");
		// An answer on port 3644 means the program has started far enough to serve requests.
		assertTrue(Baza.waitFor(() -> Baza.listens(3644)));
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		// destroy asks for a normal end so the exit work runs; after h_exit the process has
		// already ended.
		desktop.destroy();
		desktop.waitFor();
		server.stop(0);
	}

	/**
	 * Sends one JSON body with action, user code and data, asserts the status and parses the
	 * answer. For an error status the body comes from getErrorStream, because getInputStream would
	 * throw.
	 */
	static JSONObject post(int status, String action, String user, String data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:3644/").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"action\":\"" + action + "\",\"user\":\"" + user + "\",\"data\":" + data + "}").getBytes(UTF_8));
		assertEquals(status, c.getResponseCode());
		return new JSONObject(new String((status == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), UTF_8));
	}

	static JSONArray stavke(int table) throws Exception {
		// A table's rows as the register returns them under stavki, read as user 1111.
		return post(200, "getTable", "1111", "{\"table_id\":" + table + "}").getJSONArray("stavki");
	}

	static String linije(int table) throws Exception {
		JSONArray a = stavke(table);
		// Each row as product_id x amount, e.g. [1 x 3, 5 x 20].
		return IntStream.range(0, a.length()).mapToObj(i -> a.getJSONObject(i).getInt("product_id") + " x " + a.getJSONObject(i).getInt("amount")).toList().toString();
	}

	static String file(String name) throws Exception {
		// Waits for the file, then 300 ms more so a print still being written is complete; the
		// wait's result is not checked, so a missing file fails when read.
		Baza.waitFor(() -> Files.exists(glavna.resolve(name)));
		Thread.sleep(300);
		return Files.readString(glavna.resolve(name));
	}

	@Test
	public void a_startJobs() throws Exception {
		assertEquals("127.0.0.1", Base.firstCell("SELECT value FROM settings WHERE name = 'general.kasa_glavna_ip'"));
		// Start clears the opened mark that the fixture left on Stol 1.
		assertEquals(0L, (long) Base.count("tables", "opened = 1"));
		// Only order 2's item remains; the item of the 10-day-old order was older than
		// days_clean_tables 3.
		assertEquals(1, Base.firstColumn("SELECT order_id FROM sale_items").size());
		assertEquals(2, Base.firstCell("SELECT order_id FROM sale_items"));
		// The start backup is a .sql file in glavna/backup whose name contains ugo_test_ulaz_.
		assertTrue(Files.list(glavna.resolve("backup")).anyMatch(f -> f.toString().endsWith(".sql") && f.toString().contains("ugo_test_ulaz_")));
		assertEquals(1L, (long) Base.count("slijedovi", "name = 'Desert'"));
		assertEquals("1", Base.firstCell("SELECT value FROM settings WHERE name = 'general.db_version'"));
		assertEquals("0", Base.firstCell("SELECT value FROM settings WHERE name = 'webreports.retroactive_sent'"));
		// The maker's folder holds no jar, and the test expects ugo.jar to stay as copied.
		assertArrayEquals(Files.readAllBytes(Path.of("../ugo.jar")), Files.readAllBytes(glavna.resolve("ugo.jar")));
		// Globals are reread in this JVM so the client finds general.kasa_glavna_ip.
		UgoConfig.loadGlobals();
		// The program answers as main register on kasa.glavna_port with its clock. Both run on
		// this machine, so the difference stays under a second and changeTime leaves the clock
		// alone.
		Long time = KasaSporednaClient.getServerTime();
		assertTrue(Math.abs(time - System.currentTimeMillis()) < 1000);
		assertFalse(KasaSporednaClient.changeTime(time));
	}

	@Test
	public void b_loginAndErrors() throws Exception {
		// A known code returns the user; an unknown one returns an empty object, still with status
		// 200.
		assertEquals("Ivo", post(200, "LoginAction", "", "{\"sifra\":\"1111\"}").getString("full_name"));
		assertTrue(post(200, "LoginAction", "", "{\"sifra\":\"0\"}").isEmpty());
		// A request with an unknown user code is refused with 401.
		post(401, "getStolovi", "0", "{}");
		// Stol 3 is marked opened 2 in the fixture, so it is refused with 400 and a message naming
		// register 2.
		assertEquals("Stol je otvoren na kasa broj 2", post(400, "getTable", "1111", "{\"table_id\":3}").getString("message"));
	}

	@Test
	public void c_init() throws Exception {
		JSONObject init = post(200, "getInit", "1111", "{}");
		// Group 1's visible products come out as Kava, Pivo, not in insertion order, and the
		// hidden Stari is left out.
		assertEquals("[\"Kava\",\"Pivo\"]", init.getJSONArray("product_groups").getJSONObject(0).getJSONArray("products").toList().stream()
				.map(p -> "\"" + ((java.util.Map<?, ?>) p).get("name") + "\"").toList().toString().replace(", ", ","));
		assertEquals(2, init.getJSONArray("payment_types").length());
		// Two courses: the fixture's Glavno jelo and Desert from the SQL update.
		assertEquals(2, init.getJSONArray("slijedovi").length());
		assertEquals("1", init.getJSONObject("settings").getString("general.allorder_izdaje_racun"));
		assertTrue(post(200, "getStolovi", "1111", "{}").getString("stolovi_string").contains("<option value=\"2\">Stol 2</option>"));
		// Pizza's default side dish, from product_prilozi, is product 5.
		assertEquals(5, post(200, "getPrilozi", "1111", "{\"product_id\":4}").getInt("default"));
	}

	@Test
	public void d_itemsAndRights() throws Exception {
		// Pizza on table 1 becomes row 0 with its default prilog 5; the two Pivo orders then make
		// row 1 with amount 2.
		assertEquals(5, post(200, "productAction", "1111", "{\"table_id\":1,\"product_id\":4}").getJSONArray("stavki").getJSONObject(0).getInt("prilog_id"));
		post(200, "productAction", "1111", "{\"table_id\":1,\"product_id\":1}");
		post(200, "productAction", "1111", "{\"table_id\":1,\"product_id\":1}");
		// Plus and minus change row 1 by one and return the new amount, 3 and then 2; setKolicina
		// then sets it to 5.
		assertEquals(3, post(200, "kolicinaPlusAction", "1111", "{\"table_id\":1,\"selected_row\":1}").getInt("amount"));
		assertEquals(2, post(200, "KolicinaMinusAction", "1111", "{\"table_id\":1,\"selected_row\":1}").getInt("amount"));
		post(200, "setKolicina", "1111", "{\"table_id\":1,\"selected_row\":1,\"kolicina\":5}");
		// The check below reads the comment as hladno, without the spaces sent here.
		post(200, "setKomentar", "1111", "{\"table_id\":1,\"selected_row\":1,\"komentar\":\" hladno \"}");
		post(200, "setPopust", "1111", "{\"table_id\":1,\"selected_row\":0,\"discount\":10}");
		JSONObject pizza = post(200, "detaljiAction", "1111", "{\"table_id\":1,\"selected_row\":0,\"slijed_id\":1,\"nacin_pripreme_id\":1,\"komentar\":\"bez luka\"}");
		assertFalse(pizza.has("prilog_id"));
		assertEquals("5 hladno", stavke(1).getJSONObject(1).getInt("amount") + " " + stavke(1).getJSONObject(1).getString("comment"));
		assertEquals(10, stavke(1).getJSONObject(0).getInt("discount"));

		// NN sends unsent items to their printers: Pizza to printer 1 on 3647, which the virtual
		// register writes to kuhinja.txt, and Pivo to the main register's printer.txt.
		post(200, "NNAction", "1111", "{\"table_id\":1}");
		assertTrue(file("kuhinja.txt").contains("NARUDZBA\nStol 1 - Ivo\n") && file("kuhinja.txt").contains("1 x Pizza (bez luka)"));
		assertTrue(file("printer.txt").contains("5 x Pivo (hladno)"));
		assertEquals(5, stavke(1).getJSONObject(1).getInt("amount_sent"));
		// Once sent, the row can't be lowered or deleted with code 1111 (status 400), but a
		// request with code 1234 deletes it, leaving only Pizza.
		post(400, "setKolicina", "1111", "{\"table_id\":1,\"selected_row\":1,\"kolicina\":4}");
		post(400, "brisiStavka", "1111", "{\"table_id\":1,\"selected_row\":1}");
		assertEquals(1, post(200, "brisiStavka", "1234", "{\"table_id\":1,\"selected_row\":1}").getJSONArray("stavki").length());
	}

	@Test
	public void e_nsAndBill() throws Exception {
		// NS marks table 1 and stores its total of 7.20 (Pizza 8 less 10%) in control_ns; from
		// then on, ordering on the table is refused.
		post(200, "NSAction", "1111", "{\"table_id\":1}");
		assertTrue(post(200, "getTable", "1111", "{\"table_id\":1}").getBoolean("is_ns"));
		assertEquals(0, new java.math.BigDecimal("7.20").compareTo((java.math.BigDecimal) Base.firstCell("SELECT price FROM control_ns")));
		assertTrue(file("printer.txt").contains("NS\nStol 1 - Ivo\n1 x Pizza"));
		assertEquals("Stol je NS!", post(400, "productAction", "1111", "{\"table_id\":1,\"product_id\":1}").getString("message"));

		// Table 1 pays in cash; table 2 pays by card with payment type 2 for its Kava of 1.5 from
		// the start data. An unknown payment type gives 400.
		post(200, "RacunAction", "1111", "{\"table_id\":1,\"payment_type\":\"CASH\"}");
		post(200, "RacunAction", "1111", "{\"table_id\":2,\"payment_type\":\"CARD\",\"payment_type_id\":2}");
		post(400, "RacunAction", "1111", "{\"table_id\":2,\"payment_type\":\"CHEQUE\"}");
		// Sales in id order as payment type and price pairs: cash 7.20, then card 1.50.
		assertEquals("[1, 7.20, 2, 1.50]", Base.findAll("SELECT payment_type_id, price FROM sales ORDER BY id").stream().flatMap(m -> m.values().stream()).toList().toString());
		assertEquals(0L, (long) Base.count("sale_items", "sale_id IS NULL"));
		// Both receipts reach fiskal.xml: broj 1 for the first sale and amount 1.50 for the
		// second.
		assertTrue(file("fiskal.xml").contains("broj=\"1\"") && file("fiskal.xml").contains("iznos=\"1.50\""));
		assertTrue(file("printer.txt").contains("UKUPNO: 7.20"));
		assertEquals(0, stavke(1).length());
		assertFalse(post(200, "getTable", "1111", "{\"table_id\":1}").getBoolean("is_ns"));
	}

	@Test
	public void f_moveItems() throws Exception {
		// Three Pivo on table 2 merge into one row of 3, all of which NN sends.
		for (int i = 0; i < 3; i++) {
			post(200, "productAction", "1111", "{\"table_id\":2,\"product_id\":1}");
		}
		post(200, "NNAction", "1111", "{\"table_id\":2}");
		// Moving one leaves 2 of 2 sent on table 2 and gives table 1 one item, already sent;
		// moving all then merges the rest into that row, 3 of 3 sent.
		post(200, "prebaciStavka", "1111", "{\"from_table\":2,\"to_table\":1,\"stavka_index\":0,\"kolicina\":\"one\"}");
		assertEquals("2 2 1 1", stavke(2).getJSONObject(0).getInt("amount") + " " + stavke(2).getJSONObject(0).getInt("amount_sent") + " "
				+ stavke(1).getJSONObject(0).getInt("amount") + " " + stavke(1).getJSONObject(0).getInt("amount_sent"));
		post(200, "prebaciStavka", "1111", "{\"from_table\":2,\"to_table\":1,\"stavka_index\":0,\"kolicina\":\"all\"}");
		assertEquals(0, stavke(2).length());
		assertEquals("3 3", stavke(1).getJSONObject(0).getInt("amount") + " " + stavke(1).getJSONObject(0).getInt("amount_sent"));
	}

	@Test
	public void fa_twoWaitersAtOnce() throws Exception {
		List<Callable<JSONObject>> orders = new ArrayList<>();
		// Forty orders on two threads, alternating Krumpir on table 1 and Kava on table 2, twenty
		// each; with requests arriving at the same time, every order must still be counted exactly
		// once.
		for (int i = 0; i < 40; i++) {
			String data = i % 2 == 0 ? "{\"table_id\":1,\"product_id\":5}" : "{\"table_id\":2,\"product_id\":2}";
			orders.add(() -> post(200, "productAction", "1111", data));
		}
		for (Future<JSONObject> f : Executors.newFixedThreadPool(2).invokeAll(orders)) {
			// get rethrows an assertion error from post wrapped in ExecutionException, so any
			// answer other than 200 fails the test.
			f.get();
		}
		assertEquals("[1 x 3, 5 x 20]", linije(1));
		assertEquals("[2 x 20]", linije(2));
	}

	@Test
	public void fb_requestsWithoutBodyGiveTheirConnectionBack() throws Exception {
		List<Socket> waiters = new ArrayList<>();
		// Eight raw GET requests without a body, each kept open after the first byte of its answer
		// has arrived.
		for (int i = 0; i < 8; i++) {
			Socket s = new Socket("127.0.0.1", 3644);
			s.getOutputStream().write("GET / HTTP/1.1\r\nHost: kasa\r\n\r\n".getBytes(UTF_8));
			s.getInputStream().read();
			waiters.add(s);
		}
		// This POST must still be answered while those eight connections stay open.
		post(200, "getStolovi", "1111", "{}");
		for (Socket s : waiters) {
			s.close();
		}
	}

	@Test
	public void g_restrictedSecondaryRegisterWithTheKeystoreSettings() throws Exception {
		// A secondary register 3 on computer 2 that is not the main one (kasa.glavna=0), with
		// print port 3648; db.name names a database the fixture lacks, while the command line
		// passes ugo_test.
		Path sporedna = Baza.folder("sporedna", "db.name=nema\nkasa.glavna=0\ncomp.broj=2\nkasa.broj=3\nprint.port=3648\ncertificate.use_original=0\n");
		// Its fiscal log starts with receipt 99, which matches no sale in ugo_test.
		Files.writeString(sporedna.resolve("fiskal.xml"), "<racun broj=\"99\" iznos=\"1.00\"/>\n");
		Process p = Baza.start(sporedna, "java", "-jar", "ugo.jar", "ugo_test");
		try {
			// The test waits until no table is marked 2, as Stol 3 was, then expects this
			// register's print server on 3648.
			assertTrue(Baza.waitFor(() -> Base.count("tables", "opened = 2") == 0));
			assertTrue(Baza.listens(3648));
		} finally {
			// Killed even when an assertion fails, so it does not keep port 3648.
			p.destroyForcibly();
		}
	}

	@Test
	public void h_exit() throws Exception {
		// Marks every table opened so the exit can be seen clearing them.
		Base.exec("UPDATE tables SET opened = 1");
		// A normal end runs the exit work that the checks below expect: tables cleared, a backup
		// named with ugo_test_izlaz_, the check request and the pending sales sent to the maker's
		// server, and port 3644 closed.
		desktop.destroy();
		desktop.waitFor();
		assertEquals(0L, (long) Base.count("tables", "opened = 1"));
		assertTrue(Files.list(glavna.resolve("backup")).anyMatch(f -> f.toString().contains("ugo_test_izlaz_")));
		// The check request is logged with its parameters in a fixed order: mb, pid 1, version 1,
		// sati_nefiskalizirani 0, then java_version.
		assertTrue(Files.readString(maker.resolve("checkMB.log")).startsWith("mb=00000000000&pid=1&version=1&sati_nefiskalizirani=0&java_version="));
		// The 7.20 sale reached sales.log, and no sale is left unreported.
		assertTrue(Files.readString(maker.resolve("sales.log")).contains("\"price\":7.2"));
		assertEquals(0L, (long) Base.count("sales", "reported = 0"));
		assertFalse(Baza.listens(3644));
	}
}
