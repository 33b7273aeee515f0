/*
 * Builds the main register window and drives sales from it. Table buttons call Kasa.selectTable,
 * product buttons add one unit to the selected table's order, NN prints unsent amounts to their
 * printers, and the cash button sells the whole order through prodaj. The order grid shows
 * whichever UTable the register last announced to its observers, so each action ends by notifying
 * the register. Print jobs are plain UTF-8 text written to a print server's socket.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.umodels.UProductGroup;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Signer;
import rs.nom.dev.ugo.util.Utils;

/** The register's window: tables, the selected table's order, product groups, NN and cash. */
public class UgoDesktopView extends FrameView {

	public final JTable jTableOrders = new JTable();
	private final Kasa kasa;

	public UgoDesktopView(SingleFrameApplication app, final Kasa kasa, String korisnik) {
		super(app);
		this.kasa = kasa;
		// The observer swaps the grid's model; an argument of any other type is ignored.
		kasa.addObserver((o, arg) -> {
			if (arg instanceof UTable) {
				jTableOrders.setModel((UTable) arg);
			}
		});
		JPanel stolovi = new JPanel(new GridLayout(0, 1));
		for (UTable t : kasa.allTables.values()) {
			JButton b = new JButton(t.model.getString("name"));
			// Captures the loop's table, so each button selects its own table.
			b.addActionListener(e -> kasa.selectTable(t.model.getInteger("id")));
			stolovi.add(b);
		}
		JTabbedPane grupe = new JTabbedPane();
		for (UProductGroup g : kasa.allProductGroups.values()) {
			JPanel artikli = new JPanel(new GridLayout(0, 3));
			List<Product> products = g.getProducts();
			// Sorts the group's cached list in place, so the order stays in the UProductGroup for
			// later callers.
			Collections.sort(products, new ProductComparator(UgoConfig.readGlobal("product.sort")));
			for (Product p : products) {
				// Hidden products get no button but stay in the sorted list.
				if (p.getBoolean("is_visible")) {
					JButton b = new JButton(p.getString("name"));
					b.addActionListener(e -> {
						if (kasa.selectedTable == null) {
							JOptionPane.showMessageDialog(getFrame(), Language.get("Izaberite Stol!"));
							return;
						}
						// Adds an amount of 1 at the product's current price; the notify makes
						// sure the grid shows this table.
						kasa.selectedTable.placeOrder(p.getInteger("id"), BigDecimal.ONE, true);
						kasa.notifyObservers(kasa.selectedTable);
					});
					artikli.add(b);
				}
			}
			grupe.addTab(g.model.getString("name"), artikli);
		}
		JButton nn = new JButton("NN");
		nn.addActionListener(e -> {
			// With false and null, the lines carry only unsent amounts, grouped by each product's
			// printer, and those amounts are marked sent; null means there is nothing new, so no
			// job is sent.
			HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null);
			if (mapa != null) {
				// nn set to true gives the NARUDZBA heading, and the last true adds the current
				// time.
				sendPrintersHelpFunc(kasa.getUser().getString("full_name"), kasa.selectedTable.model.getString("name"), mapa, true, true);
			}
			kasa.notifyObservers(kasa.selectedTable);
		});
		JButton gotovina = new JButton(Language.get("Gotovina"));
		// Cash, with no partner, note or received amount, so no change line; the receipt is
		// printed.
		gotovina.addActionListener(e -> prodaj(PaymentType.ID_CASH, null, null, null, true));
		JPanel dugmad = new JPanel();
		dugmad.add(new JLabel(korisnik));
		dugmad.add(nn);
		dugmad.add(gotovina);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(stolovi, BorderLayout.WEST);
		panel.add(new JScrollPane(jTableOrders), BorderLayout.CENTER);
		panel.add(grupe, BorderLayout.EAST);
		panel.add(dugmad, BorderLayout.SOUTH);
		setComponent(panel);
	}

	/** Sorts products by the column that product.sort names. */
	public class ProductComparator implements Comparator<Product> {

		private final String sort;

		public ProductComparator(String sort) {
			this.sort = sort;
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compare(Product a, Product b) {
			// Compares the raw column values, which must be Comparable with each other: Strings
			// compare alphabetically, Integers numerically.
			return ((Comparable<Object>) a.get(sort)).compareTo(b.get(sort));
		}
	}

	/** Sells the selected table's order: the sale, its receipt in the fiscal XML log and on the printer, an empty table. */
	public void prodaj(long paymentTypeId, Integer partnerId, String napomena, BigDecimal primljeno, boolean ispis) {
		// The sale row is written first, so that its generated id numbers the receipt; each unpaid
		// item is then tied to it through sale_id, which drops the item from the unpaid list on
		// the next reload.
		UTable t = kasa.selectedTable;
		Sale sale = Sale.createIt("date", new Timestamp(System.currentTimeMillis()), "kasa", kasa.broj, "user_id",
				kasa.getUser().getId(), "table_id", t.model.getId(), "payment_type_id", paymentTypeId, "price", t.getPrice(),
				"partner_id", partnerId, "note", napomena);
		StringBuilder racun = new StringBuilder(Language.get("Racun") + " " + sale.getId() + "\n" + t.model.getString("name") + "\n");
		for (SaleItem si : t.order.orders) {
			si.set("sale_id", sale.getId()).saveIt();
			racun.append(si.get("amount")).append(" x ").append(Product.findById(si.get("product_id")).get("name")).append("  ")
					.append(si.getTotal()).append("\n");
		}
		racun.append(Language.get("UKUPNO")).append(": ").append(sale.get("price")).append("\n");
		if (primljeno != null) {
			// Change to give back: with 50.00 received and a 37.40 total, the line reads 12.60; a
			// short payment shows a negative number.
			racun.append(Language.get("Povrat")).append(": ").append(primljeno.subtract(sale.getBigDecimal("price"))).append("\n");
		}
		// Writes one element per sale to the log; SalesDiffXmlDB later matches its broj and iznos
		// attributes.
		Signer.log("<racun broj=\"" + sale.getId() + "\" datum=\"" + sale.get("date") + "\" iznos=\"" + sale.get("price") + "\"/>");
		if (ispis) {
			// print falls back to this register's print.port when no printer row has the id 0.
			print(0, racun.toString());
		}
		// The fresh order row becomes the table's newest, so reloadOrder picks it up and the table
		// shows empty.
		Order.createIt("table_id", t.model.getId());
		t.reloadOrder();
		kasa.notifyObservers(t);
	}

	public static void sendPrintersHelpFunc(String user, String tableName, HashMap<Integer, List<String[]>> map, boolean nn) {
		// The same as the five-argument form, without the time line.
		sendPrintersHelpFunc(user, tableName, map, nn, false);
	}

	/** Each printer's lines to that printer, under a heading: NARUDZBA (nn) or NS, the table, the user and the time. */
	public static void sendPrintersHelpFunc(String user, String tableName, HashMap<Integer, List<String[]>> map, boolean nn,
			boolean vrijeme) {
		for (Map.Entry<Integer, List<String[]>> e : map.entrySet()) {
			// The heading for nn true, table T1 and user U reads NARUDZBA and then "T1 - U".
			StringBuilder sb = new StringBuilder((nn ? "NARUDZBA" : "NS") + "\n" + tableName + " - " + user + "\n");
			if (vrijeme) {
				sb.append(Utils.dateDBFormat.format(new Date())).append("\n");
			}
			for (String[] l : e.getValue()) {
				// Each line reads amount x product, with the comment in parentheses when there is
				// one, e.g. 2 x Soup (no salt).
				sb.append(l[0]).append(" x ").append(l[1]).append(l[2] == null ? "" : " (" + l[2] + ")").append("\n");
			}
			print(e.getKey(), sb.toString());
		}
	}

	/** To the print server of the printer, or of this register (print.port) for printer 0. */
	private static void print(Integer printerId, String text) {
		Printer p = Printer.findById(printerId);
		try (Socket s = p == null ? new Socket("127.0.0.1", UgoConfig.readInt("print.port"))
				: new Socket(p.getString("host"), p.getInteger("port"))) {
			s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
