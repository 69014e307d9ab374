/*
 * Callback contract that hands one string result back to whoever started the work.
 */
package com.dorledor.sideloadremover.callbacks;

public interface ResultCallback {
    void onResult(String result);

}
