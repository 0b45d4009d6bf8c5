/*
 * Downloads one texture pack over HTTP into a data folder and shows its progress, for a game that
 * can't run until that pack is there. onCreate reads the URL, folder and config version from the
 * intent and starts at once; StartDownload runs Download on a worker thread, which posts progress
 * through ShowProgress and hands its result to DownloadFinished on the UI thread. The body goes to
 * a .part file that is renamed only when its byte count equals the announced length, and a version
 * file follows; downloadRequired checks for both files and for that version.
 */
package com.qualario.pigame;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the texture pack that PiGame names in the intent into the data path as Assets.wad.
 * Once its length is verified the config version is recorded beside it, and downloadRequired
 * answers false.
 */
public class DownloaderActivity extends Activity {

	/**
	 * Intent extra keys; whoever starts this activity must put its values under these same names.
	 */
	static final String kExtraUrl = "Url";
	static final String kExtraDataPath = "DataPath";
	static final String kExtraConfigVersion = "ConfigVersion";
	private static final String kAssetsFilename = "Assets.wad";
	private static final String kVersionFilename = "Assets.version";

	private TextView m_CustomText;
	private ProgressBar m_Progress;
	private TextView m_TimeRemaining;
	private Button m_Start;
	private Button m_Cancel;
	private String m_Url;
	private String m_DataPath;
	private int m_ConfigVersion;
	/**
	 * Read and written only on the UI thread; it decides whether Cancel stops the transfer or
	 * quits.
	 */
	private boolean m_Downloading = false;
	/**
	 * volatile because the UI thread sets it while the worker thread checks it before each read.
	 */
	private volatile boolean m_Cancelled = false;

	/**
	 * True until a verified download for this config version is in dataPath.
	 */
	public static boolean downloadRequired(int configVersion, String dataPath) {
		File version = new File(dataPath, kVersionFilename);
		if (!new File(dataPath, kAssetsFilename).exists() || !version.exists()) {
			return true;
		}
		try {
			// Only the first line counts: an empty version file makes readLine return null, which
			// never equals the number, so a download is required.
			BufferedReader reader = new BufferedReader(new FileReader(version));
			String recorded = reader.readLine();
			reader.close();
			return !Integer.toString(configVersion).equals(recorded);
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform refuses the feature request; the title
		// layout can only be set after the content view.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.downloader);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.downloader_title);

		m_CustomText = findViewById(R.id.customText);
		m_Progress = findViewById(R.id.progress);
		m_TimeRemaining = findViewById(R.id.time_remaining);
		m_Start = findViewById(R.id.start);
		m_Cancel = findViewById(R.id.cancel);

		m_Url = getIntent().getStringExtra(kExtraUrl);
		m_DataPath = getIntent().getStringExtra(kExtraDataPath);
		m_ConfigVersion = getIntent().getIntExtra(kExtraConfigVersion, 0);

		m_Start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartDownload();
			}
		});
		m_Cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_Downloading) {
					m_Cancelled = true;
				} else {
					// Quit: without its data the game can't run, so it goes to the back.
					moveTaskToBack(true);
					finish();
				}
			}
		});
		// The download starts without a press of Start, which StartDownload hides; that button
		// only comes back, as Retry, after a failure.
		StartDownload();
	}

	private void StartDownload() {
		// Clearing the cancel flag here keeps a Retry after a cancelled run from stopping at its
		// first read.
		m_Downloading = true;
		m_Cancelled = false;
		m_Start.setVisibility(View.GONE);
		m_Cancel.setText(R.string.download_activity_cancel);
		m_CustomText.setText(R.string.download_activity_connecting);
		m_TimeRemaining.setText(getString(R.string.download_activity_time_remaining, getString(R.string.download_activity_time_remaining_unknown)));
		m_Progress.setProgress(0);
		// Network and file work run on a new thread; its boolean result goes back to the UI
		// thread, where DownloadFinished may touch the views.
		new Thread(new Runnable() {
			public void run() {
				final boolean done = Download();
				runOnUiThread(new Runnable() {
					public void run() {
						DownloadFinished(done);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs off the UI thread. Returns true once the pack is in place and the version recorded.
	 */
	private boolean Download() {
		File dataPath = new File(m_DataPath);
		File partial = new File(dataPath, kAssetsFilename + ".part");
		HttpURLConnection connection = null;
		try {
			// The result of mkdirs is ignored; a folder that can't be made shows up as an
			// IOException when the output file is opened.
			dataPath.mkdirs();
			connection = (HttpURLConnection) new URL(m_Url).openConnection();
			connection.setUseCaches(false);
			// Any final status other than 200 is a failure, with nothing written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// getContentLength gives -1 when the server announces no length, and such a download
			// always fails the length check below, because received is never negative.
			final long total = connection.getContentLength();
			long received = 0;
			long startTime = System.currentTimeMillis();
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[16384];
				int count;
				// The cancel flag is checked before every read, so Cancel takes effect within one
				// 16 KB chunk once the current read returns.
				while (!m_Cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					received += count;
					ShowProgress(received, total, System.currentTimeMillis() - startTime);
				}
			} finally {
				out.close();
				in.close();
			}
			if (m_Cancelled) {
				return false;
			}

			runOnUiThread(new Runnable() {
				public void run() {
					m_CustomText.setText(R.string.download_activity_verifying);
				}
			});
			// A body shorter or longer than announced, for example 100000 bytes against an
			// announced 100010, leaves any existing Assets.wad as it was; renaming before writing
			// the version means a version is never recorded for a pack that failed.
			if (received != total || !partial.renameTo(new File(dataPath, kAssetsFilename))) {
				return false;
			}
			// If this write fails, Assets.wad is already in place but the version file is missing
			// or incomplete, so downloadRequired still answers true.
			FileWriter version = new FileWriter(new File(dataPath, kVersionFilename));
			version.write(Integer.toString(m_ConfigVersion));
			version.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every exit: after a successful rename the .part file no longer exists,
			// otherwise this removes what a failed or cancelled run left.
			partial.delete();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void ShowProgress(final long received, final long total, final long elapsedMs) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Sizes show in whole KB, truncated: 100000 bytes shows as 97.
				m_CustomText.setText(getString(R.string.download_activity_progress, received / 1024, total / 1024));
				// With an unknown length of -1 the bar stays where it is instead of dividing by
				// it.
				if (total > 0) {
					// Whole percent, truncated: 50000 of 100000 bytes gives 50.
					m_Progress.setProgress((int) (received * 100 / total));
				}
				m_TimeRemaining.setText(getString(R.string.download_activity_time_remaining, TimeRemaining(received, total, elapsedMs)));
			}
		});
	}

	/**
	 * The time left at the rate so far, in the largest whole unit that fits.
	 */
	String TimeRemaining(long received, long total, long elapsedMs) {
		// Needs a known total and some bytes and time so far; zero or less in any of them gives
		// unknown, which also keeps the division by received safe.
		if (total <= 0 || received <= 0 || elapsedMs <= 0) {
			return getString(R.string.download_activity_time_remaining_unknown);
		}
		// Remaining bytes times milliseconds per byte so far, in whole seconds: 900 bytes left
		// after 100 bytes in 1000 ms gives 900 * 1000 / 100 / 1000 = 9.
		long seconds = (total - received) * elapsedMs / received / 1000;
		if (seconds < 60) {
			return getString(R.string.download_activity_time_remaining_seconds, (int) seconds);
		} else if (seconds < 60 * 60) {
			// Truncated, not rounded: anything from 120 to 179 seconds shows 2 minutes.
			return getString(R.string.download_activity_time_remaining_minutes, (int) (seconds / 60));
		} else if (seconds < 24 * 60 * 60) {
			return getString(R.string.download_activity_time_remaining_hours, (int) (seconds / (60 * 60)));
		}
		// Anything from 86400 seconds up is given in whole days.
		return getString(R.string.download_activity_time_remaining_days, (int) (seconds / (24 * 60 * 60)));
	}

	private void DownloadFinished(boolean done) {
		m_Downloading = false;
		if (done) {
			// PiGame comes back, and its next surface change initialises the game.
			finish();
			return;
		}
		// Failure keeps Assets.wad and its version as they were; Start returns as Retry, and
		// Cancel, with m_Downloading now false, quits.
		m_CustomText.setText(R.string.download_activity_download_stopped);
		m_Start.setText(R.string.download_activity_retry);
		m_Start.setVisibility(View.VISIBLE);
		m_Cancel.setText(R.string.download_activity_quit);
	}
}
