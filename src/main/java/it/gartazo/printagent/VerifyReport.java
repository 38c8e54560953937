/*
 * Result of a verification run: overall flag, agent identity, hub reachability and one probe per
 * printer, with the list starting empty.
 */
package it.gartazo.printagent;

import java.util.ArrayList;
import java.util.List;

final class VerifyReport {
    public boolean ok;
    public String machineName;
    public String agentVersion;
    public boolean hubReachable;
    public String hubError;
    public List<PrinterProbe> printers = new ArrayList<>();
}
