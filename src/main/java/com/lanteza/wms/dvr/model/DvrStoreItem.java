/*
 * Holds a named item with a description, a base class string and a WMSProperties set, exposed
 * through plain getters and setters. description and baseClass start empty and properties starts
 * as a fresh WMSProperties, so only name can be null until it is set; toString passes all four to
 * String.format.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{

    private String name = null;
    private String description = "";
    private WMSProperties properties = new WMSProperties();
    private String baseClass = "";

    public DvrStoreItem(String name)
    {
        super();
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public void setProperties(WMSProperties properties)
    {
        this.properties = properties;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

    @Override
    public String toString()
    {
        // The format string comes from FileChunk.regionMatches, and its arguments fill it in the
        // order name, description, baseClass, properties.
        return String.format(FileChunk.regionMatches(21 * 33, ""), name, description, baseClass, properties);
    }

}
