/*
 * Checks a remote version descriptor for a newer build, offers it in a dialog, downloads the
 * package to external storage with a progress bar, verifies it and hands it to the system
 * installer. checkUpdate fetches and parses the descriptor on a worker thread into info, then
 * posts message 3 to handler, which on the main thread compares version codes and shows the
 * prompt. The prompt's OK button reaches onClick, which calls showDownloadDialog; that starts
 * downApkRunnable on another thread, which posts 1 for progress and 0 when done. Case 0 calls
 * installApk, which checks the package name and signatures before launching the installer and
 * finishing the activity. info, progress and isInterceptDownload are plain fields shared between
 * these threads. An optional mainHandle receives message 1 when no update is needed or an error
 * occurs.
 */
package com.valletro.updata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valletro.tools.AppConstans;
import com.yingjie.kxx.single12689.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * Implementing AppConstans gives unqualified access to CHECK_UPDATA_DXB, TIME_OUT and UPDATA_PATH.
 * Implementing View.OnClickListener lets this one instance handle both buttons of the custom
 * prompt.
 */
public class UpdateManager implements AppConstans,View.OnClickListener {
	private Activity mContext;  
    private Dialog dialog;  
	private View customView;
	/**
	 * Stays null when fetching or parsing fails. The dialogs, download and install all dereference
	 * it, so they may only run after case 3 has found it non-null.
	 */
	public VersionInfo info = null;
	/**
	 * Set only by the one-argument checkUpdate. While it is null, failures and "no update needed"
	 * produce no notification.
	 */
	private Handler mainHandle;
	private ProgressBar progressBar;
	/**
	 * Nothing resets this to false, so it stays true for the rest of this instance's life. The
	 * do-while writes one chunk before testing it.
	 */
	private boolean isInterceptDownload = false;
	/**
	 * Download percentage, written by the download thread and read by handler case 1.
	 */
	private int progress = 0;

	public UpdateManager(Activity context) {
		this.mContext = context;
	}

	// 检查更新
	public void checkUpdate() {
		// Network access runs off the main thread. The result returns through handler, so the
		// dialogs are created on the thread whose looper handler was built on.
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				info = getVersionInfoFromServer();
				// Sent even when info is null. Case 3 then does nothing, so a failure here is
				// silent unless mainHandle was set.
				handler.sendEmptyMessage(3);
			}
		};
		thread.start();
	}

	// 检查更新，无需升级或出错时通知mainHandle
	public void checkUpdate(Handler mainHandle) {
		// Assigned before the thread starts, so both getVersionInfoFromServer and case 3 see it.
		this.mainHandle = mainHandle;
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				info = getVersionInfoFromServer();
				handler.sendEmptyMessage(3);
			}
		};
		thread.start();
	}

	/**
	 * Returns null on any failure. Catching Error as well as Exception means every throwable from
	 * connecting or parsing yields null and, if mainHandle is set, one message 1. Case 3 skips a
	 * null info, so that message is not sent twice.
	 */
	private VersionInfo getVersionInfoFromServer() {
		VersionInfo info = null;
		try {
            URL url = new URL(CHECK_UPDATA_DXB);  
				if (url != null) {
					HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setConnectTimeout(TIME_OUT);
                    // getInputStream performs the request. The stream is parsed fully before
                    // disconnect closes the connection.
                    info = XMLParserUtil.getUpdateInfo(urlConn.getInputStream());
					urlConn.disconnect();
				}
		} catch (Error e) {
			e.printStackTrace();
			if (mainHandle != null)
				mainHandle.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			if (mainHandle != null)
				mainHandle.sendEmptyMessage(1);
		}
		return info;
	}

	/**
	 * 显示更新提示对话框
	 */
	@SuppressWarnings("unused")
	private void showUpdateDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("阅读器最新版");
		builder.setMessage(info.upDateLog);
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

		Dialog noticeDialog = builder.create();

		noticeDialog.show();

	}

	/**
	 * Builds the prompt from f_download_dialog and shows info.upDateLog. Both buttons route to
	 * onClick(View), and the dialog is kept in a field so onClick can dismiss it.
	 */
	private void showUpdateDialog1() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		customView = inflater.inflate(R.layout.f_download_dialog, null);// 获取自定义布局  
		TextView f_download_ok = (TextView) customView.findViewById(R.id.f_download_ok);    
		f_download_ok.setOnClickListener(this);    
		TextView f_download_exit = (TextView) customView.findViewById(R.id.f_download_exit);    
		f_download_exit.setOnClickListener(this);  
		TextView f_update_content = (TextView)customView.findViewById(R.id.f_update_content);
		f_update_content.setText(info.upDateLog);
		dialog = new Dialog(mContext, R.style.Dialog);  
		dialog.setContentView(customView);
		dialog.show(); 
	}

	/**
	 * 显示下载对话框
	 */
	public void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("下载中...");
		View v = LayoutInflater.from(mContext).inflate(R.layout.update_prgress, null);

		progressBar = (ProgressBar) v.findViewById(R.id.pb_update_progress);
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The worker checks the flag after each 1024-byte write, so cancelling stops
				// within one chunk. The partial file is left on storage.
				isInterceptDownload = true;
			}
		});
		builder.create().show();
		downloadApk();
	}

	private void downloadApk() {
		Thread downLoadThread = new Thread(downApkRunnable);
		downLoadThread.start();
	}

	private Runnable downApkRunnable = new Runnable() {  
  
        @Override  
        public void run() {  
 			// Runs on a worker thread. Without mounted external storage, the notice must be posted
 			// to the UI thread to be shown.
 			if (Environment.getExternalStorageState().equals(  
					Environment.MEDIA_MOUNTED)) {
				try {
					URL url = new URL(info.downloadURL);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// -1 when the server sends no length, which makes progress negative. Example:
					// 204800 bytes with 51200 read gives 51200/204800*100 = 25.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					// mkdir creates only the last path segment. If its parent is missing, mkdir
					// fails and the FileOutputStream below throws an IOException, which is caught.
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + UPDATA_PATH);
					if (!file.exists()) {
						file.mkdir();
					}
					String apkFile = Environment.getExternalStorageDirectory().getAbsolutePath() + UPDATA_PATH + "/" + info.apkName;
					File ApkFile = new File(apkFile);
					// An existing file with the same name is overwritten.
					FileOutputStream fos = new FileOutputStream(ApkFile);
					int count = 0;
					byte buf[] = new byte[1024];
					do {
						int numRead = is.read(buf);
						// Math.max keeps the -1 end-of-stream result from lowering count.
						count += Math.max(numRead, 0);
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						handler.sendEmptyMessage(1);
						// With a non-empty buffer, read returns -1 only at end of stream, so this
						// branch marks completion. The progress message is sent first, so the bar
						// reaches its final value before install.
						if (numRead <= 0) {
							// 下载完成通知安装
							handler.sendEmptyMessage(0);
							break;
						}
						fos.write(buf, 0, numRead);
					} while (!isInterceptDownload);// 点击取消就停止下载.
					fos.close();
					is.close();
					conn.disconnect();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// 对话框须在主线程中显示
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);  
		                builder.setTitle("提示");  
		                builder.setMessage("当前设备无SD卡，数据无法下载");  
		                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		                    @Override  
		                    public void onClick(DialogInterface dialog, int which) {  
		                        dialog.dismiss();  
		                    }  
		                });  
		                builder.show(); 
					}
				});
			}
        }  
    };
  
    /**
     * Built in a field initializer without a Looper argument, so it runs on the constructing
     * thread's looper. Its codes: 0 means download done, 1 means progress, 3 means version check
     * finished. Code 1 on mainHandle has a different meaning.
     */
    private Handler handler = new Handler() {  
  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case 0:  
                progressBar.setVisibility(View.INVISIBLE);  
                installApk();  
                break;  
            case 1:  
                progressBar.setProgress(progress);  
                break;
            case 3:
            	if (info != null) {
            	try{
				//如果服务器版本高于程序当前版本
            	PackageInfo pi = mContext.getPackageManager().getPackageInfo(  
    	                mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
    	        int versionCode = pi.versionCode;
				// info.versionCode is a string. A non-numeric value throws NumberFormatException,
				// which is caught below and reported to mainHandle. Example: installed 5 and
				// server "6" shows the prompt; server "5" sends message 1.
				if (versionCode < Integer.valueOf(info.versionCode))
					{
						showUpdateDialog1();
					}
				else
					// 不需要升级
					if (mainHandle != null)
						mainHandle.sendEmptyMessage(1);
            	}catch(Error e){
    				e.printStackTrace();
    				if (mainHandle != null)
    					mainHandle.sendEmptyMessage(1);
    			} catch (Exception e) {
 					e.printStackTrace();
 					if (mainHandle != null)
 						mainHandle.sendEmptyMessage(1);
 				}
            }
            break;
            default:  
                break;  
  
            }  
        };  
    };  	

    /**
	 * 安装apk
	 */
	private void installApk() {
		// Rebuilds the path used by the download thread; the two expressions must stay identical.
		File apkfile = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ UPDATA_PATH + "/" + info.apkName);
		if (!apkfile.exists()) {
			return;
		}
		// On a package-name or signature mismatch, the file is deleted and nothing is shown to the
		// user.
		if (!isSignedLikeThisApp(apkfile)) {
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkfile),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
		// Finishing the activity after starting the installer leaves the installer screen on top.
		mContext.finish();
	}

	/**
	 * 校验下载的apk与当前程序包名及签名一致
	 */
	private boolean isSignedLikeThisApp(File apk) {
		// Returns false if any signature data is missing or the archive is unreadable.
		// Arrays.equals compares the Signature arrays element by element in order, so both
		// packages must carry the same signatures in the same order.
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || installed.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			if (!mContext.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onClick(View arg0) {
		// Both ids come from f_download_dialog. OK opens the progress dialog before dismissing the
		// prompt.
		switch (arg0.getId()) {
		case R.id.f_download_exit:
			dialog.dismiss();
			break;
		case R.id.f_download_ok:
			showDownloadDialog();
			dialog.dismiss();
			break;
		default:
			break;
		}
	}  

}
