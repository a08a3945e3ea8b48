/*
 * Builds a transparent panel that shows an icon on the west side and a read-only text pane beside
 * it. It can also show a second icon next to the first. The constructor flags choose whether the
 * second icon exists and how the text is laid out. After construction, callers fill the panel
 * through the three setters.
 */
package com.lanbevan.script.apps.heapAnalyzer.ui.table;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class JTreeCellPanel extends JPanel
{
	protected JTextPane 					mTextPane 		= null;
	protected JLabel						mIconLabel	 	= null;
	protected JLabel						mIconType =null;
	/**
	 * Set the first time a title contains "<". It is never cleared, so every later title is
	 * rendered as HTML too, even plain text.
	 */
	boolean mHtml = false;

	public JTreeCellPanel()
	{
		this(false, false);
	}
	public JTreeCellPanel(boolean bWithTypeIcon)
	{
		this(bWithTypeIcon, false);
	}
	public JTreeCellPanel(boolean bWithTypeIcon,boolean bTableLayout)
	{
		setLayout(new BorderLayout());

		// Icon panel
		mIconLabel 	= new JLabel();
		if (bWithTypeIcon)
		{
			mIconType = new JLabel();
			JPanel iconPanel = new JPanel(new BorderLayout(0,0));
			iconPanel.setOpaque(false);
			iconPanel.add(mIconLabel,BorderLayout.WEST);
			iconPanel.add(mIconType,BorderLayout.EAST);

			add(iconPanel,BorderLayout.WEST);
		}
		else
			add(mIconLabel,BorderLayout.WEST);
		
		// Text pane
		mTextPane = new JTextPane();
		mTextPane.setEditable(false);
		if(bTableLayout)
			add(mTextPane,BorderLayout.CENTER);
		else
			add(mTextPane,BorderLayout.EAST);
	
		mTextPane.putClientProperty(
			    JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
		
		setOpaque(false);
	}
	public void setCellTitle(String strText)
	{
		// The content type is changed before setText because setText parses with the current type.
		// A first title such as "<b>Foo</b>" switches the pane to HTML and then renders it.
		if(!mHtml&&strText.indexOf("<")>=0)
		{
			mTextPane.setContentType("text/html");
			mHtml=true;
		}
		mTextPane.setText(strText);
	}
	public void setCellIcon(Icon icon)
	{
		mIconLabel.setIcon(icon);
	}
	public void setCellTypeIcon(Icon icon)
	{
		if(null!=mIconType)
			mIconType.setIcon(icon);
	}
}
