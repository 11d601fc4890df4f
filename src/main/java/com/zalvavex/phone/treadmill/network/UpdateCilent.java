/*
 * Runs an in-app update flow driven by a status map: an up-to-date or failure notice, a forced or
 * optional update prompt, or a message to the caller's handler. Choosing update opens a progress
 * dialog and starts DownLoadTask. The task streams the file at "url" to a fixed external-storage
 * path, reports percent progress, and on success starts the intent from OpenFileUtils.openFile.
 * One shared instance holds the context, the dialogs and the flags that the dialogs and the task
 * set and reset. In forced mode, cancelling reopens the prompt and a finished download sends the
 * user home and ends the process.
 */
package com.zalvavex.phone.treadmill.network;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.util.OpenFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 智能更新客户端
 *
 */
public class UpdateCilent {
	/**
	 * Every download is saved here as bleweight.apk, and FileOutputStream truncates any earlier
	 * copy.
	 */
	private static final String ONECARD_UPDATE_APP = Environment.getExternalStorageDirectory() + "/HkTreadmill/update/";
	private String apkUrl = "";// 更新下载地址
	private String updateMsg = "";// 更新信息
	private Dialog latestOrFailDialog;// 最新版本或失败对话框
	private Dialog noticeDialog;// 提示对话框
	private Dialog mDownloadDialog;// 下载框
	/**
	 * Set when update is tapped and cleared in onPostExecute; while it is true, a tap starts no
	 * second task.
	 */
	private boolean isDownloading = false;
	private ProgressBar mProgress;
	private TextView progressTv;
	/**
	 * Set by the cancel button and checked by the download loop after each read; onPostExecute
	 * resets it.
	 */
	private boolean cancelUpdate = false;
	private Context context;
	/**
	 * True for "recommend" and false for "force". It decides whether dialogs can be cancelled,
	 * whether the later button appears, and whether the app exits after a download.
	 */
	private boolean cancelFlag;
	private Handler handler;
	private static UpdateCilent updateClient;
	private static final int DIALOG_TYPE_LATEST = 0;// 最新版本
	private static final int DIALOG_TYPE_FAIL = 1;// 失败

	/**
	 * 获得升级客户端单例
	 * 
	 * @return 升级客户端
	 */
	public static UpdateCilent getUpdateClient() {
		// Created on the first call, so every caller shares these fields; the context and handler
		// from the latest showDialog are the ones used.
		if (updateClient == null) {
			updateClient = new UpdateCilent();
		}
		return updateClient;
	}

	public void showDialog(Context context, Map<String, String> map, boolean isShowMsg, Handler handler) {
		// The stored handler is used only by the last branch of showDialog, so callers passing
		// isShowMsg false need this overload at least once.
		this.handler = handler;
		showDialog(context, map, isShowMsg);
	}

	public void showDialog(Context context, Map<String, String> map, boolean isShowMsg) {
		// A null context returns before any field changes.
		if (context == null) {
			return;
		}
		this.context = context;
		String status = map.get("status");
		apkUrl = map.get("url");
		updateMsg = map.get("info");
		// "ok" and "fail" show a dialog only when isShowMsg is true, but force and recommend
		// always prompt. For example, "ok" with isShowMsg false reaches the last branch and sends
		// message 0.
		if ("ok".equals(status) && isShowMsg) {
			// 已是最新版本
			showLatestOrFailDialog(DIALOG_TYPE_LATEST);
		} else if ("force".equals(status)) {
			// 强制更新
			cancelFlag = false;
			showNoticeDialog();
		} else if ("recommend".equals(status)) {
			// 建议更新
			cancelFlag = true;
			showNoticeDialog();
		} else if ("fail".equals(status) && isShowMsg) {
			// 更新信息获取失败
			showLatestOrFailDialog(DIALOG_TYPE_FAIL);
		} else if(!isShowMsg) {
			// Reached for any status other than force or recommend, including a missing one,
			// whenever isShowMsg is false.
			handler.sendEmptyMessage(0);
		}
	}

	// 显示最新版本或失败的处理方法。
	private void showLatestOrFailDialog(int dialogType) {
		// An earlier notice is dismissed first, so repeated checks leave one on screen; a dismiss
		// failure is only logged.
		if (latestOrFailDialog != null) {
			// 关闭latestOrFailDialog,防止报错
			try {
				latestOrFailDialog.dismiss();
			} catch (Exception e) {
				Log.e("UpdateCilent", e.toString());
			}
			latestOrFailDialog = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.thesystemprompt));
		if (dialogType == DIALOG_TYPE_LATEST) {
			builder.setMessage(context.getResources().getString(R.string.latestversion));
		} else if (dialogType == DIALOG_TYPE_FAIL) {
			builder.setMessage(context.getResources().getString(R.string.versioninformation));
		}
		// A null listener makes the button simply close the dialog.
		builder.setPositiveButton(context.getResources().getString(R.string.sure), null);
		latestOrFailDialog = builder.create();
		latestOrFailDialog.show();
		return;
	}

	// 显示强制更新或非强制更新
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.software));
		Log.i("TAG", "updateMsg=" + updateMsg);
		// replaceAll takes a regex, so the pipe is escaped; commas are then dropped. For example,
		// "Fix A,|Fix B" shows "Fix A" and "Fix B" on two lines.
		builder.setMessage(updateMsg.replaceAll("\\|", "\n").replace(",", ""));
		// In forced mode the back key cannot close the prompt and there is no later button, so
		// update is the only choice.
		builder.setCancelable(cancelFlag);
		if (cancelFlag) {
			builder.setPositiveButton(context.getResources().getString(R.string.later),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		builder.setNegativeButton(context.getResources().getString(R.string.update),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!isDownloading) {
							isDownloading = true;
							dialog.dismiss();
							showDownloadDialog();
						}
					}
				});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	// 显示下载对话框
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.downloading));
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.update_download, null);
		// Kept in fields because onProgressUpdate writes to these views.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		TextView textView = (TextView) v.findViewById(R.id.update_project_name);
		textView.setText(context.getResources().getString(R.string.update_name));
		// 显示百分比
		progressTv = (TextView) v.findViewById(R.id.update_progress_txt);
		builder.setView(v);
		builder.setCancelable(cancelFlag);
		builder.setNegativeButton(context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancel only sets the flag. The task stops at its next read and still
						// runs onPostExecute, which normally shows the failure toast.
						cancelUpdate = true;
						// In forced mode the prompt returns, so the user cannot leave without
						// updating.
						if (!cancelFlag) {
							showNoticeDialog();
						}
					}
				});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		String sdPath = ONECARD_UPDATE_APP;
		String filePath = sdPath + "bleweight.apk";
		// 下载文件
		DownLoadTask downloadTask = new DownLoadTask();
		// doInBackground reads params[0] as the url and params[1] as the target path.
		downloadTask.execute(apkUrl, filePath);
	}

	// 下载文件异步类
	class DownLoadTask extends AsyncTask<String, Integer, String> {
		// log的短标签
		private static final String TAG = "DownLoadTask";

		/**
		 * Taken from getContentLength, which is -1 when the server sends no length.
		 */
		private int fileSize;// 文件大小
		private int compeleteSize;// 完成的字节数
		private String filePath;// 安装路径
		private boolean isCompleted;// 完成情况

		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, "==========doInBackground()===========");
			filePath = params[1];
			Log.d(TAG, "urlstr = " + params[0]);
			Log.d(TAG, "filePath = " + filePath);
			File file = new File(filePath);
			HttpURLConnection httpConn = null;
			boolean isSDCard = false;
			RandomAccessFile rndFile = null;// 随机读取文件
			FileOutputStream fileOutputStream = null;
			// A 1,024,000-byte buffer; each read returns at most that many bytes.
			int dataBlockLength = 1024 * 1000;// 数据块大小
			byte[] data = new byte[dataBlockLength];
			int readLength = 0;
			InputStream in = null;
			try {

				URL url = new URL(params[0]);
				httpConn = (HttpURLConnection) url.openConnection();
				// Any status other than 200 skips the download, leaving isCompleted false, so the
				// failure toast appears.
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					if (!file.exists()) {
						file.createNewFile();
					}
					fileOutputStream = new FileOutputStream(file);
					fileSize = httpConn.getContentLength();
					in = httpConn.getInputStream();
					while ((readLength = in.read(data)) != -1) {
						// The check comes after a read, so the block just read is discarded.
						if (cancelUpdate) {
							break;
						}
						fileOutputStream.write(data, 0, readLength);
						compeleteSize += readLength;
						if (fileSize > 0) {
							// Float division keeps the fraction; 512,000 of 2,048,000 bytes gives
							// 0.25 * 100 = 25. With an unknown length no progress is published.
							publishProgress((int) (((float) compeleteSize / (float) fileSize) * 100));// 更新进度
						}
						// Completion requires the running count to equal the declared length
						// exactly.
						if (compeleteSize == fileSize) {
							isCompleted = true;
						}
					}
					// With no length given, the end of the stream completes it
					if (fileSize < 0 && !cancelUpdate) {
						isCompleted = true;
					}
				}
			} catch (Exception e) {
				// Any exception, such as a bad URL or an I/O error, marks failure, and finally
				// still closes what was opened.
				isCompleted = false;
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (httpConn != null) {
						httpConn.disconnect();
					}
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					if (isSDCard) {
						rndFile.close();
					}
				} catch (Exception e) {
					isCompleted = false;
					e.printStackTrace();
				}
			}
			// The result is always null; success reaches onPostExecute through the isCompleted
			// field.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d(TAG, "==========onProgressUpdate()===========");
			// Runs on the UI thread, so it may touch the dialog's views.
			mProgress.setProgress(values[0]);
			progressTv.setText(context.getResources().getString(R.string.havedown) + values[0] + "%");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "==========onPostExecute()===========");
			// Both flags are reset so a later attempt can start without a stale cancel.
			isDownloading = false;
			cancelUpdate = false;
			mDownloadDialog.dismiss();
			if (isCompleted) {
				// In forced mode the app exits right after starting this intent.
				context.startActivity(OpenFileUtils.openFile(filePath));
				if (!cancelFlag) {
					exit();
				}
			} else {
				Toast.makeText(context, R.string.downfailed, Toast.LENGTH_SHORT).show();
			}
		}

	}

	// 退出应用程序
	private void exit() {
		// 结束应用
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		context.startActivity(startMain);
		// The home intent brings the launcher forward before the process ends.
		System.exit(0);
	}

}
