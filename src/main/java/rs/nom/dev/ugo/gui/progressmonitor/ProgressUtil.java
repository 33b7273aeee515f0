/*
 * Lets code outside this package create a ProgressMonitor, whose constructor is package-private.
 */
package rs.nom.dev.ugo.gui.progressmonitor;

import java.awt.Frame;

public class ProgressUtil {

	public static ProgressMonitor createModalProgressMonitor(Frame owner, int total, boolean indeterminate, int millisToWait) {
		return new ProgressMonitor(owner, total, indeterminate, millisToWait);
	}
}
