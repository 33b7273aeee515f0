/*
 * Reconciles the fiscal log with the database. run reads each receipt's number and amount from the
 * log file and loads this register's sales; it then records in razlike every sale that is missing
 * from the log or has a different amount there, and every logged number with no sale. It also
 * checks the log's last receipt, which isLastXMLReceiptValid reports afterwards.
 */
package rs.nom.dev.ugo.services;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;

/** Compares the receipts of the fiscal XML log (kasa.xml_log) with this register's sales in the database. */
public class SalesDiffXmlDB {

	/**
	 * Needs broj before iznos on the same line, as prodaj writes them; a line lacking either is
	 * skipped.
	 */
	private static final Pattern RACUN = Pattern.compile("broj=\"(\\d+)\".*iznos=\"([-\\d.]+)\"");
	private final boolean ispis;
	public final List<String> razlike = new ArrayList<>();
	private boolean lastValid = true;

	public SalesDiffXmlDB(boolean ispis) {
		this.ispis = ispis;
	}

	public void run() throws IOException {
		Path path = Path.of(UgoConfig.read("kasa.xml_log"));
		Map<Integer, BigDecimal> log = new HashMap<>();
		Map<Integer, BigDecimal> baza = new HashMap<>();
		Integer last = null;
		for (String line : Files.exists(path) ? Files.readAllLines(path) : List.<String>of()) {
			Matcher m = RACUN.matcher(line);
			if (m.find()) {
				last = Integer.valueOf(m.group(1));
				log.put(last, new BigDecimal(m.group(2)));
			}
		}
		List<Sale> sales = Sale.where("kasa=?", UgoConfig.readInt("kasa.broj"));
		for (Sale s : sales) {
			baza.put(s.getInteger("id"), s.getBigDecimal("price"));
			// compareTo ignores scale, so 5.0 in the log equals 5.00 in the database.
			if (log.get(s.getInteger("id")) == null || log.get(s.getInteger("id")).compareTo(s.getBigDecimal("price")) != 0) {
				razlike.add("Racun " + s.getId() + " u bazi: " + s.get("price") + ", u logu: " + log.get(s.getInteger("id")));
			}
		}
		for (Integer broj : log.keySet()) {
			if (!baza.containsKey(broj)) {
				razlike.add("Racun " + broj + " iz loga nije u bazi");
			}
		}
		// The last receipt is the last matching line in the file, not the highest number; an empty
		// or missing log counts as valid.
		lastValid = last == null || (baza.containsKey(last) && baza.get(last).compareTo(log.get(last)) == 0);
		if (ispis) {
			razlike.forEach(System.out::println);
		}
	}

	public boolean isLastXMLReceiptValid() {
		return lastValid;
	}
}
