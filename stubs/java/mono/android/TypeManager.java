// Stand-in for the .NET for Android runtime's TypeManager: there is no managed peer to create, so
// activation does nothing.
package mono.android;

public class TypeManager {
    /**
     * The runtime's Activate creates the managed peer natively.
     */
    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
    }
}
