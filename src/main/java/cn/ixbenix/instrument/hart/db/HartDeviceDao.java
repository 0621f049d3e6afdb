/*
 * Stores HartDeviceData snapshots in one SQLite table. insert serializes the object with Gson and
 * stamps both times. Every read goes through query, which parses the JSON and copies id and the
 * two times back from their own columns. countDuplicates compares the JSON text, and queryPage
 * turns a page of rows into RecordItem list rows. getInstance keeps one helper per application
 * context.
 */
package cn.ixbenix.instrument.hart.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Saved device snapshots in SQLite, one row per record with the snapshot as JSON.
 */
public class HartDeviceDao extends SQLiteOpenHelper {
	private static final String TABLE = "hart_device";
	private static HartDeviceDao instance;
	private final Gson gson = new Gson();
	private final Context context;

	private HartDeviceDao(Context context) {
		super(context, "hart_device.db", null, 1);
		this.context = context;
	}

	/** One per application. */
	public static synchronized HartDeviceDao getInstance(Context context) {
		// The helper always holds the application context. A call from another application context
		// replaces it, while every context of the same application reuses the one instance.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new HartDeviceDao(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL,"
				+ " create_time INTEGER NOT NULL, update_time INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Records holding exactly the same values. */
	public int countDuplicates(HartDeviceData data) {
		// Matches whole JSON strings, so only records that Gson serializes identically count. id
		// and the times are transient and are not part of the JSON, so the same values saved at
		// different times are duplicates.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE data = ?",
				new String[] { gson.toJson(data) })) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	public long insert(HartDeviceData data) {
		// create_time and update_time get the same instant. insert returns the new row id, or -1
		// when SQLite reports an error.
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("data", gson.toJson(data));
		values.put("create_time", now);
		values.put("update_time", now);
		return getWritableDatabase().insert(TABLE, null, values);
	}

	public HartDeviceData getRecord(int id) {
		List<HartDeviceData> list = query("WHERE id = ?", String.valueOf(id));
		// null when no row has that id.
		return list.isEmpty() ? null : list.get(0);
	}

	public List<HartDeviceData> findAll() {
		return query("ORDER BY id");
	}

	/** Newest first. */
	public List<RecordItem> queryPage(int size, int offset) {
		List<RecordItem> items = new ArrayList<RecordItem>();
		// LIMIT and OFFSET are bound as text. For example, size 20 and offset 40 give the 41st to
		// 60th newest rows, and an offset past the end gives an empty list.
		for (HartDeviceData data : query("ORDER BY id DESC LIMIT ? OFFSET ?", String.valueOf(size), String.valueOf(offset))) {
			// The detail is the value of getTag, two spaces, then the save time in yyyy-MM-dd
			// HH:mm:ss.
			items.add(new RecordItem(data.id, data.getDevice(),
					data.getTag() + "  " + android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", data.createTime)));
		}
		return items;
	}

	private List<HartDeviceData> query(String clause, String... args) {
		List<HartDeviceData> list = new ArrayList<HartDeviceData>();
		// The clause is appended as SQL text after the table name, and its values go through args
		// as ? placeholders. Column positions 0 to 3 here are the indexes the cursor getters below
		// read.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT id, data, create_time, update_time FROM " + TABLE + " " + clause, args)) {
			while (c.moveToNext()) {
				HartDeviceData data = gson.fromJson(c.getString(1), HartDeviceData.class);
				data.id = c.getInt(0);
				data.createTime = new Date(c.getLong(2));
				data.updateTime = new Date(c.getLong(3));
				list.add(data);
			}
		}
		return list;
	}
}
