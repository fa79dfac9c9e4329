/*
 * Handles decoded command requests on a MINA session: it optionally authenticates each one,
 * dispatches it to a named command and writes back a response. Authentication rebuilds a hex
 * digest from the request line, a date header, the content length and the server's admin GUID, and
 * compares it with the second token of a credential header. It also derives a 16-byte symmetric
 * key from the same inputs. That key decrypts the request body and is stored on the response, so
 * the body written back is encrypted with it. The date header must fall within
 * messageDateTolerance milliseconds of the server clock, and both that tolerance and the
 * authentication switch are read from server properties at construction.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	
	/**
	 * Default allowed skew between a request's date header and the server clock, in milliseconds
	 * (60 seconds).
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;

	/**
	 * Overridden in the constructor by a server property; zero or negative turns off the skew
	 * check in authorize.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived never calls authorize, so no key is set on the response and
	 * bodies are neither decrypted nor encrypted.
	 */
	private boolean authenticationEnabled = true;
	
	/**
	 * One formatter in the GMT time zone, shared by every session and used by getHTTPDate.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.substring("",-28-34), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	
	public CommandInterface(IServer server)
	{
		this.server = server;
		// Only the reference is kept, so commands registered on that handler after construction
		// are still found at lookup time.
		commandHandler = this.server.getCommandInterfaceCommandHandler();
		
		WMSProperties props = this.server.getProperties();
		// Each property lookup falls back to the current field value, so a missing property keeps
		// the defaults above.
		messageDateTolerance = props.getPropertyInt(FileChunk.regionMatches(231/59, ""), messageDateTolerance);
		
		authenticationEnabled = props.getPropertyBoolean(Base64.substring("",1175/200), authenticationEnabled);
	}

	public void sessionCreated(IoSession session) 
	{
	}

	public void sessionOpened(IoSession sesison)
	{
        // After 10 seconds with no reads or writes the session is reported idle; sessionIdle does
        // nothing with it.
        sesison.setIdleTime(IdleStatus.BOTH_IDLE, 10); // 10 seconds
	}

	public void sessionClosed(IoSession session)  throws Exception
	{
	}

	public void sessionIdle(IoSession session,IdleStatus status) throws Exception
	{
	}
	
	public String getHTTPDate()
	{
		return dateFormat.format(new Date())+FileChunk.regionMatches(967/229, "");
	}

    /**
     * Digests guid followed by hash and keeps the first 16 bytes as the key; the key is null if
     * the digest cannot be computed, and then authorize cannot decrypt a non-empty body.
     */
    private static byte[] hashKey(String guid, String hash)
    {
    	byte[] key = null;
    	try
    	{
	        MessageDigest digest = MessageDigest.getInstance(Base64.substring("",44-51));
	        byte[] guidDigest = digest.digest((guid+""+hash).getBytes(Base64.substring("",13*51)));
	        if(guidDigest != null)
	        {
	        	key = new byte[16];
	        	// Copying 16 bytes requires a digest at least 16 bytes long; a shorter one throws
	        	// here and the catch returns null.
	        	System.arraycopy(guidDigest,0,key,0,key.length);
	        }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.regionMatches(251/39, "")+e.toString());
    	}
    	
    	return key;
    }

    /**
     * Returns the hex form of the digest of str, or null when digesting fails; authorize compares
     * this exact string with the client's token, so both sides must produce the same hex text.
     */
    private static String digestHex(String str)
    {
    	String hashStr = null;
		byte[] hash = null;
    	try
    	{
	        MessageDigest digest = MessageDigest.getInstance(FileChunk.regionMatches(-29-39, ""));
	        hash = digest.digest(str.getBytes(FileChunk.regionMatches(12-36, "")));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.regionMatches(958/174, "")+e.toString());
    	}
    	
    	if(hash != null)
    	{
    		hashStr = BufferUtils.encodeHexString(hash);
    	}
    	
    	return hashStr;
    }

    public static String httpDate()
    {
    	// A new SimpleDateFormat is built on each call because instances of that class are not
    	// thread-safe.
    	SimpleDateFormat sdf = new SimpleDateFormat(FileChunk.regionMatches(19*7, ""),Locale.US);
    	sdf.setTimeZone(TimeZone.getTimeZone(FileChunk.regionMatches(24-45, "")));
    	String gmtTime = sdf.format(new Date())+Base64.substring("",30-62);
    	return gmtTime;
    }
	
    /**
     * On any parse failure the error is logged and null is returned; authorize treats null as an
     * unauthorised request.
     */
    public static Date parseHTTPDate(String dateStr)
    {
    	Date date = null;
    	SimpleDateFormat sdf = new SimpleDateFormat(FileChunk.regionMatches(25- -60, ""),Locale.US);
    	sdf.setTimeZone(TimeZone.getTimeZone(Base64.substring("",-44- -32)));
    	try
    	{
    		date = sdf.parse(dateStr);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.regionMatches(11*33, "")+dateStr+Base64.substring("",99-5)+e.toString());
    	}
    	
    	return date;
    }
    
	/**
	 * Returns null after logging on any failure, such as a wrong key or badly padded input;
	 * authorize then fails the request.
	 */
	private static byte[] decrypt(byte[] key,byte[] bytes)
	{
		byte[] decryptBytes = null;
    	try
    	{
    		SecretKeySpec raw = new SecretKeySpec(key, Base64.substring("",278/62));
    		Cipher cipher = javax.crypto.Cipher.getInstance(Base64.substring("",55*3));
    		cipher.init(Cipher.DECRYPT_MODE, raw);
    		decryptBytes = cipher.doFinal(bytes);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.regionMatches(15- -13, "")+e.toString());
    	}
    	
    	return decryptBytes;
	}
	
	/**
	 * Returns null after logging on failure; messageReceived then keeps the original body.
	 */
	private static byte[] encrypt(byte[] key,byte[] bytes)
	{
		byte[] encryptBytes = null;
    	try
    	{
    		SecretKeySpec raw = new SecretKeySpec(key, Base64.substring("",-17- -39));
    		Cipher cipher = javax.crypto.Cipher.getInstance(FileChunk.regionMatches(9+63, ""));
    		cipher.init(Cipher.ENCRYPT_MODE, raw);
    		encryptBytes = cipher.doFinal(bytes);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.substring("",59*55)+e.toString());
    	}
    	
    	return encryptBytes;
	}
	
	/**
	 * Every check must pass in order: admin GUID, method, path, protocol, date header within
	 * tolerance, matching credential token, then a successful body decryption. Any exception,
	 * including a server that is not a Server, is logged and gives false. The key is stored on
	 * resMsg before the credential is compared.
	 */
	private final boolean authorize(CommandInterfaceRequestMessage msg,CommandInterfaceResponseMessage resMsg)
	{
		boolean authorized = false;
    	try
    	{
    		IServer serverTemp = server;
    		String adminGUID = ((Server)serverTemp).getAdminGUID();
    		if(adminGUID != null)
    		{
    			String method = msg.getMethod();
    			if (method != null)
    			{
    				String path = msg.getPath();
    				if (path != null)
    				{
    					String protocolStr = msg.getProtocolStr();
    					if(protocolStr != null)
    					{
    						String headerDate = msg.getHeader(FileChunk.regionMatches(960/205, ""));
    		    			if(headerDate != null)
    		    			{
    							long contentLength = msg.getContentLength();
        						Date reqDate = parseHTTPDate(headerDate);
        						if(reqDate != null)
        						{
        							Date curDate = new Date();
        							// The absolute difference limits dates ahead of and behind the
        							// server clock equally: with a tolerance of 60000, a header 61
        							// seconds off either way is rejected.
        							long diffDateTime = Math.abs(curDate.getTime() - reqDate.getTime());
        							if (messageDateTolerance > 0 && diffDateTime > messageDateTolerance)
        							{
        	    						reqDate = null;
        							}
        						}
        						
        						if(reqDate != null)
		    	    			{
		    						// The raw date header text is hashed, not the parsed date. For
		    						// example, method POST, path /run, protocol X/1, content
		    						// length 0 and GUID g give "POST\n/run\nX/1\n" + date +
		    						// "\n0\ng".
		    						String hash = digestHex(method+"\n"+path+"\n"+protocolStr+"\n"+headerDate+"\n"+contentLength+"\n"+adminGUID);
		    						
		    						// login check
		    		    			byte[] aesKey = hashKey(adminGUID,hash);
		    		    			if(resMsg != null)
		    		    				resMsg.setEncryptionKey(aesKey);
		    		    			
		    			    		String credentialStr = msg.getHeader(Base64.substring("",1428/241));
		    			    		if(credentialStr != null)
		    			    		{
		    			    			credentialStr = credentialStr.trim();
		    			    			// After trimming, the value is split on single spaces;
		    			    			// only the token at index 1 is compared, and values with
		    			    			// fewer than two tokens are rejected.
		    			    			String[] credentialList = credentialStr.split(" ");

		    			    			if(credentialList.length >= 2 && credentialList[1].equals(hash))
		    			    			{
		    			    				boolean bodyDecrytionSucceeded=true;
				    			    		// A body has to decrypt only when the declared length
				    			    		// is positive; with length zero, a matching token
				    			    		// alone authorizes.
				    			    		if (contentLength > 0)
				    			    		{
				    			    			bodyDecrytionSucceeded = false;
				    			    			if (aesKey!=null)
				    			    			{
								    			    byte[] body= msg.getBody();
								    			    if (body != null)
								    			    {
								    			    	byte[] bodyDecrypted = decrypt(aesKey,body);
								    			    	if (bodyDecrypted != null)
								    			    	{
									    			    	// The plaintext replaces the ciphertext, so commands
									    			    	// see the decrypted body.
									    			    	msg.setBody(bodyDecrypted);
									    			    	bodyDecrytionSucceeded = true;
								    			    	}
								    			    }
				    			    			}
				    			    		}
				    			    		
				    			    		if (bodyDecrytionSucceeded)
				    			    		{
				    			    			authorized = true;
				    			    		}
		    			    			}
		    			    		}
		    	    			}
    		    			}
    					}
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.regionMatches(-48- -51, "")+e.toString());
    	}
    	
		return authorized;
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		// Messages of any other type are dropped without a response.
		if(!(message instanceof CommandInterfaceRequestMessage))
			return;
		
		CommandInterfaceRequestMessage msg = (CommandInterfaceRequestMessage)message;
		CommandInterfaceResponseMessage resMsg = null;
		String action = null;
		// Attaching the session lets commands reach the connection through the request.
		msg.setIoSession(session);

		resMsg = new CommandInterfaceResponseMessage();
		
		if (authenticationEnabled && !authorize(msg, resMsg))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.substring("",803/172));
    		// Failed authentication gets the same 404 code as a missing or unknown action.
    		resMsg.setResponseCode(404);
    		
		}
		else
		{
			action = msg.getQueryParam(FileChunk.regionMatches(8+91, ""));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.substring("",26- -38));
    			resMsg.setResponseCode(404);
			}
			else
			{
				// Names are lower-cased before lookup, so only commands registered under
				// lower-case names can match.
				action = action.toLowerCase();
				// Returns the first command registered under this name whose canHandle accepts the
				// request, or null.
				ICommandInterfaceCommand cmd = commandHandler.getCommand(action,msg);
				
				if(cmd == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.substring("",57*61)+action);
	    			resMsg.setResponseCode(404);
				}
				else 
				{
					try
					{
						cmd.invoke(msg, resMsg);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.substring("",658/133)+e.toString());
						// A command's exception turns the response into a 500, and anything the
						// command already put on resMsg is still sent.
						resMsg.setResponseCode(500);
					}
				}
			}
		}
		
		if (resMsg != null)
		{
			byte[] body = resMsg.getBody();
			byte[] aesKey = resMsg.getEncryptionKey();
			
			// Only responses of authenticated requests carry a key, so only their bodies are
			// encrypted.
			if (body != null && aesKey != null)
			{
				byte[] bodyEncrypted = encrypt(aesKey, body);
				if (bodyEncrypted != null)
				{
					resMsg.setBody(bodyEncrypted);
				}
			}
			try
			{
				session.write(resMsg);
			}
	        catch (Exception e)
	        {
	    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.substring("",53*43)+e.toString());
	        }
		}
	}
    
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		// Any exception on the session closes it without a response.
		session.close(); 
	}


	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Zero or negative turns off the date skew check for later requests.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
	
}
