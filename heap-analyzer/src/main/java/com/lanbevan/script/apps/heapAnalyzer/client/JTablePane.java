/*
 * Shared base panel for table views: it saves a map of table state to a ".tbl" file by Java
 * serialization, reads such a map back, lists column names and finds text in table rows. saveTable
 * picks the path through a file chooser and an overwrite prompt, then hands the map to
 * saveTableFile. loadTableFile returns null when the file is missing or unreadable, so callers
 * must check for it.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class JTablePane extends JPanel {
	MainFrame mMainFrame = null;
	ActionListener mScriptHandler = null;
	String mTitle = null;
    JTable mTable = null;

    static int ID_COLUMN_WIDTH = 300;
    
	public JTablePane(MainFrame mainFrame) {
		super(new BorderLayout(0, 5));

		this.mMainFrame = mainFrame;
		mScriptHandler = this.mMainFrame.mScriptHandler;				
	}

    /**
     * A null map returns before any dialog opens; cancelling the chooser or declining the
     * overwrite prompt also ends without writing.
     */
    protected void saveTable(HashMap<String, Object> saveMap) {
    	if (saveMap == null)
    		return;
    	
    	JFileChooser chooser = new JFileChooser();
    	
	    String []fileType = {"tbl"};
    	chooser.setFileFilter(new FileNameExtensionFilter("Table File(*.tbl)", fileType));
    			
    		 int result = chooser.showSaveDialog(mMainFrame);
    		 if (result == JFileChooser.APPROVE_OPTION){  
    		    String filePath = chooser.getSelectedFile().getAbsolutePath();
    			// For example "heap" becomes "heap.tbl", and the existence check below then tests
    			// that final name.
    			if (!filePath.endsWith(".tbl"))
    				filePath += ".tbl";

    			if (new File(filePath).exists()) {
	    			String text = MainFrame.bEnglish ? "File exists:%s, override the file?" : "文件已经存在:%s，覆盖文件?";
	    	        text = text.replace("%s", new File(filePath).getName());
	    			// YES_OPTION equals OK_OPTION, so only Yes proceeds; No, Cancel or closing the
	    			// dialog ends the save without writing.
	    			int confirmRet = JOptionPane.showConfirmDialog(mMainFrame, text);
	    			if (confirmRet != JOptionPane.OK_OPTION)
	    				return;
    			}
    			 saveTableFile(filePath, saveMap);
    		 }    		 
    }
    
	/**
	 * Writes the whole map as one serialized object, replacing any existing file; a value that is
	 * not serializable makes writeObject throw an IOException, which reaches the error dialog.
	 */
	static void saveTableFile(String configurePath, HashMap<String, Object> saveMap) {
		// The stream is closed even when writing fails, and the user is told of the failure.
		try (FileOutputStream fs = new FileOutputStream(configurePath)) {

	            ObjectOutputStream os = new ObjectOutputStream(fs);
	            os.writeObject(saveMap);
	            os.close();

		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainFrame.mInstance, e.getMessage(), MainFrame.bEnglish ? "Save Table" : "保存表格", JOptionPane.ERROR_MESSAGE);
		}
    }

    /**
     * Returns null for a missing file and, after printing the stack trace, for any read or
     * class-loading error; the cast is unchecked, so stored key and value types are not verified
     * here.
     */
    @SuppressWarnings("unchecked")
	static HashMap<String, Object> loadTableFile(String configurePath) {
    	
    	try {
    		if (!new File(configurePath).exists())
    			return null;
    		
			try (FileInputStream fs = new FileInputStream(configurePath)) {
				ObjectInputStream s = new ObjectInputStream(fs);
				return (HashMap<String, Object>) s.readObject();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return null;
    }

    /**
     * Column 0 is skipped: columns "id", "size", "count" yield ["size", "count"], and a model with
     * one or no column yields an empty vector.
     */
    Vector<String> getColumnList(DefaultTableModel model) {
    	Vector<String> ret = new Vector<String>();
    	
    	for (int i = 1; i < model.getColumnCount(); i++)
    		ret.add(model.getColumnName(i));
    	
    	return ret;
    }
    
    /**
     * Scans from the current selection without wrapping, testing each cell's text against the
     * trimmed, lower-cased search; the first matching row is selected and the search words
     * highlighted, and with no match nothing changes.
     */
    protected void searchTable(JTable table, String search, boolean bNext) {
        int row = table.getSelectedRow();
        search = search.trim().toLowerCase();
        
        if (bNext) {
            // getSelectedRow gives -1 with no selection, so a forward search starts at row 0; with
            // row 3 selected it checks row 4 onward.
            for (row = row + 1; row < table.getRowCount(); row++) {
                for (int i = 0; i < table.getColumnCount(); i++) {
                	 if (table.getValueAt(row, i) != null && table.getValueAt(row, i).toString().toLowerCase().contains(search)) {
                		table.changeSelection(row, 0, false, false);
                		HighlightTableCellRender.highlightTable(table, new ArrayList<String>(Arrays.asList(search.split("\\s"))));
                		
                		table.updateUI();
                		return;
                	}
                }
              
            }
        } else {
            // With no selection the start row is -2, so a backward search finds nothing.
            for (row = row - 1; 0 <=row; row--) {
                for (int i = 0; i < table.getColumnCount(); i++) {
                	 if (table.getValueAt(row, i) != null && table.getValueAt(row, i).toString().toLowerCase().contains(search)) {
                		HighlightTableCellRender.highlightTable(table, new ArrayList<String>(Arrays.asList(search.split("\\s"))));
                		 
                		table.changeSelection(row, 0, false, false);                		 
                		table.updateUI();
                		return;
                	 }
                }
            }
        }
    }
    
}
