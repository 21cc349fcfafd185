package com.samsung.attvvm.controller;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners that a status SMS from the voicemail server has been handled.
 * A listener may remove itself while it is called back.
 */
public class Controller {
    private static Controller sInstance;

    private final CopyOnWriteArrayList<ControllerListener> mListeners =
            new CopyOnWriteArrayList<ControllerListener>();

    public static synchronized Controller getInstance() {
        if (sInstance == null) {
            sInstance = new Controller();
        }
        return sInstance;
    }

    public void addListener(ControllerListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ControllerListener listener) {
        mListeners.remove(listener);
    }

    public void statusMessageReceived() {
        for (ControllerListener listener : mListeners) {
            listener.statusMessageReceived();
        }
    }
}
