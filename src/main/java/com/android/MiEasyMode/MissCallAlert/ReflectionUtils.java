package com.android.MiEasyMode.MissCallAlert;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.MiEasyMode.Common.app.AppLog;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers that log reflection failures and return null instead of throwing the checked exceptions.
 */
public class ReflectionUtils {
    private static final String TAG = "ReflectionUtils";
    private static final boolean DBG = true;

    /**
     * Format date string and return
     *
     * @param context   Context
     * @param when      Time stamp
     * @return          Formated date string
     */
    public static String formatTimeStampString(Context context, long when) {
        return formatTimeStampString(context, when, false);
    }

    /**
     * Format date string and return
     *
     * @param context       Context
     * @param when          Time stamp
     * @param fullFormat    True if we need to use full format to format the date
     * @return              Formated date string
     */
    public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        // Picks the format by comparing calendar year and day of year in the local time zone. A
        // call from earlier today shows the time only, one from yesterday the date only, and one
        // from last year the date and year.
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        int format_flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT |
                DateUtils.FORMAT_ABBREV_ALL |
                DateUtils.FORMAT_CAP_AMPM;

        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            format_flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show only the date.
            format_flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            // Otherwise, if the message is from today, show the time.
            format_flags |= DateUtils.FORMAT_SHOW_TIME;
        }

        // fullFormat adds both date and time on top of whichever flags were picked above.
        if (fullFormat) {
            format_flags |= (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }
        return DateUtils.formatDateTime(context, when, format_flags);
    }

    /**
     * Get filed object, which belong to the class, through reflection mechanism
     *
     * @param clz       Related class
     * @param obj       Object that the field is read from
     * @param fieldName Filed name
     * @return          Filed object
     */
    public static Object getField(Class clz, Object obj, String fieldName) {
        // Returns null both on failure and when the field holds null; callers cannot tell these
        // apart.
        Object filed = null;
        Field fieldObject = null;
        try {
            // getDeclaredField finds only fields declared on clz itself, not inherited ones.
            fieldObject = clz.getDeclaredField(fieldName);

            AccessibleObject.setAccessible(new Field[] {
                fieldObject
            }, true);
            // obj is ignored for a static field.
            filed = fieldObject.get(obj);
            AppLog.e(TAG, "fieldName = " + fieldName + "   filed = " + filed);
        } catch (NoSuchFieldException e5) {
            AppLog.e(TAG, "reflectException e5 = " + e5);
            e5.printStackTrace();
        } catch (IllegalArgumentException e6) {
            AppLog.e(TAG, "reflectException e6 = " + e6);
            e6.printStackTrace();
        } catch (IllegalAccessException e7) {
            AppLog.e(TAG, "reflectException e7 = " + e7);
            e7.printStackTrace();
        }

        return filed;
    }

    /**
     * Call specified method through reflect mechanism
     *
     * @param clz               Related class
     * @param obj               Object on which the method is invoked
     * @param methodName        Method that we want to invoke
     * @param parameterTypes    Parameter types of the method
     * @param parameters        Arguments passed to the method
     * @return Object       Return the object retrieved from the invoking
     */
    public static Object invokeMethod(Class clz, Object obj, String methodName,
            Class[] parameterTypes, Object... parameters) {

        // Returns null when the method is not found, when the call fails, or when the method
        // returns void.
        Method method = null;
        Object result = null;

        try {
            // getDeclaredMethod needs the exact parameter types, and looks only at methods
            // declared on clz. A null parameterTypes means no parameters.
            method = clz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            AppLog.e(TAG, "method = " + method);

        } catch (NoSuchMethodException e) {
            AppLog.e(TAG, "reflectException NoSuchMethodException e = " + e);
            e.printStackTrace();
        }

        if (null != method) {
            try {
                // The varargs array is passed as the arguments. A null array is accepted for a
                // method with no parameters.
                result = method.invoke(obj, parameters);

                AppLog.e(TAG, "invoke OK Object = " + result);
            } catch (IllegalArgumentException e1) {
                AppLog.e(TAG, "reflectException e1 = " + e1);
                e1.printStackTrace();
            } catch (IllegalAccessException e2) {
                AppLog.e(TAG, "reflectException e2 = " + e2);
                e2.printStackTrace();
            } catch (InvocationTargetException e3) {
                AppLog.e(TAG, "reflectException e3 = " + e3);
                // The exception thrown inside the called method is the target exception.
                AppLog.e(TAG, "reflectException TargetException = " + e3.getTargetException());
            }
        }
        return result;
    }
}
