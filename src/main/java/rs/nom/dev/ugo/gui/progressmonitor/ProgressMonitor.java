package rs.nom.dev.ugo.gui.progressmonitor;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The start-up progress dialog, shown millisToWait after start() unless the total is reached before; gone at the total.
 * It blocks nothing, so that the messages shown while it runs can be answered.
 */
public class ProgressMonitor {

	private final JDialog dialog;
	private final JProgressBar bar;
	private final JLabel label = new JLabel(" ");
	private final Timer timer;
	private final int total;

	ProgressMonitor(Frame owner, int total, boolean indeterminate, int millisToWait) {
		this.total = total;
		// A JDialog is not modal by default, so the messages shown meanwhile can still be
		// answered.
		dialog = new JDialog(owner);
		bar = new JProgressBar(0, total);
		bar.setIndeterminate(indeterminate);
		dialog.add(label, BorderLayout.NORTH);
		dialog.add(bar, BorderLayout.CENTER);
		dialog.setSize(450, 90);
		dialog.setLocationRelativeTo(null);
		// Fires once, on the event thread, unless stopped before millisToWait has passed.
		timer = new Timer(millisToWait, e -> dialog.setVisible(true));
		timer.setRepeats(false);
	}

	public void start(String text) {
		setCurrent(text, 0);
		timer.start();
	}

	public void setCurrent(String text, int current) {
		// May be called from any thread; the updates run on the event thread in call order.
		SwingUtilities.invokeLater(() -> {
			label.setText(text);
			bar.setValue(current);
			// The timer is stopped before disposing, so a dialog never shown won't pop up
			// afterwards.
			if (current >= total) {
				timer.stop();
				dialog.dispose();
			}
		});
	}

	public void setTitle(String title) {
		SwingUtilities.invokeLater(() -> dialog.setTitle(title));
	}
}
