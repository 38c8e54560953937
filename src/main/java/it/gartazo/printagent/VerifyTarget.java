/*
 * Pairs a display name with an endpoint string, both public and unvalidated.
 */
package it.gartazo.printagent;

final class VerifyTarget {
    public String name;
    public String endpoint;
}
