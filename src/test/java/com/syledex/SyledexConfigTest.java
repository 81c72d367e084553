/*
 * Robolectric tests for SyledexConfig and the static Syledex entry points it relies on: the
 * licence check, the device id, argument checks, global engine options, custom options, VIN
 * validation, the decoder's busy flag, per-decoder settings and region-of-interest bounds. Each
 * config is built from the Robolectric application, mostly with an empty key and no listener. Only
 * the licence test uses a listener. That test points the check at a local LicenseServer through a
 * system property that must be set before the constructor runs. The test then waits for the
 * asynchronous answer.
 */
package com.syledex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import licenseserver.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class SyledexConfigTest {
    /**
     * The Robolectric application is the Context for every config built in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theLicenceServersRefusalReachesTheListener() throws Exception {
        // Capacity one matches the single expected answer; a second answer arriving before the
        // poll would make add throw inside the listener.
        BlockingQueue<Syledex.LicenseCheckResult> answers = new ArrayBlockingQueue<>(1);
        Syledex.LicenseCheckListener listener = answers::add;
        // The property is cleared in finally right after the constructor, so the test relies on
        // the URL being read during construction; clearing it keeps later configs away from the
        // test server.
        System.setProperty("syledex.license.url", LicenseServer.start());
        try {
            new SyledexConfig(app, "any-key", listener);
        } finally {
            System.clearProperty("syledex.license.url");
        }
        // The licence answer comes asynchronously; poll returns null after ten seconds, which
        // assertNotNull turns into a failure.
        Syledex.LicenseCheckResult answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer);
        assertEquals(LicenseServer.REFUSED, answer.code);
        assertEquals(LicenseServer.MESSAGE, answer.message);
    }

    @Test
    public void theLastLicenceAnswersMessageIsKept() {
        // A server-style JSON answer is parsed directly, and the message it carries must be what
        // the getter returns afterwards.
        Syledex.ProccessServerResponse("{\"code\":410,\"message\":\"Key expired.\"}");
        assertEquals("Key expired.", Syledex.GetLicensingErrorMessage());
    }

    @Test
    public void theDeviceIdIsTheDevicesOwn() {
        // The secure ANDROID_ID is written before the config is built, because the device id is
        // expected to be picked up from it then.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7c");
        new SyledexConfig(app, "", null);
        assertEquals("5e1f0a7c", Syledex.GetDeviceId());
    }

    @Test
    public void keysAndContextsAreCheckedBeforeTheCore() {
        // Both a null key and a null context must raise IllegalStateException, not
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> Syledex.InitializeWithLicenseKey(app, null, null));
        assertThrows(IllegalStateException.class, () -> Syledex.InitializeWithLicenseKey(null, "key", null));
    }

    @Test
    public void globalEngineOptionsAreStored() {
        SyledexConfig.SetThreadsLimit(1);
        assertEquals(1, SyledexConfig.GetThreadsLimit());
        // The limit may not exceed the host's processor count; on a four-core host, 5 throws while
        // 1 through 4 are stored.
        assertThrows(IllegalArgumentException.class,
                () -> SyledexConfig.SetThreadsLimit(Runtime.getRuntime().availableProcessors() + 1));
        SyledexConfig.SetMulticodeCachingEnabled(true);
        assertTrue(SyledexConfig.IsMulticodeCachingEnabled());
        SyledexConfig.SetMulticodeCachingEnabled(false);
        assertFalse(SyledexConfig.IsMulticodeCachingEnabled());
        // The duration comes back unchanged as 1500; its unit is not asserted here.
        SyledexConfig.SetMulticodeCachingDuration(1500);
        assertEquals(1500, SyledexConfig.GetMulticodeCachingDuration());
    }

    @Test
    public void aConfigsOwnCustomOptionWinsOverTheGlobalOne() {
        Syledex.Config own = new SyledexConfig(app, "", null).getDecoderConfig();
        Syledex.Config other = new SyledexConfig(app, "", null).getDecoderConfig();
        // The global value is set first, then overridden on one config only; the other config has
        // no own value and falls back to the global 5.
        Syledex.SetCustomOptionGlobal("quietZoneMin", 5);
        Syledex.SetCustomOption(own, "quietZoneMin", 2);
        assertEquals(2, Syledex.GetCustomOption(own, "quietZoneMin"));
        assertEquals(5, Syledex.GetCustomOption(other, "quietZoneMin"));
        // A name never set on either level reads as 0 instead of failing.
        assertEquals(0, Syledex.GetCustomOption(other, "neverSet"));
    }

    @Test
    public void vinsNeedSeventeenAllowedCharactersAndWhereAskedTheCheckDigit() {
        // The last argument 1 asks for the check digit, which sits in the ninth character; both
        // strings pass with it.
        assertTrue(Syledex.IsStringVINCompliant("1M8GDM9AXKP042788", 1));
        assertTrue(Syledex.IsStringVINCompliant("1HGCM82633A004352", 1));
        // This string differs from the first only in the ninth character, so it fails with the
        // check digit and passes with 0, which skips it.
        assertFalse(Syledex.IsStringVINCompliant("1M8GDM9A1KP042788", 1));
        assertTrue(Syledex.IsStringVINCompliant("1M8GDM9A1KP042788", 0));
        // Even without the check digit, a letter O, a 16-character string and lowercase letters
        // are all refused.
        assertFalse(Syledex.IsStringVINCompliant("1M8GDM9AXKP04278O", 0));
        assertFalse(Syledex.IsStringVINCompliant("1M8GDM9AXKP04278", 0));
        assertFalse(Syledex.IsStringVINCompliant("1m8gdm9axkp042788", 0));
    }

    @Test
    public void theDecoderIsBusyUntilItsResultsAreHandedOn() throws Exception {
        // handedOn tells the test the result callback has started, and release keeps that callback
        // blocked so the busy flag can be read while results are still being handed on.
        CountDownLatch handedOn = new CountDownLatch(1), release = new CountDownLatch(1);
        Syledex.DecodeImageAsync(new SyledexConfig(app, "", null).getDecoderConfig(), new Syledex.BKImage(new byte[4], 2, 2, 1),
                (results, image) -> {
                    handedOn.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                });
        assertTrue(handedOn.await(10, TimeUnit.SECONDS));
        // The flag must still be set while the callback is blocked, so busy covers the hand-off
        // and not just the decoding.
        assertTrue(Syledex.IsDecoderBusy());
        release.countDown();
        // Once the callback is released the flag must clear within ViewHarness.await's wait.
        assertTrue(ViewHarness.await(() -> !Syledex.IsDecoderBusy()));
    }

    @Test
    public void decoderSettings() {
        Syledex.Config decoders = new SyledexConfig(app, "", null).getDecoderConfig();
        // Forty decoder types are offered, and the ALL template in the helper tests enables the
        // same count.
        assertEquals(40, decoders.GetAvailableDecoders().length);
        // The enabled list keeps the order it was given in.
        decoders.SetEnabledDecoders(new Syledex.DecoderType[] {Syledex.DecoderType.QR, Syledex.DecoderType.KIX});
        assertArrayEquals(new Syledex.DecoderType[] {Syledex.DecoderType.QR, Syledex.DecoderType.KIX},
                decoders.GetEnabledDecoders());
        Syledex.SpecificConfig kix = decoders.GetConfigForDecoder(Syledex.DecoderType.KIX);
        assertEquals("PostNL KIX", kix.typeName);
        // With the empty licence key used here, KIX reports itself unlicensed.
        assertFalse(kix.licensed);
        // setLengthRange returns 0 when it accepts and -1 for an inverted or negative range; the
        // two refused calls leave the 4 to 10 range untouched, as the next asserts show.
        assertEquals(0, kix.setLengthRange(4, 10));
        assertEquals(-1, kix.setLengthRange(10, 5));
        assertEquals(-1, kix.setLengthRange(-1, 5));
        assertEquals(4, kix.minimumLength);
        assertEquals(10, kix.maximumLength);
        // An empty array is accepted and leaves no decoder enabled.
        decoders.SetEnabledDecoders(new Syledex.DecoderType[0]);
        assertEquals(0, decoders.GetEnabledDecoders().length);
    }

    @Test
    public void theRegionOfInterestMustLieInsideTheFrame() {
        SyledexConfig config = new SyledexConfig(app, "", null);
        // The arguments are read back as left 10 and width 50, so the third value is the width.
        config.setRegionOfInterest(10, 20, 50, 60);
        assertEquals(50f, config.getRegionOfInterest().width, 0f);
        // Three regions are refused: left 99.5 with width 0.5, a zero width, and left 60 with
        // width 50, which ends at 110.
        assertThrows(IllegalArgumentException.class, () -> config.setRegionOfInterest(99.5f, 0, 0.5f, 10));
        assertThrows(IllegalArgumentException.class, () -> config.setRegionOfInterest(0, 0, 0, 10));
        assertThrows(IllegalArgumentException.class, () -> config.setRegionOfInterest(60, 0, 50, 10));
        // Refused calls leave the earlier region in place, with its left still at 10.
        assertEquals(10f, config.getRegionOfInterest().left, 0f);
    }
}
