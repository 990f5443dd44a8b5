/*
 * Runs on its own thread to POST a url-encoded form body to a server and turn the reply body into
 * an image for the midlet. start() spawns a thread whose run() calls getimage(). getimage writes
 * the body, then reads the reply either by its declared length or byte by byte until end of
 * stream, decodes it into midlet.im and calls midlet.inputcaptcha(). Any failure is shown through
 * midlet.Result instead, and the captcha prompt is skipped. The input stream and connection are
 * closed in the finally block on every path after the request is sent.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class FetcherCaptcha implements Runnable {

    /**
     * Address handed to Connector.open; data below is written to the request body unchanged, so it
     * must already be url-encoded.
     */
    private String url;
    private String data;
    private MagicSMS midlet;
    DecomposeUnicode _converter = new DecomposeUnicode();

    /**
     * Only stores the arguments; no network work happens until start() is called.
     */
    public FetcherCaptcha(String url, String data, MagicSMS midlet) {
        this.url = url;
        this.midlet = midlet;
        this.data = data;
    }

    /**
     * Exceptions that escape getimage are printed to stderr only, so the midlet gets no Result
     * message for them.
     */
    public void run() {
        try {
            getimage();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    /**
     * Each call starts a new thread on this same object, so two calls run two requests that both
     * write midlet.im.
     */
    public void start() {
        Thread t = new Thread(this);
        try {
            t.start();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    private void getimage() throws IOException {
        HttpConnection conn = null;
        DataInputStream is = null;
        OutputStream os = null;
        // The waiting status is shown before the blocking network calls, so the user sees progress
        // while this thread waits.
        midlet.connect("Dang tai captcha...");

        // Open HTTP connection to server
        try {
            // Any failure from opening through writing the body lands in the catch below, which
            // reports it, releases the stream and connection through midlet.close and returns
            // before any reply is read.
            conn = (HttpConnection) Connector.open(url);

            //Set POST
            conn.setRequestMethod(HttpConnection.POST);

            //Set header
            conn.setRequestProperty(
                    "User-Agent",
                    "Profile/MIDP-1.0 Confirguration/CLDC-1.0");

            conn.setRequestProperty(
                    "Accept_Language",
                    "en-US");

            conn.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded");


            os = conn.openOutputStream();

            os.write(data.getBytes());
            // Closing the output stream ends the request body; the response code is only read
            // after this.
            os.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            midlet.Result("Loi: MagicSMS khong the ket noi den server" + midlet.server + "\n" + ex.toString() + ":" + ex.getMessage());
            midlet.close(os, conn);
            return;
        }

        try {
            // Getting the response code will open the connection,
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                //Open InputStream;
                is = conn.openDataInputStream();
                //Get length of stream
                int length = (int) conn.getLength();
                // getLength gives -1 when the server sends no Content-Length, which selects the
                // byte-by-byte branch.
                byte[] imageData;
                if (length != -1) {
                    imageData = new byte[length];
                    // readFully blocks until exactly length bytes arrive and throws EOFException,
                    // an IOException, if the stream ends sooner; the outer catch then reports it.
                    is.readFully(imageData);
                } else {
                    ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
                    // Unknown length: read the stream byte by byte
                    int ch;
                    // read() returns one byte as 0 to 255, or -1 at end of stream, so a body of 3
                    // bytes loops three times and stops on the fourth read.
                    while ((ch = is.read()) != -1) {
                        bStrm.write(ch);
                    }
                    imageData = bStrm.toByteArray();
                    bStrm.close();
                }
                try {
                    // midlet.im is replaced only when the whole array decodes; on failure the
                    // previous image stays and the captcha form is not shown.
                    midlet.im = Image.createImage(imageData, 0, imageData.length);
                } catch (IllegalArgumentException ex1) {
                    // A body that is not a decodable image is reported instead of a stale captcha.
                    midlet.Result("Error: " + ex1.toString());
                    return;
                }
            } else {
                // For any status other than 200, such as 404, the code and the server's message
                // are shown and no image is stored.
                midlet.Result("Error: " + conn.getResponseCode() + "\nEx:" + conn.getResponseMessage());
                return;
            }
            // Reached only after a successful decode, so the captcha input screen always has a
            // fresh image.
            midlet.inputcaptcha();
        } catch (IOException ex) { //Server ko, loi connect
            ex.printStackTrace();
            // Covers I/O failures while reading the reply, including a body shorter than its
            // declared length.
            midlet.Result("Khong the ket noi den server" + midlet.server + "\nServer khong tra loi\r\n" + ex.toString() + ":" + ex.getMessage());
            return;
        } finally {
            // Each close has its own try, so a failure closing the stream still lets the
            // connection close.
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException ex1) {
            }
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (IOException ex1) {
            }
        }
    }
}
