/*
 * Java application entry point that derives from the MAUI application peer and hands itself to the
 * Mono package manager as its context during construction.
 */
package norbevo;

public class MainApplication
	extends crc6488302ad6e9e4df1a.MauiApplication
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// The empty list means no native methods, and unlike the other peers no register call is
		// made.
		__md_methods = 
			"";
	}


	public MainApplication ()
	{
		super ();
		// Runs right after the base constructor, so the runtime gets the application context
		// before other setup.
		mono.MonoPackageManager.setContext (this);
	}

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
