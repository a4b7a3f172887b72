/*
 * Supplies drawables for image tags in Html rendering: each source URL is fetched and decoded on
 * the calling thread. The result is a bitmap drawable sized to its intrinsic dimensions, or null
 * when fetching, decoding or wrapping fails.
 */
package com.galneno.controls.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;

import java.io.InputStream;
import java.net.URL;

public class ImageGetter implements Html.ImageGetter
{		
    @Override
	public Drawable getDrawable(String source)
	{		
		Bitmap bmp 		= null;
		Drawable d 		= null;
		InputStream is 	= null;
		
		try
		{
			is = new URL(source).openStream();
			bmp = BitmapFactory.decodeStream(is, null, null);
		} catch (Exception e) { ErrorHandler.PrintError(e); }
		
		try { if (is != null) is.close(); } catch (Exception e) { }
		
		// decodeStream yields null for data it cannot decode, and that case also ends here.
		if (bmp == null)
			return null;
		
		try
		{
			d = new BitmapDrawable(bmp);
		    // Html layout sizes the image from these bounds, so without them the image would get
		    // no space.
		    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		    return d;
		    
		} catch (Exception e) {
			// The bitmap is only released when no drawable could be built from it
			if (Bitmaps.allow_recycle && bmp != null && !bmp.isRecycled())
				try { bmp.recycle(); } catch (Exception ee) { }
		}
		return null;
	}
}
