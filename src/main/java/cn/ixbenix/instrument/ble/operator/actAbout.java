/*
 * Shows the about screen: localized about text, the app version read from the package manager, and
 * the connected box's firmware version when the configuration reports one. Buttons open help or
 * start an online version check, and in mock mode a third button opens the MAC and serial editor.
 * The version check runs in VersionCheckTask on a shared pool. Its background step stores the
 * result in a field, and the completion step on the UI thread reads it to show an upgrade prompt,
 * an up-to-date notice or a failure alert.
 */
package cn.ixbenix.instrument.ble.operator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.ixbenix.instrument.bluetooth.common.ui.BaseUIActivity;
import cn.ixbenix.instrument.bluetooth.common.util.BaseUIUtil;
import cn.ixbenix.instrument.bluetooth.common.util.VersionInfo;
import cn.ixbenix.instrument.bluetooth.common.util.VersionUtil;
import cn.ixbenix.instrument.hart.HartApplication;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.protocol.ThreadPools;
import cn.ixbenix.instrument.hart.protocol.UiHelper;

public class actAbout extends BaseUIActivity implements View.OnClickListener {

	private TextView aboutView = null;
	private TextView versionView = null;
	private TextView boxView = null;

	protected ProgressDialog progressDialog = null;
	PackageInfo packageInfo;
	String versionName;
	Handler handler = new Handler();

	private void openMacEdit() {
		Intent intent = new Intent(this, MacAddressEditActivity.class);
		intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
		startActivity(intent);
	}

	/**
	 * Returns at once; the result is handled later in onPostExecute on the UI thread.
	 */
	public void checkVersion() {
		new VersionCheckTask().executeOnExecutor(ThreadPools.fixedPool());
	}

	public void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	protected void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Request code 22 marks the result that comes back from the help screen.
	 */
	public void openHelp() {
		startActivityForResult(new Intent(this, actHelp.class),
				22);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.helpBtn) {
			openHelp();
		} else if (v.getId() == R.id.checkVersionBtn) {
			checkVersion();
		} else if (v.getId() == R.id.macBtn) {
			openMacEdit();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.act_about);
			BaseUIUtil.enabledBack(this);
			this.aboutView = (TextView)this.findViewById(R.id.actAbout_tv_show);

			// Both Chinese variants get two trailing newlines, and every other language gets one.
			if(this.getString(R.string.language).equals("zh-rCN")){
				this.aboutView.setText(readRawResource(R.raw.about_cn)+"\n\n");
			} else if(this.getString(R.string.language).equals("zh-rTW")){
				this.aboutView.setText(readRawResource(R.raw.about_tw)+"\n\n");
			} else{
				this.aboutView.setText(readRawResource(R.raw.about_en)+"\n");
			}

			// The extra text is shown only when the application debug flag is set; both Chinese
			// variants use the same _cn resource.
			if(HARTLinkApplication.isDebugEnabled()){
				if(this.getString(R.string.language).equals("zh-rCN")){
					TextView moaxonicView = (TextView) this.findViewById(R.id.maxonic_tv_show);
					moaxonicView.setText(readRawResource(R.raw.maxonic_cn)+"\n\n");
				} else if(this.getString(R.string.language).equals("zh-rTW")){
					TextView moaxonicView = (TextView) this.findViewById(R.id.maxonic_tv_show);
					moaxonicView.setText(readRawResource(R.raw.maxonic_cn)+"\n\n");
				} else{
					TextView moaxonicView = (TextView) this.findViewById(R.id.maxonic_tv_show);
					moaxonicView.setText(readRawResource(R.raw.maxonic_en)+"\n");
				}
			}

			((Button) findViewById(R.id.helpBtn)).setOnClickListener(this);
			((Button) findViewById(R.id.checkVersionBtn))
					.setOnClickListener(this);

			// The MAC button receives clicks only in mock mode; otherwise it is hidden but still
			// takes up its layout space.
			if( HartApplication.getInstance().isMockEnabled()) {
				findViewById(R.id.macBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.macBtn).setOnClickListener(this);
			} else {
				findViewById(R.id.macBtn).setVisibility(View.INVISIBLE);
			}

			this.versionView = (TextView) this
					.findViewById(R.id.TextViewVersionInfo);
			this.boxView = findViewById(R.id.TextView_box);
			PackageManager packageManager = getPackageManager();
			try {
				// packageInfo is kept in a field because the version check later needs its package
				// name and version code.
				packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
				versionName = packageInfo.versionName;
				versionView.setText("HARTLink" + getString(R.string.version) + ":  " + versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			HartFrameProcessor p = HartApplication.getInstance().getConfig();
			// A missing configuration, or a version of zero or less, leaves the box line empty.
			if (p != null && p.getBoxInfo().getVersion() > 0 ) {

				// box version is encoded as major*100 + minor*10 + patch
				int major = p.getBoxInfo().getVersion()/100;
				// Example: 123 gives major 1, minor (123-100)/10 = 2 and patch 123-100-20 = 3,
				// shown as 1.2.3; a minor or patch value above 9 cannot be represented.
				int minor = (p.getBoxInfo().getVersion()- major*100)/10;
				int patch = p.getBoxInfo().getVersion()- major*100 -minor*10;
				String formattedVersion = String.format("%d.%d.%d", major, minor, patch);

				boxView.setText("HARTBox" + getString(R.string.version) + ":  " + formattedVersion);
			} else {
				boxView.setText("");
			}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureld, MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home item cancels and closes the screen.
		case android.R.id.home: {
			this.setResult(RESULT_CANCELED);
			this.finish();
			return true;
		}
		case R.id.menu_help: {
			this.openHelp();
			return true;
		}
		}
		return super.onMenuItemSelected(featureld, item);
	}

	/**
	 * The background step and onPostExecute share the result through versionInfo rather than the
	 * return value, which is always 0.
	 */
	public class VersionCheckTask extends AsyncTask<Void, Void, Integer> {

		VersionInfo versionInfo;

		@Override
		protected Integer doInBackground(Void... params) {
			versionInfo = VersionUtil.checkVersion(getBaseContext(),
					packageInfo.packageName);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// dismissProgress does nothing unless progressDialog has been set.
			dismissProgress();
			if (versionInfo != null) {
				// A non-empty error message counts as a failed check, even if other fields were
				// filled.
				if (versionInfo.getErrMsg() != null
						&& !versionInfo.getErrMsg().isEmpty()) {
					BaseUIUtil.showAlert(getString(R.string.tips),
							getString(R.string.getVersionInfoFails),
							actAbout.this);
					return;
				}

				int newVerCode = versionInfo.getVersionCode();
				// Only a strictly higher remote version code brings up the prompt; an equal code
				// reports the app as up to date.
				if (packageInfo.versionCode < newVerCode) {
					final String url = versionInfo.getUrl();
					String msg = getString(R.string.confirmUpgrade,
							versionInfo.getVersion());
					AlertDialog.Builder builder = new AlertDialog.Builder(
							actAbout.this);
					builder.setTitle(getString(R.string.tips));
					builder.setMessage(msg);
					builder.setCancelable(true);

					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					builder.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The OK button opens the download URL in whichever app
									// handles ACTION_VIEW for it.
									openUrl(url);
								}
							});
					builder.create().show();
				} else {
					UiHelper.showAlertResIds(R.string.tips, R.string.versionIsLatest,
							actAbout.this);
				}

			} else {
				// A null result means the lookup returned nothing and gets the same failure
				// message as an error reply.
				UiHelper.showAlertResIds(R.string.tips, R.string.getVersionInfoFails,
						actAbout.this);
			}
		}
	}
}
