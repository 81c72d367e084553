/*
 * Java peer through which Airship's message center asks the managed
 * AirshipDotNet.Airship+AirshipMessageCenterDisplayDelegate type to show a message. Class loading
 * registers the type with the Mono runtime, and the single callback is forwarded to a native
 * method bound to the managed handler.
 */
package fenbetia;

public class Airship_AirshipMessageCenterDisplayDelegate
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.urbanairship.messagecenter.MessageCenter.OnShowMessageCenterListener
{
	public static final String __md_methods;
	static {
		// The entry gives the native name, JNI signature, handler getter and invoker type; the
		// nested invoker name uses a slash.
		__md_methods = 
			"n_onShowMessageCenter:(Ljava/lang/String;)Z:GetOnShowMessageCenter_Ljava_lang_String_Handler:UrbanAirship.MessageCenter.MessageCenterClass/IOnShowMessageCenterListenerInvoker, Airship.Net.Android.MessageCenter\n";
		mono.android.Runtime.register ("AirshipDotNet.Airship+AirshipMessageCenterDisplayDelegate, Airship.Net", Airship_AirshipMessageCenterDisplayDelegate.class, __md_methods);
	}


	public Airship_AirshipMessageCenterDisplayDelegate ()
	{
		super ();
		// Skipped for subclasses, which activate their own managed type.
		if (getClass () == Airship_AirshipMessageCenterDisplayDelegate.class)
			mono.android.TypeManager.Activate ("AirshipDotNet.Airship+AirshipMessageCenterDisplayDelegate, Airship.Net", "", this, new java.lang.Object[] {  });
	}


	public boolean onShowMessageCenter (java.lang.String messageId)
	{
		// The message id and the returned boolean both pass through as they are, so the managed
		// handler decides what the result means.
		return n_onShowMessageCenter (messageId);
	}

	private native boolean n_onShowMessageCenter (java.lang.String messageId);

	/**
	 * Holds references for the runtime so those objects stay reachable while listed; clearing
	 * keeps the list for reuse.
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
