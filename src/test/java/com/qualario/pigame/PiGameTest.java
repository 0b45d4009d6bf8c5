/*
 * Robolectric tests of the game activity and its systems, checked through the native calls they
 * record and their return values. They cover start-up, surface setup with the wad list and a later
 * reload, per-frame values and the pause handshake with the GL thread, the download request, touch
 * and key input, the lock-screen state, sound and music loading and playback, market and web
 * intents, and HTTP for the engine.
 */
package com.qualario.pigame;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PiGameTest extends PiGameTestCase {

	@Test
	public void startCreatesTheSystemsAndShowsTheSurface() {
		launch();
		assertNotNull(game.m_sfxSystem);
		assertNotNull(game.m_musicSystem);
		assertNotNull(game.m_analyticsSystem);
		assertNotNull(game.m_onlineSystem.Iap);
		// A positive size means the built-in wad was found in the APK, so the engine is later
		// given a file handle rather than a file name.
		assertTrue(game.m_AssetWadFileSize > 0);
		assertEquals(game.m_GLSurface, shadowOf(game).getContentView());
		// Pausing, stopping and destroying runs the shutdown path, nativeDestroy included.
		controller.pause().stop().destroy();
	}

	@Test
	public void surfaceSetUpChoosesThePackListsTheWadsAndAsksForAReloadLater() throws Exception {
		installGameData();
		File data = new File(new PiGame().GetDataPath());
		// Each update file holds the six bytes of update, which the six-byte loads below read.
		for (String update : new String[] {"Update_00.wad", "Update_01.wad", "Update_03.wad"}) {
			write(new File(data, update), "update");
		}
		launch();
		// A portrait surface doesn't match the landscape resources, so it is ignored and nothing
		// is resized.
		surface(720, 1280);
		assertFalse(called("nativeResize 720 1280"));

		surface(1280, 720);
		assertTrue(called("nativeResize 1280 720"));
		assertTrue(called("nativeInitFileHandle PiGame 16 " + game.m_AssetWadFileSize + " 1280 720 1024 600"));
		assertTrue(called("nativeSetLoadingScreen loading_default.png"));
		// Wad 0 is the built-in one, then Assets.wad, Update_00 and Update_01; Update_03 is past the gap.
		assertNotEquals(-1, game.m_sfxSystem.FromNativeSfxLoad(0, 4, 8));
		assertNotEquals(-1, game.m_sfxSystem.FromNativeSfxLoad(3, 0, 6));
		assertEquals(-1, game.m_sfxSystem.FromNativeSfxLoad(4, 1, 6));
		assertEquals(0, game.m_musicSystem.FromNativeMusicLoad(0, 0, 16));
		assertEquals(1, game.m_musicSystem.FromNativeMusicLoad(1, 0, 3));

		// A second surface change on the running game asks for a reload: the first nativeRender
		// argument is 1 in the next frame only.
		surface(1280, 720);
		frame();
		frame();
		assertEquals(1, count("nativeRender 1 0.0 0.0 0.0 0"));
		assertEquals(1, count("nativeRender 0 0.0 0.0 0.0 0"));
	}

	@Test
	public void surfaceWithoutABuiltInWadUsesTheFiles() throws Exception {
		installGameData();
		launch();
		// With no built-in wad the engine is given the data folder by name, and the wad list
		// starts with the files.
		game.m_AssetWadFileSize = 0;
		surface(800, 480);
		assertTrue(called("nativeInitFileName PiGame 800 480 800 480"));
		assertEquals(0, game.m_musicSystem.FromNativeMusicLoad(0, 0, 3));
		// With no update files installed, only one wad exists here.
		assertEquals(-1, game.m_musicSystem.FromNativeMusicLoad(1, 0, 3));
	}

	@Test
	public void frameSendsTheSensorInGAndEachFlagOnceAndAnswersThePause() throws Exception {
		launchInitialised();
		PiGameRenderer renderer = game.m_GLSurface.m_Renderer;
		// Readings go in as m/s² and come out in g: 0, -GRAVITY_EARTH/2 and GRAVITY_EARTH become
		// 0.0, -0.5 and 1.0.
		renderer.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {0, -SensorManager.GRAVITY_EARTH / 2, SensorManager.GRAVITY_EARTH});
		// Both flags are set before the first frame; each is sent in that frame and cleared for
		// the next.
		renderer.RequestReloadHardwareResources();
		renderer.m_NeedToSendReturnFromOfferWallEvent = true;
		frame();
		frame();
		assertEquals(1, count("nativeRender 1 0.0 -0.5 1.0 1"));
		assertEquals(1, count("nativeRender 0 0.0 -0.5 1.0 0"));

		// The GL thread answers the sleep signal with the frame it takes it in.
		Thread glThread = new Thread(() -> {
			// Busy-waits for the permit onPause releases; frame() has to come after that release
			// for the pause to be answered.
			while (game.m_SleepSignal.availablePermits() == 0) {
				Thread.yield();
			}
			frame();
		});
		glThread.start();
		Instant start = Instant.now();
		controller.pause();
		// The answer came before the 500 ms timeout, so pause didn't wait it out.
		assertTrue(Duration.between(start, Instant.now()).toMillis() < PiGame.kSleepTimeoutMs);
		glThread.join();
		assertEquals(2, count("nativeRender 0 0.0 -0.5 1.0 0"));
		// Both semaphores end empty, so the next pause starts with no leftover permit.
		assertEquals(0, game.m_SleepSignal.availablePermits() + game.m_SleepProcessed.availablePermits());
	}

	@Test
	public void downloadShowsBlackFramesAndStartsTheDownloader() {
		// No game data is installed here, so the first surface needs the download.
		launch();
		surface(1280, 720);
		frame();
		// While the download is pending a frame makes no native call.
		assertTrue(calls.isEmpty());
		// The download request goes through the activity's handler, so it only runs once the main
		// looper idles.
		shadowOf(game.getMainLooper()).idle();
		Intent download = shadowOf(game).getNextStartedActivity();
		assertEquals(DownloaderActivity.class.getName(), download.getComponent().getClassName());
		// The pack size arrives in one int, 1024 << 16 | 600 = 67109464, which the handler splits
		// back into 1024 and 600 for the file name.
		assertEquals(game.GetDownloadUrl() + "Assets_1024x600.wad", download.getStringExtra(DownloaderActivity.kExtraUrl));
	}

	@Test
	public void inputReachesNativeCodeAndBackMovesTheTaskBack() {
		launch();
		PiGameGLSurface surface = game.m_GLSurface;
		MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pointers[0].id = 0;
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 10;
		coords[1].x = 30;
		surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Each pointer down or up also sends a motion for the other pointers still down, and every
		// call carries the pointer id rather than its index.
		assertEquals("[nativeFingerDown 10.0 0.0 0, nativeFingerMotion 10.0 0.0 0, nativeFingerDown 30.0 0.0 1, "
				+ "nativeFingerMotion 10.0 0.0 0, nativeFingerUp 30.0 0.0 1, nativeFingerUp 10.0 0.0 0]", calls.toString());
		// Once finger 0 has lifted, finger 1 is at index 0: a finger goes down and up at index 1 as id 2.
		calls.clear();
		pointers[0].id = 1;
		pointers[1].id = 2;
		surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Ids 1 and 2 reach native code unchanged, though they sit at indexes 0 and 1.
		assertEquals("[nativeFingerMotion 10.0 0.0 1, nativeFingerDown 30.0 0.0 2, nativeFingerMotion 10.0 0.0 1, nativeFingerUp 30.0 0.0 2]", calls.toString());

		calls.clear();
		assertTrue(surface.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(surface.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		// Menu down and up send 1 and 0, and both keys are reported as handled.
		assertEquals("[nativeMenuEvent 1, nativeMenuEvent 0]", calls.toString());
		assertTrue(surface.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back moves the task to the background instead of finishing the activity.
		assertTrue(shadowOf(game).isTaskMovedToBack());
		assertFalse(game.isFinishing());
	}

	@Test
	public void lockScreenIsUpFromScreenOffUntilTheUserIsPresent() {
		launch();
		PiGameRenderer renderer = game.m_GLSurface.m_Renderer;
		game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Broadcasts are delivered on the main looper, so the test idles it before each check.
		shadowOf(game.getMainLooper()).idle();
		assertTrue(renderer.IsLockScreenUp());
		game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(game.getMainLooper()).idle();
		// Screen on alone leaves the lock screen up; only user-present, sent after unlocking,
		// clears it.
		assertTrue(renderer.IsLockScreenUp());
		game.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(game.getMainLooper()).idle();
		assertFalse(renderer.IsLockScreenUp());
	}

	@Test
	public void soundEffectsLoadFromWadEntriesAndFiles() throws Exception {
		launchInitialised();
		PiGameSfx sfx = game.m_sfxSystem;
		int id = sfx.FromNativeSfxLoad(0, 8, 4);
		assertNotEquals(-1, id);
		// Loading the same wad entry again returns the same id instead of a new sound.
		assertEquals(id, sfx.FromNativeSfxLoad(0, 8, 4));
		// The same offset in wad 1 is that wad's own sound, which fails once its file is gone.
		assertTrue(new File(game.GetDataPath(), "Assets.wad").delete());
		assertEquals(-1, sfx.FromNativeSfxLoad(1, 8, 4));
		int stream = sfx.FromNativeSfxPlay(id, 1, 0.5f, 1.0f);
		assertEquals(0, sfx.FromNativeSfxUpdateState(stream, 0, 1.0f, 1.5f));
		assertEquals(0, sfx.FromNativeSfxPause(stream));
		assertEquals(0, sfx.FromNativeSfxResume(stream));
		assertEquals(0, sfx.FromNativeSfxStop(stream));
		assertEquals(0, sfx.FromNativeSfxRemove(id));
		// -1 marks a play with an unknown id, as it marks any failed load.
		assertEquals(-1, sfx.FromNativeSfxPlay(-1, 0, 1.0f, 1.0f));
		assertEquals(-1, sfx.FromNativeSfxLoad("missing.ogg"));
		write(new File(Environment.getExternalStorageDirectory(), "beep.ogg"), "beep");
		// File names are looked up under external storage: missing.ogg isn't there, beep.ogg is.
		assertNotEquals(-1, sfx.FromNativeSfxLoad("beep.ogg"));
	}

	@Test
	public void musicPlaysFromWadEntriesAndFilesAndPausesWithTheActivity() throws Exception {
		launchInitialised();
		PiGameMusic music = game.m_musicSystem;
		java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();
		// Records every MediaPlayer in creation order, which the index checks below rely on.
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		write(new File(Environment.getExternalStorageDirectory(), "theme.ogg"), "theme");
		assertEquals(0, music.FromNativeMusicLoad(0, 0, 16));
		assertEquals(1, music.FromNativeMusicLoad("theme.ogg"));
		assertEquals(-1, music.FromNativeMusicLoad("missing.ogg"));
		assertEquals(0, music.FromNativeMusicPlay(0, 0.5f));
		assertEquals(0, music.FromNativeMusicPlay(1, 0.5f));
		// Only the second music is paused by native code before the activity pauses.
		assertEquals(0, music.FromNativeMusicPause(1));

		controller.pause();
		assertFalse(players.get(0).isPlaying());
		controller.resume();
		assertTrue(players.get(0).isPlaying());
		// Resume restarts only what was playing at the pause; music 1, paused by native code,
		// stays paused.
		assertFalse(players.get(1).isPlaying());

		assertEquals(0, music.FromNativeMusicStop(0));
		assertEquals(0, music.FromNativeMusicSetVolume(0, 1.0f));
		assertEquals(0, music.FromNativeMusicRemove(0));
		assertEquals(-1, music.FromNativeMusicPlay(0, 1.0f));
		// After remove, id 0 is free again and the next load gets it.
		assertEquals(0, music.FromNativeMusicLoad(0, 16, 16));
		controller.pause().stop().destroy();
		for (android.media.MediaPlayer player : players) {
			// Destroying the activity releases every player, so each ends in state END.
			assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}

	@Test
	public void marketCheckAndWebUrlNeedAnActivityForThem() {
		launch();
		PiGameOnline online = game.m_onlineSystem;
		// Without an activity that resolves the intent both calls return 0 and nothing is started.
		assertEquals(0, online.FromNativeIsMarketInstalled());
		assertEquals(0, online.FromNativeLaunchWebUrl("http://localhost/pigame"));
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new android.content.pm.ActivityInfo();
		handler.activityInfo.packageName = "market";
		handler.activityInfo.name = "Market";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.qualario.pigame")), handler);
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/pigame")), handler);
		// Once a handler resolves the market and web intents both return 1 and the web URL is
		// started.
		assertEquals(1, online.FromNativeIsMarketInstalled());
		assertEquals(1, online.FromNativeLaunchWebUrl("http://localhost/pigame"));
		assertEquals("http://localhost/pigame", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void httpForTheEngineConnectsAndDownloads() throws Exception {
		launch();
		PiGameOnline online = game.m_onlineSystem;
		// The server sends these 10 bytes and announces 10 as their length.
		String url = serve("level data".getBytes("UTF-8"), 10);
		ByteBuffer buffer = ByteBuffer.allocate(128);
		assertEquals(1, online.FromNativeConnectToUrl(url + "levels", buffer));
		buffer.flip();
		buffer.order(ByteOrder.nativeOrder());
		// The buffer holds the HTTP status as an int, then a date as text, then a two-byte zero.
		assertEquals(200, buffer.getInt());
		// The expected text is that GMT time reformatted in the default locale and time zone,
		// without the zone name.
		String timestamp = new java.text.SimpleDateFormat("E, dd MMM yyyy HH:mm:ss").format(new java.text.SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", java.util.Locale.US).parse("Thu, 17 Dec 2026 12:00:00 GMT"));
		byte[] text = new byte[timestamp.length()];
		buffer.get(text);
		assertEquals(timestamp, new String(text, "UTF-8"));
		assertEquals(0, buffer.getChar());

		File file = new File(game.getFilesDir(), "levels");
		assertEquals(1, online.FromNativeDownloadUrlToFile(url + "levels", file.getPath()));
		assertEquals("level data", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// With no announced length, -1, the download still succeeds and writes the whole body.
		announced = -1;
		assertEquals(1, online.FromNativeDownloadUrlToFile(url + "levels", file.getPath()));
		assertEquals("level data", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

		// With the server closed, or for a non-HTTP URL, connect returns 0 and leaves the buffer
		// untouched, and the file download returns 0.
		server.close();
		ByteBuffer untouched = ByteBuffer.allocate(128);
		assertEquals(0, online.FromNativeConnectToUrl(url + "levels", untouched));
		assertEquals(0, untouched.position());
		assertEquals(0, online.FromNativeConnectToUrl("ftp://localhost/levels", untouched));
		assertEquals(0, untouched.position());
		assertEquals(0, online.FromNativeDownloadUrlToFile(url + "levels", file.getPath()));
	}
}
