/*
 * Fetches the root-path chains of each object id with a blocking "rootPath" request and shows them
 * merged into one Swing tree. onTreeDataInit runs the fetch on the shared task executor.
 * treeDataInitHandler stores the chains per id in mRootpathDataMap, rebuilds mIdSetMap and then
 * calls showMergedTree on the event thread. showMergedTree builds a bottom-up tree rooted at the
 * object or a top-down tree whose leaves are the objects, optionally trimming chains and
 * collapsing branches, then sorts it and installs the model. Node labels read mIdSetMap to show
 * how many ids share a node, and the popup-menu toggles rebuild the tree from the stored chains
 * without fetching again.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Plugs into a JTreeViewFrame as its view logic; onSetTreeViewFrame must be called before a tree
 * is shown, because showMergedTree sets that frame's title.
 */
public class JRootPathFrameHandler implements JTreeViewFrame.ViewInterface{

	/**
	 * Replaced by each showMergedTree call.
	 */
	DefaultMutableTreeNode mRootNode = null;
	/**
	 * Both toggles start from MainFrame defaults and are changed by the popup menu.
	 */
	boolean mTopDownView = MainFrame.mRootPathDefaultTopDownView;
	boolean mOptimizePathDisplay = MainFrame.mRootPathDefaultOptimizeDisplayPath;
	
	ArrayList<String> objectIdList = null;
	MainFrame mMainFrame = null;
	
	/**
	 * Maps a node address to the set of object ids whose chains pass through it. updateIdSetMap
	 * fills it, and optimizeChainData and Node labels read it.
	 */
	HashMap<String,HashSet<String>> mIdSetMap = new HashMap<String,HashSet<String>>();
	boolean mMultiObject = false;
	
	/**
	 * A raw chain entry may end in "(->field)", naming the field that leads to the next entry
	 * toward the object. The array tag begins with this tag, so array entries match it too.
	 */
	public static String REF_VARIABLE_TAG = "(->";
	public static String REF_VARIABLE_ARRAY_TAG = "(->[";
	public static String REF_COUNT_TAG = "(::";
	
	public JRootPathFrameHandler(ArrayList<String> objectIdList,MainFrame frame) {
		this.objectIdList = objectIdList;
		mMainFrame = frame;		
	}
	
	@Override
	public void expandNodeWhenNeed(DefaultMutableTreeNode node, JTree mTree) {
	}

	@Override
	public void onTreeDataInit(JTree mTree) {
		// The tree stays disabled while the blocking requests run off the event thread.
		mTree.setEnabled(false);
		MainFrame.mTaskExecutor.execute(new Runnable() {
			public void run() {
				treeDataInitHandler(mTree);
				mTree.setEnabled(true);
			}			
		});
	}
	
	/**
	 * Raw chains per object id. Index 0 of a chain is treated as the entry nearest the object and
	 * the last index as the root end.
	 */
	HashMap<String,Vector<Vector<String>>> mRootpathDataMap = new HashMap<String,Vector<Vector<String>>>();
	
	void treeDataInitHandler(final JTree mTree) {
		// Placeholder root whose label shows progress, e.g. the second of five ids gives
		// "waitting...2/5".
		final DefaultMutableTreeNode waitNode = new DefaultMutableTreeNode("waitting...");
		mTree.setModel(new DefaultTreeModel(waitNode));
		mTree.setRootVisible(true);
		
		// Chains are refetched on every load. An id whose request returns null gets no chains, so
		// it is shown alone.
		mRootpathDataMap.clear();
		
		int index = 0;
		for(final String objectId : this.objectIdList) {		
			HashMap<String,Object> paras = new HashMap<String,Object>();
			paras.put("instance", objectId);
			
			index ++;
			waitNode.setUserObject("waitting..." + String.valueOf(index) + "/" + String.valueOf(objectIdList.size()));
			// Pushes the changed label to the view on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					mTree.updateUI();					
				}
			});
			
			paras.put("includeWeak", MainFrame.mRootPathWithWeakReference);
			// Blocks until the reply arrives; the result is cast to a list of chains of entry
			// strings.
			Vector<Vector<String>> chainList = (Vector<Vector<String>>)mMainFrame.syncIpc(mMainFrame.mClientId, "rootPath", paras, -1L);
			if (chainList == null)
				chainList = new Vector<Vector<String>>();
			mRootpathDataMap.put(objectId, chainList);			
		}
		
		mMainFrame.mainPanel.showStatusText("");
		// Must run after every id's chains are stored, because the counts cover all ids.
		updateIdSetMap();
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				showMergedTree(mTree);					
			}
		});
	}
	
	/**
	 * Returns a trimmed copy for the optimized top-down view and leaves mRootpathDataMap
	 * unchanged. Each chain is cut after the first entry shared by the largest number of ids, so
	 * paths stop where most objects meet.
	 */
	HashMap<String,Vector<Vector<String>>> optimizeChainData() {
		HashMap<String,Vector<Vector<String>>> ret = new HashMap<String,Vector<Vector<String>>>();
		for(String objId : this.mRootpathDataMap.keySet()) {
			Vector<Vector<String>> objChainList = new Vector<Vector<String>>();
			ret.put(objId, objChainList);
			for(Vector<String> list : mRootpathDataMap.get(objId)) {
				Vector<String> listCheck = new Vector<String>();
				objChainList.add(listCheck);	
				int maxCount = 1;
				HashMap<String,Integer> itemCountMap = new HashMap<String,Integer>();
				for(String item: list) {						
					// count is the number of distinct ids whose chains pass through this entry's
					// address, or 0 if none do.
					HashSet<String> idSet = mIdSetMap.get(MainFrame.mInstance.getIdAddress(item));
					int count = (idSet == null) ? 0 : idSet.size();
					itemCountMap.put(item, count);
					if (count > maxCount)
						maxCount = count;
				}
				
				// maxCount starts at 1, so a chain with no entry shared by two ids is kept whole.
				if (maxCount <= 1) {
					listCheck.addAll(list);	
					continue;
				}
				
				int pos = 0;
				// If the most-shared entry comes first, one more entry is kept so the chain is not
				// cut to a single node. Otherwise the loop stops at the first entry with the top
				// count, which always exists because maxCount came from one of the entries.
				if (list.size() > 0 && itemCountMap.get(list.get(0)) == maxCount) {
					if (list.size() > 1)
						pos = 1;
				}
				else {
					for(pos = 1;pos < list.size(); pos++) {
						if (itemCountMap.get(list.get(pos)) == maxCount)
							break;
					}
				}
				
				// subList end is exclusive, so pos is kept. Counts [1,1,3,2] give pos 2 and three
				// entries, and [3,1,2] give pos 1 and two entries.
				listCheck.addAll(list.subList(0, pos + 1));				
			}
		}
		
		return ret;
	}
	
	/**
	 * Creates the address's set on first use; adding an id twice has no effect.
	 */
	private void updateIdSet(String address,String id) {
		HashSet<String> idSet = mIdSetMap.get(address);
		if (idSet == null) {
			idSet = new HashSet<String>();
			mIdSetMap.put(address, idSet);			
		}
		idSet.add(id);
	}
	
	/**
	 * Rebuilt from scratch, so it reflects only the chains of the current load.
	 */
	void updateIdSetMap() {
		mIdSetMap.clear();
		for(String objectId : this.objectIdList) {
			Vector<Vector<String>> chainLists = mRootpathDataMap.get(objectId);
			for(Vector<String> chain : chainLists) {
				for(String node : chain) {
					String address =  MainFrame.mInstance.getIdAddress(node);
					updateIdSet(address,objectId);					
				}
			}
		}
	}
	
	/**
	 * Steps to the first child down to the leaf. The result holds every node of the chain, the
	 * leaf first and the start node last.
	 */
	Vector<Node> getNodeListOfSingleChain(DefaultMutableTreeNode node) {
		Vector<Node> ret = new Vector<Node>();
		ret.insertElementAt((Node)node.getUserObject(),0);
		while(node.getChildCount() > 0) {
			node = (DefaultMutableTreeNode)node.getFirstChild();
			ret.insertElementAt((Node)node.getUserObject(),0);
		}
		
		return ret;
	}
	
	/**
	 * Merges into one label the variable names that several merged chains use at the same depth.
	 * Names come from the text before "=", are split on commas and keep their first-seen order
	 * without duplicates.
	 */
	void updateTreeNodeVariableName(Node node,Vector<Node> nodeList) {
		HashSet<String> varSet = new HashSet<String>();
		Vector<String> varList = new Vector<String>();
		
		for(Node nodeListItem : nodeList) {
			if (nodeListItem.nodeName.contains("=")) {
				String varName = nodeListItem.nodeName.substring(0, nodeListItem.nodeName.indexOf("="));
				for(String item : varName.split(",")) {
					if (!varSet.contains(item)) {
						varList.add(item);
						varSet.add(item);
					}
				}
			}	
		}
		
		if (varList.size() > 0) {
			// node's own entry is part of nodeList, so a single distinct name with "=" already
			// present needs no change.
			if (varList.size() == 1 && node.nodeName.contains("=")) {				
				return;
			}
						
			StringBuilder varStringBuilder = new StringBuilder();
			for(String varName : varList) {
				if (varStringBuilder.length() > 0)
					varStringBuilder.append(",");
				varStringBuilder.append(varName);
			}

			// E.g. entries "x=Foo" and "y=Foo" turn node "x=Foo" into "x,y=Foo", and a node
			// without "=" gets the names put in front.
			if (node.nodeName.contains("="))
				node.nodeName = (varStringBuilder.toString() + node.nodeName.substring(node.nodeName.indexOf("=")));
			else
				node.nodeName = (varStringBuilder.toString() + "=" + node.nodeName);				
		}
	}
	
	/**
	 * Rebuilds currentNode's children. Children that are single chains, with no branch below them,
	 * and whose leaf and its parent have the same addresses are collapsed into one entry, and the
	 * other children are re-added in their original order.
	 */
	void mergeSingleChain(DefaultMutableTreeNode currentNode) {		
		// Children are copied first because removeAllChildren detaches them; they are re-added
		// below only if kept.
		ArrayList<DefaultMutableTreeNode> nodeList = new ArrayList<DefaultMutableTreeNode>();
		for(int i = 0; i < currentNode.getChildCount(); i++) {
			nodeList.add((DefaultMutableTreeNode)currentNode.getChildAt(i));
		}
		
		currentNode.removeAllChildren();
		
		HashMap<String,Vector<DefaultMutableTreeNode>> needMergeMap = new HashMap<String,Vector<DefaultMutableTreeNode>>();
		HashSet<DefaultMutableTreeNode> needMergeSet = new HashSet<DefaultMutableTreeNode>();
		
		for(DefaultMutableTreeNode node : nodeList) {
			DefaultMutableTreeNode check = node;
			// level counts steps down from the child, so a child that is itself a leaf is never
			// merged.
			int level = 0;
			boolean singleChain = true;
			while(check.getChildCount() > 0) {
				level++;
				if (check.getChildCount() > 1) {
					singleChain = false;
					break;
				}
				check = (DefaultMutableTreeNode)check.getFirstChild();
			}
			
			if ((level > 0) && singleChain) {
				// Group key: address of the leaf's parent, a dot, and the address of the leaf, so
				// chains ending in the same referrer and object group together.
				String key = MainFrame.mInstance.getIdAddress(((Node)((DefaultMutableTreeNode)check.getParent()).getUserObject()).nodeName) + "." + MainFrame.mInstance.getIdAddress(((Node)check.getUserObject()).nodeName);
				if (needMergeMap.containsKey(key)) {										
					needMergeMap.get(key).add(node);				
				}
				else {
					Vector<DefaultMutableTreeNode> nodeChain = new Vector<DefaultMutableTreeNode>();
					nodeChain.add(node);
					needMergeMap.put(key, nodeChain);	
				}
				needMergeSet.add(node);
			}			
		}
		
		// Second pass keeps the original order: each group is emitted where its first member
		// stood.
		for(DefaultMutableTreeNode node : nodeList) {
			if (needMergeSet.contains(node)) {
				DefaultMutableTreeNode lastTreeNode = node;
				// getFirstLeaf returns a leaf, so this loop runs at most once.
				while(lastTreeNode.getChildCount() > 0)
					lastTreeNode = (DefaultMutableTreeNode)lastTreeNode.getFirstLeaf();
				
				String key = MainFrame.mInstance.getIdAddress(((Node)((DefaultMutableTreeNode)lastTreeNode.getParent()).getUserObject()).nodeName) + "." + MainFrame.mInstance.getIdAddress(((Node)lastTreeNode.getUserObject()).nodeName);
				Vector<DefaultMutableTreeNode> nodeVector = needMergeMap.get(key);
				// Only the first member of a group finds the key, because the key is removed
				// below; later members of that group are not re-added.
				if (nodeVector != null) {
					Vector<Vector<Node>> nodeVectorList = new Vector<Vector<Node>>();
					for(DefaultMutableTreeNode nodeVectorItem : nodeVector)
						nodeVectorList.add(getNodeListOfSingleChain(nodeVectorItem));
					
					// The group's first member is this node, so firstNodeList holds this chain's
					// nodes, leaf first.
					Vector<Node> firstNodeList = nodeVectorList.get(0); 
					nodeVectorList.removeElementAt(0);
					
					if (nodeVectorList.size() == 0) {
						currentNode.add(node);
					}
					else {
						// Positions 0 and 1, the leaf and its parent, already match through the
						// key, so the comparison starts at 2 and stops at the first depth where
						// any member differs or ends.
						int index = 2;
						for(index = 2;index < firstNodeList.size(); index ++) {
							String nodeAddress = MainFrame.mInstance.getIdAddress(firstNodeList.get(index).nodeName);
							boolean bMatch = true;
							for(Vector<Node> checkNodeList : nodeVectorList) {
								if((checkNodeList.size() <= index) || (!nodeAddress.equals(MainFrame.mInstance.getIdAddress(checkNodeList.get(index).nodeName)))) {
									bMatch = false;
									break;
								}
							}
							if (!bMatch)
								break;
						}
						
						// E.g. chains that match at depths 0 to 2 and differ at 3 leave index at
						// 3, then 2, so the climb below goes two parents up from the leaf.
						index --;
						DefaultMutableTreeNode treeNode = lastTreeNode;
						while(index > 0) {
							index --;
							treeNode = (DefaultMutableTreeNode)treeNode.getParent();						
						}
						
						Node nodeToAdd = (Node)treeNode.getUserObject();					
						// The referencing variable came from a parent that is dropped, so the
						// prefix is removed.
						if (nodeToAdd.nodeName.contains("="))
							nodeToAdd.nodeName = nodeToAdd.nodeName.substring(nodeToAdd.nodeName.indexOf("=") + 1);
						
						// add moves treeNode out of its old parent, so the part of the chain above
						// it is dropped.
						currentNode.add(treeNode);
						
						// Walks from the leaf up to treeNode, merging at each depth the variable
						// names that every member uses there.
						index = 0;
						while(lastTreeNode != treeNode) {
							Vector<Node> nodeListOfIndex = new Vector<Node>();
							nodeListOfIndex.add(firstNodeList.get(index));
							for(Vector<Node> checkNodeList : nodeVectorList)
								nodeListOfIndex.add(checkNodeList.get(index));						
							updateTreeNodeVariableName((Node)lastTreeNode.getUserObject(),nodeListOfIndex);						
							lastTreeNode = (DefaultMutableTreeNode)lastTreeNode.getParent();
							index ++;						
						}
					}
					
					needMergeMap.remove(key);
				}				
			}
			else {
				currentNode.add(node);
			}
		}
	}
	
	/**
	 * Rebuilds the tree from the stored chains; menu toggles also call it directly on the event
	 * thread.
	 */
	void showMergedTree(final JTree mTree) {		
		if (mTopDownView)
			mRootNode = new DefaultMutableTreeNode(new Node(this.objectIdList.get(0)));
		else {
			if (this.objectIdList.size() > 1)
				mRootNode = new DefaultMutableTreeNode(new Node(this.objectIdList.get(0) + "..."));
			else
				mRootNode = new DefaultMutableTreeNode(new Node(this.objectIdList.get(0)));
		}
		
		this.mMultiObject = (objectIdList.size() > 1);
		DefaultTreeModel defaultTreeModel = new DefaultTreeModel(mRootNode); 
		
		HashMap<String,Vector<Vector<String>>> dataMap;
		// Trimming applies only when both the top-down view and path optimization are on.
		if (this.mTopDownView && this.mOptimizePathDisplay)
			dataMap = optimizeChainData();
		else
			dataMap = mRootpathDataMap;
		
		for(String objectId : this.objectIdList) {
			Vector<Vector<String>> chainLists = dataMap.get(objectId);		
			if (chainLists.size() == 0) {
				Vector<String> chain = new Vector<String>();
				chain.add(objectId);
				chainLists.add(chain);
			}
			
			for(Vector<String> chain : chainLists) {
				DefaultMutableTreeNode currentNode = mRootNode;
				Vector<String> chainCheck = null;
				// Top-down reverses the chain and moves each field name onto the next node. E.g.
				// ["B(->f)","R(->g)"] for object O becomes R, g=B, f=O.
				if (this.mTopDownView) {
					if (chain.size() <= 0)
						continue;
					
					chainCheck = new Vector<String>();
					String refVariable = null;
					for(int pos=chain.size()-1; pos >= 0; pos --) {
						String nodeName = chain.get(pos);
						String currentRefVariable = null;
						if (nodeName.contains(REF_VARIABLE_TAG)) {
							// For an array entry the extracted name is like "[3]", since the plain
							// tag matches first.
							currentRefVariable = nodeName.substring(nodeName.indexOf(REF_VARIABLE_TAG) + REF_VARIABLE_TAG.length());						
							if (currentRefVariable.contains(")"))
								currentRefVariable = currentRefVariable.substring(0,currentRefVariable.lastIndexOf(")"));
							nodeName = nodeName.substring(0, nodeName.indexOf(REF_VARIABLE_TAG));							
						}
						
						if (refVariable != null)
							chainCheck.add(refVariable + "=" + nodeName);
						else
							chainCheck.add(nodeName);
						
						refVariable = currentRefVariable;
					}
					
					if (refVariable != null)
						chainCheck.add(refVariable + "=" + objectId);
					else
						chainCheck.add(objectId);
				}
				else {
					chainCheck = chain;
				}
				
				// Follows existing children where labels match and creates the rest, so chains
				// with a common start share nodes. Node.equals ignores an array suffix, so entries
				// differing only in index share one node.
				for(String node : chainCheck) {
					boolean nodeFind = false;
					for(int i = 0; i < currentNode.getChildCount(); i++) {
						Node checkNode = (Node)(((DefaultMutableTreeNode)currentNode.getChildAt(i)).getUserObject());
						if (checkNode.equals(node)) {	
							currentNode = (DefaultMutableTreeNode)currentNode.getChildAt(i);
							// Adds the new index to the shared node's index set.
							if (node.contains(REF_VARIABLE_ARRAY_TAG))
								checkNode.updateArrayIndex(node);
							nodeFind = true;
							break;
						}
					}
					
					if (!nodeFind) {
						DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(new Node(node));
						currentNode.add(treeNode);				
						currentNode = treeNode;
					}					
				}						
			}
		}
		
		// Merging runs on the finished tree, after every id's chains are added.
		if (this.mTopDownView && this.mOptimizePathDisplay)
			mergeSingleChain(mRootNode);
			
		if (MainFrame.mRootPathSortItems)
			sortTreeNode(mRootNode);
		
		// The model and title are set on the event thread. The root is hidden in top-down view,
		// where it only holds the chain starts.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mTree.setModel(defaultTreeModel);
				mTree.setRootVisible(!mTopDownView);
				mTree.updateUI();
				
				// Removes any earlier prefix up to the first ":" before adding the current one.
				String title = mTreeViewFrame.getTitle();					
				if (title.contains(":"))
					title = title.substring(title.indexOf(":")+1);
				
				if (mTopDownView)					
					title = (MainFrame.bEnglish ? "Root Path(TopDown):" : "Root路径(从上而下):") + title;					
				else
					title = (MainFrame.bEnglish ? "Root Path:" : "Root路径:") + title;
				mTreeViewFrame.setTitle(title);
			}
		});
	}
	
	/**
	 * Sorts the children of every node by label, visiting the tree with an explicit list of
	 * pending nodes in place of recursion.
	 */
	void sortTreeNode(DefaultMutableTreeNode currentNode) {
		LinkedList<DefaultMutableTreeNode> tasks = new LinkedList<DefaultMutableTreeNode>();
		tasks.add(currentNode);
		while (tasks.size() > 0) {
			currentNode =tasks.getFirst();
			tasks.removeFirst();
			if (currentNode.getChildCount() > 1) {				
				Comparator comparator = new Comparator<DefaultMutableTreeNode>() {
					@Override
					public int compare(DefaultMutableTreeNode o1, DefaultMutableTreeNode o2) {												
						// Labels include the array indices and the "(::N)" count, so these affect
						// the order.
						return o1.toString().compareTo(o2.toString());
					}					
				};
				
				ArrayList<DefaultMutableTreeNode> nodeList = new ArrayList<DefaultMutableTreeNode>();
				for(int i = 0; i < currentNode.getChildCount(); i++)
					nodeList.add((DefaultMutableTreeNode)currentNode.getChildAt(i));
				
				nodeList.sort(comparator);
				
				currentNode.removeAllChildren();
				for(DefaultMutableTreeNode node : nodeList)
					currentNode.add(node);
			}
			if (currentNode.getChildCount() > 0) {
				for(int i = 0; i < currentNode.getChildCount(); i++) {					
					tasks.add(0,(DefaultMutableTreeNode)currentNode.getChildAt(i));					
				}
			}
		}
	}
	
	/**
	 * Expands parent and, while level is above 1, its descendants down to level-1 further steps;
	 * level 1 expands only parent.
	 */
	void expandNode(TreePath parent,JTree mTree,int level) {
		TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() > 0 && level > 1) {
            for (Enumeration<?> e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandNode(path,mTree,level - 1);
            }
        }
        
        mTree.expandPath(parent);
	}
	
	public JTreeViewFrame mTreeViewFrame = null;
	
	/**
	 * Plain string order, so array index "10" sorts before "2".
	 */
	static Comparator mNodeComparator = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}		
	};
	
	/**
	 * Tree user object holding the display name with any array suffix removed. Array indices seen
	 * for the same name are kept as a set.
	 */
	public class Node {
		String nodeName;
		HashSet<String> arrayIndexInfo = null;
		/**
		 * Computed from the full constructor argument, array suffix included.
		 */
		String mAddress = null;
		
		/**
		 * Drops the closing "])" so the set holds only the index text.
		 */
		private void setArrayIndex(String strIndex) {
			if (strIndex.endsWith("])"))
				strIndex = strIndex.substring(0,strIndex.length() - 2);
			
			if (arrayIndexInfo == null)
				arrayIndexInfo = new HashSet<String>();
			
			arrayIndexInfo.add(strIndex);			
		}
		
		/**
		 * Shows at most five sorted indices, e.g. {0..5} gives "(->[0,1,2,3,4])...".
		 */
		private String getArrayIndex() {
			if (arrayIndexInfo == null)
				return "";
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(REF_VARIABLE_ARRAY_TAG);
			
			// arrayIndexInfo is non-null only after an add, so the list here is never empty.
			List<String> list = Arrays.asList(arrayIndexInfo.toArray(new String[1]));
			list.sort(mNodeComparator);
			
			int index = 0;
			for(String item : list) {				
				// A comma goes before every index but the first.
				if (stringBuilder.length() > REF_VARIABLE_ARRAY_TAG.length())
					stringBuilder.append(",");
				
				stringBuilder.append(item);
				index += 1;
				
				if (index >= 5)
					break;
			}
			
			stringBuilder.append("])");
			if (index < arrayIndexInfo.size())
				stringBuilder.append("...");
			
			return stringBuilder.toString();
		}
		
		public Node(String nodeName) {
			this.nodeName = nodeName;
			if (nodeName.contains(REF_VARIABLE_ARRAY_TAG)) {
				setArrayIndex(nodeName.substring(nodeName.indexOf(REF_VARIABLE_ARRAY_TAG) + REF_VARIABLE_ARRAY_TAG.length()));
				this.nodeName =  nodeName.substring(0, nodeName.indexOf(REF_VARIABLE_ARRAY_TAG));
			}			
			mAddress = MainFrame.mInstance.getIdAddress(nodeName);						
		}
		
		/**
		 * Only entries carrying the array tag add an index; others leave the set unchanged.
		 */
		public void updateArrayIndex(String nodeName) {
			if (nodeName.contains(REF_VARIABLE_ARRAY_TAG))
				setArrayIndex(nodeName.substring(nodeName.indexOf(REF_VARIABLE_ARRAY_TAG) + REF_VARIABLE_ARRAY_TAG.length()));			
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Node)
				return ((Node)obj).nodeName.equals(this.nodeName);
			else {
				String check = obj.toString();
				if (check.contains(REF_VARIABLE_ARRAY_TAG))
					check = check.substring(0, check.indexOf(REF_VARIABLE_ARRAY_TAG));
				return check.equals(this.nodeName);
			}
		}
		
		@Override
		public String toString() {
			// Adds "  (::N)" when N ids have chains through this node's address.
			HashSet<String> idSet = mIdSetMap.get(mAddress);
			if (idSet == null || idSet.size() < 1)
				return this.nodeName + getArrayIndex();
			else
				return this.nodeName + getArrayIndex() + "  " + REF_COUNT_TAG + String.valueOf(idSet.size()) + ")";
		}
		
		public HashSet<String> getIdSet() {
			return mIdSetMap.get(this.mAddress);
		}
	}

	@Override
	public void onConfigureMenu(final JTree mTree,JPopupMenu popupMenu) {
		popupMenu.addSeparator();		
		final JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem(MainFrame.bEnglish ? "Top Down View" : "从上而下视图");		
		checkBoxMenuItem.setSelected(mTopDownView);
		checkBoxMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				mTopDownView = checkBoxMenuItem.isSelected();
				showMergedTree(mTree);				
			}			
		});
		popupMenu.add(checkBoxMenuItem);	
		
		final JCheckBoxMenuItem checkBoxOptimizePath = new JCheckBoxMenuItem(MainFrame.bEnglish ? "Optimize Display Path" : "优化显示路径");		
		checkBoxOptimizePath.setSelected(mOptimizePathDisplay);
		checkBoxOptimizePath.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				mOptimizePathDisplay = checkBoxOptimizePath.isSelected();
				showMergedTree(mTree);				
			}			
		});
		// Optimization applies only to the top-down view, so its item is enabled only when that
		// view is on as the menu is built.
		checkBoxOptimizePath.setEnabled(mTopDownView);
		popupMenu.add(checkBoxOptimizePath);	
	}

	@Override
	public void onSetTreeViewFrame(JTreeViewFrame frame) {		
		this.mTreeViewFrame = frame;
	}	
}
