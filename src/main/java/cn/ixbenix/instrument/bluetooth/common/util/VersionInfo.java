/*
 * Holds the fields of one version entry read from the update server. Only errMsg has a setter, so
 * a failed check can be reported through the same type.
 */
package cn.ixbenix.instrument.bluetooth.common.util;

/**
 * One entry of the version list on the update server, or only an error message when the check
 * failed.
 */
public class VersionInfo {
	private String packageName;
	private String version;
	private int versionCode;
	private String url;
	private String errMsg;

	public String getPackageName() {
		return packageName;
	}

	public String getVersion() {
		return version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getUrl() {
		return url;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
}
