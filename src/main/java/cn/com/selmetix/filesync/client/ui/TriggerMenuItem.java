/*
 * Swing menu item that carries an object id string beside its label, set through the two-argument
 * constructor or the setter, for use by whatever handles the click.
 */
package cn.com.selmetix.filesync.client.ui;

import javax.swing.JMenuItem;

public class TriggerMenuItem extends JMenuItem {
	private static final long serialVersionUID = 3889472151774641310L;
	
	private String objectid;
	public String getObjectid() {
		return objectid;
	}

	public void setObjectid(String objectId) {
		this.objectid = objectId;
	}
	
	public TriggerMenuItem() {
		super();
	}
	
	public TriggerMenuItem(String text, String objectId) {
		super(text);
		this.objectid = objectId;
	}
}
