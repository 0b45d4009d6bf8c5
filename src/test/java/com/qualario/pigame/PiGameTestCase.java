/*
 * Launches PiGame under Robolectric and replaces the engine's native methods with shadow methods
 * that append "name arg arg ..." strings to one static list, which tests query with called and
 * count. Each test starts from resetEngine, which empties that list and resets static renderer
 * fields. A test then calls launch or launchInitialised, plays the GL thread's part by hand
 * through surface and frame, and may serve bytes over a loopback socket with serve. stop destroys
 * the activity and closes that server. Calls may be recorded from other threads, so every access
 * to the list synchronizes on it.
 */
package com.qualario.pigame;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import twitterapi.TwitterApiStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches PiGame as Android does, with the native engine watched through shadows of the classes
 * that hold its native methods: each call is recorded in calls as "name arg arg ...".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PiGameTestCase.Renderer.class, PiGameTestCase.Surface.class, PiGameTestCase.Online.class,
		PiGameTestCase.Iap.class, PiGameTestCase.FacebookNatives.class, PiGameTestCase.TwitterNatives.class})
public abstract class PiGameTestCase {
	static final List<String> calls = new ArrayList<String>();
	// Every GL method called through this proxy does nothing and returns null, so renderer
	// callbacks get a GL object with no effect.
	static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

	ActivityController<PiGame> controller;
	PiGame game;
	ServerSocket server;
	// Both fields are volatile because the serving thread reads them on each connection while the
	// test thread may change them between answers.
	volatile byte[] served;
	volatile int announced;

	static void call(Object... parts) {
		synchronized (calls) {
			// Each part goes through String.valueOf, so null is recorded as "null";
			// call("nativeResize", 1280, 720) records "nativeResize 1280 720".
			calls.add(String.join(" ", Arrays.stream(parts).map(String::valueOf).toArray(String[]::new)));
		}
	}

	static boolean called(String call) {
		synchronized (calls) {
			return calls.contains(call);
		}
	}

	static int count(String call) {
		synchronized (calls) {
			// Counts exact matches only, so repeats are counted: three frames with the same
			// arguments give 3.
			return (int) calls.stream().filter(call::equals).count();
		}
	}

	@Before
	public void resetEngine() throws IOException {
		// These values are static and outlive a single test, so they are reset here; otherwise one
		// test's records and counts would show up in the next.
		calls.clear();
		PiGameRenderer.m_SurfaceCreatedCount = 0;
		PiGameRenderer.m_Downloading = false;
		TwitterApiStandIn.start();
		// Every media source reports a duration of 1000 ms and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stop() throws IOException {
		// A test that already destroyed the game is skipped here, so the activity is never
		// destroyed twice.
		if (game != null && !game.isDestroyed()) {
			controller.destroy();
		}
		if (server != null) {
			server.close();
		}
	}

	PiGame launch() {
		// setup() drives the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(PiGame.class).setup();
		game = controller.get();
		return game;
	}

	/** A game whose data is in place, on a 1280x720 surface. */
	PiGame launchInitialised() throws IOException {
		installGameData();
		launch();
		surface(1280, 720);
		return game;
	}

	/** The game data that DownloaderActivity leaves, so that the game initialises. */
	void installGameData() throws IOException {
		// A PiGame built with new, not through the controller, is used only to ask for the data
		// path.
		File dataPath = new File(new PiGame().GetDataPath());
		dataPath.mkdirs();
		write(new File(dataPath, "Assets.wad"), "wad");
		write(new File(dataPath, "Assets.version"), "1");
	}

	static void write(File file, String text) throws IOException {
		OutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** The GL thread's part: a surface of this size. */
	void surface(int w, int h) {
		// The surface is created before its size is set, as the GL thread does; the EGL config is
		// passed as null.
		game.m_GLSurface.m_Renderer.onSurfaceCreated(gl, null);
		game.m_GLSurface.m_Renderer.onSurfaceChanged(gl, w, h);
	}

	void frame() {
		game.m_GLSurface.m_Renderer.onDrawFrame(gl);
	}

	/**
	 * Serves body at every path on this machine, announcing announced bytes (no length if negative),
	 * then closes the connection; returns the base URL. Changing served or announced changes the
	 * next answer.
	 * Once server is closed, no connection is answered.
	 */
	String serve(byte[] body, int announcedLength) throws IOException {
		served = body;
		announced = announcedLength;
		// Port 0 takes any free port, with a backlog of 50, bound to loopback only.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					if (server.isClosed()) {
						continue; // a blocked accept may still take a connection after close: drop it unanswered
					}
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
					// Reads and discards the request's header lines up to the blank line, so the
					// request has been received before the answer is sent.
					for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
					}
					OutputStream out = client.getOutputStream();
					// Content-Length is whatever announced holds and need not match served:
					// announcing 100 with 50 bytes served gives a short body. With no length, the
					// client can only find the end of the body when the socket closes at the end
					// of the try block.
					out.write(("HTTP/1.0 200 OK\r\n" + (announced < 0 ? "" : "Content-Length: " + announced + "\r\n") + "Last-Modified: Thu, 17 Dec 2026 12:00:00 GMT\r\n\r\n").getBytes("UTF-8"));
					out.write(served);
				} catch (IOException e) {
					// closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		// The URL uses localhost while the socket is bound to the loopback address.
		return "http://localhost:" + server.getLocalPort() + "/";
	}

	/** Lets the main looper run what other threads post, until the condition holds. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds with a 10 ms sleep each, about ten seconds in all; one last idle and
		// the assert then make a condition that never holds fail the test.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	@Implements(PiGameRenderer.class)
	public static class Renderer extends ShadowBroadcastReceiver {
		@Implementation protected static void nativeRender(int reload, float x, float y, float z, int offerWall) { call("nativeRender", reload, x, y, z, offerWall); }
		@Implementation protected static void nativeInitFileName(String project, String data, String system, int w, int h, int tw, int th) { call("nativeInitFileName", project, w, h, tw, th); }
		@Implementation protected static void nativeInitFileHandle(String project, String data, String system, FileDescriptor[] fds, int count, long start, long size, int w, int h, int tw, int th) { call("nativeInitFileHandle", project, count, size, w, h, tw, th); }
		@Implementation protected static void nativeResize(int w, int h) { call("nativeResize", w, h); }
		@Implementation protected static void nativeSetLoadingScreen(String filename) { call("nativeSetLoadingScreen", filename); }
	}

	@Implements(PiGameGLSurface.class)
	public static class Surface extends ShadowGLSurfaceView {
		@Implementation protected static void nativeFingerDown(float x, float y, int id) { call("nativeFingerDown", x, y, id); }
		@Implementation protected static void nativeFingerUp(float x, float y, int id) { call("nativeFingerUp", x, y, id); }
		@Implementation protected static void nativeFingerMotion(float x, float y, int id) { call("nativeFingerMotion", x, y, id); }
		@Implementation protected static void nativeMenuEvent(int down) { call("nativeMenuEvent", down); }
	}

	@Implements(PiGameOnline.class)
	public static class Online {
		@Implementation protected static void nativeOnlineEarnedPoints(int coins) { call("nativeOnlineEarnedPoints", coins); }
	}

	@Implements(PiGameOnlineIap.class)
	public static class Iap {
		@Implementation protected static void nativePurchaseSuccessful(String id, String transaction) { call("nativePurchaseSuccessful", id); }
		@Implementation protected static void nativePurchaseFailed(String id, String transaction, String reason) { call("nativePurchaseFailed", id, reason); }
	}

	@Implements(PiGameOnlineFacebook.class)
	public static class FacebookNatives {
		@Implementation protected static void nativeFacebookOnPostSuccessful() { call("nativeFacebookOnPostSuccessful"); }
		@Implementation protected static void nativeFacebookOnPostFailed(String reason) { call("nativeFacebookOnPostFailed", reason); }
		@Implementation protected static void nativeFacebookOnAuthorisationBegin() { call("nativeFacebookOnAuthorisationBegin"); }
	}

	@Implements(PiGameOnlineTwitter.class)
	public static class TwitterNatives {
		@Implementation protected static void nativeTwitterOnPostSuccessful() { call("nativeTwitterOnPostSuccessful"); }
		@Implementation protected static void nativeTwitterOnPostFailed() { call("nativeTwitterOnPostFailed"); }
	}
}
