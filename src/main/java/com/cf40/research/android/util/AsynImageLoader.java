package com.cf40.research.android.util;

/**
 * CACHE_DIR begins and ends with a slash, so it joins a root path and a file name without adding
 * separators.
 */
public class AsynImageLoader {
    /** Image cache folder below the storage root (FileUtil.getCacheFile). */
    public static final String CACHE_DIR = "/HZ_MOBILE_BANK_CACHE/IMAGE/";
}
