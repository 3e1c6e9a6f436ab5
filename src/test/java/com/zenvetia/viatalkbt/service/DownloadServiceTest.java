/*
 * Runs DownloadService under Robolectric against an HttpServer on the loopback address. The server
 * answers "package <name>" with status 200 for s_1 and s_2_InputMethod and 404 for any other name.
 * setUp also installs a JVM-wide ProxySelector that routes only the package host through that
 * server, and tearDown puts the old one back. run fills the service's static fields, starts it,
 * and waits until notification 1 stops showing the downloading text. Each test then checks that
 * text, the files written and the offline-package preference.
 */
package com.zenvetia.viatalkbt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Job 11: the offline speech package download. A server on this machine serves both package
 * files; the address the service names for the second file reaches it through the JVM's proxy
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * JUnit gives each test its own fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private HttpServer mServer;
    private ProxySelector mOldProxy;

    @Before
    public void setUp() throws IOException {
        AppHost.phone(true, true);
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/v1/audio/", exchange -> {
            // Strips the context prefix, so "/v1/audio/s_1" becomes "s_1".
            String name = exchange.getRequestURI().getPath().replace("/v1/audio/", "");
            boolean known = name.equals("s_1") || name.equals("s_2_InputMethod");
            byte[] body = ("package " + name).getBytes(StandardCharsets.US_ASCII);
            // A length of -1 tells HttpServer that no body follows, which is why the 404 case
            // writes nothing.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (known)
                    out.write(body);
            }
        });
        mServer.start();
        // The default selector is shared by the whole JVM, so it is kept here for tearDown to
        // restore; otherwise the routing would leak into other tests.
        mOldProxy = ProxySelector.getDefault();
        final InetSocketAddress local = mServer.getAddress();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the package host goes through the local server as an HTTP proxy; every
                // other address, including the localhost URL of the first file, is reached
                // directly.
                return Collections.singletonList(uri.getHost().equals("bos.nj.bpc.baidu.com")
                        ? new Proxy(Proxy.Type.HTTP, local) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(mOldProxy);
        mServer.stop(0);
        AppHost.resetSingletons();
    }

    /**
     * The service's inputs are static fields, so they must be set before the service is built and
     * started. The leading slash in "/s_1" is what places the file as dir/s_1 in the first test.
     */
    private Notification run(String url, File dir) {
        DownloadService.mUrlStr = url;
        DownloadService.mDirectoryPath = dir.getPath();
        DownloadService.mPath = "";
        DownloadService.mFileName = "/s_1";
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final String progress = RuntimeEnvironment.getApplication().getString(R.string.Com_downloading);
        // Waits for any text other than the downloading message, so the wait ends on both success
        // and failure and the caller tells them apart.
        AppHost.await(() -> !progress.equals(shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString()));
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void bothPackageFilesAreWrittenAndTheFlagSet() throws IOException {
        File dir = mFolder.newFolder("speech");
        String url = "http://localhost:" + mServer.getAddress().getPort() + "/v1/audio/s_1";
        Notification done = run(url, dir);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.voice_recognize_button_finish),
                shadowOf(done).getContentText().toString());
        assertEquals("package s_1", new String(Files.readAllBytes(new File(dir, "s_1").toPath()), StandardCharsets.US_ASCII));
        assertEquals("package s_2_InputMethod",
                new String(Files.readAllBytes(new File(dir, "s_2_InputMethod").toPath()), StandardCharsets.US_ASCII));
        assertTrue(PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication()).getHasBaiduOfflinePackage());
    }

    @Test
    public void aFailureNotifiesAndClearsTheFlag() throws IOException {
        // The flag starts true, so the later assertFalse proves that the failure clears it and not
        // merely that it was never set.
        PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication()).setHasBaiduOfflinePackage(true);
        // "missing" is not a known name, so the server answers 404.
        String missing = "http://localhost:" + mServer.getAddress().getPort() + "/v1/audio/missing";
        Notification failed = run(missing, mFolder.newFolder("speech"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Com_fail), shadowOf(failed).getContentText().toString());
        assertFalse(PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication()).getHasBaiduOfflinePackage());
    }

    @Test
    public void aFileThatCannotBeWrittenIsAFailure() throws IOException {
        String url = "http://localhost:" + mServer.getAddress().getPort() + "/v1/audio/s_1";
        // newFile makes an ordinary file, so using it as the directory makes writing fail even
        // though the server answers 200.
        Notification failed = run(url, mFolder.newFile("notAFolder"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Com_fail), shadowOf(failed).getContentText().toString());
        assertFalse(PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication()).getHasBaiduOfflinePackage());
    }
}
