/*
 * Asks the update server for the newest jar number of this program id and, only when it is above
 * UgoConfig.ver, downloads that jar and puts it in place of ugo.jar. A run that is not tiho then
 * tells the user to restart.
 */
package rs.nom.dev.ugo.util;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

import rs.nom.dev.ugo.UgoConfig;

/** Fetches a newer ugo.jar than UgoConfig.ver from the update server. */
public class JARUpdater {

	private final int programId;
	private final boolean tiho;

	public JARUpdater(int programId, boolean tiho) {
		this.programId = programId;
		this.tiho = tiho;
	}

	public void run(Frame owner) throws IOException {
		String url = UgoConfig.upURL + "/index.php/update/";
		int najnovija = Utils.getIntURLContent(url + "newest?type=jar&pid=" + programId);
		if (najnovija <= UgoConfig.ver) {
			return;
		}
		Path novi = Path.of("ugo.jar.new");
		try (InputStream in = new URL(url + "file?type=jar&pid=" + programId + "&n=" + najnovija).openStream()) {
			Files.copy(in, novi, StandardCopyOption.REPLACE_EXISTING);
		}
		// The move comes only after the copy has finished, so a failed download throws before
		// ugo.jar is touched.
		Files.move(novi, Path.of("ugo.jar"), StandardCopyOption.REPLACE_EXISTING);
		if (!tiho) {
			JOptionPane.showMessageDialog(owner, Language.get("Program je azuriran. RESTARTIRAJ PROGRAM!"));
		}
	}
}
