/*
 * Runs messages on a background HandlerThread that the first post starts, passing them one at a
 * time to the subclass's doInBackground. A ReentrantLock guards the handler and thread pair, so
 * posting, removing and shutting down see consistent state. Shutdown drops queued messages and
 * quits the thread, and a later post starts a new thread.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.locks.ReentrantLock;

/* It's package local, DO NOT TOUCH VISIBILITY! */
@SuppressWarnings("all")
abstract class AsyncQueue {

    private final ReentrantLock mReentrantLock = new ReentrantLock();
    private final String mThreadName;
    private Handler mBackgroundHandler;
    private HandlerThread mThread;

    public AsyncQueue(String threadName) {
        this.mThreadName = threadName;
    }

    public abstract void doInBackground(Message message);

    public void postDelayed(Message message, long millis) {
        try {
            mReentrantLock.lock();
            startThreadIfNeeded();
            mBackgroundHandler.sendMessageDelayed(message, millis);
        } finally {
            mReentrantLock.unlock();
        }
    }

    public void removeMessage(int what) {
        try {
            mReentrantLock.lock();
            // Before the first post, or after shutdown, there is no handler and nothing to remove.
            if (mBackgroundHandler != null) {
                mBackgroundHandler.removeMessages(what);
            }
        } finally {
            mReentrantLock.unlock();
        }
    }

    public void post(Message message) {
        postDelayed(message, 0);
    }

    private void startThreadIfNeeded() {
        if (mBackgroundHandler == null) {
            mThread = new HandlerThread(mThreadName, Process.THREAD_PRIORITY_BACKGROUND);
            mThread.start();
            mBackgroundHandler = new Handler(mThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    doInBackground(msg);
                }
            };
        }
    }

    public void shutdown() {
        try {
            mReentrantLock.lock();
            stopThreadAndCancelMessagesIfNeeded();
        } finally {
            mReentrantLock.unlock();
        }
    }

    private void stopThreadAndCancelMessagesIfNeeded() {
        if (mBackgroundHandler != null) {
            // Queued messages are discarded before the looper quits, and both fields are cleared
            // so that the next post restarts the thread.
            mBackgroundHandler.removeCallbacksAndMessages(null);
            mThread.quit();
            mThread = null;
            mBackgroundHandler = null;
        }
    }
}
