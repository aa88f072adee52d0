package net.velvator.iasoft.mailru.ui;

import java.awt.Font;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Диалог, отображающий содержимое стэка исключения
 */
public class ExceptionOccurredUI {

	private final JDialog dialog;
	private final Throwable error;

	private final static String TITLE = "Произошла ошибка";

	/**
	 * Создание диалога для отображения исключения
	 * 
	 * @param owner
	 *            родительское окно
	 * @param error
	 *            объект исключения
	 */
	public ExceptionOccurredUI(JFrame owner, Throwable error) {
		// The dialog is modal and show() is called from the constructor, so creating this object
		// blocks until the user closes the dialog.
		dialog = new JDialog(owner, TITLE, true);
		this.error = error;

		// The dialog has no size here yet, so show() positions it again after pack().
		dialog.setLocationRelativeTo(owner);
		init();
		show(owner);
	}

	/**
	 * Создание диалога для отображения исключения
	 * 
	 * @param owner
	 *            родительское окно
	 * @param error
	 *            объект исключения
	 */
	public ExceptionOccurredUI(JDialog owner, Throwable error) {
		dialog = new JDialog(owner, TITLE, true);
		this.error = error;

		dialog.setLocationRelativeTo(owner);
		init();
		show(owner);
	}

	/**
	 * Создание интерфейса с текстом исключения
	 */
	private void init() {
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Вывод стэка исключения в строку
		StringWriter sw = new StringWriter();
		// Closing the writer flushes the stack trace into sw before it is read.
		try (PrintWriter out = new PrintWriter(sw)) {
			error.printStackTrace(out);
		}

		JTextArea textArea = new JTextArea(sw.toString());
		textArea.setEditable(false);
		textArea.setFont(new Font("Dialog", Font.PLAIN, 12));

		JScrollPane scrollPane = new JScrollPane(textArea);
		dialog.getContentPane().add(scrollPane);

		dialog.pack();
	}

	/**
	 * Отображение диалога
	 * 
	 * @param owner
	 *            родительское окно
	 */
	private void show(JDialog owner) {
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/**
	 * Отображение диалога
	 * 
	 * @param owner
	 *            родительское окно
	 */
	private void show(JFrame owner) {
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}
}
