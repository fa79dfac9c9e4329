/*
 * Carries one reader definition: the class to instantiate, its file extension, a content type, and
 * a property set that starts empty and is filled through getProperties. Only the constructor sets
 * the name and the class.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

/**
 * The MediaReaderItem class stores MediaReader properties. It is fully compatible with the
 * {@link com.lanteza.wms.application.WMSProperties} class and is used to instantiate and configure
 * MediaReaders.
 *
 * @see IMediaReader
 * @see com.lanteza.wms.application.WMSProperties
 */
public class MediaReaderItem
{
	private String 	 		name 			= null;
	private String 	 		description 	= "";
	private String 	 		baseClass 	 	= null;
	private String			fileExtension 	= null;
	/**
	 * Starts at 1 until setContentType changes it.
	 */
	private int				contentType 	= 1;
	private WMSProperties	properties		= new WMSProperties();

	/**
	 * Constructor
	 */
	public MediaReaderItem(String name, String baseClass)
	{
		super();
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass; 
	}

	public WMSProperties getProperties()
	{
		// Returns the live object, not a copy, so callers that fill it change this item.
		return properties;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append("MediaReaderItem[name:" + name + " description:" + description + " class:" + baseClass + " fileExtension:" + fileExtension + " contentType:" + contentType + " properties:");
		// Lists keys in the property set's own iteration order, each followed by its value.
		Iterator<String> itr = ((Set<String>)properties.keySet()).iterator();
		while(itr.hasNext())
		{
			String key = itr.next();
			str.append(" " + key + "=" + properties.get(key));
		}
		str.append("]");
		return str.toString();
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
