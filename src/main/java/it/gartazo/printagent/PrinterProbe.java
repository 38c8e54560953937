/*
 * Result of checking one named printer endpoint: whether it answered and, if not, the error text.
 */
package it.gartazo.printagent;

final class PrinterProbe {
    public String name;
    public String endpoint;
    public boolean reachable;
    public String error;
}
