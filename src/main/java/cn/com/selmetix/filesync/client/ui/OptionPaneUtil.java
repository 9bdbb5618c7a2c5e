/*
 * Thin JOptionPane wrappers that first set JOptionPane's default locale to
 * Messages.getCurLocale(), so dialog buttons follow the client's language setting.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.resource.Messages;

import java.awt.Component;

import javax.swing.JOptionPane;

public class OptionPaneUtil {
	public static void showMessage(String msg) {
		JOptionPane.setDefaultLocale(Messages.getCurLocale());
		JOptionPane.showMessageDialog(null, msg) ;
	}

	public static void showMessage(Component parentComponent, String msg) {
		JOptionPane.setDefaultLocale(Messages.getCurLocale());
		JOptionPane.showMessageDialog(null, msg) ;
	}

	public static int showConfirmDialog(Component parentComponent,
			Object msg, String title, int optionType) {
		JOptionPane.setDefaultLocale(Messages.getCurLocale());
		// Returns JOptionPane's constant for the chosen option, or CLOSED_OPTION (-1) when the
		// dialog is closed without a choice.
		return JOptionPane.showConfirmDialog(parentComponent, msg, title, optionType);
	}
}
