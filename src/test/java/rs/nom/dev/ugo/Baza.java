/*
 * Sets up what every test needs. The class initializer writes ugo.properties from the project's
 * shipped file plus the test settings, nova rebuilds ugo_test from schema.sql, the fixture and
 * extra SQL, and folder makes separate run folders for launching ugo.jar as its own process.
 * listens, free and waitFor let tests poll ports and conditions for up to about a minute.
 */
package rs.nom.dev.ugo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.function.BooleanSupplier;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.services.DBConnectionPool;

/** The tests' database ugo_test and working folders; the tests run in target/work. */
public class Baza {

	/**
	 * Appended after the shipped settings; a later key in a properties file replaces an earlier
	 * one, so every run points at ugo_test.
	 */
	static final String SETTINGS = "db.name=ugo_test\n";
	/**
	 * The tests count on ids in insertion order: Stol 1 to 3 have opened 1, 0 and 2, and products
	 * 1 to 5 are Pivo, Kava, hidden Stari, Pizza and Krumpir. So Pizza, product 4, has Krumpir as
	 * its default prilog and prints on printer 1.
	 */
	static final String FIXTURE = "INSERT INTO tables (name, opened) VALUES ('Stol 1', 1), ('Stol 2', 0), ('Stol 3', 2);"
			+ "INSERT INTO product_groups (name) VALUES ('Pice'), ('Hrana');"
			+ "INSERT INTO printers (id, name, host, port) VALUES (1, 'Kuhinja', '127.0.0.1', 3647);"
			+ "INSERT INTO products (product_group_id, printer_id, name, price, regular_price, is_visible) VALUES"
			+ " (1, 0, 'Pivo', 3, 3, 1), (1, 0, 'Kava', 1.5, 1.5, 1), (1, 0, 'Stari', 1, 1, 0), (2, 1, 'Pizza', 8, 8, 1), (2, 1, 'Krumpir', 2, 2, 1);"
			+ "INSERT INTO product_prilozi (product_id, prilog_id, is_default) VALUES (4, 5, 1);"
			+ "INSERT INTO users (full_name, passkey, user_level_id) VALUES ('Ivo', '1111', 1);"
			+ "INSERT INTO slijedovi (name) VALUES ('Glavno jelo'); INSERT INTO nacini_pripreme (name) VALUES ('Peceno');";

	static {
		try {
			// Paths are relative to target/work, so ../../ugo.properties is the project root's
			// file; this JVM gets print port 3656.
			Files.writeString(Path.of("ugo.properties"), Files.readString(Path.of("../../ugo.properties")) + SETTINGS + "print.port=3656\n");
			// the first start on a machine writes this file and restarts itself
			Path jc = Path.of(System.getProperty("java.home"), "lib", "javax.comm.properties");
			if (!Files.exists(jc)) {
				Files.writeString(jc, "Driver=com.sun.comm.Win32Driver\n");
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/** A fresh ugo_test with the fixture and the given global settings, open on this thread. */
	public static void nova(String sql) throws Exception {
		// Connects without a database so the CREATE works even before ugo_test exists.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?user=root")) {
			c.createStatement().execute("CREATE DATABASE IF NOT EXISTS ugo_test");
		}
		// ActiveJDBC keeps one connection per thread and refuses to open a second, so an existing
		// one is reused.
		if (!Base.hasConnection()) {
			Base.open(DBConnectionPool.INSTANCE.connectionPool);
		}
		// Every table of the current database is dropped, so schema.sql starts from nothing, even
		// after an earlier run.
		for (Object table : Base.firstColumn("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()")) {
			Base.exec("DROP TABLE " + table);
		}
		// The script is split at every semicolon, so schema, fixture and sql must hold none inside
		// a literal; blank pieces, such as the one after the last semicolon, are skipped.
		for (String s : (Files.readString(Path.of("../../src/main/resources/schema.sql")) + FIXTURE + sql).split(";")) {
			if (!s.isBlank()) {
				Base.exec(s);
			}
		}
		// Globals are reread so UgoConfig sees what the given sql changed.
		UgoConfig.loadGlobals();
	}

	/** A working folder with ugo.jar and settings: the shipped ones, then the given. */
	public static Path folder(String name, String settings) throws IOException {
		// A temp folder under target/work with a random suffix after name, so each launched
		// register has its own files.
		Path f = Files.createTempDirectory(Path.of("."), name);
		Files.copy(Path.of("../ugo.jar"), f.resolve("ugo.jar"), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(f.resolve("ugo.properties"), Files.readString(Path.of("../../ugo.properties")) + SETTINGS + settings);
		return f;
	}

	public static Process start(Path folder, String... command) throws IOException {
		return new ProcessBuilder(command).directory(folder.toFile()).inheritIO().start();
	}

	/**
	 * Only a completed connect counts; a refused connection returns false.
	 */
	public static boolean listens(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/** Free once no old connection holds the port either: here TIME_WAIT keeps a new server from it. */
	public static boolean free(int port) {
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Polls every 100 ms, at most 600 times (about a minute), then checks once more so the result
	 * reflects the final state.
	 */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
