package com.elvetro.sdk;

/**
 * Runnable that broadcasts the BLE intent after a beacon region is entered
 */
class BleIntentBroadcastRunnable implements Runnable {
    final RegionBootstrapNotifier notifier;

    BleIntentBroadcastRunnable(RegionBootstrapNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void run() {
        // Sends the shared bleIntent, flagged with the BLE extra, to LocationReceiver.
        CSUserSessionImpl.getContext().sendBroadcast(notifier.watcher.bleIntent);
    }
}
