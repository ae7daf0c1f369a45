/*
 * Hosts the web app in a single WebView and bridges it to native features. Startup checks
 * connectivity, then loads either a link handed over by a notification or the configured domain.
 * When the network is down, it loads a bundled offline page instead. Pull-to-refresh, the snackbar
 * and retry dialogs all reload the shared static URL. Pages call back through the MyJSClient
 * bridge to register popups that the back button closes, send push tags, and share product images
 * and then a text description to WhatsApp once the image share returns.
 */
package com.velnonex.userapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Views and navigation state are static so that showSnackBar, handleInternet and
     * NotificationHandler can reach them without an instance; the view fields are only set once
     * onCreate has run.
     */
    public static WebView webView;
    public static ImageView imgSplash;
    public static String productUrl = "";
    public static ProgressBar progressBar;
    public static SwipeRefreshLayout swipe;
    /**
     * The page that refresh and retry reload; set by connectToServer and updated when back
     * navigation skips past the offline page.
     */
    public static String URL = "";
    /**
     * Set from JavaScript through sendPopup; while it is true, the back button runs functionName
     * as script instead of navigating.
     */
    public static boolean isPopup;
    public static String functionName = "", popType = "";
    boolean doubleBackToExitPressedOnce = false;


    /**
     * Filled in by NotificationHandler before it launches this activity; when non-null, it
     * replaces the default start URL.
     */
    public static String notifyURL = null;
    public static String noConnectionURL = "file:///android_asset/NoInterNetConnection.html";

    /**
     * Share state, built by whatsAppShare, filled by ImageDownloader and consumed by
     * onActivityResult.
     */
    StringBuilder textMessage=null;
    boolean isStarted = false;
    ArrayList<String> imagesList=null;
    ArrayList<File> fileList=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("main", "onCreate: czxczczcvxvxv");
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progress);
        webView = findViewById(R.id.webView);
        imgSplash = findViewById(R.id.imgsplash);
        swipe = findViewById(R.id.swipe);
        swipe.setColorSchemeResources(R.color.colorAccent, R.color.black);
        // A refresh reloads the last chosen URL, so it also serves as the retry after the offline
        // page has been shown.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.loadUrl(URL);
                WebClient.hasError = false;
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isPopup) {
                }
                return false;
            }
        });
        // Pull distance, in pixels, needed to trigger a refresh.
        swipe.setDistanceToTriggerSync(100);

        // Uses hardware layers from KitKat on and software layers on API 15 to 18; older versions
        // keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        intializeWebView();
    }

    /**
     * Must run after the views are bound. It configures cookies, disables caching so every load
     * goes to the network, attaches the clients and the JS bridge, and only then starts the first
     * load through renderApp.
     */
    public void intializeWebView() {
        // The check is strictly greater than Lollipop, so API 21 itself takes the setAcceptCookie
        // branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        WebClient client = new WebClient(MainActivity.this);
        webView.setWebViewClient(client);
        ChromeClient chrome = new ChromeClient(MainActivity.this);
        webView.setWebChromeClient(chrome);
        // Exposed to page scripts under the name MyJSClient; each @JavascriptInterface method
        // below becomes callable from JavaScript.
        webView.addJavascriptInterface(new MyJavascriptInterface(this), "MyJSClient");
        renderApp();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        webView.copyBackForwardList();

        // An open popup is closed by evaluating the function the page registered; for example,
        // sendPopup(true, type, "closeModal()") makes the back button run javascript:closeModal().
        if (isPopup){
            webView.loadUrl("javascript:" + functionName);
            isPopup = false;
        }else if (webView.canGoBack()){
            if (this.isNetworkAvailable()){
                WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                // Walks back from the previous entry to the nearest one that is not the offline
                // page. With history [A, offline, current] at current index 2, the scan starts at
                // 1, skips the offline entry, stops at 0, sets URL to A and moves by 0 - 2 = -2.
                int previousIndex = webBackForwardList.getCurrentIndex() - 1;
                String historyUrl = webBackForwardList.getItemAtIndex(previousIndex).getUrl();

                // Search backwards for an entry that is not the offline page
                int count = previousIndex;
                while (true) {
                    // Every earlier entry is the offline page: count is restored to the previous
                    // index so a one-step move follows, and URL is left unchanged.
                    if (count <= -1) {
                        count = previousIndex;
                        break;
                    }
                    historyUrl = webBackForwardList.getItemAtIndex(count).getUrl();
                    if (!noConnectionURL.equals(historyUrl)) {
                        URL = webBackForwardList.getItemAtIndex(count).getUrl();
                        WebClient.hasError = false;
                        break;
                    }
                    count--;
                }

                // A jump happens when offline entries were skipped. Otherwise the previous entry
                // is used: through goBackOrForward when it is not index 0, and through goBack when
                // it is.
                if(previousIndex != count) {
                    webView.goBackOrForward(count - webBackForwardList.getCurrentIndex());
                    return;
                }else if (count != 0){
                    webView.goBackOrForward(count - webBackForwardList.getCurrentIndex());
                    return;
                }else {
                    webView.goBack();
                    return;
                }
            }
            // Reached only when offline with history: shows the offline page instead of navigating
            // back.
            this.handleInternet(true);
        }else {
            // No history is left: the first press starts a 2000 ms window, and a second press
            // within it lets the activity close.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                doubleBackToExitPressedOnce = true;

                Toast toast = Toast.makeText(getApplicationContext(), "Please click back again to exit", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);

            }
        }
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Do you want to exit the clientapp ?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void renderApp() {
        if (!isNetworkAvailable()) {
            handleInternet(true);
            return;
        }
        connectToServer();
    }

    public void connectToServer() {
        imgSplash.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        productUrl = getString(R.string.domain);
        URL = notifyURL != null ? notifyURL : productUrl.concat("?AppId=1");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tagging the device with the reseller id can fail, but the finally block still
                // loads the page, so a tag error only adds a retry dialog.
                try {
                    JSONObject tags = new JSONObject();
                    tags.put("ResellerID", getString(R.string.reseller_id));
                    OneSignal.sendTags(tags);
                }catch (Exception ex){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("Error connecting to server. Please try again later");
                        }
                    });
                }finally {
                    // WebClient.hasError is cleared on every fresh load, here and in the other
                    // reload paths.
                    swipe.setRefreshing(true);
                    webView.loadUrl(URL);
                    WebClient.hasError = false;
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Static so other classes can call it; the indefinite snackbar stays until RETRY reloads the
     * current URL.
     */
    public static void showSnackBar(String msg) {
        Snackbar
                .make(webView, msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        webView.loadUrl(URL);
                        WebClient.hasError = false;
                    }
                })
                .show();
    }

    public void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Retrying goes through renderApp, so connectivity is checked again before
                // reconnecting.
                renderApp();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * With isError, loads the offline page and re-enables pull-to-refresh, which sendPopup may
     * have disabled, so the user can pull to reload URL. Otherwise it only makes the WebView
     * visible.
     */
    public static void handleInternet(boolean isError) {
        if (isError) {
            webView.loadUrl(noConnectionURL);
            swipe.setEnabled(true);
        } else {
            webView.setVisibility(View.VISIBLE);
        }
    }

    public void showToast() {
        LayoutInflater inflater = getLayoutInflater();
        View toastLayout = inflater.inflate(R.layout.toast, null);
        Toast toast = new Toast(getApplicationContext());
        // Uses a custom layout and shows the toast 100 pixels above the bottom edge, centred
        // horizontally.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);
        toast.show();
    }

    /**
     * Runs off the UI thread. It fetches every entry of imagesList through Glide, copies each one
     * into the app's files directory and hands the copies to WhatsApp when done, while a
     * non-cancelable progress dialog covers the work.
     */
    private class ImageDownloader extends AsyncTask {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage("Downloading Images........");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            for (String image : imagesList) {
                try {
                    Log.i("Image ", image);
                    URL url = new URL(image);
                    if(image.contains("%0A")){
                        Log.i("Charac","YES");
                    }
                    // submit().get() blocks this background thread until Glide returns the file;
                    // any failure for one image skips only that image.
                    File file = Glide.with(getApplicationContext()).asFile().load(url).submit().get();
                    // Each copy is named after the current time in milliseconds with a .jpg
                    // suffix.
                    String imagePath = String.valueOf(System.currentTimeMillis()).concat(".jpg");
                    File f = new File(getApplicationContext().getFilesDir(), imagePath);
                    try (FileInputStream fis = new FileInputStream(file);
                         FileOutputStream fos = new FileOutputStream(f)) {
                        byte[] buff = new byte[1024];
                        int length = 0;
                        // Copies in 1024-byte chunks until read signals end of file.
                        while ((length = fis.read(buff)) > 0) {
                            fos.write(buff, 0, length);
                        }
                        Log.i("Path",String.valueOf(f.getAbsoluteFile()));
                        fileList.add(f);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            progressDialog.dismiss();
            // Nothing is shared when every download failed.
            if (!fileList.isEmpty()) {
                shareMultiple(fileList, MainActivity.this);
                Toast.makeText(MainActivity.this, "Sharing images", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds content URIs under the authority "<package name>.provider" and sends them only to
     * WhatsApp with read permission granted. Request code 100 is what onActivityResult waits for
     * before sending the text.
     */
    public void shareMultiple(List<File> list, Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : list) {
            uris.add(FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext()
                            .getPackageName() + ".provider", f));

        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/jpeg");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setPackage("com.whatsapp");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 100);
    }

    /**
     * The HTML built by whatsAppShare is flattened to plain text, so tags such as <b> are dropped
     * rather than sent.
     */
    private void shareDescription(String message) {
        Intent textIntent = new Intent(Intent.ACTION_SEND);
        textIntent.setType("text/html");
        textIntent.setPackage("com.whatsapp");
        textIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message).toString());
        startActivity(Intent.createChooser(textIntent, "Share"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the image share returns, the file list is cleared and the description follows one
        // second later as a separate share.
        if (requestCode == 100) {
            fileList.clear();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareDescription(textMessage.toString());
                        Toast.makeText(MainActivity.this, "Sharing description", Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 1000);
        }

    }

    public class WebHistory {
        Context context;
        public WebHistory(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void moveBack() {
            onBackPressed();
        }
    }

    public class MyJavascriptInterface {
        Context context;

        public MyJavascriptInterface(Context _context) {
            context = _context;
        }

        @JavascriptInterface
        public void sendBack() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }

        @JavascriptInterface
        public void showLoading() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast();
                }
            });
        }

        @JavascriptInterface
        public void sendPopup(boolean status, String type, String fun) {
            // The popup fields are written here on the bridge thread and read later by
            // onBackPressed. While online, pull-to-refresh is disabled for as long as a popup is
            // open; while offline, its state is left unchanged.
            isPopup = status;
            popType = type;
            functionName = fun;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isNetworkAvailable() == true) {
                        if (isPopup == true)
                            swipe.setEnabled(false);
                        else
                            swipe.setEnabled(true);
                    }
                }
            });
        }

        @JavascriptInterface
        public void sendOneSignalTags(String key, String value) {
            // Forwards an arbitrary key/value pair to OneSignal, called directly from the bridge
            // thread.
            OneSignal.sendTag(key, value);
        }

        @JavascriptInterface
        public void setUserIdTag(String userId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OneSignal.sendTag("UserId", userId);
                }
            });

        }

        @JavascriptInterface
        public void whatsAppShare(String productName, String images, String variant, String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Discards any earlier share before building the new one.
                    imagesList=null;
                    fileList=null;
                    textMessage=null;
                    Log.i("Product ", productName);
                    Log.i("Images", String.valueOf(msg));
                    // images is a comma-separated list of URLs, and each piece becomes one
                    // download.
                    String[] parts = images.split(",");
                    imagesList = new ArrayList<String>(Arrays.asList(parts));
                    for (String image : imagesList) {
                        System.out.println(image);
                    }
                    fileList = new ArrayList<>();
                    textMessage = new StringBuilder();
                    // For example, productName Shoe and msg Size 9 give "<b><p>Shoe</b></p>\nSize
                    // 9".
                    textMessage.append("<b><p>").append(productName).append("</b></p>");
                    textMessage.append("\n");
                    textMessage.append(msg);
                    new ImageDownloader().execute();
                }
            });
        }

    }
}
