/*
 * Static helpers shared by the app: the intro-shown preference flag, creating or opening files in
 * a "firekeys" folder on external storage, error reporting to both the log and a toast, quiet
 * stream closing, one app-wide loading dialog, and sp to pixel conversion. The file helpers report
 * each failure through error and return null, so callers check for null. startLoading and
 * finishLoading work as a pair through the shared static progressDialog.
 */
package com.dorretia.firekeys.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dorretia.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Utils {
	public static final boolean DEBUG_INFO = true;

	private static final String APP_FOLDER = "firekeys";
	public static final int ABBR_CUT_LENGTH = 16;

	/**
	 * Separator between stored values: a shortcut's values and the "top_delimiters" list are split
	 * and joined with it.
	 */
	public static final String VALUES_DELIMITER = "\u2710";
	/**
	 * Separator shown between key and value in AbbreviationListAdapter rows.
	 */
	public static final String REPLACE_WITH_DELIMITER = "-";
	private static final String INTRO_PREFERENCE = "introShown";
	/**
	 * The single loading dialog for the whole app; startLoading does nothing while it is set.
	 */
	private static ProgressDialog progressDialog;
	public static final int BUFFER_SIZE_8K = 8192;

	public static boolean isIntroWasShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(INTRO_PREFERENCE, false);
	}

	public static void setIntroWasShown(Context context, boolean introShown) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(INTRO_PREFERENCE, introShown).commit();
	}

	/**
	 * Returns a new empty file, or null after a toast. Unlike getFile it refuses an existing name
	 * with file_exist, so it never hands back a file that already has content.
	 */
	public static File createFile(Context context, String fileName) {
		File f = null;
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard == null) {
			error(context, R.string.no_sdcard_error);
		} else {
			File appDir = getAppDir(context, sdCard);
			f = new File(appDir, fileName);
			if (f.exists()) {
				error(context, R.string.file_exist);
				f = null;
			} else {
				try {
					if (!f.createNewFile()) {
						error(context, R.string.file_creation_error);
						f = null;
					}
				} catch (IOException e) {
					error(context, R.string.file_creation_error, e);
					f = null;
				}
			}
		}
		return f;
	}

	/**
	 * Opens or creates file with name fileName
	 */
	public static File getFile(Context context, String fileName) {
		// Returns an existing file as it is, or creates an empty one; null only when storage is
		// missing or creation fails.
		File f = null;
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard == null) {
			error(context, R.string.no_sdcard_error);
		} else {
			File appDir = getAppDir(context, sdCard);
			f = new File(appDir, fileName);
			if (!f.exists()) {
				try {
					if (!f.createNewFile()) {
						error(context, R.string.file_creation_error);
						f = null;
					}
				} catch (IOException e) {
					error(context, R.string.file_creation_error, e);
					f = null;
				}
			}
		}
		return f;
	}

	private static File getAppDir(Context context, File sdCard) {

		// The folder is created on first use under the external storage root; if it still does not
		// exist, createNewFile fails and both callers report file_creation_error.
		File appDir = new File(sdCard, APP_FOLDER);
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		return appDir;
	}

	public static void error(Context context, int messageId) {
		// APP_FOLDER serves as the log tag. Toast needs a thread with a Looper, normally the main
		// thread.
		Log.e(APP_FOLDER, context.getString(messageId));
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}

	public static void error(Context context, int messageId, Exception ex) {
		Log.e(APP_FOLDER, context.getString(messageId), ex);
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}

	public static void safeClose(InputStream is) {
		// Null streams are skipped and close failures ignored, so this can sit in a finally block
		// after an open that failed.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// nothing
			}
		}
	}

	public static void safeClose(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				// nothing
			}
		}
	}

	public static void startLoading(Activity activity) {
		// Shows a dialog only when none is up and the activity is not finishing.
		if (progressDialog == null && !activity.isFinishing()) {
			progressDialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true);
			progressDialog.show();
		}

	}

	public static void finishLoading(Activity activity) {
		// Dismisses only while the dialog is showing and the activity is not finishing.
		if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
			progressDialog.dismiss();
		}
		// Cleared in every case, so the next startLoading can show a dialog again.
		progressDialog = null;

	}

	/**
	 * Example: 14 sp at scaledDensity 2.0 gives 28 pixels; the cast truncates, so 13 sp at 1.5
	 * gives 19, not 20.
	 */
	public static int spToPixels(Context context, int sp) {
		// Get the screen's scaled density
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		// Convert the sp to pixels, based on density scale
		return (int) (sp * scale);
	}
}
