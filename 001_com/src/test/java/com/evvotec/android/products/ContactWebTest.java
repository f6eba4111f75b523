/*
 * Drives the contact and web screens under Robolectric, with the test backend rule running, and
 * reads each started intent from the application's shadow. The first test opens the contact screen
 * from the dashboard menu, then taps the phone and mail spans, the social buttons and the
 * privacy-policy link. The second test loads a configured products URL in a WebView and walks its
 * back history. It then checks the company-info document URL and shows that a page opened without
 * an active network reports a bad connection.
 */
package com.evvotec.android.products;

import static com.evvotec.android.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvotec.android.AppTestSupport;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.screens.activities.ContactActivity;
import com.evvotec.android.screens.activities.DashboardActivity;
import com.evvotec.android.screens.activities.WebviewActivity;
import com.evvotec.android.screens.common.BaseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ContactWebTest {

    @Rule
    public final AppTestSupport.Backend server = new AppTestSupport.Backend();

    @Test
    public void contactDialsMailsAndOpensSocialPagesAndThePrivacyPolicy() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        BaseActivity dashboard = AppTestSupport.open(host, DashboardActivity.class, null);
        // Opening goes through the dashboard menu item, so the test follows the same path as a
        // user.
        dashboard.getMenu().onMenuItemClick(R.id.menu_item_contact);
        ContactActivity contact = host.runUntilOnTop(ContactActivity.class, 5000);
        // The info text is waited for, because its view may not exist yet when the activity first
        // comes to the top.
        host.runUntil(() -> contact.findViewById(R.id.contact_info_text) != null, 3000);

        TextView info = contact.findViewById(R.id.contact_info_text);
        // The phone number is a clickable span inside one TextView rather than its own view, so
        // the span is found by its shown text and clicked directly.
        span(info, "+1 555 0100").onClick(info);
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+1 555 0100", dial.getAction() + " " + dial.getDataString());
        span(info, "info@example.com").onClick(info);
        // The started activity wraps the mail intent in EXTRA_INTENT, so the SENDTO action and
        // address are read from the inner intent.
        Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " info@example.com", mail.getAction() + " " + mail.getData().getSchemeSpecificPart());
        assertEquals(contact.getString(R.string.share_email_contant_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        ViewGroup row1 = contact.findViewById(R.id.contact_social);
        ViewGroup row2 = contact.findViewById(R.id.contact_social_2);
        // Both counts go into one string, so a failure shows both rows at once.
        assertEquals("4 + 2", row1.getChildCount() + " + " + row2.getChildCount());
        row1.getChildAt(0).performClick();
        // The first button of the first row and the second button of the second row each start a
        // view intent carrying their page URL.
        assertEquals("https://www.instagram.com/", shadowOf(app()).getNextStartedActivity().getDataString());
        row2.getChildAt(1).performClick();
        assertEquals("https://www.linkedin.com/", shadowOf(app()).getNextStartedActivity().getDataString());

        contact.findViewById(R.id.privacyPolicy).performClick();
        String policy = shadowOf(app()).getNextStartedActivity().getDataString();
        // Only the prefix is fixed; the language parameter value is left open.
        assertTrue(policy, policy.startsWith("https://policy-host.example/app/1/protecto/privacypolicy?language="));
    }

    @Test
    public void webPagesFromTheMenuWalkBackThroughTheirHistoryAndNeedTheNetwork() {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        // The products URL is stored in shared preferences before the dashboard opens, and the
        // products menu item then loads that URL in a WebviewActivity.
        WhiteLabelApplication.getSharedPreferences().edit()
                .putString("productsUrl", "https://shop.example/products").commit();
        BaseActivity dashboard = AppTestSupport.open(host, DashboardActivity.class, null);
        dashboard.getMenu().onMenuItemClick(R.id.menu_item_products);
        WebviewActivity page = host.runUntilOnTop(WebviewActivity.class, 5000);
        WebView web = page.findViewById(R.id.webView);
        assertEquals("https://shop.example/products", shadowOf(web).getLastLoadedUrl());
        // the page, then a link the user follows, enter the page history as the engine loads them
        shadowOf(web).pushEntryToHistory("https://shop.example/products");
        shadowOf(web).pushEntryToHistory("https://shop.example/products/silk-matt");
        // With two entries, the first back press calls goBack once and the activity keeps running.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The second back press finishes the activity instead of going back again.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // Waits until the finishing WebviewActivity has left the top before a fresh dashboard is
        // opened.
        host.runUntil(() -> !(host.top() instanceof WebviewActivity), 3000);

        BaseActivity again = AppTestSupport.open(host, DashboardActivity.class, null);
        again.getMenu().onMenuItemClick(R.id.menu_item_companyinfo);
        WebviewActivity pdf = host.runUntilOnTop(WebviewActivity.class, 5000);
        // Company info is shown through the Google Docs embedded viewer, with the document URL
        // from resources appended.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + pdf.getString(R.string.companyinfo_url),
                shadowOf((WebView) pdf.findViewById(R.id.webView)).getLastLoadedUrl());

        // Clearing the active network info makes the device report no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent painter = new Intent().putExtra("url", "https://painters.example/").putExtra("screenName", "Find Your Painter");
        AppTestSupport.open(host, WebviewActivity.class, painter);
        // Opening a WebviewActivity with a url and screenName extra then shows the bad_connection
        // message in a dialog.
        assertEquals(app().getString(R.string.bad_connection), AppTestSupport.dialogMessage());
    }

    /**
     * Returns the first ClickableSpan over the first occurrence of the shown text. It throws if no
     * span covers that range.
     */
    private static ClickableSpan span(TextView text, String shown) {
        Spanned spanned = (Spanned) text.getText();
        int start = spanned.toString().indexOf(shown);
        return spanned.getSpans(start, start + shown.length(), ClickableSpan.class)[0];
    }
}
