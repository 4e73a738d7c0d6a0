/*
 * Reads the default city's weather from the hf.weather content provider, and asks for a refresh by
 * broadcast. Both readers take the first row matching isDefault=1, and return -999 when no cursor
 * or row comes back.
 */
package com.android.MiEasyMode.ELauncher;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public class WeatherHelper{
	
	public static int getDeafaultCityID(Context context){
		int cityId = -999;
		Uri uri = Uri.parse("content://hf.weather/weather");
		
		Cursor c = context.getContentResolver().query(uri, new String[] { "cityId" },
                "isDefault=1", null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			cityId = c.getInt(0);
			c.close();
		} else {
			if (c != null)
				c.close();
		}
		
		return cityId;
	}
	
	/**
	 * Result holds the weather code, maximum and minimum temperature at indexes 0, 1 and 2.
	 */
	public static int[] getTempAndWeather(Context context){
		Uri uri = Uri.parse("content://hf.weather/weather");
		int[] ret = new int[3];
		
		Cursor c = context.getContentResolver().query(uri,
				new String[] { "skWeather","tMax","tMin" }, "isDefault=1", null, null);
		if(c != null && c.getCount() > 0){
			c.moveToFirst();
			ret[0] = c.getInt(0);
			ret[1] = c.getInt(1);
			ret[2] = c.getInt(2);
			c.close();
		}else{
			ret[0] = -999;
			ret[1] = -999;
			ret[2] = -999;
		}
		if(c != null)
			c.close();
		// weather codes above 36 are treated as invalid data
		if(ret[0] > 36){
			// All three values are reset together, so callers see one invalid marker rather than a
			// mix.
			ret[0] = -999;
			ret[1] = -999;
			ret[2] = -999;
		}
		return ret;
	}
	
	public static void refreshDefaultCity(Context context){
		// Returns nothing, so callers must query again to see updated values.
		Intent broadCast = new Intent("com.hf.QUERY_ALL_WEATHER");
		context.sendBroadcast(broadCast);
	}
	
}
