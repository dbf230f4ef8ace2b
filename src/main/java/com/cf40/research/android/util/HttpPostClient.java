/*
 * Declares an empty public class with no fields or methods.
 */
package com.cf40.research.android.util;

public class HttpPostClient {}
