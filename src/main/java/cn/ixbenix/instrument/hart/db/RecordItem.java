/*
 * Immutable row built by HartDeviceDao.queryPage: id is the database row id, title the device name
 * and detail the tag with the save time.
 */
package cn.ixbenix.instrument.hart.db;

/**
 * One row of the saved records list.
 */
public class RecordItem {
	private final int id;
	private final String title;
	private final String detail;

	public RecordItem(int id, String title, String detail) {
		this.id = id;
		this.title = title;
		this.detail = detail;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}
}
