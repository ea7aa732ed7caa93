/*
 * Robolectric tests drive MainActivity through its WebView. Each test launches the activity from
 * the package's launcher intent, then calls the installed WebViewClient, WebChromeClient,
 * long-press listener and pmh5 JavaScript bridge directly, and checks what the activity loads,
 * starts, shows or copies. Helpers build fake main-frame requests and open the upload sheet, and
 * the page's file callback writes into the shared received field. History entries are pushed by
 * hand, so a test that navigates back must push each page it wants on the stack.
 */
package com.landavex.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.security.Permission;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The shop start page. setUp pushes it onto history, and the referer test expects it as the
     * referer.
     */
    private static final String HOME = "https://h5.shop.example/primary/HMMain.html";
    private static final String ORDER = "https://h5.shop.example/primary/order.html";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    /**
     * Last value the page's file-chooser callback got. chooseFile resets it to an empty array so
     * that a later null can only come from the callback.
     */
    private Uri[] received;

    @Before
    public void launch() {
        // Uses the launcher intent from the manifest, so the activity starts as it would from the
        // home screen. setup() runs it through create, start and resume.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.landavex.apk");
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.findViewById(R.id.index_webview);
        shadowWebView = shadowOf(webView);
        // Loads are tracked apart from the back-forward list here, so the start page is pushed as
        // the current history entry.
        shadowWebView.pushEntryToHistory(HOME);
    }

    /**
     * Returns the client's shouldOverrideUrlLoading answer for a gesture-driven main-frame GET,
     * where true means the activity handled the URL itself.
     */
    private boolean open(final String url) {
        return shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    private MainActivity.pmh5Interface pmh5() {
        // The object the activity registered under the page-facing name pmh5, or null if it
        // registered none.
        return (MainActivity.pmh5Interface) shadowWebView.getJavascriptInterface("pmh5");
    }

    @Test
    public void launchLoadsShopWithSettingsClientsAndBridge() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(shadowWebView.getWebViewClient() != null && shadowWebView.getWebChromeClient() != null);
        assertTrue(pmh5() != null);
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void httpLinksLoadInWebViewAndPayPageGetsReferer() {
        // The pay page is loaded inside the WebView and is expected to carry a referer header.
        String pay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        assertTrue(open(pay));
        assertEquals(HOME, shadowWebView.getLastAdditionalHttpHeaders().get("referer"));

        assertTrue(open(ORDER));
        assertEquals(ORDER, shadowWebView.getLastLoadedUrl());
        shadowWebView.pushEntryToHistory(ORDER);

        // ORDER is now the current history entry, but the referer is still HOME, so it does not
        // follow the current page.
        assertTrue(open(pay));
        assertEquals(pay, shadowWebView.getLastLoadedUrl());
        assertEquals(HOME, shadowWebView.getLastAdditionalHttpHeaders().get("referer"));
    }

    @Test
    public void pdfLinksOpenBundledViewer() throws Exception {
        assertTrue(open("https://h5.shop.example/file?id=7&name=contract.pdf"));
        // The whole link is percent-encoded into the file parameter. For example ':' becomes %3A,
        // '/' becomes %2F, '?' becomes %3F, '=' becomes %3D and '&' becomes %26.
        assertEquals("file:///android_asset/pdfjs/web/viewer.html?file="
                + "https%3A%2F%2Fh5.shop.example%2Ffile%3Fid%3D7%26name%3Dcontract.pdf", shadowWebView.getLastLoadedUrl());
        // Fails with an IOException if the viewer page that the URL points at is not packaged in
        // assets.
        activity.getAssets().open("pdfjs/web/viewer.html").close();
    }

    @Test
    public void otherSchemesStartInstalledAppOrToast() {
        assertTrue(open("weixin://wap/pay?prepayid=1"));
        // Runs posted main-thread work so the toast exists before it is read. No app resolves this
        // scheme, so nothing is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("应用未安装", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086"));
        // Registers a handler for the tel intent, so the activity finds an installed app and
        // starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(tel,
                ShadowResolveInfo.newResolveInfo("dialer", "com.example.dialer", "com.example.dialer.Dial"));
        assertTrue(open("tel:10086"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // filterEquals compares action, data, type, class and categories but ignores flags, so the
        // flags are checked on their own below.
        assertTrue(started.filterEquals(tel));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());
    }

    @Test
    public void backGoesBackThenTwoPressesOnHomeExit() {
        open(ORDER);
        shadowWebView.pushEntryToHistory(ORDER);
        // With ORDER on the stack, back navigates the WebView without any exit toast.
        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
        assertNull(ShadowToast.getTextOfLatestToast());

        // On the start page the first press only warns and leaves the activity running.
        activity.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        SecurityManager previous = System.getSecurityManager();
        // The replacement allows every permission but turns System.exit into a SecurityException
        // that carries the status, so the exit can be observed without stopping the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            activity.onBackPressed();
            // Reached only if the second press on the start page never calls System.exit.
            throw new AssertionError("second press did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // finish() runs before the exit call, so the activity is already finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageReadsVersionFromPackageInfo() {
        // The bridge returns JSON with the version name quoted and the version code as a bare
        // number.
        assertEquals("{\"vname\":\"" + BuildConfig.VERSION_NAME + "\",\"vcode\":" + BuildConfig.VERSION_CODE + "}",
                pmh5().get_version_code());
    }

    @Test
    public void inviteCodeGoesToClipboardAndToast() {
        // The code goes to the clipboard under a fixed label and is shown unchanged as a toast.
        pmh5().get_shared_code("HM8866");
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("邀请码为", clip.getDescription().getLabel());
        assertEquals("HM8866", clip.getItemAt(0).getText());
        assertEquals("HM8866", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressHandlesImagesOnly() {
        View.OnLongClickListener longPress = shadowWebView.getOnLongClickListener();
        String image = "https://h5.shop.example/a.png";
        shadowWebView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        assertTrue(longPress.onLongClick(webView));
        // An image hit is consumed, and its URL is logged under the tag pic_url.
        assertEquals(image, ShadowLog.getLogsForTag("pic_url").get(0).msg);
        shadowWebView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, ORDER));
        // Any other hit type, a link here, returns false so the WebView's default long-press still
        // runs.
        assertFalse(longPress.onLongClick(webView));
    }

    /** The page's file input: opens the upload sheet; the page's callback stores what it gets in received. */
    private BottomSheetDialog chooseFile() {
        received = new Uri[0];
        // Passes null file-chooser params, so the activity must open its sheet without reading
        // them. The lambda stands in for the page's ValueCallback.
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, value -> received = value, null);
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    private Intent tap(int button) {
        // Clicks a button on the freshly opened sheet and returns the intent that button started
        // for a result.
        chooseFile().findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void uploadSheetAlbumGivesPickedImagesToPage() {
        Intent chooser = tap(R.id.album);
        // The album button starts a chooser that wraps a GET_CONTENT request for images.
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        Uri one = Uri.parse("content://media/external/images/1");
        // A single pick arrives as the result intent's data and reaches the page as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, received);

        chooser = tap(R.id.album);
        Uri two = Uri.parse("content://media/external/images/2");
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent several = new Intent();
        several.setClipData(clip);
        // Several picks arrive as ClipData and reach the page in clip order.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{one, two}, received);

        // A cancelled pick still answers the page, with null, so the page is not left waiting.
        shadowOf(activity).receiveResult(tap(R.id.album), Activity.RESULT_CANCELED, null);
        assertNull(received);
    }

    @Test
    public void cancellingUploadSheetAnswersPageWithNull() {
        chooseFile().cancel();
        // The cancel listener runs from posted work, so the looper is idled before the callback
        // result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received);
    }

    @Test
    public void cameraWritesIdcardThroughFileProviderAndScansIt() {
        Intent capture = tap(R.id.camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to a fixed file, exposed through the app's FileProvider authority under
        // the dcim path.
        assertEquals("content://com.landavex.apk.fileprovider/dcim/idcard.jpg", output.toString());

        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // A successful capture asks the media scanner to index the same content URI that the
        // camera wrote to.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(output, scan.getData());
        assertNull(received);
    }
}
