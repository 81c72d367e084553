// Stand-in for the Airship SDK's PushNotificationStatus: the type the app glue passes on.
package com.urbanairship.push;

public class PushNotificationStatus {
}
