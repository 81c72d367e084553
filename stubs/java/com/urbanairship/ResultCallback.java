// Stand-in for the Airship SDK's ResultCallback: the member the app glue implements.
package com.urbanairship;

public interface ResultCallback<T> {
    void onResult(T result);
}
