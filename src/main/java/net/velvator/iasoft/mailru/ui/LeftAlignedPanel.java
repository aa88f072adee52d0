/*
 * Panel that always reports left horizontal alignment for BoxLayout stacking.
 */
package net.velvator.iasoft.mailru.ui;

import java.awt.Component;

import javax.swing.JPanel;

public final class LeftAlignedPanel extends JPanel {
	@Override
	public float getAlignmentX() {
		return Component.LEFT_ALIGNMENT;
	}
}
