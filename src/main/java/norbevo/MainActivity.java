/*
 * Creates a SyledexConfig from the application context, a licence key read from string resources
 * and the licence listener, then asks SyledexHelper to apply the ALL template to that same object;
 * the template's success or failure only reaches the log. A SyledexView is then created, given
 * that config, set as the whole content and started with the result callback, which logs the
 * result count and each result's type name and text.
 */
package norbevo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.syledex.R;
import com.syledex.Syledex;
import com.syledex.SyledexConfig;
import com.syledex.SyledexHelper;
import com.syledex.SyledexView;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;
import com.syledex.interfaces.SyledexResultCallback;

/**
 * The app's launcher: a scanning view, set up from the bundled "all" template, that scans at once
 * and logs the licence answer and what each scan brings back.
 */
public class MainActivity extends Activity {
    static final String TAG = "MainActivity";

    // The SDK holds the licence listener only weakly, so the activity keeps it.
    private final Syledex.LicenseCheckListener licenseListener =
            result -> Log.i(TAG, "licence answer: " + result.code + " " + result.message);

    // The view holds its result callback only softly, so the activity keeps it too.
    private final SyledexResultCallback resultCallback = (results, resultImages, image) -> {
        // The callback reads results.length, so it relies on being given an array; an empty one
        // logs a count of 0 and no result lines.
        Log.i(TAG, "scan finished: " + results.length + " results");
        for (Syledex.Result result : results) {
            Log.i(TAG, "result: " + result.barcodeTypeName + " " + result.textualData);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SyledexConfig config = new SyledexConfig(getApplicationContext(),
                getString(R.string.syledex_license_key), licenseListener);
        SyledexHelper.applyConfigSettingsFromTemplate(this, config, SyledexConfigTemplate.ALL,
                new SyledexConfigCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "template applied: " + SyledexConfigTemplate.ALL.getKey());
                    }

                    @Override
                    public void onFail(SyledexException exception) {
                        Log.w(TAG, "template not applied: " + exception.getMessage());
                    }
                });

        SyledexView syledexView = new SyledexView(this);
        // The view gets the same object the template was applied to, before it is shown and before
        // scanning starts.
        syledexView.config = config;
        setContentView(syledexView);
        syledexView.startScanning(resultCallback);
    }
}
