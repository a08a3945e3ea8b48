/*
 * Opens a tree window titled with the root path for one or more object ids. Child lookup is
 * delegated to JRootPathFrameHandler, which is built with the same id list.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

public class JRootPathFrame{
	
	/**
	 * Matches any ancestor label that ends with strId, comparing text directly rather than parsed
	 * id addresses.
	 */
	static boolean checkLoopNode( String strId , DefaultMutableTreeNode node ) {
		while( node != null ) {
			String check = node.getUserObject().toString();
			if( check.endsWith(strId) ) {
				return true;
			}
			
			node = (DefaultMutableTreeNode)node.getParent();
		}
		
		return false;
	}
	
	/**
	 * Wraps a single id in a list for the list overload.
	 */
	public static JTreeViewFrame main( String objectId ,
			MainFrame mMainFrame ) {
		ArrayList<String> objectIdList = new ArrayList<String>();
		objectIdList.add( objectId );
		return main( objectIdList , mMainFrame );
	}
	
	public static JTreeViewFrame main( ArrayList<String> objectIdList ,
			MainFrame mMainFrame ) {
		return JTreeViewFrame.main(objectIdList, false,
				MainFrame.bEnglish?"Root Path:":"Root路径:",
						mMainFrame,
						new JRootPathFrameHandler( objectIdList , mMainFrame ),
						false);
	}
}
