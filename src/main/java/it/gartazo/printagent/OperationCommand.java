package it.gartazo.printagent;

/**
 * A remote command for RemoteOperations.begin(); operationId makes a redelivered command run once.
 */
final class OperationCommand {
    public String operationId;
    public String kind;
}
