/*
 * Brings the database up to date step by step: for each number after general.db_version, up to the
 * server's newest, it fetches that SQL file, runs its statements split on semicolons, and records
 * the number.
 */
package rs.nom.dev.ugo.util;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;

/** Runs the update server's SQL updates that the database (general.db_version) hasn't had yet. */
public class DBUpdater {

	private final int programId;

	public DBUpdater(int programId) {
		this.programId = programId;
	}

	public void run() {
		String url = UgoConfig.upURL + "/index.php/update/";
		try {
			Integer verzija = UgoConfig.readIntGlobal("general.db_version");
			int najnovija = Utils.getIntURLContent(url + "newest?type=sql&pid=" + programId);
			for (int n = (verzija == null ? 0 : verzija) + 1; n <= najnovija; n++) {
				for (String sql : Utils.getURLContent(url + "file?type=sql&pid=" + programId + "&n=" + n).split(";")) {
					if (Utils.exists(sql)) {
						Base.exec(sql);
					}
				}
				// Recorded after each file, so a failure stops the loop, and the next run resumes
				// at the failed file, running its earlier statements again.
				UgoConfig.writeGlobal("general.db_version", n);
			}
		} catch (Exception ex) {
			System.out.println("DB update failed: " + ex.getMessage());
		}
	}
}
