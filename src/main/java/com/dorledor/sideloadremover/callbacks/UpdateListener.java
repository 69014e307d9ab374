/*
 * Argument-free hook a listener implements to be told that something has changed.
 */
package com.dorledor.sideloadremover.callbacks;

public interface UpdateListener {
    void onUpdate();
}
