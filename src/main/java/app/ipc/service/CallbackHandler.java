package app.ipc.service;

import android.os.Handler;
import android.os.Looper;

import callback.HandlerCallback;

/**
 * Thin Handler whose only addition is a constructor taking a HandlerCallback.
 */
public class CallbackHandler extends Handler {
    public CallbackHandler(Looper looper) {
        super(looper);
    }

    public CallbackHandler(Looper looper, HandlerCallback callback) {
        super(looper, callback);
    }
}
