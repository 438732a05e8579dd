/*
 * Checks BlueManager's static state directly. loadUrls takes its URLs from the system property
 * until cacheUrls stores a pair, and falls back to the property when the stored time is stale or
 * nothing was cached. registerPayment keeps only the first request for each transaction id, and
 * getPrice2 answers that request's price.
 */
package com.lanrevan.core.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanrevan.data.PayRequest;
import com.lanrevan.pay.ClientHelper;
import com.lanrevan.sdk.log.Share;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlueManagerTest {

    @Test
    public void cachedUrlsComeBackUntilTheCacheIsStale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.setProperty("lanrevan.server", "http://localhost:1");
        BlueManager.loadUrls(activity);
        assertEquals("http://localhost:1", BlueManager.apiUrl);
        // With nothing cached, the stat URL is the API URL with /stat appended.
        assertEquals("http://localhost:1/stat", BlueManager.statUrl);

        // cacheUrls takes the stat URL first and the API URL second.
        BlueManager.cacheUrls(activity, "http://cached/stat", "http://cached");
        BlueManager.loadUrls(activity);
        assertEquals("http://cached", BlueManager.apiUrl);
        assertEquals("http://cached/stat", BlueManager.statUrl);

        Share.init(activity, "LanreVan");
        // Backdating the stored time by 501 from generateSystemTime is enough for loadUrls to drop
        // the cache and go back to the property URL.
        Share.setInt("LanreVan_verionTime", ClientHelper.generateSystemTime() - 501);
        Share.commit();
        BlueManager.loadUrls(activity);
        assertEquals("http://localhost:1", BlueManager.apiUrl);

        // Nothing is cached while the current statUrl is unset.
        BlueManager.statUrl = null;
        // This pair is not stored, so the next load still gives the property URL.
        BlueManager.cacheUrls(activity, "http://other/stat", "http://other");
        BlueManager.loadUrls(activity);
        assertEquals("http://localhost:1", BlueManager.apiUrl);
    }

    @Test
    public void theFirstRequestForATransactionIdKeepsItsPrice() {
        assertTrue(BlueManager.registerPayment("T-reg", new PayRequest(null, "T-reg", "gem", 100, "12call", 0, false, "")));
        // A second request with the same id is refused and does not replace the first, so the
        // price stays 100, not 900.
        assertFalse(BlueManager.registerPayment("T-reg", new PayRequest(null, "T-reg", "gem", 900, "12call", 0, false, "")));
        assertEquals(100, BlueManager.getPrice2("T-reg", 5));
        // An id that was never registered gives back the default passed as the second argument.
        assertEquals(5, BlueManager.getPrice2("T-unknown", 5));
    }
}
