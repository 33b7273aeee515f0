/*
 * Starts the cash-register desktop application. main sets SSL and output system properties,
 * launches the Swing application framework and registers a shutdown hook. startup then runs the
 * start-up checks in a fixed order on a SwingWorker thread behind a modal progress dialog, ending
 * by opening the login window. The "kasa.glavna" flag decides which steps run: a main register
 * runs the server, schema update, IP detection, backups and reporting, and a secondary register
 * syncs its time with the main one. Static fields carry state between main, the worker and the
 * shutdown hook.
 */
package rs.nom.dev.ugo.gui;

import com.sun.net.ssl.internal.ssl.Provider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.javalite.activejdbc.Base;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.UgoConfiguration;
import rs.nom.dev.ugo.gui.progressmonitor.ProgressMonitor;
import rs.nom.dev.ugo.gui.progressmonitor.ProgressUtil;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.print.UgoPrintServer;
import rs.nom.dev.ugo.services.AkciskeCjeneTimerTask;
import rs.nom.dev.ugo.services.DBConnectionPool;
import rs.nom.dev.ugo.services.SalesDiffXmlDB;
import rs.nom.dev.ugo.services.WebReportsTimerTask;
import rs.nom.dev.ugo.util.Backup;
import rs.nom.dev.ugo.util.DBUpdater;
import rs.nom.dev.ugo.util.JARUpdater;
import rs.nom.dev.ugo.util.KasaGlavnaServer;
import rs.nom.dev.ugo.util.KasaSporednaClient;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Signer;
import rs.nom.dev.ugo.util.Utils;

public class UgoDesktop extends SingleFrameApplication {

	/**
	 * Passed to the JAR updater, the DB updater, UgoConfig.provera, the web-report tasks and the
	 * shutdown notification URL.
	 */
	public final static int PROGRAM_ID = 1;
	Kasa kasa;
	/**
	 * Set by main from the first command-line argument, if there is one.
	 */
	public static String db_name = null;
	/**
	 * Becomes true when any command-line argument is given. The sales log comparison and the
	 * web-report timers then do not run at startup.
	 */
	public static Boolean restricted = false;
	/**
	 * Holds the socket bound at startup so it stays open for the life of the process. If binding
	 * fails it stays null and startup continues.
	 */
	public static ServerSocket serverSocketLock = null;
	/**
	 * Static so the shutdown hook can destroy the child JVM that the startup worker launched.
	 */
	public static Process shadowProcess = null;

	@Override
	protected void startup() {
		final ProgressMonitor splashMonitor;
		final UgoDesktop selfThis = this;
		try {
			// Picks Nimbus if it is installed, then adjusts scrollbar thumb size and the
			// selected-tab colour. If Nimbus is missing or cannot load, the default look and feel
			// stays.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					UIManager.getLookAndFeelDefaults().put("ScrollBar.minimumThumbSize", new Dimension(30, 30));
					UIManager.put("TabbedPane.selected", new Color(110, 154, 195));
					break;
				}
			}
		} catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException
				| IllegalAccessException e) {
			// care not
		}

		try {
			serverSocketLock = new ServerSocket(3643);
		} catch (IOException e) {

		}

		// The monitor is modal and counts to 100. The worker advances it step by step, so each
		// setCurrent value is the percentage shown.
		splashMonitor = ProgressUtil.createModalProgressMonitor(this.getMainFrame(), 100, false, 1000);
		splashMonitor.start(Language.get("Pokretanje Programa i provjera baza podataka"));

		// Everything below runs off the event thread, in order. A later step may rely on the
		// database connection and globals loaded by the earlier ones.
		SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 1);
				try {
					// ActiveJDBC binds a connection to the current thread, so this worker thread
					// opens its own connection. The code after the worker opens a separate one for
					// the calling thread.
					Base.open(DBConnectionPool.INSTANCE.connectionPool);
					Base.connection().setAutoCommit(true);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, "Database connection error: " + ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					selfThis.exit();
				}
				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 10);
				// Must run before UgoConfig.REGION and the global reads below are used.
				UgoConfig.loadGlobals();
				System.setProperty("application.offline", "no");
				splashMonitor.setTitle(UgoConfig.REGION.getCompany());
				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 20);
				JARUpdater ju = new JARUpdater(PROGRAM_ID, false);
				try {
					ju.run(getMainFrame());
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
				// checking if java has been configured properly for the
				// javax.comm devices connection
				String javaxCommPropertiesFilename = System.getProperty("java.home")
                        + System.getProperty("file.separator") + "lib"
                        + System.getProperty("file.separator") + "javax.comm.properties";
				File jcpf = new File(javaxCommPropertiesFilename);
				// If the file is missing under java.home/lib, it is created in append mode with
				// one driver line. A new "java -jar ugo.jar" process is started and this one exits
				// with status 0. The exit happens even when writing the file failed.
				if (!jcpf.exists()) {
					System.out.println("Creating javax.comm.properties - " + Language.get("RESTARTIRAJ PROGRAM!"));

					try (BufferedWriter out = new BufferedWriter(new FileWriter(javaxCommPropertiesFilename, true))) {
						out.write("Driver=com.sun.comm.Win32Driver" + "\n");
						out.flush();
						Runtime.getRuntime().exec("java -jar ugo.jar ");
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}

					System.exit(0);
				}
				// main register starts its server, others sync with it
				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 30);
				// The main register runs KasaGlavnaServer on its own thread. Any other register
				// instead sets its clock to the time the main one reports.
				if (UgoConfig.readBool("kasa.glavna")) {
					Thread kgs = new Thread(new KasaGlavnaServer());
					kgs.start();
				} else {
					// change sys time to the same as main
					KasaSporednaClient.changeTime(KasaSporednaClient.getServerTime());
				}

				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 40);

				// Running timer for promotional prices
				new Timer().scheduleAtFixedRate(new AkciskeCjeneTimerTask(), 0L, 1000L);

				// DBUpdater:
				if (UgoConfig.readBool("kasa.glavna")) {
					new DBUpdater(PROGRAM_ID).run();
				}
				// getting server IP
				if (UgoConfig.readBool("kasa.glavna")) {
					// Connecting a UDP socket sends no packet; it only selects the local interface
					// that would route to the probe host. That interface's address is stored as
					// the main register's IP. The fixed host is used when general.ip_probe is not
					// set.
					try (final DatagramSocket socket = new DatagramSocket()) {
						socket.connect(InetAddress.getByName(Utils.exists(UgoConfig.read("general.ip_probe"))
								? UgoConfig.read("general.ip_probe") : "8.8.8.8"), 10002);
						String ip = socket.getLocalAddress().getHostAddress();
						UgoConfig.writeGlobal("general.kasa_glavna_ip", ip);
					} catch (Exception ex) {
						System.out.println("Can't get IP address: " + ex.getClass() + " - " + ex.getMessage());
					}
				}

				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 50);
				UgoConfig.provera(PROGRAM_ID);
				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 60);
				// Check the xml database for sales present in log not present
				// in main DB or other way around
				try {

					// Not in restricted mode, the sales log is checked against the database.
					// Outside debug mode an invalid last XML receipt shows an error and exits the
					// application.
					if (!restricted) {
						SalesDiffXmlDB sdxd = new SalesDiffXmlDB(true);
						sdxd.run();
						if (UgoConfig.readBool("debug_mode") == false) {
							if (!sdxd.isLastXMLReceiptValid()) {
								JOptionPane.showMessageDialog(null,
										Language.get("Razlika između log i bazu. Molimo nazovite programera!"),
										"Error", JOptionPane.ERROR_MESSAGE);
								selfThis.exit();
							}
						}

					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// open the xml log file for writing fiscal data
				try {
					// A failure here only warns the user. Startup continues without the fiscal XML
					// log.
					Signer.initLog(UgoConfig.read("kasa.xml_log"));
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null,
							Language.get("Neuspjeh prilikom otvaranja xml log fajla za upis! Nece biti logiranja!")
									+ "\n" + Language.get(
											"Provjerite jeste li ukljucili USB Stick za backup ako ga koristite."),
							Language.get("Error"), JOptionPane.ERROR_MESSAGE);
				}

				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 70);
				// kasa.broj must parse as an integer, otherwise the exception ends the worker
				// before the print servers and login window are created.
				kasa = new Kasa(Integer.parseInt(UgoConfig.read("kasa.broj")));
				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 80);
				Thread printServer = new Thread(new UgoPrintServer(kasa));
				printServer.start();
				// starting virtual printers
				int i = 1;
				while (Utils.exists(UgoConfig.read("virtual_kasa_" + i))) {
					UgoConfiguration u = new UgoConfiguration(UgoConfig.read("virtual_kasa_" + i));
					Kasa k = null;
					if (Utils.exists(u.read("kasa.broj"))) {
						k = new Kasa(u.readInt("kasa.broj"));
					}
					Thread printServerV = new Thread(new UgoPrintServer(u, k));
					printServerV.start();
					i++;
				}

				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 90);

				if (!restricted) {
					// Web reports run only for a licensed, unrestricted main register with
					// webreports.enabled. The retroactive send happens once, until the
					// retroactive_sent flag is set. The timer then repeats every 919000 ms, which
					// is 15 minutes 19 seconds.
					if (UgoConfig.licence) {
						if ((UgoConfig.readBoolGlobal("webreports.enabled") == true)
								&& UgoConfig.readBool("kasa.glavna")) {
							try {
								if ((UgoConfig.readBoolGlobal("webreports.retroactive_sent")) != true) {
									WebReportsTimerTask.runRetroactive(PROGRAM_ID);
								}
								new Timer().scheduleAtFixedRate(new WebReportsTimerTask(PROGRAM_ID), 0L, 919000L);
							} catch (Exception eex) {
								eex.printStackTrace();
							}
						}
					}
				}

				if ((UgoConfig.readBool("kasa.glavna"))
						&& ((UgoConfig.readBoolGlobal("backup.auto_on_start")) == true)) {

					boolean backup_succ = Backup.go("ulaz");
					if (backup_succ == false) {
						JOptionPane.showMessageDialog(null, Language.get("Backup neuspjesan!"),
								Language.get("Pogreska za vrijeme backup-a"), JOptionPane.ERROR_MESSAGE);
					}
				}

				// Needs a non-null, non-zero day count. A backup is taken first, unless the
				// auto-on-start backup above already ran. With a value of 30, the cutoff is today
				// minus 30 days, and sale items without a sale whose order was last modified
				// before that date are deleted.
				if ((UgoConfig.readIntGlobal("general.days_clean_tables") != null)
						&& (UgoConfig.readIntGlobal("general.days_clean_tables") != 0)) {
					if ((UgoConfig.readBoolGlobal("backup.auto_on_start")) != true) {
						Backup.go("ulaz");
					}
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DATE, -(UgoConfig.readIntGlobal("general.days_clean_tables")));
					String dat = Utils.dateDBFormat.format(cal.getTime());
					Base.openTransaction();
					String sql = "DELETE FROM sale_items " + " WHERE sale_items.sale_id IS NULL AND sale_items.order_id IN "
							+ " (SELECT `id` FROM  `orders`  WHERE `modified`  < '" + dat + "');";
					Base.exec(sql);
					Base.commitTransaction();

				}

				// Releases every table still marked as opened by this computer's comp.broj, for
				// example after an earlier run ended without closing them.
				Base.exec("UPDATE tables SET opened=0 WHERE opened=" + UgoConfig.readInt("comp.broj"));
				Base.commitTransaction();

				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 95);
				// open all order shadow
				if (UgoConfig.readBool("kasa.glavna") && UgoConfig.readBoolGlobal("general.allorder_enabled")) {
					try {

						// The child JVM runs UgoShadow from ugo.jar and shares this process's
						// stdout and stderr. This thread blocks until the child ends and then
						// destroys it.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								System.out.println("############### STARTING SHADOW ###############");
								try {
									ProcessBuilder pb = new ProcessBuilder("java", "-cp", "ugo.jar",
											"rs.nom.dev.ugo.gui.UgoShadow");

									pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
									pb.redirectError(ProcessBuilder.Redirect.INHERIT);

									shadowProcess = pb.start();
									shadowProcess.waitFor();

								} catch (Exception e) {
									e.printStackTrace();
								}
								if (shadowProcess != null) {
									System.out.println("############### SHADOW SHUTDOWN  ###############");
									shadowProcess.destroy();
								}
							}// end run
						});
						t.start();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}

				// All checks are complete, now we can open the login window
				splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 100);
				try {
					// Runs only after all the checks above, so the login window opens with the
					// database, config and print servers already prepared.
					Login login = new Login(selfThis, kasa);
					login.getFrame().setVisible(true);
				} catch (IOException ex) {
					Logger.getLogger(UgoDesktop.class.getName()).log(Level.SEVERE, null, ex);
					JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					selfThis.exit();
				}
				return null;
			}

			@Override
			protected void done() {
				// Runs on the event thread once doInBackground returns or throws, so the monitor
				// always reaches 100.
				splashMonitor.setCurrent("", 100);
			}
		};
		sw.execute();

		try {
			// Gives the thread that calls startup its own ActiveJDBC connection, separate from the
			// worker's.
			Base.open(DBConnectionPool.INSTANCE.connectionPool);
			Base.connection().setAutoCommit(true);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, "Database connection error: " + ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			this.exit();
		}

	}

	/**
	 * Drains a stream on its own thread so the process that writes it does not block on a full
	 * pipe. Each byte read becomes one char, so only single-byte text comes through unchanged.
	 */
	public class InputStreamConsumer extends Thread {

		private InputStream is;
		private IOException exp;

		private StringBuilder output;

		public InputStreamConsumer(InputStream is) {
			this.is = is;
		}

		@Override
		public void run() {

			int in = -1;
			// Created inside run, so getOutput returns null until the thread has started. Callers
			// should join the thread before reading the output.
			output = new StringBuilder(64);
			try {
				while ((in = is.read()) != -1) {
					output.append((char) in);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				// Keeps the failure so the caller can check getException after join. The output
				// holds whatever was read before the error.
				exp = ex;
			}

		}

		public StringBuilder getOutput() {
			return output;
		}

		public IOException getException() {
			return exp;
		}

	}

	@Override
	protected void configureWindow(Window root) {
	}

	/**
	 * A convenient static getter for the application instance.
	 * 
	 * @return the instance of UgoDesktop
	 */
	public static UgoDesktop getApplication() {
		return Application.getInstance(UgoDesktop.class);
	}

	/**
	 * Main method launching the application.
	 */
	public static void main(String[] args) throws Exception {
		// Any argument puts the program in restricted mode and is taken as the database name.
		if (args.length != 0) {
			db_name = args[0];
			restricted = true;
		}
		System.setProperty("log4j.configurationFile", "log4j_config.xml");
		System.setProperty("file.encoding", "UTF-8");
		System.out.println("Starting " + UgoConfig.UGO_VER);

		// When certificate.use_original is false, the JVM-wide key and trust stores both point to
		// fiskal.jks, and the legacy SSL provider and protocol handler are registered.
		if (UgoConfig.readBool("certificate.use_original")) {
			// Install the JDK's default trust manager, which validates certificate chains against its own trust store
			try {
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, null, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (GeneralSecurityException e) {
			}
		} else {
			System.setProperty("javax.net.ssl.trustStore", "fiskal.jks");
			System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");

			System.setProperty("javax.net.ssl.keyStore", "fiskal.jks");
			System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");

			System.setProperty("javax.net.ssl.trustStoreType", "JKS");
			System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");

			Security.addProvider(new Provider());
		} // end if

		// Detection if project is run from a development directory. In this
		// case do not print stdout into file.
		int fromDevelopmentDirectory = 0;
		// A working directory whose path contains "Projects" counts as a development run, and
		// output stays on the console.
		if (System.getProperty("user.dir") != null && System.getProperty("user.dir").contains("Projects")) {
			fromDevelopmentDirectory = 1;
		}

		if (fromDevelopmentDirectory == 0) { // From jar file or ordinary start

			// Only System.out is redirected, to a file named with the current millisecond count.
			// printStackTrace() with no argument still writes to stderr.
			PrintStream out = new PrintStream("ugo" + System.currentTimeMillis() + ".log");
			System.setOut(out);
		}

		System.out.println("Starting " + UgoConfig.UGO_VER);
		System.out.println(Language.get("Pokretanje Programa i provjera baza podataka") + " ...");

		// The framework calls startup on the event thread and this call returns, so the hook below
		// is registered while startup is still running.
		launch(UgoDesktop.class, args);
		// On exit the hook does four things in order. It sends pending web reports, stops the
		// shadow process, releases this computer's tables and notifies the web application, and
		// finally runs the exit backup.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				// sending data if online
				try {
					if (UgoConfig.readBool("kasa.glavna")) {
						new WebReportsTimerTask(PROGRAM_ID).run();
					}
				} catch (Exception ex) {
					System.out.println("Unable to send data on shutdown: " + ex.getMessage());
				}
				// and then closing the program
				try {
					System.out.println(Language.get("Zatvaram aplikaciju i spremam podatke") + " ...");
					// shutting down shadow

					try {
						if (shadowProcess != null) {
							System.out.println("Shadow shutdown");
							shadowProcess.destroy();
						}
					} catch (Exception ex) {

					}
					// The hook runs on its own thread, so it must open its own ActiveJDBC
					// connection before running SQL.
					Base.open(DBConnectionPool.INSTANCE.connectionPool);
					Base.exec("UPDATE tables SET opened=0 WHERE opened=" + UgoConfig.readInt("comp.broj"));
					// notifying webapp
					try {
						if (UgoConfig.readBool("kasa.glavna")) {
							// nefiskalizirani sati
							long satiNefiskalizirani = 0;
							try {
								@SuppressWarnings("deprecation")
								List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
								if (nonFiscalizedSales.size() > 0) {

									// Takes the date of the first sale in the returned list and
									// turns its age into whole hours by integer division. For
									// example, 19,800,000 ms divided by 3,600,000 gives 5, not
									// 5.5.
									satiNefiskalizirani = System.currentTimeMillis()
											- nonFiscalizedSales.get(0).getDate("date").getTime();
									satiNefiskalizirani = satiNefiskalizirani / (60L * 60L * 1000L);

								}
							} catch (Exception ex) {
								// do nothing
							}

							// In debug mode the version, unfiscalized hours and Java version are
							// left out, and only mb and pid are sent.
							String urlParams = "mb=" + UgoConfig.readGlobal("general.oib") + "&pid=" + PROGRAM_ID
									+ (UgoConfig.readBool("debug_mode") ? "" : "&version=" + UgoConfig.ver)
									+ (UgoConfig.readBool("debug_mode") ? ""
											: "&sati_nefiskalizirani=" + satiNefiskalizirani)
									+ (UgoConfig.readBool("debug_mode") ? ""
											: "&java_version=" + System.getProperty("java.version"));
							Utils.getIntURLContent(UgoConfig.upURL + "/index.php/partner/checkMB?" + urlParams);

						}
					} catch (Exception ex) {
						// no internet or other error
					}
					Base.close();

				} catch (Exception e) {
					System.out.println(e.getMessage());
					e.printStackTrace();
				}

				// Runs after Base.close, and still runs if the block above failed.
				if (UgoConfig.readBool("kasa.glavna")
						&& ((UgoConfig.readBoolGlobal("backup.auto_on_end")) == true)) {

					boolean backup_succ = Backup.go("izlaz");
					if (backup_succ == false) {
						JOptionPane.showMessageDialog(null, Language.get("Backup neuspjesan!"),
								Language.get("Pogreska za vrijeme backup-a"), JOptionPane.ERROR_MESSAGE);
					}
				}

			}
		});

	}
}
