/*
 * Sends the SMS request form to the server on a background thread and interprets the tagged reply.
 * The constructor appends ntv, ver and money from the midlet to the form data; start() spawns a
 * thread whose run() calls getcookie(). getcookie first persists a changed account, password and
 * service to midlet.slast, POSTs the form, reads the body as UTF-8 into midlet.reply and pulls the
 * captcha, cookies, quota and info tags out with getinfo. When captcha is "true" it stores the
 * cookie and hands off to FetcherCaptcha through getcaptcha(); otherwise it shows the info text,
 * updates the labels, vibrates and saves rm, lastime and lastcookie to midlet.mPreferences.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

public class FetcherGSMS implements Runnable {

    private String url;
    /**
     * Built from the quota and info tags and shown through midlet.Result when no captcha is
     * requested.
     */
    private String info = "";
    /**
     * Set to midlet.now() only when a quota tag arrives; otherwise it stays null and that null is
     * what gets copied into midlet.lastime.
     */
    private String last;
    private String datagsms;
    private MagicSMS midlet;
    DecomposeUnicode _converter = new DecomposeUnicode();
    getinfo _get = new getinfo();
    private String checkcaptcha;
    private String cookie;
    Date currentTime;
    String chuoi;

    public FetcherGSMS(String url, String datagsms, MagicSMS midlet) {
        this.url = url;
        this.midlet = midlet;
        // Values are appended unencoded; for example data "com=send" with ntv "1", ver "2" and
        // money "0" becomes "com=send&ntv=1&ver=2&money=0".
        this.datagsms = datagsms + "&ntv=" + midlet.ntv + "&ver=" + midlet.ver + "&money=" + midlet.money;
    }

    /**
     * Exceptions escaping getcookie reach only stderr, so the user sees no message for them.
     */
    public void run() {
        try {
            getcookie();
        } catch (Exception e) {
            System.err.println("Loi: " + e.toString());
        }
    }

    public void start() {
        Thread t = new Thread(this);
        try {
            t.start();
        } catch (Exception e) {
            System.err.println("Loi: " + e.toString());
        }
    }

    //Get cookie and check captcha

    private void getcookie() throws IOException {
        HttpConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        midlet.connect("Vui long doi...");
        // Each changed value is saved on its own, so one request can trigger up to three saves;
        // save failures are ignored and the request still goes ahead.
        if (!midlet.lastacc.equals(midlet.magicSMSacc)) {
            midlet.lastacc = midlet.magicSMSacc;
            midlet.slast.put("lastacc", midlet.lastacc);
            try {
                midlet.slast.save();
            } catch (RecordStoreException rse) {
            }
        }
        if (!midlet.lastpass.equals(midlet.magicSMSpass)) {
            midlet.lastpass = midlet.magicSMSpass;
            midlet.slast.put("lastpass", midlet.lastpass);
            try {
                midlet.slast.save();
            } catch (RecordStoreException rse) {
            }
        }
        if (!midlet.lastservice.equals(midlet.service)) {
            midlet.lastservice = midlet.service;
            midlet.slast.put("lastservice", midlet.lastservice);
            try {
                midlet.slast.save();
            } catch (RecordStoreException rse) {
            }
        }
        try {
            // Open, header or write failures are reported in the catch below, which closes through
            // midlet.close and returns without reading a reply.
            conn = (HttpConnection) Connector.open(url);

            conn.setRequestMethod(HttpConnection.POST);

            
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

            midlet.connect("Vui long doi...");
            os.write(datagsms.getBytes());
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
                is = conn.openInputStream();
                //Get length of stream
                int length = (int) conn.getLength();
                if (length != -1) {

                    byte[] serverData = new byte[length];
                    int off = 0;
                    // read may return fewer bytes than asked, so the loop continues from off until
                    // the declared length is filled or the stream ends.
                    while (off < length) {
                        int n = is.read(serverData, off, length - off);
                        if (n == -1) {
                            break;
                        }
                        off += n;
                    }

                    // Only the off bytes actually received are decoded; if length is 10 but the
                    // stream ends after 6, the reply is built from 6 bytes rather than failing.
                    midlet.reply = new String(serverData, 0, off, "UTF-8");

                } else {
                    ByteArrayOutputStream bStrm = new ByteArrayOutputStream();

                    // Unknown length: read the stream byte by byte
                    int ch;
                    while ((ch = is.read()) != -1) {
                        bStrm.write(ch);
                    }

                    midlet.reply = new String(bStrm.toByteArray(), "UTF-8");
                    bStrm.close();
                }
            } else {
                midlet.Result("Loi: " + conn.getResponseCode() + "\nEx:" + conn.getResponseMessage());
                return;
            }

            // value returns null for a missing tag; the cookie is copied to midlet.cookie only in
            // the captcha branch.
            checkcaptcha = _get.value("captcha", midlet.reply);
            cookie = _get.value("cookies", midlet.reply);
            if (_get.value("quota", midlet.reply) != null) {
                last = midlet.now();
                midlet.rm = _get.value("quota", midlet.reply);
                // Keeps at most two characters: a quota of "5" stays "5", while "120" becomes
                // "12".
                if (midlet.rm.length() == 1) {
                    midlet.rm = midlet.rm.substring(0, 1);
                } else {
                    midlet.rm = midlet.rm.substring(0, 2);
                }
                // info starts empty, so without a quota tag the info texts below begin it.
                info = "\nBan co " + midlet.rm + " sms free.";
            }
            
            if (_get.value("info", midlet.reply) != null) {
                String w = _get.value("info", midlet.reply).substring(0, 2);
                // Compares the first two characters of the info tag, which must hold at least two
                // characters.
                if (w.equals("Ok")) {
                    // An info tag starting with "Ok" is replaced by a fixed message; any other
                    // text goes through getUnicodeComposeString first.
                    info = info + "\r\nThong tin: tin nhan cua ban da chuyen thanh cong cho nha cung cap dich vu";
                } else {
                    info = info + "\nThong tin: " + _converter.getUnicodeComposeString(_get.value("info", midlet.reply));
                }

            }
            // A missing captcha tag counts as false.
            if ("true".equals(checkcaptcha)) {
                // Kept on the midlet so getcaptcha can put it in the captcha request.
                midlet.cookie = cookie;
                getcaptcha();
            } else {
                // When the reply had neither a quota nor an info tag, info is still empty here.
                midlet.Result(info);

                midlet.lastime = last;
                midlet.statusLabel.setText(midlet.lastime);
                midlet.remain.setText(midlet.rm + " sms");
                midlet.vibrate(midlet.vibrateDuration);
                //Gia tri config de Update
                midlet.mPreferences.put("rm", midlet.rm);
                midlet.mPreferences.put("lastime", midlet.lastime);
                // In this branch midlet.cookie is not updated from this reply, so the saved value
                // is whatever an earlier captcha round stored.
                midlet.mPreferences.put("lastcookie", midlet.cookie);
                try {
                    midlet.mPreferences.save();
                } catch (RecordStoreException rse) {
                }
            }
        } catch (IOException ex) { //Server ko, loi connect
            ex.printStackTrace();
            // Covers I/O failures while reading the reply after the request was sent.
            midlet.Result("Khong the ket noi den server" + midlet.server + "\nServer khong tra loi\r\n" + ex.toString() + ":" + ex.getMessage());
            return;
        } finally {
            // Each close has its own try, so a stream close failure still lets the connection
            // close.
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

    /**
     * Replaces datagsms with the captcha request, encoding the service but sending the cookie as
     * stored, and posts it to midlet.server rather than url. It runs on the calling thread and
     * returns at once, leaving the request to the new FetcherCaptcha thread.
     */
    public void getcaptcha() {
        datagsms = "&com=captcha&service=" + midlet._encode.encode(midlet.service) + "&cookies=" + midlet.cookie;
        FetcherCaptcha nfc = new FetcherCaptcha(midlet.server, datagsms, midlet);
        midlet.connect("Vui long doi...");
        nfc.start();
    }
}
