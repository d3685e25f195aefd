/*
 * Static helpers for an Android app: linear and keyframe interpolation, angle and circle geometry,
 * bitmap sample sizing, stream and asset reading, relative time text, small float-vector math and
 * a disk cache of bitmaps keyed by the hash of an image URL. The vector helpers write into
 * caller-supplied result arrays and return without writing on null or mismatched input, and
 * interpolateQuaternion chains them in that style. The cache methods all resolve files through
 * getDiskCacheDir, which prefers the external cache and falls back to the internal one. Delete,
 * read and existence checks take one shared lock, while getCachedBitmapFile only builds the path.
 */
package com.bravebex.basevr.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravebex.basevr.utils.FdLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Utilities {

    /**
     * Shared by deleteCachedBitmap, getCachedBitmap and existsCachedBitmap so that, within this
     * process, a delete cannot run in the middle of a decode or an existence check.
     */
    private static final Object diskCacheLock = new Object();

    /**
     * Integer linear mapping; the product is taken before the division, so truncation happens
     * once, e.g. value 5 in 0..10 to 0..100 gives 0 + 5*100/10 = 50. An empty range returns
     * outStart instead of dividing by zero, and values outside the input range extrapolate.
     */
    public static int interpolate(int value, int inStart, int inEnd, int outStart, int outEnd) {
        if (inStart == inEnd || outStart == outEnd) {
            return outStart;
        }
        return outStart + (value - inStart) * (outEnd - outStart) / (inEnd - inStart);
    }

    /**
     * The difference times a double makes the whole expression double, so no integer truncation
     * occurs.
     */
    public static double interpolate(long value, long inStart, long inEnd, double outStart, double outEnd) {
        if (inStart == inEnd || outStart == outEnd) {
            return outStart;
        }
        return outStart + ((value - inStart) * (outEnd - outStart) / (double)(inEnd - inStart));
    }

    /**
     * Returns the signed shortest rotation; e.g. from 0.1 to 6.2 the plain distance is 6.1 but the
     * upper shift is 6.383, only 0.183 away, so the result is 6.2 - 6.383 = -0.183.
     */
    public static float getDifferenceAngle(float fromAngle, float toAngle) {
        // Also compare against the source angle shifted by a full turn either way and use the closest one
        float lowerAngle = fromAngle - 6.2831855f;
        float upperAngle = fromAngle + 6.2831855f;
        float distance = Math.abs(toAngle - fromAngle);
        float lowerDistance = Math.abs(toAngle - lowerAngle);
        float upperDistance = Math.abs(toAngle - upperAngle);
        if (upperDistance < lowerDistance) {
            return toAngle - (upperDistance < distance ? upperAngle : fromAngle);
        }
        return toAngle - (lowerDistance < distance ? lowerAngle : fromAngle);
    }

    /**
     * Expects outWidth and outHeight already filled by a decode of the image bounds. Powers of two
     * only: a 4000x3000 image requested at 1000x1000 tries 2 (2000x1500), then 4 (1000x750), and
     * returns 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Double inSampleSize until both scaled height and width fit into the requested size.
            while ((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Reads to end in 10000-byte chunks and decodes the bytes as UTF-8; returns null on any
     * failure. The input stream is not closed here, so the caller owns it.
     */
    public static String readString(InputStream inputStream) {
        String str = null;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[10000];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
            str = new String(outputStream.toByteArray(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return str;
    }

    /**
     * Calls equals on text, so null entries in the array are skipped but a null text throws
     * NullPointerException.
     */
    public static boolean find(String[] array, String text) {
        for (String item : array) {
            if (text.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Arc length s = r·θ when angle is in radians; e.g. 2 and 0.5 give 1.
     */
    public static float getWidthByAngle(float height, double angle) {
        return (float)(height * angle);
    }

    /**
     * Depth of the arc over a chord of the given width: radius 5 and width 8 give 5 - sqrt(25 -
     * 16) = 2. A width above twice the radius takes the square root of a negative and yields NaN.
     */
    public static float getSagitta(float radius, float width) {
        return radius - (float)Math.sqrt(Math.pow(radius, 2) - Math.pow(width / 2, 2));
    }

    /**
     * Keyframe lookup that assumes times ascending: a time at or before times[0] gives values[0],
     * past the end gives the last value, and between keys it calls the float overload. With times
     * {0,10}, values {0,1} and time 5, it returns 0.5. Empty arrays skip the loop and return 0.
     */
    public static float interpolate(float[] values, float[] times, float time) {
        if (times == null || values == null || values.length != times.length) {
            return 0;
        }
        int count = values.length;
        for (int i = 0; i < count; i++) {
            if (time <= times[i] || i == count - 1) {
                return values[i];
            }

            if (time < times[i + 1]) {
                return interpolate(time, times[i], times[i + 1], values[i], values[i + 1]);
            }
        }
        return 0;
    }

    /**
     * Closes the asset stream that readString leaves open; returns null if opening or reading
     * fails.
     */
    public static String readAssetFile(AssetManager assetManager, String fileName) {
        String str = null;
        InputStream in = null;
        try {
            in = assetManager.open(fileName);
            str = Utilities.readString(in);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return str;
    }

    /**
     * From two days on, shows an absolute date in the default locale. Below that, the rounding
     * unit is the largest of day, hour, minute or second that fits, e.g. 90 minutes picks hours. A
     * future timestamp gives a negative duration and falls to seconds.
     */
    public static String getReadableDuration(long timestamp) {
        long duration = System.currentTimeMillis() - timestamp;
        FdLog.d("fftf", "getDate, timestampt: " + timestamp + "  duration: " + duration);
        if (duration >= TimeUnit.DAYS.toMillis(2)) {
            return SimpleDateFormat.getDateInstance().format(new Date(timestamp));
        } else {
            long period;
            if (duration >= DateUtils.DAY_IN_MILLIS) {
                period = DateUtils.DAY_IN_MILLIS;
            } else {
                if (duration >= DateUtils.HOUR_IN_MILLIS) {
                    period = DateUtils.HOUR_IN_MILLIS;
                } else if (duration >= DateUtils.MINUTE_IN_MILLIS) {
                    period = DateUtils.MINUTE_IN_MILLIS;
                } else {
                    period = DateUtils.SECOND_IN_MILLIS;
                }
            }
            return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), period).toString();
        }
    }

    /**
     * Angle at vertex (x2,y2) between the rays to points 1 and 3, via dot product over lengths, in
     * 0..π radians. For (1,0), (0,0), (0,1) the cosine is 0 and the result is π/2. A point equal
     * to the vertex divides by zero and yields NaN.
     */
    public static double getAngle(double x1, double y1, double x2, double y2, double x3, double y3) {
        double a = x1 - x2;
        double b = x3 - x2;
        double c = y1 - y2;
        double d = y3 - y2;

        return Math.acos((a * b + c * d) / (Math.sqrt(a * a + c * c) * Math.sqrt(b * b + d * d)));
    }

    /**
     * Component 0 is the lowest byte; in Android's ARGB packing 0 is blue and 3 is alpha. For
     * 0xFF8000, component 1 gives 0x80/255 ≈ 0.502.
     */
    public static float getColorComponent(int color, int component) {
        return ((color >> (component * 8)) & 0xFF) / (float)0xFF;
    }

    public static float interpolate(float value, float inStart, float inEnd, float outStart, float outEnd) {
        if (inStart == inEnd || outStart == outEnd) {
            return outStart;
        }
        return outStart + (value - inStart) * (outEnd - outStart) / (inEnd - inStart);
    }

    /**
     * The int difference is multiplied by a float first, so unlike the all-int overload this keeps
     * the fraction.
     */
    public static float interpolate(int value, int inStart, int inEnd, float outStart, float outEnd) {
        if (inStart == inEnd || outStart == outEnd) {
            return outStart;
        }
        return outStart + (value - inStart) * (outEnd - outStart) / (inEnd - inStart);
    }

    public static boolean appInstalledOrNot(Activity activity, String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean appInstalled;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is the
            // only signal used.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * A null or mismatched input also returns 0, so the result cannot tell it apart from
     * orthogonal vectors.
     */
    public static float dotProduct(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) {
            return 0;
        }
        float result = 0;
        for (int i = 0; i < a.length; i++) {
            result += a[i] * b[i];
        }
        return result;
    }

    /**
     * result must be at least as long as v1; it may be v1 itself, since each element is read
     * before it is written.
     */
    public static void product(float[] v1, float value, float[] result) {
        if (v1 == null) {
            return;
        }
        for (int i = 0; i < v1.length; i++) {
            result[i] = v1[i] * value;
        }
    }

    /**
     * A zero-length vector leaves result untouched rather than dividing by zero.
     */
    public static void normalizeVector(float[] v1, float[] result) {
        if (v1 == null) {
            return;
        }
        float length = (float) Math.sqrt(Utilities.dotProduct(v1, v1));
        if (Float.compare(length, 0) == 0) {
            return;
        }
        for (int i = 0; i < v1.length; i++) {
            result[i] = v1[i] / length;
        }
    }

    /**
     * Works in place when result is v1 or v2; on mismatch nothing is written.
     */
    public static void subVector(float[] v1, float[] v2, float[] result) {
        if (v1 == null || v2 == null || v1.length != v2.length) {
            return;
        }
        for (int i = 0; i < v1.length; i++) {
            result[i] = v1[i] - v2[i];
        }
    }

    public static void addVector(float[] v1, float[] v2, float[] result) {
        if (v1 == null || v2 == null || v1.length != v2.length) {
            return;
        }
        for (int i = 0; i < v1.length; i++) {
            result[i] = v1[i] + v2[i];
        }
    }

    /**
     * Normalized linear blend. Start (0,0,0,1) and end (0,0,1,0) at 0.5 give a dot of 0 and a
     * difference of (0,0,1,-1) scaled to half. That is added to give (0,0,.5,.5) and normalized to
     * about (0,0,.707,.707). Progress outside 0..1 writes nothing.
     */
    public static void interpolateQuaternion(float[] startValues, float[] endValues, float progress, float[] result) {
        if (startValues == null || endValues == null || result == null || progress > 1 || progress < 0) {
            return;
        }
        // The start is copied because result is written before the start is read again. Without
        // the copy, a caller passing the same array for both would have its start value
        // overwritten. The end is copied because the blend below is worked out in place.
        float[] startQuaternion = Arrays.copyOf(startValues, startValues.length);
        float dotProduct = Utilities.dotProduct(startQuaternion, endValues);
        float[] newQuaternion = Arrays.copyOf(endValues, endValues.length);
        // A negative dot means the end lies on the far side, so it is negated to take the shorter
        // arc. result serves as scratch here, which is safe because the start was already copied.
        if (dotProduct < 0) {
            Utilities.product(newQuaternion, -1, result);
            newQuaternion = result;
        }
        Utilities.subVector(newQuaternion, startQuaternion, newQuaternion);
        Utilities.product(newQuaternion, progress, newQuaternion);
        Utilities.addVector(startQuaternion, newQuaternion, result);
        Utilities.normalizeVector(result, result);
    }

    /**
     * The file name is imageUrl.hashCode(), so two URLs with equal hash codes share one cache
     * file. Returns true once a regular file was found and delete was called.
     */
    public static boolean deleteCachedBitmap(@NonNull Context context, @NonNull String cacheDir, @NonNull String imageUrl) {
        synchronized (diskCacheLock) {
            try {
                final int code = imageUrl.hashCode();
                File cacheFile = getDiskCacheDir(context, cacheDir + File.separator + code);
                if (cacheFile == null || !cacheFile.isFile() || !cacheFile.exists()) {
                    return false;
                }
                cacheFile.delete();
                return true;

            } catch (Exception e) {
                FdLog.e("fftf", e);
                return false;
            }
        }
    }

    @Nullable
    public static Bitmap getCachedBitmap(@NonNull Context context, @NonNull String cacheDir, @NonNull String imageUrl) {
        synchronized (diskCacheLock) {
            try {
                final int code = imageUrl.hashCode();
                File cacheFile = getDiskCacheDir(context, cacheDir + File.separator + code);
                if (cacheFile == null || !cacheFile.isFile() || !cacheFile.exists()) {
                    return null;
                }
                // decodeFile yields null for a file it cannot decode, so a corrupt entry reads as
                // a miss.
                return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());

            } catch (Exception e) {
                FdLog.e("fftf", e);
                return null;
            }
        }
    }

    public static boolean existsCachedBitmap(@NonNull Context context, @NonNull String cacheDir, @NonNull String imageUrl) {
        synchronized (diskCacheLock) {
            try {
                final int code = imageUrl.hashCode();
                File cacheFile = getDiskCacheDir(context, cacheDir + File.separator + code);
                if (cacheFile == null || !cacheFile.isFile()) {
                    return false;
                }
                return cacheFile.exists();

            } catch (Exception e) {
                FdLog.e(e);
                return false;
            }
        }
    }

    /**
     * Takes no lock and checks no existence; returns null when no cache root is available.
     */
    public static File getCachedBitmapFile(@NonNull Context context, @NonNull String cacheDir, @NonNull String imageUrl) {
        final int code = imageUrl.hashCode();
        return getDiskCacheDir(context, cacheDir + File.separator + code);
    }

    /**
     * Uses the external cache when storage is mounted or not removable. getExternalCacheDir may
     * return null, and the NullPointerException from calling getPath on it is caught. The internal
     * cache is then tried, and null is returned only if both fail. The path is built but no
     * directories are created.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            try {
                cachePath = context.getExternalCacheDir().getPath();
            } catch (Exception e) {
                FdLog.e(e);
            }
        }
        if (TextUtils.isEmpty(cachePath)) {
            try {
                cachePath = context.getCacheDir().getPath();
            } catch (Exception e) {
                FdLog.e(e);
            }
        }
        if (TextUtils.isEmpty(cachePath)) {
            return null;
        }
        return new File(cachePath + File.separator + uniqueName);
    }
}
