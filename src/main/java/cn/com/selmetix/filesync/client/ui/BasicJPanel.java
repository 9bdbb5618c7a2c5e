/*
 * Abstract base panel that keeps a border title and lazily creates a button labelled with it. When
 * a colour is passed, it sets a titled border drawn in black. It also offers an isEmpty helper for
 * strings.
 */
package cn.com.selmetix.filesync.client.ui;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public abstract  class BasicJPanel extends JPanel  {
	private String borderName;
	private static final long serialVersionUID = 1L;
	
	protected Logger logger=Logger.getLogger(BasicJPanel.class);
	public BasicJPanel(String border,Color bordercolor){
		this.borderName=border;
		if(bordercolor!=null){
			TitledBorder titleborder = new TitledBorder(border);
			// The passed colour is replaced, so only whether it is null matters.
			bordercolor = Color.black;
			titleborder.setTitleColor(bordercolor);
			this.setBorder(titleborder);
		}
	}
	
	public String getBorderName() {
		return borderName;
	}
	public void setBorderName(String borderName) {
		this.borderName = borderName;
	}
	protected JButton button=null;
	public JButton getButton() {
		// The label is taken from borderName on first call, so a later setBorderName does not
		// relabel an existing button.
		if(button==null){
			this.button = new JButton(this.borderName);
		}
		return button;
	}

	public void setButton(JButton button) {
		this.button = button;
	}
		protected boolean isEmpty(String str){
			// Only null or "" count as empty; whitespace does not.
			if(str==null|| str.equalsIgnoreCase("")) return true;
			return false;
		}
		
}
