// Stand-in for the Airship SDK's PushNotificationStatusListener: the member the app glue implements.
package com.urbanairship.push;

public interface PushNotificationStatusListener {
    void onChange(PushNotificationStatus status);
}
