package quararix.ipad.packager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** Drives the real PackagerApp window as a user would. */
public class WindowDriver {
	public PackagerApp app;

	/** Starts a new window, leaving behind what an earlier test in this JVM showed, logged in or loaded. */
	public WindowDriver() throws Exception {
		// a closed dialog may let the code behind it show the next one
		waitFor(() -> {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					w.dispose();
			});
			Thread.sleep(100);
			return Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing);
		});
		Connector.getInstance().close();
		java.lang.reflect.Field keys = SignKeys.class.getDeclaredField("privateKeys");
		keys.setAccessible(true);
		((List<?>) keys.get(null)).clear();
		SignKeys.setCurrentCertificate(SampleIpa.CERT);
		PackagerApp.main(new String[0]);
		app = waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof PackagerApp && f.isShowing())
					return (PackagerApp) f;
			return null;
		});
	}

	public static <T> T waitFor(Callable<T> what) throws Exception {
		for (int i = 0; i < 600; i++) {
			T t = what.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test((T) c))
				found.add((T) c);
			if (c instanceof Container)
				found.addAll(find((Container) c, type, test));
		}
		return found;
	}

	public AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText())).get(0);
	}

	/** Clicks later on the event thread, since the click may open a modal dialog. */
	public void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	public void click(String text) {
		click(button(app, text));
	}

	public <T extends Component> T dialogWith(Class<T> type) throws Exception {
		return dialogWith(type, c -> true);
	}

	/** The first showing dialog's component of the type that passes the test. */
	public <T extends Component> T dialogWith(Class<T> type, Predicate<T> test) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					List<T> l = find(((JDialog) w).getContentPane(), type, test);
					if (!l.isEmpty())
						return l.get(0);
				}
			return null;
		});
	}

	public void choose(File file) throws Exception {
		JFileChooser chooser = dialogWith(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> chooser.setSelectedFile(file));
		// later, since approving may ask whether to overwrite
		SwingUtilities.invokeLater(chooser::approveSelection);
	}

	/** Answers the next option pane with the given value and returns its message. */
	public Object answer(Object value) throws Exception {
		return answer(p -> true, p -> {
		}, value);
	}

	/**
	 * Answers the next unanswered option pane that passes the test: fills it in and sets its value,
	 * then waits until its dialog has gone. JOptionPane clears its value on the event that its
	 * dialog was shown, which the showing thread posts under the tree lock: once that lock is
	 * free, the event is queued before the answer. Returns its message.
	 */
	public Object answer(Predicate<JOptionPane> test, Consumer<JOptionPane> fill, Object value) throws Exception {
		JOptionPane pane = dialogWith(JOptionPane.class, p -> p.getValue() == JOptionPane.UNINITIALIZED_VALUE && test.test(p));
		Window dialog = SwingUtilities.getWindowAncestor(pane);
		synchronized (pane.getTreeLock()) {
		}
		SwingUtilities.invokeAndWait(() -> {
			fill.accept(pane);
			pane.setValue(value);
		});
		waitFor(() -> !dialog.isShowing());
		return pane.getMessage();
	}

	/** Answers the key prompts of 打包: the message, the chooser, the password. */
	public void giveKey(File p12, String password) throws Exception {
		if (!String.valueOf(answer(0)).contains("没有找到匹配的密钥"))
			throw new AssertionError("no key prompt");
		choose(p12);
		givePassword(password);
	}

	public void givePassword(String password) throws Exception {
		answer(p -> p.getMessage() instanceof JPasswordField, p -> ((JPasswordField) p.getMessage()).setText(password), 0);
	}

	/** Waits until the events queued so far ran and no dialog shows. */
	public void idle() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
		});
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return false;
			return true;
		});
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	public void open(File ipa) throws Exception {
		click("打开");
		choose(ipa);
		Thread.sleep(200);
		idle();
	}
}
