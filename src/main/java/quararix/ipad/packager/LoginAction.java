/*
 * Toggles a connection session from one button. When Connector reports a live connection, it
 * closes that connection. Otherwise it asks for a user name and password in a modal dialog and
 * connects to the address typed in serverAddr. The action's caption and whether serverAddr can be
 * edited follow the session state, so the address stays locked while connected.
 */
package quararix.ipad.packager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class LoginAction extends AbstractJFrameAction {
	private final JTextField serverAddr;

	public LoginAction(JTextField serverAddr) {
		super("登录");
		this.serverAddr = serverAddr;
	}

	public void actionPerformed(ActionEvent e) {
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		// Minimum widths of 50 and 200 pixels for the label column and the input column.
		layout.columnWidths = new int[] { 50, 200 };
		panel.setLayout(layout);

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		JLabel label = new JLabel("用户名：", SwingConstants.RIGHT);
		panel.add(label, c);
		JTextField txtUser = new JTextField("admin");
		c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(txtUser, c);

		c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 1;
		label = new JLabel("密码：", SwingConstants.RIGHT);
		panel.add(label, c);
		JPasswordField txtPassword = new JPasswordField("manager");
		c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(txtPassword, c);

		// Logging out shows no dialog, so the form built above goes unused. The dialog below has a
		// single button, whose index 0 equals OK_OPTION. Closing the dialog returns -1 and leaves
		// everything unchanged.
		if (Connector.getInstance().isConnected()) {
			Connector.getInstance().close();
			this.putValue(NAME, "登录");
			serverAddr.setEnabled(true);
		}
		else if (JOptionPane.showOptionDialog(getPackagerApp(e), panel, "请输入", JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, new String[] { "确定" }, "确定") == JOptionPane.OK_OPTION) {
			if (Connector.getInstance().open(serverAddr.getText(), txtUser.getText(),
					new String(txtPassword.getPassword()))) {
				this.putValue(NAME, "注销");
				serverAddr.setEnabled(false);
			}
			else {
				JOptionPane.showMessageDialog(getPackagerApp(e), "登录失败");
			}
		}
	}
}
