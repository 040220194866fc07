/*
 * Sends XML requests for stall and plate lookups to one of two hosts and turns the XML reply into
 * lists for the delegate. getStallInfo and getPlateInfo fill an asset template, record the service
 * and URL they target in currentMethod and currentMethodURL, and pass the XML to request, which
 * posts it through the shared RequestSender. The sender callback, wired once in initRequestSender,
 * passes non-empty replies to parse, which deserializes them with XStream and picks the result
 * list by currentMethod. parse reads that pair of fields again when the reply arrives, so a second
 * lookup started before the first reply comes back changes how the first reply is read.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.synerex.libs.sys.utils.AssetUtils;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.xml.Envelope;
import com.garrovik.mppsenforcementplus.data.xml.PlateInfo;
import com.garrovik.mppsenforcementplus.data.xml.StallInfo;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class IntellapayManager extends RequestManager {

    public static final String T2_IRIS_URL = "https://api.digitalpaytech.com/services/";
    public static final String T2_EMS_URL = "https://www.intellapay.com/services/";

    public static final String STALL_INFO_SERVICE = "StallInfoService";
    public static final String PLATE_INFO_SERVICE = "PlateInfoService";

    public static final String VALID_STATUS = "Valid";
    public static final String EXPIRED_STATUS = "Expired";
    public static final String ALL_STATUS = "All";

    private static final String REQUEST_TMPL = "intellapayRequestTemplate.xml";
    private static final String PLATE_INFO_TMPL = "intellapayPlateInfoTemplate.xml";

    /**
     * Placeholders in the asset templates. Each is passed to replaceAll as a regex, but % has no
     * special meaning in Java regex, so each matches literally and every occurrence in the
     * template is replaced.
     */
    private static final String STALLFROM_SOAP = "%stallfrom%";
    private static final String STALLTO_SOAP = "%stallto%";
    private static final String STALLSTATUS_SOAP = "%stallstatus%";
    private static final String USERNAME_SOAP = "%username%";
    private static final String PASSWORD_SOAP = "%password%";
    private static final String TOKEN_SOAP = "%token%";
    private static final String PLATE_NUMB_SOAP = "%plateNumber%";

    private static final String BODY_TAG = "body";

    /**
     * Configured once in the constructor and reused for every reply in parse.
     */
    private XStream xstream;
    /**
     * Holds the last parsed reply. It is set to null at the start of each parse and stays null
     * when deserialization fails.
     */
    private Envelope envelope;

    /**
     * Set by the lookup methods before each request. request reads the URL and parse reads the
     * method, so both describe only the most recent lookup.
     */
    private String currentMethod;
    private String currentMethodURL;

    public IntellapayManager(Context _context) {
        super(_context);

        // The sender must exist before any lookup, because getStallInfo, getPlateInfo and request
        // all reject the call when requestSender is null.
        initRequestSender();

        xstream = new XStream();
        // NoTypePermission.NONE clears all permissions, so the lines after it form an allowlist:
        // null, primitives, arrays, collections, maps, four value types and every class in
        // Envelope's package or its subpackages. A reply naming any other class makes fromXML
        // throw, which parse reports through managerError.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.addPermission(ArrayTypePermission.ARRAYS);
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypes(new Class[]{String.class, Date.class, BigDecimal.class, BigInteger.class});
        xstream.allowTypesByWildcard(new String[]{Envelope.class.getPackage().getName() + ".**"});
        xstream.processAnnotations(Envelope.class);
    }

    private void initRequestSender() {

        // The sender is created only once. When no delegate is set, its callback drops the reply,
        // so parse does not run and resultValues keeps its previous contents.
        if (requestSender == null) {
            requestSender = new RequestSender(context, true);
            requestSender.setEntityInBodyHttpPost(true);
            requestSender.setDelegate(new RequestSender.Delegate() {
                @Override
                public void requestSenderResult(String result) {
                    if (delegate != null) {
                        if (result != null && result.length() > 0) {
                            parse(result);
                        } else {
                            Log.e("MPay2ParkEnforcement", getClass().getName() + " -> requestSenderResult : result from server is fail !");
                            delegate.managerError(context.getString(R.string.incorrect_answer_server));
                        }
                    }
                }

                @Override
                public void requestSenderError(String messageError) {
                    if (delegate != null) {
                        delegate.managerError(messageError);
                    }
                }
            });
        }
    }

    /**
     * Maps the API type, in any letter case, to a host prefix: Intellapay gives T2_EMS_URL and
     * T2_IRIS gives T2_IRIS_URL. An empty type yields an empty string silently. Any other value
     * also yields an empty string, but reports managerError first. T2_API must not be null,
     * because compareToIgnoreCase is called on it.
     */
    public String baseAPIURL(String T2_API) {
        if (T2_API.compareToIgnoreCase("Intellapay") == 0) {
            return T2_EMS_URL;
        } else if (T2_API.compareToIgnoreCase("T2_IRIS") == 0) {
            return T2_IRIS_URL;
        } else if (T2_API.isEmpty()) {
            return "";
        }

        if (delegate != null) {
            delegate.managerError(" Incorrect T2 API type '" + T2_API + "'");
        }
        return "";
    }

    /**
     * Example: stallInfoURL("t2_iris") is T2_IRIS_URL followed by StallInfoService. For an unknown
     * type the result is just "StallInfoService", after baseAPIURL has already reported the error.
     */
    public String stallInfoURL(String T2_API) {
        return baseAPIURL(T2_API) + STALL_INFO_SERVICE;
    }

    public String plateInfoURL(String T2_API) {
        return baseAPIURL(T2_API) + PLATE_INFO_SERVICE;
    }

    // Escapes a value for the XML template and for use as a replaceAll replacement
    private static String templateValue(String value) {
        // Example: "a&b$1" becomes "a&amp;b\$1". Without quoteReplacement, replaceAll would read
        // "$1" as a group reference.
        return Matcher.quoteReplacement(TextUtils.htmlEncode(value));
    }

    public void getStallInfo(String username, String password, String token, String T2_API, int stallfrom, int stallto, String stallstatus) {

        // The range must satisfy 0 <= stallfrom <= stallto, so 5..3 or -1..4 is rejected with
        // managerError and nothing is sent. Non-negative ints print as digits only, so the bounds
        // need no templateValue escaping.
        if (username == null || password == null || token == null || stallfrom < 0 || stallto < 0 || stallfrom > stallto
                || stallstatus == null || requestSender == null) {
            if (delegate != null) {
                delegate.managerError(" Incorrect request parametrs ");
            }
            return;
        }

        String request = AssetUtils.getFileContent(context, REQUEST_TMPL);

        request = request.replaceAll(STALLFROM_SOAP, Integer.toString(stallfrom));
        request = request.replaceAll(STALLTO_SOAP, Integer.toString(stallto));
        request = request.replaceAll(STALLSTATUS_SOAP, templateValue(stallstatus));
        request = request.replaceAll(USERNAME_SOAP, templateValue(username));
        request = request.replaceAll(PASSWORD_SOAP, templateValue(password));
        request = request.replaceAll(TOKEN_SOAP, templateValue(token));

        // Both fields are set before request, which posts to currentMethodURL. When the reply
        // arrives, parse reads currentMethod to choose the stallInfoResponse branch.
        currentMethod = IntellapayManager.STALL_INFO_SERVICE;
        currentMethodURL = IntellapayManager.this.stallInfoURL(T2_API);

        request(request);
    }

    public void getPlateInfo(String username, String password, String token, String T2_API, String plateNumber) {

        if (username == null || password == null || token == null || plateNumber == null || requestSender == null) {
            if (delegate != null) {
                delegate.managerError(" Incorrect request parametrs ");
            }
            return;
        }

        String request = AssetUtils.getFileContent(context, PLATE_INFO_TMPL);

        request = request.replaceAll(USERNAME_SOAP, templateValue(username));
        request = request.replaceAll(PASSWORD_SOAP, templateValue(password));
        request = request.replaceAll(TOKEN_SOAP, templateValue(token));
        request = request.replaceAll(PLATE_NUMB_SOAP, templateValue(plateNumber));

        // Makes parse use the plateInfoResponse branch for the reply to this post.
        currentMethod = IntellapayManager.PLATE_INFO_SERVICE;
        currentMethodURL = IntellapayManager.this.plateInfoURL(T2_API);

        request(request);
    }

    /**
     * Posts to the URL chosen by the last lookup. The XML travels as the single BODY_TAG
     * parameter, and getPostRequestFromParams together with setEntityInBodyHttpPost(true) decide
     * how it is placed in the POST.
     */
    private void request(String request) {
        if (requestSender == null || request == null || request.isEmpty()) {
            if (delegate != null) {
                delegate.managerError(" Incorrect request parametrs ");
            }
            return;
        }

        HashMap<String, String> paramsPost = new HashMap<String, String>();
        paramsPost.put(BODY_TAG, request);

        requestSender.setUrl(currentMethodURL);
        requestSender.sendPostRequest(getPostRequestFromParams(paramsPost));
    }

    /**
     * Resets resultValues and envelope on every reply. A reply for the other method or an empty
     * list ends in managerResult with an empty map; a reply that cannot be deserialized ends in
     * managerError.
     */
    private void parse(String result) {

        if (resultValues == null) {
            resultValues = new HashMap<>();
        } else {
            resultValues.clear();
        }
        envelope = null;

        try {
            // If the root element maps to an allowed class other than Envelope, this cast throws
            // ClassCastException, which the catch below reports like any other bad reply.
            envelope = (Envelope) xstream.fromXML(result);
            if (null != envelope && null != envelope.body
                    && null != currentMethod && !currentMethod.isEmpty() && currentMethodURL != null && !currentMethodURL.isEmpty()) {

                // The branch is chosen by currentMethod, compared ignoring case, and not by which
                // response element the body holds.
                if (currentMethod.compareToIgnoreCase(STALL_INFO_SERVICE) == 0
                        && null != envelope.body.stallInfoResponse
                        && null != envelope.body.stallInfoResponse.stallInfos
                        && envelope.body.stallInfoResponse.stallInfos.size() > 0) {

                    List<StallInfo> infos = envelope.body.stallInfoResponse.stallInfos;

                    // convertFields runs on every item before the list is stored. An exception
                    // from it is caught below, so the delegate gets managerError instead of a
                    // partly converted list.
                    for (StallInfo info : infos) {
                        info.convertFields();
                    }

                    resultValues.put(STALL_INFO_SERVICE, infos);

                } else if (currentMethod.compareToIgnoreCase(PLATE_INFO_SERVICE) == 0
                        && null != envelope.body.plateInfoResponse
                        && null != envelope.body.plateInfoResponse.plateInfos
                        && envelope.body.plateInfoResponse.plateInfos.size() > 0) {

                    List<PlateInfo> infos = envelope.body.plateInfoResponse.plateInfos;

                    for (PlateInfo info : infos) {
                        info.convertFields();
                    }

                    resultValues.put(PLATE_INFO_SERVICE, infos);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            if (delegate != null) {
                delegate.managerError(context.getString(R.string.incorrect_answer_server));
            }
            return;
        }

        if (delegate != null) {
            delegate.managerResult(resultValues);
        }
    }

    /**
     * Reports the sender's busy state, or false when no sender exists.
     */
    public boolean isBusy() {
        if (requestSender != null) {
            return requestSender.isBusy();
        }
        return false;
    }
}
