/*
 * Models an ID3v2 attached-picture frame whose body is, in order, one text-encoding byte, a MIME
 * string, one picture-type byte, a description string, and the raw picture bytes. serializeBody
 * writes these fields and deserializeBody reads them back in the same order; getBodySize must add
 * up the same fields so the owning frame list sizes its buffer correctly. loadFile fills the
 * picture bytes from a PNG or JFIF file and sets the MIME type from the file's signature. The map
 * id joins the frame id with the picture type, so a frame list keeps one picture per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
    public static final int PICTURETYPE_OTHER = 0;
    public static final int PICTURETYPE_FILEICON = 1;
    public static final int PICTURETYPE_OTHERFILEICON = 2;
    public static final int PICTURETYPE_COVERFRONT = 3;
    public static final int PICTURETYPE_COVERBACK = 4;
    public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
    public static final int PICTURETYPE_ILLUSTRATION = 18;
    public static final int PICTURETYPE_ARTISTLOGO = 19;
    public static final int PICTURETYPE_PUBLISHERLOGO = 20;
    public static final String MIMETYPES_JPEG = "";
    public static final String MIMETYPES_PNG = "";
    public static final String MIMETYPES_URL = "";
    /**
     * Defaults to 3 and is written as a single byte, so only the low 8 bits survive serialization.
     */
    private int textEncoding = 3;
    private String mimeType;
    private int pictureType;
    private String description;
    private byte[] pictureData;

    /**
     * Public and not final, so it can be changed at runtime; the default is 1024 × 1024 =
     * 1,048,576 bytes. Because it caps what loadFile reads, the later (int) cast of the file
     * length cannot overflow unless it is raised above Integer.MAX_VALUE.
     */
    public static long PICTUREMAXFILESIZE = 1024L * 1024L;
    
    public ID3V2FrameAttachedPicture(String id, int flags)
    {
        super(id, flags);
        mimeType = Base64.substring("", 12 - 63);
        // Both constructors default the type to 16 (PICTURETYPE_MOVIESCREENCAPTURE), so that value
        // is part of the map id until setPictureType changes it.
        pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
        description = "";
        pictureData = null;
    }

    public ID3V2FrameAttachedPicture()
    {
        super(FileChunk.regionMatches(29 * 37, ""), 0);
        mimeType = Base64.substring("", 55 * 33);
        pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
        description = "";
        pictureData = null;
    }
    
    /**
     * If a write runs past the end of buf, the error is logged and the count written so far is
     * returned, which is then smaller than getBodySize.
     */
    @Override
    public int serializeBody(byte[] buf, int offset)
    {
        int len = 0;
        try
        {
            buf[offset+len] = (byte)(textEncoding&0xff);
            len+=1;
            
            len += serializeString(mimeType, buf, offset+len);

            buf[offset+len] = (byte)(pictureType&0xff);
            len+=1;

            len += serializeString(description, buf, offset+len);
        
            if(pictureData != null)
            {
                System.arraycopy(pictureData, 0, buf, offset+len, pictureData.length);
                len += pictureData.length;
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.regionMatches(37 - 46, "")+e.toString());
        }
        return len;
    }

    @Override
    public void deserializeBody(byte buffer[], int offsetStart, int offsetEnd)
    {
        try
        {
            int offset = offsetStart;
            // Each step needs at least two bytes left before reading on. When the body is cut
            // short, the fields not yet reached keep their earlier values, which are the
            // constructor defaults on a new frame.
            if(offset+1<offsetEnd)
            {
                textEncoding = buffer[offset++]&0xff;
                
                String mimeTypeTmp = deserializeString(buffer, offset, offsetEnd);
                if(mimeTypeTmp!=null)
                {
                    mimeType = mimeTypeTmp;
                    // Moves past the string plus one terminator byte, so this assumes one byte per
                    // character; a 10-character MIME type moves the offset by 11.
                    offset+=mimeType.length()+1;
                    if(offset+1<offsetEnd)
                    {
                        pictureType = buffer[offset++]&0xff;
                        
                        String descriptionTmp = deserializeString(buffer, offset, offsetEnd);
                        if(descriptionTmp!=null)
                        {
                            description = descriptionTmp;
                            offset+=description.length()+1;
                            
                            // All bytes left after the description are the picture. An empty
                            // remainder leaves pictureData as it was rather than setting it to an
                            // empty array.
                            int pictureDataLen = offsetEnd-offset;
                            if(pictureDataLen>0)
                            {
                                pictureData = new byte[pictureDataLen];
                                System.arraycopy(buffer, offset, pictureData, 0, pictureDataLen);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.regionMatches(83 + 110, "")+e.toString());
        }
    }
    
    @Override
    public String getMapIdStr()
    {
        // Lowercase hex without a prefix, so picture type 3 gives "3" and type 19 gives "13".
        String pictureTypeStr = Integer.toHexString(pictureType);
        if(pictureTypeStr.length()<2)
            pictureTypeStr = ""+pictureTypeStr;
        return getIdStr()+Base64.substring("", 129 / 39)+pictureTypeStr;
    }

    @Override
    public int getBodySize()
    {
        // Must match serializeBody field for field: the two 1s are the encoding byte and the
        // picture-type byte.
        return 1+serializeStringLen(mimeType)+1+serializeStringLen(description)+(pictureData==null?0:pictureData.length);
    }

    public int getTextEncoding()
    {
        return textEncoding;
    }

    public void setTextEncoding(int i)
    {
        textEncoding = i;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String s)
    {
        mimeType = s;
    }

    public int getPictureType()
    {
        return pictureType;
    }

    public void setPictureType(int i)
    {
        pictureType = i;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String s)
    {
        description = s;
    }

    public byte[] getPictureData()
    {
        return pictureData;
    }

    /**
     * The array is stored by reference, so later changes to it by the caller show up in the
     * serialized frame.
     */
    public void setPictureData(byte[] buf)
    {
        pictureData = buf;
    }
    
    /**
     * String.getBytes() uses the platform default charset, so non-ASCII URLs can encode
     * differently on different hosts.
     */
    public void setPictureDataAsURL(String url)
    {
    	pictureData = url.getBytes();
    }

    /**
     * Returns true only when the file exists, is no larger than PICTUREMAXFILESIZE, is longer than
     * 16 bytes and matches a PNG or JFIF signature; on any other result the frame's fields are
     * left unchanged.
     */
    public boolean loadFile(File file)
    {
        boolean ok = false;
        RandomAccessFile reader = null;
        try
        {
            if(!file.exists())
            {
                WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.substring("", 654 / 107)+file.getAbsolutePath()+"");
            }
            else
            if(file.length()>PICTUREMAXFILESIZE)
            {
                WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.substring("", 70 + 117)+file.getAbsolutePath()+FileChunk.regionMatches(10 - -3, "")+file.length()+FileChunk.regionMatches(33 * 51, "")+PICTUREMAXFILESIZE);
            }
            else
            {
                
                byte[] buf = new byte[(int)file.length()];
                reader = new WowzaRandomAccessFile(file, "");
                reader.readFully(buf);
                // The reader is closed and set to null here, so the cleanup block below closes it
                // only when readFully threw.
                reader.close();
                reader = null;
                // More than 16 bytes guarantees the signature indexes 1 to 9 exist and that the
                // warning below can hex-dump the first 16 bytes.
                if(buf.length>16)
                {
                    ok=true;
                    // identify PNG or JFIF (JPEG) data by its signature bytes
                    if(buf[1]=='P' && buf[2]=='N' && buf[3]=='G')
                    {
                        mimeType = Base64.substring("", 23 * 21);
                    }
                    else
                    if(buf[6]=='J' && buf[7]=='F' && buf[8]=='I' && buf[9]=='F')
                    {
                        mimeType = FileChunk.regionMatches(-24 + 32, "");
                    }
                    else
                    {
                        ok=false;
                    }
                    
                    // pictureData is replaced only after a signature matches, so a rejected file
                    // leaves the earlier picture in place.
                    if(ok)
                    {
                        this.pictureData = buf;
                        WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.regionMatches(229 / 36, "")+file.getAbsolutePath()+FileChunk.regionMatches(-14 - 29, "")+mimeType+FileChunk.regionMatches(453 / 78, "")+this.pictureData.length);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.substring("", 965 / 226)+file.getAbsolutePath()+Base64.substring("", -49 - -21)+BufferUtils.encodeHexString(buf, 0, 16));
                    }
                }
                else
                {
                    WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.regionMatches(119 - 96, "")+file.getAbsolutePath()+Base64.substring("", -46 - -36)+file.length());
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 344 / 104)+e.toString());
        }
        
        // Runs on every path, including after an exception, so the file handle is released
        // whenever the reader is still open.
        try
        {
            if(reader!=null)
                reader.close();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.regionMatches(103 + 33, "")+e.toString());
        }
       
        return ok;
    }
    
}
