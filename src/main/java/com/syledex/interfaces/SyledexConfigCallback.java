/*
 * Callback told that configuration succeeded, or handed the exception it failed with.
 */
package com.syledex.interfaces;

import com.syledex.exceptions.SyledexException;

public interface SyledexConfigCallback {
    void onSuccess();

    void onFail(SyledexException exception);
}
