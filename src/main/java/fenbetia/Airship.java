/*
 * Java peer that lets Airship deliver deep links, channel creation and notification-status changes
 * to the managed .NET type AirshipDotNet.Airship. A static block registers the type with the Mono
 * runtime when the class loads. Each public callback passes its argument straight to a native
 * method that the runtime binds to a managed handler.
 */
package fenbetia;

public class Airship
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.urbanairship.actions.DeepLinkListener,
		com.urbanairship.channel.AirshipChannelListener,
		com.urbanairship.push.PushNotificationStatusListener
{
	public static final String __md_methods;
	static {
		// Each newline-ended entry reads native method name, JNI signature, managed handler
		// getter, and the invoker type with its assembly, all joined by colons.
		__md_methods = 
			"n_onDeepLink:(Ljava/lang/String;)Z:GetOnDeepLink_Ljava_lang_String_Handler:UrbanAirship.Actions.IDeepLinkListenerInvoker, Airship.Net.Android.Core\n" +
			"n_onChannelCreated:(Ljava/lang/String;)V:GetOnChannelCreated_Ljava_lang_String_Handler:UrbanAirship.Channel.IAirshipChannelListenerInvoker, Airship.Net.Android.Core\n" +
			"n_onChange:(Lcom/urbanairship/push/PushNotificationStatus;)V:GetOnChange_Lcom_urbanairship_push_PushNotificationStatus_Handler:UrbanAirship.Push.IPushNotificationStatusListenerInvoker, Airship.Net.Android.Core\n";
		// Binding happens here, at class load, so the native methods resolve before any callback
		// can arrive.
		mono.android.Runtime.register ("AirshipDotNet.Airship, Airship.Net", Airship.class, __md_methods);
	}


	public Airship ()
	{
		super ();
		// Only an exact instance activates the managed object here, so a subclass instance is not
		// activated twice with the wrong type.
		if (getClass () == Airship.class)
			mono.android.TypeManager.Activate ("AirshipDotNet.Airship, Airship.Net", "", this, new java.lang.Object[] {  });
	}


	public boolean onDeepLink (java.lang.String deepLink)
	{
		// The boolean comes back from the managed handler unchanged.
		return n_onDeepLink (deepLink);
	}

	private native boolean n_onDeepLink (java.lang.String deepLink);


	public void onChannelCreated (java.lang.String channelId)
	{
		n_onChannelCreated (channelId);
	}

	private native void n_onChannelCreated (java.lang.String channelId);


	public void onChange (com.urbanairship.push.PushNotificationStatus status)
	{
		n_onChange (status);
	}

	private native void n_onChange (com.urbanairship.push.PushNotificationStatus status);

	/**
	 * Objects added through monodroidAddReference stay reachable from this peer until
	 * monodroidClearReferences empties the list; the list is created only on first use.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
