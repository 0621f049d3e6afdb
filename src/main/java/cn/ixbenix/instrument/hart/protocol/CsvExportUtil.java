/*
 * Exports every saved device record to a tab-separated text file with a .csv name under the
 * external storage root, then asks the media scanner to pick it up. exportCsv loads all rows from
 * the device DAO and hands them to writeCsv, and it triggers the scan only when writeCsv returns a
 * path. writeCsv builds a timestamped file name and writes one localized header row, then one line
 * per record, with fields split by tabs and each line ended by CRLF. A failure while opening or
 * writing the file yields null instead of a path, while a failure inside one record only shortens
 * that record's line.
 */
package cn.ixbenix.instrument.hart.protocol;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import cn.ixbenix.instrument.bluetooth.common.util.BaseUIUtil;
import cn.ixbenix.instrument.hart.StringRes;
import cn.ixbenix.instrument.hart.db.HartDeviceDao;
import cn.ixbenix.instrument.hart.db.HartDeviceData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Static helpers only, and nothing is kept between calls except the log tag.
 */
public class CsvExportUtil {

    private static String TAG = "ExortUtil";

    /**
     * 导出
     */
    public static String exportCsv(Activity context)
    {
        HartDeviceDao hartDeviceDao = HartDeviceDao.getInstance(context);
        // An empty list still produces a file, holding only the header row.
        List<HartDeviceData> datas = hartDeviceDao.findAll();
        String path = writeCsv(datas,context);
        //重新扫描文件，达到刷新效果
        if (path != null) {
            // Scanning only a non-null path leaves the media index untouched after a failed
            // export, and the caller receives the same null to detect the failure.
            BaseUIUtil.scanFile(context,path);
        }
        return path;
    }

    /**
     * 写Csv文件
     */
    public static String writeCsv(List<HartDeviceData> datas,Activity myActivity) {

        BufferedWriter wfstream = null;
        // Fourteen digits, from year down to second, so exports in different seconds get distinct
        // names. Two exports in the same second resolve to the same file, and the append mode
        // below puts the second export, header included, after the first.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The folder name comes from a string resource and is relative, so the next line places it
        // under the external storage root.
        String fileName = myActivity.getString(StringRes.exportFolder)+File.separator+"HartDevice"+timestamp+".csv";
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
        Log.i(TAG,file.getAbsolutePath());
        // The result of mkdirs is ignored. If the folder cannot be made, opening the stream fails
        // and null is returned.
        file.getParentFile().mkdirs();
        // A createNewFile failure is only logged. The FileOutputStream below tries to create the
        // file again, and its IOException is what ends the export.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG,e.toString());
            }
        }
        try {
            // Opened in append mode. Java's "UTF-16" encoder writes a byte-order mark followed by
            // big-endian text, so every writer opened on the file starts its output with a mark.
            wfstream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-16"));
            int s = datas.size();
            // Header labels are read from string resources, so column names follow the app's
            // locale while their order matches the row fields built below.
            StringBuffer title = new StringBuffer();
            // 创建表头
            title.append(myActivity.getString(StringRes.headerTag)).append("\t").
                    append(myActivity.getString(StringRes.headerManufacturer)).append("\t").
                    append(myActivity.getString(StringRes.headerModel)).append("\t").
                    append(myActivity.getString(StringRes.headerDeviceType)).append("\t").
                    append(myActivity.getString(StringRes.headerPollAddress)).append("\t").
                    append(myActivity.getString(StringRes.headerDeviceId)).append("\t").
                    append(myActivity.getString(StringRes.headerDescriptor)).append("\t").
                    append(myActivity.getString(StringRes.headerMessage)).append("\t").
                    append(myActivity.getString(StringRes.headerModel)).append("\t").
                    append(myActivity.getString(StringRes.headerDate)).append("\t").
                    append(myActivity.getString(StringRes.headerAssemblyNumber)).append("\t").
                    append(myActivity.getString(StringRes.headerWriteProtect)).append("\t").
                    append(myActivity.getString(StringRes.headerPvUnit)).append("\t").
                    append(myActivity.getString(StringRes.headerTransferFunction)).append("\t").
                    append(myActivity.getString(StringRes.headerAlarmSelect)).append("\t").
                    append(myActivity.getString(StringRes.headerRangeUnit)).append("\t").
                    append(myActivity.getString(StringRes.headerUpperRange)).append("\t").
                    append(myActivity.getString(StringRes.headerLowerRange)).append("\t").
                    append(myActivity.getString(StringRes.headerDamping)).append("\t").
                    append(myActivity.getString(StringRes.headerLoopCurrent)).append("\t").
                    append(myActivity.getString(StringRes.headerPercentRange)).append("\t").
                    append(myActivity.getString(StringRes.headerSensorUnit)).append("\t").
                    append(myActivity.getString(StringRes.headerSensorUpperLimit)).append("\t").
                    append(myActivity.getString(StringRes.headerSensorLowerLimit)).append("\t").
                    append(myActivity.getString(StringRes.headerMinSpan)).append("\t").
                    append(myActivity.getString(StringRes.headerSensorSerial)).append("\t").
                    append(myActivity.getString(StringRes.headerSoftwareRevision)).append("\t").
                    append(myActivity.getString(StringRes.headerHardwareRevision)).append("\t").
                    append(myActivity.getString(StringRes.headerUniversalRevision)).append("\t").
                    append(myActivity.getString(StringRes.headerCreateTime)).append("\t").
                    append(myActivity.getString(StringRes.headerUpdateTime)).append("\t").
                    append(("\r\n"));
            wfstream.append(title);

            // One formatter is built before the loop and serves both timestamp columns of every
            // row.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < s; i++) {
                StringBuffer line = new StringBuffer();
                // A row that throws is logged, and whatever part of it was built is still written,
                // ended with a line break, by the finally block. Later rows are still exported.
                try {
                    HartDeviceData data = datas.get(i);
                    // 加入对应列表字段
                    line.append(data.getTag()).append("\t");
                    line.append(data.getManufacturer()).append("\t");
                    line.append(data.getModel()).append("\t");
                    line.append(data.getDeviceType()).append("\t");
                    line.append(data.getPollAddress()).append("\t");
                    line.append(data.getDeviceId()).append("\t");
                    line.append(data.getDescriptor()).append("\t");
                    line.append(data.getMessage()).append("\t");
                    line.append(data.getModel()).append("\t");
                    line.append(data.getDate()).append("\t");
                    line.append(data.getAssemblyNumber()).append("\t");
                    // Any write-protect value above zero prints as true, and zero or a negative
                    // value prints as false.
                    line.append(data.getWriteProtect() > 0 ? "true" : "false")
                            .append("\t");
                    line.append(data.getPvUnit()).append("\t");
                    line.append(data.getTransferFunction()).append("\t");
                    line.append(data.getAlarmSelect()).append("\t");
                    line.append(data.getRangeUnit()).append("\t");
                    // %.3f rounds to three decimals in the default locale: 12.34567 becomes
                    // 12.346, or 12,346 on a locale that uses a decimal comma.
                    line.append(String.format("%.3f", data.getUpperRange())).append("\t");
                    line.append(String.format("%.3f", data.getLowerRange())).append("\t");
                    line.append(String.format("%.3f", data.getDamping())).append("\t");
                    // This cell carries its unit in the text itself, so 4.0 is written as 4.000mA.
                    line.append(String.format("%.3fmA", data.getLoopCurrent())).append("\t");
                    line.append(String.format("%.3f", data.getPercentRange())).append("\t");
                    line.append(data.getSensorUnit()).append("\t");
                    line.append(String.format("%.3f", data.getSensorUpperLimit())).append("\t");
                    line.append(String.format("%.3f", data.getSensorLowerLimit())).append("\t");
                    line.append(String.format("%.3f", data.getMinSpan())).append("\t");
                    line.append(data.getSensorSerial()).append("\t");
                    line.append(data.getSoftwareRevision()).append("\t");
                    line.append(data.getHardwareRevision()).append("\t");
                    line.append(data.getUniversalRevision()).append("\t");
                    // A null create or update time makes format throw, which sends this row to the
                    // catch below.
                    line.append(simpleDateFormat.format(data.getCreateTime())).append("\t");
                    line.append(simpleDateFormat.format(data.getUpdateTime()));
                    line.append(("\r\n"));
                } catch (Exception e) {
                    Log.e(TAG,e.toString());
                    line.append(("\r\n"));
                } finally {
                    // The append sits outside the row's catch. An IOException here skips the
                    // remaining rows and reaches the outer catch, which returns null.
                    wfstream.append(line.toString());
                }
            }
            // Pushes the buffered text out inside the try, so a write error at this point becomes
            // a null result instead of being swallowed by the silent close below.
            wfstream.flush();
        } catch (IOException e) {
            Log.e(TAG,e.toString());
            // Nothing usable was written, so there is no file to scan or preview.
            return null;
        } finally {
            if (wfstream != null) {
                try {
                    // Errors from close are discarded and never change the returned value.
                    wfstream.close();
                } catch (Throwable ex) {
                }
            }
        }
        // Reached only when every write succeeded, and gives exportCsv the full path it passes to
        // the media scanner.
        return file.getAbsolutePath();
    }
}
