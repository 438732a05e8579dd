/*
 * JUnit rule that, around each test, starts a local PayServer on a free loopback port. It points
 * the SDK at that server through a system property and the Client product id and key. It then
 * builds a Robolectric activity, loads BlueManager's URLs and sends every pay callback into
 * results. Tests call await or awaitResult, which run the main looper while the SDK's worker
 * threads talk to the server.
 */
package com.lanrevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.Client;
import com.lanrevan.stubs.PayServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server, points the SDK at it as a caller would, and collects the results
 * that reach the caller's IPayCallback.
 */
public class PayServerRule extends ExternalResource {
    public PayServer server;
    public Activity activity;
    /**
     * Copy-on-write, so the test thread can poll the list while another thread adds to it.
     */
    public final List<BlueMessage> results = new CopyOnWriteArrayList<>();

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the OS choose a free port. The id and key must match the Client values set
        // below, or the server refuses every enveloped request.
        server = new PayServer(0, "test-product", "test-key");
        // This is set before loadUrls so that the URLs it loads point at this server.
        System.setProperty("lanrevan.server", server.url());
        Client.setProductId("test-product");
        Client.setEncrypt("test-key");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlueManager.loadUrls(activity);
        BlueManager.setPayCallback(results::add);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until done holds, while worker threads talk to the server. */
    public static void await(BooleanSupplier done) {
        // Gives up after ten seconds, so a lost result fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Tasks posted to the paused main looper only run when it is idled, so results are
            // delivered here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public BlueMessage awaitResult() {
        await(() -> !results.isEmpty());
        // Only the first result is returned; later ones stay in results for the test to read.
        return results.get(0);
    }
}
