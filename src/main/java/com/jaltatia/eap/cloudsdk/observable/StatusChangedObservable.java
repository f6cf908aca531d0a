/*
 * Broadcasts connection-status changes to registered java.util.Observer instances, logging each
 * change first.
 */
package com.jaltatia.eap.cloudsdk.observable;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusChangedObservable extends Observable {

    private static final Logger logger = LoggerFactory.getLogger(StatusChangedObservable.class);

    public StatusChangedObservable() {
    }


    public void changeStatus(ObservableDTO observable) {
        logger.debug("<SDK> A state change was triggered reason {}, status {}", observable.getReason(), observable.getStatus());
        // Observable only notifies while its changed flag is set, and notifyObservers clears it,
        // so this must precede every notification.
        super.setChanged();
        super.notifyObservers(observable);
    }

}
