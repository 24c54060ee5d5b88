/*
 * Collects diagnostics into a zip and hands it, with a text report, to an email chooser.
 * sendDebugInfo regenerates a pairs export, a logcat dump and a settings dump, takes the logger's
 * exported file, and zips all four. It then builds an ACTION_SEND intent carrying device, OS, app
 * version, dictionary word counts and the user's message. Only the chooser launch is posted to the
 * UI thread, so the collection steps may run on a background thread; each export step logs its
 * errors and the flow goes on.
 */
package com.dorretia.firekeys.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorretia.R;
import com.dorretia.firekeys.dialog.ExportDialogFragment;
import com.dorretia.firekeys.dictionary.LanguageDictionaryManager;
import com.dorretia.firekeys.tools.LoggerManager;
import com.dorretia.firekeys.tools.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendDebugInfoHelper {
	private static final String TAG = "SendDebugInfoHelper";
	private static final int BUFFER_SIZE = 2048;

	public static void sendDebugInfo(final Activity activity, String message) {
		Log.d(TAG, "sendDebugInfo - start");
		
		// Each output file is deleted before being rewritten so that a file left from an earlier
		// run is not reused.
		File pairsFile = Utils.getFile(activity, "pairs.frk");
		if (pairsFile.exists()){
			pairsFile.delete();
		}
		ExportDialogFragment.exportToFile(activity, pairsFile);

		File systemLog = Utils.getFile(activity, "system.log");
		if (systemLog.exists()){
			systemLog.delete();
		}
		exportSystemLogs(systemLog);
		
		File firekeysLog = LoggerManager.getInstance(activity).exportFile();

		File settings = Utils.getFile(activity, "settings.properties");
		if (settings.exists()){
			settings.delete();
		}
		exportSettings(activity, settings);
		
		File zipResult = Utils.getFile(activity, "firekeys.zip");
		if (zipResult.exists()){
			zipResult.delete();
		}
		// Entries are named by file name only, so the four files need distinct names to become
		// separate entries.
		zip(zipResult, pairsFile, systemLog, firekeysLog, settings);
		
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {activity.getString(R.string.developer_email)});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.debug_email_subject) + " " + activity.getString(R.string.ime_name));
		StringBuilder messageContent = new StringBuilder();
		messageContent.append("Phone: ").append(Build.BRAND).append(" ").append(Build.MODEL).append("\n");
		messageContent.append("OS Version: ").append(Build.VERSION.RELEASE).append("\n");
		// If the package info cannot be found only the version line is dropped; the report is
		// still sent.
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			messageContent.append("Application: ").append(activity.getString(R.string.ime_name)).append(" v").append(packageInfo.versionName).append("\n");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "sendDebugInfo", e);
		}
		messageContent.append("Imported dictionaries:\n");
		HashMap<String, Integer> wordsCounts = LanguageDictionaryManager.getCurrentDictionariesCount();
		for (String language : wordsCounts.keySet()) {
			messageContent.append(language).append(": ").append(wordsCounts.get(language)).append(" words\n");
		}
		messageContent.append("\nProblem description:\n");
		messageContent.append(message);
		
		// The zip is attached through a file URI that points to where Utils.getFile placed it.
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipResult));
		sendIntent.putExtra(Intent.EXTRA_TEXT, messageContent.toString());
		// Hiding the loading indicator and starting the chooser both touch the UI, so they are
		// posted to the activity's UI thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Utils.finishLoading(activity);
				activity.startActivity(Intent.createChooser(sendIntent, "Send email to developer:"));
			}
		});
	}

	/**
	 * Writes each default preference as one "key:value" line; String.valueOf turns a null value
	 * into "null" and other values into their toString text.
	 */
	private static void exportSettings(Context context, File settings) {
		Map<String, ?> properties = PreferenceManager.getDefaultSharedPreferences(context).getAll();
		BufferedWriter writer = null;
		try{
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(settings)));
			for (Map.Entry<String, ?> property : properties.entrySet()) {
				writer.write(property.getKey());
				writer.write(":");
				writer.write(String.valueOf(property.getValue()));
				writer.newLine();
			}
		}catch (Exception e){
		  Log.e(TAG, "exportSettings", e);
		}finally{
			if (writer!=null){
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "exportSettings", e);
				}
			}
		}
		
	}

	/**
	 * Each file becomes one entry, copied in BUFFER_SIZE chunks until read returns -1. An
	 * exception on any file is logged and stops the loop, leaving only the earlier entries in the
	 * zip.
	 */
	private static void zip(File zipResult, File... files) {
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try{
			FileOutputStream dest = new FileOutputStream(zipResult);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER_SIZE];

			for (File file : files) {
				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);
				ZipEntry entry = new ZipEntry(file.getName());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		}catch(Exception e){
			Log.e(TAG, "zip", e);
		}finally{
			// These closes cover the exception path, where the current input stream or the zip
			// stream may still be open.
			Utils.safeClose(origin);
			Utils.safeClose(out);
		}
	}

	private static void exportSystemLogs(File systemLog) {
		BufferedReader inputStream = null;
		BufferedWriter outputStream = null;
		try {
			// "logcat -d" dumps the current log buffer and exits, so readLine reaches end of
			// stream instead of waiting for new lines.
			Process logcatProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });

			inputStream = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
			outputStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(systemLog)));
			// Lines are ended with the platform separator because readLine strips the original
			// line endings.
			String newLine = System.getProperty("line.separator");
			String line;
			while ((line = inputStream.readLine())!=null){
				outputStream.write(line);
				outputStream.write(newLine);
			}
		} catch (IOException e) {
			Log.e(TAG, "sendDebugInfo", e);
		}finally{
			if (inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "sendDebugInfo", e);
				}
			}
			if (outputStream!=null){
				try {
					outputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "sendDebugInfo", e);
				}
			}
		}
		
	}

}
