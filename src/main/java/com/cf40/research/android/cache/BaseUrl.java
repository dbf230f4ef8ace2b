/*
 * Holds one constant, the address string used for zip downloads.
 */
package com.cf40.research.android.cache;

public class BaseUrl {
	public static final String ZIP_DOWNLOAD_URL = "http://192.168.37.2/3560200.zip";
}
