/*
 * Runs PrintJobExecutor.execute against local servers and checks the JobResult it returns. ESC/POS
 * jobs reach RawPrinter over a raw socket, epos-xml jobs are posted to FiscalPrinter, and every
 * bad job must come back as a failed result that carries its jobId, not as an exception.
 */
package it.gartazo.printagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.FiscalPrinter;
import stubs.RawPrinter;

public class PrintJobExecutorTest {
    private final PrintJobExecutor executor = new PrintJobExecutor();

    /**
     * Every job gets id job-1 and the loopback address, so each test can check that the id is
     * copied into the result, failures included.
     */
    private static PrintJob job(String format, int port, String body) {
        PrintJob job = new PrintJob();
        job.jobId = "job-1";
        job.format = format;
        job.ipAddress = "127.0.0.1";
        job.port = port;
        job.body = body;
        return job;
    }

    @Test
    public void escPosBytesArriveWhole() throws Exception {
        // The cast cycles through all 256 byte values, zero and negative ones too, so any text
        // decoding or lost chunk changes the array.
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        try (RawPrinter printer = new RawPrinter()) {
            // The format is upper case here and lower case elsewhere, so this job succeeds only if
            // format names are matched without regard to case.
            JobResult result = executor.execute(job("ESCPOS-base64", printer.port(),
                    Base64.getEncoder().encodeToString(bytes)));
            assertTrue(result.message, result.success);
            assertEquals("job-1", result.jobId);
            // RawPrinter reads until end of stream, so the array is queued only after the executor
            // closes its connection; poll waits up to five seconds for that.
            assertArrayEquals(bytes, printer.received.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void eposXmlReturnsEachReceiptNumber() throws Exception {
        String receipt = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<printerFiscalReceipt><beginFiscalReceipt/><endFiscalReceipt/></printerFiscalReceipt>"
                + "</s:Body></s:Envelope>";
        try (FiscalPrinter printer = new FiscalPrinter()) {
            JobResult first = executor.execute(job("epos-xml", printer.port(), receipt));
            // FiscalPrinter numbers each printerFiscalReceipt request in turn, so these two are
            // answered with 1 and 2; unequal numbers show each response is read.
            JobResult second = executor.execute(job("epos-xml", printer.port(), receipt));
            assertTrue(first.message, first.success && second.success);
            assertNotNull(first.receiptNumber);
            assertNotEquals(first.receiptNumber, second.receiptNumber);
        }
    }

    @Test
    public void eposXmlHttpErrorFailsWithStatusAndBody() throws Exception {
        try (FiscalPrinter printer = new FiscalPrinter()) {
            // The unclosed element is not well-formed, so FiscalPrinter answers 400 with the
            // parser's message, which must follow the prefix.
            JobResult result = executor.execute(job("epos-xml", printer.port(), "<printerFiscalReceipt>"));
            assertFalse(result.success);
            assertTrue(result.message, result.message.startsWith("HTTP 400: "));
            assertTrue(result.message, result.message.length() > "HTTP 400: ".length());
        }
    }

    @Test
    public void refusalsBecomeFailures() throws Exception {
        // Binding port 0 and then closing gives a port with no listener, so connecting to it is
        // refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PrintJob blank = job("escpos-base64", 9100, "AA==");
        blank.ipAddress = " ";
        // Jobs and messages match by index; a null message only requires some text, for the
        // undecodable payload and the refused connection.
        PrintJob[] jobs = {
                job("spooler-base64", 9100, "AA=="),
                job("pdf", 9100, "AA=="),
                job(null, 9100, "AA=="),
                blank,
                job("epos-xml", 0, "<a/>"),
                job("escpos-base64", 9100, null),
                job("escpos-base64", 9100, "not*base64"),
                job("escpos-base64", closedPort, "AA=="),
        };
        String[] messages = {
                "Lo spooler USB/Windows non è disponibile su Android.",
                "Formato stampa non supportato: pdf",
                "Formato stampa non supportato: null",
                "Indirizzo o payload della stampante non valido.",
                "Indirizzo o payload della stampante non valido.",
                "Indirizzo o payload della stampante non valido.",
                null,
                null,
        };
        for (int i = 0; i < jobs.length; i++) {
            JobResult result = executor.execute(jobs[i]);
            assertFalse(result.success);
            assertEquals("job-1", result.jobId);
            if (messages[i] != null) {
                assertEquals(messages[i], result.message);
            } else {
                assertNotNull(result.message);
            }
        }
    }
}
