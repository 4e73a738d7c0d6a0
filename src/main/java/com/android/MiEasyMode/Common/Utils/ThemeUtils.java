/*
 * Static helpers that fetch themed resources by name and apply them to views. Each goes through
 * the shared RemoteThemeManager for the package named by getThemePackageName. Most helpers catch
 * any exception, log it, and either return a fallback value or apply a caller-supplied default
 * resource, so a name missing from the theme package degrades instead of crashing. Overloads
 * taking an int id first read a string resource from the caller's context and use its text as the
 * name to look up. setTheme and getCustemTheme pick and apply the font-size style stored in
 * preferences.
 */
package com.android.MiEasyMode.Common.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.Theme.manager.RemoteThemeManager;
import com.android.MiEasyMode.Common.app.AppLog;

public class ThemeUtils {

	public static View findViewByIdName(Context ctx, View view, String idName) {
		View v = null;
		String themePackage = getThemePackageName(ctx);
		try {
		// Returns null both when the id name is unknown and when the manager cannot be created.
		v = RemoteThemeManager.getInstance(ctx, themePackage).findViewByIdName(view,
					idName);
		} catch (Exception e) {
					AppLog.e("ThemeUtils", "findViewByIdName exception idName="
							+ idName);
					e.printStackTrace();
		}
		return v;
	}

	public static int getAttrValue(Context context, int theme, String attrName) {
		String themePackage = getThemePackageName(context);
		// -1 is returned when the manager or the attribute lookup fails.
		int attrValue = -1;
		try {
		attrValue = RemoteThemeManager.getInstance(context, themePackage).getAttrValue(theme,
					attrName);
		} catch (Exception e) {
					AppLog.e("ThemeUtils", "getAttrValue exception attrName="
							+ attrName);
		}
		return attrValue;
	}

	public static int getColor(Context ctx, int colorNameId, int deafultColor) {
		// The id names a string whose text is the color name; an unknown id throws here, outside
		// any handler.
		String colorName = ctx.getString(colorNameId);
		return getColor(ctx, colorName, deafultColor);
	}

	public static int getColor(Context ctx, String colorName, int deafultColor) {
		String themePackage = getThemePackageName(ctx);
		int colorValue = 0;
		try {
					colorValue = RemoteThemeManager.getInstance(ctx, themePackage).getColor(
							colorName);
					// A themed value of 0 (fully transparent black) is treated as missing;
					// deafultColor is a color resource id, and -1 means no default, in which case
					// 0 is returned.
					if (colorValue == 0 && deafultColor != -1) {
						colorValue = ctx.getResources().getColor(deafultColor);
					}
        } catch (Exception e) {
            AppLog.e("ThemeUtils", "setTextColor exception drawname=" + colorName);
            // An unknown color name makes Resources throw, so this branch is the usual path for
            // names absent from the theme package.
            if (deafultColor != -1) {
                colorValue = ctx.getResources().getColor(deafultColor);
            }
        }
		return colorValue;
	}

	public static int getColorResId(Context ctx, String colorName) {
		String themePackage = getThemePackageName(ctx);
		// 0 means not found or failure.
		int colorResId = 0;
		try {
		colorResId = RemoteThemeManager.getInstance(ctx, themePackage).getResourceId(
					colorName, "color");
		} catch (Exception e) {
					AppLog.e("ThemeUtils", "getColorResId exception colorName="
							+ colorName);
		}
		return colorResId;
	}

    /**
     * Same mapping as ThemeManager.getCustemTheme: BIG, NORMAL (the default) and any other value
     * pick the large, normal and small styles; the result is 0 when the style is missing and -1
     * only if the lookup throws.
     */
    public static int getCustemTheme(Context context) {
        String[] FONT_SIZE_LIST = {"BIG", "NORMAL", "SMALL"};
        String currentTheme = context.getSharedPreferences(
                "PREFERENCE_DESKTOP_SETTINGS", android.content.Context.MODE_PRIVATE)
                .getString("Settings_Font", FONT_SIZE_LIST[1]);
        int theme = -1;
        Resources res = context.getResources();
        try {
        if (currentTheme.equals(FONT_SIZE_LIST[0])) {
            theme = res.getIdentifier("em_theme_large","style", "com.android.MiEasyMode");
        } else if (currentTheme.equals(FONT_SIZE_LIST[1])) {
            theme = res.getIdentifier("em_theme_normal","style", "com.android.MiEasyMode");
        } else {
            theme = res.getIdentifier("em_theme_small","style", "com.android.MiEasyMode");
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.d("ThemeUtils", "=== getMyTheme theme=" + theme);
        return theme;
    }

	public static float getDimension(Context context, String dimenName) {
		String themePackage = getThemePackageName(context);
		// 0 on failure, which callers cannot tell apart from a real zero dimension.
		float dimension = 0;
		try {
		dimension = RemoteThemeManager.getInstance(context, themePackage).getDimension(
					dimenName);
		} catch (Exception e) {
					AppLog.e("ThemeUtils", "getDimension exception dimenName="
							+ dimenName);
		}
		return dimension;
	}

	public static Drawable getDrawable(Context ctx, int drawabeId,
			int deafultDrawable) {
		String drawableName = ctx.getString(drawabeId);
		return getDrawable(ctx, drawableName, deafultDrawable);
	}

    public static Drawable getDrawable(Context ctx, String drawableName, int deafultDrawable) {
        // Unlike getColor, a failure with deafultDrawable -1 returns null rather than a default.
        Drawable drawable = null;
        String themePackage = getThemePackageName(ctx);
        try {
        drawable = RemoteThemeManager.getInstance(ctx, themePackage).getDrawable(drawableName);
        } catch (Exception e) {
            AppLog.e("ThemeUtils", "getDrawable exception drawableName=" + drawableName);
            if (deafultDrawable != -1) {
                drawable = ctx.getResources().getDrawable(deafultDrawable);
            }
        }
        return drawable;
    }

    public static int getResId(Context context, String stringName, String type) {
        String themePackage = getThemePackageName(context);
        int id = 0;
        try {
                id = RemoteThemeManager.getInstance(context, themePackage).getResourceId(stringName, type);
        } catch (Exception e) {
                AppLog.e("ThemeUtils", "setTextColor exception idName=" + stringName);
        }
        return id;
    }

    public static String getString(Context ctx, String strName) {
        String themePackage = getThemePackageName(ctx);
        // Null on any failure.
        String name = null;
        try {
                name = RemoteThemeManager.getInstance(ctx, themePackage).getString(strName);
        } catch (Exception e) {
                AppLog.e("ThemeUtils", "getString exception strName=" + strName);
        }
        return name;
    }

	public static int getStyleTheme(Context context, String style) {
		String themePackage = getThemePackageName(context);
		// -1 on failure, but 0 when the style name is simply unknown, since getIdentifier does not
		// throw.
		int theme = -1;
		try {
					theme = RemoteThemeManager.getInstance(context, themePackage)
							.getStyleId(style);
        } catch (Exception e) {
            AppLog.e("ThemeUtils", "getStyleTheme exception styleName=" + style);
        }
		return theme;
	}

	public static String getThemePackageName(Context context) {
		// Ignores the context and always names the same package, so every helper shares one
		// RemoteThemeManager instance.
		return "com.android.MiEasyMode";
	}

    public static View inflateView(Context ctx, String layoutName, ViewGroup group) {
        String themePackage = getThemePackageName(ctx);
        View v = null;
        try {
                // Inflates with no parent, so the returned view is detached and the caller must
                // add it to a layout.
                v = RemoteThemeManager.getInstance(ctx, themePackage).inflateView(layoutName, null);
        } catch (Exception e) {
                AppLog.e("ThemeUtils", "inflateView exception layoutName=" + layoutName);
                e.printStackTrace();
        }
        return v;
    }

    /**
     * On failure, nameId itself is passed to setBackgroundResource when it is a drawable id; a
     * string id whose drawable is missing, like a null themed drawable, leaves the background
     * unchanged.
     */
    public static void setBackgroundDrawable(View v, int nameId) {
        String drawableName = null ; 
        Context ctx = v.getContext();
        String themePackage = getThemePackageName(ctx);
        try {
		drawableName = ctx.getString(nameId);
                Drawable drawable = RemoteThemeManager.getInstance(ctx, themePackage).getDrawable(drawableName);
                if (drawable != null) {
                    v.setBackgroundDrawable(drawable);
                }
        } catch (Exception e) {
                    AppLog.e("ThemeUtils", "setBackgroundDrawable exception drawname="
                            + drawableName);
                    if ("drawable".equals(ctx.getResources().getResourceTypeName(nameId)))
                        v.setBackgroundResource(nameId);
        }
    }

    public static void setBackgroundDrawable(View v, int nameId, int deafultDrawable) {
        String drawableName = null ;
        Context ctx = v.getContext();
        String themePackage = getThemePackageName(ctx);
        try {
	        drawableName = ctx.getString(nameId);
	        // A null drawable leaves the background as it is; only an exception applies
	        // deafultDrawable, which must then be a valid drawable id.
	        Drawable drawable = RemoteThemeManager.getInstance(ctx, themePackage).getDrawable(drawableName);
	        if (drawable != null) {
	           v.setBackgroundDrawable(drawable);
	        }
        } catch (Exception e) {
	        AppLog.e("ThemeUtils", "setBackgroundDrawable exception drawableName=" + drawableName);
	        v.setBackgroundResource(deafultDrawable);
        }
    }

	public static void setDrawableTop(TextView v, int nameId, int deafultDrawable) {
		Context ctx = v.getContext();
		// Read outside the try, so an unknown nameId throws to the caller instead of reaching the
		// default.
		String drawableName = ctx.getString(nameId);
		String themePackage = getThemePackageName(ctx);
		try {
					Drawable drawable = RemoteThemeManager.getInstance(ctx, themePackage)
							.getDrawable(drawableName);
					if (drawable != null) {
						// Only the top slot gets a drawable; the left, right and bottom slots are
						// replaced with null.
						v.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
					}
		} catch (Exception e) {
					AppLog.e("ThemeUtils", "setBackgroundDrawable exception drawname="
							+ drawableName);
					// The default is applied the same way and also replaces all four slots.
					v.setCompoundDrawablesWithIntrinsicBounds(null, ctx
							.getResources().getDrawable(deafultDrawable), null,
								null);
		}
	}

    public static void setImageDrawable(ImageView v, int nameId, int deafultDrawable) {
        Context ctx = v.getContext();
        String themePackage = getThemePackageName(ctx);
        String drawableName = ctx.getString(nameId);
        try {
        Drawable drawable = RemoteThemeManager.getInstance(ctx, themePackage).getDrawable(drawableName);
            if (drawable != null) {
                v.setImageDrawable(drawable);
            }
        } catch (Exception e) {
            AppLog.e("ThemeUtils", "setImageDrawable exception drawname=" + drawableName);
            // A null themed drawable leaves the image unchanged; only an exception applies the
            // default resource.
            v.setImageResource(deafultDrawable);
        }
    }

    public static void setTextColor(TextView v, int colorNameId, int deafultColor) {
         Context ctx = v.getContext();
         String colorName = ctx.getString(colorNameId);
         setTextColor(v, colorName, deafultColor);
    }

    public static void setTextColor(TextView v, String colorName, int deafultColor) {
        Context ctx = v.getContext();
        String themePackage = getThemePackageName(ctx);
        try {
                    int colorValue = RemoteThemeManager.getInstance(ctx, themePackage).getColor(
                                    colorName);
                    // A color of 0 keeps the current text color; only an exception applies
                    // deafultColor, which must be a color resource id.
                    if (colorValue != 0) {
                        v.setTextColor(colorValue);
                    }
        } catch (Exception e) {
                    AppLog.e("ThemeUtils", "setTextColor exception colorName=" + colorName);
                    v.setTextColor(ctx.getResources().getColor(deafultColor));
        }
    }

	public static void setTheme(Context context) {
		String themePackage = getThemePackageName(context);
		try {
                // Applies the stored font-size style to both the theme package context and the
                // caller's context; Android applies a context theme only to views inflated
                // afterwards, so this should run before inflation.
                RemoteThemeManager.getInstance(context, themePackage).setTheme(context,ThemeUtils.getCustemTheme(context));
        } catch (Exception e) {
            AppLog.e("ThemeUtils", "FUN[setTheme]   exception =" + e.getMessage());
        }
	}
}
