/*
 * Static HTTP helpers. Two GET methods stream a URL into a file and report a boolean; postJson
 * sends a JSON body and fetchFeed reads an RSS feed as text, both reporting through an HttpStatus.
 * Every starting address passes through toUrl, so one system property can send all of them to
 * another server, while redirect targets in fetchFeed are opened directly. Failures are mostly
 * turned into false or a status code, but postJson rethrows a malformed address and I/O failures
 * that happen before the response code is read.
 */
package esa.sentinel.data.http;

import android.util.Log;

import esa.sentinel.SentinelApplication;
import esa.sentinel.ui.fragments.tabs.AcquisitionTabFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpFetcher {
    private final static String CONTENT_TYPE_RSS_XML = "application/rss+xml";

    /**
     * Copied from SentinelApplication once, when this class is initialized; only downloadFile
     * reads it.
     */
    private static boolean debugLogging = SentinelApplication.isDebuggable();

    /**
     * Streams the response body into destination and returns true once both streams are closed. A
     * status other than 200 is only logged. For status 400 and above getInputStream throws
     * IOException, which ends in false, while other statuses still have their body saved. Failures
     * are printed, not rethrown.
     */
    public static boolean downloadFileQuietly(String sourceURL, File destination){
        boolean success = false;
        try {
            HttpURLConnection urlConnection;
            URL url = toUrl(sourceURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(AcquisitionTabFragment.TAG, "Server returned HTTP " + urlConnection.getResponseCode()
                    + " " + urlConnection.getResponseMessage());
            }

            //create a new file, to save the downloaded file
            FileOutputStream fileOutput = new FileOutputStream(destination);

            //Stream used for reading the data from the internet
            InputStream inputStream = urlConnection.getInputStream();
            // Each read fills at most 4096 bytes, and only bufferLength bytes are written, so a
            // short final read writes no stale bytes.
            byte[] buffer = new byte[4096];
            int bufferLength;  //used to store a temporary size of the buffer

            //now, read through the input buffer and write the contents to the file
            while ( (bufferLength = inputStream.read(buffer)) != -1 ) {
                //add the data in the buffer to the file output stream
                fileOutput.write(buffer, 0, bufferLength);
            }
            //close the output stream when done
            fileOutput.close();
            inputStream.close();
            success = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(AcquisitionTabFragment.TAG, "Download Error Exception " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Starts optimistic and flips success to false on any exception. No status is checked here; a
     * status of 400 or more makes getInputStream throw, so the request fails through the
     * IOException branch.
     */
    public static boolean downloadFile(String sourceURL, File destination) {
        boolean success = true;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = toUrl(sourceURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();

            in = conn.getInputStream();
            out = new FileOutputStream(destination);

            byte[] b = new byte[4096];
            int readCount;
            // read returns -1 at end of stream, and 0 only for an empty buffer, so stopping on
            // anything not positive ends at the end of the body.
            while ((readCount = in.read(b)) > 0) {
                out.write(b, 0, readCount);
            }
            in.close();
            out.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }

        // out is non-null only once destination was opened for writing. A failure before that
        // leaves any existing file alone, while a failure during the copy closes the stream and
        // deletes the partial file.
        if ((success == false) && (out != null)) {
            try {
                out.close();
                destination.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (debugLogging) {
            Log.i("fileDownload",
                "Finish download file: " + destination.getName() + " success: " + Boolean.toString(success));
        }

        return success;
    }

    /**
     * Sends json as a fixed-length body and reports success only for 201 Created; any other code,
     * 200 included, is recorded with an error message. If reading the response code throws, the
     * status carries 1001. A malformed address or a failure while connecting or writing is
     * rethrown unchanged, after the connection is disconnected.
     */
    public static HttpStatus postJson(String requestUrl, String json, int timeoutMs) throws IOException {

        HttpStatus httpStatus = new HttpStatus();

        URL url = null;
        try {
            url = toUrl(requestUrl);
        } catch (MalformedURLException e) {
            // A malformed URL escapes as an exception instead of a returned status.
            throw rethrowUnchecked(e);
        }
        // The bytes come from the platform default charset; their count becomes the fixed
        // Content-Length below.
        byte[] postData = json.getBytes();
        HttpURLConnection conn = null;
        try {

            conn = url.getProtocol().equalsIgnoreCase("https")
                    ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            int fileLength = postData.length;
            // Fixed-length streaming sends the body unbuffered with exactly this length; writing a
            // different number of bytes makes the request fail.
            conn.setFixedLengthStreamingMode(fileLength);
            /* Set request header fields */
            conn.setRequestProperty("Content-Type", "application/json");
            // The same timeout in milliseconds applies to connecting and to each read; 0 means
            // wait without limit.
            conn.setReadTimeout(timeoutMs /* milliseconds */);
            conn.setConnectTimeout(timeoutMs /* milliseconds */);

            /* Write data out to URL */
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(postData);
            outputStream.close();

            int response = 0;

            try {
                response = conn.getResponseCode();
            } catch (IOException ioE) {
                httpStatus.setSuccess(false);
                httpStatus.setCode(1001);
                httpStatus.onError("IOException: " + ioE.getMessage());
                return httpStatus;
            }

            if (response == HttpURLConnection.HTTP_CREATED) {

                httpStatus.setCode(response);
                httpStatus.setSuccess(true);

            } else {

                httpStatus.setSuccess(false);
                httpStatus.setCode(response);
                httpStatus.onError("POST failed with error code " + response);
            }


        } catch (MalformedURLException e) {
            httpStatus.setSuccess(false);
            httpStatus.setCode(-1);
            httpStatus.onError("MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            // Connect and write failures are rethrown. The finally block still disconnects.
            throw rethrowUnchecked(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return httpStatus;
    }

    /**
     * Reads urlPath as text, following at most three redirects of status 301, 302 or 303 by hand,
     * and stores the body as the message. Codes: 1001 when reading a response code throws
     * IOException, the HTTP code for other failing statuses, and -1 for a malformed address or a
     * later I/O failure. A success sets no code.
     */
    public static HttpStatus fetchFeed(String urlPath, int timeoutMs ) {

        HttpStatus httpStatus = new HttpStatus();
        HttpURLConnection conn = null;

        try {
            URL url = toUrl(urlPath);

            if (url.getProtocol().equalsIgnoreCase("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            /* Set request header fields */
            conn.setRequestProperty("Content-Type", CONTENT_TYPE_RSS_XML);
            conn.setReadTimeout(timeoutMs /* milliseconds */);
            conn.setConnectTimeout(timeoutMs /* milliseconds */);

            int response = 0;
            boolean redirect = false;

            /* Open the connection */
            try {
                // getInputStream opens the connection and throws IOException for status 400 and
                // above, so such statuses end here with 1001 instead of their own code.
                // HttpURLConnection follows same-protocol redirects by default, so a 3xx code
                // reaches the checks below mainly when a redirect switches between http and https.
                conn.getURL();
                conn.getInputStream();
                conn.getURL();
                response = conn.getResponseCode();
            } catch (IOException ioE) {
                httpStatus.setSuccess(false);
                httpStatus.setCode(1001);
                httpStatus.onError("IOException: " + ioE.getMessage());
                return httpStatus;
            } catch (Exception e) {
                // Any other exception leaves response at 0, which the check below reports as a
                // failure with code 0.
                Log.d("HttpFetcher", e.getMessage());
            }

            if (response != HttpURLConnection.HTTP_OK) {

                // 301, 302 and 303 mark a redirect to follow by hand; any other code, for example
                // 204 or 0, is returned as a failure.
                if (response == HttpURLConnection.HTTP_MOVED_TEMP
                        || response == HttpURLConnection.HTTP_MOVED_PERM
                        || response == HttpURLConnection.HTTP_SEE_OTHER) {
                    redirect = true;
                } else {
                    httpStatus.setSuccess(false);
                    httpStatus.setCode(response);
                    httpStatus.onError("GET failed with error code " + response);
                    return httpStatus;
                }
            }

            if (redirect) {

                // get redirect url from "location" header field
                String newUrl = conn.getHeaderField("Location");

                // get the cookie if need, for login
                String cookies = conn.getHeaderField("Set-Cookie");

                // open the new connection again
                conn = (HttpURLConnection) new URL(newUrl).openConnection();
                // Redirect connections get only this Cookie header, taken from the first redirect
                // response and reused on every later hop; the timeouts and Content-Type were set
                // on the first connection only.
                conn.setRequestProperty("Cookie", cookies);
                try {
                    response = conn.getResponseCode();
                } catch (IOException ioE) {
                    httpStatus.setSuccess(false);
                    httpStatus.setCode(1001);
                    httpStatus.onError("IOException: " + ioE.getMessage());
                    return httpStatus;
                } catch (Exception e) {
                    Log.d("HttpFetcher", e.getMessage());
                }

                if (response != HttpURLConnection.HTTP_OK) {

                    if (response == HttpURLConnection.HTTP_MOVED_TEMP
                            || response == HttpURLConnection.HTTP_MOVED_PERM
                            || response == HttpURLConnection.HTTP_SEE_OTHER) {
                        // get redirect url from "location" header field
                        newUrl = conn.getHeaderField("Location");

                        // open the new connection again
                        conn = (HttpURLConnection) new URL(newUrl).openConnection();
                        conn.setRequestProperty("Cookie", cookies);

                        int nextResponse = 0;
                        try {
                            nextResponse = conn.getResponseCode();
                        } catch (IOException ioE) {
                            httpStatus.setSuccess(false);
                            httpStatus.setCode(1001);
                            httpStatus.onError("IOException: " + ioE.getMessage());
                            return httpStatus;
                        } catch (Exception e) {
                            Log.d("HttpFetcher", e.getMessage());
                        }

                        if (nextResponse != HttpURLConnection.HTTP_OK) {

                            if (nextResponse == HttpURLConnection.HTTP_MOVED_TEMP
                                    || nextResponse == HttpURLConnection.HTTP_MOVED_PERM
                                    || nextResponse == HttpURLConnection.HTTP_SEE_OTHER) {
                                // follow one last redirect without checking its response
                                newUrl = conn.getHeaderField("Location");
                                // This third redirect is opened without reading its status; the
                                // body read below then decides, failing with -1 if that target
                                // answers with status 400 or more.
                                conn = (HttpURLConnection) new URL(newUrl).openConnection();
                                conn.setRequestProperty("Cookie", cookies);
                            } else {
                                httpStatus.setSuccess(false);
                                httpStatus.setCode(nextResponse);
                                httpStatus.onError("GET failed with error code " + nextResponse);
                                return httpStatus;
                            }
                        }

                    } else {
                        httpStatus.setSuccess(false);
                        httpStatus.setCode(response);
                        httpStatus.onError("GET failed with error code " + response);
                        return httpStatus;
                    }
                }
            }

            // read the output from the server
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                // Every line, the last included, gets a separator appended, so a body of a, CRLF,
                // b becomes a, \n, b, \n when the separator is \n.
                stringBuilder.append(System.getProperty("line.separator"));
            }
            reader.close();

            httpStatus.setSuccess(true);
            httpStatus.setMessage(stringBuilder.toString());

        } catch (MalformedURLException e) {
            httpStatus.setSuccess(false);
            httpStatus.setCode(-1);
            httpStatus.onError("MalformedURLException: " + e.getMessage());
        } catch (IOException ioE) {
            httpStatus.setSuccess(false);
            httpStatus.setCode(-1);
            httpStatus.onError("IOException: " + ioE.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return httpStatus;
    }

    /**
     * With the system property sentinel.dataServer set (e.g. http://127.0.0.1:8089), a request goes
     * to that server instead, with the URL's host as the first path segment. Unset, the URL stays.
     */
    private static URL toUrl(String address) throws MalformedURLException {
        // getFile keeps path and query but not the fragment, and getHost leaves out the port, so
        // an address with port 8443, path /feed, query x=1 and a fragment maps to the server, a
        // slash, the host, then /feed?x=1.
        URL url = new URL(address);
        String server = System.getProperty("sentinel.dataServer");
        return server == null ? url : new URL(server + "/" + url.getHost() + url.getFile());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no throws
        // clause, and the cast is erased at runtime, so the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write throw, which ends the
        // branch for the compiler.
        throw (T) thrown;
    }
}
