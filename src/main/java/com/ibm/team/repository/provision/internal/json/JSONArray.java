package com.ibm.team.repository.provision.internal.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

/**
 * Interface used to hide the JSON implementation in use. This interface can be
 * implemented differently depending on which implementation is being used.
 */
public interface JSONArray 
{  
	public void add(int index, Object element);
	
	public boolean add(Object o);
	
	public boolean addAll(Collection c);
	
	public boolean addAll(int index, Collection c);
	
	public Object set(int index, Object element);
	
	/**
	 * Serialize this <code>JSONArray</code> to Writer.
	 * 
	 * @param out
	 *            the Writer.
	 * @throws IOException
	 */
	public void serialize(Writer out) throws IOException;

	/**
	 * Serialize this <code>JSONArray</code> to Writer as specified indentation
	 * format.
	 * 
	 * @param out
	 *            the Writer.
	 * @param indent
	 * 	          if set to true, serialize "out" output with indent.
	 * @throws IOException
	 */
	public void serialize(Writer out, boolean indent) throws IOException;

}
