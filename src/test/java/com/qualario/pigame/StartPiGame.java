/*
 * Runs the whole start-up once and prints the program's log instead of asserting anything. It
 * serves 256 KiB of zero bytes over loopback and points the game at that server through a system
 * property. It then launches PiGame and draws one frame. If the game started another activity, it
 * runs DownloaderActivity with that intent until it finishes, resumes the game and creates the
 * surface again. Three more frames are drawn before everything is shut down.
 */
package com.qualario.pigame;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts PiGame under Robolectric, which plays Android's part: `mvn -q test -Dtest=StartPiGame`.
 * This class plays the GL thread's part and the user's, and serves the game data from this
 * machine; the program's own log goes to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPiGame {

	@Test
	public void start() throws Exception {
		// ShadowLog.stream sends Log output to the console.
		ShadowLog.stream = System.out;
		HttpServer dataServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		dataServer.createContext("/pigame/", exchange -> {
			byte[] pack = new byte[256 * 1024];
			// The length is known in advance, 262144 bytes, so the response goes out with a fixed
			// length.
			exchange.sendResponseHeaders(200, pack.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(pack);
			}
		});
		dataServer.start();
		// Set before the activity is built, and taken from the server's actual port.
		System.setProperty("pigame.download.url", "http://localhost:" + dataServer.getAddress().getPort() + "/pigame/");

		ActivityController<PiGame> controller = Robolectric.buildActivity(PiGame.class).create().start().resume().visible();
		PiGame game = controller.get();
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
		PiGameRenderer renderer = game.m_GLSurface.m_Renderer;
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 1280, 720);
		renderer.onDrawFrame(gl);
		// Runs the work posted to the main looper, so that an activity started in response shows
		// up below.
		shadowOf(Looper.getMainLooper()).idle();

		Intent download = shadowOf(game).getNextStartedActivity();
		if (download != null) {
			System.out.println("Downloading " + download.getStringExtra(DownloaderActivity.kExtraUrl));
			// The game is paused while the downloader is in front, as Android would do.
			controller.pause();
			ActivityController<DownloaderActivity> downloader = Robolectric.buildActivity(DownloaderActivity.class, download).setup();
			// There is no time limit: this loop only ends once the downloader finishes itself.
			while (!downloader.get().isFinishing()) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			downloader.pause().stop().destroy();
			controller.resume();
			// After resuming, the GL thread's part is played again with a new surface of the same
			// size.
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, 1280, 720);
		}
		for (int frame = 0; frame < 3; frame++) {
			renderer.onDrawFrame(gl);
		}
		controller.pause().stop().destroy();
		dataServer.stop(0);
	}
}
