/*
 * Callback with one method that receives a single String result.
 */
package com.android.live;

public interface StringCallback {
   void onResult(String data);
}
