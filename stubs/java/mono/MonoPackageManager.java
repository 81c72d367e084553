// Stand-in for the .NET for Android runtime's MonoPackageManager: keeps the application context
// that the app hands it at start.
package mono;

import android.content.Context;

public class MonoPackageManager {
    public static Context context;

    public static void setContext(Context context) {
        MonoPackageManager.context = context;
    }
}
