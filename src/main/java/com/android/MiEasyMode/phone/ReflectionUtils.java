/*
 * Reads fields, writes fields and calls methods by name, including private ones, by switching off
 * access checks with setAccessible. Each helper catches the reflection exceptions it declares,
 * logs them under TAG while DBG is set, and falls back to null instead of throwing. Because of
 * this, a caller cannot tell a failed lookup from a member whose value or result really is null.
 * Field lookups use getDeclaredField and see only fields declared directly on the given class.
 * invokeMethod tries declared methods first and then public ones, which include inherited methods.
 */
package com.android.MiEasyMode.phone;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
    /**
     * While true, every reflective access is logged at error level, whether it succeeds or fails.
     */
    private static final boolean DBG = true;
    private static final String TAG = "ReflectionUtils";

    /**
     * get member field
     *
     * @param c
     *            the class be reflected
     * @param obj
     *            NULL if a static field; otherwise, an instance of object
     * @param fieldName
     *            the reflected field"s name
     * @return the value of the field
     */
    public static Object getField(Class c, Object obj, String fieldName) {
        Object value = null;
        try {
            // getDeclaredField finds fields of any access level declared on c itself but not
            // inherited ones. A field declared on a superclass therefore raises
            // NoSuchFieldException, and the result is null.
            Field filed = c.getDeclaredField(fieldName);
            filed.setAccessible(true);
            // For a static field obj is ignored. For an instance field obj must be an instance of
            // c, otherwise the IllegalArgumentException is caught below.
            value = filed.get(obj);
            if (DBG) {
                Log.e(TAG, "fieldName = " + fieldName + "   filed = " + value);
            }
        } catch (NoSuchFieldException e) {
            if (DBG) {
                Log.e(TAG, "getField() reflectException e5 = " + e);
            }
            e.printStackTrace();
            value = null;
        } catch (IllegalArgumentException e) {
            if (DBG) {
                Log.e(TAG, "getField() reflectException e6 = " + e);
            }
            e.printStackTrace();
            value = null;
        } catch (IllegalAccessException e) {
            if (DBG) {
                Log.e(TAG, "getField() reflectException e7 = " + e);
            }
            e.printStackTrace();
            value = null;
        }

        // Null both when the lookup failed and when the field really holds null.
        return value;

    }

    /**
     * set field
     *
     * @param c
     *            the class be reflected
     * @param fieldName
     *            the reflected field"s name
     */
    static public Object setField(Class c, Object obj, String fieldName,
            Object value) {
        try {
            Field filed = c.getDeclaredField(fieldName);
            filed.setAccessible(true);
            if (DBG) {
                // The old value is read before the write, so the log shows the value before and
                // after the change.
                Log.e(TAG, "fieldName = " + fieldName + "   old filed = "
                        + filed.get(obj));
            }
            filed.set(obj, value);
            if (DBG) {
                Log.e(TAG, "fieldName = " + fieldName + "   new filed = "
                        + filed.get(obj));
            }
        } catch (NoSuchFieldException e) {
            if (DBG) {
                Log.e(TAG, "setField() reflectException e5 = " + e);
            }
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            if (DBG) {
                Log.e(TAG, "setField() reflectException e6 = " + e);
            }
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            if (DBG) {
                Log.e(TAG, "setField() reflectException e7 = " + e);
            }
            e.printStackTrace();
        }

        // Returns null whether or not the write succeeded, so callers get no success signal.
        return null;
    }

    /**
     * invoke the special method
     *
     * @param c
     *            the class be reflected
     * @param obj
     *            NULL if a static field; otherwise, an instance of object
     * @param methodName
     *            the reflected method"s name
     * @param parameterTypes
     *            an array of reflected method parameter type
     * @param args
     *            arguments of the reflected method
     */
    public static Object invokeMethod(Class c, Object obj, String methodName,
            Class[] parameterTypes, Object... args) {
        Object result = null;
        Method method = null;
        try {
            // Matches the exact parameter types among methods declared on c itself, at any access
            // level.
            method = c.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            if (DBG) {
                Log.e(TAG, "invokeMethod() method = " + method);
            }
        } catch (NoSuchMethodException e) {
            if (DBG) {
                Log.e(TAG, "invokeMethod() getDeclaredMethod() NoSuchMethodException e1 = "
                        + e);
            }
            e.printStackTrace();
            try {
                // Fallback: getMethod searches public methods, including those inherited from
                // superclasses and interfaces.
                method = c.getMethod(methodName, parameterTypes);
                method.setAccessible(true);

            } catch (NoSuchMethodException e2) {
                if (DBG) {
                    Log.e(TAG, "invokeMethod() getMethod() NoSuchMethodException e2 = "
                            + e2);
                }
            }
        }
        // method stays null when both lookups fail, and the result then stays null.
        if (method != null) {
            try {
                // args must match parameterTypes, and obj is ignored for static methods.
                // Exceptions thrown by the target method arrive wrapped in
                // InvocationTargetException, and that branch only logs them without printing a
                // stack trace.
                result = method.invoke(obj, args);
                if (DBG) {
                    Log.e(TAG, "invoke OK Object = " + result);
                }
            } catch (IllegalArgumentException e) {
                if (DBG) {
                    Log.e(TAG, "invokeMethod() reflectException e3 = " + e);
                }
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                if (DBG) {
                    Log.e(TAG, "invokeMethod() reflectException e4 = " + e);
                }
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                if (DBG) {
                    Log.e(TAG, "invokeMethod() reflectException e5 = " + e);
                    Log.e(TAG,
                            "invokeMethod() reflectException TargetException = "
                            + e.getTargetException());
                }
            }
        }

        // Null when the lookup or the invocation failed, and also when the method returns void or
        // null.
        return result;
    }


}
