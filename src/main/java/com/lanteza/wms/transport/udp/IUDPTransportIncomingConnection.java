package com.lanteza.wms.transport.udp;

// a local port bound by an incoming UDP transport, handed back to it to unbind
public interface IUDPTransportIncomingConnection
{
}
