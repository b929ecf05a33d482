/*
 * Turns response data into a T; HttpRequestPost passes the body text with false.
 */
package com.velvodex.callback;

public interface DataOperate<T> {

    String TAG = "DataOperate";

    T operate(Object data, boolean isInputStream);
}
