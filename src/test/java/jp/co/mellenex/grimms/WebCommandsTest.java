/*
 * Exercises MainActivity.procWebCommands for the web view, browse and cookie commands. After
 * idling, the web view dialog is found by the tag "webview_dialog". The tests check whether it
 * loads by GET or POST, which links stay inside it, and how closing or a load error is reported as
 * notifyWebViewResult(completed, url) exactly once. They also check which intent browse starts and
 * when cookies are deleted. PostingWebView records postUrl into a static field, and setUp clears
 * that field.
 */
package jp.co.mellenex.grimms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.ShadowNative;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebCommandsTest.PostingWebView.class)
public class WebCommandsTest
{
    /** Robolectric's WebView shadow does not record postUrl. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView
    {
        /**
         * Static so the test can read it without the shadow instance. It holds "url body" for the
         * last post, or null when nothing was posted.
         */
        static String posted;

        @Implementation
        protected void postUrl(String url, byte[] data)
        {
            // The body bytes become a string with the platform charset, which is enough for the
            // ASCII form "a=1&b=2".
            posted = url + " " + new String(data);
        }
    }

    private static final String URL = "https://www.game-title.example/news";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp()
    {
        ShadowNative.clear();
        PostingWebView.posted = null;
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    private Dialog openWebView(String method)
    {
        // The payload fields select the URL, whether a scheme URL is used, the HTTP method, and
        // the form data sent on POST.
        activity.procWebCommands(MainActivity.Commands.WEB_VIEW, "{\"url\":\"" + URL + "\",\"has_scheme_url\":false,"
                + "\"method_type\":\"" + method + "\",\"send_data\":\"a=1&b=2\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("webview_dialog")).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static WebView webView(Dialog dialog)
    {
        return (WebView) dialog.findViewById(R.id.webView1);
    }

    private Intent started()
    {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks for exactly one result, carrying the completed flag and the URL that was opened.
     */
    private static void assertResult(boolean completed)
    {
        assertEquals(1, ShadowNative.calls("notifyWebViewResult").size());
        assertArrayEquals(new Object[] {completed, URL}, ShadowNative.last("notifyWebViewResult").args);
    }

    @Test
    public void webViewPostsDataAndCloseButtonReportsTrue()
    {
        Dialog dialog = openWebView("POST");
        // With POST, send_data goes as the body through postUrl, so posted reads "URL a=1&b=2".
        assertEquals(URL + " a=1&b=2", PostingWebView.posted);

        dialog.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertResult(true);
    }

    @Test
    public void allowedHostsStayOthersLeave()
    {
        Dialog dialog = openWebView("GET");
        WebView view = webView(dialog);
        // With GET, the URL is loaded with loadUrl and nothing is posted.
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        assertNull(PostingWebView.posted);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Returning false keeps the link inside the web view, and no intent is started. Hosts
        // under game-title.example and publisher.example stay, but notpublisher.example leaves
        // through an ACTION_VIEW intent. Leaving reports no result.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://cache.game-title.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://img.publisher.example/b"));
        assertNull(started());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://notpublisher.example/c"));
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://notpublisher.example/c", out.getDataString());
        assertTrue(ShadowNative.calls("notifyWebViewResult").isEmpty());
    }

    @Test
    public void backKeyReportsTrue()
    {
        Dialog dialog = openWebView("GET");
        // True means the dialog consumed Back; the dialog closes and reports completed.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertResult(true);
    }

    private void loadError(WebView view, boolean mainFrame)
    {
        // The proxy answers isForMainFrame with the given flag, and every other method with null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? mainFrame : null);
        shadowOf(view).getWebViewClient().onReceivedError(view, request, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "lookup"; }
        });
    }

    @Test
    public void loadErrorReportsFalseAndShowsErrorDialog()
    {
        Dialog dialog = openWebView("GET");
        WebView view = webView(dialog);
        // An image or script of the page that fails leaves the page open.
        loadError(view, false);
        assertTrue(dialog.isShowing());
        assertTrue(ShadowNative.calls("notifyWebViewResult").isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A main-frame error closes the dialog, reports false, and shows an alert whose message
        // ends with the error code.
        loadError(view, true);
        assertFalse(dialog.isShowing());
        assertResult(false);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("通信エラー", shadowOf(alert).getTitle());
        assertTrue(shadowOf(alert).getMessage().toString().endsWith("エラーコード:" + WebViewClient.ERROR_HOST_LOOKUP));
    }

    @Test
    public void browseOpensUrlOrInstalledAppsScheme()
    {
        String browse = "{\"url\":\"" + URL + "\",\"has_scheme_url\":true,\"scheme_url\":\"grimms://open\",\"package_name\":\"com.example.app\"}";
        activity.procWebCommands(MainActivity.Commands.WEB_BROWSE, browse);
        // Without the app installed, browse opens the plain url in a viewer.
        assertEquals(URL, started().getDataString());

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "com.example.app.Main";
        // A launcher entry for com.example.app makes the package resolvable, so browse then opens
        // scheme_url instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.app"), info);
        activity.procWebCommands(MainActivity.Commands.WEB_BROWSE, browse);
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("grimms://open", out.getDataString());
    }

    @Test
    public void deleteCookieRemovesCookies()
    {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(URL, "sid=1");
        // %b is filled with true or false by String.format below.
        String payload = "{\"url\":\"\",\"has_scheme_url\":false,\"domain_list_empty\":%b}";
        activity.procWebCommands(MainActivity.Commands.DELETE_COOKIE, String.format(payload, true));
        shadowOf(Looper.getMainLooper()).idle();
        // With domain_list_empty true, the cookie stays. With false, the cookies for URL are
        // removed. Each check idles the main looper first so posted work has run.
        assertEquals("sid=1", cookies.getCookie(URL));

        activity.procWebCommands(MainActivity.Commands.DELETE_COOKIE, String.format(payload, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cookies.getCookie(URL));
    }
}
