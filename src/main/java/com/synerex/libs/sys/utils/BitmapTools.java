/*
 * Converts Android bitmaps to and from Base64 text and files, and fetches images or raw files over
 * HTTP. Every method is static and holds no state; the shared values are the constants for
 * five-second connect and read limits and the chunk cap for downloads. encodeTobase64 and
 * decodeBase64 use the same DEFAULT Base64 flags, so text from one can be fed to the other. The
 * four-argument bitmapFromUrl builds its own Apache client per call and adds a Basic Authorization
 * header only when both credentials are non-empty. urlToFile copies each URL in a map to the file
 * path used as its key, logging failures and moving on.
 */
package com.synerex.libs.sys.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BitmapTools {

    /**
     * Caps the number of read calls in urlToFile, not bytes: with its 1024-byte buffer, 20000
     * reads allow at most 20,480,000 bytes before copying stops.
     */
    private static final int FILE_SIZE_MAX = 100 * 200;
    private static final int READ_TIMEOUT = 5 * 1000;
    private static final int CONNECTION_TIMEOUT = 5 * 1000;

    /**
     * Compresses into memory at the given format and quality (0 to 100, ignored for lossless PNG)
     * and then encodes the bytes; DEFAULT flags insert line breaks, which decodeBase64 accepts.
     */
    public static String encodeTobase64(Bitmap image, Bitmap.CompressFormat compress, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compress, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Writes the compressed bitmap straight to path, creating or overwriting the file; if path
     * cannot be opened it throws before compressing, and the file stream is closed in finally even
     * when compress throws.
     */
    public static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat compress, int quality, String path) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        FileOutputStream outputStream = new FileOutputStream(path);
        try {
            bitmap.compress(compress, quality, outputStream);
            outputStream.flush();
            outStream.flush();
        } finally {
            outputStream.close();
            outStream.close();
        }
    }

    /**
     * Returns null when the decoded bytes are not a readable image, while Base64.decode throws
     * IllegalArgumentException on malformed text. With options.inJustDecodeBounds set, only the
     * size fields of options are filled and the result is null.
     */
    public static Bitmap decodeBase64(String input, BitmapFactory.Options options) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, options);
    }

    /**
     * Decodes the response stream directly without buffering it; the result is null if the data is
     * not an image, and connection or HTTP errors propagate to the caller. The stream is closed in
     * finally whether decoding succeeds or not.
     */
    public static Bitmap bitmapFromUrl(String url, BitmapFactory.Options options) throws Exception {
        Bitmap bitmap = null;
        URL url2 = new URL(url);
        URLConnection conn = url2.openConnection();
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        InputStream inputStream = conn.getInputStream();
        try {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            inputStream.close();
        }
        return bitmap;
    }

    /**
     * Works like the two-argument overload but through Apache HttpClient so credentials can be
     * sent; a null or empty user or password sends the request without authentication. Whatever
     * body the server returns, including one sent with an error status, is handed to the decoder.
     */
    public static Bitmap bitmapFromUrl(String url, String user, String password, BitmapFactory.Options options) throws Exception {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);

        DefaultHttpClient httpclient = new DefaultHttpClient(params);
        HttpGet httpget = new HttpGet(url);
        // Same test as inside getHeaderUsernamePassword, so the header added here is never null.
        if (user != null && user.length() > 0 && password != null && password.length() > 0) {
            httpget.addHeader(getHeaderUsernamePassword(user, password));
        }
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            return bitmap;
        } finally {
            // Each call builds its own client, so shutting down its connection manager releases
            // this request's socket, also when the request fails; the client is not reused.
            httpclient.getConnectionManager().shutdown();
            httpget.abort();
        }
    }

    /**
     * Joins the pair as user:password and Base64-encodes it with NO_WRAP so the header value has
     * no line break; for example user "u" and password "p" give "Basic dTpw". Returns null if
     * either value is null or empty.
     */
    private static Header getHeaderUsernamePassword(String username, String password) {
        Header header = null;
        if (username != null && username.length()>0 && password != null && password.length()>0) {
            String base64EncodedCredentials = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
            header = new BasicHeader("Authorization", "Basic " + base64EncodedCredentials);
        }
        return header;
    }

    /**
     * Downloads each map value, read as a URL, to the file named by its key, one entry after
     * another on the calling thread. Errors are logged per entry and never thrown, so one bad URL
     * or path does not stop the rest; a null or empty map does nothing.
     */
    public static void urlToFile(Map<String, String> map) {
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    URL url = new URL(entry.getValue());
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(CONNECTION_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = conn.getInputStream();
                        os = new FileOutputStream(new File(entry.getKey()));
                        byte[] buffer = new byte[1024];
                        int read;
                        int count = 0;
                        // Ends when read reports end of stream (-1) or after FILE_SIZE_MAX reads,
                        // whichever comes first; count tracks reads, not bytes, and a single read
                        // may return fewer bytes than the buffer holds.
                        while ((read = is.read(buffer)) > 0 && count < FILE_SIZE_MAX) {
                            os.write(buffer, 0, read);
                            count ++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("ERROR", " BitmapTools->bitmapUrlToFile " + e);
                    } finally {
                        // Flushes and closes the file before the input stream; a file opened
                        // before a failure stays on disk with whatever bytes were written.
                        try {
                            if (os != null) {
                                os.flush();
                                os.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("ERROR", " BitmapTools->bitmapUrlToFile " + e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ERROR", " BitmapTools->bitmapUrlToFile " + e);
                }
            }
        }
    }

}
