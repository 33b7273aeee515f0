/*
 * Drives Swing screens in this JVM: the splash progress monitor, and one register's path from
 * login to payment, with its print server on a thread writing printer.txt. Components are found by
 * walking the container tree and clicks run on the event thread. Dialogs and printed files appear
 * asynchronously, so the tests wait for them with waitFor.
 */
package rs.nom.dev.ugo;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;
import org.junit.Test;

import rs.nom.dev.ugo.gui.Login;
import rs.nom.dev.ugo.gui.UgoDesktop;
import rs.nom.dev.ugo.gui.progressmonitor.ProgressMonitor;
import rs.nom.dev.ugo.gui.progressmonitor.ProgressUtil;
import rs.nom.dev.ugo.print.UgoPrintServer;
import rs.nom.dev.ugo.services.DBConnectionPool;

public class GuiTest {

	/**
	 * Depth-first search for the first component of the given type, and with a text, the first
	 * whose button text equals it. The cast to AbstractButton means a text may be given only for
	 * button types; null matches any.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return (T) child;
			}
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static JDialog shownDialog() {
		// Window.getWindows also lists hidden and disposed windows, so only a showing JDialog
		// counts; null when none is shown.
		return (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
	}

	private static void click(Container c, String text) throws Exception {
		// invokeAndWait returns only after the click's listeners have run, so the next assertion
		// sees their effect.
		SwingUtilities.invokeAndWait(() -> find(c, AbstractButton.class, text).doClick());
	}

	@Test
	public void theSplashFollowsTheStartAndIsGoneAtTheEnd() throws Exception {
		Baza.nova("UPDATE settings SET value = 'Bistro d.o.o.' WHERE name = 'general.company';");
		ProgressMonitor splash = ProgressUtil.createModalProgressMonitor(null, 100, false, 200);
		splash.start("Pokretanje");
		splash.setTitle(UgoConfig.REGION.getCompany());
		splash.setCurrent("Pokretanje", 50);
		// The monitor shows its dialog asynchronously, so the test waits before reading the title
		// and the bar.
		assertTrue(Baza.waitFor(() -> shownDialog() != null));
		assertEquals("Bistro d.o.o.", shownDialog().getTitle());
		assertEquals(50, find(shownDialog(), JProgressBar.class, null).getValue());
		// The test expects reaching 100 of 100 to close the dialog.
		splash.setCurrent("", 100);
		assertTrue(Baza.waitFor(() -> shownDialog() == null));
	}

	@Test
	public void loginThenTableProductsNnAndCash() throws Exception {
		Baza.nova("");
		Kasa kasa = new Kasa(1);
		new Thread(new UgoPrintServer(kasa)).start();
		// ActiveJDBC binds connections to threads, and the GUI's listeners query the database on
		// the event thread, so that thread needs its own connection.
		SwingUtilities.invokeAndWait(() -> Base.open(DBConnectionPool.INSTANCE.connectionPool));
		// Removed first so the later check reads only this test's print.
		Files.deleteIfExists(Path.of("printer.txt"));
		Login login = new Login(new UgoDesktop(), kasa);
		SwingUtilities.invokeAndWait(() -> login.getFrame().setVisible(true));

		find(login.getFrame(), JPasswordField.class, null).setText("9999");
		// invokeLater rather than invokeAndWait: the wrong code opens a modal dialog, and doClick
		// would not return until that dialog closed, so invokeAndWait would keep the test thread
		// from reaching the dispose below.
		SwingUtilities.invokeLater(() -> find(login.getFrame(), AbstractButton.class, "Prijava").doClick());
		assertTrue(Baza.waitFor(() -> shownDialog() != null));
		SwingUtilities.invokeAndWait(() -> shownDialog().dispose());
		assertTrue(login.getFrame().isShowing());

		find(login.getFrame(), JPasswordField.class, null).setText("1111");
		// The code 1111 logs Ivo in; the login frame hides, and the register's frame is then found
		// as the one showing JFrame.
		click(login.getFrame(), "Prijava");
		assertFalse(login.getFrame().isShowing());
		JFrame view = (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JFrame).findFirst().get();
		assertEquals(JFrame.EXIT_ON_CLOSE, view.getDefaultCloseOperation());
		JTable orders = find(view.getContentPane(), JTable.class, null);
		click(view, "Stol 2");
		click(view, "Pivo");
		// Two clicks on Pivo give one row of amount 2, and ordering sets table 2's opened from 0
		// to 1.
		click(view, "Pivo");
		assertEquals(1, orders.getRowCount());
		assertEquals(1, Base.firstCell("SELECT opened FROM tables WHERE id = 2"));
		click(view, "NN");
		// After NN, column 2 of the row holds 2; compareTo ignores the BigDecimal scale.
		assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) orders.getValueAt(0, 2)));
		click(view, "Gotovina");
		assertEquals(0, orders.getRowCount());
		// Paying in cash (payment type 1) makes a sale of 2 x 3 = 6, whose id must appear as broj
		// in the fiscal log.
		Object sale = Base.firstCell("SELECT id FROM sales WHERE price = 6 AND payment_type_id = 1");
		assertTrue(Files.readString(Path.of(UgoConfig.read("kasa.xml_log"))).contains("broj=\"" + sale + "\" datum"));
		// printer.txt is written by the print server thread, so it is polled; reading it before it
		// exists throws, which counts as not yet.
		assertTrue(Baza.waitFor(() -> {
			try {
				String printed = Files.readString(Path.of("printer.txt"));
				return printed.contains("NARUDZBA\nStol 2 - Ivo") && printed.contains("2 x Pivo") && printed.contains("UKUPNO: 6.00");
			} catch (Exception ex) {
				return false;
			}
		}));
	}
}
