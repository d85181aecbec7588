package ru.alrafen.istudioshop.net;

/**
 * Takes a task's answer on the UI thread.
 */
public interface Receiver<T> {

    void onSuccess(T result);

    /**
     * The server could not be reached, or answered an error.
     */
    void onFailure(String message);
}
