/*
 * Runs the statistics SDK end to end against a local CollectionServer whose url replaces the cloud
 * url. Each test records uses, events or errors, sends through the callback-driven send helper and
 * inspects the JSON bodies the server received. setUp clears the SDK's initialized flag and
 * initialises it with the fresh application; tearDown turns uncaught-exception reporting off and
 * stops the server. The last two tests cover the health-centre PayloadManager upload and both
 * copies of containSubs.
 */
package com.talletia.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.MiEasyMode.EHealthyCenter.EHealthyCenterManager;
import com.android.MiEasyMode.EHealthyCenter.PayloadManager;
import com.talletia.statistics.sdk.GlobalInfo;
import com.talletia.statistics.sdk.ZTEStatistics;

import dcs.CollectionServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The statistics SDK as a caller uses it, sending to the stand-in collection server. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private CollectionServer server;

    @Before
    public void setUp() throws Exception {
        GlobalInfo.initialized = false; // each test has a new application
        ZTEStatistics.init(RuntimeEnvironment.getApplication());
        server = new CollectionServer();
        // Set after init, so this test's sends go to this server.
        ZTEStatistics.setCloudUrl(server.url());
    }

    @After
    public void tearDown() {
        // The setting is static in the SDK, so it is reset here and can't carry into the next
        // test.
        ZTEStatistics.setReportUncaughtExceptions(false);
        server.stop();
    }

    private static boolean send() throws InterruptedException {
        // The callback may run on another thread: the array carries its result out, and await
        // gives the happens-before that makes result[0] visible; the 20 s limit fails the test
        // instead of hanging it.
        boolean[] result = new boolean[1];
        CountDownLatch done = new CountDownLatch(1);
        ZTEStatistics.sendCollectionInfo(success -> {
            result[0] = success;
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    /** The payloads of the one post the server got. */
    private JSONArray received() throws Exception {
        // Exactly one post is expected; its body is a JSON array with one object per payload.
        assertEquals(1, server.received.size());
        return new JSONArray(server.received.get(0));
    }

    private static JSONObject firstEvent(JSONObject payload) throws Exception {
        return payload.getJSONArray("Events").getJSONObject(0);
    }

    @Test
    public void usesAndEventsAreSentToTheCloudUrlOnce() throws Exception {
        ZTEStatistics.increaseUseTimes();
        ZTEStatistics.onEvent("open");
        ZTEStatistics.onEvent("call", "contact");
        ZTEStatistics.onEvent("buy", "price", "12");

        // Four payloads in call order: the launch record from increaseUseTimes, then the three
        // events.
        assertTrue(send());
        JSONArray payloads = received();
        assertEquals(4, payloads.length());
        JSONObject launch = payloads.getJSONObject(0);
        assertEquals("launch", launch.getString("type"));
        assertTrue(launch.getJSONObject("record").getJSONObject("launch").has("time"));
        assertEquals("statistics V1.0.0", launch.getString("sdk_version"));
        assertEquals("unknown", launch.getJSONObject("device").getString("network_type"));
        assertEquals("event", payloads.getJSONObject(1).getString("type"));
        assertEquals("open", firstEvent(payloads.getJSONObject(1)).getString("event_id"));
        assertFalse(firstEvent(payloads.getJSONObject(1)).has("property_id"));
        assertEquals("contact", firstEvent(payloads.getJSONObject(2)).getString("property_id"));
        JSONObject buy = firstEvent(payloads.getJSONObject(3));
        assertEquals("buy", buy.getString("event_id"));
        assertEquals("price", buy.getString("property_id"));
        assertEquals("12", buy.getString("property_text"));

        // what was sent is gone: the next send has nothing to post
        assertTrue(send());
        // The second send still succeeds, but the server's count stays at one, so nothing was
        // posted again.
        assertEquals(1, server.received.size());
    }

    @Test
    public void aFailedSendKeepsThePayloadsForTheNextTry() throws Exception {
        ZTEStatistics.onEvent("open");
        // Stopping the server makes the post fail, so send reports false; the payload stays and
        // reaches the new server on the next try.
        server.stop();
        assertFalse(send());

        server = new CollectionServer();
        ZTEStatistics.setCloudUrl(server.url());
        assertTrue(send());
        assertEquals("open", firstEvent(received().getJSONObject(0)).getString("event_id"));
    }

    @Test
    public void clearDropsWhatWasCollected() throws Exception {
        ZTEStatistics.increaseUseTimes();
        ZTEStatistics.onEvent("open");
        ZTEStatistics.clear();
        assertTrue(send());
        // After clear the send reports success without posting anything.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void anErrorIsSent() throws Exception {
        try {
            Integer.parseInt("x");
        } catch (NumberFormatException e) {
            ZTEStatistics.onError(e);
        }
        assertTrue(send());
        JSONObject payload = received().getJSONObject(0);
        assertEquals("exception", payload.getString("type"));
        JSONObject exception = payload.getJSONObject("record").getJSONObject("exception");
        // A caught error passed to onError is recorded with type "0"; an uncaught one gets "1"
        // (see the next test).
        assertEquals("0", exception.getString("type"));
        assertTrue(exception.getString("info").startsWith("[java.lang.NumberFormatException"));
    }

    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        // The uncaught handler runs on the dying thread before it ends, so join returns only after
        // the first crash was recorded and before reporting is turned off.
        thread.join();
    }

    @Test
    public void anUncaughtExceptionIsRecordedOnlyWhenEnabled() throws Exception {
        ZTEStatistics.setReportUncaughtExceptions(true);
        crash("first");
        ZTEStatistics.setReportUncaughtExceptions(false);
        crash("second");

        assertTrue(send());
        JSONArray payloads = received();
        assertEquals(1, payloads.length());
        JSONObject exception = payloads.getJSONObject(0).getJSONObject("record").getJSONObject("exception");
        assertEquals("1", exception.getString("type"));
        assertTrue(exception.getString("info").contains("first"));
    }

    @Test
    public void healthCentreUploadPostsItsJsonAndResetsItsCounts() throws Exception {
        // The count is static; ensureRunning starts the upload, and the loop polls up to 2000 × 10
        // ms, about 20 s, for the count to return to 0.
        EHealthyCenterManager.mJson = new JSONObject().put("pedometer", 3);
        PayloadManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        PayloadManager.getInstance().ensureRunning();
        for (int i = 0; i < 2000 && EHealthyCenterManager.mJson.getInt("pedometer") != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, EHealthyCenterManager.mJson.getInt("pedometer"));
        // The body posted is the JSON as it was before the reset, with pedometer 3.
        assertEquals("{\"pedometer\":3}", server.received.get(0));
    }

    @Test
    public void aCharacterIsCountedAlsoAsTheLast() {
        // "a,b," holds two commas, one of them the last character, and both copies count it: 2.
        assertEquals(2, com.talletia.statistics.sdk.util.Util.containSubs("a,b,", ","));
        assertEquals(2, com.android.MiEasyMode.EHealthyCenter.Util.containSubs("a,b,", ","));
    }
}
