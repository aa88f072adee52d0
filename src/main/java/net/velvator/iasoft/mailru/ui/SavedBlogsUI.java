/*
 * Builds a modal dialog where the user ticks which saved blog versions exist and picks the map
 * file for each, then returns the result as a SavedBlogsData. The constructor lays out the
 * controls from the given data. showDialog then blocks in setVisible until OK or Cancel hides the
 * dialog. Each checkbox routes through actionPerformed to enable or disable its path field and
 * browse button together. OK checks that each ticked path names an existing file and only then
 * sets returnUpdated, so Cancel, Escape or closing the window hand back the original data.
 */
package net.velvator.iasoft.mailru.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

public class SavedBlogsUI implements ActionListener {
	
	
	private final JDialog dialog;
	
	private final SavedBlogsData data;
	
	/**
	 * Set only by OKAction after validation passes; showDialog reads it to choose between a new
	 * data object and the original one.
	 */
	private boolean returnUpdated;
	
	private final JCheckBox normal;
	
	private final BrowseAction normalBrowse;
	
	private final JCheckBox mobile;
	
	private final BrowseAction mobileBrowse;
	
	private static final int COLUMNS = 30;
	
	private final JFileChooser fileChooser;
	
	/**
	 * Each LinkedButton adds itself here when it is built, and each one sizes its preferred width
	 * to the widest member, so the two browse buttons and OK/Cancel share one width.
	 */
	private final List<LinkedButton> linkedButtons =
	  new ArrayList<LinkedButton>(4);
	
	
	/**
	 * Shared by a browse button and its path field; enabling or disabling the action toggles both.
	 */
	private class BrowseAction extends AbstractAction {
		
		
		private final JTextField path;
		
		
		public BrowseAction(JTextField path) {
			
			super("Обзор...");
			this.path = path;
		}
		
		
		public void actionPerformed(ActionEvent e) {
			
			String filePath = path.getText().trim();
			
			// An empty field clears the chooser's selection instead of pointing it at a File for
			// the empty path.
			fileChooser.setSelectedFile(filePath.isEmpty() ? null : 
				new File(filePath));
			
			// The field changes only on approval; cancelling the chooser keeps the typed text.
			if (fileChooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
				path.setText(fileChooser.getSelectedFile().toString());
		}
				
		public void setEnabled(boolean newValue) {
				
			super.setEnabled(newValue);
			path.setEnabled(newValue);
		}
		
		public String getPath() {
			// Trimmed text, which is what OK validates and what showDialog stores.
			return path.getText().trim();
		}
		
	}
	
	
	private class CancelAction implements ActionListener {
		
		
		public void actionPerformed(ActionEvent e) {
			
			dialog.setVisible(false);
		}
		
		
	}
	
	
	private class OKAction implements ActionListener {
		
		
		public void actionPerformed(ActionEvent e) {
			
			File f;
			
			// Unticked versions are not checked, so their fields may hold any text. The first
			// failing path stops validation and gets focus, and the dialog stays open.
			if (normal.isSelected()) {
				
				f = new File(normalBrowse.getPath());
			
				if (!f.exists()) {				
					showError(normalBrowse.getPath());
					normalBrowse.path.requestFocus();
					return;
				}
			}
			
			if (mobile.isSelected()) {
				
				f = new File(mobileBrowse.getPath());
			
				if (!f.exists()) {				
					showError(mobileBrowse.getPath());
					mobileBrowse.path.requestFocus();
					return;
				}
			}
			
			// Set before hiding, because hiding the modal dialog is what lets showDialog return
			// and read this flag.
			returnUpdated = true;		
			dialog.setVisible(false);		
		}
		
		
		private void showError(String path) {
			
			String message;
			
			// An empty path gets its own message, since the file-name text would be blank.
			if (path.isEmpty())
				message = "Имя файла не может быть пустым.\n";
			else
				message = "Файл " + path + " не существует.\n";
			
			message += "Укажите имя существующего файла.";			
			
			JOptionPane.showMessageDialog(dialog, message, dialog.getTitle(),
					JOptionPane.ERROR_MESSAGE);
			
		}
		
		
	}
	
	
	private static class MapFilter extends FileFilter {
	
		
		public boolean accept(File f) {
			
			// Directories pass so the user can navigate; among files, only the name urlToFile.map,
			// in any letter case, is shown.
			if (f.isDirectory())
				return true;
			
			if ("urlToFile.map".equalsIgnoreCase(f.getName()))
				return true;
			
			return false;
		}
		
		
		public String getDescription() {
			
			return "Файл соответствия (urlToFile.map)";
		}
		
		
	}
	
	
	private class LinkedButton extends JButton {
		
		
		public LinkedButton(Action a) {
			
			super(a);
			linkedButtons.add(this);
		}
		
		public LinkedButton(String text) {
			
			super(text);
			linkedButtons.add(this);
		}
		
		/**
		 * Example: if OK prefers 50 pixels wide and a browse button 80, both report 80; the height
		 * stays this button's own.
		 */
		public Dimension getPreferredSize() {
			
			Dimension result = super.getPreferredSize();
			int width = result.width;
			
			for (LinkedButton b: linkedButtons)
				if (b != this)
					width = Math.max(width, b.getSuperPreferredSize().width);
			
			result.width = width;
			
			return result;
		}
		
		/**
		 * Calls JButton's own sizing directly; calling getPreferredSize on another LinkedButton
		 * would loop back through the widening loop of every button and recurse without end.
		 */
		private Dimension getSuperPreferredSize() {
			return super.getPreferredSize();
		}
		
		
	}
	
	
	public SavedBlogsUI(JFrame frame, SavedBlogsData data) {
		
		this.data = data;
		// Modal, so setVisible(true) in showDialog blocks until the dialog is hidden or disposed.
		this.dialog = new JDialog(frame, "Сохраненные блоги", true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		LayoutStyle layoutStyle = LayoutStyle.getInstance();
		
		JPanel contentPanel = new JPanel();
		// Platform container gaps on all four sides give the content its outer margin.
		Border insetsBorder = BorderFactory.createEmptyBorder(
        layoutStyle.getContainerGap(contentPanel, SwingConstants.NORTH, dialog),
        layoutStyle.getContainerGap(contentPanel, SwingConstants.WEST, dialog),
        layoutStyle.getContainerGap(contentPanel, SwingConstants.SOUTH, dialog),
        layoutStyle.getContainerGap(contentPanel, SwingConstants.EAST, dialog));
		contentPanel.setBorder(insetsBorder);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		
		JLabel label = new JLabel("Отметьте галочкой, какую или какие версии"
				+ " блога вы сохранили, и укажите путь");
		contentPanel.add(label);
		label = new JLabel("к соответствующему файлу urlToFile.map.");
		contentPanel.add(label);
		
		// Normal version
		
		normal = new JCheckBox("Обычная версия", data.isHaveNormal());
		normal.addActionListener(this);
		
		JPanel normalPanel = new LeftAlignedPanel();
		normalPanel.setLayout(new BoxLayout(normalPanel, BoxLayout.X_AXIS));
		
		JTextField normalPath = new JTextField(data.getPathNormal());
		normalPath.setColumns(COLUMNS);
		normalBrowse = new BrowseAction(normalPath);
		// The field and button start enabled only if the checkbox is ticked in the stored data.
		normalBrowse.setEnabled(normal.isSelected());
		JButton button = new LinkedButton(normalBrowse);
		normalPanel.add(normalPath);
		
		// This related gap is reused between field and button in both rows and between OK and
		// Cancel.
		int gapHorzRelated = layoutStyle.getPreferredGap(normal, normalPanel,
				LayoutStyle.ComponentPlacement.RELATED, SwingConstants.EAST,
				contentPanel);
		
		normalPanel.add(Box.createHorizontalStrut(gapHorzRelated));
		normalPanel.add(button);		
		
		// This unrelated gap separates the label, the two version sections and the button row.
		int gapVertUnrelated =  layoutStyle.getPreferredGap(contentPanel,
				normalPanel, LayoutStyle.ComponentPlacement.UNRELATED,
				SwingConstants.SOUTH, normalPanel);
		
		contentPanel.add(Box.createVerticalStrut(gapVertUnrelated));
		contentPanel.add(normal);
		contentPanel.add(normalPanel);		
		
				
		// Mobile version		
		
		mobile = new JCheckBox("Мобильная версия", data.isHaveMobile());
		mobile.addActionListener(this);		
		
		JPanel mobilePanel = new LeftAlignedPanel();
		mobilePanel.setLayout(new BoxLayout(mobilePanel, BoxLayout.X_AXIS));
		
		JTextField mobilePath = new JTextField(data.getPathMobile());
		mobilePath.setColumns(COLUMNS);
		mobileBrowse = new BrowseAction(mobilePath);
		mobileBrowse.setEnabled(mobile.isSelected());
		button = new LinkedButton(mobileBrowse);
		mobilePanel.add(mobilePath);
		mobilePanel.add(Box.createHorizontalStrut(gapHorzRelated));
		mobilePanel.add(button);
		
		contentPanel.add(Box.createVerticalStrut(gapVertUnrelated));
		contentPanel.add(mobile);
		contentPanel.add(mobilePanel);
		
		// Buttons OK and Cancel
		
		JPanel buttonPanel = new LeftAlignedPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		
		// Glue pushes OK and Cancel to the right edge.
		buttonPanel.add(Box.createHorizontalGlue());
		button = new LinkedButton("OK");
		button.addActionListener(new OKAction());
		// Pressing Enter anywhere in the dialog triggers OK.
		dialog.getRootPane().setDefaultButton(button);		
		buttonPanel.add(button);
		buttonPanel.add(Box.createHorizontalStrut(gapHorzRelated));
		button = new LinkedButton("Отмена");
		ActionListener cancel = new CancelAction();
		button.addActionListener(cancel);
		buttonPanel.add(button);
		
		contentPanel.add(Box.createVerticalStrut(gapVertUnrelated));
		contentPanel.add(buttonPanel);
		
		// File chooser for browsing
		
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setFileFilter(new MapFilter());
		// Only the map filter is offered; the all-files choice is removed.
		fileChooser.setAcceptAllFileFilterUsed(false);		
		
		dialog.getContentPane().add(contentPanel);
		// Escape runs the same listener as the Cancel button while the dialog has focus.
		dialog.getRootPane().registerKeyboardAction(cancel, 
		  KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
		  JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.pack();
		// The packed size becomes the minimum, so the window can grow but not shrink below its
		// layout.
		dialog.setMinimumSize(dialog.getSize());
		dialog.setLocationRelativeTo(frame);
	}
	
	
	public SavedBlogsData showDialog() {
		
		dialog.setVisible(true);
		
		// Controls are read only after OK; the trimmed paths are taken even for unticked versions.
		return returnUpdated ? new SavedBlogsData(normal.isSelected(),
				                                      normalBrowse.getPath(),
				                                      mobile.isSelected(),
				                                      mobileBrowse.getPath())
                         : data;
	}

	
	public void actionPerformed(ActionEvent e) {
		
		// Only the two checkboxes register this listener, so any source other than normal is the
		// mobile checkbox.
		if (e.getSource() == normal)
			normalBrowse.setEnabled(normal.isSelected());
		else
			mobileBrowse.setEnabled(mobile.isSelected());		
	}
	
}
