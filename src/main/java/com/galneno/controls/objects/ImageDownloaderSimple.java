/*
 * Downloads an image URL into a cache file named from an MD5 of the URL. It can work
 * asynchronously, on a new thread with rechecks posted through a Handler, or synchronously on the
 * caller's thread. A sibling ".downloading" file marks a transfer in progress; it is renamed to
 * the final file only when the transfer ends without Stop. A static list of active downloaders
 * lets StopAllDownloads reach them all. Each instance keeps its retry counter and stopped flag
 * across calls, so ResetCounters is needed before a stopped or exhausted instance can download
 * again.
 */
package com.galneno.controls.objects;

import android.os.Handler;
import android.os.Looper;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageDownloaderSimple
{
	private static final String TAG 						= "ImgDown Simple";
	private static final boolean DEFAULT_MANAGE_NON_UTF_URLS = false;
	
	/**
	 * These are static and mutable, so a change applies to every instance. With MAX_RETRIES at 5,
	 * the sixth DownloadImage call on one instance returns without doing anything.
	 */
	public static int MAX_RETRIES = 5;
	public static long WAIT_FOR_RETRY = 1000;
	public static int CONNECTION_TIMEOUT = 12000;
	public static int INITIAL_CONNECTION_TIMEOUT = 3500;
	
	private String imageUrl = "";
	
	public boolean manageNonUTFUrls = DEFAULT_MANAGE_NON_UTF_URLS;
	
	private int retryCounter = 0;
	
	public File localFile;
	
	private Thread thread = null;
	private boolean threadStopped = false;
	
	/**
	 * A Handler built without a Looper argument binds to the constructing thread's Looper, so
	 * callbacks run on that thread and construction needs a thread that has one.
	 */
	private Handler handler = new Handler();
	private Runnable onFinishRunnable, runnableRecheck;
		
	
	// Synchronized, as a download thread removes its instance when it ends
	private static List<ImageDownloaderSimple> downloaders = Collections.synchronizedList(new ArrayList<ImageDownloaderSimple>());
	
    public void DownloadImage(final String imageUrl, final boolean forceDownload,
												final Runnable onFinishRunnable)
	{
    	// Drops any earlier registration of this instance, so the add below leaves only one entry
    	// across rechecks.
    	try {
    		if (downloaders.contains(this)) { downloaders.remove(this); }
    	}
    	catch (Exception e) { }
		
		this.onFinishRunnable = onFinishRunnable;
		
		if (this.threadStopped)
			return;
		
		if (!LocalFiles.isInitialized())
			LocalFiles.Initialize();
		
		// The counter is pre-incremented, so the first call sets it to 1 and ActualDownload uses
		// the shorter initial timeouts.
		if (++this.retryCounter > MAX_RETRIES)
			return;
		
		if (this.retryCounter > 1)
			Log.e(TAG, "Rechecking number " + this.retryCounter + " for image " + imageUrl);
		
        downloaders.add(this);
    			
		try { 
			this.imageUrl = imageUrl;
			// Each recheck re-enters DownloadImage with the same arguments, which counts as one
			// more retry.
			this.runnableRecheck = new Runnable() {
               @Override
               public void run() {
            	   try { Looper.prepare(); } catch (Exception e) { }            	   
            	   try { DownloadImage(imageUrl, forceDownload, onFinishRunnable); }
            	   catch (Exception e) { ErrorHandler.PrintError(e); }
               }
            };
			
			// Once set, localFile is kept, so a later call with a different URL still writes to
			// the first file.
			if (this.localFile == null)
				this.localFile = new File(LocalFiles.CacheDirectory + 
        				LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename(imageUrl));
			
			if (forceDownload || !this.localFile.exists()) {
				
				final File fileDownloading = new File(this.localFile.toString() + ".downloading");
				// Another transfer is writing this file, so this call waits WAIT_FOR_RETRY and
				// tries again instead of writing alongside it.
				if (fileDownloading.exists()) {
					
					this.CheckAgainLater(false);
					return;
				}
				else
					this.DownloadIt();
			} else {
				// The cached file exists and no refresh was asked for, so the callback is posted
				// at once.
				downloaders.remove(this);
				if (onFinishRunnable != null)
					this.handler.post(onFinishRunnable);
			}
		} catch (Exception e) { ErrorHandler.PrintError(e); }
    }
	
	
	public void DownloadImage_Sync(String imageUrl) {
		this.DownloadImage_Sync(imageUrl, false);
	}
	
	public void DownloadImage_Sync(String imageUrl, boolean forceDownload) {
		
		this.DownloadImage_Sync(imageUrl, forceDownload, null);
	}
	
    public void DownloadImage_Sync(String imageUrl, boolean forceDownload, String local_file)
	{
    	if (!LocalFiles.isInitialized())
    		LocalFiles.Initialize();
		
		try { 
			this.imageUrl = imageUrl;
			
			// An explicit local_file is used only when no file has been chosen yet.
			if (this.localFile == null && local_file != null)
				this.localFile = new File(local_file);
			else if (this.localFile == null)
				this.localFile = new File(LocalFiles.CacheDirectory + 
        				LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename(imageUrl));

			
			if (forceDownload || !this.localFile.exists()) {
				
				final File fileDownloading = new File(this.localFile.toString() + ".downloading");
				// Another download writes the file: wait for it here, as the caller reads the file on return
				for (int i = 0; i < MAX_RETRIES && fileDownloading.exists(); i++)
					Thread.sleep(WAIT_FOR_RETRY);
				if (fileDownloading.exists()) 
					this.CheckAgainLater(false);
				else if (forceDownload || !this.localFile.exists())
					this.ActualDownload();
			} else
				if (this.onFinishRunnable != null)
					this.handler.post(this.onFinishRunnable);
		} catch (Exception e) { ErrorHandler.PrintError(e); }
    }
	
	
	/*  PRIVATES  */
	
	
	private void CheckAgainLater(boolean decreaseRetries)
	{		
		if (this.threadStopped)
			return;
		
		Log.e(TAG, "Will check again in " + (int)(WAIT_FOR_RETRY / 1000) +
					" secs for image " + this.imageUrl);
		
		// When true, this undoes the increment the coming recheck makes, so the wait is not
		// counted as a retry.
		if (decreaseRetries)
			this.retryCounter--;
		
		// Looper.prepare throws when the thread already has a Looper, and that exception is
		// ignored here.
		try { Looper.prepare(); } catch (Exception e) { }
		try {
			this.handler.postDelayed(this.runnableRecheck, WAIT_FOR_RETRY);
		} catch (Exception e) { }
	}
	
	
	private void DownloadIt()
	{
		if (this.threadStopped)
			return;
		
		try { Looper.prepare(); } catch (Exception e) { }    	   
						
		// The thread is kept so Stop can interrupt it.
		this.thread = new Thread(new Runnable() {
    		public void run() {
    			try { Looper.prepare(); } catch (Exception e) { }    	   
    			ActualDownload();
    		}
    	});
		this.thread.start();		
	}
	
	
	private void ActualDownload()
	{		
		if (this.threadStopped)
			return;
		
		File fileDownloading = null;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream fileWriter = null;
		
		try {
			fileDownloading = new File(this.localFile.toString() + ".downloading");
			
			URL url = new URL(manageNonUTFUrls ? Strings.encodeFullUrl(imageUrl) : imageUrl);
			urlConnection = (HttpURLConnection) url.openConnection();				
			
			urlConnection.setRequestProperty("Connection", "Close");
			// With the defaults, the first attempt allows 3500 ms to connect and to read, and
			// later attempts allow 12000 ms.
			urlConnection.setConnectTimeout((this.retryCounter <= 1) ? INITIAL_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout((this.retryCounter <= 1) ? INITIAL_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT);
								
			in = new BufferedInputStream(urlConnection.getInputStream());
			fileWriter = new FileOutputStream(fileDownloading);
			
			byte[] buffer = new byte[1024];
			int byteRead;
					
			// Stops at end of stream or on Stop. A stopped download is deleted, not renamed.
			while ((byteRead = in.read(buffer))>0 && !this.threadStopped) {        				
				fileWriter.write(buffer, 0, byteRead);
			}
			
			fileWriter.flush();
			fileWriter.close();
			in.close();
			urlConnection.disconnect();
			
			if (!this.threadStopped) {
			
				// The final name appears only after a full write, so a caller that finds localFile
				// existing does not read a partial transfer.
				fileDownloading.renameTo(this.localFile);
				
				if  (this.onFinishRunnable != null)
					this.handler.post(this.onFinishRunnable);
			} else
				fileDownloading.delete();
		} catch (Exception e) { 
			
			// On any failure, both the partial file and the final file are deleted, so the next
			// call downloads the image again.
			ErrorHandler.PrintError(e);
						
			try { if (fileWriter != null) fileWriter.close(); } catch (Exception ee) { }
			try { if (in != null) in.close(); } catch (Exception ee) { }
			try { if (urlConnection != null) urlConnection.disconnect(); } catch (Exception ee) { }
			try { if (this.localFile != null) this.localFile.delete(); } catch (Exception ee) { }
			try { if (fileDownloading != null) fileDownloading.delete(); } catch (Exception ee) { }
		}
		
		// Done, so StopAllDownloads no longer needs to reach this instance
		downloaders.remove(this);
	}
	
	/**
	 * Sets the flag checked by every step, so the read loop ends at its next chunk and later
	 * rechecks return early.
	 */
	public void Stop() {
		try { if (this.thread != null) this.thread.interrupt(); }
    	catch (Exception e) { ErrorHandler.PrintError(e); }
		
		try { downloaders.remove(this); } catch (Exception e) { }
		
		// The flag stays set until ResetCounters clears it.
		this.threadStopped = true;
	}
	
	public static void StopAllDownloads() {
		// Stop() removes the downloader from the list, so iterate over a copy
		for (ImageDownloaderSimple downloader : new ArrayList<ImageDownloaderSimple>(downloaders))
			try { downloader.Stop(); } catch (Exception e) { }
		
		downloaders.clear();
	}
	
	/**
	 * Returns null until a download call has chosen the file.
	 */
	public File downloadedFile() {
		return this.localFile;
	}
	

	public void ResetCounters() {
		this.retryCounter = 0;
		this.threadStopped = false;
	}
}
