package com.galtenia.rotilaousku.anak.terbaru;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Holds one pending action per show() call, which runs at most once. Subclasses report the ad
 * state and decide whether it can load or show.
 */
abstract public class InterstitialHelperBase
{
    private Runnable pendingAction;
    boolean ready = true;

    static Context appContext;

    private static AudioServiceReceiver audioReceiver;

    /**
     * Registers a listener for {@link AudioService} state change broadcasts,
     * unless one is already registered.
     *
     * @param context The current <code>Context</code>.
     */
    static void registerReceiver(Context context)
    {
        // The receiver is static, so only the first call across all helpers registers. Later calls
        // do nothing until it is unregistered.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED");

            // The default category is added to the filter automatically by registerReceiver(), but
            // without declaring it explicitly in the IntentFilter, a warning log will be generated.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /**
     * Deregisters the listener for {@link AudioService} state change broadcasts.
     *
     * @param context The <code>Context</code> the listener was registered with.
     */
    static void unregisterReceiver(Context context)
    {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                // The receiver may not be registered; report it and go on.
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next registerReceiver call makes a
            // fresh receiver.
            audioReceiver = null;
        }
    }

    static boolean pendingFlag;
    static AudioItem currentItem;
    static boolean awaitingState;

    // Handles playback state change broadcasts from AudioService.
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent receiverIntent)
        {
            if (receiverIntent != null) {
                String action = receiverIntent.getAction();
                if ("com.galtenia.rotilaousku.anak.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String state = receiverIntent.getStringExtra("com.galtenia.rotilaousku.anak.terbaru.extra.STATE");
                    // A missing state extra makes valueOf throw NullPointerException, and an
                    // unknown name throws IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            // Only the first Paused broadcast after awaitingState is set stores
                            // the item. Later ones are ignored until the flag is set again.
                            if (awaitingState) {
                                currentItem = receiverIntent.getParcelableExtra("com.galtenia.rotilaousku.anak.terbaru.extra.CURRENT_ITEM");
                                awaitingState = false;
                            }
                            break;
                    }
                }
            }
        }
    } // public static class AudioServiceReceiver extends BroadcastReceiver

    private void runPendingAction()
    {
        // Cleared only after running, so repeat calls are no-ops. If the action throws, it stays
        // pending.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean canLoad(Activity activityPointer);
    protected abstract boolean canShow(Activity activityPointer);
    protected abstract int getState();

    /**
     * The action runs right away when the state is IDLE or the show fails or is still LOADING.
     * Otherwise it waits for dismiss() or dismissOnFailure().
     */
    public final boolean show(Activity activityPointer, Runnable action)
    {
        pendingAction = action;
        if (getState() == HelperState.IDLE) {
            runPendingAction();
            AdManager.release();
        }
        boolean shown = canShow(activityPointer);
        if (!shown || getState() == HelperState.LOADING) {
            runPendingAction();
            AdManager.release();
        }
        return shown;
    }

    protected abstract boolean isLoaded();
    protected abstract void load();

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onHidden()
    {
    }

    protected final void dismissOnFailure()
    {
        // On failure the action runs only if an ad had been loaded or was showing. The ad manager
        // is always released.
        if (getState() == HelperState.LOADED || getState() == HelperState.SHOWING) {
            runPendingAction();
        }
        AdManager.release();
    }

    protected final void dismiss()
    {
        // The action runs only when leaving SHOWING. The ad manager is released in every state.
        if (getState() == HelperState.SHOWING) {
            runPendingAction();
        }
        AdManager.release();
    }
}
