/*
 * Callback that receives the greeting type when the recorded greeting is saved.
 */
package com.samsung.attvvm.greeting;

public interface GreetingRecorderState {
    void greetingState(int type);
}
