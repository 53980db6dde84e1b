/*
 * Caches the default display's density values and sizes in a single process-wide instance, built
 * on first request from the context held by CommonApplicationDelegate. The constructor reads every
 * value once, and no method shown here reloads them. dpToPx and pxToDp convert units with the
 * stored density.
 */
package com.alsavex.common.library.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.alsavex.common.library.CommonApplicationDelegate;

/**
 * Stores the display size and density related information for the current default display of the device.
 */
public class DisplayInfo {

    /**
     * Size reported by Display.getSize, captured once at construction.
     */
    public Point size;
    public int densityDpi;

    /**
     * On API 17 and later this comes from getRealSize, which includes system decoration areas; on
     * older versions it holds the same value as getSize.
     */
    public Point realSize;

    /**
     * Pixels per dp used by both conversions; for example, 2.0 on a screen that draws 1 dp as 2
     * pixels.
     */
    public float density;

    private Context context;

    private static DisplayInfo instance;

    private DisplayInfo(Context context) {
        this.size = new Point();
        this.realSize = new Point();
        this.context = context.getApplicationContext();

        loadDensityDpi(context);
        loadDensity(context);
        loadDisplaySize(context);

    }

    /**
     * Singleton accessor; always built from the application context.
     */
    public static synchronized DisplayInfo getInstance(final Context context) {

        // The instance is built from this context and then reused by every later call.
        Context appContext = CommonApplicationDelegate.getContext();

        if (instance == null) {
            instance = new DisplayInfo(appContext.getApplicationContext());
        }

        return instance;
    }

    public int dpToPx(final int dp) {

        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 1.5 gives 15.5, which truncates to 15, and at density 2.625 gives 26.75, which
        // truncates to 26.
        return (int) ((dp * density) + 0.5f);
    }

    public float pxToDp(final float pixels) {
        return (pixels / density) + 0.5f;
    }

    private void loadDensityDpi(final Context context) {
        final DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;
    }

    private void loadDensity(final Context context) {
        final DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        density = displayMetrics.density;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void loadRealSize(final Display display) {
        display.getRealSize(realSize);
    }

    private void loadSize(final Display display) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // getRealSize exists only from API 17, so older devices fill realSize with getSize
        // instead.
        if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            loadRealSize(display);
        } else {
            display.getSize(realSize);
        }
    }

    /**
     * Load the display dimensions.
     */
    private void loadDisplaySize(final Context context) {
        final Point tempSize = new Point();
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        final Display display = windowManager.getDefaultDisplay();

        display.getSize(tempSize);
        size = tempSize;
        // Runs after size is set, so both points are filled from the same Display.
        loadSize(display);
    }

}
