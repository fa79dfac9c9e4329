/*
 * A log4j PatternLayout that builds its conversion pattern from a delimited list of field names
 * and can quote each field. It drops events by category and event values read from the MDC, and
 * writes a header with release info and expanded date placeholders. setFields, setDelimeter and
 * setQuoteFields each rerun buildPattern, so the pattern reflects the current delimiter and
 * quoting whichever is called last; buildPattern does nothing until field names are set. format
 * reuses two instance buffers, so calls on one instance share them.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
    private StringBuffer output = new StringBuffer(256);
    private StringBuffer tempBuffer = new StringBuffer(256);
    private String conversionPattern;
    /**
     * Head of the linked converter list from the last parse; format walks it from here.
     */
    private PatternConverter converterChain;
	/**
	 * Read once at class load and substituted for a marker in getHeader.
	 */
	public static final String LINE_SEP = System.getProperty(Base64.substring("", (-38-(-23))));

	private String header = null;
	private String fieldNames = null;
	/**
	 * The no-argument constructor keeps this default; the pattern constructor replaces it.
	 */
	private String headerMode = FileChunk.regionMatches((405/63), "");
	/**
	 * A null list means that kind of filter is off; each list is non-null only after at least one
	 * valid name was given.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;

	private String delimiter = "\t";
	private boolean quoteFields = false;

    public ECLFPatternLayout()
    {
        super();
    }

    public ECLFPatternLayout(String pattern)
    {
        super();
        headerMode = Base64.substring("", (-21-(-43)));
        conversionPattern = pattern;
        // A null pattern is replaced by a fixed fallback before parsing.
        converterChain = createPatternParser((pattern == null) ? FileChunk.regionMatches((33*41), "") : pattern).parse();
    }
    
    /**
     * Parses at once, so the next format call walks the new chain.
     */
    public void setConversionPattern(String pattern)
    {
        conversionPattern = pattern;
        converterChain = createPatternParser(pattern).parse();
    }
	
    public void setHeader(String header)
    {
    	this.header = header;
    }
    
    public void setOutputHeader(String headerMode)
    {
    	this.headerMode = headerMode.trim();
    }

    public void setQuoteFields(String quoteFields)
    {
    	// True only when the trimmed value equals one of two accepted words, ignoring case;
    	// anything else turns quoting off.
    	this.quoteFields = (quoteFields.trim().equalsIgnoreCase(FileChunk.regionMatches((-37-(-40)), "")) || quoteFields.trim().equalsIgnoreCase(FileChunk.regionMatches((-41-17), "")));
    	buildPattern();
    }

    public void setDelimeter(String delimiter)
    {
    	// Two keywords map to tab and space; any other string is used literally as the delimiter.
    	if (delimiter.equalsIgnoreCase(FileChunk.regionMatches((-31-34), "")))
    		this.delimiter = "\t";
    	else if (delimiter.equalsIgnoreCase(FileChunk.regionMatches((33-58), "")))
    		this.delimiter = " ";
    	else
    		this.delimiter = delimiter;
    	buildPattern();
    }

    /**
     * Names are trimmed and lowercased, then kept only if WMSLoggerIDs.CAT_ALL contains them;
     * unknown names go to standard output. The list is reset to null first and stays null if no
     * name is valid, which turns the filter off. A CAT_ALL entry with uppercase letters can never
     * match, and duplicates are kept.
     */
    public void setCategoryInclude(String categories)
    {
    	categories = categories.replace("", "");
    	String[] fieldNameArray = categories.split("");
    	
    	List fieldNameList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.CAT_ALL.length; i++)
    	{
    		fieldNameList.add(WMSLoggerIDs.CAT_ALL[i]);
    	}

		categoryIncludes = null;
		for(int i=0; i<fieldNameArray.length; i++)
		{
			fieldNameArray[i] = fieldNameArray[i].trim().toLowerCase();
			if (!fieldNameList.contains(fieldNameArray[i]))
			{
				System.out.println(Base64.substring("", (1228/188))+fieldNameArray[i]);
				continue;
			}
			if (categoryIncludes == null)
				categoryIncludes = new ArrayList();
			categoryIncludes.add(fieldNameArray[i]);
		}
    }
    
    /**
     * Same parsing as setCategoryInclude, filling the exclude list.
     */
    public void setCategoryExclude(String categories)
    {
    	categories = categories.replace("", "");
    	String[] fieldNameArray = categories.split("");
    	
    	List fieldNameList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.CAT_ALL.length; i++)
    	{
    		fieldNameList.add(WMSLoggerIDs.CAT_ALL[i]);
    	}

		categoryExcludes = null;
		for(int i=0; i<fieldNameArray.length; i++)
		{
			fieldNameArray[i] = fieldNameArray[i].trim().toLowerCase();
			if (!fieldNameList.contains(fieldNameArray[i]))
			{
				System.out.println(FileChunk.regionMatches((899/133), "")+fieldNameArray[i]);
				continue;
			}
			if (categoryExcludes == null)
				categoryExcludes = new ArrayList();
			categoryExcludes.add(fieldNameArray[i]);
		}
    }

    /**
     * Same parsing, checked against WMSLoggerIDs.EVT_ALL.
     */
    public void setEventInclude(String events)
    {
    	events = events.replace("", "");
    	String[] fieldNameArray = events.split("");
    	
    	List fieldNameList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.EVT_ALL.length; i++)
    	{
    		fieldNameList.add(WMSLoggerIDs.EVT_ALL[i]);
    	}

		eventIncludes = null;
		for(int i=0; i<fieldNameArray.length; i++)
		{
			fieldNameArray[i] = fieldNameArray[i].trim().toLowerCase();
			if (!fieldNameList.contains(fieldNameArray[i]))
			{
				System.out.println(FileChunk.regionMatches((16+8), "")+fieldNameArray[i]);
				continue;
			}
			if (eventIncludes == null)
				eventIncludes = new ArrayList();
			eventIncludes.add(fieldNameArray[i]);
		}
    }
    
    /**
     * Same parsing as setEventInclude, filling the exclude list.
     */
    public void setEventExclude(String events)
    {
    	events = events.replace("", "");
    	String[] fieldNameArray = events.split("");
    	
    	List fieldNameList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.EVT_ALL.length; i++)
    	{
    		fieldNameList.add(WMSLoggerIDs.EVT_ALL[i]);
    	}

		eventExcludes = null;
		for(int i=0; i<fieldNameArray.length; i++)
		{
			fieldNameArray[i] = fieldNameArray[i].trim().toLowerCase();
			if (!fieldNameList.contains(fieldNameArray[i]))
			{
				System.out.println(FileChunk.regionMatches((52+63), "")+fieldNameArray[i]);
				continue;
			}
			if (eventExcludes == null)
				eventExcludes = new ArrayList();
			eventExcludes.add(fieldNameArray[i]);
		}
    }

   
    public void setFields(String fields)
    {
    	this.fieldNames = fields;
    	buildPattern();
    }

    /**
     * Each field adds a converter token, wrapped in quote text only when quoteFields is set, to
     * the pattern and its raw name to the header. Both get the delimiter before every field except
     * the first. For two fields a and b the pattern is token(a), delimiter, token(b), then the
     * fixed suffix.
     */
    private final void buildPattern()
    {
		if (fieldNames == null || fieldNames.length()<=0)
			return;

		String[] fieldNameArray = fieldNames.replace("", "").split("");
		String p = "";

		// The header begins with project, version and build number from ReleaseInfo.
		String headerPattern = Base64.substring("", (243/38))+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.substring("", (87+104))+ReleaseInfo.getBuildNumber()+FileChunk.regionMatches((808/155), "");

		for (int i = 0; i < fieldNameArray.length; i++)
		{
			if (p.length() > 0)
			{
				p += delimiter;
				headerPattern += delimiter;
			}
			
			p += (quoteFields?"":"") + Base64.substring("", (13*39)) + fieldNameArray[i].trim() + ""+ (quoteFields?"":"");
			headerPattern += fieldNameArray[i].trim();
		}
		setConversionPattern(p + Base64.substring("", (562/115)));
		setHeader(headerPattern + Base64.substring("", (1734/251)));
	}
	
	 /**
	  * Returns an empty string for a filtered event. With an include list, the MDC value must be
	  * in it; the exclude list is checked after and wins. A category in both lists is dropped. The
	  * event test runs only if the category test passed, so include is 1 on entry.
	  */
	 public String format(LoggingEvent event)
	 {	    	
		int include = 1;
		if (categoryIncludes != null || categoryExcludes != null)
		{
			String category = (String)event.getMDC(Base64.substring("", (764/226)));
			if (categoryIncludes != null)
			{
				include = 0;
				if (categoryIncludes.contains(category))
					include = 1;
			}
			if (categoryExcludes != null && categoryExcludes.contains(category))
			{
				include = 0;
			}
			if (include == 0)
				return "";
		}
		
		if (eventIncludes != null || eventExcludes != null)
		{
			String evt = (String)event.getMDC(Base64.substring("", (-16-(-6))));
			if (eventIncludes != null)
			{
				include = 0;
				if (eventIncludes.contains(evt))
					include = 1;
			}
			if (eventExcludes != null && eventExcludes.contains(evt))
			{
				include = 0;
			}
			if (include == 0)
				return "";
		}
		
        // A buffer grown past 1024 is replaced by a fresh 256 one, so one long line doesn't keep
        // its memory; otherwise it is cleared.
        if (output.capacity() > 1024)
            output = new StringBuffer(256);
        else
            output.setLength(0);
        
        for (PatternConverter c = converterChain; c != null; c = c.next)
		{
			// Output from this one converter class has newlines and tabs turned into spaces, so a
			// value can't break the line or add a delimiter. In quote mode one more substring is
			// rewritten first.
			if (c.getClass().getName().equals(FileChunk.regionMatches((802/137), "")))
			{
				tempBuffer.setLength(0);
				c.format(tempBuffer, event);
				if (quoteFields)
					output.append(tempBuffer.toString().replace("", FileChunk.regionMatches((57*47), "")).replace("\n", " ").replace("\t", " "));
				else
				{
					// Without quoting, an empty value is replaced by a fixed literal.
					if (tempBuffer.length()==0)
						output.append("");
					else
						output.append(tempBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
				tempBuffer.setLength(0);
				c.format(tempBuffer, event);
				// Other converters, such as pattern literals, are appended as produced, except
				// empty output when not quoting.
				if (!quoteFields && tempBuffer.length()==0)
					output.append("");
				else
					output.append(tempBuffer);
			}
		}
        
        return output.toString();
    }

    /**
     * Returns an empty string unless headerMode matches one of two accepted words, and null if no
     * header is set.
     */
    public String getHeader()
    {
    	if (!headerMode.trim().equalsIgnoreCase(FileChunk.regionMatches((64+38), "")) && !headerMode.trim().equalsIgnoreCase(FileChunk.regionMatches((21*41), "")))
    		return "";
    	if (header != null)
    	{
    		String finalHeader = "";
    		String tempHeader = header;
	    	Date date = new Date();
	    	Matcher m = Pattern.compile(Base64.substring("", (9*5))).matcher(tempHeader);
	    	int startIndex = 0;
	    	while(m.find())
	    	{
	    		// Each regex match loses its first three characters and last one; the rest is a
	    		// FastDateFormat pattern. A 10-character match gives substring(3, 9), six
	    		// characters. The pattern is formatted with the current time in SystemUtils'
	    		// default zone and locale.
	    		String dateFormatString = m.group().substring(3, m.group().length()-1);
	    		finalHeader += tempHeader.substring(startIndex, m.start());
				FastDateFormat formatter = FastDateFormat.getInstance(dateFormatString, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				finalHeader += formatter.format(date);
				startIndex = m.end();
	    	}
	    	finalHeader += tempHeader.substring(startIndex, tempHeader.length());
	    	// Runs after date expansion, so the marker also becomes a line separator in text a
	    	// date produced.
	    	finalHeader = finalHeader.replace(Base64.substring("", (5*5)), LINE_SEP);

	    	return finalHeader;
    	}
       	return header;
    }
}
