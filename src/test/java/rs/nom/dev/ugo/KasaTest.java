/*
 * Tests register logic in this JVM with register 1 against a fresh ugo_test before each test, so
 * no test sees another's orders or sales. Most tests call the model and service classes directly
 * and check the database. Update, licence and report code is checked against a MakerServer on port
 * 3650 that serves files from a temp folder. UgoShadow is instead launched as its own process.
 */
package rs.nom.dev.ugo;

import static org.junit.Assert.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.javalite.activejdbc.Base;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import makerserver.MakerServer;

import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.services.AkciskeCjeneTimerTask;
import rs.nom.dev.ugo.services.SalesDiffXmlDB;
import rs.nom.dev.ugo.services.WebReportsTimerTask;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.JARUpdater;
import rs.nom.dev.ugo.util.Signer;

public class KasaTest {

	private Kasa kasa;

	/**
	 * Runs before every test, so each starts from the fixture with no orders or sales.
	 */
	@Before
	public void baza() throws Exception {
		Baza.nova("");
		kasa = new Kasa(1);
	}

	@Test
	public void theShadowExitsWhenTheWaitersAppIsOff() throws Exception {
		// UgoShadow runs as a separate java process in its own folder. With no waiters' app
		// running, the test expects it to end by itself with code 0 within a minute.
		Process p = Baza.start(Baza.folder("shadow", ""), "java", "-cp", "ugo.jar", "rs.nom.dev.ugo.gui.UgoShadow");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	@Test
	public void settingsAreStoredForTheNextStart() {
		// An unknown name reads as null, not 0.
		assertNull(UgoConfig.readIntGlobal("general.nema"));
		UgoConfig.writeGlobal("general.days_clean_tables", 5);
		// writeGlobal stores the value as text in settings, and readIntGlobal parses it back.
		assertEquals("5", Base.firstCell("SELECT value FROM settings WHERE name = 'general.days_clean_tables'"));
		assertEquals(Integer.valueOf(5), UgoConfig.readIntGlobal("general.days_clean_tables"));
	}

	@Test
	public void selectingATableOpensItHereAndTellsTheObservers() {
		List<Object> told = new ArrayList<>();
		kasa.addObserver((o, arg) -> told.add(arg));
		kasa.selectTable(2);
		kasa.selectTable(3);
		// From the fixture's 1, 0, 2 the expected values are 0, 0, 1: only table 3, the last one
		// selected, stays marked 1, though it was marked 2 before.
		assertEquals(List.of(0L, 0L, 1L), Base.firstColumn("SELECT opened FROM tables ORDER BY id").stream().map(o -> ((Number) o).longValue()).toList());
		// Observers get the UTable of each selected table, in selection order.
		assertEquals(List.of(kasa.allTables.get(2), kasa.allTables.get(3)), told);
	}

	@Test
	public void orderLinesAmountsAndSentAmounts() {
		UTable t = kasa.allTables.get(1);
		// The first two orders of product 1 merge into one row of amount 2, so three orders give
		// two rows.
		t.placeOrder(1, BigDecimal.ONE, true);
		t.placeOrder(1, BigDecimal.ONE);
		t.placeOrder(4, BigDecimal.ONE);
		assertEquals(2, t.getRowCount());
		assertEquals(0, new BigDecimal(2).compareTo(t.getSaleItem(0).getBigDecimal("amount")));
		// With restoranski_mod on, the same product gets a new row instead of adding to the
		// existing one.
		UgoConfig.writeGlobal("general.restoranski_mod", 1);
		t.placeOrder(1, BigDecimal.ONE);
		assertEquals(3, t.getRowCount());
		t.getSaleItem(1).updateDisc(BigDecimal.TEN);
		// Pivo 2 x 3 = 6, plus Pizza 8 less 10% = 7.20, plus the new Pivo 3, gives 16.20.
		assertEquals(new BigDecimal("16.20"), t.getPrice());

		// Keyed by printer id: printer 0 gets the two Pivo lines and printer 1 gets Pizza as
		// amount, name and a null third field. A second call has nothing new and returns null,
		// while the call with true and 0 lists all three lines under key 0.
		var map = t.makeOrderMap(false, null);
		assertEquals(2, map.get(0).size());
		assertArrayEquals(new String[] { "1", "Pizza", null }, map.get(1).get(0));
		assertNull(t.makeOrderMap(false, null));
		assertEquals(3, t.makeOrderMap(true, 0).get(0).size());
		// Two calls with 1 each: the test expects amount_sent of the first row to end at 2, its
		// full amount.
		t.setQtyAmountSent(t.getSaleItem(0), BigDecimal.ONE, false);
		t.setQtyAmountSent(t.getSaleItem(0), BigDecimal.ONE, true);
		assertEquals(0, new BigDecimal(2).compareTo(t.getSaleItem(0).getBigDecimal("amount_sent")));
		// The two-argument form accepts the decrease; the form with false refuses the next one.
		assertTrue(t.addQty(0, BigDecimal.ONE.negate()));
		assertFalse(t.addQty(0, BigDecimal.ONE.negate(), false));
		t.reloadOrder();
		assertEquals(2, t.getRowCount());
	}

	@Test
	public void itemsTakeThePromotionalPriceWhileItRuns() {
		// A promotion for product 1 that started an hour ago and ends in an hour; the timer task
		// is run directly instead of on its schedule.
		Base.exec("INSERT INTO akcijske_cijene (product_id, price, starts, ends) VALUES (1, 2, NOW() - INTERVAL 1 HOUR, NOW() + INTERVAL 1 HOUR)");
		new AkciskeCjeneTimerTask().run();
		assertEquals(new BigDecimal("2.00"), kasa.allTables.get(1).placeOrder(1, BigDecimal.ONE).getBigDecimal("price"));
		// Once the promotion has ended, the next run brings back the regular price of 3, seen on a
		// new order at another table.
		Base.exec("UPDATE akcijske_cijene SET ends = NOW() - INTERVAL 1 MINUTE");
		new AkciskeCjeneTimerTask().run();
		assertEquals(new BigDecimal("3.00"), kasa.allTables.get(2).placeOrder(1, BigDecimal.ONE).getBigDecimal("price"));
	}

	@Test
	public void theFiscalLogIsComparedWithTheSales() throws Exception {
		Path log = Path.of(UgoConfig.read("kasa.xml_log"));
		Files.deleteIfExists(log);
		// The folder does not exist, so FileWriter fails and initLog throws.
		assertThrows(IOException.class, () -> Signer.initLog("nema/fiskal.xml"));
		Signer.initLog(log.toString());
		Sale s = Sale.createIt("date", "2026-01-01 10:00:00", "kasa", 1, "payment_type_id", 1, "price", "4.50");
		Signer.log("<racun broj=\"" + s.getId() + "\" iznos=\"4.50\"/>");
		// The log holds one receipt matching the sale's id and amount, so there are no differences
		// and the last receipt is valid.
		SalesDiffXmlDB ok = new SalesDiffXmlDB(false);
		ok.run();
		assertTrue(ok.isLastXMLReceiptValid());
		assertEquals(List.of(), ok.razlike);
		// A receipt with the next id, which has no sale, gives exactly one difference and makes
		// the last receipt invalid.
		Signer.log("<racun broj=\"" + (s.getLongId() + 1) + "\" iznos=\"3.00\"/>");
		SalesDiffXmlDB razlika = new SalesDiffXmlDB(true);
		razlika.run();
		assertFalse(razlika.isLastXMLReceiptValid());
		assertEquals(1, razlika.razlike.size());
	}

	@Test
	public void theMakersServerUpdatesRefusesTheLicenceAndTakesTheReports() throws Exception {
		// The updater, the licence check and the reports all talk to this server on port 3650,
		// which serves files from dir.
		Path dir = Files.createTempDirectory("maker");
		HttpServer server = MakerServer.start(dir, 3650);
		try {
			Files.writeString(Path.of("ugo.jar"), "STARI");
			Files.createDirectories(dir.resolve("jar/1"));
			Files.writeString(dir.resolve("jar/1/1.jar"), "ISTI");
			// The test expects 1.jar not to be newer than UgoConfig.ver and, below, 2.jar to be
			// newer and copied in.
			new JARUpdater(1, true).run(null);
			assertEquals("STARI", Files.readString(Path.of("ugo.jar")));
			Files.writeString(dir.resolve("jar/1/2.jar"), "NOVI");
			new JARUpdater(1, true).run(null);
			assertEquals("NOVI", Files.readString(Path.of("ugo.jar")));

			// The licence check against this server leaves licence false.
			UgoConfig.provera(1);
			assertFalse(UgoConfig.licence);

			Sale.createIt("date", "2026-01-01 10:00:00", "kasa", 1, "payment_type_id", 1, "price", "4.50");
			// The retroactive run sends the existing sale and sets webreports.retroactive_sent to
			// 1.
			WebReportsTimerTask.runRetroactive(1);
			assertEquals("1", UgoConfig.readGlobal("webreports.retroactive_sent"));
			Sale.createIt("date", "2026-01-02 10:00:00", "kasa", 1, "payment_type_id", 1, "price", "7.00");
			Thread t = new Thread(new WebReportsTimerTask(1));
			t.start();
			t.join();
			List<String> sent = Files.readAllLines(dir.resolve("sales.log"));
			assertTrue(sent.get(0).contains("4.5") && !sent.get(0).contains("\"price\":7"));
			assertTrue(sent.get(1).contains("\"price\":7") && !sent.get(1).contains("4.5"));
			// Both counts are nonnegative, so a sum of 0 means no sale items and no unreported
			// sales.
			assertEquals(0, SaleItem.count() + Sale.count("reported = 0"));
		} finally {
			// stop(0) frees port 3650 at once, even when an assertion failed, so later tests can
			// bind it.
			server.stop(0);
		}
	}
}
