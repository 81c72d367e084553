package com.syledex;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Headless fragment that asks for one runtime permission and hands the outcome to a static
 * callback. After a denial with never ask again it stores a per-permission flag in shared
 * preferences, and later instances then skip the system dialog and report a denial.
 */
public class BKDPermissionHelper extends Fragment {
    interface PermissionCallback {
        void onResult(int granted);
    }

    private final static String TAG = BKDPermissionHelper.class.getSimpleName();

    private static final String ARG_PERMISSION = "ARG_PERMISSION";

    private static BKDPermissionHelper createInstance(String permission) {
        BKDPermissionHelper fragment = new BKDPermissionHelper();
        Bundle args = new Bundle();
        args.putString(ARG_PERMISSION, permission);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static, so only one request is tracked at a time. A second startPermissionRequest replaces
     * the callback that a pending request would report to.
     */
    private static PermissionCallback pendingCallback;
    private SharedPreferences preferences;

    private void requestPermission(String permission) {
        if (!TextUtils.isEmpty(permission)) {
            // Only one permission is requested per call, which is why the result handler reads
            // index 0 only. The request code is not checked there.
            requestPermissions(new String[]{permission}, 0);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The argument is set only by createInstance, so the fragment must be built through it.
        String permission = getArguments().getString(ARG_PERMISSION);

        this.preferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_syledex", Context.MODE_PRIVATE);
        boolean doNotAskAgain = preferences.getBoolean(permission + "_dont_ask_again", false);

        // When the flag is set, no request is made and the denial is reported at once.
        if (!doNotAskAgain)
            requestPermission(permission);
        else
            deliverResult(PackageManager.PERMISSION_DENIED);
    }

    public static boolean hasPermission(Context context, String permission) {
        return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = BKDPermissionHelper.this.getActivity();
        // An interrupted request delivers empty arrays; it counts as a denial, with no flag stored.
        if (grantResults.length == 0) {
            deliverResult(PackageManager.PERMISSION_DENIED);
            return;
        }
        if (activity != null) {
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED){

                // Only a denial with never ask again stores the flag; both deliver the result.
                if (activity.shouldShowRequestPermissionRationale(permissions[0])) {
                    // denied this time only: a later request asks again
                } else {
                    //everything is disabled and user cant change it
                    preferences.edit().putBoolean(permissions[0] + "_dont_ask_again", true).apply();
                }
            }
        }

        // Reached on a grant or a denial, and when the activity is gone.
        deliverResult(grantResults[0]);
    }

    static void startPermissionRequest(Context context, String permission, PermissionCallback callback) {
        // Stored before the branch, so it stays set even on the non-Activity path.
        pendingCallback = callback;

        if (context instanceof Activity) {
            FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(createInstance(permission), TAG);
            // The back stack entry lets deliverResult remove the fragment with popBackStack.
            fragmentTransaction.addToBackStack(TAG);
            fragmentTransaction.commit();
        } else {
            // Without an Activity there is nothing to host the fragment, so the user is never
            // prompted.
            if (callback != null) callback.onResult(PackageManager.PERMISSION_DENIED);
        }
    }

    /**
     * The fragment is popped before the callback runs. The callback is read from the static field,
     * so it belongs to the most recent request.
     */
    private void deliverResult(int granted) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getFragmentManager().popBackStack();
        }
        PermissionCallback callback = pendingCallback;
        if (callback != null) callback.onResult(granted);
    }
}
