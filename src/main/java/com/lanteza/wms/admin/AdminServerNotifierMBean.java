package com.lanteza.wms.admin;

/**
 * The management interface of AdminServerNotifier: it has no attributes or operations of its own,
 * only the notifications it broadcasts.
 */
public interface AdminServerNotifierMBean
{
}
