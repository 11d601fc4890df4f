/*
 * Loads images into views through the Universal Image Loader singleton, saves bitmaps as
 * timestamped JPEG files on external storage, reads and deletes such files, and fills an
 * activity's background view from a path kept in preferences. Paths are plain strings where a
 * directory prefix is joined straight to a file name, so prefixes need a trailing "/". Failures
 * show up as a null or unchecked return and a printed stack trace, not as a thrown exception.
 */
package com.zalvavex.phone.treadmill.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoUtil {

	private static final String TAG = "PhotoUtil"; 
	
	/**
	 * Directory prefixes under external storage, each ending in "/" so a file name can be appended
	 * directly; savePhotoBitmap uses its own local prefix instead of photoPath.
	 */
	public static String photoPath = Environment.getExternalStorageDirectory()+"/treamill/photo/";
	public static String bgPath = Environment.getExternalStorageDirectory()+"/treamill/bg/";
	
	/**
	 * Names files to the second, so two saves into one folder within the same second get the same
	 * name and the later one deletes and replaces the earlier file.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
	"yyyyMMdd_HHmmss");
	
	public static void loadPhoto(String url,ImageView photo) {
		ImageLoader.getInstance().displayImage(url,photo, HkApplication.options(R.drawable.user_default_photo));
	}
	
	public static void loadPicture(String url,ImageView photo,int picref){
		ImageLoader.getInstance().displayImage(url,photo, HkApplication.options(picref));
	}
	
	/**
	 * Treats path as a directory and creates any missing parents; returns null when external
	 * storage is not mounted, and a failed mkdirs is not reported.
	 */
	public static File createImgFile(String path) {
		File file = null;
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return file;
	}
	
	public static File savePhotoBitmap(Bitmap bm) {

		String photoName = dateFormat.format(new Date()) + ".jpg";
		// This local shadows the photoPath field, so photos go under "bleweight/photo/".
		String photoPath = Environment.getExternalStorageDirectory()
				+ "/bleweight/photo/";
		File f = new File(photoPath + photoName);
		LogUtil.i(TAG,"savePhotoBitmap","f.exists()="+f.exists());
		File file = new File(photoPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The File is returned even if creating or writing it failed, so callers must check its
		// contents rather than rely on the return value.
		if (f.exists()) {
			f.delete();
		}
		try {
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// JPEG at quality 90 out of 100.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}
	
	public static Bitmap getPhotoBitmap(String photoName,String path){
		File f = new File(path + photoName);
		// decodeFile can still return null for a file that exists but is not a decodable image.
		if(f.exists()){
		Bitmap bitmap = BitmapFactory.decodeFile(path + photoName);
		return bitmap;}
		return null;
	}
	
	/**
	 * folderPath is a directory prefix and must end with "/". Otherwise this behaves like
	 * savePhotoBitmap.
	 */
	public static File saveBitmap(Bitmap bm,String folderPath) {

		String photoName = dateFormat.format(new Date()) + ".jpg";
		File f = new File(folderPath + photoName);
		LogUtil.i(TAG,"savePhotoBitmap","f.exists()="+f.exists());
		File file = new File(folderPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		if (f.exists()) {
			f.delete();
		}
		try {
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}
	
	/**
	 * Returns true when nothing exists at url, so false only means an existing file could not be
	 * deleted.
	 */
	public static boolean delectFile(String url){
		boolean flag = true;
		File file = new File(url);
		LogUtil.i(TAG,"delectFile","file.exists()="+file.exists());
		if(file.exists()){
			flag = file.delete();
		}
		
		return flag;
	}
	
	/**
	 * Keeps the last decoded background referenced after the method returns; each call replaces
	 * it.
	 */
	private static Bitmap bitmap;
	/**
	 * The current layout must contain R.id.img_background, because the result of findViewById is
	 * used without a null check.
	 */
	public static void setBackground(final Activity activity){
		//获取自定义背景
		System.gc();
		String path = PreferenceUtil.getString(activity, "key_background_path", "");
		//如果取得的不为空
		if(!TextUtils.isEmpty(path)){

			BitmapFactory.Options option = new BitmapFactory.Options();
			// Decodes at full size; an OutOfMemoryError on a large image is caught and handled
			// like a failed decode, so the default drawable is shown.
			option.inJustDecodeBounds = false;
			try{
				bitmap = BitmapFactory.decodeFile(path,option);
			}catch(OutOfMemoryError ex){
				bitmap = null;
			}
			//如果取出的bitmap不为空，则显示自定义背景，否则显示默认背景
			if(bitmap!=null){
				ImageView img_background = (ImageView)activity.findViewById(R.id.img_background);
				img_background.setImageBitmap(bitmap);
			}else{
				ImageView img_background = (ImageView)activity.findViewById(R.id.img_background);
				img_background.setImageResource(R.drawable.beijing);
			}
		//如果取得的为空		
		}else{
			ImageView img_background = (ImageView)activity.findViewById(R.id.img_background);
			img_background.setImageResource(R.drawable.beijing);
		}
		System.gc();
	}
}
