/*
 * Drives the real main window the way a user would. Before each test it calls DownloadUI.main and
 * waits for the frame by title, and after each test it disposes every window. All component access
 * goes through onEdt or waitFor on the event dispatch thread. Buttons are clicked with
 * invokeLater, so a modal dialog they open never blocks the test thread, and answer() finds and
 * closes that dialog. Settings live in the user Preferences node of DownloadUI's package, so they
 * carry over between tests, which is why savedBlogsDialog checks the box's state before clicking
 * it.
 */
package net.velvator.iasoft.mailru.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.velvator.iasoft.mailru.Domain;
import net.velvator.iasoft.mailru.MailRuStubRule;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Главное окно, как с ним работает пользователь: поля, кнопки, вкладки и диалоги (под Xvfb).
 */
public class DownloadUITest {
	/**
	 * The RSS save in saveThroughWindow downloads from this server.
	 */
	@ClassRule
	public static final MailRuStubRule stub = new MailRuStubRule();

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static final String TITLE = "Блоги@Mail.ru: сохранение блога";
	private static final String BLOG = "http://blogs.mail.ru/mail/guest/";

	/**
	 * Set by open() before each test. settingsKept closes it and opens a new one.
	 */
	private JFrame frame;

	@Before
	public void open() throws Exception {
		DownloadUI.main(new String[0]);
		// main can return before the frame is shown, so the frame is polled for by its title.
		frame = waitFor(() -> (JFrame) window(TITLE));
	}

	@After
	public void close() throws Exception {
		// Disposing every window also removes dialogs left open by a failed test, so window() and
		// answer() in the next test see only new windows.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	@Test
	public void startOpensMainWindow() throws Exception {
		JTabbedPane tabs = all(frame, JTabbedPane.class).get(0);
		assertEquals(List.of("HTML +", "HTML", "RSS"), onEdt(() -> List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2))));
		assertEquals(3, tabs.getTabCount());
		// The frame must carry two icon images.
		assertEquals(2, frame.getIconImages().size());
	}

	@Test
	public void blogAddressFromLogin() throws Exception {
		JCheckBox auto = checkBox(frame, "Автоматически обновлять адрес блога");
		onEdt(() -> {
			auto.setSelected(true);
			field(frame, 0).setText("anna");
			all(frame, JComboBox.class).get(0).setSelectedItem(Domain.INBOX);
			return null;
		});
		assertEquals("http://blogs.mail.ru/inbox/anna/", field(frame, 1).getText());
		assertTrue(auto.isSelected());

		onEdt(() -> {
			// Editing the address by hand turns automatic update off.
			field(frame, 1).setText(BLOG);
			return null;
		});
		assertFalse(auto.isSelected());
	}

	@Test
	public void checksBeforeSave() throws Exception {
		onEdt(() -> {
			// For an address outside blogs.mail.ru, the message lists the valid form for every
			// Domain value, and no progress window opens.
			field(frame, 1).setText("http://example.com/guest/");
			return null;
		});
		click(frame, "Сохранить блог");
		String message = answer(JOptionPane.OK_OPTION);
		for (Domain d : Domain.values()) {
			assertTrue(message, message.contains("http://blogs.mail.ru/" + d.getBlogDomain() + "/"));
		}
		assertNull(onEdt(() -> window("Сохранение блога")));

		onEdt(() -> {
			field(frame, 1).setText(BLOG);
			// An empty folder is reported before any download starts.
			field(frame, 2).setText("");
			return null;
		});
		click(frame, "Сохранить блог");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Папка для сохранения блога не задана."));

		onEdt(() -> {
			// Login is refused with a message when the user name is empty.
			field(frame, 0).setText("");
			return null;
		});
		click(frame, "Войти");
		assertEquals("Не указано имя пользователя.", answer(JOptionPane.OK_OPTION));
	}

	@Test
	public void saveThroughWindow() throws Exception {
		// The folder does not exist yet. The confirmation dialog names it, and the test answers
		// yes.
		Path folder = tmp.getRoot().toPath().resolve("new").resolve("rss");
		onEdt(() -> {
			field(frame, 1).setText(BLOG);
			field(frame, 2).setText(folder.toString());
			// Tab index 2 is RSS, going by the titles checked in startOpensMainWindow.
			all(frame, JTabbedPane.class).get(0).setSelectedIndex(2);
			return null;
		});
		click(frame, "Сохранить блог");
		assertTrue(answer(JOptionPane.YES_OPTION).contains(folder.toString()));

		Window progress = waitFor(() -> window("Сохранение блога"));
		// The test waits for a button labelled "Закрыть" on the progress window and clicks it. It
		// then waits until the window is hidden and expects RSS files 001 and 003 in the new
		// folder.
		JButton close = waitFor(() -> all(progress, JButton.class).stream()
				.filter(b -> "Закрыть".equals(b.getText())).findFirst().orElse(null));
		SwingUtilities.invokeLater(close::doClick);
		waitFor(() -> progress.isShowing() ? null : true);
		assertTrue(Files.exists(folder.resolve("001.rss")));
		assertTrue(Files.exists(folder.resolve("003.rss")));
	}

	@Test
	public void settingsKept() throws Exception {
		onEdt(() -> {
			field(frame, 0).setText("anna");
			all(frame, JComboBox.class).get(0).setSelectedItem(Domain.INBOX);
			field(frame, 1).setText("http://blogs.mail.ru/inbox/anna/");
			field(frame, 2).setText("/tmp/anna");
			all(frame, JTabbedPane.class).get(0).setSelectedIndex(1);
			checkBox(frame, "У меня есть сохраненный блог").setSelected(true);
			return null;
		});
		// Closing through the listeners saves the settings, and open() then shows a new frame that
		// reads them back.
		closeWindow();
		open();

		assertEquals("anna", field(frame, 0).getText());
		assertEquals(Domain.INBOX, all(frame, JComboBox.class).get(0).getSelectedItem());
		assertEquals("http://blogs.mail.ru/inbox/anna/", field(frame, 1).getText());
		assertEquals("/tmp/anna", field(frame, 2).getText());
		assertEquals(1, all(frame, JTabbedPane.class).get(0).getSelectedIndex());
		assertTrue(checkBox(frame, "У меня есть сохраненный блог").isSelected());
	}

	@Test
	public void savedBlogsDialog() throws Exception {
		// A path in a folder that does not exist. An empty file created at the second path is
		// enough for the dialog to accept it.
		String missing = tmp.getRoot() + "/missing/urlToFile.map";
		String map = tmp.newFolder().toPath().resolve("urlToFile.map").toString();
		Files.createFile(Path.of(map));

		onEdt(() -> {
			JCheckBox haveSaved = checkBox(frame, "У меня есть сохраненный блог");
			// Clicking only when unchecked matters, because the box may already be on from
			// settings kept by an earlier test and a second click would turn it off.
			if (!haveSaved.isSelected()) {
				haveSaved.doClick();
			}
			return null;
		});
		click(frame, "Дополнительно...");
		Window dialog = waitFor(() -> window("Сохраненные блоги"));
		onEdt(() -> {
			JCheckBox normal = checkBox(dialog, "Обычная версия");
			if (!normal.isSelected()) {
				normal.doClick();
			}
			field(dialog, 0).setText(missing);
			return null;
		});
		click(dialog, "OK");
		// A missing file is reported by path and keeps the dialog open.
		assertTrue(answer(JOptionPane.OK_OPTION).contains(missing));
		assertTrue(dialog.isShowing());

		onEdt(() -> {
			field(dialog, 0).setText(map);
			return null;
		});
		click(dialog, "OK");
		waitFor(() -> dialog.isShowing() ? null : true);
		closeWindow();

		// The accepted path and the checked state must be stored under haveNormal and pathNormal
		// when the window closes.
		Preferences prefs = Preferences.userNodeForPackage(DownloadUI.class);
		assertTrue(prefs.getBoolean("haveNormal", false));
		assertEquals(map, prefs.get("pathNormal", null));
	}

	/** Обработчик закрытия окна вызывается напрямую: настоящее закрытие завершило бы JVM. */
	private void closeWindow() throws Exception {
		// Each windowClosing listener is called as a real WINDOW_CLOSING event would call it, and
		// the frame is then disposed.
		onEdt(() -> {
			for (WindowListener l : frame.getWindowListeners()) {
				l.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
			frame.dispose();
			return null;
		});
	}

	/**
	 * Runs the action on the event dispatch thread and waits up to 30 seconds. An exception from
	 * the action comes back wrapped in ExecutionException. Calling this from the event dispatch
	 * thread itself would block until the timeout, because the task could not run.
	 */
	private static <T> T onEdt(Callable<T> action) throws Exception {
		FutureTask<T> task = new FutureTask<>(action);
		SwingUtilities.invokeLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/** Ждет (до минуты), пока действие на потоке событий не вернет значение. */
	private static <T> T waitFor(Callable<T> action) throws Exception {
		// Up to 600 polls 100 ms apart. A null result means "not yet", which is why callers return
		// true or a component once the condition holds.
		for (int i = 0; i < 600; i++) {
			T result = onEdt(action);
			if (result != null) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Не дождались");
	}

	private static Window window(String title) {
		for (Window w : Window.getWindows()) {
			// Only a showing JFrame or JDialog whose title matches exactly counts, and the first
			// match in Window.getWindows order is returned.
			if (w.isShowing() && (w instanceof JFrame && title.equals(((JFrame) w).getTitle())
					|| w instanceof JDialog && title.equals(((JDialog) w).getTitle()))) {
				return w;
			}
		}
		return null;
	}

	/** Ждет диалог с сообщением, закрывает его ответом answer и возвращает его текст. */
	private static String answer(int answer) throws Exception {
		JOptionPane pane = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Any showing window that contains a JOptionPane qualifies, wherever the pane is
				// nested.
				if (w.isShowing() && !all(w, JOptionPane.class).isEmpty()) {
					return all(w, JOptionPane.class).get(0);
				}
			}
			return null;
		});
		String message = onEdt(() -> {
			// Setting the value closes a dialog made by JOptionPane. String.valueOf covers
			// messages that are not strings.
			pane.setValue(answer);
			return String.valueOf(pane.getMessage());
		});
		// Waiting until the pane is hidden stops the next answer() call from finding the same
		// pane.
		waitFor(() -> pane.isShowing() ? null : true);
		return message;
	}

	private static void click(Container root, String text) throws Exception {
		// get() throws if no button has exactly this text. The click is queued with invokeLater so
		// that a modal dialog it opens does not block this thread.
		JButton button = onEdt(() -> all(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get());
		SwingUtilities.invokeLater(button::doClick);
	}

	private static JCheckBox checkBox(Container root, String text) {
		return all(root, JCheckBox.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Текстовые поля окна по порядку (без пароля): в главном окне имя, адрес блога, папка. */
	private static JTextField field(Container root, int index) {
		// Password fields are skipped because JPasswordField is a JTextField. Otherwise the
		// indexes would shift.
		return all(root, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).toList().get(index);
	}

	/**
	 * Depth-first in getComponents order, so nested components follow their container and the
	 * order is stable for index-based lookups.
	 */
	private static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				result.add(type.cast(c));
			}
			if (c instanceof Container) {
				result.addAll(all((Container) c, type));
			}
		}
		return result;
	}
}
