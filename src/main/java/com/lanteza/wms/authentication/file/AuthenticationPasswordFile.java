/*
 * Supplies usernames and their passwords for username/password authentication from a text file
 * with one entry per line, held in an in-memory map. The constructor loads the file once. Each
 * lookup first compares the file's modification time and length with the values recorded after the
 * last load, and reloads when either differs. Both lookups are synchronized, so a reload and a
 * read never interleave.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
/**
 * Holds -1 until the first load ends. Together with fileLength it is the snapshot that
 * reloadIfChanged compares against.
 */
private long  lastModified= -1L;
private long  fileLength= -1L; 
private File File= null;
private Map Users= (Map)new HashMap();

public AuthenticationPasswordFile(File pfile)
{
    File=pfile;
    load();
}

private final void load()
{
    WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(FileChunk.regionMatches(42 - 23, "")+File.getAbsolutePath());
    
    // The map is cleared before reading, so entries removed from the file disappear on reload.
    Users.clear();
    try
    {
        BufferedReader fr= new BufferedReader(new FileReader(File));
        String line= null;
        while(true)
        {
            line=fr.readLine();
            if(line==null) break;
            line=line.trim();
            if(line.startsWith("") || line.length()==0) continue;

            String[] entry= null;
            // The split happens at the first space, and the first tab is used only when there is
            // no space. For example, "alice  secret" gives key "alice" and value "secret".
            int smat= line.indexOf(" ");
            if(smat<0) smat= line.indexOf("\t");
            if(smat>=0)
            {
                entry= new String[2];
                entry[0]=line.substring(0,smat).trim();
                entry[1]=line.substring(smat+1).trim();
            }
            else
            {
                entry= new String[2];
                // A line with no separator stores the name with a null password, so userExists is
                // true but getPassword returns null.
                entry[0]=line.trim();
            }
            // When a name repeats, the later line overwrites the earlier one.
            Users.put(entry[0], entry[1]); // 0=username, 1=password
        }
        fr.close();
    }
    catch(Exception e)
    {
    	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.substring("", 32 + 61) + e.toString());
    }
    // The snapshot is taken even after a failure, so a file that failed to load is not reread
    // until it changes again.
    lastModified=File.lastModified();
    fileLength=File.length();
}


private final void reloadIfChanged()
{
	if(lastModified!=File.lastModified() || fileLength!=File.length()) load();
}


public synchronized boolean userExists(String username)
{
    reloadIfChanged();
	return Users.containsKey(username);
}


public synchronized String getPassword(String username)
{
    reloadIfChanged();
	return (String)Users.get(username);
}


}
