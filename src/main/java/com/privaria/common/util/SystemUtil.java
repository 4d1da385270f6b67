/*
 * Wraps System.arraycopy; both branches of the SDK version check make the same call with the same
 * arguments.
 */
package com.privaria.common.util;

import android.os.Build;

public final class SystemUtil {

	public static void arraycopy(Object src, int srcPos, Object dest, int destPost, int length){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			System.arraycopy(src, srcPos, dest, destPost, length);
		}else{
			System.arraycopy(src, srcPos, dest, destPost, length);
		}
	}
	
}
