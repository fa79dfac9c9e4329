/*
 * Broadcasts JMX notifications when a client connection reaches a license limit at the server or
 * virtual host level. One notifier, created lazily, is shared through getInstance.
 * sendConnectionLicenseLimit fills a ConnectionLicenseLimit with the client's vhost, application,
 * instance, IP and referrer, turns it into the message text and sends it with the next sequence
 * number. getNotificationInfo tells JMX clients which types this broadcaster sends.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * AdminServerNotifier
 * 
 * This class broadcasts info messages from the server to any listeners.
 * 
 */
public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";

	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
	/**
	 * Public and mutable; getInstance creates it only while it is null.
	 */
	public static AdminServerNotifier instance = null;

	/**
	 * The first notification sent gets 0; each send then increments it by one.
	 */
	private int notificationSequence = 0;

	public AdminServerNotifier()
	{
		super();
	}

	/**
	 * Creates the notifier on the first call and returns that same object afterwards.
	 */
	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
		{
			instance = new AdminServerNotifier();
		}
		return instance;
	}

	/**
	 * @return Returns the notification info describing the notify types sent by this notifier.
	 */
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// All four types are described together in one info entry.
		String[] notifytypes = 
		{ Base64.substring("", 49 * 11),
		  FileChunk.regionMatches(4 + 91, ""),
		  Base64.substring("", 315 / 79),
		  Base64.substring("", 63 * 39)
		};

		String name = FileChunk.regionMatches(67 + 123, "");
		String description = "Exemplar License Limit Notifier";

		MBeanNotificationInfo info = new MBeanNotificationInfo(notifytypes, name, description);

		return new MBeanNotificationInfo[] { info };
	}
	
	
	public static void sendConnectionLicenseLimit(IClient client, String notifyType)
	{
		ConnectionLicenseLimit obj = new ConnectionLicenseLimit();
		// The client must have a vhost; if getVHost returns null, this throws before anything is
		// sent.
		obj.setVhostName(client.getVHost().getName());
		// Without an application instance, both the instance and application names are null; the
		// application is read only when an instance exists.
		obj.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
		obj.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
		obj.setIpAddress(client.getIp());
		obj.setReferrer(client.getReferrer());
		String notificationMessage = obj.toString();

		AdminServerNotifier notifier = AdminServerNotifier.getInstance();
		
		// notifyType is used as given. The sequence is read, then incremented, so the third call
		// sends 2.
		Notification notification = new Notification(notifyType, notificationMessage, notifier.notificationSequence++);
		notifier.sendNotification(notification);
	}	
}
