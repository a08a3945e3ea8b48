/*
 * Builds tree windows that list, for each object id, the objects referencing it, loading children
 * lazily through a blocking "reference" IPC call on MainFrame. ReferenceHandler is the callback
 * JTreeViewFrame uses for expansion. Each expansion drops referrers outside an optional id set and
 * referrers already on the node's ancestor path. It marks ids already seen anywhere in the window
 * with a "--" prefix through one shared visited set. A popup "Expand" item loads selected nodes to
 * a chosen depth on a worker thread, then expands and repaints on the Swing event thread.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * 用于处理JTreeViewFrame的回调，比如当具体节点展开的时候，需要查找子节点
 */

public class JReferenceFrame{

	/**
	 * Walks from the node up to the root and returns true if any label on that path names the
	 * object id strId, so a reference chain never shows the same object twice.
	 */
	static boolean checkLoopNode( String strId , DefaultMutableTreeNode node , MainFrame mainFrame ) {
		while( node != null ) {
			String check = node.getUserObject().toString();
			if( strId.equals( mainFrame.getIdAddress(check) ) ) {
				return true;
			}
			
			node = (DefaultMutableTreeNode)node.getParent();
		}
		
		return false;
	}
	
	
	
	/**
	 * One handler serves one window, so mVisitedSet spans every expansion in it and which copy of
	 * a repeated object gets the "--" mark depends on expansion order.
	 */
	static class ReferenceHandler implements JTreeViewFrame.ViewInterface {
		//每次引用都会去重，去掉循环引用的情况，只保留一个
		
		HashSet<String> mVisitedSet = new HashSet<String>();
		
		MainFrame mMainFrame;
		/**
		 * Null means no filtering; otherwise a referrer is kept only if its id address is in the
		 * set.
		 */
		HashSet<String> mIdLimitedSet = null;
		public ReferenceHandler( MainFrame mainFrame ) {
			mMainFrame = mainFrame;
		}
		
		public ReferenceHandler( MainFrame mainFrame , HashSet<String> idLimitedSet ) {
			mMainFrame = mainFrame;
			mIdLimitedSet = idLimitedSet;
		}
		
		/**
		 * Loads the children synchronously, then queues updateUI on the event thread so the new
		 * children are drawn.
		 */
		public void expandNodeWhenNeed( DefaultMutableTreeNode node , final JTree mTree ) {
			expandNodeHandler( node , mTree );
			
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					mTree.updateUI();
				}
			});
		}
		
		public void expandNodeHandler( DefaultMutableTreeNode node , JTree mTree ) {
			HashMap<String,Object> paras = new HashMap<String,Object>();
			paras.put( "instance" , node.getUserObject() );
			paras.put("includeWeak", MainFrame.mReferenceWithWeakReference );
			@SuppressWarnings("unchecked")
			Vector<Vector<Object>> ret = (Vector<Vector<Object>>)mMainFrame.syncIpc( mMainFrame.mClientId , "reference" , paras , -1L );
			// On a null reply the node is left exactly as it was.
			if( ret == null ) {
				return;
			}
			
			// The node is first marked childless and is re-enabled only if at least one referrer
			// survives both filters, so a node whose referrers were all dropped shows no expand
			// handle.
			node.setAllowsChildren(false);
			for( Vector<Object> item : ret ) {
				String strId = (String)item.get(0);
				if( mIdLimitedSet != null ) {
					if( mIdLimitedSet.contains( mMainFrame.getIdAddress(strId) ) == false ) {
						continue;
					}
				}
				
				// The object id is used as the key for the loop check and for mVisitedSet.
				strId = mMainFrame.getIdAddress(strId);
				
				if( checkLoopNode( strId , node , mMainFrame ) ) {
					continue;
				}
				
				node.setAllowsChildren(true);
				
				DefaultMutableTreeNode valueNode;
				// Example: if B references both A and C, expanding A adds "B" and later expanding
				// C adds "--B". The id is recorded either way.
				if( mVisitedSet.contains(strId) ) {
					valueNode = new DefaultMutableTreeNode("--"+item.get(0));
				} else {
					// An entry with more than one element gets a "*" prefix; otherwise the raw
					// first element is the label.
					if( item.size() > 1 ) {
						valueNode = new DefaultMutableTreeNode("*"+item.get(0));
					} else {
						valueNode = new DefaultMutableTreeNode(item.get(0));
					}
				}
				
				mVisitedSet.add(strId);
				node.add(valueNode);
			}
		}
		
		public void onTreeDataInit(JTree mTree) {
		}
		
		/**
		 * Level 0 loads only this node's children. Level 1 also loads their children, and so on.
		 * Recursion stops at childless nodes, and checkLoopNode keeps cycles out of the tree.
		 */
		void expandNode( DefaultMutableTreeNode node , JTree mTree , int level ) {
			if( node.getAllowsChildren() == false ) {
				return;
			}
			
			// Children already loaded are kept, not fetched again.
			if( node.getChildCount() == 0 ) {
				expandNodeHandler( node , mTree );
			}
			
			for( int i = 0 ; i < node.getChildCount() ; i++ ) {
				DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt(i);
				if( level > 0 ) {
					expandNode( childNode , mTree , level - 1);
				}
			}
		}
		
		public void onConfigureMenu(JTree mTree,JPopupMenu popupMenu) {
			popupMenu.addSeparator();
			JMenuItem menuItem = new JMenuItem(MainFrame.bEnglish?"Expand":"展开");
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cancel yields null and non-numeric input is ignored, so both leave the tree
					// unchanged.
					String strLevel = JOptionPane.showInputDialog( SwingUtilities.getWindowAncestor(mTree) , MainFrame.bEnglish?"Expand Level：":"展开级别：" , "" );
					if( strLevel == null ) {
						return;
					}
					
					final int level;
					try {
						// A negative level acts like 0, since recursion needs level > 0.
						level = Integer.valueOf(strLevel);
					} catch( NumberFormatException ex ) {
						return;
					}
					final TreePath[] paths = mTree.getSelectionPaths();
					// The IPC calls block, so loading runs off the event thread.
					new Thread( new Runnable() {
						public void run() {
							for( final TreePath path : paths ) {
								expandNode( (DefaultMutableTreeNode)path.getLastPathComponent() , mTree , level );
							}
							
							// Expansion and repaint wait until every selected path has been
							// loaded.
							SwingUtilities.invokeLater( new Runnable() {
								public void run() {
									for( final TreePath path : paths ) {
										TreeUtils.expandCollapseTree(mTree, path, true);
									}
									
									mTree.updateUI();
								}
							});
						}
					}).start();
				}
				
			});
			popupMenu.add(menuItem);
		}

		public void onSetTreeViewFrame( JTreeViewFrame treeViewFrame ) {
			
		}
	}
	
	public static JTreeViewFrame main( ArrayList<String> objectIdList , MainFrame mMainFrame ) {
		return JTreeViewFrame.main(objectIdList, false,
				MainFrame.bEnglish?"Reference:":"引用:",
						mMainFrame ,
						new ReferenceHandler(mMainFrame),
						true);
	}
	
	/**
	 * Same window as above, but only referrers whose id address is in idLimitedSet are shown.
	 */
	public static JTreeViewFrame main( ArrayList<String> objectIdList , HashSet<String> idLimitedSet , MainFrame mMainFrame ) {
		return JTreeViewFrame.main(objectIdList, false,
				MainFrame.bEnglish?"References to Root":"达到Root的引用",
						mMainFrame ,
						new ReferenceHandler( mMainFrame , idLimitedSet ),
						true);
	}
	
}
