/*
 * Sends a PrintJob to a network printer and turns the outcome into a JobResult. execute picks the
 * transport from the format string. One path decodes base64 bytes and writes them raw over a TCP
 * socket. The other POSTs an XML body over HTTP to the printer's fiscal CGI endpoint and scans the
 * reply for a receipt number. Any Exception thrown on either path becomes a failure result
 * carrying its message or, when that is null, the exception's simple class name, so execute
 * returns a result instead of throwing.
 */
package it.gartazo.printagent;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PrintJobExecutor {

    /**
     * Serves as both connect and read timeout for raw TCP, and as the HTTP connect timeout; the
     * HTTP read timeout is set separately to 15 seconds.
     */
    private static final int TCP_TIMEOUT_MS = 5000;

    /**
     * Captures the quoted value of a fiscalReceiptNumber attribute, ignoring case and allowing
     * spaces around '='; e.g. fiscalReceiptNumber = "123" yields 123.
     */
    private static final Pattern RECEIPT_NUMBER = Pattern.compile(
            "fiscalReceiptNumber\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    JobResult execute(PrintJob job) {
        try {
            // Comparison ignores case, so ESCPOS-BASE64 also matches; a null format matches
            // nothing and ends in the unsupported-format failure.
            if ("escpos-base64".equalsIgnoreCase(job.format)) {
                return sendEscPos(job);
            }
            if ("epos-xml".equalsIgnoreCase(job.format)) {
                return sendEposXml(job);
            }
            if ("spooler-base64".equalsIgnoreCase(job.format)) {
                return JobResult.failure(job.jobId, "Lo spooler USB/Windows non è disponibile su Android.");
            }
            return JobResult.failure(job.jobId, "Formato stampa non supportato: " + job.format);
        } catch (Exception e) {
            return JobResult.failure(job.jobId, e.getMessage() == null
                    ? e.getClass().getSimpleName()
                    : e.getMessage());
        }
    }

    private JobResult sendEscPos(PrintJob job) throws Exception {
        // Invalid targets fail before any connection is opened; an empty body passes and sends
        // zero bytes.
        if (blank(job.ipAddress) || job.port <= 0 || job.body == null) {
            return JobResult.failure(job.jobId, "Indirizzo o payload della stampante non valido.");
        }

        // Decoded before connecting, so malformed base64 throws before the socket opens and
        // execute reports it as a failure.
        byte[] payload = Base64.decode(job.body, Base64.DEFAULT);
        // Success only means the bytes were flushed; no reply is read from the printer, and the
        // socket is closed on both the normal and the exception path.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(job.ipAddress, job.port), TCP_TIMEOUT_MS);
            socket.setSoTimeout(TCP_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(payload);
            out.flush();
        }
        return JobResult.success(job.jobId);
    }

    private JobResult sendEposXml(PrintJob job) throws Exception {
        if (blank(job.ipAddress) || job.port <= 0 || job.body == null) {
            return JobResult.failure(job.jobId, "Indirizzo o payload della stampante non valido.");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http",
                job.ipAddress,
                job.port,
                "/cgi-bin/fpmate.cgi"
        ).openConnection();

        connection.setConnectTimeout(TCP_TIMEOUT_MS);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "");

        byte[] body = job.body.getBytes(StandardCharsets.UTF_8);
        // Sends a Content-Length header instead of chunking; exactly body.length bytes must then
        // be written.
        connection.setFixedLengthStreamingMode(body.length);

        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int status = connection.getResponseCode();
            // For 4xx/5xx statuses the body is on the error stream, since getInputStream would
            // throw; a null stream leaves response empty.
            InputStream stream = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            String response = "";
            if (stream != null) {
                try (InputStream input = stream) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    response = new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            }

            // Any non-2xx status fails with the status and response text, e.g. a 500 with body X
            // gives "HTTP 500: X".
            if (status < 200 || status >= 300) {
                return JobResult.failure(job.jobId, "HTTP " + status + ": " + response);
            }

            // Stays null when the reply has no such attribute; the job still succeeds. Only the
            // first match is used.
            String receiptNumber = null;
            Matcher matcher = RECEIPT_NUMBER.matcher(response);
            if (matcher.find()) {
                receiptNumber = matcher.group(1);
            }
            return JobResult.success(job.jobId, receiptNumber);
        } finally {
            // Runs on every exit, including the early failure return above.
            connection.disconnect();
        }
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
