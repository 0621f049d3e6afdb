/*
 * Base activity that reports command outcomes to the user. Error and no-reply callbacks close the
 * progress dialog and show a toast or a retry dialog. The confirmPending flag makes each pending
 * request report at most once. Choosing retry sets that flag again, shows the busy dialog and
 * resends the command through the application's main menu. One ProgressDialog is created lazily by
 * showProgress or showProgressMessage and reused after that; dismissProgress and onDestroy close
 * it.
 */
package cn.ixbenix.instrument.hart.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import cn.ixbenix.instrument.bluetoothcommon.CommonResultCodes;
import cn.ixbenix.instrument.hart.HartApplication;
import cn.ixbenix.instrument.hart.StringRes;
import cn.ixbenix.instrument.hart.protocol.UiHelper;

public class BaseActivity extends Activity {
	/**
	 * The retry button sets this. onErrorReply and onNoReply do nothing unless it is set, and they
	 * clear it before reporting, so a later duplicate callback for the same request is ignored.
	 */
	protected boolean confirmPending = false;
	protected boolean active = true;
	protected ProgressDialog progressDialog = null;
	
	/**
	 * Always returns -1. The toast reads "Command " plus the code, a colon, and the string for
	 * msgId.
	 */
	public int onErrorReply(final int code, int msgId) {
		if (!confirmPending) {
			return -1;
		}
		confirmPending = false;
		dismissProgress();
		Toast.makeText(this, "Command " + code + ":" + this.getString(msgId), Toast.LENGTH_LONG).show();
		return -1;
	}

	/**
	 * Offers a retry for the command. Like onErrorReply, it fires at most once per pending
	 * request.
	 */
	public int onNoReply(final int command) {
		if (!confirmPending) {
			return -1;
		}
		confirmPending = false;
		dismissProgress();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(CommonResultCodes.dialogTitle);
		builder.setMessage(this.getString(StringRes.statusCodeMessage, new Object[]{command}) + this.getString(StringRes.retryPrompt));
		builder.setPositiveButton(CommonResultCodes.confirmText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Set before the resend so that the next error or no-reply for this command is
				// reported again.
				BaseActivity.this.confirmPending = true;
				BaseActivity.this.showProgress();
				HartApplication.getInstance().getMainMenu().sendCommand(command);
			}
		});
		builder.setNegativeButton(CommonResultCodes.cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		builder.create().show();
		return -1;
	}

	protected void dismissProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	protected void showProgressMessage(final String message) {
		if (this.progressDialog == null) {
			// Created on first use. Later calls reuse the same dialog and only replace its text
			// before showing it again.
			this.progressDialog = UiHelper.showProgress(this, message);
		}
		else {
			this.progressDialog.setMessage(message);
			this.progressDialog.show();
		}
	}

	protected void showProgress() {
		if (this.progressDialog == null) {
			this.progressDialog = UiHelper.showBusyDialog(this);
		}
		else {
			this.progressDialog.show();
		}
	}

	/**
	 * Unlike the methods above, this ignores confirmPending. A resId of 0 or less falls back to
	 * the generic message, and either string is formatted with command.
	 */
	public int onSendFailed(final int command, final int resId) {
		this.dismissProgress();
		String message;
		if (resId > 0) {
			message = this.getString(resId, new Object[] { command });
		}
		else {
			message = this.getString(StringRes.errorWithCode, new Object[] { command });
		}
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		return -1;
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing would outlive its window.
		dismissProgress();
		super.onDestroy();
	}
}
