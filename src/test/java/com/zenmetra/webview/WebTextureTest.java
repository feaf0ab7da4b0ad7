/*
 * Tests ZenmetraWebBitmap, ZenmetraJavaWebTexture and ZenmetraWebViewClient together under
 * Robolectric, whose WebView draws nothing. loadedPage and rendered supply what the renderer
 * would: a background bitmap, a 64 by 32 size and an onPageFinished call. Each test then copies
 * frames from the page into a texture and reads pixels, errors, or the messages UnitySendMessage
 * logs under "Unity". The hash tests call the native ZenmetraHashCalculator, which works only once
 * the ZenmetraAndroidWebPlugin library is loaded.
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebTextureTest {

    private static final String URL = "https://example.com/";
    /**
     * Edge colour of the drawn page; the border of a sampling texture is expected to come out in
     * it.
     */
    private static final int BACKGROUND = 0xFF204060;

    /**
     * Kept so that the hash test can hash exactly the pixels that were drawn.
     */
    private Bitmap drawnPage;

    @Before
    public void setUp() {
        // The activity is not kept; building it sets UnityPlayer.currentActivity through its
        // onCreate.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** Plays the renderer: the page finishes at its size and draws varied pixels inside an even edge. */
    private ZenmetraWebBitmap loadedPage() {
        // Page "g1", 64 by 32, addresses its messages to the game object "Manager".
        ZenmetraWebBitmap page = new ZenmetraWebBitmap("g1", 64, 32, "Manager");
        page.LoadURL(URL);
        return rendered(page);
    }

    private ZenmetraWebBitmap rendered(ZenmetraWebBitmap page) {
        drawnPage = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        drawnPage.eraseColor(BACKGROUND);
        for (int y = 1; y < 31; y++) {
            for (int x = 1; x < 63; x++) {
                // Red is 4x and green 8y, both below 256 inside the edge: at (10, 5) the pixel is
                // 0xFF282800.
                drawnPage.setPixel(x, y, 0xFF000000 | (x << 18) | (y << 11));
            }
        }
        page.webView.setBackground(new BitmapDrawable(page.webView.getResources(), drawnPage));
        // With no layout pass, setting right and bottom gives the view its 64 by 32;
        // onPageFinished marks the page loaded.
        page.webView.setRight(64);
        page.webView.setBottom(32);
        page.webView.webViewClient.onPageFinished(page.webView, URL);
        return page;
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            // A request that is not for the main frame points at style.css, so minor errors name
            // that URL.
            public Uri getUrl() { return Uri.parse(mainFrame ? URL : URL + "style.css"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        };
    }

    private static long sent(String message) {
        // Counts exact lines in the "gameObject.method: message" form that UnitySendMessage logs.
        return ShadowLog.getLogsForTag("Unity").stream().filter(item -> item.msg.equals("UnitySendMessage " + message)).count();
    }

    /** Reads a pixel from GetData, whose bytes Robolectric gives as A, R, G, B. */
    private static int pixel(byte[] data, int width, int x, int y) {
        // Big-endian getInt turns the A, R, G, B bytes into the same ARGB int that getPixel
        // returns; (18, 9) in an 80-wide texture starts at byte (9 * 80 + 18) * 4 = 2952.
        return ByteBuffer.wrap(data).getInt((y * width + x) * 4);
    }

    @Test
    public void loadingCreatesTheViewAndBlankContentCountsAsLoaded() {
        ZenmetraWebBitmap page = new ZenmetraWebBitmap("g1", 64, 32, "Manager");
        page.LoadURL(URL);
        assertEquals(URL, shadowOf(page.webView).getLastLoadedUrl());
        assertFalse(page.contentHasLoaded);

        page.LoadHtml("<p>Hi #1 100%</p>");
        assertEquals("text/html", shadowOf(page.webView).getLastLoadData().mimeType);
        assertEquals("<p>Hi #1 100%</p>", new String(Base64.decode(shadowOf(page.webView).getLastLoadData().data, Base64.DEFAULT)));
        assertFalse(page.contentHasLoaded);

        page.LoadURL("about:blank");
        // about:blank and empty HTML count as loaded at once, with no onPageFinished call.
        assertTrue(page.contentHasLoaded);
        page.LoadHtml("");
        assertTrue(page.contentHasLoaded);
    }

    @Test
    public void framesCountOnceTheDrawnPageHasContent() {
        ZenmetraWebBitmap page = new ZenmetraWebBitmap("g1", 64, 32, "Manager");
        page.LoadURL(URL);
        page.CopyWebpage();
        // Without onPageFinished, FrameNumber stays at its starting -1.
        assertEquals(-1, page.FrameNumber);

        page = loadedPage();
        assertTrue(page.CopyWebpage());
        assertTrue(page.CopyWebpage());
        // Two copies of a loaded page move FrameNumber from -1 to 0 and then to 1.
        assertEquals(1, page.FrameNumber);
    }

    @Test
    public void aFailedMainPageIsReportedOnce() {
        ZenmetraWebBitmap page = new ZenmetraWebBitmap("g2", 64, 32, "Manager");
        page.LoadURL(URL);
        // The main-frame error reaches webpageError through the four-argument overload.
        page.webView.webViewClient.onReceivedError(page.webView, request(true), error("net::ERR_NAME_NOT_RESOLVED"));

        assertFalse(page.CopyWebpage());
        assertFalse(page.CopyWebpage());
        // Both copies fail, yet the error is sent only once, as "name^description loading url".
        assertEquals(1, sent("Manager.WebPageErrored: g2^net::ERR_NAME_NOT_RESOLVED loading " + URL));
    }

    @Test
    public void textureCopiesEachFrameOnceOntoItsBorder() {
        ZenmetraWebBitmap page = loadedPage();
        page.CopyWebpage();
        ZenmetraJavaWebTexture coloured = new ZenmetraJavaWebTexture(page, 80, 40, 7, 1, "255,0,0");
        ZenmetraJavaWebTexture sampled = new ZenmetraJavaWebTexture(page, 80, 40, 7, 2, "");

        // The same frame copied twice counts once; a new CopyWebpage gives a new frame.
        coloured.copybitmap();
        coloured.copybitmap();
        assertEquals(1, coloured.framesCopied);
        page.CopyWebpage();
        coloured.copybitmap();
        assertEquals(2, coloured.framesCopied);

        byte[] data = coloured.GetData();
        assertEquals(80 * 40 * 4, data.length);
        // Mode 1 paints the border in the parsed colour, and the 64 by 32 page is centred, so page
        // (10, 5) lands at ((80 - 64) / 2 + 10, (40 - 32) / 2 + 5) = (18, 9).
        assertEquals(0xFFFF0000, pixel(data, 80, 0, 0));
        assertEquals(0xFFFF0000, pixel(data, 80, 79, 39));
        assertEquals(page.bitmap.getPixel(10, 5), pixel(data, 80, 18, 9));

        sampled.copybitmap();
        // Mode 2 gives a border pixel equal to the page's even edge colour.
        assertEquals(BACKGROUND, pixel(sampled.GetData(), 80, 3, 2));
        assertEquals("", coloured.ReadErrors() + sampled.ReadErrors());

        ZenmetraJavaWebTexture unparsable = new ZenmetraJavaWebTexture(page, 80, 40, 7, 1, "0,0,blue");
        // An unparsable colour is kept as an error that one read returns and then clears.
        assertTrue(unparsable.ReadErrors().startsWith("^Error parsing colour string"));
        assertEquals("", unparsable.ReadErrors());
    }

    @Test
    public void aSecondPageReplacesTheViewAndReachesTheTexture() {
        ZenmetraWebBitmap page = loadedPage();
        ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(page, 64, 32, 7, 0, "");
        for (int i = 0; i < 3; i++) {
            page.CopyWebpage();
            texture.copybitmap();
        }
        ZenmetraWebView first = page.webView;

        page.LoadHtml("<p>Two</p>");
        // Loading again destroys the first view and makes a new one, which has to be rendered
        // again.
        assertTrue(shadowOf(first).wasDestroyCalled());
        rendered(page).CopyWebpage();
        texture.copybitmap();
        // The texture keeps counting across the replaced view: three frames before and one after.
        assertEquals(4, texture.framesCopied);
    }

    @Test
    public void hashIsSentForTheDrawnPage() {
        ZenmetraWebBitmap page = loadedPage();
        page.CopyWebpage();
        // Making the texture loads the native library, which the direct GetHash call below depends
        // on.
        new ZenmetraJavaWebTexture(page, 64, 32, 7, 0, "").calculateHash();

        ByteBuffer pixels = ByteBuffer.allocate(drawnPage.getByteCount());
        drawnPage.copyPixelsToBuffer(pixels);
        byte[] expected = new byte[8];
        new ZenmetraHashCalculator().GetHash(pixels.array(), 64, 32, expected);
        // The hash is sent as "name,base64", with NO_WRAP keeping any line break out of the
        // message.
        assertEquals(1, sent("Manager.HashCalculated: g1," + Base64.encodeToString(expected, Base64.NO_WRAP)));
    }

    @Test
    public void hashTellsPicturesApart() {
        // No texture is made here, so the native library is loaded directly.
        System.loadLibrary("ZenmetraAndroidWebPlugin");
        byte[] darkTop = new byte[16 * 16 * 4];
        byte[] lightTop = new byte[16 * 16 * 4];
        for (int i = 0; i < darkTop.length; i++) {
            // The first 512 of the 1024 bytes are the top eight rows of 16 by 16 pixels at 4 bytes
            // each.
            boolean top = i < darkTop.length / 2;
            darkTop[i] = (byte) (top ? 20 : 230);
            lightTop[i] = (byte) (top ? 230 : 20);
        }
        byte[] first = new byte[8];
        byte[] again = new byte[8];
        byte[] reverse = new byte[8];
        ZenmetraHashCalculator calculator = new ZenmetraHashCalculator();
        calculator.GetHash(darkTop, 16, 16, first);
        calculator.GetHash(darkTop.clone(), 16, 16, again);
        calculator.GetHash(lightTop, 16, 16, reverse);

        assertArrayEquals(first, again);
        assertNotEquals(Base64.encodeToString(first, 0), Base64.encodeToString(reverse, 0));
    }

    @Test
    public void minorErrorsAreReadAndDestroyLetsGo() {
        ZenmetraWebBitmap page = loadedPage();
        ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(page, 64, 32, 7, 0, "");
        ZenmetraWebViewClient client = page.webView.webViewClient;
        client.onReceivedError(page.webView, request(false), error("net::ERR_FAILED"));
        // A failed request that is not for the main frame goes only to minorError, read here
        // through the texture.
        assertEquals("net::ERR_FAILED " + URL + "style.css", texture.GetMinorError());
        client.onReceivedHttpError(page.webView, request(true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        assertEquals("404 " + URL, page.GetMinorError());
        // An HTTP error, even on the main frame, is recorded as minor and leaves webpageError
        // empty.
        assertEquals("", client.webpageError);

        ZenmetraWebView view = page.webView;
        // destroy destroys the view and drops the page's and the texture's references.
        page.destroy();
        texture.destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(page.webView);
        assertNull(page.bitmap);
        assertNull(texture.WebBitmap);
        assertNull(texture.bitmap);
    }
}
