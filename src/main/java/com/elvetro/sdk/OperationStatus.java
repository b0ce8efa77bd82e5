/*
 * Pairs an operation outcome with a message; both fields stay public and can be changed after
 * construction.
 */
package com.elvetro.sdk;

public class OperationStatus {
    public OperationType operationType;
    public String statusMessage;

    public OperationStatus(OperationType operationType, String statusMessage) {
        this.operationType = operationType;
        this.statusMessage = statusMessage;
    }
}
