/*
 * Hosts a single WebView that shows a remote H5 shop page and serves as the app's whole interface.
 * The WebViewClient keeps http and https navigation inside the view, routing PDFs to a bundled
 * viewer and adding a referer header for the pay host, while other schemes are handed to external
 * apps. A web file input goes through onShowFileChooser, which stores the page's callback in
 * uploadMessage, opens a bottom sheet, and launches an album or camera activity. onActivityResult
 * then answers that callback and sets it back to null. A JavaScript bridge named pmh5 lets the
 * page read version data and copy text to the clipboard.
 */
package com.landavex.apk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView hmWebView;
    /**
     * Holds the current page URL, refreshed on each back press.
     */
    private String nowUrl;
    /**
     * Time of the last back press on the main page. It starts at 0, so the first press there
     * always shows the toast rather than exiting.
     */
    private long clickTime;
    /**
     * Pending file-chooser callback from the page. It is non-null from onShowFileChooser until the
     * dialog's cancel listener or a result handler answers it and clears it.
     */
    private ValueCallback<Uri[]> uploadMessage;
    /**
     * The two request codes let onActivityResult tell camera results from album results.
     */
    private static final int FILE_CHOOSER_CAMERA_REQUEST_CODE = 102;
    private static final int FILE_CHOOSER_ALBUM_REQUEST_CODE = 51;
    /**
     * Set in selectCamera before the camera is launched, and read again when the camera result
     * arrives.
     */
    private Uri camera_file_uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hmWebView = findViewById(R.id.index_webview);
        // JavaScript and DOM storage let the page run its scripts and call the pmh5 bridge.
        hmWebView.getSettings().setJavaScriptEnabled(true);
        hmWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        hmWebView.getSettings().setDomStorageEnabled(true);
        // The page is always fetched from the network, never from cache.
        hmWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        hmWebView.getSettings().setAllowFileAccess(true);
        hmWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        hmWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        hmWebView.getSettings().setAppCacheEnabled(true);

        String appCachePath = getApplication().getCacheDir().getAbsolutePath();
        hmWebView.getSettings().setAppCachePath(appCachePath);
        hmWebView.getSettings().setDatabaseEnabled(true);
        // This lets http resources load inside https pages.
        hmWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);


        hmWebView.setWebViewClient(hmWebViewClient);
        hmWebView.setWebChromeClient(hmWebChromeClient);
        // Page script reaches the bridge methods as window.pmh5.
        hmWebView.addJavascriptInterface(new pmh5Interface(), "pmh5");

        hmWebView.loadUrl("https://h5.shop.example/primary/HMMain.html");

        hmWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on an image only logs its URL and returns true to consume the
                // event. Any other target returns false, so the default handling still runs.
                WebView.HitTestResult hr = hmWebView.getHitTestResult();
                if (hr.getType() == WebView.HitTestResult.IMAGE_TYPE
                        || hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String pic_url = hr.getExtra();
                    Log.e("pic_url", pic_url);
                    return true;
                }
                return false;
            }
        });
    }

    WebViewClient hmWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String full_url = request.getUrl().toString();
            Log.e("devlog", full_url);
            // Any URL beginning with "http", which includes "https", is loaded by this view
            // itself. Returning true stops the WebView from loading it a second time.
            if (full_url.startsWith("https") || full_url.startsWith("http")) {
                if (full_url.endsWith(".pdf")) {
                    // Open PDFs in the bundled pdf.js viewer
                    hmWebView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" + Uri.encode(full_url));
                }else if (full_url.startsWith("https://wx.tenpay.com")){
                    // Pass the previous page (on the first page, this one) as referer to the pay page
                    WebBackForwardList webBackForwardList = hmWebView.copyBackForwardList();
                    // For example, if the current index is 3, the referer is item 2. At index 0,
                    // Math.max keeps the index at 0, so the current page is used.
                    WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(Math.max(webBackForwardList.getCurrentIndex()-1, 0));
                    HashMap<String, String> map = new HashMap<>();
                    Log.e("devlog - weixin pay load referer", webHistoryItem.getUrl());
                    map.put("referer",webHistoryItem.getUrl());
                    hmWebView.loadUrl(full_url, map);
                } else {
                    hmWebView.loadUrl(full_url);
                }
                return true;
            } else {
                // Non-http schemes are offered to other apps. If no activity resolves, a toast is
                // posted to the view's thread instead of starting anything.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(full_url));
                ComponentName componentName = intent.resolveActivity(getPackageManager());
                if (componentName == null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "应用未安装", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // NEW_TASK opens the target app in its own task rather than on top of this
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                }
            }
            // Every path returns true, so the WebView never loads a URL on its own.
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        nowUrl = hmWebView.getUrl();
        // Pages other than the main page step back in history. On the main page, two presses
        // within 2000 ms exit. For example, a press at t=10000 stores clickTime; a press at 11500
        // (1500 ms later) exits, while one at 12500 (2500 ms later) shows the toast again.
        if (nowUrl.indexOf("primary/HMMain.html") == -1) {
            hmWebView.goBack();
        } else {
            if (System.currentTimeMillis() - clickTime > 2000) {
                Toast.makeText(this,"再按一次退出应用",Toast.LENGTH_SHORT).show();
                clickTime = System.currentTimeMillis();
            }else{
                this.finish();
                System.exit(0);
            }
        }
    }

    class pmh5Interface{
        @JavascriptInterface
        public String get_version_code(){
            // Returns a JSON string with vname and vcode. If the lookup fails, whatever keys were
            // already added are returned, which may be "{}".
            JSONObject data = new JSONObject();
            try {
                PackageManager packageManager = MainActivity.this.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(MainActivity.this.getPackageName(), 0);
                data.put("vname", packageInfo.versionName);
                data.put("vcode", packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            return data.toString();
        }

        @JavascriptInterface
        public void get_shared_code(String qr_code){
            ClipboardManager cm = (ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the text passed by the page as a plain-text clip, then echoes it in a toast.
            cm.setPrimaryClip(ClipData.newPlainText("邀请码为", qr_code));
            Toast.makeText(MainActivity.this, qr_code, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the bridge version, this returns strings in a map and includes pname. A failed lookup
     * yields an empty map.
     */
    private HashMap<String,String> get_version_code(){
        PackageManager packageManager = getPackageManager();
        HashMap<String,String> hashMap = new HashMap<>();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            Log.e("devlog", String.valueOf(packageInfo.versionCode));
            hashMap.put("pname", packageInfo.packageName);
            hashMap.put("vname", packageInfo.versionName);
            hashMap.put("vcode", String.valueOf(packageInfo.versionCode));
            return hashMap;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return hashMap;
        }
    }

    /**
     * Shows a bottom sheet with album and camera buttons. Cancelling it by back or an outside tap
     * answers the page with null, so its file input can fire again. The buttons close it with
     * dismiss, which does not run the cancel listener, so uploadMessage stays pending until
     * onActivityResult.
     */
    private void open_dialog() {
        final BottomSheetDialog bsd = new BottomSheetDialog(MainActivity.this);
        bsd.setContentView(R.layout.bottom_sheet_dialog);
        bsd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e("devlog", "关闭dialog");
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
            }
        });
        final Button album = bsd.findViewById(R.id.album);

        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAlbum();
                bsd.dismiss();
            }
        });

        final Button camera = bsd.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCamera();
                bsd.dismiss();
            }
        });
        bsd.show();
    }

    WebChromeClient hmWebChromeClient = new WebChromeClient(){
        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells the WebView that this code will call filePathCallback later.
            uploadMessage = filePathCallback;
            open_dialog();
            return true;
        }

    };

    private void selectAlbum() {
        // GET_CONTENT with CATEGORY_OPENABLE limits the choice to image content that can be opened
        // as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), FILE_CHOOSER_ALBUM_REQUEST_CODE);
    }

    private void selectCamera() {

        // A fixed file name in the app's external DCIM directory, so each capture overwrites the
        // previous one. The FileProvider authority must be the package name plus ".fileprovider".
        File imgFile = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "idcard.jpg");
        camera_file_uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imgFile);
        Log.e("uri",camera_file_uri.toString());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, camera_file_uri);
        startActivityForResult(intent, FILE_CHOOSER_CAMERA_REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_ALBUM_REQUEST_CODE) {
            // Without a pending callback the result is ignored, since there is nothing to answer.
            if (uploadMessage == null) {
                return;
            }
            onActivityResultAlbum(resultCode, data);
        }
        if (requestCode == FILE_CHOOSER_CAMERA_REQUEST_CODE) {
            if (uploadMessage == null) {
                return;
            }
            onActivityResultCamera(resultCode, data);
        }
    }

    private void onActivityResultAlbum(int resultCode, Intent intent) {
        // Clip data is collected first, but a non-null data string replaces it with a single Uri.
        // For example, a pick that returns a data string and a one-item clip gives one Uri. A
        // cancelled pick or a null intent sends null.
        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            Uri[] results = null;
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0 ; i < clipData.getItemCount() ; i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            }
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
            uploadMessage.onReceiveValue(results);
        } else {
            uploadMessage.onReceiveValue(null);
        }
        uploadMessage = null;
    }

    private void onActivityResultCamera(int resultCode, Intent intent) {

        // On success a media-scan broadcast is sent for the captured file. In both branches the
        // page's callback receives null and is then cleared.
        if (resultCode == RESULT_OK) {
            Log.e("on result", camera_file_uri.toString());
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(camera_file_uri);
            sendBroadcast(mediaScanIntent);
        }
        uploadMessage.onReceiveValue(null);
        uploadMessage = null;
    }
}
