/*
 * Base callback with two no-op onCompletion overloads; subclasses override whichever one their
 * caller invokes.
 */
package com.lorribex.helpers;

public abstract class CompletionCallback {

    public CompletionCallback() {
    }

    public void onCompletion(boolean wasSuccessful, Object responseObject) {

    }

    public void onCompletion(String response, Object responseObject) {

    }
}
