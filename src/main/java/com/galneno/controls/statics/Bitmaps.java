package com.galneno.controls.statics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class Bitmaps {

    /**
     * When false, no bitmap is recycled by the library: images are only dropped and left to the
     * garbage collector.
     */
    public static boolean allow_recycle = true;

    /**
     * Decodes the file at a reduced size. The sample size is the largest power of two that keeps
     * both sides of the result at or above width x height, so a 4000x3000 image asked at 1000x700
     * is decoded at 1000x750. The other fields of options (for example inPreferredConfig) apply.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(BitmapFactory.Options options, File file, int width, int height) {
        if (options == null) options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        DecodeFile(file, options);

        int sample_size = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample_size * 2) >= width && options.outHeight / (sample_size * 2) >= height) {
                sample_size *= 2;
            }
        }

        options.inSampleSize = sample_size;
        options.inJustDecodeBounds = false;
        return DecodeFile(file, options);
    }

    /**
     * Like BitmapFactory.decodeFile, over a stream that is closed here. Returns null when the file
     * cannot be read or decoded.
     */
    private static Bitmap DecodeFile(File file, BitmapFactory.Options options) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { }
        }
    }

    /**
     * The bitmap shown before is not recycled: callers may swap between bitmaps they keep.
     */
    public static void SetImageBitmap(ImageView view, Bitmap bitmap) {
        try {
            view.setImageBitmap(bitmap);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap getBitmapFromFile(File file) {
        return DecodeFile(file, null);
    }

    /**
     * Shows the image file in the view, decoded no larger than needed for the view, or for the
     * screen while the view has no size yet.
     */
    public static void setBitmapFromFile(ImageView view, File file) {
        try {
            int width = (view.getWidth() > 0 ? view.getWidth() : Metrics.screenWidth);
            int height = (view.getHeight() > 0 ? view.getHeight() : Metrics.screenHeight);
            SetImageBitmap(view, decodeSampledBitmap(new BitmapFactory.Options(), file, width, height));
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Renders a drawable resource into a new bitmap at its intrinsic size. A bitmap resource gives
     * its own bitmap.
     */
    public static Bitmap getBitmapFromDrawable(int drawable_resource) {
        Drawable drawable = ContextCompat.getDrawable(Application.context, drawable_resource);
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Walks the view and its descendants, takes the drawables off every ImageView and recycles
     * their bitmaps while allow_recycle is set.
     */
    public static void RecycleViewDrawables(View view) {
        if (view == null) return;
        try {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    RecycleViewDrawables(group.getChildAt(i));
                }
            }
            if (view instanceof ImageView) {
                Drawable drawable = ((ImageView) view).getDrawable();
                ((ImageView) view).setImageDrawable(null);
                if (allow_recycle && drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Returns a blurred copy: a box blur, horizontal then vertical, where each pixel becomes the
     * average of the pixels up to radius away. The input is left as it is. A radius below 1 gives
     * an unblurred copy. Returns null for a null bitmap or on failure.
     */
    public static Bitmap BlurImage(Bitmap bitmap, int radius) {
        if (bitmap == null) return null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            if (radius >= 1) {
                int[] buffer = new int[width * height];
                // Horizontal pass from pixels into buffer, vertical pass back into pixels.
                BoxBlur(pixels, buffer, width, height, radius, 1, width);
                BoxBlur(buffer, pixels, height, width, radius, width, 1);
            }

            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            return result;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /**
     * Blurs each of the lines of source into target. A line has length pixels, step apart, and
     * line i starts at i * line_step. Pixels beyond the ends repeat the edge pixel.
     */
    private static void BoxBlur(int[] source, int[] target, int length, int lines, int radius, int step, int line_step) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * line_step;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = source[start + Math.min(Math.max(i, 0), length - 1) * step];
                a += (p >>> 24); r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                target[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                int p_out = source[start + Math.max(i - radius, 0) * step];
                int p_in = source[start + Math.min(i + radius + 1, length - 1) * step];
                a += (p_in >>> 24) - (p_out >>> 24);
                r += ((p_in >> 16) & 0xff) - ((p_out >> 16) & 0xff);
                g += ((p_in >> 8) & 0xff) - ((p_out >> 8) & 0xff);
                b += (p_in & 0xff) - (p_out & 0xff);
            }
        }
    }

    /**
     * The activity's whole window as drawn now, or null when the window has no size yet.
     */
    public static Bitmap takeScreenShot(Activity activity) {
        return GetBitmapFromView(activity.getWindow().getDecorView());
    }

    /**
     * Draws the view into a new bitmap of its size. Returns null when it has no size yet.
     */
    public static Bitmap GetBitmapFromView(View view) {
        try {
            if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /**
     * Writes the bitmap to the path, replacing any file there. Returns false when it could not be
     * written.
     */
    public static boolean SaveToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            boolean result = bitmap.compress(format, quality, out);
            out.flush();
            return result;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Exception e) { }
        }
    }

    /**
     * The PNG bytes of the bitmap, written as one byte[] object through an ObjectOutputStream and
     * then Base64 (DEFAULT). Serializer.StringToBitmap reads this back. Returns null on failure.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

            ByteArrayOutputStream byte_stream = new ByteArrayOutputStream();
            ObjectOutputStream object_stream = new ObjectOutputStream(byte_stream);
            object_stream.writeObject(png.toByteArray());
            object_stream.close();

            return Base64.encodeToString(byte_stream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }
}
