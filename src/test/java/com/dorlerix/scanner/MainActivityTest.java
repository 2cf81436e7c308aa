package com.dorlerix.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import com.dorlerix.lectorintegrado.LectorIntegradoPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/** Launches the app as Android does and reaches it as its page does, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Host stand-in: Robolectric has no WebView provider; this answers ServiceWorkerController.getInstance(). */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    ActivityController<MainActivity> app;
    Bridge bridge;

    @Before
    public void launch() {
        PackageInfo webView = new PackageInfo(); // host stand-in: the WebView package whose version the bridge checks
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = app.get().getBridge();
    }

    /** Calls the plugin as the page does; returns the JavaScript that the bridge evaluates in reply. */
    String call(String method, String options) throws Exception {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"LectorIntegrado\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return page();
    }

    /** Waits for the plugin thread and the main looper; returns the last JavaScript evaluated in the page. */
    String page() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> {}, null);
        bridge.execute(done);
        done.get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void startsWithThePluginAndThePage() throws Exception {
        assertTrue(bridge.getPlugin("LectorIntegrado").getInstance() instanceof LectorIntegradoPlugin);
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        try (InputStream html = app.get().getAssets().open("public/index.html")) {
            assertTrue(new String(html.readAllBytes()).contains("Plugins.LectorIntegrado"));
        }
    }

    String read(Intent broadcast) throws Exception {
        app.get().sendBroadcast(broadcast);
        return page();
    }

    @Test
    public void readsCodesFromTheReaderBroadcasts() throws Exception {
        call("addListener", "{\"eventName\":\"lectura\"}");
        assertTrue(read(new Intent("com.hikvision.ACTION_SCAN_RESULT").putExtra("barcode", " 123\u000045 "))
            .contains("\"codigo\":\"12345\",\"accion\":\"com.hikvision.ACTION_SCAN_RESULT\""));
        assertTrue(read(new Intent("nlscan.action.SCANNER_RESULT").putExtra("rawData", "ÑB".getBytes(StandardCharsets.UTF_8)))
            .contains("\"codigo\":\"ÑB\",\"accion\":\"nlscan.action.SCANNER_RESULT\""));
        String last = read(new Intent("scan.rcv.message").putExtra("codeType", "QR").putExtra("otra", "XY"));
        assertTrue(last.contains("\"codigo\":\"XY\""));
        assertEquals(last, read(new Intent("scan.rcv.message").putExtra("barcode", " \u0000 ")));
        assertEquals(last, read(new Intent("scan.rcv.message").putExtra("barcode", "9".repeat(4097))));
        app.pause();
        assertFalse(read(new Intent("scan.rcv.message").putExtra("barcode", "PAUSA")).contains("PAUSA"));
        app.resume();
        assertTrue(read(new Intent("scan.rcv.message").putExtra("barcode", "DE_NUEVO")).contains("DE_NUEVO"));
    }

    void installScanService() {
        PackageInfo service = new PackageInfo();
        service.packageName = "com.hikvision.scanservice";
        shadowOf(app.get().getPackageManager()).installPackage(service);
    }

    @Test
    public void reportsTheReader() throws Exception {
        String estado = call("estado", "{}");
        assertTrue(estado.contains("\"fabricante\":\"" + Build.MANUFACTURER + "\",\"modelo\":\"" + Build.MODEL + "\""));
        assertTrue(estado.contains("\"integrado\":false,\"disparo\":false"));
        installScanService();
        assertTrue(call("estado", "{}").contains("\"integrado\":true,\"disparo\":true"));
    }

    @Test
    public void firesTheHikvisionTrigger() throws Exception {
        ShadowApplication application = shadowOf(app.get().getApplication());
        assertTrue(call("disparar", "{}").contains("\"code\":\"SIN_DISPARO\""));
        assertTrue(application.getBroadcastIntents().isEmpty());
        installScanService();
        for (String activo : new String[] {"{}", "{\"activo\":false}"}) {
            assertTrue(call("disparar", activo).contains("\"success\":true"));
            Intent gatillo = application.getBroadcastIntents().get(0);
            application.clearBroadcastIntents();
            assertEquals("com.hikvision.keyevent.CENTERSCAN", gatillo.getAction());
            assertEquals("com.hikvision.scanservice", gatillo.getPackage());
            assertEquals(activo.equals("{}") ? 1 : 0, gatillo.getIntExtra("flag", -1));
        }
    }
}
