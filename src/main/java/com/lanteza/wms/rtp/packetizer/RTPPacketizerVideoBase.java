/*
 * Abstract base for video packetizers; its constructor only sets the inherited baseType.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		this.baseType = Base64.substring("", 23 * 41);
	}

}
