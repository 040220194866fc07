/*
 * Runs one HTTP GET or POST at a time on a daemon worker thread and hands the response body, read
 * as one string, to a Delegate. sendGetRequest and sendPostRequest store the query or the form
 * fields in instance fields, then sendRequest checks connectivity and the busy flag before
 * starting a Requester. The Requester reads those shared fields and builds a fresh client with
 * http and https schemes. It reports either through a Handler created with the sender
 * (inCurrentThread) or directly from the worker. isBusy is set when a thread starts and cleared
 * when it ends, and a send made while busy is dropped with no callback.
 */
package com.garrovik.mppsenforcementplus.webservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.garrovik.mppsenforcementplus.R;
import com.synerex.libs.sys.utils.CheckInetConnect;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RequestSender {

    /**
     * Static, and overwritten with localized text by each constructor, so every sender in the
     * process shares the latest value.
     */
    public static String TIMEOUT_ERROR = "Timeout error. Please, check internet connection";
    public static String ERROR_NO_INTRENET = "No internet connection";

    // type of messages between handlers
    private static final String IS_SUCCES_REQUEST = "IS_SUCCES_REQUEST";
    private static final String RESULT_REQUEST = "RESULT_REQUEST";
    /**
     * Total budget in milliseconds; httpRequest splits it evenly into connect and read timeouts,
     * so 20000 gives 10000 each.
     */
    private static final int MAX_DELAY_DEFAULT = 20000;
    private static final int PORT_HTTPS_DEFAULT = 443;
    private static final int PORT_HTTP_DEFAULT = 80;

    private Context context;
    private String urlString;
    private String request;
    private List<NameValuePair> postParameters;
    private Handler requestHendler;
    private Delegate delegate;
    /**
     * When true, results travel through requestHendler to the thread that constructed the sender;
     * when false, the delegate is called on the worker thread.
     */
    private boolean inCurrentThread;
    private boolean isBusy;
    /**
     * When this is set and there is exactly one post parameter, that parameter's value is sent as
     * the raw body instead of being form-encoded.
     */
    private boolean entityInBodyHttpPost;
    private String username;
    private String password;
    private String contentType;
    private int maxDelay;
    /**
     * Chooses the branch in httpRequest; sendGetRequest and sendPostRequest set it just before
     * calling sendRequest.
     */
    private boolean isGetRequest;

    private class Requester implements Runnable {

        @Override
        public void run() {
            boolean isOk = true;
            // The delegate receives this text whenever httpRequest throws, whatever the cause,
            // because result keeps its initial value; the exception itself only goes to the log.
            String result = TIMEOUT_ERROR;
            try {
                result = httpRequest();
            } catch (Exception e) {
                isOk = false;
                e.printStackTrace();
                Log.e("MPay2ParkEnforcement", getClass().getName()
                        + "->Requester ERROR: " + e.toString());
            }
            // In Handler mode the delegate runs on the thread that built this sender. Otherwise it
            // runs here on the worker thread. destroy() may have cleared both while the request ran.
            Handler handler = requestHendler;
            // Both references are copied once, so the check and the call below use the same object
            // even if destroy() clears the fields in between.
            Delegate listener = delegate;
            if (inCurrentThread) {
                if (handler != null) {
                    // Send message throw handler
                    Message messageResult = handler.obtainMessage();
                    Bundle data = messageResult.getData();
                    data.putBoolean(IS_SUCCES_REQUEST, isOk);
                    data.putString(RESULT_REQUEST, result);
                    messageResult.setData(data);
                    handler.sendMessage(messageResult);
                }
            } else if (listener != null) {
                if (isOk)
                    listener.requestSenderResult(result);
                else
                    listener.requestSenderError(result);
            }

            // Cleared only after the result has been delivered or posted. In direct mode, a
            // delegate that starts a new request from inside its callback finds the sender still
            // busy, and that send is dropped.
            isBusy = false;
        }

        private String httpRequest() throws Exception {
            String requestString = urlString;
            // request keeps the query from the last GET; only the GET branch uses requestString,
            // while the POST uses urlString unchanged.
            if (request != null)
                requestString += "?" + request;

            HttpParams httpParameters = new BasicHttpParams();
            // Set timeout for connection. ONLY for
            // connection request, not for response!
            HttpConnectionParams.setConnectionTimeout(httpParameters, maxDelay / 2);
            // Set timeout for response waiting
            HttpConnectionParams.setSoTimeout(httpParameters, maxDelay / 2);

            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());

            SSLSocketFactoryRequest sf = new SSLSocketFactoryRequest(trustStore);
            Scheme httpScheme = new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), PORT_HTTP_DEFAULT);
            // https URLs use SSLSocketFactoryRequest, with port 443 when the URL names no port;
            // http uses plain sockets with port 80 as the default.
            Scheme httpsScheme = new Scheme("https", sf, PORT_HTTPS_DEFAULT);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(httpScheme);
            schemeRegistry.register(httpsScheme);

            // A new client and connection manager are built for every request and shut down after
            // the body is read, so nothing is pooled between requests.
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                    httpParameters, schemeRegistry);
            DefaultHttpClient httpclient = new DefaultHttpClient(cm,
                    httpParameters);

            HttpResponse response;
            if (isGetRequest) {
                HttpGet httpGet = new HttpGet(requestString);
                // Basic auth is added only when both username and password are non-empty, the same
                // condition getHeaderUsernamePassword checks.
                if (username != null && !username.isEmpty() && password != null
                        && !password.isEmpty()) {
                    httpGet.addHeader(getHeaderUsernamePassword());
                }
                if (contentType != null) {
                    httpGet.addHeader(getContentType());
                }
                response = httpclient.execute(httpGet);
            } else {
                HttpPost httpPost = new HttpPost(urlString);
                HttpEntity httpEntity;
                // The raw-body path needs all three conditions: a list, the flag, and exactly one
                // pair. One pair ("json", "{...}") sends just {...}; otherwise every pair is
                // form-encoded.
                if (postParameters != null
                        && entityInBodyHttpPost
                        && postParameters.size() == 1) {
                    httpEntity = new StringEntity(postParameters.get(0)
                            .getValue());
                } else
                    httpEntity = new UrlEncodedFormEntity(postParameters);

                if (username != null && !username.isEmpty() && password != null
                        && !password.isEmpty()) {
                    httpPost.addHeader(getHeaderUsernamePassword());
                }
                // Both entity types extend StringEntity, so the cast holds; the content type is
                // set on the entity as well as on the request.
                if (contentType != null) {
                    Header contentTypeHeader = getContentType();
                    httpPost.addHeader(contentTypeHeader);
                    ((StringEntity) httpEntity).setContentType(contentTypeHeader);
                }
                httpPost.setEntity(httpEntity);
                response = httpclient.execute(httpPost);
            }

            // Lines are joined without separators, so a multi-line body loses its line breaks; the
            // reader uses the platform default charset.
            InputStream iStream = response.getEntity().getContent();
            BufferedReader bfReader = new BufferedReader(
                    new InputStreamReader(iStream));
            StringBuffer bfBuffer = new StringBuffer();

            String readString = null;

            while ((readString = bfReader.readLine()) != null) {
                bfBuffer.append(readString);
            }

            httpclient.getConnectionManager().shutdown();

            return bfBuffer.toString();
        }
    }

    public RequestSender(Context context, boolean inCurrentThread) {
        this.context = context;
        this.inCurrentThread = inCurrentThread;
        ERROR_NO_INTRENET = context.getString(R.string.no_internet_error);
        TIMEOUT_ERROR = context.getString(R.string.timeout_error);

        isBusy = false;
        // The Handler is created here, so it is bound to the constructing thread's Looper;
        // constructing on a thread without a Looper throws.
        initHandlers();

        // Starts with an empty list rather than null.
        postParameters = new ArrayList<NameValuePair>();
        entityInBodyHttpPost = false;

        maxDelay = MAX_DELAY_DEFAULT;
    }

    public RequestSender(Context context) {
        this(context, false);
    }

    public void setUrl(String url) {
        this.urlString = url;
    }

    public boolean isEntityInBodyHttpPost() {
        return entityInBodyHttpPost;
    }

    public void setEntityInBodyHttpPost(boolean entityInBodyHttpPost) {
        this.entityInBodyHttpPost = entityInBodyHttpPost;
    }

    public void setTimeout(int delayMillis) {
        this.maxDelay = delayMillis;
    }

    private void sendRequest() {
        // Without a delegate nothing is sent, and not even the no-internet error is reported.
        if (delegate == null)
            return;
        // When offline, the error is delivered at once on the calling thread, even in Handler
        // mode.
        if (CheckInetConnect.isInetConnect(context)) {

            if (!isBusy()) {
                isBusy = true;
                Requester requester = new Requester();
                Thread t = new Thread(requester);
                // Daemon threads do not keep the process alive; only direct-mode requests run at
                // minimum priority.
                t.setDaemon(true);
                if (!inCurrentThread)
                    t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        } else {
            delegate.requestSenderError(ERROR_NO_INTRENET);
        }

    }

    public void sendGetRequest(String request) {
        Log.d("DEBUG", "RequestSender->sendGetRequest: " + request);
        // Only spaces are escaped here, so "a b" becomes "a%20b". Other characters are sent as
        // given, so callers encode them beforehand, as getGetRequestFromParams does.
        this.request = request.replaceAll(" ", "%20");
        isGetRequest = true;
        sendRequest();

    }

    public void sendPostRequest(List<NameValuePair> postParameters) {
        this.postParameters = postParameters;
        isGetRequest = false;
        sendRequest();

    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    private Header getHeaderUsernamePassword() {
        if (username == null || username.isEmpty() || password == null
                || password.isEmpty())
            return null;
        String userPass = username + ":" + password;
        // user:pass is Base64-encoded on a single line (NO_WRAP), as the Basic scheme expects.
        String credentials = Base64.encodeToString(userPass.getBytes(),
                Base64.NO_WRAP);
        return new BasicHeader("Authorization", "Basic "
                + credentials);
    }

    private Header getContentType() {
        if (contentType == null || contentType.isEmpty())
            return null;
        return new BasicHeader("Content-Type", contentType);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setUsernamePassword(String username, String password) {
        this.username = username;
        this.password = password;
    }

    private void initHandlers() {
        requestHendler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // delegate is read when the message is handled, so a delegate cleared by destroy()
                // after posting receives nothing.
                if (delegate != null) {
                    Bundle data = msg.getData();
                    boolean isOk = data.getBoolean(IS_SUCCES_REQUEST);
                    String result = data.getString(RESULT_REQUEST);
                    if (isOk)
                        delegate.requestSenderResult(result);
                    else
                        delegate.requestSenderError(result);
                }
            }
        };
    }

    public boolean isBusy() {
        return isBusy;
    }

    /**
     * Clearing the delegate and handler drops results of a request still running in its thread;
     * after this, sends do nothing until a delegate is set again.
     */
    public void destroy() {
        urlString = null;
        request = null;
        delegate = null;
        context = null;
        requestHendler = null;
        if (postParameters != null) {
            postParameters.clear();
        }
    }

    /**
     * Callbacks run on the constructing thread in Handler mode, on the worker thread otherwise,
     * and on the caller's thread for the no-internet error.
     */
    public interface Delegate {
        public void requestSenderResult(String result);

        public void requestSenderError(String error);
    }
}
