/*
 * Gives the message list clickable text and wraps reflective calls into platform and helper
 * classes. setTextSpan sets a TextView's text and hands it to setClickableTextView, which splits
 * the text into link spans and click spans for the given MessageListItem. LoadMethod, getArgsClass
 * and getObjInstance form the reflection layer that dataUsageStatUpdater and userAcceptedImeText
 * use to call classes named only by string. The remaining helpers read fields or fetch the package
 * manager service by reflection, and they log failures instead of throwing them.
 */
package com.android.MiEasyMode.ESMS;

import android.content.Context;
import android.content.pm.IPackageManager;
import android.graphics.Color;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.ESMS.ui.MessageListItem;
import com.android.MiEasyMode.ESMS.util.ESMSURLSpan;
import com.android.MiEasyMode.ESMS.util.ListItemClickSpan;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Common Services for messaging functionality
 */
public class EsmsInterface {

    public static final String TAG = "ESMS/EsmsInterface";

    // Helper classes loaded by reflection
    public static final String DATA_USAGE_STATUPDATER = "com.android.common.contacts.DataUsageStatUpdater";
    /**
     * Both class names are resolved only at run time, so a missing class is logged by the wrappers
     * below and is never thrown to the caller.
     */
    public static final String USER_HAPPINESS_SIGNALS = "com.android.common.userhappiness.UserHappinessSignals";

    /**
     * make Text Span
     */
    public static void setTextSpan(Context context, TextView tv, CharSequence text, MessageListItem item) {
        AppLog.d(TAG, "setTextSpan enter");
        tv.setText(text);
        setClickableTextView(context, tv, item);
    }

    /**
     * Reads back the TextView's text and turns each URL span into an ESMSURLSpan. Every stretch
     * before, between or after the links gets a ListItemClickSpan. For example, with length 20 and
     * one link at 5..12, the result is a click span at 0..5, the link at 5..12 and a click span at
     * 12..20.
     */
    public static void setClickableTextView(Context context, TextView tv, MessageListItem item) {
        CharSequence text = tv.getText();
        int end = text.length();
        int last_span_index = 0;
        // Building from the original text copies its spans, so the URLSpans found below can be
        // removed from this copy.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Plain text has no URL spans, so it skips the loop and gets one click span over its whole
        // length, or none when it is empty.
        if (text instanceof Spannable) {
            Spannable spnTxt = (Spannable) text;
            URLSpan urlSpans[] = spnTxt.getSpans(0, end, URLSpan.class);
            for (URLSpan span : urlSpans) {
                int start = spnTxt.getSpanStart(span);
                int next_span_index = spnTxt.getSpanEnd(span);

                if (last_span_index < start) {
                    ListItemClickSpan clickSpan = new ListItemClickSpan(context, text.subSequence(last_span_index, start).toString(), item);
                    // Exclusive at both edges, so the span does not grow when text is inserted
                    // there.
                    ssb.setSpan(clickSpan, last_span_index, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Moves the cursor to the link's end, capped at the text length, so the next gap
                // starts there.
                if (next_span_index < end)
                    last_span_index = next_span_index;
                else
                    last_span_index = end;
                // Drops the original URLSpan from the copy so that only the ESMSURLSpan covers the
                // link range.
                ssb.removeSpan(span);
                ssb.setSpan(new ESMSURLSpan(context, span.getURL(),item), start, next_span_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        // Covers the tail after the last link. Empty text has end 0, so it gets no span.
        if (last_span_index < end) {

            ListItemClickSpan clickSpan = new ListItemClickSpan(context, text.subSequence(last_span_index, end).toString(), item);
            ssb.setSpan(clickSpan, last_span_index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(ssb);
        // A transparent highlight keeps a pressed span from being tinted.
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setFocusable(true);
        // LinkMovementMethod passes touches on clickable spans to their click handlers, so without
        // it the spans would not react.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * If receiver is set, the method is looked up on its runtime class and invoked on it. If
     * receiver is null, className is loaded and the method is invoked with a null receiver, so it
     * must be static. Only public methods with parameter types exactly matching paramTypes are
     * found.
     */
    public static Object LoadMethod(String className, Object receiver, String method, Object[] args, Class[] paramTypes) throws Exception {
        java.lang.Object obj = null;
        java.lang.Class cls = null;
        try {
            if (receiver != null) {
                cls = receiver.getClass();
            } else {
                cls = java.lang.Class.forName(className);
            }
            java.lang.reflect.Method _method = null;
            // When args is null, paramTypes is ignored and a no-argument method is called.
            if (args != null) {
                _method = cls.getMethod(method, paramTypes);
                obj = _method.invoke(receiver, args);
            } else {
                _method = cls.getMethod(method);
                obj = _method.invoke(receiver);
            }
            return obj;
        } catch (java.lang.reflect.InvocationTargetException ite) {
            AppLog.e(TAG, ite.getTargetException().toString());
            throw ite;
        } catch (java.lang.Exception e) {
            System.err.println(e);
            throw e;
        }
    }

    /**
     * Uses each argument's runtime class, so boxed and subclass types come out. Because getMethod
     * needs an exact match, an Integer argument cannot find an int or Object parameter. A null
     * element throws a NullPointerException, and a null array gives an empty one.
     */
    public static Class[] getArgsClass(Object[] args) {
        if (args == null)
            return new Class[0];
        Class[] paramTypes = new Class[args.length];
        for (int i = 0; i < args.length; ++i) {
            paramTypes[i] = args[i].getClass();
            AppLog.d(TAG, "paramTypes[" + i + "]=" + paramTypes[i].toString());
        }
        return paramTypes;
    }

    /**
     * Needs a constructor taking exactly one Context, declared on the named class. Any failure,
     * such as a missing class or constructor, is logged and returns null.
     */
    public static Object getObjInstance(Context context, String instanceName) {
        Object objInstance = null;
        try {
            Class instanceClass = Class.forName(instanceName);
            //get the constructor taking a Context
            Constructor constructor = instanceClass.getDeclaredConstructor(Class.forName("android.content.Context"));
            //execute
            objInstance = constructor.newInstance(context);
        } catch (Exception e) {
            //Method not available
            LogTag.error(TAG, "LoadMethod:userAcceptedImeText error:" + e);
            e.printStackTrace();
        }

        return objInstance;
    }

    /****************************************************************************
     *
     * DataUsageStatUpdater interface
     *
     ****************************************************************************/

    /**
     * Passes the destination addresses to DataUsageStatUpdater.
     */
    public static void dataUsageStatUpdater(Context context, ArrayList<String> destAddressList) {
        // The parameter type is given as ArrayList, matching the declared signature, rather than
        // derived with getArgsClass.
        Object[] variables = new Object[]{destAddressList};
        Class[] paramTypes = {ArrayList.class};
        try {
            EsmsInterface.LoadMethod(null, getObjInstance(context, DATA_USAGE_STATUPDATER), "userAcceptedImeText", variables, paramTypes);
        } catch (Exception e) {
            LogTag.error(TAG, "LoadMethod:userAcceptedImeText error:" + e);
            e.printStackTrace();
        }
    }


    /****************************************************************************
     *
     * UserHappinessSignals interface
     *
     ****************************************************************************/

    /**
     * Signals UserHappinessSignals that IME text has been accepted.
     */
    public static void userAcceptedImeText(Context context) {
        Object[] variables = new Object[]{context};
        Class[] paramTypes = {Context.class};
        try {
            // A null receiver makes LoadMethod load the class by name and call the method
            // statically with the Context.
            EsmsInterface.LoadMethod(USER_HAPPINESS_SIGNALS, null, "userAcceptedImeText", variables, paramTypes);
        } catch (Exception e) {
            LogTag.error(TAG, "LoadMethod:userAcceptedImeText error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Reaches the ServiceManager class by reflection and wraps its "package" binder in the
     * IPackageManager stub. It returns null if any step fails.
     */
    public static android.content.pm.IPackageManager get_IPackageManager() {
        android.content.pm.IPackageManager packageManager = null;
        try {
            Class cServiceManager = Class.forName("android.os.ServiceManager");
            Method service = cServiceManager.getMethod("getService", String.class);
            IBinder oRemoteService = (IBinder) service.invoke(null, "package");
            packageManager = android.content.pm.IPackageManager.Stub.asInterface(oRemoteService);
        } catch (Exception e) {
            AppLog.i("PreferredActivities", "get_IPackageManager: " + e);
        }
        return packageManager;
    }

    public static Object get_class_var(String name, String field_name) {
        java.lang.Object obj;
        java.lang.Class cls;

        try {
            cls = java.lang.Class.forName(name);
            Field field = cls.getDeclaredField(field_name);
            field.setAccessible(true);
            // For a static field the object passed to get is ignored, so passing the Class works.
            obj = field.get(cls);
            return obj;
        } catch (Exception e) {
            AppLog.e(TAG, "get_class_var  error:" + e);
            e.printStackTrace();

        }
        // On any failure the boxed Integer 0 is returned instead of the field value, so a caller
        // cannot tell a failure from a field holding 0.
        return 0;
    }

    public static Object get_instance_var(Object base, String field_name) {
        java.lang.Object obj;

        try {
            // getDeclaredField searches only the exact runtime class, so a field inherited from a
            // superclass is not found, and the method returns 0.
            Field field = base.getClass().getDeclaredField(field_name);
            field.setAccessible(true);
            obj = field.get(base);
            return obj;
        } catch (Exception e) {
            AppLog.e(TAG, "get_instance_var  error:" + e);
            e.printStackTrace();
        }
        return 0;
    }

}
