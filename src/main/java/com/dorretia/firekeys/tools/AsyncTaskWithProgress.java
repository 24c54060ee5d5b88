/*
 * AsyncTask base that shows a ProgressDialog in onPreExecute and dismisses it in onPostExecute.
 * Built with showDialog false, dialog stays null and both steps do nothing.
 */
package com.dorretia.firekeys.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class AsyncTaskWithProgress<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private final ProgressDialog dialog;

	public AsyncTaskWithProgress(Context context) {
		this(context, true);
	}

	public AsyncTaskWithProgress(Context context, boolean showDialog) {
		if (showDialog) {
			dialog = new ProgressDialog(context);
		} else {
			dialog = null;
		}
	}

	@Override
	protected void onPreExecute() {
		if (dialog != null) {
			dialog.setMessage("Progress start");
			dialog.show();
		}
	}

	@Override
	protected void onPostExecute(final Result result) {
		dismiss();
	}

	protected void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
