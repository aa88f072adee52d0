/*
 * Shows a modal dialog that runs a RunnableProgressMonitor on its own "Downloader" thread and,
 * every 200 ms, polls it with a Swing timer to refresh the elapsed time, status, current page and
 * progress bar. Both the timer callback and the cancel/close action lock the monitor object. The
 * button, the Esc key and the window close box all go through one action, which asks for
 * confirmation while the work runs and disposes the dialog once it has ended. When the monitor
 * stops reporting progress, the timer stops, the button turns into "Close" and any stored error
 * opens a stack-trace dialog. The constructor starts the timer and thread before showing the
 * dialog, because showing a modal dialog blocks until it is disposed.
 */
package net.velvator.iasoft.mailru.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import net.velvator.iasoft.mailru.ProgressMonitor;
import net.velvator.iasoft.mailru.RunnableProgressMonitor;

/**
 * Диалог отображения хода выполнения операции сохранения блога в файл
 */
public class ProgressUI {
	/**
	 * A single action shared by the button, Esc and window closing; its NAME switches between the
	 * cancel and close captions, and the button text follows it.
	 */
	private class CancelCloseAction extends AbstractAction {
		public CancelCloseAction() {
			setCancel();
		}

		/**
		 * Обработчик нажатия кнопки: вызывает окно подтверждения или закрывает
		 * окно
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// This is the same lock the timer callback takes, so the in-progress check cannot
			// interleave with the timer switching the action to "Close".
			synchronized (progressMonitor) {
				if (progressMonitor.isInProgress()) {
					// After a confirmed cancel the action is disabled, so further presses while
					// the worker winds down neither ask again nor close the dialog.
					if (isEnabled()) {
						int result = JOptionPane.showConfirmDialog(dialog,
								"Вы уверены, что хотите отменить сохранение блога?", dialog.getTitle(),
								JOptionPane.YES_NO_OPTION);

						if (result == JOptionPane.YES_OPTION) {
							// The monitor is marked cancelled and the worker is interrupted, but
							// the dialog stays open; the timer later sees the work end and turns
							// the button into "Close".
							progressMonitor.cancel();
							executionThread.interrupt();

							setEnabled(false);
						}
					}
				} else {
					// The work has ended, so the same press now just disposes the dialog.
					closeDialog();
				}
			}
		}

		/**
		 * Задаёт свойства состояния "Отмена"
		 */
		public void setCancel() {
			putValue(NAME, CANCEL);
			setEnabled(true);
		}

		/**
		 * Задаёт свойства состояния "Закрыть"
		 */
		public void setClose() {
			// Re-enabling matters here: a confirmed cancel disabled the action, and without this
			// the "Close" button would stay dead.
			putValue(NAME, CLOSE);
			setEnabled(true);
		}
	}

	/**
	 * Действие, выполняемое таймером: обновляет значения на диалоге
	 */
	private class TimerAction extends AbstractAction {
		/**
		 * Ensures the progress bar's maximum is read from the monitor only once, on the first
		 * determinate update or at completion.
		 */
		private boolean maximumSet = false;

		public TimerAction() {
		}

		/**
		 * Обратный вызов таймера: обновляет значения на диалоге
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			synchronized (progressMonitor) {
				updateValues();

				// Проверяем завершение выполения операции
				if (!progressMonitor.isInProgress()) {
					// The timer is stopped first so no later tick repeats this completion branch,
					// including ticks delivered while the modal error dialog below is open.
					timer.stop();

					cancelCloseAction.setClose();
					// This also runs when the monitor never became determinate, so the bar always
					// ends as a determinate bar showing the final value.
					setMaximumProgress();
					progressBar.setValue(progressMonitor.getValue());

					Throwable error = progressMonitor.getError();
					if (error != null) {
						// The constructor of this dialog shows itself modally, so this tick waits
						// here until the user closes the stack trace.
						new ExceptionOccurredUI(dialog, error);
					}
				}
			}
		}

		/**
		 * Обновляет на диалоге значения, получаемые от монитора выполнения
		 * операции
		 */
		private void updateValues() {
			// Java monitors are reentrant, so taking the lock again inside actionPerformed, which
			// already holds it, does not block.
			synchronized (progressMonitor) {
				timeElapsed.setText(progressMonitor.getTimeElapsed().toString());
				progressStatus.setText(progressMonitor.getStatus());
				progressPage.setText(progressMonitor.getPage());

				// While the monitor stays indeterminate, the bar keeps its cycling animation and
				// its value is left alone.
				if (!progressMonitor.isInderterminate()) {
					setMaximumProgress();
					progressBar.setValue(progressMonitor.getValue());
				}
			}
		}

		/**
		 * Устанавливает значение максимума для индикатора выполнения операции
		 */
		private void setMaximumProgress() {
			if (!maximumSet) {
				maximumSet = true;

				// Later changes to the monitor's maximum are ignored; if the first determinate
				// read gives 120, the bar keeps a range of 0 to 120.
				progressBar.setMaximum(progressMonitor.getMaximumValue());
				progressBar.setIndeterminate(false);
			}
		}
	}

	/**
	 * Modal dialog; the constructor does not return until it is disposed.
	 */
	private final JDialog dialog;
	private final CancelCloseAction cancelCloseAction;

	/**
	 * The monitor being run; it also serves as the lock between the timer and the action.
	 */
	private final ProgressMonitor progressMonitor;

	/**
	 * Worker thread that runs the monitor; it is interrupted on a confirmed cancel.
	 */
	private final Thread executionThread;
	private final Timer timer;

	private final static String CANCEL = "Отмена";
	private final static String CLOSE = "Закрыть";

	// Частота обновления отображения в миллисекундах
	private static final int UPDATE_DELAY = 200;

	/**
	 * Status widgets that only the timer updates after construction.
	 */
	private final JProgressBar progressBar;
	private final JLabel timeElapsed;
	private final JLabel progressStatus;
	private final JLabel progressPage;

	/**
	 * Создание окна отображения прогресса загрузки задания в отдельном потоке
	 * 
	 * @param frame
	 *            родительское окно
	 * @param progressMonitor
	 *            задание, выполняемое в потоке
	 */
	public ProgressUI(JFrame frame, RunnableProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;

		// Modal, so the final setVisible call in this constructor blocks until closeDialog
		// disposes it.
		dialog = new JDialog(frame, "Сохранение блога", true);

		// Не закрываем окно автоматически, а по нажатию кнопки запаускаем
		// «Отмена» и закрываем окно
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// With the default close disabled, the close box behaves like the button: it asks to
		// cancel while the work runs and closes once it has ended.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// actionPerformed does not read its event, so passing null is fine; the field it
				// uses is assigned before the dialog can be shown.
				cancelCloseAction.actionPerformed(null);
			}
		});

		// Лейаут для определения расстояния между компонентами
		LayoutStyle layoutStyle = LayoutStyle.getInstance();

		// Панель резальтатов выполнения
		JPanel progressPanel = new JPanel();
		progressPanel.setBorder(BorderFactory.createTitledBorder("5. Индикатор выполнения"));

		progressBar = new JProgressBar();
		// Пока что количество точек на сохранение неизвестно, поэтому
		// индикатор ходит циклически
		progressBar.setIndeterminate(true);

		JLabel timeElapsedLabel = new JLabel("Прошло времени:");
		timeElapsed = new JLabel("0:00:00");

		JLabel progressStatusLabel = new JLabel("Состояние:");
		progressStatus = new JLabel("Сканирование блога");

		JLabel progressPageLabel = new JLabel("Страница:");
		final Dimension progressPageMinSize = new Dimension();
		// The long sample text gives pack a realistic width, which is copied into
		// progressPageMinSize afterwards; the text is cleared just before the dialog is shown.
		progressPage = new JLabel("http://blogs.mail.ru/inbox/guest/?skip=20091201193700") {
			// Reusable buffer for getSize, so no Dimension is allocated on each text change.
			private final Dimension size = new Dimension();
			private final Dimension max = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);

			@Override
			public Dimension getMinimumSize() {
				// The shared Dimension is zero until it is filled after pack, so from then on the
				// layout cannot shrink the label below the sample text's width.
				return progressPageMinSize;
			}

			@Override
			public void setText(String text) {
				// The timer sets the page text every 200 ms, so null and unchanged text are
				// skipped to avoid repeated measuring.
				if ((text != null) && (!text.equals(getText()))) {
					super.setText(text);

					getSize(size);
					
					Font font = getFont();
					if (font != null) {
						int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), text);

						// The full text becomes a tooltip only when it is wider than the label;
						// for a 300-pixel label and a 420-pixel string the tooltip is set, and at
						// 250 pixels it is cleared.
						if (size.width < width) {
							setToolTipText(getText());
						} else {
							setToolTipText(null);
						}
					}
				}
			}

			@Override
			public Dimension getMaximumSize() {
				// A very large maximum lets the layout stretch the label across all spare width.
				return max;
			}
		};

		GroupLayout gl_progressPanel = new GroupLayout(progressPanel);
		gl_progressPanel.setHorizontalGroup(gl_progressPanel.createParallelGroup(Alignment.LEADING).addGroup(
				gl_progressPanel.createSequentialGroup().addContainerGap().addGroup(
						gl_progressPanel.createParallelGroup(Alignment.LEADING).addGroup(
								gl_progressPanel.createSequentialGroup().addComponent(progressBar)).addGroup(
								gl_progressPanel.createSequentialGroup().addComponent(timeElapsedLabel)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(timeElapsed)).addGroup(
								gl_progressPanel.createSequentialGroup().addComponent(progressStatusLabel)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(progressStatus)).addGroup(
								gl_progressPanel.createSequentialGroup().addComponent(progressPageLabel)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(progressPage)))
						.addContainerGap()));

		gl_progressPanel.setVerticalGroup(
				gl_progressPanel
						.createParallelGroup(Alignment.TRAILING)
						.addGroup(
								gl_progressPanel
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												gl_progressPanel.createParallelGroup(Alignment.BASELINE).addComponent(
														progressBar))
										.addPreferredGap(ComponentPlacement.UNRELATED)
										.addGroup(
												gl_progressPanel.createParallelGroup(Alignment.BASELINE)
														.addComponent(timeElapsedLabel).addComponent(timeElapsed))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(
												gl_progressPanel.createParallelGroup(Alignment.BASELINE)
														.addComponent(progressStatusLabel).addComponent(progressStatus))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(
												gl_progressPanel.createParallelGroup(Alignment.BASELINE)
														.addComponent(progressPageLabel).addComponent(progressPage))
										.addContainerGap()));

		// The three caption labels get the same width, so their values line up in one column.
		gl_progressPanel.linkSize(SwingConstants.HORIZONTAL, timeElapsedLabel, progressStatusLabel, progressPageLabel);
		progressPanel.setLayout(gl_progressPanel);

		// Копка «Отмена» изначально
		cancelCloseAction = new CancelCloseAction();
		// The button takes its text and enabled state from the action, so setCancel and setClose
		// relabel it.
		JButton cancelButton = new JButton(cancelCloseAction);

		JPanel panel = new JPanel();
		// Only a top gap separates the button row from the progress panel.
		panel.setBorder(BorderFactory.createEmptyBorder(layoutStyle.getContainerGap(panel, SwingConstants.NORTH, dialog),
				0, 0, 0));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// Glue pushes the button to the right edge.
		panel.add(Box.createHorizontalGlue());
		panel.add(cancelButton);

		// Итоговый лейаут диалога
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		Border insets = BorderFactory.createEmptyBorder(
				layoutStyle.getContainerGap(contentPanel, SwingConstants.NORTH, dialog),
				layoutStyle.getContainerGap(contentPanel, SwingConstants.WEST, dialog),
				layoutStyle.getContainerGap(contentPanel, SwingConstants.SOUTH, dialog),
				layoutStyle.getContainerGap(contentPanel, SwingConstants.EAST, dialog));
		contentPanel.setBorder(insets);

		contentPanel.add(progressPanel);
		// Внешний вид будет отличат в зависимости от того, идёт ли сохранение
		// если да, то кнопка «Отмена», если нет, «Закрыть»
		contentPanel.add(panel);
		// Vertical glue takes any extra height when the dialog is enlarged.
		contentPanel.add(Box.createVerticalGlue());

		dialog.getContentPane().add(contentPanel);
		dialog.pack();

		// Исходный размер становится минимальным, ширина увеличивается на 50
		Dimension size = dialog.getSize();
		// getSize returns a copy, so the packed size becomes the minimum; a packed 400 by 200
		// gives a minimum of 400 by 200 and a starting size of 450 by 200.
		size.width += 50;
		dialog.setMinimumSize(dialog.getSize());
		dialog.setSize(size);

		// Минимальный размер метки текущей страницы
		Dimension d = progressPage.getSize();
		// Read after pack, so the page label's minimum equals the width laid out for the sample
		// text.
		progressPageMinSize.width = d.width;
		progressPageMinSize.height = d.height;

		// Установка обработчика клавиши Esc на окне диалога
		KeyStroke escStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = dialog.getRootPane();

		// Esc is bound for the whole focused window and calls the same cancel/close action.
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		Object key = "ESCAPE"; 
		inputMap.put(escStroke, key);
		rootPane.getActionMap().put(key, cancelCloseAction);

		// Таймер обновления отображения параметров
		timer = new Timer(UPDATE_DELAY, new TimerAction());
		// If the event thread falls behind, queued ticks are merged into one instead of piling up.
		timer.setCoalesce(true);
		timer.start();

		// Запуск выполнения операции в отдельном потоке
		executionThread = new Thread(progressMonitor, "Downloader");
		// Started before setVisible, because the modal dialog would otherwise keep the work from
		// starting until it closed.
		executionThread.start();

		// Изначально текущая страница не показывается
		progressPage.setText("");

		dialog.setLocationRelativeTo(frame);
		// Blocks here until closeDialog disposes the dialog.
		dialog.setVisible(true);
	}

	/**
	 * Закрыть окно диалога
	 */
	private void closeDialog() {
		// Disposing the modal dialog lets the constructor's setVisible call return.
		dialog.dispose();
	}
}
