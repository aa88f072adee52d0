/*
 * Builds the main Swing window, restores its inputs from Preferences, and starts a blog download.
 * The user can log in, then enters a blog address and a target folder, and picks a save method by
 * tab. LoginAction drives Authenticate over the shared HTTP client. StartListener checks the
 * address and the folder, builds a downloader based on the selected tab index and hands it to
 * ProgressUI with that same client. The updateURL check box links edits of login and domain to the
 * blog address. WindowClosingHandler writes every input back to the same preferences node the
 * constructor read from.
 */
package net.velvator.iasoft.mailru.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.PlainDocument;

import net.velvator.iasoft.mailru.Authenticate;
import net.velvator.iasoft.mailru.Blogs;
import net.velvator.iasoft.mailru.Domain;
import net.velvator.iasoft.mailru.HTMLDownloader;
import net.velvator.iasoft.mailru.HTMLMobileDownloader;
import net.velvator.iasoft.mailru.HttpClientFactory;
import net.velvator.iasoft.mailru.RSSDownloader;
import net.velvator.iasoft.mailru.RunnableProgressMonitor;
import net.velvator.iasoft.mailru.User;
import net.velvator.iasoft.mailru.html.HTMLPlusDownloader;

import org.apache.http.client.CookieStore;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Основное окно для выбора блога и параметров его сохранения.
 */
public class DownloadUI {

	/**
	 * Надпись "Вход не выполнен."
	 */
	private static final String NOT_LOGGED_IN = "Вход не выполнен.";

	/**
	 * Надпись "Вход выполнен: ", к которой присоединяется пользователь при удачном входе.
	 */
	private static final String LOGGED_IN_AS = "Вход выполнен: ";

	/**
	 * Надпись "Войти".
	 */
	private static final String LOGIN = "Войти";

	/**
	 * Надпись "Выйти".
	 */
	private static final String LOGOUT = "Выйти";

	/**
	 * Заголовок диалогов, связанных с авторизацией.
	 */
	private static final String AUTHORIZATION = "Авторизация";

	/**
	 * Строка с версией и авторскими правами.
	 */
	private static final String COPYRIGHT_TEXT = "v2.0 - \u00A9 2014, Пётр Сидоров";

	/**
	 * Ссылка на сайт программы.
	 */
	private static final String IASOFT_URI = "http://software.example/ru/blogs-mailru/";

// Ключи для хранения настроек
	private static final String PREFS_LOGIN = "login";
	private static final String PREFS_DOMAIN = "domain";
	private static final String PREFS_AUTO_UPDATE_URL = "updateURL";
	private static final String PREFS_BLOG_URL = "blogURL";
	private static final String PREFS_PATH = "path";
	/**
	 * The frame position keys are written only when the window was moved after being shown, so an
	 * unmoved window leaves earlier values, or none, in place.
	 */
	private static final String PREFS_FRAME_X = "frameX";
	private static final String PREFS_FRAME_Y = "frameY";
	private static final String PREFS_BLOGTYPE = "blogType";
	/**
	 * Only the check box state is stored under this key; the details of saved copies go into the
	 * same node through SavedBlogsData.saveData.
	 */
	private static final String PREFS_HAVESAVED = "haveSaved";
	private static final String PREFS_SAVEIMAGES = "saveImages";
	private static final String PREFS_SAVECOMMENTS = "saveComments";
	private static final String PREFS_SELECTEDTAB = "tab";

	/**
	 * Хранилище настроек.
	 */
	private final Preferences prefs;

	/**
	 * Главное окно.
	 */
	private final JFrame frame;
	/**
	 * Местоположение главного окна после его отображения.
	 */
	private final Point location;

	/**
	 * Имя пользователя в mail.ru.
	 */
	private final JTextField login;

	/**
	 * Почтовый сервер, на котором находится аккаунт @mail.ru искомого блога.
	 */
	private final JComboBox<Domain> domain;

	/**
	 * Пароль от аккаунта @mail.ru (для посещения закрытых блогов).
	 */
	private final JPasswordField password;

	/**
	 * Вход выполнен ...<br>
	 * или не выполнен
	 */
	private final JLabel loginStatus;

	/**
	 * Обновлять ли адрес блога при изменении login и domain.
	 */
	private final JCheckBox updateURL;

	/**
	 * Куда сохранить блог.
	 */
	private final JTextField path;

	/**
	 * URL блога, который нужно скачать.
	 */
	private final JTextField blogURL;

	/**
	 * Сохранять обычную ({@code true}) или мобильную ({@code false}) версию блога.
	 */
	private final JRadioButton blogTypeNormal;

	/**
	 * Клиент для загрузки страниц блога с сервера (с авторизацией, если она есть).
	 */
	private final CloseableHttpClient client = HttpClientFactory.createHttpClient();

	/**
	 * Хранилище cookies после входа пользователя.
	 */
	private final CookieStore cookies = HttpClientFactory.getCookieStore();

	/**
	 * Объект для авторизации на сервере при открытии защищенных паролем страниц.
	 */
	private final Authenticate auth = new Authenticate(client, cookies);

	/**
	 * Пользователь, под которым выполнен вход, или {@code null}.
	 */
	private User user;

	/**
	 * Вкладки с методами сохранения.
	 */
	private final JTabbedPane tabPane;

	/**
	 * Есть ли у пользователя сохраненный ранее блог.
	 */
	private final JCheckBox haveSaved;

	/**
	 * Информация о сохраненных ранее блогах.
	 */
	private SavedBlogsData savedBlogs;

	/**
	 * Надо ли сохранять в блоге изображения.
	 */
	private final JCheckBox saveImages;

	/**
	 * Надо ли сохранять в блоге комментарии.
	 */
	private final JCheckBox saveComments;

	/**
	 * Кнопка для вызова дополнительного диалога параметров.
	 */
	private final JButton advancedSettings;

	/**
	 * Construction is posted with invokeLater so every Swing component is created on the event
	 * dispatch thread. The constructor shows the frame itself, so the instance needs no reference
	 * here.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new DownloadUI();
			}
		});
	}

	/**
	 * The action's NAME value is the label of the button built with it in the constructor, so
	 * switching NAME switches the button between "Войти" and "Выйти" as the auth state changes.
	 */
	private class LoginAction extends AbstractAction {

		/**
		 * The label is chosen from the current auth state when the action is created, so the
		 * button text matches whether a session already exists.
		 */
		public LoginAction() {
			if (!auth.isAuthenticated()) {
				setLogin();
			} else {
				setLogout();
			}
		}

		@Override
		public void actionPerformed(ActionEvent act) {

			// The branch is chosen by asking auth on each click rather than by checking the user
			// field. Logging out clears user and resets both the button label and the status
			// label.
			if (auth.isAuthenticated()) {

				/* Выходим. */
				auth.logout();
				user = null;
				setLogin();
				loginStatus.setText(NOT_LOGGED_IN);
				System.out.println(auth.isAuthenticated());

			} else {

				// The user name is checked before the password is read, so when both are empty
				// only the missing name is reported. These early returns happen before the try, so
				// no cursor change needs undoing.
				if (login.getText().isEmpty()) {
					/*
					 * Без имени пользователя невозможно.
					 */
					JOptionPane.showMessageDialog(frame, "Не указано имя пользователя.", AUTHORIZATION,
							JOptionPane.ERROR_MESSAGE);
					login.requestFocus();
					return;
				}
				// getPassword returns a char array. Once the try is entered, finally zeroes the
				// array on success, on failure and on exception.
				char[] passwordChars = password.getPassword();
				if (passwordChars.length == 0) {
					/*
					 * Невозможно без пароля. 
					 */
					JOptionPane.showMessageDialog(frame, "Не указан пароль.", AUTHORIZATION, JOptionPane.ERROR_MESSAGE);
					password.requestFocus();
					return;
				}

				try {
					/*
					 * Получение вводимых данных и вход.
					 */
					User u = new User(login.getText(), (Domain) domain.getSelectedItem());
					// The login call runs synchronously on the event thread, so the wait cursor is
					// the only feedback while it blocks. finally restores the default cursor on
					// every outcome.
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					if (auth.login(u, new String(passwordChars))) {
						user = u;
						loginStatus.setText(LOGGED_IN_AS + user);
						setLogout();
					} else {
						JOptionPane
								.showMessageDialog(
										frame,
										"Не удалось войти как "
												+ u
												+ ".\n"
												+ "\nПроверьте имя пользователя и пароль и попробуйте еще раз.",
										AUTHORIZATION,
										JOptionPane.WARNING_MESSAGE);
					}

				} catch (ConnectTimeoutException e) {
					// ConnectTimeoutException is a subtype of IOException, so its catch must come
					// before the general one. It gets its own message pointing at connectivity and
					// proxy settings.
					System.err.println("Can't login:");
					e.printStackTrace();
					JOptionPane
							.showMessageDialog(
									frame,
									"Не удалось соединиться с сервером mail.ru:\n"
											+ e.getLocalizedMessage()
											+ "\n\n"
											+ "Проверьте, что есть соединение с Интернетом, и/и\n"
											+ "проверьте настройки прокси-сервера.",
									AUTHORIZATION,
									JOptionPane.ERROR_MESSAGE);
				} catch (IOException e) {
					// Any other I/O failure during login ends here with the exception's localized
					// message; the login state is unchanged.
					System.err.println("Can't login:");
					e.printStackTrace();
					JOptionPane.showMessageDialog(
							frame,
							"Произошла ошибка доступа к сети:\n" + e.getLocalizedMessage(),
							AUTHORIZATION,
							JOptionPane.ERROR_MESSAGE);
				} finally {
					/*
					 * Очищаем пароль.
					 */
					Arrays.fill(passwordChars, Character.MIN_VALUE);
					/*
					 * Возвращаем обычную стрелку.
					 */
					frame.setCursor(Cursor.getDefaultCursor());
				}
			}
		}

		/**
		 * putValue fires a property change that the button listens to, which relabels it without
		 * any direct reference to the button.
		 */
		private void setLogin() {
			putValue(NAME, LOGIN);
		}

		private void setLogout() {
			putValue(NAME, LOGOUT);
		}
	}

	/**
	 * Opens a folder chooser seeded from the path field and writes the chosen folder back into
	 * that field.
	 */
	private class BrowseListener implements ActionListener {
		/**
		 * Диалог выбора папки для сохранения.
		 */
		private JFileChooser fileChooser;

		@Override
		public void actionPerformed(ActionEvent e) {

			// The chooser is created on the first click and then reused, so when the path field is
			// empty it opens in the directory browsed last time.
			initFileChooser();

			String folder = path.getText().trim();
			// A blank field passes null, so no file is preselected. Otherwise the typed folder is
			// preselected even if it does not exist yet.
			fileChooser.setSelectedFile(folder.isEmpty() ? null : new File(folder));

			if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				// The returned File can name an existing regular file, typed by the user. In that
				// case its parent is used, for example /home/u/a.txt gives /home/u. A path that
				// does not exist is kept as typed, and validateLocation later offers to create it.
				if (file.exists() && !file.isDirectory()) {
					path.setText(file.getParent().toString());
				} else {
					path.setText(file.toString());
				}
			}
		}

		private void initFileChooser() {
			if (fileChooser == null) {
				fileChooser = new JFileChooser();
				fileChooser.setDialogTitle("Папка для сохранения блога");
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			}
		}
	}

	/**
	 * Обработчик нажатия кнопки "Сохранить блог".
	 */
	private class StartListener implements ActionListener {

		/**
		 * The address is validated before the folder because validateLocation may create
		 * directories, and that should happen only for a usable address. Focus moves to the field
		 * that failed.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			/*
			 * Проверяем "блог".
			 */
			if (!validateBlog()) {
				blogURL.requestFocus();
				return;
			}
			/*
			 * Проверяем "путь".
			 */
			if (!validateLocation()) {
				path.requestFocus();
				return;
			}

			/*
			 * Создаем компонент, который выполнит загрузку блога.
			 */
			RunnableProgressMonitor downloader;
			
			/*
			 * В зависимости от выбранной вкладки по-разному.
			 */
			switch (tabPane.getSelectedIndex()) {
				// Cases follow the addTab order in the constructor: 0 is HTML +, 1 is HTML, 2 is
				// RSS. Reordering or adding tabs there requires matching changes here.
				case 0: // HTML +
					try {
						// A saved-copy path is passed only when haveSaved is ticked and savedBlogs
						// records that version; otherwise null is passed. Example: haveSaved
						// ticked and only a mobile copy recorded gives null for normal and
						// getPathMobile() for mobile.
						downloader = new HTMLPlusDownloader(
							blogURL.getText().trim(), // URL блога
							path.getText().trim(), // куда сохранить
							client, // объект загрузки
							haveSaved.isSelected() && savedBlogs.isHaveNormal() ? savedBlogs.getPathNormal() : null, // обычная сохраненная копия
							haveSaved.isSelected() && savedBlogs.isHaveMobile() ? savedBlogs.getPathMobile() : null, // мобильная сохраненная копия
							saveImages.isSelected(), // надо ли сохранять изображения
							saveComments.isSelected() // надо ли сохранять комментарии
						);
					} catch (Throwable t) {
						// Catching Throwable also covers Errors raised while the downloader is set
						// up. Any such failure is shown in ExceptionOccurredUI and returns before
						// ProgressUI is created.
						System.err.println("Can't create HTMLPlusDownloader: " + t.getMessage());
						new ExceptionOccurredUI(frame, t);
						return;
					}
					break;

				case 1: // HTML
					// The two radio buttons share one ButtonGroup and start with opposite values,
					// so this single check chooses between the normal and the mobile HTML
					// downloader.
					downloader = blogTypeNormal.isSelected()
						  /* обычный */ ? new HTMLDownloader(blogURL.getText().trim(), path
											  .getText().trim(), client)
						  /* или мобильный */ : new HTMLMobileDownloader(
							blogURL.getText().trim(), path.getText().trim(), client);
					break;

				case 2: // RSS
					downloader = new RSSDownloader(
							blogURL.getText().trim(), // URL блога
							path.getText().trim(), // куда сохранить
							client); // объект загрузки
					break;

				// Reached only when the selected index is outside 0..2, for example -1 when no tab
				// is selected. No download starts.
				default:
					JOptionPane.showMessageDialog(frame,
							"Неизвестный метод!\nВыделена вкладка с номером "
									+ tabPane.getSelectedIndex() + ".",
							frame.getTitle(),
							JOptionPane.ERROR_MESSAGE);
					return;
			}

			/*
			 * Создаем диалог с ходом сохранения блога.
			 */
			new ProgressUI(frame, downloader);
		}

		/**
		 * Проверяет введенный адрес блога.
		 * 
		 * @return {@code true}: нет ошибки; {@code false}: ошибка в пользовательском вводе; RunnableProgressMonitor не должен
		 *         стартовать.
		 */
		private boolean validateBlog() {
			// The trimmed address must begin with the start URL that Blogs returns for one of the
			// Domain values. The first match in enum order wins, and the text after it becomes the
			// account tail.
			String blog = blogURL.getText().trim();

			String tail = null;
			boolean result = false;

			/*
			 * Должно начинаться с позволенного URL.
			 */
			for (Domain d : Domain.values()) {
				String head = Blogs.getBlogStartURL(d);
				if (blog.startsWith(head)) {
					/*
					 * Есть начало.
					 */
					result = true;
					tail = blog.substring(head.length());
					break;
				}
			}

			// When no prefix matches, the message lists every allowed prefix, one line per Domain
			// value, and false is returned.
			if (!result) {
				StringBuilder sb = new StringBuilder("Адрес блога '" + blog + "'\n"
						+ "не является блогом на проекте Блоги@Mail.ru.\n"
						+ "\nАдрес блога должен начинаться со следующих частей:");
				for (Domain d : Domain.values()) {
					sb.append("\n").append(Blogs.getBlogStartURL(d));
				}
				JOptionPane.showMessageDialog(frame, sb.toString(), frame.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return result;
			}

			/*
			 * Оставшийся хвост должен быть корректным mail.ru-аккаунтом (буквы, цифры, дефис, точка и подчеркивание).
			 */
			if (tail.endsWith("/")) {
				/*
				 * Убираем завершающий слеш.
				 */
				tail = tail.substring(0, tail.length() - 1);
			}
			// Only one trailing slash is stripped. The tail must then be one or more letters,
			// digits, '-', '.' or '_'. Example: prefix + "john.doe/" gives "john.doe", which
			// passes; prefix + "john/posts" fails on the slash; the bare prefix gives an empty
			// tail, which fails because '+' needs at least one character.
			Pattern pattern = Pattern.compile("[A-Za-z0-9\\-._]+");
			Matcher matcher = pattern.matcher(tail);
			if (!matcher.matches()) {
				result = false;
				String message = "Часть адреса блога '" + blog + "',"
						+ " соответствующая имени пользователя:\n"
						+ tail + " некорректна.\n"
						+ "\nИмя пользователя должно содержать только латинские буквы, цифры,\n"
						+ "знак подчеркивания (_), точку (.), минус (-).";
				JOptionPane.showMessageDialog(frame, message, frame.getTitle(), JOptionPane.ERROR_MESSAGE);
			}

			// true only when a prefix matched and the tail matched the pattern.
			return result;
		}

		/**
		 * Проверяет папку для сохранения блога и при необходимости создает ее.
		 * 
		 * @return {@code true}: нет ошибки; {@code false}: ошибка в пользовательском вводе; RunnableProgressMonitor не должен
		 *         стартовать.
		 */
		private boolean validateLocation() {
			/*
			 *  Должно быть нечто.
			 */
			if (path.getText().trim().isEmpty()) {
				// A blank or whitespace-only field is rejected before any File is built.
				JOptionPane
						.showMessageDialog(
								frame,
								"Папка для сохранения блога не задана.\n"
										+ "\nВведите путь, куда будет сохраняться блог,\n"
										+ "или нажмите кнопку \"Обзор\" для выбора пути.",
								frame.getTitle(),
								JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// Checks run in order: not blank, absolute, then an existing directory or one created
			// with the user's consent. A relative entry such as "blogs" is rejected even if it
			// exists under the working directory.
			File f = new File(path.getText().trim());
			/*
			 * Должен быть абсолютным.
			 */
			if (!f.isAbsolute()) {
				JOptionPane
						.showMessageDialog(
								frame,
								"Папка для сохранения блога должна быть абсолютным путем:\n"
										+ "\tдля Windows, начинаться с имени диска, например 'C:';\n"
										+ "\tдля Linux, начинаться с '/'.",
								frame.getTitle(),
								JOptionPane.ERROR_MESSAGE);
				return false;
			}
			/*
			 * Предлагаем пользователю создать папку, если ее нет.
			 */
			if (!f.exists()) {
				// Only a YES answer leads to mkdirs, which also creates missing parents.
				// Declining, or mkdirs returning false, stops the download.
				int result = JOptionPane.showConfirmDialog(frame,
						"Папка для сохранения блога\n" + f.toString() + "\n"
								+ "не существует.\n"
								+ "\nХотите ее создать?",
						frame.getTitle(),
						JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION) {
					return false;
				}
				if (!f.mkdirs()) {
					JOptionPane.showMessageDialog(frame, "Не удалось создать папку:\n" + f,
							frame.getTitle(), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} else if (!f.isDirectory()) {
				// The path exists but is a regular file, so it cannot hold the saved blog.
				JOptionPane.showMessageDialog(frame, "Папка для сохранения блога не является папкой.",
						frame.getTitle(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}
	}

	/**
	 * При закрытии главного окна надо сохранить параметры в настройки.
	 */
	private class WindowClosingHandler extends WindowAdapter {

		/**
		 * JFrame passes the closing event to its listeners before applying EXIT_ON_CLOSE, so every
		 * preference is written before the process ends.
		 */
		@Override
		public void windowClosing(WindowEvent e) {

			// location is the position captured right after the window was shown. Coordinates are
			// stored only if the window has moved since then.
			Point loc = frame.getLocation();
			if (!loc.equals(location)) {
				prefs.putInt(PREFS_FRAME_X, loc.x);
				prefs.putInt(PREFS_FRAME_Y, loc.y);
			}

			prefs.put(PREFS_LOGIN, login.getText());
			// The domain is stored as a combo index and restored with setSelectedIndex, so the
			// saved value depends on the order of Domain.values().
			prefs.putInt(PREFS_DOMAIN, domain.getSelectedIndex());
			prefs.putBoolean(PREFS_AUTO_UPDATE_URL, updateURL.isSelected());
			prefs.put(PREFS_BLOG_URL, blogURL.getText());
			prefs.put(PREFS_PATH, path.getText());
			prefs.putBoolean(PREFS_BLOGTYPE, blogTypeNormal.isSelected());
			prefs.putBoolean(PREFS_SAVEIMAGES, saveImages.isSelected());
			prefs.putBoolean(PREFS_SAVECOMMENTS, saveComments.isSelected());

			// The haveSaved flag and the savedBlogs details are persisted separately.
			// SavedBlogsData reads them back from the same node in the constructor.
			prefs.putBoolean(PREFS_HAVESAVED, haveSaved.isSelected());
			savedBlogs.saveData(prefs);

			// Restoring this index clamps it to the existing tabs.
			prefs.putInt(PREFS_SELECTEDTAB, tabPane.getSelectedIndex());

			super.windowClosing(e);
		}
	}

	/**
	 * Builds everything top to bottom: look and feel, frame, preferences, the four numbered
	 * sections, then pack, placement and display. Listeners added here run only on later events,
	 * except the blogURL document listener, which fires during construction.
	 */
	private DownloadUI() {
		// The look and feel is set before any component exists so all of them use it. A failure is
		// only printed and the default look and feel stays.
		try {
			/*
			 * Системный Look and Feel.
			 */
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

		/*
		 * Создаем главное окно.
		 */
		frame = new JFrame("Блоги@Mail.ru: сохранение блога");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Two icon sizes are supplied so the platform can pick one for the title bar and for the
		// task switcher. Both are loaded relative to this class's package.
		List<Image> icons = new ArrayList<>(2);
		icons.add(Toolkit.getDefaultToolkit().createImage(getClass().getResource("icons/16x16.png")));
		icons.add(Toolkit.getDefaultToolkit().createImage(getClass().getResource("icons/48x48.png")));
		frame.setIconImages(icons);

		/*
		 * Хранилище настроек.
		 */
		prefs = Preferences.userNodeForPackage(DownloadUI.class);

		/*
		 * Контейнер для всех опций "полу-мастера".
		 */
		JPanel mainContentPanel = new JPanel();
		// The vertical BoxLayout stacks the four sections in the order they are added near the end
		// of the constructor.
		mainContentPanel.setLayout(new BoxLayout(mainContentPanel, BoxLayout.Y_AXIS));
		/*
		 * Границы с правильным для L and F расстоянием от краев.
		 */
		LayoutStyle layoutStyle = LayoutStyle.getInstance();
		// Each gap comes from LayoutStyle for the current look and feel and the frame. The same
		// border object is reused inside the section panels and tabs.
		Border insetsBorder =
				BorderFactory.createEmptyBorder(
						layoutStyle.getContainerGap(mainContentPanel, SwingConstants.NORTH, frame),
						layoutStyle.getContainerGap(mainContentPanel, SwingConstants.WEST, frame),
						layoutStyle.getContainerGap(mainContentPanel, SwingConstants.SOUTH, frame),
						layoutStyle.getContainerGap(mainContentPanel, SwingConstants.EAST, frame));
		mainContentPanel.setBorder(insetsBorder);

		/*
		 * Секция авторизации на портале mail.ru (для загрузки закрытых блогов).
		 */
		JPanel loginPanel = new JPanel();
		loginPanel.setBorder(BorderFactory.createTitledBorder("1. Авторизация (необязательно)"));

		/*
		 * Отображаем контейнер
		 */
		frame.getContentPane().add(mainContentPanel);

		/*
		 * Авторизация: имя пользователя.
		 */
		login = new JTextField(prefs.get(PREFS_LOGIN, ""));
		login.setColumns(20);
		// Edits to the name rebuild the blog address only while updateURL is ticked. The listener
		// is added after the restored name is set, so startup does not rewrite the saved address.
		login.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				handleEvent();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				handleEvent();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				handleEvent();
			}

			private void handleEvent() {
				if (updateURL.isSelected()) {
					updateBlogURL();
				}
			}
		});

		/*
		 * Домен почты, на котором аккаунт @mail.ru.
		 */
		domain = new JComboBox<>(Domain.values());
		// The saved index is applied before the ActionListener is attached, so restoring the
		// domain does not trigger updateBlogURL.
		domain.setSelectedIndex(prefs.getInt(PREFS_DOMAIN, 0));
		domain.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (updateURL.isSelected()) {
					updateBlogURL();
				}
			}
		});

		/*
		 * Собственно пароль.
		 */
		password = new JPasswordField();

		loginStatus = new JLabel(NOT_LOGGED_IN);

		// Created ticked here, then overwritten from preferences after blogURL is built, because
		// building blogURL clears it.
		updateURL = new JCheckBox("Автоматически обновлять адрес блога", true);

		JButton button;
		/*
		 * Кнопка входа и выхода.
		 */
		JButton loginBtn = new JButton(new LoginAction());

		// Four rows: name with domain, password with login button, the auto-update check box, then
		// the status label. Domain and password may stretch horizontally.
		GroupLayout gl_loginPanel = new GroupLayout(loginPanel);
		gl_loginPanel.setHorizontalGroup(
				gl_loginPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_loginPanel.createSequentialGroup()
						.addContainerGap()
						.addGroup(gl_loginPanel.createParallelGroup(Alignment.LEADING)
								.addGroup(gl_loginPanel.createSequentialGroup()
										.addComponent(login)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(domain, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addGroup(gl_loginPanel.createSequentialGroup()
										.addComponent(password, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(loginBtn))
								.addGroup(gl_loginPanel.createSequentialGroup()
										.addComponent(updateURL))
								.addGroup(gl_loginPanel.createSequentialGroup()
										.addComponent(loginStatus)))
						.addContainerGap())
				);
		gl_loginPanel.setVerticalGroup(
				gl_loginPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_loginPanel.createSequentialGroup()
						.addContainerGap()
						.addGroup(gl_loginPanel.createParallelGroup(Alignment.BASELINE)
								.addComponent(login, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(domain, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(gl_loginPanel.createParallelGroup(Alignment.BASELINE)
								.addComponent(password, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(loginBtn))
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(gl_loginPanel.createParallelGroup(Alignment.BASELINE)
								.addComponent(updateURL))
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(gl_loginPanel.createParallelGroup(Alignment.BASELINE)
								.addComponent(loginStatus))
						.addContainerGap())
				);
		/*
		 * Одинаковая ширина списка доменов и кнопки входа.
		 */
		gl_loginPanel.linkSize(SwingConstants.HORIZONTAL, new Component[] { domain, loginBtn });
		loginPanel.setLayout(gl_loginPanel);

		/*
		 * Панель "адрес блога".
		 */
		JPanel blogPanel = new JPanel();
		blogPanel.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder("2. Адрес блога"),
						insetsBorder));
		blogPanel.setLayout(new BoxLayout(blogPanel, BoxLayout.X_AXIS));

		/*
		 * Любое изменение адреса блога отключает его автоматическое обновление.
		 */
		PlainDocument blogURLDoc = new PlainDocument();
		// Any edit clears updateURL, including the setText in updateBlogURL, which then ticks it
		// again.
		blogURLDoc.addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				stopUpdating();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				stopUpdating();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				stopUpdating();
			}

			private void stopUpdating() {
				updateURL.setSelected(false);
			}
		});
		/*
		 * Собственно адрес.
		 */
		blogURL = new JTextField(blogURLDoc, prefs.get(PREFS_BLOG_URL, "http://blogs.mail.ru/"), 40);
		updateURL.setSelected(prefs.getBoolean(PREFS_AUTO_UPDATE_URL, true));
		blogPanel.add(blogURL);

		/*
		 * Панель "папка куда сохранить".
		 */
		JPanel locationPanel = new JPanel();
		locationPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("3. Папка для сохранения"),
				insetsBorder));
		locationPanel.setLayout(new BoxLayout(locationPanel, BoxLayout.X_AXIS));

		/*
		 * Путь к папке, куда сохранить блог.
		 */
		path = new JTextField(prefs.get(PREFS_PATH, ""));
		path.setColumns(40);
		/*
		 * Для задания пути к папке, куда будет сохранен блог, есть кнопка "Обзор".
		 */
		button = new JButton("Обзор...");
		// BrowseListener reads and writes the path field, so the field is assigned before the
		// button is added to the panel.
		button.addActionListener(new BrowseListener());
		locationPanel.add(path);
		/*
		 * Оба компонента должны быть разделены на экране соответствующим расстоянием.
		 */
		int gapHorzRelated =
				layoutStyle.getPreferredGap(path, button, ComponentPlacement.RELATED,
						SwingConstants.EAST, locationPanel);
		// A fixed spacer of the look and feel's related gap separates the path field from the
		// button in the horizontal BoxLayout.
		locationPanel.add(Box.createRigidArea(new Dimension(gapHorzRelated, 0)));
		locationPanel.add(button);

		/*
		 * Панель с выбором метода сохранения.
		 */
		JPanel methodPanel = new JPanel();
		methodPanel.setLayout(new BoxLayout(methodPanel, BoxLayout.Y_AXIS));
		methodPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("4. Метод сохранения"),
				insetsBorder));

		/*
		 * Вкладка "HTML +".
		 */
		JPanel htmlPlusPanel = new JPanel();
		htmlPlusPanel.setLayout(new BoxLayout(htmlPlusPanel, BoxLayout.Y_AXIS));
		htmlPlusPanel.setBorder(insetsBorder);
		JLabel htmlPlusDescription =
				new JLabel("Сохраняются обработанные страницы блога с сохранением навигации.");
		htmlPlusPanel.add(htmlPlusDescription);

		/*
		 * Флаг: сохранять изображения.
		 */
		saveImages = new JCheckBox("Сохранять изображения", 
				prefs.getBoolean(PREFS_SAVEIMAGES, false));
		// The boxes keep the values restored from preferences and are still passed to
		// HTMLPlusDownloader and saved on close, even while the user cannot change them.
		saveImages.setEnabled(false);
		/*
		 * Флаг: сохранять комментарии в блоге.
		 */
		saveComments = new JCheckBox("Сохранять комментарии", 
				prefs.getBoolean(PREFS_SAVECOMMENTS, false));
		saveComments.setEnabled(false);
		saveComments.setVisible(false);

		/*
		 * Отступ перед флагами.
		 */
		int gapVertUnrelated =
				layoutStyle.getPreferredGap(htmlPlusDescription, saveImages, ComponentPlacement.UNRELATED, SwingConstants.SOUTH, htmlPlusPanel);
		htmlPlusPanel.add(Box.createRigidArea(new Dimension(0, gapVertUnrelated)));
		htmlPlusPanel.add(saveImages);
		htmlPlusPanel.add(saveComments);

		/*
		 * Панель с флагом "у меня есть..." и кнопкой "Дополнительно...".
		 */
		JPanel advancedPanel = new LeftAlignedPanel();
		advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.X_AXIS));
		// The panel and the check box inside it are made transparent so the tab background shows
		// through, as for the other tab contents.
		advancedPanel.setOpaque(false);

		/*
		 * Кнопка "Дополнительно...".
		 */
		advancedSettings = new JButton("Дополнительно...");
		advancedSettings.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog receives the current savedBlogs. Whatever showDialog returns replaces
				// the field, and that object is then used by StartListener and by the closing
				// handler.
				SavedBlogsUI dialog = new SavedBlogsUI(frame, savedBlogs);
				savedBlogs = dialog.showDialog();
			}
		});
		/*
		 * Флаг "Есть ли сохраненная копия блога".
		 */
		haveSaved = new JCheckBox("У меня есть сохраненный блог",
				prefs.getBoolean(PREFS_HAVESAVED, false));
		haveSaved.setOpaque(false);
		// The ActionListener fires only on user clicks, so the initial enabled state is set
		// separately from the restored flag.
		haveSaved.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				/*
				 * Кнопка "Дополнительно..." доступна только при наличии сохраненного блога.
				 */
				advancedSettings.setEnabled(haveSaved.isSelected());
			}
		});
		/*
		 * Размещение их на экране.
		 */
		advancedPanel.add(haveSaved);
		advancedPanel.add(Box.createHorizontalGlue());
		advancedPanel.add(advancedSettings);

		/*
		 * Размещение панели с флагом сохраненного блога.
		 */
		htmlPlusPanel.add(Box.createRigidArea(new Dimension(0, gapVertUnrelated)));
		htmlPlusPanel.add(advancedPanel);
		advancedSettings.setEnabled(haveSaved.isSelected());

		/*
		 * Данные о сохраненном блоге.
		 */
		savedBlogs = new SavedBlogsData(prefs);

		/*
		 * Transparency.
		 */
		htmlPlusPanel.setOpaque(false);
		saveImages.setOpaque(false);
		saveComments.setOpaque(false);

		/*
		 * Вкладка "HTML".
		 */
		JPanel htmlPanel = new JPanel();
		htmlPanel.setLayout(new BoxLayout(htmlPanel, BoxLayout.Y_AXIS));
		htmlPanel.setBorder(insetsBorder);

		/*
		 * Описание метода сохранения.
		 */
		JLabel htmlDescription =
				new JLabel("Сохраняется каждая страница блога без дополнительной обработки.");
		htmlPanel.add(htmlDescription);

		/*
		 * Выбор обычной или мобильной версии.
		 */
		ButtonGroup blogType = new ButtonGroup();
		// The saved boolean selects the normal version, and the default is true. The mobile button
		// gets the opposite value, so exactly one is selected before both join the group.
		blogTypeNormal = new JRadioButton("Обычная версия", prefs.getBoolean(PREFS_BLOGTYPE, true));
		JRadioButton blogTypeMobile =
				new JRadioButton("Мобильная версия", !blogTypeNormal.isSelected());
		/*
		 * Размещение их на экране.
		 */
		htmlPanel.add(Box.createRigidArea(new Dimension(0, gapVertUnrelated)));
		htmlPanel.add(blogTypeNormal);
		htmlPanel.add(blogTypeMobile);
		blogType.add(blogTypeNormal);
		blogType.add(blogTypeMobile);
		htmlPanel.setOpaque(false);
		blogTypeNormal.setOpaque(false);
		blogTypeMobile.setOpaque(false);

		/*
		 * Вкладка "RSS".
		 */
		JPanel rssPanel = new JPanel();
		rssPanel.setLayout(new BoxLayout(rssPanel, BoxLayout.Y_AXIS));
		rssPanel.setBorder(insetsBorder);
		rssPanel.add(new JLabel("Сохраняются страницы RSS-ленты блога."));
		rssPanel.add(Box.createRigidArea(new Dimension(0, gapVertUnrelated)));
		rssPanel.add(new JLabel("Этот формат удобен для дальнейшей программной обработки."));
		rssPanel.setOpaque(false);

		/*
		 * Вкладки с опциями сохранения.
		 */
		tabPane = new JTabbedPane();
		tabPane.addTab("HTML +", htmlPlusPanel);
		tabPane.addTab("HTML", htmlPanel);
		tabPane.addTab("RSS", rssPanel);
		// A stale or corrupted index is clamped into range. For example, 5 with three tabs gives
		// min(5, 2) = 2, and -1 gives 0.
		int selectedTab = prefs.getInt(PREFS_SELECTEDTAB, 0);
		selectedTab = Math.max(0, Math.min(selectedTab, tabPane.getTabCount()-1));
		tabPane.setSelectedIndex(selectedTab);
		/*
		 * Размещение.
		 */
		methodPanel.add(tabPane);

		/*
		 * Кнопка "Сохранить блог".
		 */
		JButton startButton = new JButton("Сохранить блог");
		startButton.addActionListener(new StartListener());

		/*
		 * Надпись со ссылкой на сайт программы.
		 */
		final JLabel copyright =
				new JLabel(COPYRIGHT_TEXT);

		// The colours come from standard UIManager keys. The label is dimmed normally and
		// highlighted while the mouse is over it.
		final Color copyNormalColor = UIManager.getColor("textInactiveText");
		final Color copyHightlightColor = UIManager.getColor("textHighlight");

		copyright.setForeground(copyNormalColor);

		// The hand cursor, the hover colours and the click handling are installed only when
		// Desktop is supported; otherwise the label stays plain text.
		if (Desktop.isDesktopSupported()) {

			copyright.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			copyright.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseEntered(MouseEvent e) {
					super.mouseEntered(e);
					copyright.setForeground(copyHightlightColor);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					super.mouseExited(e);
					copyright.setForeground(copyNormalColor);
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					// Only a left click opens the program's site in the default browser. A URI or
					// browser failure is printed and otherwise ignored.
					if (e.getButton() == MouseEvent.BUTTON1) {
						try {
							Desktop.getDesktop().browse(new URI(IASOFT_URI));
						} catch (IOException | URISyntaxException ex) {
							ex.printStackTrace();
						}
					}
					super.mouseClicked(e);
				}
			});
		}

		/*
		 * Размещение.
		 */
		JPanel startButtonPanel = new JPanel();
		startButtonPanel.setLayout(new BoxLayout(startButtonPanel, BoxLayout.X_AXIS));
		startButtonPanel.add(copyright);
		startButtonPanel.add(Box.createHorizontalGlue());
		startButtonPanel.add(startButton);

		methodPanel.add(Box.createRigidArea(new Dimension(0, layoutStyle.getPreferredGap(tabPane, startButtonPanel, ComponentPlacement.UNRELATED, SwingConstants.SOUTH, methodPanel))));
		methodPanel.add(startButtonPanel);

		/*
		 * Размещение всех секций в главном окне.
		 */
		mainContentPanel.add(loginPanel);
		mainContentPanel.add(blogPanel);
		mainContentPanel.add(locationPanel);
		mainContentPanel.add(methodPanel);

		/*
		 * При закрытии главного окна сохранить данные в prefs.
		 */
		frame.addWindowListener(new WindowClosingHandler());

		// The minimum size is taken from the packed size, so the window cannot be shrunk until
		// sections are clipped.
		frame.pack();
		frame.setMinimumSize(frame.getSize());

		// -1 marks a missing saved position. If either coordinate is -1, the platform chooses the
		// placement; for example, a saved (-1, 200) falls back to platform placement.
		int x = prefs.getInt(PREFS_FRAME_X, -1);
		int y = prefs.getInt(PREFS_FRAME_Y, -1);
		if (x != -1 && y != -1) {
			frame.setLocation(x, y);
		} else {
			frame.setLocationByPlatform(true);
		}

		frame.setVisible(true);
		// Read after setVisible so it reflects the actual position, including one chosen by the
		// platform. WindowClosingHandler compares against this value to decide whether to store
		// coordinates.
		location = frame.getLocation();
	}

	/**
	 * Обновляет адрес блога по имени пользователя и домену.
	 */
	private void updateBlogURL() {
		// setText replaces the document contents, which fires the blogURLDoc listener and clears
		// updateURL. Ticking it again afterwards keeps auto-update on; without that step, the
		// first keystroke in the login field would turn auto-update off.
		String url = Blogs.getBlogURL(login.getText(), (Domain) domain.getSelectedItem());
		blogURL.setText(url);
		updateURL.setSelected(true);
	}
}
