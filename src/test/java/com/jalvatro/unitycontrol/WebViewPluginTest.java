/*
 * Exercises two WebView overlay plugins, one in this package and one in topicview, inside a
 * Robolectric game activity. The shadow HistoryWebView answers canGoBackOrForward from the
 * shadow's recorded history so GoBack can be tested. Before each test the plugins' static layout
 * field is cleared, so each test's overlay is built on its new activity. Tests reach each plugin's
 * private mWebView by reflection and drive its WebViewClient, WebChromeClient and "Unity"
 * JavaScript interface directly. They compare UnityPlayer.messages and the last loaded URL, and
 * idle the main looper for a second so Move animations finish.
 */
package com.jalvatro.unitycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewPluginTest.HistoryWebView.class)
public class WebViewPluginTest {

    /**
     * Both plugins load this asset page when a page fails.
     */
    static final String ERROR_PAGE = "file:///android_asset/webview/webviewError.html";

    /** A WebView whose history answers canGoBackOrForward, as the browser engine does. */
    @Implements(WebView.class)
    public static class HistoryWebView extends ShadowWebView {
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // The target index is the current index plus steps; with three entries and current
            // index 2, a step of -1 gives 1 and is allowed, while +1 gives 3 and is not.
            WebBackForwardList history = copyBackForwardList();
            int index = history.getCurrentIndex() + steps;
            return index >= 0 && index < history.getSize();
        }
    }

    private MyUMShareActivity activity;

    @Before
    public void startGame() throws Exception {
        activity = Robolectric.buildActivity(MyUMShareActivity.class).setup().get();
        UnityPlayer.messages.clear();
        // the overlay is kept for the process; each test starts a new game activity
        for (Class<?> plugin : new Class<?>[]{WebViewPlugin.class, com.jalvatro.topicview.WebViewPlugin.class}) {
            // layout is static, so null is passed as the receiver when clearing it.
            Field layout = plugin.getDeclaredField("layout");
            layout.setAccessible(true);
            layout.set(null, null);
        }
    }

    static WebView webView(Object plugin) throws Exception {
        // Reads the plugin's own mWebView field; a field inherited from a superclass would not be
        // found.
        Field field = plugin.getClass().getDeclaredField("mWebView");
        field.setAccessible(true);
        return (WebView) field.get(plugin);
    }

    @Test
    public void overlayHoldsTheWebViewAtItsMargins() throws Exception {
        WebViewPlugin plugin = new WebViewPlugin();
        plugin.Init("web");
        // LoadURL comes after Init, which creates the WebView.
        plugin.LoadURL("https://news.example/");
        plugin.SetMargins(10, 20, 30, 40);
        WebView web = webView(plugin);
        assertEquals("https://news.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The WebView sits in a container that is itself a direct child of the content view.
        assertSame(activity.findViewById(android.R.id.content), web.getParent().getParent());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 30, 40), Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
        plugin.SetVisibility(false);
        assertEquals(View.GONE, web.getVisibility());
        plugin.SetVisibility(true);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void failedLoadShowsTheErrorPageWhoseRefreshReloads() throws Exception {
        WebViewPlugin plugin = new WebViewPlugin();
        plugin.Init("web");
        WebView web = webView(plugin);
        // An error code of -2 makes the client load the error page in place of the failing URL.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://news.example/a");
        assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());
        ((UnityWebViewClient) shadowOf(web).getJavascriptInterface("Unity")).reflesh();
        assertEquals("https://news.example/a", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void topicPageEventsReachUnity() throws Exception {
        com.jalvatro.topicview.WebViewPlugin plugin = new com.jalvatro.topicview.WebViewPlugin();
        plugin.Init("topic");
        WebView web = webView(plugin);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://news.example/", null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        client.onPageFinished(web, "https://news.example/");
        client.onReceivedError(web, -2, "offline", "https://news.example/a");
        assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());
        ((com.jalvatro.topicview.UnityWebViewClient) shadowOf(web).getJavascriptInterface("Unity")).reflesh();
        // Each client callback becomes one message for the "topic" object, in the order it was
        // called.
        assertEquals(Arrays.asList("topic.onLoadStartUnity(https://news.example/)", "topic.onProgressChange(50)",
                "topic.onLoadFinishUnity(https://news.example/)", "topic.onLoadFailUnity(https://news.example/a)",
                "topic.onRefleshUnity(https://news.example/a)"), UnityPlayer.messages);

        // the game destroys the view while it moves in
        plugin.Move(0, 100, 0, 0, 300, "topic", "onMoveInDone");
        // Destroy during the move still lets the move finish; after a second the WebView is
        // detached and the done callback arrives as the sixth message.
        plugin.Destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(web.getParent());
        assertEquals("topic.onMoveInDone()", UnityPlayer.messages.get(5));
    }

    @Test
    public void goBackStepsOverTheErrorPageThenMoveAndDestroy() throws Exception {
        WebViewPlugin plugin = new WebViewPlugin();
        plugin.Init("web");
        WebView web = webView(plugin);
        // The error page sits between two real pages in the history.
        shadowOf(web).pushEntryToHistory("https://news.example/");
        shadowOf(web).pushEntryToHistory(ERROR_PAGE);
        shadowOf(web).pushEntryToHistory("https://news.example/a");
        // Going back from the last page skips the error page and lands on the first page,
        // reporting true; a second GoBack has nothing earlier and reports false.
        plugin.GoBack("web", "onBack");
        assertEquals("https://news.example/", web.getUrl());
        plugin.GoBack("web", "onBack");
        assertEquals(Arrays.asList("web.onBack(true)", "web.onBack(false)"), UnityPlayer.messages);

        plugin.Move(0, 100, 0, 0, 300, "web", "onMoveInDone");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("web.onMoveInDone()", UnityPlayer.messages.get(2));
        // After moving in and then out, each done callback arrives in turn and the outward move
        // detaches the WebView.
        plugin.Move(100, 0, 0, 0, 300, "web", "onMoveOutDone");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("web.onMoveOutDone()", UnityPlayer.messages.get(3));
        assertNull(web.getParent());

        WebViewPlugin another = new WebViewPlugin();
        another.Init("web");
        WebView second = webView(another);
        // Destroy right after Init also detaches the WebView.
        another.Destroy();
        assertNull(second.getParent());
    }
}
