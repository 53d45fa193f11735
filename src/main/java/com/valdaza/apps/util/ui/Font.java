/*
 * Loads Typeface objects from the app's assets under fonts/ and applies them to views. If the
 * asset cannot be loaded, it tries a file of the same name in the system font directory, and
 * otherwise keeps the default typeface. The three Roboto getters keep their first result in static
 * fields and return it on later calls, ignoring the AssetManager passed then. Every setTypeface
 * overload ends in the Typeface-and-views variant, after resolving a font name through getFont or
 * looking up views by resource id under a root.
 */
package com.valdaza.apps.util.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

public class Font {

    public static final String FONT_ASSETS_DIRECTORY = "fonts/";
    public static final String ROBOTO_LIGHT = "Roboto-Light.ttf";
    public static final String ROBOTO_REGULAR = "Roboto-Regular.ttf";
    public static final String ROBOTO_THIN = "Roboto-Thin.ttf";
    private static Typeface sRobotoLight;
    private static Typeface sRobotoRegular;
    private static Typeface sRobotoThin;

    /**
     * The name is appended to the fonts/ prefix, so "Roboto-Light.ttf" is read from
     * "fonts/Roboto-Light.ttf". Any exception from createFromAsset, such as a missing asset, hands
     * the bare name to getSystemFont instead.
     */
    public static Typeface getFont(AssetManager assets, String font) {
        Typeface typeface = Typeface.DEFAULT;
        try {
            typeface = Typeface.createFromAsset(assets, FONT_ASSETS_DIRECTORY + font);
        } catch (Exception e2) {
            typeface = getSystemFont(font);
        }
        return typeface;
    }

    /**
     * Lazily fills sRobotoLight on the first call; the regular and thin getters below follow the
     * same pattern with their own fields.
     */
    public static Typeface getRobotoLight(AssetManager assets) {
        if (sRobotoLight == null) {
            sRobotoLight = getFont(assets, ROBOTO_LIGHT);
        }
        return sRobotoLight;
    }

    public static Typeface getRobotoRegular(AssetManager assets) {
        if (sRobotoRegular == null) {
            sRobotoRegular = getFont(assets, ROBOTO_REGULAR);
        }
        return sRobotoRegular;
    }

    public static Typeface getRobotoThin(AssetManager assets) {
        if (sRobotoThin == null) {
            sRobotoThin = getFont(assets, ROBOTO_THIN);
        }
        return sRobotoThin;
    }

    /**
     * Only tries to load when /system/fonts/<font> exists and is readable, and a load failure is
     * ignored, so in those cases the result stays Typeface.DEFAULT.
     */
    public static Typeface getSystemFont(String font) {
        Typeface typeface = Typeface.DEFAULT;
        File fontFile = new File("/system/fonts", font);
        if (fontFile.exists() && fontFile.canRead()) {
            try {
                typeface = Typeface.createFromFile(fontFile);
            } catch (Exception e) {
            }
        }
        return typeface;
    }

    /**
     * Resolves the window's top view from the activity's content view, then looks up each id
     * beneath it.
     */
    public static void setTypeface(Activity activity, Typeface typeface, int... resIds) {
        setTypeface((ViewGroup) activity.findViewById(android.R.id.content).getRootView(), typeface, resIds);
    }

    public static void setTypeface(Context context, String font, View... views) {
        setTypeface(getFont(context.getAssets(), font), views);
    }

    public static void setTypeface(AssetManager assets, String font, View... views) {
        setTypeface(getFont(assets, font), views);
    }

    /**
     * A null typeface leaves every view untouched, and null entries, such as ids not found by the
     * ViewGroup overload, are skipped. An exception on one view is caught inside the loop, so the
     * remaining views still get the typeface.
     */
    public static void setTypeface(Typeface typeface, View... views) {
        if (typeface == null) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                try {
                    if (view instanceof TextView) {
                        ((TextView) view).setTypeface(typeface);
                    } else if (view instanceof Button) {
                        ((Button) view).setTypeface(typeface);
                    } else if (view instanceof EditText) {
                        ((EditText) view).setTypeface(typeface);
                    } else if (view instanceof RadioButton) {
                        ((RadioButton) view).setTypeface(typeface);
                    } else if (view instanceof CheckBox) {
                        ((CheckBox) view).setTypeface(typeface);
                    } else if (view instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView) view).setTypeface(typeface);
                    } else if (view instanceof ToggleButton) {
                        ((ToggleButton) view).setTypeface(typeface);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The views array matches resIds position by position, and an id with no match under root
     * leaves a null slot that setTypeface skips.
     */
    public static void setTypeface(ViewGroup root, Typeface typeface, int... resIds) {
        View[] views = new View[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            views[i] = root.findViewById(resIds[i]);
        }
        setTypeface(typeface, views);
    }

}
