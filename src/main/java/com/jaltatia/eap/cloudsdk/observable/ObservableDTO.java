/*
 * Carries one connection status together with the reason it changed, as the payload that
 * StatusChangedObservable hands to its observers.
 */
package com.jaltatia.eap.cloudsdk.observable;

import com.jaltatia.eap.cloudsdk.client.ConnectionStatus;

public class ObservableDTO {
    private ConnectionStatus status;
    private StatusChangedReasonEnum reason;

    /**
     * Either argument may be null; nothing is checked.
     */
    public ObservableDTO(ConnectionStatus status, StatusChangedReasonEnum reason) {
        this.status = status;
        this.reason = reason;
    }

    public void setStatus(ConnectionStatus status) {
        this.status = status;
    }

    public void setReason(StatusChangedReasonEnum reason) {
        this.reason = reason;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public StatusChangedReasonEnum getReason() {
        return reason;
    }

    /**
     * No-argument form leaves both fields null until the setters fill them.
     */
    public ObservableDTO() {
    }

    @Override
    public String toString() {
        return "ObservableDTO{" +
                "status=" + status +
                ", reason=" + reason +
                '}';
    }
}
