/*
 * Callback interface with one no-argument method, statusMessageReceived, for implementers.
 */
package com.samsung.attvvm.controller;

public interface ControllerListener {
    void statusMessageReceived();
}
