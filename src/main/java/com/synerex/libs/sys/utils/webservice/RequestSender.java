/*
 * Runs one HTTP GET or POST at a time on a daemon thread and reports the response body or an error
 * string to a Delegate. Callers set the URL, timeout, credentials and content type, then call
 * sendGetRequest or sendPostRequest. These store the request and start a Requester if a delegate
 * is set, the network is up and no earlier thread is alive. Requester builds a new
 * DefaultHttpClient for each call and reads the whole body. It delivers the result on the worker
 * thread, or through a Handler made on the constructing thread when inCurrentThread is true.
 * destroy drops the delegate and the handler, so a late result goes nowhere.
 */
package com.synerex.libs.sys.utils.webservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.synerex.libs.sys.utils.CheckInetConnect;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Simple request sender.
 * For send post or get request. Default timeout of request = 20000 ms <br>
 * <p/>
 * <blockquote>Class RequestSender<pre>
 * <p/>
 * RequestSender(Context, boolean inCurrentThread) - inCurrentThread (if true, then delegate callback in current thread) <br>
 * RequestSender(Context) - callback in delegate
 * setUrl(String)
 * setContentType(String)
 * setUsernamePassword(String,String)
 * setDelegate(Delegate)
 * send***Requet(String or List<NameValuePair>)
 * cancel()
 * destroy()
 * setEntityInBodyHttpPost true/false
 * setTimeout
 * Callback Delegate methods:
 * requestSenderError(String)
 * requestSenderResult(String) //with json
 * </pre>
 * <p/>
 * </blockquote>
 */
public class RequestSender {


    /**
     * These are not final, so callers can replace the messages; TIMEOUT_ERROR is also what the
     * delegate receives for any exception during a request.
     */
    public static String TIMEOUT_ERROR = "Timeout error. Please, check internet connection";
    public static String ERROR_NO_INTRENET = "No internet connection";

    private static final int PORT_HTTP_DEFAULT = 80;
    private static final int PORT_HTTPS_DEFAULT = 443;
    /**
     * Total delay in ms, split in half between the connect timeout and the read timeout.
     */
    private static final int MAX_DELAY_DEFAULT = 20000;

    /**
     * Bundle keys for the response text and the success flag sent from the worker thread to the
     * Handler.
     */
    private static final String RESULT_REQUEST = "RESULT_REQUEST";
    private static final String IS_SUCCES_REQUEST = "IS_SUCCES_REQUEST";

    /**
     * The last request thread; isBusy and cancel look only at this one.
     */
    private Thread thread;
    private boolean isGetRequest, inCurrentThread, entityInBodyHttpPost;

    private String username, password;
    private String contentType;
    /**
     * urlString is the base address; request is the GET query string, which only GET appends after
     * "?".
     */
    private String urlString, request;

    private int maxDelay;

    private Context context;
    private Handler requestHendler;
    private Delegate delegate;

    private List<NameValuePair> postParameters;

    public RequestSender(Context context, boolean inCurrentThread) {
        this.context = context;
        this.inCurrentThread = inCurrentThread;
        // Must run on a thread with a Looper, since initHandlers creates a Handler bound to the
        // current thread.
        initHandlers();
        postParameters = new ArrayList<NameValuePair>();
        this.entityInBodyHttpPost = false;
        maxDelay = MAX_DELAY_DEFAULT;
    }

    public RequestSender(Context context) {
        this(context, false);
    }

    public void setUrl(String urlString) {
        this.urlString = urlString;
    }

    /**
     * If true, then set post parameters only as body of post,
     * if parameters more then 1, then all parameters joining as for post parameters;
     *
     * @return
     */
    public boolean isEntityInBodyHttpPost() {
        return entityInBodyHttpPost;
    }

    public void setEntityInBodyHttpPost(boolean entityInBodyHttpPost) {
        this.entityInBodyHttpPost = entityInBodyHttpPost;
    }

    /**
     * Halved in httpRequest: setTimeout(5000) gives 2500 ms to connect and 2500 ms between reads,
     * so a slow reply can take longer than maxDelay overall.
     */
    public void setTimeout(int maxDelay) {
        this.maxDelay = maxDelay;
    }

    private void sendRequest() {
        // With no delegate the request is dropped silently, and so is a request made while a
        // thread is alive. No internet is reported at once on the caller's thread.
        if (delegate != null) {
            if (CheckInetConnect.isInetConnect(context)) {
                if (!isBusy()) {
                    thread = new Thread(new Requester());
                    // Daemon threads do not keep the JVM alive; minimum priority is used only when
                    // results are delivered directly on the worker thread.
                    thread.setDaemon(true);
                    if (!inCurrentThread) {
                        thread.setPriority(Thread.MIN_PRIORITY);
                    }
                    thread.start();

                }
            } else {
                delegate.requestSenderError(ERROR_NO_INTRENET);

            }
        }

    }

    public void cancel() {
        if (thread != null) {
            if (thread.isAlive() && !thread.isInterrupted()) {
                // interrupt only sets the thread's flag; Requester does not check that flag
                // itself.
                thread.interrupt();
            }
        }
    }

    /**
     * send http request in another thread;
     *
     * @param request
     */
    public void sendGetRequest(String request) {
        Log.d("DEBUG", "RequestSender->sendGetRequest: " + request);
        // Only spaces are escaped here; other characters must already be encoded, for example by
        // RequestManager.getGetRequestFromParams.
        this.request = request.replaceAll(" ", "%20");
        isGetRequest = true;

        sendRequest();
    }

    public void sendPostRequest(List<NameValuePair> request) {
        Log.d("DEBUG", "sendPostRequest:" + request);
        // The list is kept by reference and read later on the worker thread; destroy calls clear
        // on it, which also empties the caller's list.
        this.postParameters = request;
        isGetRequest = false;

        sendRequest();
    }

    public interface Delegate {
        /**
         * error in request
         *
         * @param errorDesc
         */
        void requestSenderError(String errorDesc);

        /**
         * result from server. Result like string
         *
         * @param data
         */
        void requestSenderResult(String data);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    private Header getHeaderUsernamePassword() {
        String encoding = null;
        Header headet = null;
        // Builds "Basic " plus the Base64 of "username:password" in the default charset, with
        // NO_WRAP so the header stays on one line. If either value is null or empty, no header is
        // made.
        if (username != null && username.length() > 0 && password != null && password.length() > 0) {
            String userNamePassword = username + ":" + password;
            encoding = Base64.encodeToString(userNamePassword.getBytes(), Base64.NO_WRAP);
            headet = new BasicHeader("Authorization", "Basic " + encoding);
        }
        return headet;
    }

    private Header getContentType() {
        Header headet = null;
        // A null or empty contentType gives null instead of a header.
        if (contentType != null && contentType.length() > 0) {
            headet = new BasicHeader("Content-Type", contentType);
        }
        return headet;
    }

    /**
     * Parse input parameters to post request format
     *
     * @param params
     * @return
     */
    public static List<NameValuePair> getPostRequestFromParams(HashMap<String, String> params) {
        List<NameValuePair> result = null;
        // Same conversion as RequestManager.getPostRequestFromParams: a null or empty map gives
        // null.
        if (params != null && !params.isEmpty()) {

            result = new ArrayList<NameValuePair>();

            Set<Map.Entry<String, String>> listValue = params.entrySet();
            for (Map.Entry<String, String> entry : listValue) {
                result.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        return result;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * set credentials for basic authorization
     * null or empty - don't write Authorization
     *
     * @param name
     * @param password
     */
    public void setUsernamePassword(String name, String password) {
        this.username = name;
        this.password = password;
    }

    private void initHandlers() {
        requestHendler = new Handler() {
            // Runs on the thread that constructed the sender, so Delegate callbacks arrive there
            // when inCurrentThread is true.
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (delegate != null) {
                    Bundle bundle = msg.getData();
                    boolean isRez = bundle.getBoolean(IS_SUCCES_REQUEST);
                    String result = bundle.getString(RESULT_REQUEST);
                    Log.d("DEBUG", "Answer from server:" + result);
                    if (isRez) {
                        delegate.requestSenderResult(result);
                    } else {
                        delegate.requestSenderError(result);
                    }
                }

            }
        };
    }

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

    private class Requester implements Runnable {


        @Override
        public void run() {


            // Stays TIMEOUT_ERROR if httpRequest throws, so every failure, not only timeouts, is
            // reported with this message.
            String result = TIMEOUT_ERROR;
            // Success only means no exception was thrown; an HTTP error status still returns its
            // body as a result.
            boolean isRez = true;
            try {
                result = httpRequest();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ERROR", getClass().getName() + "->Requester ERROR: " + e.toString());
                isRez = false;
            }


            // destroy() may have cleared the handler and the delegate while the request ran.
            Handler handler = requestHendler;
            Delegate listener = delegate;
            // inCurrentThread sends the result through the Handler to the constructing thread;
            // otherwise the delegate is called here on the worker thread.
            if (inCurrentThread) {
                if (handler != null) {
                    Message message = handler.obtainMessage();
                    Bundle bundle = message.getData();
                    bundle.putBoolean(IS_SUCCES_REQUEST, isRez);
                    bundle.putString(RESULT_REQUEST, result);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            } else if (listener != null) {
                Log.d("DEBUG", "Answer from server:" + result);
                if (isRez) {
                    listener.requestSenderResult(result);
                } else {
                    listener.requestSenderError(result);
                }
            }

        }

        private String httpRequest() throws Exception {
            //Link requist
            String strUrl = urlString;
            // The query is only used for GET; the POST branch sends to urlString alone.
            if (request != null) strUrl = strUrl + "?" + request;
            String line;

            HttpResponse httpResponse;
            DefaultHttpClient httpClient;


            HttpParams httpParams = new BasicHttpParams();
            // With the default 20000 ms this gives 10000 ms for connecting and 10000 ms for the
            // socket timeout.
            int timeoutConnection = maxDelay / 2;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = timeoutConnection;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            if (isGetRequest) {
                //Send GET
                httpClient = new DefaultHttpClient(httpParams);
                HttpGet gerRequest = new HttpGet(strUrl);
                // Same check as getHeaderUsernamePassword, so addHeader never receives null here.
                if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                    gerRequest.addHeader(getHeaderUsernamePassword());
                }

                if (contentType != null) {
                    gerRequest.addHeader(getContentType());
                }

                httpResponse = httpClient.execute(gerRequest);
            } else {

                //Send POST
                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();


                // POST uses its own scheme registry and a thread-safe connection manager: plain
                // HTTP on port 80, and TLS on port 443 with the default SSL socket factory. GET
                // uses DefaultHttpClient's defaults.
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), PORT_HTTP_DEFAULT));
                schemeRegistry.register(new Scheme("https", sslFactory, PORT_HTTPS_DEFAULT));

                ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

                httpClient = new DefaultHttpClient(ccm, httpParams);
                HttpPost httpPost = new HttpPost(urlString);
                HttpEntity requestEntity;

                // With entityInBodyHttpPost set and exactly one pair, only that pair's value is
                // sent as the raw body; otherwise all pairs are form-encoded.
                if (postParameters != null && entityInBodyHttpPost && postParameters.size() == 1) {
                    requestEntity = new StringEntity(postParameters.get(0).getValue());
                } else {
                    requestEntity = new UrlEncodedFormEntity(postParameters);
                }

                if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                    httpPost.addHeader(getHeaderUsernamePassword());
                }

                // The header goes on both the request and the entity; the cast holds because
                // UrlEncodedFormEntity extends StringEntity.
                if (contentType != null) {
                    Header headerContentType = getContentType();
                    httpPost.addHeader(headerContentType);
                    ((StringEntity) requestEntity).setContentType(headerContentType);
                }


                httpPost.setEntity(requestEntity);

                httpResponse = httpClient.execute(httpPost);
            }

            //Get the data in the entity
            InputStream in = httpResponse.getEntity().getContent();
            // readLine drops line breaks, so the returned body is every line joined without
            // separators; the reader uses the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer answer = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                answer.append(line);
            }

            // Shutting down the connection manager closes this call's connections, since each call
            // makes its own client.
            httpClient.getConnectionManager().shutdown();
            return answer.toString();
        }
    }

    /**
     * function for detect BUSY status
     *
     * @return true while an earlier request thread is still running; a new request is then not sent
     */
    public boolean isBusy() {
        return thread != null && thread.isAlive();
    }
}
