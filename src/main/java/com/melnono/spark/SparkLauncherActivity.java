/*
 * Hosts a web app in a full-screen WebView and connects it to native Android features. onCreate
 * reads the start URL and makes the window edge-to-edge. It then builds the WebView and a
 * FrameLayout with a top color strip, and either restores saved history or first fetches a push
 * token (after an optional notification-permission request). It then loads the start URL with app
 * parameters added to its fragment. Navigation that leaves the start URL's scheme, host and port
 * goes through shouldOverrideNavigation and openExternal to Custom Tabs or other apps. Every
 * delayed task runs on mainHandler, which loadStartUrl and onDestroy clear completely.
 */
package com.melnono.spark;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import browser.CustomTab;

import bridge.WebMessages;

import com.google.firebase.messaging.FirebaseMessaging;

import data.IntentSpec;

import signin.SignInState;

import graphics.ColorMath;

import platform.Api26Helper;

import support.BarAppearance;
import support.BarAppearance26;
import support.BarAppearance30;
import support.BarAppearance35;
import support.EdgeToEdge;
import support.InsetsCompat;
import support.InsetsDispatcher;
import support.SystemBarContrast;

import tabs.CustomTabBuilder;

import tasks.RefreshTask;

import tokens.TokenListener;

import app.spark.ui.ActionRunnable;
import app.spark.ui.AppUpdater;
import app.spark.ui.DownloadHandler;
import app.spark.ui.DownloadManager2;
import app.spark.ui.DownloadSaveTask;
import app.spark.ui.HostListener;
import app.spark.ui.PixelSampler;
import app.spark.ui.SparkChromeClient;
import app.spark.ui.SparkWebViewClient;
import app.spark.ui.UpdateAction;
import app.spark.ui.UpdateManifest;

import util.LogUtil;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public class SparkLauncherActivity extends Activity {
    private static final String TAG = "SparkLauncher";
    /**
     * Request codes: 4711 is matched only in onRequestPermissionsResult; the two public ones are
     * matched in onActivityResult, which also handles 4714.
     */
    private static final int NOTIFICATIONS_REQUEST = 4711;
    public static final int FILE_CHOOSER_REQUEST = 4712;
    public static final int DOWNLOAD_SAVE_REQUEST = 4713;
    /**
     * Both constants go into the fragment of every URL passed through addAppParameters.
     */
    private static final String APP_SOURCE = "android-app";
    private static final String APP_VERSION = "0.0.7";
    /**
     * Main-thread handler for every post here; loadStartUrl and onDestroy remove all of its
     * pending posts at once, not only their own.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public WebView webView;

    // Native Android host pieces layered around the WebView:
    //   rootLayout  — FrameLayout parent so the top inset spacer can overlap
    //                 the WebView (no padding push-down).
    //   statusBarView — solid color strip at the top matching the page's
    //                   painted top edge, so the system status-bar band reads
    //                   as seamless with the page content.
    //   statusBarColor — last color actually painted on statusBarView. Compared
    //                    against each new sample to skip redundant repaints.
    public Uri startUrl;
    public FrameLayout rootLayout;
    public View statusBarView;
    public int statusBarColor;
    /**
     * Last color given to rootLayout and used for the navigation-bar icon choice; it starts equal
     * to statusBarColor, so applyBackgroundColor skips a first call with that same fallback color.
     */
    public int backgroundColor;
    /**
     * Push token read from preferences in initializeAndLoad; loadStartUrl attaches it only when
     * the launch intent has no data URI.
     */
    public String fcmToken;
    /**
     * One-shot guard: once true, loadStartUrl does nothing, so the token callback and the
     * five-second fallback can both fire without a second load. It is also set when history was
     * restored.
     */
    public boolean urlLoaded;
    /**
     * True only between onResume and onPause; scheduleRefresh does nothing while it is false.
     */
    public boolean resumed;
    /**
     * Pending WebView file-chooser callback, answered in onActivityResult with the picked URIs or
     * in onDestroy with null, and cleared after answering.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Also the lock around pendingSave in onActivityResult.
     */
    public final DownloadManager2 downloads = new DownloadManager2(this);
    public final SignInState signInBridge = new SignInState(this);
    public final RefreshTask refreshRunnable = new RefreshTask(13, this);
    /**
     * Created in onCreate after setContentView, so onPause and onResume check it for null.
     */
    public AppUpdater updater;

    // Activity meta-data key that may name another start URL on the same origin.
    private static final String META_START_URL = "com.melnono.spark.START_URL";

    /**
     * Builds a JSON detail holding idToken and/or error and fires it on the page window as a
     * 'spark-google-sign-in' CustomEvent. With both null the detail is {} and the log says
     * unknown_error. JSONObject's string form is an object literal, so it is pasted straight into
     * the script. If building the JSON fails, nothing is dispatched.
     */
    public static void dispatchGoogleSignInResult(SparkLauncherActivity activity, String idToken, String error) {
        Log.i(TAG, "Dispatching Google sign-in result: "
                .concat(idToken != null ? "success" : error == null ? "unknown_error" : error));
        JSONObject detail = new JSONObject();
        try {
            if (idToken != null) {
                detail.put("idToken", idToken);
            }
            if (error != null) {
                detail.put("error", error);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not create Google sign-in result", e);
            return;
        }
        activity.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('spark-google-sign-in',{detail:"
                + detail + "}))", null);
    }

    /**
     * Returns true when the WebView must not load uri itself. Popups may load scheme-less or
     * about: URLs, and any same-origin URL loads in place. Anything else is blocked in the
     * WebView. Unless its scheme is missing, javascript, file or content, it is also opened
     * externally and the popup dialog, if given, is dismissed. Example: a market: link in the main
     * view goes to openExternal and returns true.
     */
    public static boolean shouldOverrideNavigation(SparkLauncherActivity activity, Uri uri, boolean isPopup,
            Dialog dialog) {
        String scheme = uri.getScheme();
        boolean override;
        if (isPopup && (scheme == null || "about".equalsIgnoreCase(scheme)) || activity.isSameOrigin(uri)) {
            override = false;
        } else {
            // Script, file and content URLs are swallowed instead of being handed to other apps.
            if (scheme != null && !"javascript".equalsIgnoreCase(scheme) && !"file".equalsIgnoreCase(scheme)
                    && !"content".equalsIgnoreCase(scheme)) {
                activity.openExternal(uri);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            override = true;
        }
        return override;
    }

    public static String originOf(Uri uri) {
        String path = uri.getPath();
        return new StringBuilder().append(uri.getScheme()).append("://").append(uri.getAuthority())
                .append(path == null || path.isEmpty() ? "/" : path).toString();
    }

    /**
     * Replaces the characters \ / : * ? " < > | and control characters with '_', then trims. Null
     * or blank input falls back to 'download', and the result is cut to 128 chars. Example: '
     * a/b:c.txt ' becomes 'a_b_c.txt'; '   ' trims to empty and yields 'download'.
     */
    public static String sanitizeFileName(String name) {
        String result = "download";
        String cleaned;
        if (name == null) {
            cleaned = "download";
        } else {
            cleaned = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        }
        if (!cleaned.isEmpty()) {
            result = cleaned;
        }
        return result.length() > 128 ? result.substring(0, 128) : result;
    }

    /**
     * Appends an encoded key=value pair, adding '&' only when the builder already holds text, so
     * the first pair has no leading separator.
     */
    public static void appendParam(StringBuilder builder, String key, String value) {
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(Uri.encode(key));
        builder.append('=');
        builder.append(Uri.encode(value));
    }

    /**
     * Keeps any existing fragment and appends app_source, app_version and, if given, fcm_token.
     * Example: fragment 'tab=1' with a null token gives
     * 'tab=1&app_source=android-app&app_version=0.0.7'; no fragment gives the same without
     * 'tab=1&'. The query string is left untouched.
     */
    public static Uri addAppParameters(Uri uri, String token) {
        StringBuilder fragment = new StringBuilder(uri.getEncodedFragment() == null ? "" : uri.getEncodedFragment());
        appendParam(fragment, "app_source", APP_SOURCE);
        appendParam(fragment, "app_version", APP_VERSION);
        if (token != null) {
            appendParam(fragment, "fcm_token", token);
        }
        return uri.buildUpon().encodedFragment(fragment.toString()).build();
    }

    /**
     * Repeats are skipped by comparing with backgroundColor. The bar helper is picked by SDK
     * level, newest first, and the luminance threshold of 0.5 splits light from dark colors.
     */
    public final void applyBackgroundColor(int color) {
        if (color == backgroundColor) {
            return;
        }
        backgroundColor = color;
        rootLayout.setBackgroundColor(color);
        Window window = getWindow();
        int sdk = Build.VERSION.SDK_INT;
        // Light colors get dark bar icons.
        (sdk >= 35 ? new BarAppearance35(window) : sdk >= 30 ? new BarAppearance30(window)
                : sdk >= 26 ? new BarAppearance26(window) : new BarAppearance(window))
                .setLightNavigationBars(ColorMath.luminance(color) > 0.5);
    }

    /**
     * Same pattern as applyBackgroundColor, but for the status strip and status-bar icons. It
     * needs statusBarView, so it only works after onCreate has built the layout.
     */
    public final void applyStatusBarColor(int color) {
        if (color == this.statusBarColor) {
            return;
        }
        this.statusBarColor = color;
        this.statusBarView.setBackgroundColor(color);
        Window window = getWindow();
        int sdk = Build.VERSION.SDK_INT;
        (sdk >= 35 ? new BarAppearance35(window) : sdk >= 30 ? new BarAppearance30(window)
                : sdk >= 26 ? new BarAppearance26(window) : new BarAppearance(window))
                .setLightStatusBars(ColorMath.luminance(color) > 0.5);
    }

    /**
     * Builds a WebView for the main view or a popup. JavaScript and DOM storage are on; multiple
     * windows are allowed, but script cannot open them automatically. File URLs are off, mixed
     * content is refused and text zoom is fixed at 100 percent. It reads startUrl for the bridge
     * origin, so startUrl must be set first, as onCreate does.
     */
    public final WebView createWebView(boolean isPopup, Dialog dialog) {
        WebView view = new WebView(this);
        // Transparent so the rootLayout background and the status strip behind show through where
        // the page paints nothing.
        view.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= 26) {
            Api26Helper.configureWebSettings(settings);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so every new view needs this call.
        cookieManager.setAcceptThirdPartyCookies(view, true);
        if (!LogUtil.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            Log.w(TAG, "WebMessageListener unavailable; native sign-in and blob downloads disabled");
        } else {
            // The bridges only accept messages from the start URL's origin.
            String origin = startUrl.getScheme() + "://" + startUrl.getAuthority();
            WebMessages.addListener(view, "SparkDownloads", Collections.singleton(origin), new HostListener(this, 1));
            WebMessages.addListener(view, "SparkNative", Collections.singleton(origin), new HostListener(this, 2));
            Log.i(TAG, "Native WebView bridges registered for " + origin);
        }
        view.setWebViewClient(new SparkWebViewClient(this, isPopup, dialog));
        view.setWebChromeClient(new SparkChromeClient(this, dialog));
        view.setDownloadListener(new DownloadHandler(this, view));
        return view;
    }

    /**
     * Draws the WebView into a 1x1 bitmap pre-filled with fallback; translating by (-x,-y) moves
     * view point (x,y) onto bitmap pixel (0,0). Example: x=10, y=5 samples the pixel at (10,5).
     * Where the page paints nothing, the transparent view leaves the fallback showing.
     */
    public final int samplePixel(int x, int y, int fallback) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(fallback);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-x, -y);
        webView.draw(canvas);
        int pixel = bitmap.getPixel(0, 0);
        bitmap.recycle();
        return pixel;
    }

    public final boolean isSameOrigin(Uri uri) {
        if (this.startUrl.getScheme().equalsIgnoreCase(uri.getScheme()) && this.startUrl.getHost() != null
                && this.startUrl.getHost().equalsIgnoreCase(uri.getHost())) {
            Uri start = this.startUrl;
            // Missing ports fall back to the scheme's default port.
            if ((start.getPort() != -1 ? start.getPort() : "https".equalsIgnoreCase(start.getScheme()) ? 443 : 80)
                    == (uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads at most once, and not while finishing. Clearing every mainHandler post drops the
     * five-second fallback from initializeAndLoad along with any other pending post.
     */
    public final void loadStartUrl() {
        if (!urlLoaded && !isFinishing()) {
            urlLoaded = true;
            mainHandler.removeCallbacksAndMessages(null);
            // getIntent reflects setIntent from onNewIntent, so an intent that arrived before the
            // first load decides the target.
            Intent intent = getIntent();
            Uri target = resolveStartUrl(intent);
            // The push token is only attached when the launch carries no URL of its own.
            String token = intent.getData() == null ? fcmToken : null;
            webView.loadUrl(addAppParameters(target, token).toString());
        }
    }

    /**
     * http and https go to a Custom Tab first; if no provider exists, they fall through to
     * ACTION_VIEW below. The scheme is lower-cased with Locale.ROOT so matching does not depend on
     * the device language.
     */
    public final void openExternal(Uri uri) {
        String scheme;
        if (uri.getScheme() == null) {
            scheme = "";
        } else {
            scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        }
        if ("https".equals(scheme) || "http".equals(scheme)) {
            try {
                CustomTabBuilder builder = new CustomTabBuilder();
                builder.intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
                CustomTab tab = builder.build();
                tab.intent.setData(uri);
                startActivity(tab.intent, tab.startOptions);
                return;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No Custom Tab provider, falling back to ACTION_VIEW", e);
            }
        }
        try {
            Intent intent;
            if ("intent".equals(scheme)) {
                // Only browsable activities may be reached through intent: URLs.
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector keeps the parsed URI from naming an exact
                // target, so resolution relies on the browsable category.
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                // Any other scheme, including an empty one, is logged and dropped without a toast.
                if (!"https".equals(scheme) && !"http".equals(scheme) && !"mailto".equals(scheme)
                        && !"tel".equals(scheme) && !"sms".equals(scheme) && !"market".equals(scheme)) {
                    Log.w(TAG, "Blocked unsupported URL scheme: " + scheme);
                    return;
                }
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "No activity can open external URL", e);
            Toast.makeText(this, R.string.external_link_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removing before posting keeps at most one refreshRunnable queued.
     */
    public final void scheduleRefresh() {
        if (!resumed) {
            return;
        }
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.post(refreshRunnable);
    }

    /**
     * Requests the current token asynchronously, passing onToken, which may be null, to the
     * listener. Returns false only when the request cannot even start, telling the caller that no
     * callback will come.
     */
    public final boolean registerPush(ActionRunnable onToken) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenListener(this, onToken, 2));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Firebase not configured, skipping push registration", e);
            return false;
        }
    }

    /**
     * Coordinates outside the decor view are ignored. Otherwise PixelCopy copies that one window
     * pixel into a new bitmap and hands it to PixelSampler on the main thread, with statusBar
     * passed along unchanged.
     */
    public final void requestPixelSample(int x, int y, boolean statusBar) {
        View decorView = getWindow().getDecorView();
        if (x >= 0 && y >= 0 && x < decorView.getWidth() && y < decorView.getHeight()) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            PixelCopy.request(getWindow(), new Rect(x, y, x + 1, y + 1), bitmap,
                    new PixelSampler(this, statusBar, bitmap), mainHandler);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The URL is read from the string resources.
        startUrl = Uri.parse(getString(R.string.start_url));

        // Fill the window edge-to-edge across the status bar and navigation bar.
        Window window = getWindow();
        // SDK 35 and 30 use helper methods; older versions add the legacy layout flags so content
        // is laid out under both bars.
        if (Build.VERSION.SDK_INT >= 35) {
            EdgeToEdge.enableApi35(window);
        } else if (Build.VERSION.SDK_INT >= 30) {
            EdgeToEdge.enableApi30(window);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // The bars are transparent so the status strip and rootLayout background show through
        // them.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // From Android 10 the system may draw a contrast scrim behind transparent bars; turning it
        // off keeps the painted colors as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SystemBarContrast.disableStatusBarContrast(getWindow());
            SystemBarContrast.disableNavigationBarContrast(getWindow());
        }

        // Must come after the startUrl assignment, because createWebView reads it for the bridge
        // origin.
        webView = createWebView(false, null);

        // Native Android host layout. The FrameLayout is the root so the top
        // inset spacer can overlap (not push) the WebView. The statusBarView
        // child is a solid-color strip painted at the measured top inset.
        statusBarColor = getColor(R.color.spark_theme_fallback);
        // Both colors start at the same fallback that rootLayout and the strip are painted with,
        // so the apply methods skip a first sample equal to it.
        backgroundColor = statusBarColor;
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(statusBarColor);

        statusBarView = new View(this);
        statusBarView.setBackgroundColor(backgroundColor);
        // The height starts at 0, so the strip takes no space until its layout params are changed.
        rootLayout.addView(statusBarView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));

        // Added after the strip, so the WebView draws on top of it; the strip shows only where the
        // transparent WebView leaves the page unpainted.
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        InsetsCompat.setOnApplyInsetsListener(rootLayout, new HostListener(this, 0));

        setContentView(rootLayout);
        // Asks for an insets pass now instead of waiting for the next system change.
        InsetsDispatcher.requestApplyInsets(rootLayout);
        // Created before the branch below, because every path either starts the update check or
        // leaves it to onRequestPermissionsResult.
        updater = new AppUpdater(this);
        // Restore the WebView's own history after the activity was recreated.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            // Marks the load done so loadStartUrl never replaces the restored page; push setup is
            // skipped on this path.
            urlLoaded = true;
            updater.startUpdateCheck();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Loading waits for the answer; onRequestPermissionsResult then calls
            // initializeAndLoad and starts the update check.
            requestPermissions(
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                    NOTIFICATIONS_REQUEST
            );
        } else {
            initializeAndLoad();
            updater.startUpdateCheck();
        }
    }

    /**
     * Pending posts are removed first so no refresh or delayed load touches the destroyed WebView.
     * A waiting file chooser is answered with null, the cancel value, and a download waiting for
     * its save location is deleted with the temporary one. The updater is flagged
     * released, its executor interrupted and its dialog dismissed.
     */
    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        ValueCallback<Uri[]> callback = filePathCallback;
        if (callback != null) {
            callback.onReceiveValue(null);
            filePathCallback = null;
        }
        WebView view = webView;
        if (view != null) {
            view.destroy();
        }
        downloads.reset();
        IntentSpec pendingSave = downloads.pendingSave;
        if (pendingSave != null) ((File) pendingSave.file).delete();
        if (updater != null) {
            updater.released = true;
            updater.executor.shutdownNow();
            Dialog dialog = updater.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            updater.dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Persist the WebView's history (back/forward stack, current URL)
        // so a recreated activity can pick up where the user left off.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (updater != null) {
            updater.dialogReady = true;  // Lifecycle guard: dialogs may now show safely.

            // An update prompt held back while paused is shown now.
            UpdateManifest manifest = updater.availableUpdate;
            if (manifest != null) {
                updater.availableUpdate = null;
                updater.showPrompt(manifest);
            }
            // Re-check install permission on resume while an update waits for that permission.
            if (updater.installPermissionMissing && updater.pendingApk != null && updater.canInstallPackages()) {
                updater.installPermissionMissing = false;
                updater.promptInstall(updater.pendingApk);
            }
        }
        // Schedule a refresh now that the activity is in front.
        resumed = true;
        // Runs after resumed is set, because scheduleRefresh returns early while resumed is false.
        scheduleRefresh();
    }

    @Override
    public final void onPause() {
        // Dialogs are held back while paused.
        if (updater != null) updater.dialogReady = false;
        // Clearing resumed and the queued refresh stops refreshes in the background until the next
        // onResume posts one.
        resumed = false;
        mainHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST) {
            ValueCallback<Uri[]> callback = filePathCallback;
            if (callback != null) {
                // parseResult turns the result into the picked URIs, or null on cancel; the
                // callback is cleared so it is answered only once.
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
        } else if (requestCode == DOWNLOAD_SAVE_REQUEST) {
            // Without a destination the save was cancelled and the temporary file is dropped.
            Uri destination = resultCode == RESULT_OK && data != null ? data.getData() : null;
            // The pending save is taken and cleared under the DownloadManager2 lock, so each pending
            // save is handled by one path only.
            synchronized (downloads) {
                IntentSpec pending = downloads.pendingSave;
                downloads.pendingSave = null;
                if (pending != null) {
                    if (destination == null) {
                        ((File) pending.file).delete();
                    } else {
                        // The write runs on its own thread. The pending save is already detached,
                        // so onDestroy will not delete its file.
                        new Thread(new DownloadSaveTask(downloads, pending, destination, 0),
                                "spark-download-writer").start();
                    }
                }
            }
        } else if (requestCode == 4714) {
            // Back from the install permission screen: install if permitted, otherwise ask again.
            // Acts only while an update waits for the install permission with its APK.
            if (updater.installPermissionMissing && updater.pendingApk != null) {
                if (updater.canInstallPackages()) {
                    updater.installPermissionMissing = false;
                    updater.promptInstall(updater.pendingApk);
                } else {
                    updater.installPermissionMissing = true;
                    if (updater.statusText != null) updater.statusText.setText(R.string.update_install_permission_required);
                    updater.showAction(R.string.update_open_settings, new UpdateAction(updater, 3));
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, as in loadStartUrl, see this intent.
        setIntent(intent);

        // A plain launcher tap keeps the current page; other intents navigate.
        if (Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.getData() == null) {
            return;
        }

        Uri target = resolveStartUrl(intent);
        webView.loadUrl(addAppParameters(target, null).toString());
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Setup continues whether or not the notification permission was granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATIONS_REQUEST) {
            initializeAndLoad();
            updater.startUpdateCheck();
        }
    }

    /**
     * Returns the first same-origin candidate: the intent's data, then the activity's
     * META_START_URL meta-data, then the start URL resource. Candidates on another origin are
     * skipped silently.
     */
    public final Uri resolveStartUrl(Intent intent) {
        Uri data = intent.getData();
        if (data != null && isSameOrigin(data)) {
            return data;
        }
        try {
            BaseBundle metaData = getPackageManager()
                    .getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA).metaData;
            String configured;
            if (metaData == null) {
                configured = null;
            } else {
                configured = metaData.getString(META_START_URL);
            }
            if (configured != null) {
                Uri uri = Uri.parse(configured);
                if (isSameOrigin(uri)) {
                    return uri;
                }
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // A failed lookup only logs, and the default start URL is still returned.
            Log.w(TAG, "Could not resolve launcher metadata", e);
        }
        return startUrl;
    }

    /**
     * A stored token is trimmed, and a blank one counts as absent. With a token, loading starts at
     * once while registerPush(null) still requests a fresh token. Without one, loading waits for
     * the token callback, or starts at once if Firebase cannot be reached. The callback and the
     * 5000 ms post race each other, and urlLoaded lets only the first one load.
     */
    public final void initializeAndLoad() {
        String stored = getSharedPreferences("flexy_spark_push", MODE_PRIVATE).getString("fcm_token", null);
        String token;
        if (stored != null && !stored.trim().isEmpty()) {
            token = stored.trim();
        } else {
            token = null;
        }
        if (token != null) {
            fcmToken = token;
            registerPush(null);
            loadStartUrl();
            return;
        }
        if (!registerPush(new ActionRunnable(this, 0))) {
            loadStartUrl();
            return;
        }
        // Load anyway if no token has arrived after five seconds.
        mainHandler.postDelayed(new ActionRunnable(this, 0), 5000L);
    }

}
