/*
 * Plain data holder for one print request: printer address, payload format, body and related
 * settings.
 */
package it.gartazo.printagent;

final class PrintJob {
    public String jobId;
    public String kind;
    public String format;
    public String provider;
    public String ipAddress;
    public int port;
    public String body;
    public String configJson;
}
