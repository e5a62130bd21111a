/*
 * Checks the web screens: the JavaScript bridge codes in HtmlActivity, and TaskSelectActivity
 * loading its page with the session cookie after sign-in and closing on code 200. It also checks
 * that the TaskSelect dialog puts a single layout in its content view.
 */
package org.renbetor.pt_tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WebScreensTest extends AppTestBase {

    @Test
    public void htmlScreenBridgeCodes() {
        Intent intent = new Intent(app, HtmlActivity.class).putExtra(HtmlActivity.URL, app.getcustomer());
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        AndroidtoJs bridge = (AndroidtoJs) shadowOf(page.mwebview).getJavascriptInterface("androidui");
        // Code 300 stores data, 301 returns it, non-JSON gives null, 201 reloads once and 200
        // finishes.
        assertNull(bridge.result("{\"code\":300,\"data\":\"kept\"}"));
        assertEquals("kept", bridge.result("{\"code\":301}"));
        assertNull(bridge.result("<html>"));
        bridge.result("{\"code\":201}");
        assertEquals(1, shadowOf(page.mwebview).getReloadInvocations());
        bridge.result("{\"code\":200}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void taskSelectScreenLoadsWithCookiesAndCloses() throws Exception {
        signIn("o_task");
        TaskSelectActivity screen = Robolectric.buildActivity(TaskSelectActivity.class).setup().get();
        assertEquals(app.gettaskselect(), shadowOf(screen.mwebview).getLastLoadedUrl());
        // Signing in first leaves the session cookie, which the screen hands to CookieManager for
        // its page address.
        assertTrue(CookieManager.getInstance().getCookie(app.gettaskselect()).startsWith("PHPSESSID="));
        AndroidtoJs bridge = (AndroidtoJs) shadowOf(screen.mwebview).getJavascriptInterface("androidui");
        assertNull(bridge.result("not json"));
        bridge.result("{\"code\":200}");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void taskSelectDialogShowsInfoLayout() {
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class,
                new Intent().putExtra(HtmlActivity.URL, app.getcustomer())).setup().get();
        // Built on a started HtmlActivity, since a dialog needs an activity context for its
        // window.
        TaskSelect dialog = new TaskSelect(page);
        dialog.show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Exactly one child view sits under android.R.id.content.
        assertEquals(1, ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildCount());
    }
}
