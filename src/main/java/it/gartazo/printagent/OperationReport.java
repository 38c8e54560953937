package it.gartazo.printagent;

/**
 * Stored state of the current remote operation, as read by RemoteOperations.current().
 */
final class OperationReport {
    public String operationId;
    public String kind;
    public String stage;
    public String message;
    public boolean completed;
    public boolean success;
}
