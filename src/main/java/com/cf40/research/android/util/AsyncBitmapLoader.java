/*
 * Loads bitmaps by URL in three tiers: a soft-reference memory cache, files in a fixed
 * external-storage directory, then a background download. A hit in memory or on disk returns the
 * bitmap at once. Otherwise loadBitmap returns null and a new thread fetches and decodes the
 * stream, caches it and posts it to the handler. The handler passes the bitmap and its index to
 * the most recently supplied callback. Downloaded bitmaps are saved as PNG under the URL's last
 * path segment, so later calls find them on disk.
 */
package com.cf40.research.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncBitmapLoader {
	private  Map<String, SoftReference<Bitmap>> imageCache = null; // written by download threads, read on the caller's
	private String buttomImage = Environment.getExternalStorageDirectory() + "/HYZX/buttomImage/";
	ImageCallBack imageCallBack;
	
	public interface ImageCallBack {
		public void imageLoad(Bitmap bitmap, int index);
	}
	
	/**
	 * Built with the constructing thread's looper, so imageLoad runs there and not on the download
	 * thread.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			imageCallBack.imageLoad((Bitmap) msg.obj, msg.arg1);
		}
	};

	public AsyncBitmapLoader() {
		imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	}

	//调用此功能,如果内存中有,则直接返回,如果本地文件中有则读取返回,否则先返回null,开启线程去网上下载,,下载完成会回调imageCall接口,现在开发者需要在内部刷新显示
	public Bitmap loadBitmap(final String imageURL, final int imageIndex, ImageCallBack imageCall) {
		this.imageCallBack = imageCall;
		// A key whose soft reference has been cleared skips the disk check and falls through to a
		// fresh download.
		if(imageCache.containsKey(imageURL)) {
			SoftReference<Bitmap> reference = imageCache.get(imageURL);
			Bitmap bitmap = reference.get();
			if(bitmap != null) {
				return bitmap;
			}
		} else {
			// The file name is the text after the last slash, e.g. ".../img/a.png" gives "a.png";
			// a URL with no slash uses the whole string.
			int index=imageURL.lastIndexOf("/");
			String fileName=imageURL.substring(index+1);
			File file = new File(buttomImage);
				File[] fileList=file.listFiles();
		        int size=0;
			if(fileList!=null){
				// Linear scan for an exact name match; a null listing, as for a missing directory,
				// skips the disk tier.
				while(size<fileList.length && !fileName.equals(fileList[size].getName())){
					size++;
				}
			
				if(size<fileList.length){
					return BitmapFactory.decodeFile(buttomImage+fileName);
				}
				
			}
		}
		new Thread(){
			public void run() {
				Bitmap bitmap = BitmapFactory.decodeStream(HttpUtils.getStreamFromURL(imageURL));
				// A failed decode still stores an entry and still notifies the callback with null
				// before returning.
				imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
				Message msg = handler.obtainMessage(0, bitmap);
				msg.arg1 = imageIndex;
				handler.sendMessage(msg);
				if(bitmap == null){
					return;
				}
				File myF=new File(buttomImage);
				if(!myF.exists()){
					myF.mkdirs();
				}
				int index=imageURL.lastIndexOf("/");
				String fileName=imageURL.substring(index+1);
				File myCaptureFile = new File(buttomImage+fileName);
				if(!myCaptureFile.exists()){
					try {
						myCaptureFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			    FileOutputStream fos;
				try {
					fos = new FileOutputStream(myCaptureFile);
					// The quality value 100 has no effect for PNG, which is lossless.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); 
				     fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
			
		}.start();
		return null;
	}



}
