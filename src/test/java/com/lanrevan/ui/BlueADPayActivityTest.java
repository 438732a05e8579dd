/*
 * Launches BlueADPayActivity with different intents and checks what its WebView loaded: the
 * line_pay_url extra is loaded as given, and without that extra nothing is loaded.
 */
package com.lanrevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlueADPayActivityTest {

    private BlueADPayActivity launch(Intent intent) {
        return Robolectric.buildActivity(BlueADPayActivity.class, intent).setup().get();
    }

    @Test
    public void theLinePayUrlIsLoadedAndNoUrlLeavesThePageBlank() {
        BlueADPayActivity paying = launch(new Intent().putExtra("line_pay_url", "https://pay.example/line?order=7"));
        assertEquals("https://pay.example/line?order=7", shadowOf(paying.mWebView).getLastLoadedUrl());

        // An unrelated extra keeps the intent's extras present, so only the missing key is tested.
        BlueADPayActivity blank = launch(new Intent().putExtra("other", 1));
        assertNull(shadowOf(blank.mWebView).getLastLoadedUrl());
    }
}
