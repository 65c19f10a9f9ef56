/*
 * Tests UpdateManager against a local HTTP server. The JVM's http proxy properties send the app's
 * fixed update URLs to 127.0.0.1. serve, serveNothing and serveNoAnswer set up three server cases
 * and are shared with ReadingExpansionTest. stopServing must run after each test to stop the
 * server and clear the proxy. The checkUpdate helper records the handler's message codes and
 * returns once one arrives or a dialog shows.
 */
package com.valletro.updata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valletro.read.ReadPage;
import com.yingjie.kxx.single12689.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Static, so the helpers and stopServing, which other test classes also call, share the one
	 * running server.
	 */
	private static HttpServer server;

	/** Starts the update server's stand-in on folder and sends this JVM's http URLs to it. */
	public static void serve(File folder) throws IOException {
		// Port 0 lets the system pick a free port, which is then read back from the server's
		// address.
		server = UpdateServer.start(0, folder);
		proxyTo(server.getAddress().getPort());
	}

	/** Sends this JVM's http URLs to a port where no server listens. */
	public static void serveNothing() throws IOException {
		// Binding port 0 finds a free port. Closing the socket leaves nothing listening there, so
		// connections through the proxy are refused.
		ServerSocket socket = new ServerSocket(0);
		proxyTo(socket.getLocalPort());
		socket.close();
	}

	/** Sends this JVM's http URLs to a server that takes one request and closes it unanswered after millis. */
	public static void serveNoAnswer(final long millis) throws IOException {
		final ServerSocket socket = new ServerSocket(0);
		proxyTo(socket.getLocalPort());
		new Thread() {
			@Override
			public void run() {
				// The thread accepts one connection and keeps it open for millis. Closing both
				// sockets then drops it with no response sent.
				try (ServerSocket listening = socket; Socket request = listening.accept()) {
					Thread.sleep(millis);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static void proxyTo(int port) {
		// HttpURLConnection reads these properties for http URLs when it opens a connection, so
		// each later request goes to the given port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stop() {
		stopServing();
	}

	public static void stopServing() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		// The proxy is cleared even when no server ran, because serveNothing and serveNoAnswer set
		// it without one.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Calls checkUpdate(handler) and waits until the handler hears from it or a dialog shows. */
	private List<Integer> checkUpdate(UpdateManager manager) throws InterruptedException {
		final List<Integer> received = new ArrayList<Integer>();
		manager.checkUpdate(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				received.add(msg.what);
			}
		});
		// Stops at the first handler message or the first dialog, or after about five seconds.
		for (int i = 0; i < 100 && received.isEmpty() && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return received;
	}

	@Test
	public void newerVersionShowsUpdateDialogWhoseOkStartsTheDownload() throws Exception {
		serve(new File("stubs/update-files"));
		ReadPage activity = Robolectric.buildActivity(ReadPage.class).setup().get();
		// An empty list here means the check answered with a dialog instead of a handler message.
		assertTrue(checkUpdate(new UpdateManager(activity)).isEmpty());

		Dialog update = ShadowDialog.getLatestDialog();
		// The text is the upDateLog of the served version file.
		assertEquals("1、新增复习题；2、修正已知问题。",
				((TextView) update.findViewById(R.id.f_update_content)).getText().toString());
		update.findViewById(R.id.f_download_ok).performClick();
		assertFalse(update.isShowing());
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(download.isShowing());
		// OK replaces the update dialog with an AlertDialog holding the download progress bar.
		assertTrue(download.findViewById(R.id.pb_update_progress) != null);
	}

	@Test
	public void noNewerVersionOrNoServerSendsOne() throws Exception {
		File folder = new File(tmp.getRoot(), "app/kxx/politics");
		folder.mkdirs();
		// A version file holding only versionCode 1, written at the path the check requests.
		Files.write(new File(folder, "MobileAppVersion12689.xml").toPath(),
				"<update><versionCode>1</versionCode></update>".getBytes("UTF-8"));
		serve(tmp.getRoot());
		ReadPage activity = Robolectric.buildActivity(ReadPage.class).setup().get();
		// This version file gives message 1, and so does a port where nothing listens.
		assertEquals(List.of(1), checkUpdate(new UpdateManager(activity)));
		stopServing();

		serveNothing();
		assertEquals(List.of(1), checkUpdate(new UpdateManager(activity)));
		// Neither case shows any dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void parserReadsNamedElementsAndLeavesMissingOnesNull() throws Exception {
		VersionInfo info = XMLParserUtil.getUpdateInfo(new ByteArrayInputStream(
				"<update><versionCode>3</versionCode><note>x</note><apkName>a.apk</apkName></update>".getBytes("UTF-8")));
		assertEquals("3", info.versionCode);
		assertEquals("a.apk", info.apkName);
		assertNull(info.upDateLog);
		assertNull(info.downloadURL);
	}
}
