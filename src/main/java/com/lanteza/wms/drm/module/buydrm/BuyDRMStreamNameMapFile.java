/*
 * Loads a text file of pattern-to-alias lines and resolves stream names against it. The
 * constructor reads the file once, and each findMap call first asks needReload whether the file's
 * modification time or length has changed, which is checked at most once per 2000 ms, and reloads
 * if so. Reload splits each trimmed line at the delimiter supplied by BuyDRMStreamNameMapFiles and
 * keeps the entries in file order. If no entry other than a trailing catch-all is counted as a
 * wildcard, lookups use an exact-match hash map; otherwise findMap scans the entries in order and
 * returns the first match.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
    /**
     * Snapshot of the file's modification time and length taken at the end of each reload;
     * needReload compares against it. Both are -1 before the first reload.
     */
    private long lastModified = -1;
    private long fileLength = -1;
    private File file = null;
    /**
     * Every parsed entry in file order; the last one may be the catch-all.
     */
    private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
    /**
     * Exact-pattern index, filled only for patterns not counted as wildcards and emptied whenever
     * scan mode is chosen.
     */
    private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
    /**
     * True means findMap answers from aliasMap, plus the catch-all if set; false means it scans
     * aliases in order.
     */
    private boolean mapMode = true;
    private boolean catchAll = false;
    /**
     * Time of the last real file check, used to skip checks that come within 2000 ms of it.
     */
    private long lastReloadCheck = -1;

    public BuyDRMStreamNameMapFile(File file)
    {
        this.file = file;
        // Loading here means the first findMap already has data and only reloads if the file
        // changes afterwards.
        reload();
    }

    /**
     * One parsed line; pattern and alias are both already trimmed by reload.
     */
    class StreamAlias
    {
        String pattern = null;
        String alias = null;

        public StreamAlias(String pattern, String alias)
        {
            this.pattern = pattern;
            this.alias = alias;
        }

        public String toString()
        {
            return FileChunk.regionMatches(39 * 33, "") + pattern + Base64.substring("", 262 / 58) + alias + FileChunk.regionMatches(21 + 10, "");
        }
    }

    /**
     * Rebuilds all lookup state from the file. The state is reset first, so lines removed from the
     * file vanish. If reading fails partway, the entries read so far are kept, mapMode stays true
     * and the error is logged.
     */
    private final void reload()
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class);
        logger.debug(FileChunk.regionMatches(115 - 49, "") + file.getAbsolutePath());

        aliases.clear();
        aliasMap.clear();
        mapMode = true;
        catchAll = false;

        String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
        int wildcards = 0;

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.startsWith("") || line.length() == 0)
                    continue;

                String pattern = null;
                String alias = null;
                // Only the first occurrence of the delimiter splits the line, so the alias may
                // contain the delimiter; a line without it yields no entry.
                int pos = line.indexOf(nameDelimeter);
                if (pos >= 0)
                {
                    pattern = line.substring(0, pos).trim();
                    alias = line.substring(pos + 1).trim();
                }

                if (pattern != null && alias != null)
                {
                    StreamAlias streamAlias = new StreamAlias(pattern, alias);
                    aliases.add(streamAlias);
                    // Patterns counted as wildcards are kept out of aliasMap. For exact patterns,
                    // a later duplicate replaces an earlier one in the map, while the ordered scan
                    // would return the first.
                    if (pattern.indexOf("") >= 0)
                        wildcards++;
                    else
                        aliasMap.put(pattern, streamAlias);
                }
            }

            // Only the last entry can be the catch-all. Taking one off wildcards keeps a trailing
            // catch-all from forcing scan mode by itself; for example, exact lines followed by a
            // catch-all leave map mode on.
            if (aliases.size() > 0)
            {
                StreamAlias lastAlias = aliases.get(aliases.size() - 1);
                if (lastAlias.pattern.equals(""))
                {
                    catchAll = true;
                    wildcards--;
                }
            }

            // Any other wildcard switches to scan mode, because matching must then follow file
            // order.
            if (wildcards > 0)
            {
                aliasMap.clear();
                mapMode = false;
            }

            logger.info(Base64.substring("", 115 + 50) + file.getAbsolutePath() + FileChunk.regionMatches(42 + 6, "") + aliasMap.size() + "" + aliases.size() + FileChunk.regionMatches(-31 - -29, "") + mapMode + Base64.substring("", 45 * 13) + catchAll);
        }
        catch (Exception e)
        {
            logger.error(FileChunk.regionMatches(63 + 40, "") + e.toString());
        }
        // Runs after both a successful and a failed read, so the reader is closed either way.
        try
        {
            if (reader != null)
                reader.close();
            reader = null;
        }
        catch (Exception exc)
        {
            logger.error(FileChunk.regionMatches(732 / 216, "") + exc.toString());
        }

        // Recorded even when reading failed, so a broken file is not reread until it changes
        // again.
        lastModified = file.lastModified();
        fileLength = file.length();
    }

    private final void reloadIfNeeded()
    {
        if (needReload())
            reload();
    }

    /**
     * Public and not synchronized on its own, but it updates lastReloadCheck. Any caller therefore
     * starts a new 2000 ms window during which findMap will not notice file changes.
     */
    public boolean needReload()
    {
        long currentTime = System.currentTimeMillis();
        if (lastReloadCheck >= 0 && (currentTime - lastReloadCheck) <= 2000)
            return false;
        lastReloadCheck = currentTime;
        return lastModified != file.lastModified() || fileLength != file.length();
    }

    /**
     * Returns null when the name does not match. The catch-all matches any name and reports the
     * whole name as its single wildcard match. Other patterns are rewritten into a regular
     * expression and compiled on every call. The first match found must span the entire name, and
     * each capture group is copied in order into wildcardMatches.
     */
    private final BuyDRMStreamNameMapMatch matchWildcard(String name, StreamAlias streamAlias)
    {
        BuyDRMStreamNameMapMatch map = null;
        String pattern = streamAlias.pattern;
        if (pattern.equals(""))
        {
            map = new BuyDRMStreamNameMapMatch();
            map.pattern = streamAlias.pattern;
            map.alias = streamAlias.alias;
            map.wildcardMatches = new ArrayList<String>();
            map.wildcardMatches.add(name);
        }
        else
        {
            String patternStr = pattern.replace("", FileChunk.regionMatches(-5 - 8, "")).replace("", FileChunk.regionMatches(-58 - 8, ""));
            patternStr = "" + patternStr + "";
            Pattern p = Pattern.compile(patternStr);
            Matcher m = p.matcher(name);
            if (m.find())
            {
                boolean isMatch = m.start() == 0 && m.end() == name.length();
                if (isMatch)
                {
                    map = new BuyDRMStreamNameMapMatch();
                    map.pattern = streamAlias.pattern;
                    map.alias = streamAlias.alias;
                    // With no capture groups, wildcardMatches stays null, just as for an exact
                    // match.
                    if (m.groupCount() > 0)
                    {
                        map.wildcardMatches = new ArrayList<String>();
                        for (int i = 0; i < m.groupCount(); i++)
                            map.wildcardMatches.add(m.group(i + 1));
                    }
                    return map;
                }
            }
        }
        return map;
    }

    /**
     * Synchronized so that a reload cannot replace the tables while a lookup reads them. In map
     * mode the name is trimmed before the lookup, but the scan compares exact patterns against the
     * untrimmed name. Returns null when no entry matches.
     */
    public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
    {
        reloadIfNeeded();

        BuyDRMStreamNameMapMatch map = null;
        if (mapMode)
        {
            StreamAlias alias = aliasMap.get(streamName.trim());
            if (alias != null)
            {
                map = new BuyDRMStreamNameMapMatch();
                map.pattern = alias.pattern;
                map.alias = alias.alias;
            }
            else if (catchAll)
            {
                // catchAll is set only when aliases is not empty, so this index is valid.
                StreamAlias lastAlias = aliases.get(aliases.size() - 1);
                map = matchWildcard(streamName, lastAlias);
            }
        }
        else
        {
            for (int i = 0; i < aliases.size(); i++)
            {
                StreamAlias streamAlias = aliases.get(i);
                String pattern = streamAlias.pattern;
                if (pattern.indexOf("") >= 0)
                {
                    map = matchWildcard(streamName, streamAlias);
                    if (map != null)
                        return map;
                }
                else if (pattern.equals(streamName))
                {
                    map = new BuyDRMStreamNameMapMatch();
                    map.pattern = streamAlias.pattern;
                    map.alias = streamAlias.alias;
                    return map;
                }
            }
        }
        return map;
    }
}
