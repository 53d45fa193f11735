package com.valdaza.download.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports through the handler with what=STATUS_UPDATE, arg1=id and arg2=status. setHandler must be
 * called before run, because every status message goes through it.
 */
public class Downloader implements Runnable {

	private Handler handler;
	private String url;
	private String filename;
	private String errMsg = "";
	private int progress = -1;
	private volatile boolean stopDownload = false;
	private int id = 0;

	private static final int MAX_BUFFER = 1024 * 10;

	/**
	 * Status update message constant
	 */
	public static final int STATUS_UPDATE = 153;

	/**
	 * Error occurred while downloading file
	 */
	public static final int ERROR_OCCURRED = 0;

	/**
	 * The progress of the download has changed
	 */
	public static final int PROGRESS_CHANGED = 1;

	/**
	 * The download finished
	 */
	public static final int DOWNLOAD_FINISHED = 2;

	/**
	 * The download has been aborted by user
	 */
	public static final int DOWNLOAD_ABORTED = 3;

	/**
	 * Example usage of this class:<br>
	 * <br>
	 * Downloader dl = new Downloader("http://www.example.com/some.file",
	 * "/data/local/some.file");<br>
	 * dl.setHandler(handler);<br>
	 * new Thread(dl).start();
	 * 
	 * @param url
	 *            The url to download from
	 * @param dlPath
	 *            The full path name
	 */
	public Downloader(String url, String dlPath) {
		this.url = url;
		filename = dlPath;
	}

	private void download(String url, String filename) {

		FileOutputStream fOut = null;
		InputStream inputStream = null;
		HttpURLConnection con = null;

		try {
			byte[] buffer = new byte[MAX_BUFFER];
			int bufferLength = 0;
			File file = new File(filename);

			if (!file.exists()) {
				new File(file.getParent()).mkdirs();
			}

			con = (HttpURLConnection) new URL(url)
					.openConnection();
			con.connect();

			int response = con.getResponseCode();

			if (response != HttpURLConnection.HTTP_OK) {
				throw new Exception("Invalid response code: " + response);
			}

			int contentLength = con.getContentLength();

			// The length must be known and positive, since progress divides by it. An unknown
			// length (-1) is rejected.
			if (contentLength < 1) {
				throw new Exception("Invalid content length!");
			}

			long currentAmount = 0;

			inputStream = con.getInputStream();

			// The stop flag is checked after each read, so one extra buffer may be fetched and
			// then discarded.
			while ((bufferLength = inputStream.read(buffer)) != -1
					&& !stopDownload) {
				// The output file is only created once the first chunk arrives, so a failed
				// connection or empty body creates no file.
				if (fOut == null) {
					file.createNewFile();
					fOut = new FileOutputStream(file);
					setProgress(0);
				}
				fOut.write(buffer, 0, bufferLength);
				currentAmount += bufferLength;
				// currentAmount is a long, so multiplying by 100 cannot overflow int. For example,
				// 5,000 of 20,000 bytes gives 25.
				setProgress((int) ((currentAmount * 100) / contentLength));
			}

			if (stopDownload) {
				handler.obtainMessage(STATUS_UPDATE, id, DOWNLOAD_ABORTED)
						.sendToTarget();
				return;
			}

			if (currentAmount != contentLength) {
				throw new Exception("Download incomplete!");
			}

			// A complete download already reached 100 inside the loop. This call then sends
			// nothing, so DOWNLOAD_FINISHED goes out once.
			setProgress(100);

		} catch (Exception e) {
			// Any failure, including a bad response code, stores the message and sends
			// ERROR_OCCURRED. Each close failure below sends another one.
			setErrorMsg(e.getMessage());
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					setErrorMsg(e.getMessage());
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					setErrorMsg(e.getMessage());
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
	}

	public String getErrorMsg() {
		return errMsg;
	}

	public int getProgress() {
		return progress;
	}

	private void setErrorMsg(String msg) {
		errMsg = msg;
		handler.obtainMessage(STATUS_UPDATE, id, ERROR_OCCURRED).sendToTarget();
	}

	/**
	 * Sends only on a change. Values below 100 are PROGRESS_CHANGED, and 100 is DOWNLOAD_FINISHED.
	 */
	private void setProgress(int p) {
		if (progress != p) {
			progress = p;
			handler.obtainMessage(STATUS_UPDATE, id,
					p < 100 ? PROGRESS_CHANGED : DOWNLOAD_FINISHED)
					.sendToTarget();
		}
	}

	@Override
	public void run() {
		// Resetting here lets one instance run again. A stopDownload() made before run starts is
		// cleared by this reset.
		progress = -1;
		stopDownload = false;
		download(url, filename);
	}

	public Downloader setHandler(Handler h) {
		handler = h;
		return this;
	}

	/**
	 * Set the id to associate with this Downloader object.
	 * 
	 * @param id
	 *            The id for this Downloader object (default = 0). It is sent
	 *            as arg1 with every status message.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void stopDownload() {
		stopDownload = true;
	}
}
