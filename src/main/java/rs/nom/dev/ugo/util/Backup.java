/*
 * Runs mysqldump with the db.* local settings and waits for it, writing the dump into backup.dir
 * as a file named database_word_yyyyMMdd_HHmmss.sql.
 */
package rs.nom.dev.ugo.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.services.DBConnectionPool;

public class Backup {

	/** Dumps the database into backup.dir; the word goes into the file's name. */
	public static boolean go(String rijec) {
		String db = DBConnectionPool.INSTANCE.dbName;
		try {
			Files.createDirectories(Path.of(UgoConfig.read("backup.dir")));
			// True only when mysqldump exits with 0; a missing program, a failed start or an
			// interrupted wait prints the stack trace and gives false.
			return new ProcessBuilder("mysqldump", "-h", UgoConfig.read("db.host"), "-P", UgoConfig.read("db.port"), "-u",
					UgoConfig.read("db.user"), "--password=" + UgoConfig.read("db.password"), "--result-file="
							+ UgoConfig.read("backup.dir") + File.separator + db + "_" + rijec + "_"
							+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".sql", db)
					.inheritIO().start().waitFor() == 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
