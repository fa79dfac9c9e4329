/*
 * Empty interface: it declares no methods, so implementers gain none.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface ITranscode
{
}
