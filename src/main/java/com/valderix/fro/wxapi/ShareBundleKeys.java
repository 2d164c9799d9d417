/*
 * Names the Bundle keys that WXEntryActivity reads when sharing, and builds a bundle for a share
 * that uses a resource icon.
 */
package com.valderix.fro.wxapi;

import android.os.Bundle;

/**
 * 分享功能用到的一系列Keys.
 * 分享图片优先级: KEY_IMAGE_FILE_PATH > KEY_ICON_RES_ID > KEY_THUMBNAIL
 */
public class ShareBundleKeys {
	/** StringExtra */
	public static String KEY_TITLE = "title";

	/** StringExtra */
	public static String KEY_DESCRIPTION = "description";

	/** StringExtra */
	public static String KEY_LINK = "link";

	/** StringExtra: used as image link */
	public static String KEY_THUMBNAIL = "thumbnail";

	/** int */
	public static String KEY_ICON_RES_ID = "iResouceId";

	/** boolean: 是否是文件地址: 微信图片地址可能是网络地址，也可能是文件地址 */
	public static String KEY_IS_FILE_PATH = "isFilePath";

	/** String: 本地文件图片 */
	public static String KEY_IMAGE_FILE_PATH = "imageFilePath";
	
	/**
	 * Sets the thumbnail to null and isFilePath to false. sendWebpage therefore decodes
	 * imageResId, or falls back to the launcher icon when it is -1, since no URL is given.
	 */
	public static Bundle buildShareBundle(String title, String description, int imageResId, String link) {	    
		Bundle bundle = new Bundle();    	
    	bundle.putString(ShareBundleKeys.KEY_TITLE, title);
    	bundle.putString(ShareBundleKeys.KEY_DESCRIPTION, description);
    	bundle.putString(ShareBundleKeys.KEY_LINK, link);
    	bundle.putInt(ShareBundleKeys.KEY_ICON_RES_ID, imageResId);
    	bundle.putString(ShareBundleKeys.KEY_THUMBNAIL, null);
    	bundle.putBoolean(ShareBundleKeys.KEY_IS_FILE_PATH, false);
    	return bundle;
    }
}
