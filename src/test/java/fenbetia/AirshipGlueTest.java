/*
 * Exercises the app's Airship glue peers under the natives bound by mono.android.Runtime. Their
 * listener calls must come back with false and not throw, and a peer's reference list must hold
 * exactly what monodroidAddReference gave it until monodroidClearReferences empties it.
 */
package fenbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.urbanairship.push.PushNotificationStatus;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric so that the runtime's JNI library loads into the one sandbox class loader.
@RunWith(RobolectricTestRunner.class)
public class AirshipGlueTest {
    @Test
    public void airshipEventsPassThroughTheRegisteredNativesAndReturnTheRuntimesAnswer() {
        Airship airship = new Airship();
        // false is the default answer that the handlers bound through
        // mono.android.Runtime.register give.
        assertFalse(airship.onDeepLink("app://inbox"));
        airship.onChannelCreated("channel-1");
        airship.onChange(new PushNotificationStatus());
        assertFalse(new Airship_AirshipMessageCenterDisplayDelegate().onShowMessageCenter("m1"));
    }

    @Test
    public void airshipResultCallbackPassesThrough() {
        new welviza.ResultCallback().onResult("done");
    }

    @Test
    public void peerKeepsReferencesUntilCleared() throws Exception {
        Airship airship = new Airship();
        // Cleared first, so the check below does not depend on anything the constructor left in
        // the list.
        airship.monodroidClearReferences();
        Object kept = new Object();
        airship.monodroidAddReference(kept);
        Field refs = Airship.class.getDeclaredField("refList");
        refs.setAccessible(true);
        assertEquals(List.of(kept), refs.get(airship));
        airship.monodroidClearReferences();
        assertEquals(List.of(), refs.get(airship));
    }
}
