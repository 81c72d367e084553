// Stand-in for the Airship SDK's DeepLinkListener: the member the app glue implements.
package com.urbanairship.actions;

public interface DeepLinkListener {
    boolean onDeepLink(String deepLink);
}
