/*
 * Outcome of an update request: success flag, machine name, agent version, error text and new
 * version.
 */
package it.gartazo.printagent;

final class UpdateReport {
    public boolean success;
    public String machineName;
    public String agentVersion;
    public String errorMessage;
    public String newVersion;
}
