/*
 * Two-value enumeration of descriptor kinds, plugin and includes, offered as shared static
 * instances built through a private constructor. Equality and hashing depend only on the integer
 * type code, so a deserialized copy still equals its static counterpart. toString maps the code to
 * an uppercase name.
 */
package com.ibm.team.repository.provision.model;

import java.io.Serializable;

/*
 * Descriptor type class
 * 
 */
public final class DescriptorType implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static final int  PLUGIN_TYPE      = 0;
  private static final String PLUGIN         = "PLUGIN"; //$NON-NLS-1$
  private static final int  INCLUDES_TYPE    = 1;
  private static final String INCLUDES       = "INCLUDES"; //$NON-NLS-1$
  
  public static final DescriptorType pluginDescriptorType    = new DescriptorType(PLUGIN_TYPE);
  public static final DescriptorType includesDescriptorType  = new DescriptorType(INCLUDES_TYPE);
  
  private int    type                = PLUGIN_TYPE;
  
  /*
   * Constructor
   */
  private DescriptorType(int type)
  {
    this.type          = type;
  }
  
/* (non-Javadoc)
 * @see java.lang.Object#hashCode()
 */
@Override
public int hashCode() {
	final int prime = 31;
	int result = 1;
	// With result starting at 1, plugin hashes to 31 and includes to 32.
	result = prime * result + type;
	return result;
}
  
/* (non-Javadoc)
 * @see java.lang.Object#equals(java.lang.Object)
 */
@Override
public boolean equals(Object obj) {
	if (this == obj)
		return true;
	if (obj == null)
		return false;
	// Comparing exact classes rather than using instanceof keeps equals symmetric.
	if (getClass() != obj.getClass())
		return false;
	DescriptorType other = (DescriptorType) obj;
	if (type != other.type)
		return false;
	return true;
}
  
  /*
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // A type code outside the two cases leaves s null, so toString returns null.
    String s = null;
    
    switch (type)
    {
      case PLUGIN_TYPE:
        s = PLUGIN;
        break;
        
      case INCLUDES_TYPE:
        s = INCLUDES;
    }
    
    return s;
  }
}
