/*
 * Application-wide helpers reached through the app's Application object: one progress dialog,
 * external-storage checks and access, whole-file reading, a network check, toasts and console
 * output. The dialog field is the only UI state they share: dialogShow sets it and dialogHide
 * dismisses and clears it.
 */
package com.valletro.tools;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AppContext extends Application {
	private ProgressDialog dialog;
	private String userAccount = "";

	/** 显示加载对话框 */
	public void dialogShow(String message, Activity activity) {
		// The dialog is attached to the given activity's window. setCancelable(false) stops back
		// from closing it, so only dialogHide removes it.
		dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show();
	}

	public void dialogHide() {
		// Does nothing when no dialog is held, and clearing the field makes a repeated call a
		// no-op.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public File getSdKardFile() {
		return Environment.getExternalStorageDirectory();
	}

	public boolean isHavdSdKard() {
		// True only for MEDIA_MOUNTED; a read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as no
		// storage.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 读取文件全部内容(UTF-8) */
	public String readBookContents(File file) throws IOException {
		// Loads the whole file into memory. Bytes that are not valid UTF-8 become replacement
		// characters rather than an error; only I/O failures throw.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** 当前用户账号,未登录时为空 */
	public String getUserAccount() {
		return userAccount;
	}

	public void sysOutMessage(String message) {
		System.out.println(message);
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, and that counts as
		// not connected.
		return info != null && info.isConnected();
	}

	/** 在主线程中显示Toast,可从任意线程调用 */
	public void showToast(final Context context, final String message) {
		// Posting to the main looper lets background threads call this. The toast appears only
		// when the main thread runs the message.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
