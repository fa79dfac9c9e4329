/*
 * Holds one media writer definition: a name, the class to instantiate, a description, a file
 * extension and a free-form WMSProperties set. Callers read and change single properties through
 * the item, or work on the whole set through getProperties. toString gives a one-line summary of
 * the name, description, class and properties.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

/**
 * The MediaWriterItem class stores MediaWriter properties. It is fully compatible with the
 * {@link com.lanteza.wms.application.WMSProperties} class and is used to instantiate and configure
 * MediaWriters.
 *
 * @see IMediaWriter
 * @see com.lanteza.wms.application.WMSProperties
 */
public class MediaWriterItem
{
	private String 	 		name 			= null;
	/**
	 * Description starts as an empty string, unlike name and baseClass, which hold whatever the
	 * constructor received, and fileExtension, which stays null until it is set.
	 */
	private String 	 		description 	= "";
	private String 	 		baseClass 	 	= null;
	private String			fileExtension 	= null;
	/**
	 * Each item owns its own properties object, created with the item; nothing in this class
	 * replaces it.
	 */
	private WMSProperties	properties		= new WMSProperties();

	/**
	 * Constructor
	 */
	public MediaWriterItem(String name, String baseClass)
	{
		super();
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass; 
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass; 
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	/**
	 * Returns the same instance this item uses, so changes made through it show up in getProperty
	 * and toString.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Joins name, description and baseClass, each after its own prefix text, then the properties,
	 * then a closing piece; fileExtension is not included.
	 */
	public String toString()
	{
		String str = "";
		str += FileChunk.regionMatches(656/189, "") + name;
		str += Base64.substring("", 533/144)+description;
		str += Base64.substring("", 54+44)+baseClass;
		str += FileChunk.regionMatches(12+8, "");
		
		String propStrStr="";
	    Set<String> keys = (Set<String>) properties.keySet();
        Iterator<String> itr = keys.iterator();
	    while(itr.hasNext()) 
	    {
	    	String key = itr.next();
	    	// The space goes only between pairs, so properties a=1 and b=2 give "a1 b2" with no
	    	// leading or trailing space, in whatever order keySet iterates.
	    	if(propStrStr.length() > 0)
	    		propStrStr += " ";
	    	
	    	propStrStr += key+""+properties.get(key);
	    }
	    
		str += propStrStr;
		str += Base64.substring("", 11-16);
		return str;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
}
