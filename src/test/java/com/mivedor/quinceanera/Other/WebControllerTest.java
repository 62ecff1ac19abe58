/*
 * Starts the web screen with a url extra, as the gift, help and link buttons do, and checks that
 * its WebView receives that address and that the back button finishes the activity.
 */
package com.mivedor.quinceanera.Other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.mivedor.quinceanera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebControllerTest {

    @Test
    public void aPageOpensWithItsUrlAndBackCloses() {
        // as the gift, help and link buttons start it
        String gift = "https://example.com/gifts/blender";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebController.class).putExtra("url", gift);
        WebController web = Robolectric.buildActivity(WebController.class, intent).setup().get();
        // The shadow records the last url handed to the WebView, so the check needs no page to
        // load.
        assertEquals(gift, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        web.findViewById(R.id.backButton).performClick();
        assertTrue(web.isFinishing());
    }
}
