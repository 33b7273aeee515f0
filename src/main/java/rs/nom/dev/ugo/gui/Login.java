/*
 * Builds the login window: Enter in the passkey field, or the button, looks up the user whose
 * passkey equals the typed text and clears the field. On a match it stores the user in the
 * register, opens the main register window and disposes this one; with no match it shows an error
 * and keeps the login open.
 */
package rs.nom.dev.ugo.gui;

import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.jdesktop.application.FrameView;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.util.Language;

/** Passkey → user → the register window. */
public class Login extends FrameView {

	public Login(final UgoDesktop app, final Kasa kasa) throws IOException {
		super(app);
		final JPasswordField sifra = new JPasswordField(12);
		JButton prijava = new JButton(Language.get("Prijava"));
		ActionListener prijavi = e -> {
			User user = User.findFirst("passkey=?", new String(sifra.getPassword()));
			// Cleared before the check, so a typed passkey never stays in the field, right or
			// wrong.
			sifra.setText("");
			if (user == null) {
				JOptionPane.showMessageDialog(getFrame(), Language.get("Pogresna sifra!"), Language.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			kasa.setUser(user);
			JFrame frame = new UgoDesktopView(app, kasa, user.getString("full_name")).getFrame();
			frame.setTitle(UgoConfig.UGO_VER);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
			getFrame().dispose();
		};
		// One listener serves both, so Enter and the button behave the same.
		sifra.addActionListener(prijavi);
		prijava.addActionListener(prijavi);
		JPanel panel = new JPanel();
		panel.add(new JLabel(Language.get("Sifra")));
		panel.add(sifra);
		panel.add(prijava);
		setComponent(panel);
		getFrame().setTitle(UgoConfig.UGO_VER);
		getFrame().pack();
		getFrame().setLocationRelativeTo(null);
	}
}
