/*
 * A headless fragment, retained across configuration changes, that mirrors its host activity's
 * lifecycle and passes each callback to registered ActivityLifecycleListener objects.
 * lifecycleState records the last callback, so a late listener is caught up when added and wound
 * down when removed. Add and remove calls made during a delivery are queued and applied once that
 * delivery ends, so the list never changes under its iterator. bindToActivity moves the fragment
 * between activities on the main thread and, when called from another thread, waits for that move
 * to finish.
 */
package org.galvivo.foundation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class FoundationFragment extends Fragment {

    public static final int ACTIVITY_STATE_NONE = 0;
    public static final int ACTIVITY_STATE_CREATED = 1;
    public static final int ACTIVITY_STATE_STARTED = 2;
    public static final int ACTIVITY_STATE_RESUMED = 3;
    public static final int ACTIVITY_STATE_PAUSED = 4;
    public static final int ACTIVITY_STATE_STOPPED = 5;
    public static final int ACTIVITY_STATE_DESTROYED = 6;

    /**
     * Used only for the bind handshake. Listener state is guarded by this instance, through
     * synchronized blocks and synchronized callbacks.
     */
    private final String syncLock = "syncRoot";
    private List<ActivityLifecycleListener> lifecycleListeners = new ArrayList<ActivityLifecycleListener>();
    private List<ActivityLifecycleListener> pendingAddedListeners = new ArrayList<ActivityLifecycleListener>();
    private List<ActivityLifecycleListener> pendingRemovedListeners = new ArrayList<ActivityLifecycleListener>();
    private int lifecycleState = ACTIVITY_STATE_NONE;
    /**
     * True while a callback loops over lifecycleListeners. While it is true, add and remove queue
     * their listener instead of editing the list.
     */
    private boolean dispatching = false;

    public FoundationFragment() {
        setRetainInstance(true);
    }

    public void bindToActivity(@Nullable final Activity activity) {
        // On the main thread the transactions run directly. Waiting there for a posted task would
        // never return, because that task needs this same thread.
        if (MainThreadHandler.isInThread()) {
            attachToActivity(activity);
        } else {
            // set under the lock so a notify sent before the wait is not lost
            final boolean[] bound = { false };
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    attachToActivity(activity);

                    synchronized (syncLock) {
                        bound[0] = true;
                        syncLock.notify();
                    }
                }
            });

            try {
                synchronized (syncLock) {
                    // The loop covers spurious wakeups. An interrupt ends the wait with only a
                    // log, so the caller may go on before the fragment is attached.
                    while (!bound[0]) {
                        syncLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                Log.e("FoundationFragment", "Failed to bind to root activity");
                e.printStackTrace();
            }
        }
    }

    private void attachToActivity(@Nullable Activity activity) {
        // getActivity is null before the first attach, so the first bind only adds the fragment.
        Activity previousActivity = getActivity();

        if (previousActivity != activity) {
            if (previousActivity != null) {
                FragmentManager fragmentManager = previousActivity.getFragmentManager();
                // executePendingTransactions applies the commit now instead of on a later
                // main-thread pass.
                fragmentManager.beginTransaction().remove(this).commit();
                fragmentManager.executePendingTransactions();
            }

            if (activity != null) {
                FragmentManager fragmentManager = activity.getFragmentManager();
                fragmentManager.beginTransaction().add(this, "FoundationFragment").commit();
                fragmentManager.executePendingTransactions();
            }
        }
    }

    public void addActivityLifecycleListener(@NonNull ActivityLifecycleListener listener) {
        synchronized (this) {
            if (dispatching) {
                pendingAddedListeners.add(listener);
            } else {
                lifecycleListeners.add(listener);

                // Replays the callbacks the listener missed. CREATED gives onCreate. STARTED and
                // PAUSED give onCreate and onStart. RESUMED gives all three. STOPPED gives
                // onCreate only. NONE and DESTROYED give nothing.
                if (lifecycleState >= ACTIVITY_STATE_CREATED && lifecycleState < ACTIVITY_STATE_DESTROYED) {
                    listener.onCreate();
                }
                if (lifecycleState >= ACTIVITY_STATE_STARTED && lifecycleState < ACTIVITY_STATE_STOPPED) {
                    listener.onStart();
                }
                if (lifecycleState == ACTIVITY_STATE_RESUMED) {
                    listener.onResume();
                }
            }
        }
    }

    public void removeActivityLifecycleListener(@NonNull ActivityLifecycleListener listener) {
        synchronized (this) {
            if (dispatching) {
                pendingRemovedListeners.add(listener);
            } else {
                lifecycleListeners.remove(listener);

                // Reverses the catch-up, so a listener removed while resumed gets onPause, onStop
                // and onDestroy, in that order.
                if (lifecycleState == ACTIVITY_STATE_RESUMED) {
                    listener.onPause();
                }
                if (lifecycleState >= ACTIVITY_STATE_STARTED && lifecycleState < ACTIVITY_STATE_STOPPED) {
                    listener.onStop();
                }
                if (lifecycleState >= ACTIVITY_STATE_CREATED && lifecycleState < ACTIVITY_STATE_DESTROYED) {
                    listener.onDestroy();
                }
            }
        }
    }

    /**
     * Runs with dispatching false, so the nested calls apply directly and replay catch-up
     * callbacks. Removals go first, so a listener queued both ways ends up registered.
     */
    private void flushPendingListeners() {
        if (pendingRemovedListeners.size() > 0) {
            for (ActivityLifecycleListener listener : pendingRemovedListeners) {
                removeActivityLifecycleListener(listener);
            }
            pendingRemovedListeners.clear();
        }

        if (pendingAddedListeners.size() > 0) {
            for (ActivityLifecycleListener listener : pendingAddedListeners) {
                addActivityLifecycleListener(listener);
            }
            pendingAddedListeners.clear();
        }
    }

    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The state is set before delivery, so a listener added from inside a callback is caught
        // up to this new state when the pending lists are flushed.
        lifecycleState = ACTIVITY_STATE_CREATED;
        dispatching = true;

        Log.d("FoundationFragment", "send 'onCreate' to %d listeners", lifecycleListeners.size());
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onCreate();
        }

        dispatching = false;
        flushPendingListeners();
    }

    @Override
    public synchronized void onStart() {
        super.onStart();

        lifecycleState = ACTIVITY_STATE_STARTED;
        dispatching = true;

        Log.d("FoundationFragment", "send 'onStart' to %d listeners", lifecycleListeners.size());
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onStart();
        }

        dispatching = false;
        flushPendingListeners();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        lifecycleState = ACTIVITY_STATE_RESUMED;
        dispatching = true;

        Log.d("FoundationFragment", "send 'onResume' to %d listeners", lifecycleListeners.size());
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onResume();
        }

        dispatching = false;
        flushPendingListeners();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();

        lifecycleState = ACTIVITY_STATE_PAUSED;
        dispatching = true;

        Log.d("FoundationFragment", "send 'onPause' to %d listeners", lifecycleListeners.size());
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onPause();
        }

        dispatching = false;
        flushPendingListeners();
    }

    @Override
    public synchronized void onStop() {
        super.onStop();

        lifecycleState = ACTIVITY_STATE_STOPPED;
        dispatching = true;

        Log.d("FoundationFragment", "send 'onStop' to %d listeners", lifecycleListeners.size());
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onStop();
        }

        dispatching = false;
        flushPendingListeners();
    }

    @Override
    public synchronized void onDestroy() {
        // Listeners are notified before super.onDestroy, while the fragment is not yet destroyed.
        lifecycleState = ACTIVITY_STATE_DESTROYED;
        dispatching = true;

        Log.d("FoundationFragment", "send 'onDestroy' to %d listeners", lifecycleListeners.size());
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onDestroy();
        }

        dispatching = false;
        flushPendingListeners();

        super.onDestroy();
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // lifecycleState is left unchanged, and every listener receives every result, whatever its
        // requestCode.
        dispatching = true;

        Log.d("FoundationFragment", "send 'onActivityResult' to %d listeners", lifecycleListeners.size());
        for (ActivityLifecycleListener listener : lifecycleListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }

        dispatching = false;
        flushPendingListeners();
    }
}
