/*
 * Opens tree windows for browsing a remote object's variables. main wraps JTreeViewFrame with a
 * ViewInterface whose expansion asks the main frame, through a blocking "elements" IPC call, for a
 * node's members and turns each returned row into a child node. With justShowField true nodes show
 * field names and array lengths; otherwise they show "name=value" and array contents. A popup
 * "Expand" item loads several levels on a worker thread, then expands the rows on the event
 * thread. selectField reuses field mode and adds a form that reports the selected dotted field
 * paths to a listener.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class JVariableFrame {

	public static class ValueArrayNode extends DefaultMutableTreeNode {
		Object mData = null;
		
		public ValueArrayNode(Object data) {
			mData = data;
		}

		/**
		 * Only char, byte, int, long, float and double arrays are joined, so int[]{1,2,3} gives
		 * "1,2,3"; any other object, including boolean or short arrays, gives an empty string.
		 */
		String getValueArray(Object valueList) {
			StringBuilder ret = new StringBuilder();
			
			if (valueList instanceof char[]) {
				for (char item : (char[])valueList) 
					{ if (ret.length() > 0) ret.append(","); ret.append(item);}									
			} else if (valueList instanceof byte[]) {
				for (byte item : (byte[])valueList) 
					{ if (ret.length() > 0) ret.append(","); ret.append(item);}									
			} else if (valueList instanceof int[]) {
				for (int item : (int[])valueList) 
					{ if (ret.length() > 0) ret.append(","); ret.append(item);}									
			} else if (valueList instanceof long[]) {
				for (long item : (long[])valueList) 
					{ if (ret.length() > 0) ret.append(","); ret.append(item);}									
			} else if (valueList instanceof float[]) {
				for (float item : (float[])valueList) 
					{ if (ret.length() > 0) ret.append(","); ret.append(item);}									
			} else if (valueList instanceof double[]) {
				for (double item : (double[])valueList) 
					{ if (ret.length() > 0) ret.append(","); ret.append(item);}									
			}		
			
			return ret.toString();			
		}
		
		public String toString() {
			String display = getValueArray(mData);
			// A 60-character label is cut to its first 50 characters plus "...", 53 in all.
			if (display.length() > 50)
				display = display.substring(0, 50) + "...";
			
			return display;
		}
	}
	
	/**
	 * Field-mode node: the tree shows fieldName through toString, while the value string is both
	 * stored and set as user object, and it is what expansion sends as the instance.
	 */
	public static class FieldNode extends DefaultMutableTreeNode {
		String fieldName;
		String value;
		
		public FieldNode(String fieldName, String value) {
			this.fieldName = fieldName;
			this.value = value;
			this.setUserObject(value);
		}
		
		public String toString() {
			return fieldName;
		}
	}
	
	public static JTreeViewFrame main(String objectId, MainFrame mMainFrame, boolean justShowField) {
		ArrayList<String> objectIdList = new ArrayList<String>();
		objectIdList.add(objectId);
		return main(objectIdList, mMainFrame, justShowField);
	}
	
	public static JTreeViewFrame main(ArrayList<String> objectIdList, MainFrame mMainFrame, boolean justShowField) {
		JTreeViewFrame ret = JTreeViewFrame.main(objectIdList, justShowField, (MainFrame.bEnglish) ? "Varaible:" : "变量:", mMainFrame, new JTreeViewFrame.ViewInterface() {

			@Override
			public void expandNodeWhenNeed(DefaultMutableTreeNode node, JTree mTree) {
				expandNodeHandler(node, mTree);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						mTree.updateUI();
					}
				});					
			}

			// Requests the members of the node's instance under the main frame's client id with
			// MainPanel.DEFAULT_TIMEOUT; a null reply leaves the node untouched. Each reply row is
			// name and value with an optional third kind entry, and rows shorter than two entries
			// are skipped.
			public void expandNodeHandler(DefaultMutableTreeNode node, JTree mTree) {
				HashMap<String, Object> paras = new HashMap<String, Object>();
				
				if (node.getUserObject() instanceof JVariableFrame.FieldNode)  
				  paras.put("instance", ((JVariableFrame.FieldNode)node).value);  
				else
					paras.put("instance", node.getUserObject());

				@SuppressWarnings("unchecked")
				Vector<Vector<Object>>ret = (Vector<Vector<Object>>)mMainFrame.syncIpc(mMainFrame.mClientId, "elements", paras, MainPanel.DEFAULT_TIMEOUT);

				if (ret == null)
					return;
				
				// The node turns into a leaf unless at least one usable row arrives, so an object
				// with no members shows no expand handle.
				node.setAllowsChildren(false);
				for(Vector<Object> item : ret) {
					if (item.size() >= 2) {
					  node.setAllowsChildren(true);
					  
					  // A "*value_array" row carries a primitive array and becomes a leaf that
					  // cannot have children.
					  if ("*value_array".equals(item.get(0))) {
						  DefaultMutableTreeNode valueNode = null;
							 if (justShowField) {
								// A 12-element array shows as "[12]" in field mode.
								int arrayCount = java.lang.reflect.Array.getLength(item.get(1));
								
							    valueNode = new DefaultMutableTreeNode("[" + String.valueOf(arrayCount) + "]");
							}
							else 
							    valueNode = new JVariableFrame.ValueArrayNode(item.get(1));
					    	 
					    	node.add(valueNode);							
							valueNode.setAllowsChildren(false);
							continue;					    	
					    }
					 					  
					  DefaultMutableTreeNode valueNode = null;			 					  
					  if (justShowField) {
					    // A row with name "count" and value 5 shows "count" in field mode and
					    // "count=5" otherwise.
					    valueNode = new JVariableFrame.FieldNode(item.get(0).toString(), item.get(1).toString());  
					  } else
						  valueNode = new DefaultMutableTreeNode(item.get(0) + "=" + item.get(1));

					  if (item.size() >= 3) {					  
						  // Only the kind "value" makes a leaf; rows without a third entry or with
						  // another kind stay expandable.
						  if ("value".equals(item.get(2)))
							  valueNode.setAllowsChildren(false);
					  }

					  node.add(valueNode);
					}
				}	
			}

			@Override
			public void onTreeDataInit(JTree mTree) {
				
			}

			// Recurses level steps below the node, fetching children only for nodes that have none
			// yet; level 2 loads its children, grandchildren and great-grandchildren, while 0 or a
			// negative number loads only its children.
			void expandNode(DefaultMutableTreeNode node, JTree mTree, int level) {	
				if (!node.getAllowsChildren())
					return;
				
				// Children already loaded are kept, not fetched again.
				if (node.getChildCount() == 0)
					expandNodeHandler(node, mTree);

				for(int i = 0; i < node.getChildCount(); i++) {
				  DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt(i);
				  if (level > 0)
				    expandNode(childNode, mTree, level - 1);
				}					
			}
			
			@Override
			public void onConfigureMenu(JTree mTree, JPopupMenu popupMenu) {
				popupMenu.addSeparator();
				JMenuItem menuItem = new JMenuItem((MainFrame.bEnglish) ? "Expand" : "展开");
				menuItem.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						
						// Cancelling the dialog or typing a non-number ends without expanding.
						String strLevel = JOptionPane.showInputDialog(SwingUtilities.getWindowAncestor(mTree), (MainFrame.bEnglish) ? "Expand Level：" : "展开级别：", "");
						if (strLevel != null)
						{
							final int level;
							try {
								level = Integer.valueOf(strLevel);
							} catch (NumberFormatException ex) {
								return;
							}

							
							final TreePath []paths = mTree.getSelectionPaths();
							
							// The blocking IPC loads run on a new thread instead of the event
							// thread; tree expansion and redraw are posted back with invokeLater
							// once every selected path is loaded.
							new Thread(new Runnable() {
								
								@Override
								public void run() {

									for (TreePath path : paths) {
										 expandNode((DefaultMutableTreeNode)path.getLastPathComponent(), mTree, level);										
									}
									
									SwingUtilities.invokeLater(new Runnable() {

										@Override
										public void run() {
											for (TreePath path : paths) {
												TreeUtils.expandCollapseTree(mTree, path, true);
											}
											
											mTree.updateUI();											
										}										
									});
								}
							}).start();
						}
						
					}					
				});
				
				popupMenu.add(menuItem);
			}

			@Override
			public void onSetTreeViewFrame(JTreeViewFrame treeViewFrame) {
				
			}
			
		}, true);

		return ret;
	}
	
	/**
	 * Builds a dotted path per selected node by prepending each node's label while walking up,
	 * stopping before the root and before any ancestor whose parent has an empty label; for field
	 * b under field a under such an ancestor the result is "a.b".
	 */
	static ArrayList<String> getSelectedVariablePaths(JTreeViewFrame frame) {
		ArrayList<String> ret = new ArrayList<String>();
		
		// A hidden tree pane or an empty selection gives an empty list.
		if (frame.mTreePane.isVisible() == false || frame.mTree.getSelectionPaths() == null)
			return ret;
	
		StringBuilder stringBuilder = new StringBuilder();
		
		for (TreePath path : frame.mTree.getSelectionPaths()) {	
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			
			stringBuilder.setLength(0);
			while (node != null) {
				if (stringBuilder.length() > 0)
					stringBuilder.insert(0, ".");
				
				stringBuilder.insert(0, node.toString());
				node = (DefaultMutableTreeNode)node.getParent();
				
				if (node.getParent() == null ||
						((DefaultMutableTreeNode)node.getParent()).getUserObject().toString().isEmpty())
					break;
			}
						
			ret.add(stringBuilder.toString());
		}
		
		return ret;
	}

	/**
	 * Opens a field-mode window with the tool form at its bottom; Select sends the path list as
	 * event source with command "selectPath" and closes the window only when at least one path was
	 * found, and Cancel just closes it.
	 */
	public static void selectField(String objectId, MainFrame mMainFrame, ActionListener actionListener) {
		JTreeViewFrame frame = main(objectId, mMainFrame, true);
		
		SelectFieldToolForm selectFieldToolForm = new SelectFieldToolForm();
		selectFieldToolForm.btnInputPath.setVisible(false);
		
		selectFieldToolForm.btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				frame.dispose();				
			}
			
		});
		
		selectFieldToolForm.btnInputPath.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				frame.dispose();
				actionListener.actionPerformed(new ActionEvent("", 0, "inputPath"));	
			}
			
		});
		
		selectFieldToolForm.btnSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				ArrayList<String> selectList = getSelectedVariablePaths(frame);
				if (selectList.size() > 0) {
					actionListener.actionPerformed(new ActionEvent(selectList, 0, "selectPath"));
					frame.dispose();
				}
			}			
		});

		frame.mTree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				if (e.getClickCount() == 2) {
					TreePath treePath = frame.mTree.getSelectionPath();
					if (treePath == null)
						return;
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
					// A double click acts as Select only on leaves that cannot have children, such
					// as "value" fields or array nodes; unloaded objects are leaves too but still
					// allow children, so they are not selected this way.
					if (node.isLeaf() && (!node.getAllowsChildren())) {
						selectFieldToolForm.btnSelect.doClick();
					}
				}
			}
		});
		
		frame.setTitle((MainFrame.bEnglish) ? "Select Fields" : "选择字段");
		frame.mCustomizePanel.add(selectFieldToolForm.contentPanel, BorderLayout.SOUTH);
	}	
}
