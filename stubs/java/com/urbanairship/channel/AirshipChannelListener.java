// Stand-in for the Airship SDK's AirshipChannelListener: the member the app glue implements.
package com.urbanairship.channel;

public interface AirshipChannelListener {
    void onChannelCreated(String channelId);
}
