/*
 * Android UI helpers. One shares a stored QR code image through the system chooser. Two show
 * one-button alert dialogs, from resource ids or a literal message. Two create and show
 * cancellable progress dialogs and return them so the caller can dismiss them. No state is kept
 * between calls.
 */
package cn.ixbenix.instrument.hart.protocol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import cn.ixbenix.instrument.bluetoothcommon.CommonResultCodes;
import cn.ixbenix.instrument.hart.StringRes;
import cn.ixbenix.instrument.hart.ui.HartProgressDialog;

public class UiHelper {
    public static void shareQrCode(Context context) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        // The image is read from images/HARTLinkQRCode.png under the app's files directory.
        File media = new File(context.getFilesDir(), "images/HARTLinkQRCode.png");
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(context.getApplicationContext(), "cn.ixbenix.instrument.blue.operator.fileprovider", media) : Uri.fromFile(media);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(StringRes.shareQrCodeText));
        // The chooser title is the resource text followed by "HARTLink".
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(StringRes.shareChooserTitle) + "HARTLink"));
    }

    /**
     * Both title and message are string resource ids. The empty OK listener means a tap only
     * closes the dialog.
     */
    public static void showAlertResIds(int title, int message, Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(title));
        builder.setMessage(context.getString(message));

        builder.setPositiveButton(CommonResultCodes.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as showAlertResIds, except the message is shown as given rather than looked up.
     */
    public static void showAlertMessage(int title, String message, Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(title));
        builder.setMessage(message);

        builder.setPositiveButton(CommonResultCodes.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The dialog can be cancelled with back or an outside touch, and cancelling runs nothing. The
     * caller owns the returned dialog and must dismiss it.
     */
    public static ProgressDialog showProgress(Context context, String message) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        if (!progressDialog.isShowing())
            progressDialog.show();
        return progressDialog;
    }

    /**
     * If setup or show throws, the stack trace is printed and the dialog dismissed, but it is
     * still returned to the caller.
     */
    public static ProgressDialog showBusyDialog(Context context) {
        final ProgressDialog progressDialog = new HartProgressDialog(context);
        try {
            progressDialog.setMessage(context.getString(StringRes.busyMessage));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });

            if (!progressDialog.isShowing())
                progressDialog.show();
        } catch(Throwable x) {
            x.printStackTrace();
            progressDialog.dismiss();
        }
        return progressDialog;
    }
}
