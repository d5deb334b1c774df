/*
 * Downloads an update package from the URL in the input Bundle to Config.APK_FILE and reports
 * progress while it copies. doInBackground reads the stream in 1 KB chunks and calls the private
 * publishProgress helper after each one; the helper turns the byte count into a whole percent and
 * forwards a progress Bundle only when that percent changes. The result passes "md5" and
 * "is_force" through unchanged and holds a double "code" of 200 with "apk_path" on success, or 204
 * without a path if anything throws.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;

import com.synera.cards.merchant.Config;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUpdateTask extends MyAsyncTask {

	public final static String NAME = "DOWNLOAD_UPDATE_TASK";

	/**
	 * Last percent sent; reset to -1 at the start of each download so the first chunk always
	 * produces an update, even at 0%.
	 */
	private int downloadPercent;
	private Context mContext;

	public DownloadUpdateTask(Context context, TaskCallbacks callback) {
		super(context, callback);
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Bundle doInBackground(Bundle... params) {

		Bundle bundles = params[0];

		Bundle returnBundle = super.doInBackground(params);
		returnBundle.putString("task", NAME);
		returnBundle.putDouble("code", 200);
		returnBundle.putString("md5", bundles.getString("md5"));
		returnBundle.putBoolean("is_force", bundles.getBoolean("is_force"));

		String path = Config.APK_FILE;
		String downloadURL = bundles.getString("url");

		int total = bundles.getInt("size");
		int downloaded = 0;
		downloadPercent = -1;

		try {
			URL url = new URL(downloadURL);
			URLConnection conn = url.openConnection();
			conn.connect();

			InputStream is = new BufferedInputStream(url.openStream());
			OutputStream os = new FileOutputStream(path);

			byte data[] = new byte[1024];
			int count;

			while ((count = is.read(data)) != -1) {

				// Progress counts bytes read, and it is reported before that chunk is written to
				// the file.
				downloaded += count;

				// publish progress
				publishProgress(downloaded, total);

				os.write(data, 0, count);
			}

			os.flush();
			os.close();
			is.close();

		} catch (Exception e) {
			e.printStackTrace();

			returnBundle.putDouble("code", 204);
			return returnBundle;
		}

		returnBundle.putString("apk_path", path);

		return returnBundle;
	}

	@Override
	protected void onProgressUpdate(Bundle... values) {
		super.onProgressUpdate(values);
	}

	private void publishProgress(int downloaded, int total) {

		Bundle bundle = new Bundle();

		// The percent is truncated toward zero, e.g. 1536 of 4096 bytes gives 37; it only tracks
		// real progress when "size" matches the download, since a longer download pushes it past
		// 100.
		int percent = (int) (((double) downloaded / (double) total) * 100);

		if (downloadPercent != percent) {

			downloadPercent = percent;

			bundle.putString("task", NAME);
			bundle.putInt("percent", percent);
			bundle.putInt("downloaded", downloaded);
			bundle.putInt("total", total);

			publishProgress(bundle);
		}
	}
}
