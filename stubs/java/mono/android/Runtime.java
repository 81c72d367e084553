// Stand-in for the .NET for Android runtime's Runtime: register binds the n_* native methods
// listed in a peer's __md_methods (one "n_name:signature:handler:invoker" entry a line) to plain
// handlers in the native stand-in libmonostub, which give the default answer.
package mono.android;

public class Runtime {
    static {
        System.loadLibrary("monostub");
    }

    public static native void register(String managedType, Class<?> nativeClass, String methods);
}
