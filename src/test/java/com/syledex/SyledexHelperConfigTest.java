/*
 * Tests SyledexHelper's bridge between configs and JSON. A config is written to JSON and read back
 * into a fresh one. Malformed nodes are refused, and each template must apply and enable the
 * decoders it names. Settings must also load from a file and from an HTTPS URL. Outcomes are
 * recorded through the Answer callback. Answers for files and templates are checked right after
 * the call, so those paths must call back before returning, while the URL path answers
 * asynchronously and is awaited.
 */
package com.syledex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static com.syledex.Syledex.DecoderType.*;

@RunWith(RobolectricTestRunner.class)
public class SyledexHelperConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the one answer a config callback gives: null for success, else the failure. */
    private static class Answer implements SyledexConfigCallback {
        /**
         * Set by either callback method, so it tells whether any answer came; failure alone cannot
         * show a success.
         */
        boolean answered;
        SyledexException failure;

        @Override
        public void onSuccess() {
            answered = true;
        }

        @Override
        public void onFail(SyledexException exception) {
            answered = true;
            failure = exception;
        }
    }

    /**
     * Every test starts from a fresh config with an empty key and no licence listener.
     */
    private SyledexConfig newConfig() {
        return new SyledexConfig(app, "", null);
    }

    @Test
    public void aConfigWrittenAsJsonReadsBackTheSame() throws Exception {
        SyledexConfig written = newConfig();
        Syledex.Config decoders = written.getDecoderConfig();
        // Three decoders in a set order, so the round trip must keep both membership and order.
        decoders.SetEnabledDecoders(new Syledex.DecoderType[] {Code39, IDDocument, PostalIMB});
        decoders.Code39.setLengthRange(3, 12);
        decoders.Code39.checksumType = Syledex.Code39ChecksumType.Enabled;
        decoders.IDDocument.masterChecksumType = Syledex.StandardChecksumType.Enabled;
        decoders.decodingSpeed = Syledex.DecodingSpeed.Rigorous;
        written.setRegionOfInterest(10, 20, 30, 40);
        written.setBeepOnSuccessEnabled(false);

        SyledexConfig read = newConfig();
        // The JSON string is parsed and applied to a separate fresh config, so any setting the
        // writer omits or the reader ignores shows up as that config's default.
        SyledexHelper.applyJsonToConfig(read, new JSONObject(SyledexHelper.configToJSONString(written)));

        assertArrayEquals(new Syledex.DecoderType[] {Code39, IDDocument, PostalIMB}, read.getDecoderConfig().GetEnabledDecoders());
        assertEquals(12, read.getDecoderConfig().Code39.maximumLength);
        assertEquals(Syledex.Code39ChecksumType.Enabled, read.getDecoderConfig().Code39.checksumType);
        assertEquals(Syledex.StandardChecksumType.Enabled, read.getDecoderConfig().IDDocument.masterChecksumType);
        assertEquals(Syledex.DecodingSpeed.Rigorous, read.getDecoderConfig().decodingSpeed);
        assertEquals(30f, read.getRegionOfInterest().width, 0f);
        assertFalse(read.isBeepOnSuccessEnabled());
    }

    @Test
    public void badNodesAreRejected() {
        // Each document holds one value the helper must refuse; among them are the inverted Code39
        // range 9 to 3 and a region whose left 60 plus width 50 ends at 110, the same cases the
        // setters refuse.
        String[] bad = {
                "{\"decoder\":{\"Code39\":{\"minimumLength\":9,\"maximumLength\":3}}}",
                "{\"decoder\":{\"Msi\":{\"checksum\":99}}}",
                "{\"decoder\":{\"IDDocument\":{\"enabled\":true}}}",
                "{\"decoder\":{\"general\":{\"decodingSpeed\":9}}}",
                "{\"decoder\":{\"general\":{\"roi_x\":60,\"roi_y\":0,\"roi_w\":50,\"roi_h\":10}}}",
                "{\"syledexResolution\":99}",
        };
        for (String json : bad) {
            Answer answer = new Answer();
            // A bad file must be reported through onFail rather than thrown, and before the call
            // returns, since the answer is checked at once.
            SyledexHelper.applyConfigSettingsFromFile(newConfig(), write(json).getPath(), answer);
            assertTrue(json, answer.failure != null);
        }
    }

    @Test
    public void everyTemplateApplies() {
        // The template key is the assert message, so a failing template names itself.
        for (SyledexConfigTemplate template : SyledexConfigTemplate.values()) {
            Answer answer = new Answer();
            SyledexHelper.applyConfigSettingsFromTemplate(app, newConfig(), template, answer);
            // answered with no failure means onSuccess was called.
            assertTrue(template.getKey(), answer.answered);
            assertNull(template.getKey(), answer.failure);
        }
    }

    @Test
    public void templatesEnableTheDecodersTheyName() {
        // Templates fix both which decoders are enabled and the order GetEnabledDecoders reports
        // them in.
        assertArrayEquals(new Syledex.DecoderType[] {QR, QRMicro}, fromTemplate(SyledexConfigTemplate.QR).getDecoderConfig().GetEnabledDecoders());
        assertArrayEquals(new Syledex.DecoderType[] {PostalIMB, Postnet, Planet, AustralianPost, RoyalMail, KIX, JapanesePost},
                fromTemplate(SyledexConfigTemplate.POSTAL_CODES).getDecoderConfig().GetEnabledDecoders());
        assertEquals(40, fromTemplate(SyledexConfigTemplate.ALL).getDecoderConfig().GetEnabledDecoders().length);
        Syledex.Config dpm = fromTemplate(SyledexConfigTemplate.DPM).getDecoderConfig();
        // The DPM template turns DPM mode on for QR, QRMicro and Datamatrix alike.
        assertTrue(dpm.QR.dpmMode && dpm.QRMicro.dpmMode && dpm.Datamatrix.dpmMode);
        assertTrue(fromTemplate(SyledexConfigTemplate.VIN).getDecoderConfig().enableVINRestrictions);
        assertEquals(Syledex.StandardChecksumType.Enabled, fromTemplate(SyledexConfigTemplate.MRZ).getDecoderConfig().IDDocument.masterChecksumType);
        assertEquals(SyledexARMode.InteractiveEnabled, fromTemplate(SyledexConfigTemplate.AR).arConfig.getARMode());
    }

    private SyledexConfig fromTemplate(SyledexConfigTemplate template) {
        SyledexConfig config = newConfig();
        // The callback is null here, so template application must work without anyone to tell.
        SyledexHelper.applyConfigSettingsFromTemplate(app, config, template, null);
        return config;
    }

    private File write(String json) {
        try {
            // The temporary file is removed when the JVM exits; only its path reaches the helper.
            File file = File.createTempFile("config", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (Exception e) {
            // I/O errors become an AssertionError so the test fails without declaring checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void settingsFromAFile() {
        SyledexConfig config = newConfig();
        Answer answer = new Answer();
        // The file names Ean8 and vibration; afterwards Ean8 is the only enabled decoder and
        // vibration is on.
        SyledexHelper.applyConfigSettingsFromFile(config, write("{\"decoder\":{\"Ean8\":{\"enabled\":true}},\"vibrateOnSuccessEnabled\":true}").getPath(), answer);
        assertNull(answer.failure);
        assertArrayEquals(new Syledex.DecoderType[] {Ean8}, config.getDecoderConfig().GetEnabledDecoders());
        assertTrue(config.isVibrateOnSuccessEnabled());

        Answer missing = new Answer();
        // A path that does not exist must come back as a failure through the callback.
        SyledexHelper.applyConfigSettingsFromFile(config, "/no/such/config.json", missing);
        assertTrue(missing.failure != null);
    }

    @Test
    public void settingsFromAnHttpsUrl() throws Exception {
        // The server's key pair is loaded from target/test-tls.p12 in the working directory, so
        // the file must be there before this test runs.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/test-tls.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source make SSLContext use its defaults; the server only
        // needs its own key.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free loopback port, which is read back from the server
        // address below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Every path gets the same body, but only /config.json gets status 200, so the helper
            // must judge by the status code and not by whether a body arrived.
            boolean found = exchange.getRequestURI().getPath().equals("/config.json");
            byte[] body = "{\"decoder\":{\"Datamatrix\":{\"enabled\":true}}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "https://127.0.0.1:" + server.getAddress().getPort();
        try {
            SyledexConfig config = newConfig();
            Answer answer = fromUrl(config, base + "/config.json");
            assertNull(answer.failure);
            assertArrayEquals(new Syledex.DecoderType[] {Datamatrix}, config.getDecoderConfig().GetEnabledDecoders());

            Answer notFound = fromUrl(config, base + "/missing.json");
            // A 404 is reported as a failure whose message is exactly "URL connection failed".
            assertEquals("URL connection failed", notFound.failure.getMessage());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    private Answer fromUrl(SyledexConfig config, String url) throws InterruptedException {
        Answer answer = new Answer();
        SyledexHelper.applyConfigSettingsFromURL(config, url, answer);
        // The URL load answers on another thread, so the test waits until the callback has set
        // answered.
        assertTrue(ViewHarness.await(() -> answer.answered));
        return answer;
    }
}
