package com.ibm.team.repository.provision.internal.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Interface used to hide the JSON implementation in use. This interface can be
 * implemented differently depending on which implementation is being used.
 */
public interface JSONObject 
{
	public Object put(Object key, Object value);
	
	/**
	 * To serialize this <code>JSONObject</code> to Writer.
	 * 
	 * @param out
	 *            the Writer.
	 * @throws IOException
	 */
	public void serialize(Writer out) throws IOException;
	
	/**
	 * To serialize this <code>JSONObject</code> to Writer with specified
	 * indentation.
	 * 
	 * @param out
	 *            the Writer.
	 * @param indent
	 * 	          whether output to out with indent.
	 * @throws IOException
	 */
	public void serialize(Writer out, boolean indent) throws IOException; 
}
