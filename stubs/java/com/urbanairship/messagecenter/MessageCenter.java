// Stand-in for the Airship SDK's MessageCenter: the listener the app glue implements.
package com.urbanairship.messagecenter;

public class MessageCenter {
    public interface OnShowMessageCenterListener {
        boolean onShowMessageCenter(String messageId);
    }
}
