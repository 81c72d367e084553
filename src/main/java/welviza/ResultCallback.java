/*
 * Java peer that implements Airship's ResultCallback for the managed UrbanAirship.ResultCallback
 * type. Registration with the Mono runtime happens at class load, and onResult forwards its value
 * to a native method bound to the managed handler.
 */
package welviza;

public class ResultCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.urbanairship.ResultCallback
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResult:(Ljava/lang/Object;)V:GetOnResult_Ljava_lang_Object_Handler:UrbanAirship.IResultCallbackInvoker, Airship.Net.Android.Core\n";
		// Registers under the managed type and assembly named in the string, which must match the
		// invoker entry above.
		mono.android.Runtime.register ("UrbanAirship.ResultCallback, Airship.Net.Android.Core", ResultCallback.class, __md_methods);
	}


	public ResultCallback ()
	{
		super ();
		if (getClass () == ResultCallback.class)
			mono.android.TypeManager.Activate ("UrbanAirship.ResultCallback, Airship.Net.Android.Core", "", this, new java.lang.Object[] {  });
	}


	public void onResult (java.lang.Object result)
	{
		// The result is passed as a plain Object, so any conversion to a concrete type happens on
		// the managed side.
		n_onResult (result);
	}

	private native void n_onResult (java.lang.Object result);

	/**
	 * References added here stay reachable until cleared.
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
