/*
 * Maps a two-level layout onto the local disk, where a stream directory sits under a base path and
 * containers and their files sit under that stream directory. init must run first, because it
 * stores basePath and derives streamDir from it and every later call resolves against streamDir.
 * Container names resolve under streamDir through resolveContainerDir, while stream-container
 * names resolve under basePath through resolveBaseFile. Methods report failure by returning false
 * rather than throwing. Debug messages are logged only when debugLogging is true.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
    /**
     * Not a logger itself but the class passed to WMSLoggerFactory.getLogger on each logging call.
     */
    private static final Class<DvrDefaultFileSystem> logger = DvrDefaultFileSystem.class;
        
    private boolean debugLogging = false;
    protected IApplicationInstance appInstance;
    protected String basePath;
    protected String streamContainer;
    protected File streamDir;

    @Override
    public String getStreamContainer()
    {
        return streamContainer;
    }
        
    @Override
    public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
    {
        this.appInstance = appInstance;
        this.basePath = basePath;
        this.streamContainer = streamContainer;
        // For example, basePath "/data" and container "dvr" give streamDir "/data/dvr".
        this.streamDir = resolveBaseFile(streamContainer);
        if (debugLogging)
            WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.substring("", 107 + 45),
                Base64.substring("", 3 - -51), streamDir.getAbsolutePath()));
    }
    
    @Override
    public boolean doesFileSystemExist()
    {
        boolean bExists = streamDir.exists();
        if (debugLogging)
            WMSLoggerFactory.getLogger(logger).debug(String.format(FileChunk
                .regionMatches(126, ""), Base64.substring("", -4 - 27), bExists));
        
        return bExists;
    }
    
    @Override
    public boolean createFileSystem()
    {
        if (debugLogging)
            WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.substring("", 1419),
                Base64.substring("", 49 * 61), streamDir.getAbsolutePath()));
        
        // create the stream directory if it does not exist yet
        if (!streamDir.exists())
        {
            boolean bMakeDirResult = streamDir.mkdirs();
            if (!bMakeDirResult)
            {
                WMSLoggerFactory.getLogger(logger).error(String
                    .format(Base64.substring("", 1643), streamDir.getAbsolutePath()));
                return false;
            }
            if (debugLogging)
                WMSLoggerFactory.getLogger(logger).debug(String.format(FileChunk
                    .regionMatches(10 - 28, ""), streamDir.getAbsolutePath()));
        }
        // A directory that exists but cannot be written is also reported as failure, so true means
        // usable, not merely present.
        if (!streamDir.canWrite())
        {
            WMSLoggerFactory.getLogger(logger).error(String
                .format(FileChunk.regionMatches(-41 - -23, ""),
                    streamDir.getAbsolutePath()));
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteFileSystem()
    {
        boolean bRet = FileUtils.deleteDirectory(streamDir);
        if (debugLogging)
            WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.substring("", 55 * 43),
                FileChunk.regionMatches(125 - 89, ""), bRet));
        
        return bRet;
    }
    
    @Override
    public boolean moveFileSystem(String streamTo)
    {
        if (debugLogging)
            WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.substring("", 11 - 21),
                Base64.substring("", 4 + 82), streamDir, streamTo));
        
        // The target resolves under basePath, so streamTo names a sibling of the current stream
        // directory. The streamDir field is left holding the old location, so later calls still
        // resolve against it.
        File streamDirTo = resolveBaseFile(streamTo);
        boolean bRet = streamDir.renameTo(streamDirTo);
        if (!bRet)
            WMSLoggerFactory.getLogger(logger).error(FileChunk
                .regionMatches(19 * 51, "") + streamDirTo);

        return bRet;
    }

    @Override
    public boolean delete(String path)
    {
        // Stays false when the path does not exist, so a missing file counts as a failed delete.
        boolean bRet = false;
        if (debugLogging)
            WMSLoggerFactory.getLogger(logger).debug(FileChunk
                .regionMatches(3 * 3, "") + path + "");
        
        File file = resolveContainerDir(path);
        // File.delete also removes only empty directories, so a container that still holds files
        // is not deleted here.
        if (file.exists())
            bRet = file.delete();
        // The warning on failure is issued only in debug mode, so failures are otherwise silent.
        if (debugLogging)
            if (!bRet)
                WMSLoggerFactory.getLogger(logger).warn(Base64.substring("",
                   -98 + 101) + file.getAbsolutePath() + Base64.substring("", 352 / 96));
            else
                WMSLoggerFactory.getLogger(logger).debug(Base64.substring("", 27 + 34) + file.getAbsolutePath());

        return bRet;
    }
    public boolean delete(String stream, String filePath)
    {
        // With stream "cam1" and file "a.flv" this deletes "cam1", the separator, then "a.flv"
        // under streamDir; a null or empty stream deletes just the file path.
        filePath = joinPath(stream, filePath);
        return delete(filePath);
    }

    @Override
    public String[] listContainerArtifacts(String container)
    {
        // File.list returns null rather than an empty array when the container is missing or not a
        // directory.
        return resolveContainerDir(container).list();
    }
    
    @Override
    public String[] listContainers()
    {
        // listFiles gives null when streamDir is missing, which yields an empty array below.
        File[] files = streamDir.listFiles();
        List<String> resultList = new ArrayList<String>();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                // Plain files directly in streamDir are skipped; only subdirectory names count as
                // containers.
                if (files[i].isDirectory())
                    resultList.add(files[i].getName());
            }
        }
        return resultList.toArray(new String[resultList.size()]);
    }   

    @Override
    public boolean createContainer(String name)
    {
        if (debugLogging)
            WMSLoggerFactory.getLogger(logger).debug(Base64.substring("", 1925) + name + "");
        
        File dir = resolveContainerDir(name);
        // Any existing path, file or directory, returns true without further checks.
        if (!dir.exists())
        {
            boolean bMkdirsResult = dir.mkdirs();
            if (!bMkdirsResult)
            {
                WMSLoggerFactory.getLogger(logger).error(String
                    .format(FileChunk.regionMatches(-16 - -51, ""),
                        dir.getAbsolutePath()));
                return false;
            }
            if (debugLogging)
                WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.substring("", 914 / 180),
                    dir.getAbsolutePath()));
        }
        return true;
    }

    @Override
    public boolean rename(String containerFrom, String containerTo)
    {
        if (debugLogging)
            WMSLoggerFactory.getLogger(logger).debug(FileChunk.regionMatches(47 * 11, "")
                + containerFrom + "" + containerTo + "");

        File from = resolveContainerDir(containerFrom);
        // A missing source fails early; the destination is not checked, so the result rests on
        // File.renameTo.
        if (!from.exists())
            return false;
        File to = resolveContainerDir(containerTo);
        return from.renameTo(to);
    }


    @Override
    public boolean exists(String path)
    {
        // Checks any path under streamDir, so it works for files inside containers as well as for
        // containers.
        boolean bContainerExists = resolveContainerDir(path).exists();
        if (debugLogging)
            WMSLoggerFactory.getLogger(logger).debug(Base64.substring("", 84 + 33) + path + FileChunk.regionMatches(59 * 55, "") + bContainerExists);
        
        return bContainerExists;
    }

    @Override
    public boolean exists(String container, String filePath)
    {
        filePath = joinPath(container, filePath);
        return exists(filePath);
    }

    @Override
    public boolean doesStreamContainerExist(String streamContainer)
    {
        // Resolves under basePath, not streamDir, so it asks about a stream directory rather than
        // a container.
        return resolveBaseFile(streamContainer).exists();
    }
    
    @Override
    public String getAbsolutePath(String container)
    {
        File dir = resolveContainerDir(container);
        return dir.getAbsolutePath();
    }
    
    @Override
    public String getBasePath()
    {
        // Returns the stream directory, not the raw basePath field.
        return streamDir.getAbsolutePath();
    }
    
    @Override
    public long getSize(String path)
    {
        File file = resolveContainerDir(path);
        // File.length returns 0 for a missing file, so zero does not prove the file exists.
        return file.length();
    }
    
    private final File resolveContainerDir(String container)
    {
        return new File(streamDir, container);
    }

    private final File resolveBaseFile(String filePath)
    {
        return new File(basePath, filePath);
    }
    
    private final String joinPath(String path1, String path2)
    {
        // An empty or null first part returns the second unchanged, so ("", "x") gives "x" with no
        // leading separator.
        if (path1 == null || "".equals(path1))
            return path2;
        else if (path2 == null)
            return path1;

        return path1 + IDvrFileSystem.separator + path2;
    }

    @Override
    public String toString()
    {
        // Formats basePath, streamContainer and the absolute stream directory in that order.
        return String.format(Base64.substring("", 396 / 69),
            basePath, streamContainer, streamDir.getAbsolutePath());
    }

}
