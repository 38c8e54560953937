/*
 * Any well-formed POST gets success="true" and status 0 whatever commands it holds, unlike a real
 * fiscal printer, which can report a refused command.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Stand-in for an ePOS-XML fiscal printer: answers POST /cgi-bin/fpmate.cgi on 127.0.0.1. Each
 * printerFiscalReceipt is printed under the next receipt number, returned as fiscalReceiptNumber;
 * a body that is not well-formed XML gets HTTP 400 with the parser's message.
 */
public final class FiscalPrinter implements AutoCloseable {
    private final HttpServer server;
    private int receipts;

    public FiscalPrinter() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cgi-bin/fpmate.cgi", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "");
            return;
        }
        Document request;
        try {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
        } catch (SAXException e) {
            reply(exchange, 400, e.getMessage());
            return;
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        String info = "";
        if (request.getElementsByTagName("printerFiscalReceipt").getLength() > 0) {
            synchronized (this) {
                // Numbering starts at zero per instance, so the first receipt is 1.
                info = "<addInfo fiscalReceiptNumber=\"" + ++receipts + "\"/>";
            }
        }
        reply(exchange, 200, "<response success=\"true\" code=\"\" status=\"0\">" + info + "</response>");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
