package net.soldetix.dart.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.UUID;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.util.IntentServiceCompat;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

/**
 * An {@link IntentServiceCompat} subclass for handling asynchronous task requests in a service on a separate handler thread.
 * <p/>
 */
public class TestService extends IntentServiceCompat {
	private static final String TAG = "TestService";

	// constants
	private static final double timeout = 15.;
	private static final double updateInterval = 0.5; // report progress no more than twice per second
	private static final int bufferSize = 4096; // moderate buffer size
	/**
	 * 4096 * 65536 = 268,435,456 bytes are requested from the server. The tests end on time or
	 * stop, not on reaching this size.
	 */
	private static final long requestedLength = bufferSize * 65536L; // maximum file size to test against

	/**
	 * Result code for every message sent to the receiver. The bundle's "type" tells progress apart
	 * from completion.
	 */
	public static final int UPDATE_PROGRESS = 8344;
	private static final String ACTION_THROUGHPUT = "net.soldetix.dart.test.action.THROUGHPUT";

	// Results
	public static final String TYPE_DOWNLOAD_PROGRESS = "downloadprogress";
	public static final String TYPE_DOWNLOAD_COMPLETE = "downloadcomplete";
	public static final String TYPE_UPLOAD_PROGRESS = "uploadprogress";
	public static final String TYPE_UPLOAD_COMPLETE = "uploadcomplete";

	private static final String EXTRA_RECEIVER = "net.soldetix.dart.test.extra.RECEIVER";

	/**
	 * Shared by all runs. startActionThroughput clears it, stopActionThroughput sets it, and both
	 * test loops check it on each pass.
	 */
	private static volatile boolean stop = true;

	/**
	 * Kept between calls. runUploadTest uses downloadTestDuration as its time limit.
	 */
	private static double downloadTestDuration = 0.;
	private static double uploadTestDuration = 0.;

	public TestService() {
		super("TestService");
	}

	/**
	 * Handle action throughput in the provided background thread.
	 *
	 */
	private void handleActionThroughput(ResultReceiver receiver) {
		// Order matters: the upload runs only as long as the download took, so it must come
		// second.
		runDownloadTest(receiver);
		runUploadTest(receiver);
	}

	/**
	 * Download Test...
	 **/
	private void runDownloadTest(final ResultReceiver receiver) {
		final ConfigXml config = ConfigXml.getInstance(this);

		final byte[] buffer = new byte[bufferSize];
		int len = 0;
		long total = 0;
		double startTime = Util.seconds();
		double lastTime = 0.;
		double lastUpdateTime;
		double duration;
		double bandwidth;
		try {
			// s= asks the server for requestedLength bytes.
			final URL url = new URL(config.getDataTestUrl() + "/downloaddata.aspx?s=" + String.valueOf(requestedLength));
			SkyLog.i(TAG, "DOWNLOAD TEST STARTED: " + url);
			final URLConnection urlConnection = url.openConnection();
			((HttpURLConnection) urlConnection).setRequestMethod("GET");
			// Read timeout of 10000 ms and connect timeout of 15000 ms.
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setDoInput(true);
			// No body goes up. On Android, doOutput would also turn the GET into a POST.
			urlConnection.setDoOutput(false);
			final InputStream response = new BufferedInputStream(urlConnection.getInputStream(), bufferSize);

			// start time on the socket
			sendProgress(receiver, TestService.TYPE_DOWNLOAD_PROGRESS, 0., 0.);
			// timeout and updateInterval are compared with differences of Util.seconds() values, so
			// they share its unit.
			startTime = lastTime = lastUpdateTime = Util.seconds();

			// begin download measurement process, runs until timeout or stop even after end of stream
			while ((lastTime - startTime) < timeout && !stop) {
				lastTime = Util.seconds();
				len = response.read(buffer);
				if (len != -1) {
					total += len;
					if (lastTime - lastUpdateTime >= updateInterval) {
						duration = lastTime - startTime;
						// Bytes times 8 over elapsed time, e.g. 1,000,000 bytes after 2.0 gives
						// 4,000,000.
						bandwidth = (total / duration) * 8.;
						downloadTestDuration = duration;
						sendProgress(receiver, TestService.TYPE_DOWNLOAD_PROGRESS, duration, bandwidth);
						SkyLog.v(TAG, "DOWNLOAD TEST " + bandwidth + " bps, total=" + total + ", time=" + duration);
						lastUpdateTime = lastTime;
					}
				}
			}

			// close connection
			response.close();
		} catch (final Exception e) {
			SkyLog.e(TAG, "EXCEPTION: ", e);
			lastTime = startTime;
		}

		// Measured from startTime up to now, including any time spent after end of stream. The
		// final figure is therefore averaged over the whole loop, normally up to the timeout.
		duration = Util.seconds() - startTime;
		bandwidth = (total / duration) * 8.;
		downloadTestDuration = duration;

		// fire updates
		sendProgress(receiver, TestService.TYPE_DOWNLOAD_COMPLETE, duration, bandwidth);
		SkyLog.i(TAG, "DOWNLOAD TEST COMPLETE " + bandwidth + " bps, time=" + downloadTestDuration);
	}

	/**
	 * Upload Test...
	 **/
	private void runUploadTest(final ResultReceiver receiver) {

		final ConfigXml config = ConfigXml.getInstance(this);

		double startTime = Util.seconds();
		double lastTime = 0.;
		double lastUpdateTime = 0.;
		double duration = 0.;
		double bandwidth = 0.;

		final byte[] buffer = new byte[bufferSize];
		long len = 0;

		try {
			// open the output stream
			final URL url = new URL(config.getDataTestUrl() + "/uploaddata.aspx");
			SkyLog.i(TAG, "UPLOAD TEST STARTED: " + url);

			// generate a unique message of printable characters (ascii code 32-125)
			final Random rand = new Random();
			for (int i = 0; i < bufferSize; i++) {
				buffer[i] = (byte) (rand.nextInt(94) + 32);
			}

			final URLConnection urlConnection = url.openConnection();
			((HttpURLConnection) urlConnection).setRequestMethod("POST");
			((HttpURLConnection) urlConnection).setChunkedStreamingMode(bufferSize);
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			urlConnection.setRequestProperty("Content-Length", Long.toString(requestedLength));
			urlConnection.setRequestProperty("Content-Disposition", UUID.randomUUID().toString() + ".txt");
			final OutputStream output = urlConnection.getOutputStream();

			// start time on the socket
			sendProgress(receiver, TestService.TYPE_UPLOAD_PROGRESS, 0., 0.);
			startTime = lastTime = lastUpdateTime = Util.seconds();

			// begin upload measurement process
			while ((lastTime - startTime) < downloadTestDuration && !stop) {
				output.write(buffer);
				output.flush();
				// Counts bytes handed to the stream, which is flushed on each pass. Using a long
				// keeps large totals from overflowing.
				len += bufferSize;
				lastTime = Util.seconds();
				if (lastTime - lastUpdateTime > updateInterval) {
					duration = lastTime - startTime;
					bandwidth = (len / duration) * 8.;
					uploadTestDuration = duration;
					sendProgress(receiver, TestService.TYPE_UPLOAD_PROGRESS, duration, bandwidth);
					SkyLog.v(TAG, "UPLOAD TEST " + bandwidth + " bps, total=" + len + ", time=" + duration);
					lastUpdateTime = lastTime;
				}
			}

			// close connection
			output.close();
		} catch (final Exception e) {
			SkyLog.e(TAG, "EXCEPTION: ", e);
			lastTime = startTime;
		}

		duration = Util.seconds() - startTime;
		bandwidth = (len / duration) * 8.;
		uploadTestDuration = duration;

		// upload test should run for the same duration as download test
		if (uploadTestDuration > downloadTestDuration) uploadTestDuration = downloadTestDuration;

		// fire updates
		sendProgress(receiver, TestService.TYPE_UPLOAD_COMPLETE, uploadTestDuration, bandwidth);
		SkyLog.i(TAG, "UPLOAD TEST COMPLETE " + bandwidth + " bps, time=" + uploadTestDuration);
	}

	/**
	 * receiver is used without a null check, so callers must pass one.
	 */
	private void sendProgress(final ResultReceiver receiver, final String type, final Double time, final Double bandwidth) {
		final Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putDouble("time", time);
		bundle.putDouble("bandwidth", bandwidth);
		receiver.send(TestService.UPDATE_PROGRESS, bundle);
	}

	/**
	 * Starts this service to run the throughput test, reporting to the given receiver. If the service is already performing a task this action will be queued.
	 *
	 * @see IntentServiceCompat
	 */
	public static void startActionThroughput(final Context context, final ResultReceiver receiver) {
		// Cleared before the intent is queued, so this run's loops see it as false. This also
		// clears a stop request meant for a run that is already going.
		stop = false;
		final Intent intent = new Intent(context, TestService.class);
		intent.setAction(TestService.ACTION_THROUGHPUT);
		intent.putExtra(TestService.EXTRA_RECEIVER, receiver);
		startCompatService(context, intent);
	}

	/**
	 * Stops service at next execution opportunity.
	 *
	 * @see IntentServiceCompat
	 */
	public static void stopActionThroughput() {
		stop = true;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (TestService.ACTION_THROUGHPUT.equals(action)) {
				// Only the throughput action is handled. Other actions and a null intent are
				// ignored.
				handleActionThroughput(intent.getParcelableExtra(TestService.EXTRA_RECEIVER));
			}
		}
	}
}
