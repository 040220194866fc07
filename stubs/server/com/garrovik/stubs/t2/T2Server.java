// Stand-in for the T2 parking-payment service that the app's IntellapayManager calls: an HTTPS SOAP
// server for <base>StallInfoService and <base>PlateInfoService (bases IntellapayManager.T2_IRIS_URL
// and T2_EMS_URL, whose host names a run maps to 127.0.0.1 through stubs/hosts). It answers from its
// data file (T2Data) after checking login, password and token; statuses follow the clock.
package com.garrovik.stubs.t2;

import com.garrovik.stubs.HttpsStandIn;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Answers SOAP stall and plate queries over HTTPS from a JSON data file that each start() reads
 * afresh, also fixing the clock base for every purchase and expiry offset. Each post goes through
 * handle: requestElement parses the envelope and finds the service's request element, account
 * matches username, password and that service's token, and stallInfo or plateInfo builds the
 * reply. A failed login gives a 500 fault; any thrown error, such as a missing field, a
 * non-numeric stall bound or an unknown stallStatus, gives a 500 fault with its message. Entries
 * read Valid until start time plus the expiry offset in minutes.
 */
public class T2Server extends HttpsStandIn {
    public static final String SERVICES_PATH = "/services/";
    public static final String STALL_INFO_SERVICE = "StallInfoService";
    public static final String PLATE_INFO_SERVICE = "PlateInfoService";
    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    // namespace of the request and response elements (the app's asset templates use it)
    public static final String SERVICE_NS = "urn:t2:services";
    public static final String DEFAULT_DATA_FILE = "stubs/t2-data.json";
    public static final String KEYSTORE_FILE = "stubs/server/com/garrovik/stubs/t2/t2.p12";
    public static final String KEYSTORE_PASSWORD = "t2-stub";

    public static final String AUTH_FAULT = "Authentication failed";
    public static final String BAD_REQUEST_FAULT = "Malformed request";

    private final String dataFile;
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private volatile T2Data data;
    private volatile long startSeconds;

    public T2Server() {
        this(DEFAULT_DATA_FILE);
    }

    public T2Server(String dataFile) {
        super(KEYSTORE_FILE, KEYSTORE_PASSWORD);
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        T2Server t2 = new T2Server(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        t2.start(port);
        System.out.println("T2 stand-in serving " + SERVICES_PATH + STALL_INFO_SERVICE + " and "
                + SERVICES_PATH + PLATE_INFO_SERVICE + " on 127.0.0.1:" + t2.getPort());
        Thread.currentThread().join();
    }

    /**
     * Loads the data file afresh and serves on 127.0.0.1; the app's fixed URLs need port 443.
     */
    public synchronized void start(int port) throws IOException {
        data = gson.fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), T2Data.class);
        startSeconds = System.currentTimeMillis() / 1000;
        serve(port, Map.of(SERVICES_PATH + STALL_INFO_SERVICE, exchange -> handle(exchange, STALL_INFO_SERVICE),
                SERVICES_PATH + PLATE_INFO_SERVICE, exchange -> handle(exchange, PLATE_INFO_SERVICE)));
    }

    private void handle(HttpExchange exchange, String service) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String reply;
        try {
            Element request = requestElement(body, exchange.getRequestHeaders().getFirst("Content-Type"),
                    service.equals(STALL_INFO_SERVICE) ? "StallInfoRequest" : "PlateInfoByPlateRequest");
            T2Data.Account account = account(request, service);
            if (account == null) {
                status = 500;
                reply = fault(AUTH_FAULT);
            } else {
                reply = service.equals(STALL_INFO_SERVICE) ? stallInfo(account, request) : plateInfo(account, request);
            }
        } catch (Exception e) {
            status = 500;
            reply = fault(BAD_REQUEST_FAULT + ": " + e.getMessage());
        }
        send(exchange, status, "text/xml; charset=utf-8", reply);
    }

    /**
     * The app posts the XML as a raw text/plain body in ISO-8859-1, naming that charset; a body
     * without a named charset is left to the XML parser.
     */
    private static Element requestElement(byte[] body, String contentType, String name) throws Exception {
        Charset charset = charset(contentType);
        InputSource source = charset == null ? new InputSource(new ByteArrayInputStream(body))
                : new InputSource(new StringReader(new String(body, charset)));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(source);
        Element envelope = document.getDocumentElement();
        if (!SOAP_NS.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
            throw new IllegalArgumentException("no SOAP Envelope");
        }
        Element soapBody = child(envelope, SOAP_NS, "Body");
        Element request = soapBody == null ? null : child(soapBody, SERVICE_NS, name);
        if (request == null) throw new IllegalArgumentException("no " + name + " in the SOAP Body");
        return request;
    }

    private static Element child(Element parent, String namespace, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())
                    && (namespace == null ? n.getNamespaceURI() == null : namespace.equals(n.getNamespaceURI()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String value(Element request, String name) {
        Element e = child(request, null, name);
        if (e == null) throw new IllegalArgumentException("no " + name);
        return e.getTextContent().trim();
    }

    private T2Data.Account account(Element request, String service) {
        String login = value(request, "username");
        String password = value(request, "password");
        String token = value(request, "token");
        for (T2Data.Account a : data.accounts) {
            String accountToken = service.equals(STALL_INFO_SERVICE) ? a.stallInfoToken : a.plateInfoToken;
            if (a.login.equals(login) && a.password.equals(password) && accountToken.equals(token)) return a;
        }
        return null;
    }

    private String stallInfo(T2Data.Account account, Element request) {
        int from = Integer.parseInt(value(request, "stallFrom"));
        int to = Integer.parseInt(value(request, "stallTo"));
        String wanted = value(request, "stallStatus");
        if (!wanted.equalsIgnoreCase("All") && !wanted.equalsIgnoreCase("Valid") && !wanted.equalsIgnoreCase("Expired")) {
            throw new IllegalArgumentException("unknown stallStatus " + wanted);
        }
        StringBuilder items = new StringBuilder();
        for (T2Data.Stall s : account.stalls) {
            if (s.stallNumber < from || s.stallNumber > to) continue;
            String status = status(s.expiryOffsetMin);
            if (!wanted.equalsIgnoreCase("All") && !wanted.equalsIgnoreCase(status)) continue;
            items.append("<stallInfos>")
                    .append(element("stallNumber", Integer.toString(s.stallNumber)))
                    .append(element("setting", s.setting))
                    .append(element("status", status))
                    .append(element("purchaseDate", time(s.purchaseOffsetMin)))
                    .append(element("expiryDate", time(s.expiryOffsetMin)))
                    .append("</stallInfos>");
        }
        return envelope("StallInfoResponse", items);
    }

    private String plateInfo(T2Data.Account account, Element request) {
        String plate = value(request, "plateNumber");
        StringBuilder items = new StringBuilder();
        for (T2Data.Plate p : account.plates) {
            if (!p.plateNumber.equalsIgnoreCase(plate)) continue;
            items.append("<plateInfo>")
                    .append(element("plateNumber", p.plateNumber))
                    .append(element("regionName", p.regionName))
                    .append(element("status", status(p.expiryOffsetMin)))
                    .append(element("purchasedDate", time(p.purchaseOffsetMin)))
                    .append(element("expiryDate", time(p.expiryOffsetMin)))
                    .append("</plateInfo>");
        }
        return envelope("PlateInfoByPlateResponse", items);
    }

    private String status(int expiryOffsetMin) {
        return System.currentTimeMillis() / 1000 < startSeconds + expiryOffsetMin * 60L ? "Valid" : "Expired";
    }

    // UTC, e.g. 2024-05-01T12:30:00Z
    private String time(int offsetMin) {
        return Instant.ofEpochSecond(startSeconds + offsetMin * 60L).toString();
    }

    private static String envelope(String response, CharSequence items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
                + "<ns2:" + response + " xmlns:ns2=\"" + SERVICE_NS + "\">" + items + "</ns2:" + response + ">"
                + "</soap:Body></soap:Envelope>";
    }

    private static String fault(String text) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><soap:Fault>"
                + element("faultcode", "soap:Client") + element("faultstring", text)
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    private static String element(String name, String text) {
        String escaped = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }
}
