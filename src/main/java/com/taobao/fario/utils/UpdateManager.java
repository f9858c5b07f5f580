/*
 * Compares the server's version number with the installed one and shows a prompt whose confirm
 * button dismisses it and starts UpdateService. In forced mode the prompt has only that button and
 * ignores back presses and outside taps.
 */
package com.taobao.fario.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.taobao.fario.R;
import com.taobao.fario.service.UpdateService;
import com.taobao.fario.usertrace.ClientInfo;
import com.taobao.fario.usertrace.ServerInfo;
import com.taobao.fario.view.CustomDialog;

/**
 * 版本更新：比较服务器版本与本机版本，提示更新并启动 UpdateService 下载。
 */
public class UpdateManager {
	private Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	public boolean needUpdate() {
		// Strictly greater: equal versions need no update.
		return ServerInfo.getInstance().getVersion() > ClientInfo.getInstance().getVersion();
	}

	/**
	 * @param force 强制更新：没有"以后再说"按钮，对话框不能取消
	 */
	public void showNoticeDialog(boolean force) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context)
				.setTitle(R.string.software_update)
				.setMessage(force ? R.string.update_available_force : R.string.update_available)
				.setPositiveButton(R.string.update_immediately, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The service starts from the context given to the constructor, after the
						// dialog is closed.
						context.startService(new Intent(context, UpdateService.class));
					}
				});
		if (!force) {
			builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		Dialog dialog = builder.create();
		// Only a prompt that is not forced can be cancelled.
		dialog.setCancelable(!force);
		dialog.show();
	}
}
