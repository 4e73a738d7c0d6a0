/*
 * Builds an exception record from the base payload's app id plus the record type, device and
 * version fields, and the exception's type and info under record.exception.
 */
package com.talletia.statistics.sdk.offline;

import com.talletia.statistics.sdk.Log;
import com.talletia.statistics.sdk.comm.ConstantDefine;

import org.json.JSONException;

public class ExceptionPayload extends Payload {
	public ExceptionPayload(String exceptionType, String exceptionInfo) {
		super();
		try {
			setString(ConstantDefine.RecordType.EXCEPTION.getTypeValue(), "type");
			setDeviceInfo();
			setVersionInfo();
			setString(exceptionType, "record", "exception", "type");
			setString(exceptionInfo, "record", "exception", "info");

		} catch (JSONException e) {
			Log.e(e.getMessage());
		}
	}
}
