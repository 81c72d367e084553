// Stand-in for .NET MAUI's generated MauiApplication: the Android application the app's own
// MainApplication extends.
package crc6488302ad6e9e4df1a;

import android.app.Application;

public class MauiApplication extends Application {
}
