/*
 * Robolectric tests of the pack download from the moment the game asks for it: a served pack ends
 * as Assets.wad with its version recorded, a length mismatch or a closed server stops with Retry
 * and Quit, and the time estimate is checked with worked values.
 */
package com.qualario.pigame;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloaderActivityTest extends PiGameTestCase {
	final byte[] pack = new byte[100000];

	/** PiGame asks for the download on its first surface; Android starts the activity. */
	private DownloaderActivity startDownloader(String url) {
		// GetDownloadUrl reads this property, so the pack URL points at the test's server.
		System.setProperty("pigame.download.url", url);
		launch();
		// The first landscape surface makes PiGame post its download request; idling the main
		// looper runs the handler, which starts this activity with the URL, data path and version
		// extras.
		surface(1280, 720);
		shadowOf(game.getMainLooper()).idle();
		Intent intent = shadowOf(game).getNextStartedActivity();
		// setup runs onCreate, which starts the download thread at once.
		return Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
	}

	private static String text(DownloaderActivity downloader, int id) {
		return ((TextView) downloader.findViewById(id)).getText().toString();
	}

	@Test
	public void packServedFromThisMachineLandsInTheDataPath() throws Exception {
		new java.util.Random(7).nextBytes(pack);
		DownloaderActivity downloader = startDownloader(serve(pack, pack.length));
		waitFor(downloader::isFinishing);
		// 100000 of 100000 bytes is 100 percent; the label still reads Verifying because finishing
		// sets no new text.
		assertEquals(100, ((ProgressBar) downloader.findViewById(R.id.progress)).getProgress());
		assertEquals("Verifying…", text(downloader, R.id.customText));
		assertArrayEquals(pack, Files.readAllBytes(new File(game.GetDataPath(), "Assets.wad").toPath()));
		assertFalse(DownloaderActivity.downloadRequired(game.GetConfigVersion(), game.GetDataPath()));
		// The version file names only the current config version, so the next one needs a new
		// download.
		assertTrue(DownloaderActivity.downloadRequired(game.GetConfigVersion() + 1, game.GetDataPath()));

		// Back in the game, the next surface change initialises it.
		surface(1280, 720);
		assertTrue(called("nativeInitFileHandle PiGame 16 " + game.m_AssetWadFileSize + " 1280 720 1024 600"));
	}

	@Test
	public void shortBodyOrServerDownStopsTheDownloadAndRetrySucceeds() throws Exception {
		// The server announces 10 bytes more than it sends, so received differs from total and
		// nothing is renamed.
		DownloaderActivity downloader = startDownloader(serve(pack, pack.length + 10));
		Button retry = downloader.findViewById(R.id.start);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals("Download stopped", text(downloader, R.id.customText));
		assertEquals("Retry", retry.getText().toString());
		assertEquals("Quit", text(downloader, R.id.cancel));
		assertTrue(DownloaderActivity.downloadRequired(game.GetConfigVersion(), game.GetDataPath()));
		assertFalse(new File(game.GetDataPath(), "Assets.wad").exists());

		announced = pack.length;
		// Retry runs StartDownload again in the same activity, now against a matching length.
		retry.performClick();
		waitFor(downloader::isFinishing);
		assertFalse(DownloaderActivity.downloadRequired(game.GetConfigVersion(), game.GetDataPath()));

		server.close();
		// A new activity with the same intent can't connect, so it ends in the same stopped state.
		DownloaderActivity again = Robolectric.buildActivity(DownloaderActivity.class, downloader.getIntent()).setup().get();
		waitFor(() -> again.findViewById(R.id.start).getVisibility() == View.VISIBLE);
		assertEquals("Download stopped", text(again, R.id.customText));
	}

	@Test
	public void timeRemainingIsGivenInTheLargestWholeUnit() {
		// Without setup onCreate doesn't run, so no download starts; TimeRemaining needs only the
		// string resources.
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class).get();
		assertEquals("unknown", downloader.TimeRemaining(0, 1000, 1000));
		assertEquals("unknown", downloader.TimeRemaining(10, -1, 1000));
		assertEquals("9 seconds", downloader.TimeRemaining(100, 1000, 1000));
		// Each case has one byte done after 1000 ms: 120 bytes left take 120 s, which is 2
		// minutes; 10800 s is 3 hours; 172800 s is 2 days.
		assertEquals("2 minutes", downloader.TimeRemaining(1, 121, 1000));
		assertEquals("3 hours", downloader.TimeRemaining(1, 3 * 3600 + 1, 1000));
		assertEquals("2 days", downloader.TimeRemaining(1, 2 * 86400 + 1, 1000));
	}
}
