/*
 * Checks a server for an update to one package and, if one is found, shows it as a floating window
 * added straight to the WindowManager with a 20-second self-closing countdown. checkForUpdate
 * fetches UpdateInfo on a worker thread and posts code 1 to startHandler, so buildDialog runs on
 * the thread whose Looper the handlers were created on. buildDialog picks a window type from the
 * overlay permission and target SDK. Without the permission it also inflates a second copy of the
 * layout, and dialogHandler keeps re-adding both views until removeDialog sends MSG_DISMISS. The
 * button either starts a download into the Download folder or just closes the window.
 */
package app.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.appmanager.MyImageView;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.update.UpdateInfo;
import com.sellator.quavador.update.UpdateInfoProvider;
import com.sellator.quavador.utils.ScreenUtils;

import java.io.File;

import app.update3.DownloadTask;
import app.update3.UpdateDialog;

public class AppUpdateDialog {

	private String logTag = "AppInstall";
	private Context context;
	private boolean forceUpdate;
	private String packageName;
	private UpdateInfo updateInfo;

	private String downloadUrl;
	Handler countdownHandler = new Handler();
	/**
	 * Seconds left in the title text; the countdown ticks from 20 down to 0, and the window closes
	 * once it reaches -1.
	 */
	private int countdown = 20;

	/**
	 * Result codes posted by the checkForUpdate worker thread: 0 means the fetch threw, 1 means
	 * info was found, 2 means no info and 3 means no network. Only 1 acts, and it builds the
	 * window on this handler's thread.
	 */
	Handler startHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			System.out.println("msg:"+msg);
			switch(msg.what){
				case 0:
					break;
				case 1:
					buildDialog();
					break;
			}
		};
	};

	Runnable countdownTask = new Runnable() {
		public void run() {
			// The next tick is queued before any work, so the finishing branch below has to remove
			// that already-queued post to stop the loop.
			countdownHandler.postDelayed(countdownTask, 1000L);
			if (dialogView != null && windowManager != null && titleView != null) {
				// With countdown at 20 the title becomes the app name, then "-", eight spaces,
				// "20" and the countdown message, and the fallback copy is kept in step.
				String title = context.getString(R.string.app_name) 
						+ "-        " + countdown
						+ context.getString(R.string.update_app_countdown_msg);
				titleView.setText(title);
				
				if (fallbackTitleView != null)
					fallbackTitleView.setText(title);
			}

			// Starting at 20, the tick at about 1 s shows 20 and the tick at about 21 s shows 0.
			// The next tick drops the value to -1 and closes the window.
			countdown--;
			if (countdown < 0) {
				countdownHandler.removeCallbacks(countdownTask);
				countdownTask = null;
				removeDialog();
			}
		};
	};

	public AppUpdateDialog(Context context, boolean forceUpdate, String packageName) {
		this.context = context;
		this.forceUpdate = forceUpdate;
		this.packageName = packageName;
		this.downloadUrl = null;
	}

	/**
	 * Can be reached twice, by a click or back key and then by the countdown. Nulling dialogView
	 * makes the second call do nothing. MSG_DISMISS also removes the fallback view and stops both
	 * re-add loops.
	 */
	private void removeDialog() {
		if (dialogView != null && windowManager != null) {
			try {
				windowManager.removeView(dialogView);
			} catch (Exception e) {
			}
			dialogHandler.sendEmptyMessage(MSG_DISMISS);

			dialogView = null;
		}
	}

	private void downloadUpdate() {
		// When the update is marked not downloadable, the button reads "skip" and a click only
		// closes the window.
		if (!updateInfo.getValidDownload()) {
			return;
		}

		if (TextUtils.isEmpty(downloadUrl)) {
			downloadUrl = updateInfo.getUrl();
		}

		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String downloadFolder = path + File.separator + "Download"
				+ File.separator;
		// Falls back to the app cache directory when the Download folder check returns false.
		if (!BaseUtils.checkFolderExist(downloadFolder, true)) {
			downloadFolder = context.getCacheDir().toString() + File.separator;
		}

		// Name is the last "/" segment, so ".../files/app.apk" gives "app.apk". A null or empty
		// URL gives null.
		String fileName = getFileName(downloadUrl);

		// The worker gets the URL, the folder and the file name, in that order.
		UpdateDialog dialog = new UpdateDialog(context, downloadFolder,
				fileName);

		// 建立一个异步线程，实现下载更新功能
		DownloadTask downloadTask = new DownloadTask(dialog);

		// 启动异步下载线程，下载更新
		downloadTask.execute(new String[]{downloadUrl, downloadFolder, fileName});
	}

	/**
	 * String.split drops trailing empty parts, so a URL ending in "/" yields the segment before it
	 * rather than an empty name.
	 */
	private String getFileName(String downloadUrl) {
		String name = null;
		if (downloadUrl != null && downloadUrl.length() > 0) {
			String[] url = downloadUrl.split("/");
			name = url[url.length - 1];
		}
		return name;
	}

	/**
	 * Assigned only in the no-permission branch of buildDialog. MSG_SHOW re-adds dialogView with
	 * these params.
	 */
	WindowManager.LayoutParams dialogParams;
	LinearLayout dialogView = null;
	LinearLayout fallbackView = null;
	TextView titleView = null;
	TextView fallbackTitleView = null;
	MyImageView imageView = null;
	MyImageView fallbackImageView = null;
	WindowManager windowManager = null;

	WindowManager.LayoutParams fallbackParams;

	/**
	 * Static, so it is shared by every instance. MSG_DISMISS sets it, buildDialog clears it, and
	 * both re-add loops stop once it is set.
	 */
	private static boolean dismissed = false;
	/**
	 * Milliseconds between re-adds of each view. The fallback loop starts after half of this, 1750
	 * ms.
	 */
	private int retryDelay = 3500;
	private final static int MSG_SHOW = 1;
	private final static int MSG_DISMISS = 2;
	private final static int MSG_BROUGHT = 3;
	/**
	 * Created on the constructing thread's Looper. It runs the two re-add loops and the teardown,
	 * so these steps never run at the same time as the UI code on that thread.
	 */
	private final Handler dialogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// An attached view is removed before addView, because adding a view that is
				// already attached throws. The message always re-posts itself, even if the re-add
				// failed.
				case MSG_SHOW: {
					if (dismissed) {
						break;
					}
					try {
						if(windowManager!=null){
							if(dialogView!= null){
								if(dialogView.isAttachedToWindow()){
									windowManager.removeView(dialogView);
									windowManager.addView(dialogView, dialogParams);
								}else{
									windowManager.addView(dialogView, dialogParams);
								}
								dialogView.bringToFront();
							}
						}
						
					} catch (Exception e) {
					}
					dialogHandler.sendEmptyMessageDelayed(MSG_SHOW,
							retryDelay);
					break;
				}
				case MSG_DISMISS:
					// The pending loop messages are cleared first, and dismissed is set so any
					// message already being handled stops too.
					dialogHandler.removeMessages(MSG_SHOW);
					dialogHandler.removeMessages(MSG_BROUGHT);
					dismissed = true;
					if (windowManager != null && fallbackView != null) {
						try {
							windowManager.removeView(fallbackView);
						} catch (Exception e) {
						}
						fallbackView = null;
					}
					break;
				// Mirrors MSG_SHOW for the second copy of the layout. This is the first point at
				// which fallbackView is actually added to the window.
				case MSG_BROUGHT: {
					if (dismissed) {
						break;
					}
					try {
						if(windowManager!=null){
							if(fallbackView!= null){
								if(fallbackView.isAttachedToWindow()){
									windowManager.removeView(fallbackView);
									windowManager.addView(fallbackView, fallbackParams);
									
								}else{
									windowManager.addView(fallbackView, fallbackParams);
								}
								dialogView.bringToFront();
							}
						}
					} catch (Exception e) {
					}
					dialogHandler.sendEmptyMessageDelayed(MSG_BROUGHT,
							retryDelay);
					break;
				}
			}
		}
	};

	/**
	 * Replaces every delimiter in msg with the replacement. For example, "a\\nb" becomes "a", a
	 * newline and "b": the text before each match is appended along with the replacement, then
	 * scanning resumes after the match. If any argument is empty, it returns an empty buffer, not
	 * msg.
	 */
	private StringBuffer replaceDelimiter(String msg, String delimiter,
			String replacement) {
		StringBuffer notification = new StringBuffer();
		if (!TextUtils.isEmpty(delimiter) && !TextUtils.isEmpty(replacement)
				&& !TextUtils.isEmpty(msg)) {
			try {
				int delimiterIndex = -1;
				String parsedMsg = msg;
				int delimiterLen = delimiter.length();
				while (true) {
					delimiterIndex = parsedMsg.indexOf(delimiter);
					if (delimiterIndex >= 0) {
						String reserve = parsedMsg.substring(0, delimiterIndex);
						notification.append(reserve);
						notification.append(replacement);
						delimiterIndex += delimiterLen;
						// A delimiter at the very end ends the loop, so nothing after it is
						// appended.
						if (delimiterIndex >= parsedMsg.length())
							break;
						parsedMsg = parsedMsg.substring(delimiterIndex);
					} else {
						// keep the text after the last delimiter
						notification.append(parsedMsg);
					}
					if (delimiterIndex < 0) {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On any error the untouched message is returned instead of partial output.
				return new StringBuffer(msg);
			}
		}
		return notification;
	}

	/**
	 * Builds and adds the main window, wires its button, starts the countdown and, when overlay
	 * permission is missing, prepares the fallback copy and its re-add loops.
	 */
	@SuppressLint("NewApi")
	private void buildDialog() {
		WindowManager.LayoutParams wmParams = null;
		wmParams = new WindowManager.LayoutParams();
		windowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		ScreenUtils.setCustomDensity(context);
		boolean enabled = true;
		// Before API 23 the overlay permission does not exist, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			enabled = Settings.canDrawOverlays(context);
		} else {
			enabled = true;
		}

		// Below target O the type is TYPE_PHONE with permission and TYPE_TOAST without. From
		// target O up, only TYPE_APPLICATION_OVERLAY is allowed, so without permission nothing is
		// shown.
		if (BaseUtils.getTargetSdkVersion(context) < Build.VERSION_CODES.O) {
			if (enabled)
				wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			else
				wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		} else {
			if (enabled) {
				wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				MyLog.e(logTag, "overlay error!");
				return;
			}
		}

		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.systemUiVisibility = 0X00000002;

		// Dimming behind the window is applied only when the permission is granted.
		if(enabled){
			wmParams.dimAmount = 0.5f;
			wmParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		}else{
			wmParams.flags =  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		}


		// 设置悬浮窗口长宽数据
		wmParams.gravity = Gravity.CENTER;
		int width = context.getResources().getDimensionPixelSize(
				R.dimen.ai_speech_update_dialog_width);
		int height = context.getResources().getDimensionPixelSize(
				R.dimen.ai_speech_update_dialog_height);
		wmParams.width = width;
		wmParams.height = height;

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		dialogView = (LinearLayout) layoutInflater.inflate(
				R.layout.ai_speech_update_dialog_layout, null);
		titleView = (TextView) dialogView
				.findViewById(R.id.ai_speech_update_dialog_title_textview);
		 String title = context.getString(R.string.app_name);
		titleView.setText(title);

		imageView = (MyImageView) dialogView
				.findViewById(R.id.ai_speech_update_dialog_imageview);

		// Name, version and description lines are filled only when checkForUpdate stored a
		// download URL. Otherwise the message text stays empty.
		StringBuffer msgBuf = new StringBuffer();
		if (!TextUtils.isEmpty(downloadUrl)) {
			// The delimiter is the two characters backslash and n, as they appear in the
			// description text, and each one becomes a real newline.
			StringBuffer msg = replaceDelimiter(updateInfo.getDescription(), "\\n", "\n");

			msgBuf.append(context.getString(R.string.update_app_msg_name)
					+ updateInfo.getName() + "\n");
			msgBuf.append(context.getString(R.string.update_app_msg_version)
					+ updateInfo.getVersion() + "\n");
			msgBuf.append(context.getString(R.string.update_app_msg_content)
					+ "\n");

			msgBuf.append(msg);
		}
		TextView msgView = (TextView) dialogView
				.findViewById(R.id.ai_speech_update_dialog_textview);
		msgView.setText(msgBuf);

		final Button button = (Button) dialogView.findViewById(R.id.ai_speech_update_dialog_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The download is started before removal, so removeDialog's teardown does not cut
				// off the click's work.
				downloadUpdate();
				removeDialog();
			}
		});

		// Only the back key on the focused button closes the window. The fallback copy's button
		// gets no key listener.
		button.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					removeDialog();
					return true;
				}
				return false;
			}
		});
		// If the first add fails, it retries once with TYPE_TOAST. If that also fails, dialogView
		// is nulled and the method returns before the countdown or fallback start.
		try {
			windowManager.addView(dialogView, wmParams);
		} catch (Exception e) {
			MyLog.e("update", "create type_system_alert error!!");

			// The dialog is retried once with TYPE_TOAST, and if that also fails it is skipped.
			wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;

			try {
				windowManager.removeView(dialogView);
			} catch (Exception removeError) {
			}
			try {
				windowManager.addView(dialogView, wmParams);
			} catch (Exception retryError) {
				MyLog.e("update", "create type_toast error!!");
				dialogView = null;
				return;
			}
		}
		
		// Focus is requested only after the view is attached, so key events reach the back-key
		// listener.
		button.requestFocus();

		String imageUrl = updateInfo.getImageUrl();
		if (!TextUtils.isEmpty(imageUrl)) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageURL(imageUrl);
			imageView.getRootView().invalidate();
		}
		if (!updateInfo.getValidDownload()) {
			button.setText(context.getString(R.string.update_app_skip)); 
		}

		// The first tick comes one second after the window appears.
		countdownHandler.postDelayed(countdownTask, 1000L);

		// Without permission, a second copy of the layout is built with the same params and text.
		// It is not added here but by the first MSG_BROUGHT.
		if(!enabled){
			dialogParams = new WindowManager.LayoutParams();
			dialogParams.copyFrom(wmParams);
			fallbackView = (LinearLayout) layoutInflater.inflate(
					R.layout.ai_speech_update_dialog_layout, null);

			fallbackParams = new WindowManager.LayoutParams();
			fallbackParams.copyFrom(wmParams);

			fallbackTitleView = (TextView) fallbackView
					.findViewById(R.id.ai_speech_update_dialog_title_textview);
			fallbackTitleView.setText(title);

			fallbackImageView = (MyImageView) fallbackView
					.findViewById(R.id.ai_speech_update_dialog_imageview);

			StringBuffer fallbackMsgBuf = new StringBuffer();
			if (!TextUtils.isEmpty(downloadUrl)) {
				StringBuffer msg = replaceDelimiter(
						updateInfo.getDescription(), "\\n", "\n");

				fallbackMsgBuf.append(context
						.getString(R.string.update_app_msg_name)
						+ updateInfo.getName() + "\n");
				fallbackMsgBuf
						.append(context
								.getString(R.string.update_app_msg_version)
								+ updateInfo.getVersion() + "\n");
				fallbackMsgBuf
						.append(context
								.getString(R.string.update_app_msg_content)
								+ "\n");

				fallbackMsgBuf.append(msg);
			}
			TextView fallbackMsgView = (TextView) fallbackView
					.findViewById(R.id.ai_speech_update_dialog_textview);
			fallbackMsgView.setText(fallbackMsgBuf);

			final Button fallbackButton = (Button) fallbackView
					.findViewById(R.id.ai_speech_update_dialog_button);
			fallbackButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					downloadUpdate();
					removeDialog();
				}
			});

			fallbackButton.requestFocus();

			if (!TextUtils.isEmpty(imageUrl)) {
				fallbackImageView.setVisibility(View.VISIBLE);
				fallbackImageView.setImageURL(imageUrl);
				fallbackImageView.getRootView().invalidate();
			}
			if (!updateInfo.getValidDownload()) {
				fallbackButton.setText(context
						.getString(R.string.update_app_skip));
			}
			// The fallback loop starts at 1750 ms and the main loop at 3500 ms, and each then
			// repeats every 3500 ms, so the two re-adds alternate about 1750 ms apart.
			dialogHandler.sendEmptyMessageDelayed(MSG_BROUGHT, retryDelay / 2);
			dialogHandler.sendEmptyMessageDelayed(MSG_SHOW, retryDelay);

		}
		// Cleared at the end of every build, including when permission is granted and no loop is
		// scheduled.
		dismissed = false;

	}

	/**
	 * Returns true as soon as any listed network reports CONNECTED. A missing service or any
	 * exception gives false.
	 */
	static public boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo[] net_info = connectivity.getAllNetworkInfo();
				for (int i = 0; i < net_info.length; i++) {
					if (net_info[i] != null
							&& net_info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns at once. Network, package check and fetch run on a new thread, which writes
	 * updateInfo and downloadUrl before posting code 1, so buildDialog sees both.
	 */
	public void checkForUpdate() {
		System.out.println("checkDownload");
		System.out.println("check");
		new Thread() {
			public void run() {

				if (!isNetworkConnected(context)) {
					startHandler.sendEmptyMessage(3);
					return;
				}

				// An empty package name ends the thread without posting any code.
				if (TextUtils.isEmpty(packageName))
					return;

				try {

					updateInfo = UpdateInfoProvider
							.getUpdateInfo(packageName);
					if (updateInfo != null) {

						downloadUrl = updateInfo.getUrl();
						
						startHandler.sendEmptyMessage(1);
					} else {
						startHandler.sendEmptyMessage(2);

					}
				} catch (Exception e) {
					e.printStackTrace();
					startHandler.sendEmptyMessage(0);
				}
			};
		}.start();

	}

}
