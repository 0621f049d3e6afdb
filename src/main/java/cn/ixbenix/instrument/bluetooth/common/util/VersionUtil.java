/*
 * Reports whether a package is installed, and finds a package's version entry in a JSON list
 * downloaded from a URL, which the system property version.url can replace. checkVersion decodes
 * the body with Gson into VersionInfo objects and keeps the list in a static field.
 */
package cn.ixbenix.instrument.bluetooth.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VersionUtil {

	static String fileName = "version.json";
	static String urlDownload = "https://vendor.example/app-info/version.json";
	static List<VersionInfo> versionInfoList;

	public static boolean checkAPP(Context context, String app_package) {
		boolean isInstall = false;
		// Null or empty names return false without asking the package manager.
		if (app_package == null || "".equals(app_package))
			return isInstall;
		try {
			// GET_UNINSTALLED_PACKAGES also finds packages removed while their data was kept; only
			// NameNotFoundException counts as not installed.
			context.getPackageManager().getApplicationInfo(app_package,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			isInstall = true;
		} catch (NameNotFoundException e) {
			isInstall = false;
		}
		return isInstall;
	}

	public static VersionInfo checkVersion(Context context, String packageName) {
		InputStream in = null;
		try {
			URL url = new URL(System.getProperty("version.url", urlDownload));
			URLConnection conn = url.openConnection();
			in = conn.getInputStream();
			String result = inputStream2String(in);
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<VersionInfo>>() {
			}.getType();
			// An empty body makes Gson return null, so the loop below throws and the catch turns
			// that into an error entry.
			versionInfoList = gson.fromJson(result, type);
			for (VersionInfo versionInfo : versionInfoList) {
				// Names match ignoring case; with no match the method returns null, so callers get
				// a match, an entry holding only errMsg, or null.
				if (versionInfo.getPackageName().equalsIgnoreCase(packageName)) {
					return versionInfo;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Version", e.getLocalizedMessage());
			VersionInfo versionInfo = new VersionInfo();
			versionInfo.setErrMsg(e.getLocalizedMessage());
			return versionInfo;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Reads in 4096-byte chunks until end of stream and decodes the whole body at once, so a
	 * character split between chunks stays whole. The caller closes the stream.
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		byte[] bys = new byte[4096];
		while (true) {
			int len = is.read(bys);
			if (len == -1) {
				break;
			}
			bs.write(bys, 0, len);
		}
		return bs.toString();
	}

}
