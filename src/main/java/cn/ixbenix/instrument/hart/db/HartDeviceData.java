/*
 * Carries one snapshot between MainMenuActivity.buildRecord, HartDeviceDao and the screens that
 * read it back. Gson turns every non-transient field into the JSON of the data column, which
 * countDuplicates also compares. Adding, renaming or removing a field therefore changes the JSON
 * of new records, and leaves that value at null, 0 or 0.0 when older JSON is read. Setters only
 * store, while several getters read one field under different names and a few format or shift the
 * stored value.
 */
package cn.ixbenix.instrument.hart.db;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A saved snapshot of one instrument. Each field holds the HartDevice value its setter is given
 * by MainMenuActivity.buildRecord; the getters of the detail screen and of the export read the
 * field that holds the value they name.
 */
public class HartDeviceData {
	/**
	 * Transient, so Gson neither writes it into the JSON nor reads it back. HartDeviceDao.query
	 * fills it from the id column after parsing.
	 */
	transient int id;
	/**
	 * Also transient and filled by query from create_time and update_time; both stay null on an
	 * object not read through HartDeviceDao.
	 */
	transient Date createTime, updateTime;
	private String deviceName, tag, errorMessage, summary, extraInfo, statusText, state, comment;
	private String pvDescription, svDescription, svStatusText, pvStatusText, frame, sensorKind;
	private String manufacturer, model, deviceType, sensorSerial;
	private int qvStatus, deviceVariant, qvUnit, configCode, pollAddress, tvCode, pollingAddress;
	private float pv, sv, tv, qv, loopCurrent, upperLimit, pvMin, tvMin;
	private float upperRange, lowerRange, damping, percentRange, sensorLowerLimit, minSpan;

	/**
	 * Every setter stores its argument unchanged and checks neither null nor range.
	 */
	public void setDeviceName(String v) { deviceName = v; }
	public void setTag(String v) { tag = v; }
	public void setErrorMessage(String v) { errorMessage = v; }
	public void setQvStatus(int v) { qvStatus = v; }
	public void setDeviceVariant(int v) { deviceVariant = v; }
	public void setQvUnit(int v) { qvUnit = v; }
	public void setConfigCode(int v) { configCode = v; }
	public void setPollAddress(int v) { pollAddress = v; }
	public void setSummary(String v) { summary = v; }
	public void setExtraInfo(String v) { extraInfo = v; }
	public void setTvCode(int v) { tvCode = v; }
	public void setStatusText(String v) { statusText = v; }
	public void setState(String v) { state = v; }
	public void setComment(String v) { comment = v; }
	public void setPvDescription(String v) { pvDescription = v; }
	public void setSv(float v) { sv = v; }
	public void setPv(float v) { pv = v; }
	public void setTv(float v) { tv = v; }
	public void setSvDescription(String v) { svDescription = v; }
	public void setQv(float v) { qv = v; }
	public void setLoopCurrent(float v) { loopCurrent = v; }
	public void setUpperLimit(float v) { upperLimit = v; }
	public void setSvStatusText(String v) { svStatusText = v; }
	public void setPvStatusText(String v) { pvStatusText = v; }
	public void setFrame(String v) { frame = v; }
	public void setSensorKind(String v) { sensorKind = v; }
	public void setPvMin(float v) { pvMin = v; }
	public void setTvMin(float v) { tvMin = v; }
	public void setManufacturer(String v) { manufacturer = v; }
	public void setModel(String v) { model = v; }
	public void setDeviceType(String v) { deviceType = v; }
	public void setPollingAddress(int v) { pollingAddress = v; }
	public void setUpperRange(float v) { upperRange = v; }
	public void setLowerRange(float v) { lowerRange = v; }
	public void setDamping(float v) { damping = v; }
	public void setPercentRange(float v) { percentRange = v; }
	public void setSensorLowerLimit(float v) { sensorLowerLimit = v; }
	public void setMinSpan(float v) { minSpan = v; }
	public void setSensorSerial(String v) { sensorSerial = v; }

	public String getDevice() { return deviceName; }
	/** The HART tag (command 13). */
	public String getTag() { return errorMessage; }
	/** The device ID (command 0). */
	public String getDeviceId() { return tag; }
	/**
	 * Reads the same field as getDeviceId, so both always return the same text.
	 */
	public String getPvName() { return tag; }
	public String getManufacturer() { return manufacturer; }
	public String getModel() { return model; }
	public String getDeviceType() { return deviceType; }
	/**
	 * Reads pollingAddress, the field setPollingAddress fills; pollAddress is read only by the
	 * shifted getters below.
	 */
	public int getPollAddress() { return pollingAddress; }
	public String getDescriptor() { return extraInfo; }
	public String getMessage() { return statusText; }
	/**
	 * Reads the same field as getMessage.
	 */
	public String getStatusContent() { return statusText; }
	public String getAssemblyNumber() { return state; }
	/**
	 * Reads the same field as getAssemblyNumber.
	 */
	public String getJournalContent() { return state; }
	public int getWriteProtect() { return tvCode; }
	/**
	 * Reads the same field as getWriteProtect.
	 */
	public int getStatus() { return tvCode; }
	public String getFrame() { return frame; }
	public String getPvUnit() { return svDescription; }
	public String getRangeUnit() { return svDescription; }
	public String getSensorUnit() { return pvDescription; }
	public String getTransferFunction() { return svStatusText; }
	public String getFactor() { return svStatusText; }
	public String getAlarmSelect() { return pvStatusText; }
	public String getPvDisplay() { return pvStatusText; }
	public String getSensorType() { return sensorKind; }
	public float getUpperRange() { return upperRange; }
	public float getPvUpper() { return upperRange; }
	public float getLowerRange() { return lowerRange; }
	public float getPvLower() { return lowerRange; }
	public float getDamping() { return damping; }
	public float getPvDamp() { return damping; }
	public float getPv() { return pv; }
	public float getSv() { return sv; }
	public float getTv() { return tv; }
	/**
	 * Formats with three decimals in the default locale. For example, 12.3456 becomes "12.346",
	 * and in a locale with a decimal comma it becomes "12,346".
	 */
	public String getQv() { return String.format("%.3f", qv); }
	public float getLoopCurrent() { return loopCurrent; }
	/**
	 * Same three-decimal formatting applied to loopCurrent; 4.0 becomes "4.000".
	 */
	public String getCurrentOut() { return String.format("%.3f", loopCurrent); }
	public float getPercentRange() { return percentRange; }
	/**
	 * Formats the percentRange field with the same three decimals.
	 */
	public String getTemperature() { return String.format("%.3f", percentRange); }
	public float getSensorUpperLimit() { return upperLimit; }
	public float getQvUpper() { return upperLimit; }
	public float getSensorLowerLimit() { return sensorLowerLimit; }
	public float getMinSpan() { return minSpan; }
	public String getSensorSerial() { return sensorSerial; }
	public int getUniversalRevision() { return qvStatus; }
	public int getFaultFlag() { return qvStatus; }
	public int getFaultCode() { return deviceVariant; }
	public int getStatusFlag() { return qvUnit; }
	public int getSoftwareRevision() { return configCode; }
	public int getStatusCode() { return configCode; }
	/** Command 0 byte 7 holds the hardware revision in its upper five bits. */
	public int getHardwareRevision() { return pollAddress >> 3; }
	/**
	 * The same shift of the same field as getHardwareRevision.
	 */
	public int getSensorFlag() { return pollAddress >> 3; }
	/**
	 * null unless the record was read through HartDeviceDao.
	 */
	public Date getCreateTime() { return createTime; }
	public Date getUpdateTime() { return updateTime; }

	/** The device's date (command 13). */
	public Date getDate() {
		// The default SimpleDateFormat is lenient and reads only a leading yyyy-MM-dd. A day past
		// the month's end rolls into the next month, and text after the date is ignored.
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(summary);
		} catch (ParseException e) {
			// Text with no parsable date at its start gives the epoch, Date(0), rather than null.
			return new Date(0);
		}
	}
}
