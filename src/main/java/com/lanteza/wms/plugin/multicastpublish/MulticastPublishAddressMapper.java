package com.lanteza.wms.plugin.multicastpublish;

// the multicast publish plug-in's map of stream names to multicast addresses; the present code names it only for its logger
public class MulticastPublishAddressMapper
{
}
