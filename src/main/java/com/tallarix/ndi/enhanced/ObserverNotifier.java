/*
 * Notifies observers when video arrived or when the time since the last receive exceeds the given
 * limit.
 */
package com.tallarix.ndi.enhanced;

import java.util.Observable;

public class ObserverNotifier extends Observable {

    public void notifyIfNeeded(boolean gotVideo, long lastRXTime, long tooLong) {
        boolean tookTooLong = System.currentTimeMillis() - lastRXTime > tooLong;
        if (gotVideo || tookTooLong) {
            setChanged();
            notifyObservers();
        }
    }

}
