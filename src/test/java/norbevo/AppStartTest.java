/*
 * Checks that Robolectric starts the manifest's application as MainApplication, and that this same
 * instance, compared by identity, reached MonoPackageManager.context during start.
 */
package norbevo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mono.MonoPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void theManifestsApplicationStartsAndReachesTheRuntime() {
        Object app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        assertSame(app, MonoPackageManager.context);
    }
}
