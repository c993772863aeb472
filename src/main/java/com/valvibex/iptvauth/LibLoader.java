/*
 * Declares native entry points implemented in the onflow library; the static block loads that
 * library when the class is first used, before any of these methods can run.
 */
package com.valvibex.iptvauth;

import android.content.Context;

public class LibLoader {
	static {
		System.loadLibrary("onflow");
	};

	public static native void God7TfCtL9y1YpEIAg1Cm7tfbRlkfdpp(String str);
	public static native String JUKeMpv937dn10HOKW4gNmCmWq4Ji2z3(Context ctx);
	/**
	 * MyContentProvider passes the string this returns as the key when it opens its encrypted
	 * database.
	 */
	public static native String Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(Context ctx);
	public static native String QA0X9LSvSFIPcL6frLIVdURoEi6wH2AT(Context ctx);
	public static native String Tv3ULemm0K7wAm965GxjAlc6nAJFme4B(Context ctx);
	public static native void on0oML88Xqb24LQSmpcu1QwrW9yeZ6jJ(String str);
}
