/*
 * Holds a book's item tree, built from the serialized item list at a given position, and serves
 * images from it by ID. load rebuilds the tree with buildTree and remembers the file name. getData
 * finds the image folder ("NDIMG", else "NDPIC") among the root's children and caches it in
 * mImgRoot. It then reads one leaf's bytes, decrypts them and converts DIB data to BMP, or it
 * counts the folder's leaves. Subclasses supply getT, whose result the code casts to SyItem.
 */
package tw.com.ralvotra.renberio;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;

public abstract class SyBook<T> extends RenberioData {


	private String mBookFileName;	
	private SyTreeNode<T> mRoot;
	SyTreeNode<T> mImgRoot;

	/**
	 * Written as length minus position so that no sum of position and size is formed. For example,
	 * position 100 and size 50 in a 120-byte file fail because 50 > 20.
	 */
	private boolean fitsInFile(SyItem item,SyInputStream is) throws IOException
	{
		return item.mSize >= 0 && item.mPosition >= 0
				&& item.mSize <= is.length() - item.mPosition;
	}

	/**
	 * Returns null when the item is null, already carries mLeafData, does not fit in the file, or
	 * the read fails. The caller's stream stays open with its position moved.
	 */
	final byte [] getLeafData(SyItem item,SyInputStream is)
	{
		byte [] leafData = null;

		if(item != null && item.mLeafData == null)
		{
			try {
				if(fitsInFile(item, is))
				{
					leafData = new byte[item.mSize]; 
					is.seek(item.mPosition);
					is.read(leafData);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return leafData;
	}
	
	/**
	 * Works like the stream variant but opens mBookFileName itself and closes it in finally, so
	 * load must have set the name first.
	 */
	final byte [] getLeafData(SyItem item)
	{
		byte [] leafData = null;

		if(item != null && item.mLeafData == null)
		{
			try {
				SyInputStream is = new SyInputStream(mBookFileName);
				try {
				if(fitsInFile(item, is))
				{
					leafData = new byte[item.mSize]; 
					is.seek(item.mPosition);
					is.read(leafData);
				}
				} finally {
				is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return leafData;
	}

	  final public SyTreeNode<T> findNode(String szID,int nFindType)
      {
          return findNode(mRoot,szID,nFindType);
      }
      
      /**
       * Searches only the children of root, never root itself, in child order. FIND_NODE and
       * FIND_LEAF choose which kinds are compared by ID. FIND_ALL also descends into child nodes
       * depth-first and returns the first match; without it, only direct children are checked, as
       * in the image lookups.
       */
      final public SyTreeNode<T> findNode(SyTreeNode<T> root,String szID,int nFindType)
      {
    	  
    	  if(root!=null)
    	  {
	  		for(SyTreeNode<T> element : root.getChildren())
	  		{
	  			
				SyItem t = (SyItem) element.getData();
				boolean isNode = SyItem.isNode(t);
	  			if((((nFindType & FIND_NODE) != 0) && isNode)||(((nFindType & FIND_LEAF) != 0) && !isNode))
				{
	  	  			if(t.mID.compareTo(szID)==0)
	  	  				return element;
				}
	  			if((nFindType & FIND_ALL) != 0 && isNode)
	  			{
	  				SyTreeNode<T> node = findNode(element,szID,nFindType);
	  				if(node != null)
	  					return node;
	  			}
	  		}
	  	  }
    	
    	return null;
      }
      /**
       * mItem is the node's child count. mItemCount is the countdown that checkStackAndPop
       * decrements as children finish.
       */
      private final void  pushStack(Stack<SyTreeNode<T>> stack,SyTreeNode<T> node)
      {
    	 SyItem t = (SyItem) node.getData();
    	 t.mItemCount = t.mItem;
    	 stack.push(node);
      }

  
      /**
       * A finished leaf or empty node takes one from the node on top of the stack. When that count
       * reaches zero the node is complete: it is popped and counts as one finished child of its
       * parent. An empty stack ends the cascade.
       */
      private final void  checkStackAndPop(Stack<SyTreeNode<T>> stack)
      {
    	  try
    	  {
    		 SyTreeNode<T> node = stack.peek();
    		 if(node!= null)
    		 {
	    		 SyItem t = (SyItem) node.getData();
	    		 t.mItemCount--;
	    		 if(t.mItemCount == 0)
	    		 {
	    			 stack.pop();
	    			 checkStackAndPop(stack);
	    		 }
    		 }
    	  }catch(EmptyStackException e)
    	  {
    	  }
      }
     
    public SyBook(int type)
	{
		super(type);
	}
      
	@Override
	public SyItem getData(String id,int type,SyInputStream is)
	throws RenberioException {
		// Type 1 with ID "ARTICLE" is refused with an exception. In this variant every type other
		// than 2 yields null.
		if(1 == type && id.compareTo("ARTICLE")==0)
		{
			throw new RenberioException();
		}
		SyItem item = null;
		// type 2: image lookup
		if(2 == type)
		{
			// The image folder is looked up once among the root's direct children and cached in
			// mImgRoot until the next load.
			SyTreeNode<T> hit = mImgRoot;
			if(hit == null)
			{
				
				hit = findNode(T_NODE_IMG,FIND_NODE);
				if(hit == null)
					hit = findNode(T_NODE_PIC,FIND_NODE);
				if(hit != null)
					mImgRoot = hit;
			}
			if(hit != null)
			{
				SyTreeNode<T> node = findNode(hit,id,FIND_LEAF);
				if(node != null)
				{
					SyItem leaf =  (SyItem) node.getData();
					byte [] leafData = getLeafData(leaf,is);
					// Only encoding modes 1 and 2 are decrypted, in place, in the freshly read
					// array.
					if (leafData != null && this.mEncMode > 0 && this.mEncMode < 3) {
						SyDecrypt.decrypt(this.mEncMode, leafData);
					}
					byte [] data = leafData;
					// DIB leaves are converted to BMP. If encoding throws, the raw bytes are
					// passed to the SyItem constructor with 10 instead.
					if(SyItem.isDIB(leaf))
					{
						try {
							data = BMPGenerator.encodeBMP(leafData);
						} catch (IOException e) {
							e.printStackTrace();
						}
						item = new SyItem(data,10);		
					}
					else
						item = new SyItem(data,leaf);		
				}
			}	
		}
		return item;
	}

	/**
	 * Handles types 1 and 2 as the stream variant does but reads leaf bytes through mBookFileName,
	 * and adds type 3.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SyItem getData(String id, int type) throws RenberioException
	{
		if(1 == type && id.compareTo("ARTICLE")==0)
		{
			throw new RenberioException();
		}
		
		SyItem item = null;
		
		// type 2: image lookup
		if(type == 2)
		{
			SyTreeNode<T> hit = mImgRoot;
			if(hit == null)
			{
				hit = findNode(T_NODE_IMG,FIND_NODE);
				if(hit == null)
					hit = findNode(T_NODE_PIC,FIND_NODE);
				if(hit != null)
					mImgRoot = hit;
			}
			if(hit != null)
			{
				SyTreeNode<T> node = findNode(hit,id,FIND_LEAF);
				if(node != null)
				{
					SyItem leaf =  (SyItem) node.getData(); 
					byte [] leafData = getLeafData(leaf);
					if (leafData != null && this.mEncMode > 0 && this.mEncMode < 3) {
						SyDecrypt.decrypt(this.mEncMode, leafData);
					}
					byte [] data = leafData;
					if(SyItem.isDIB(leaf))
					{
						try {
							data = BMPGenerator.encodeBMP(leafData);
						} catch (IOException e) {
							e.printStackTrace();
						}
						item = new SyItem(data,10);
					}
					else
						item = new SyItem(data,leaf);
				}
			}	
		}else
		// type 3: number of image leaves
		if(3 == type)
		{
			// Counts only the direct non-node children of the image folder; with no folder the
			// count is 0.
			int count = 0;
			SyTreeNode<T> hit = mImgRoot;
			if(hit == null)
			{
				hit = findNode(T_NODE_IMG,FIND_NODE);
				if(hit == null)
					hit = findNode(T_NODE_PIC,FIND_NODE);
				if(hit != null)
					mImgRoot = hit;
			}
			if(hit != null)
			{	
				for(SyTreeNode<T> element : hit.getChildren())
				{
					if(!SyItem.isNode((SyItem) element.getData()))
						count++;
				}
				item = new SyItem(count);
			}
			else
				item = new SyItem(0);
		}
	
		return item;
	}
	
	/**
	 * Items arrive in pre-order. The first becomes the root, each later one is attached to the
	 * node on top of the stack, and nodes stay pushed until their children have been read; a node
	 * without children is done at once, like a leaf. Returns true once readSyItem reports no more
	 * items.
	 */
	boolean buildTree(SyItemInputStream is,int nBookType)
	throws IOException
	{
	  Stack<SyTreeNode<T>> currentStack = new Stack<SyTreeNode<T>>();
	  mRoot = null;
	  
	  while(true)
	  {
		  // A fresh item on each pass, filled by readSyItem; T must be an SyItem for this cast.
		  T t = getT();
		  SyItem item = (SyItem) t;
		  if(!is.readSyItem( item,nBookType))
		  return true;
		  SyTreeNode<T> node = new SyTreeNode<T>(t);
		  if(mRoot == null)
			  mRoot = node;
		  else
		  {
			  SyTreeNode<T> parent = currentStack.peek();
			  if(parent != null)
				  parent.addChild(node);
			  else
				  return true;
		  }
		  // Example: a root with mItem 2 and two leaves. The root is pushed with countdown 2, the
		  // first leaf brings it to 1, and the second brings it to 0, which pops the root and ends
		  // on the empty stack.
		  if(SyItem.isNode(item) && item.mItem > 0)
		  {
			  
			  pushStack(currentStack, node);
		  }
		  else
			  checkStackAndPop(currentStack);
		  
	  }
	}

	abstract protected T getT();
    
	@Override
	public void load(String filename, long pos, int nDataType) {
		// The parent load runs first. The tree is then rebuilt from pos, and the file name and
		// cleared image cache are set only if building succeeded.
		super.load(filename, pos, nDataType);
		try {
			SyItemInputStream is = new SyItemInputStream(filename);
			is.seek(pos);
			buildTree(is,BT_HEAD_ONLY);
			is.close();
			mBookFileName = filename;
			mImgRoot = null;
			}catch (IOException e){
			e.printStackTrace();
		}
	}

	@Override
	public void load(SyInputStream is, long pos, int nDataType) {

		try {	
			SyItemInputStream sis = new SyItemInputStream(is.mFileName);
			sis.seek(pos);
			buildTree(sis,BT_HEAD_ONLY);
			sis.close();
			mBookFileName = is.mFileName;
			mImgRoot = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Build-mode flags; both load methods pass BT_HEAD_ONLY to readSyItem.
	 */
	final static int BT_HEAD_ONLY = 0x0200;
	final static int BT_DATA_INCLUDE = 0x0400;
	final static int BT_DATA_EXCLUDE = 0x0800;
	final static int BT_ALL = 0x0100;
	/**
	 * Bit flags tested with & in findNode that can be combined with |; for example FIND_LEAF |
	 * FIND_ALL = 6 finds leaves at any depth.
	 */
	final static int FIND_NODE = 0x0001;
	final static int FIND_LEAF = 0x0002;
	final static int FIND_ALL = 0x0004;
	final static String T_NODE_IMG = "NDIMG";
	final static String T_NODE_PIC = "NDPIC";
}
