/*
 * A generic tree node holding a value, a parent link and a child list that is created only when a
 * child is added. Adding or inserting a child also sets that child's parent, and the read methods
 * treat a missing child list as empty.
 */
package tw.com.ralvotra.renberio;

import java.util.ArrayList;

/**
 * TreeNode Class
 */
public class SyTreeNode<T> {

	T mData;
	SyTreeNode<T> mParent;
	ArrayList<SyTreeNode<T>> mChildren;

	public SyTreeNode(T data) {
		mData = data;
	}

	void addChild(SyTreeNode<T> child) {
		if (null == mChildren) {
			mChildren = new ArrayList<SyTreeNode<T>>();
		}
		mChildren.add(child);
		child.setParent(this);
	}

	final ArrayList<SyTreeNode<T>> getChildren() {
		ArrayList<SyTreeNode<T>> children = mChildren;

		// The empty list returned here is new and is not stored, so adding to it leaves the node
		// unchanged.
		if (null == children) {
			children = new ArrayList<SyTreeNode<T>>();
		}

		return children;
	}

	T getData() {
		return mData;
	}

	int getNumberOfChildren() {
		int number = 0;

		if (null != mChildren) {
			number = mChildren.size();
		}

		return number;
	}

	final SyTreeNode<T> getParent() {
		return mParent;
	}

	void insertChildAt(int index, SyTreeNode<T> child) {
		// Inserting at the current child count appends through addChild, which also creates the
		// list. Any other index goes straight into the existing list.
		if (index == getNumberOfChildren()) {
			// it is just like addChild method
			this.addChild(child);
		} else {
			mChildren.add(index, child);
		}
		child.setParent(this);
	}

	void removeChildAt(int index) {
		mChildren.remove(index);
	}

	void setChildren(ArrayList<SyTreeNode<T>> children) {
		mChildren = children;
	}

	final void setData(T data) {
		mData = data;
	}

	void setParent(SyTreeNode<T> parent) {
		mParent = parent;
	}
}
