/*
 * Generic callback that receives either a result of type T or an error of type V.
 */
package com.alnolia.phone.advertisement.util;

public interface ResultCallback<T, V> {
	public void onResult(T result);
	public void onError(V error);
}
