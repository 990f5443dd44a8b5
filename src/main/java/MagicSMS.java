/*
 * A MIDlet that posts text messages to the HTTP server named by the MagicSMS-Server descriptor
 * property and shows the outcome on its own forms. startApp opens two Preferences stores, fills
 * the main form from them and wires the four forms to commandAction. A send command from the main
 * or captcha form makes send build a URL-encoded form body, which goes to FetcherGSMS together
 * with this MIDlet. The public methods inputcaptcha, connect and Result each switch the display to
 * one screen, and now formats the time shown in statusLabel.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

/**
 * Sends free SMS through the MagicSMS server: the main form takes account, password, service,
 * recipient and message, FetcherGSMS posts them and shows the reply, FetcherCaptcha fetches the
 * captcha image when the server asks for one.
 */
public class MagicSMS extends MIDlet implements CommandListener {

    /**
     * Null when the descriptor lacks MagicSMS-Server, since getAppProperty returns null for an
     * absent property.
     */
    String server;
    String ver;
    String money = "0";
    /**
     * Set by send to the URL-encoded recipient number, separately from the body that send builds.
     */
    String ntv;
    String magicSMSacc;
    String magicSMSpass;
    String service;
    String lastacc;
    String lastpass;
    String lastservice;
    /**
     * rm, lastime and cookie come from the "preferences" store and start as "" on a first run,
     * because Preferences.get never returns null.
     */
    String rm;
    String lastime;
    String cookie;
    String reply;
    int vibrateDuration = 500;
    /**
     * inputcaptcha shows whatever image this holds at the time it is called.
     */
    Image im;
    /**
     * Two separate stores: "last" holds the account, password and service, and "preferences" holds
     * the quota, time and cookie.
     */
    Preferences slast;
    Preferences mPreferences;
    /**
     * One encoder shared by every field; TextRulesTest shows it turns & = + CR LF into %26 %3D %2B
     * %0D%0A, so a typed value cannot split or add form fields.
     */
    urlencode _encode = new urlencode();

    Display display;
    Form mainForm = new Form("MagicSMS");
    Form captchaForm = new Form("Captcha");
    Form waitForm = new Form("MagicSMS");
    Form resultForm = new Form("MagicSMS");
    TextField accField;
    TextField passField;
    TextField serviceField;
    /**
     * The number, message and captcha fields are never filled from the stores, so they start empty
     * on each launch.
     */
    TextField numberField = new TextField("So nhan", "", 20, TextField.PHONENUMBER);
    TextField msgField = new TextField("Tin nhan", "", 160, TextField.ANY);
    TextField captchaField = new TextField("Ma captcha", "", 10, TextField.ANY);
    ImageItem captchaImage = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, "captcha");
    StringItem statusLabel;
    StringItem remain;
    StringItem waitText = new StringItem(null, "");
    StringItem resultText = new StringItem(null, "");
    /**
     * The main form and the captcha form share this command, and commandAction tells the two apart
     * by the displayable.
     */
    Command sendCommand = new Command("Gui", Command.OK, 1);
    Command exitCommand = new Command("Thoat", Command.EXIT, 2);
    Command backCommand = new Command("Quay lai", Command.BACK, 2);

    /**
     * The display check makes a repeated startApp, such as after a pause, return early, so items
     * and commands are not appended to the forms a second time.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        server = getAppProperty("MagicSMS-Server");
        ver = getAppProperty("MIDlet-Version");
        try {
            slast = new Preferences("last");
            mPreferences = new Preferences("preferences");
        } catch (RecordStoreException rse) {
            // A store that cannot be opened ends startup, since the fields below need both stores.
            throw new MIDletStateChangeException(rse.toString());
        }
        lastacc = slast.get("lastacc");
        lastpass = slast.get("lastpass");
        lastservice = slast.get("lastservice");
        rm = mPreferences.get("rm");
        lastime = mPreferences.get("lastime");
        cookie = mPreferences.get("lastcookie");

        accField = new TextField("Tai khoan", lastacc, 50, TextField.ANY);
        passField = new TextField("Mat khau", lastpass, 50, TextField.PASSWORD);
        serviceField = new TextField("Dich vu", lastservice, 50, TextField.ANY);
        statusLabel = new StringItem("Lan cuoi: ", lastime);
        // On a first run rm is "", so the label reads " sms" until a quota is stored.
        remain = new StringItem("Con lai: ", rm + " sms");
        mainForm.append(accField);
        mainForm.append(passField);
        mainForm.append(serviceField);
        mainForm.append(numberField);
        mainForm.append(msgField);
        mainForm.append(statusLabel);
        mainForm.append(remain);
        mainForm.addCommand(sendCommand);
        mainForm.addCommand(exitCommand);
        mainForm.setCommandListener(this);

        captchaForm.append(captchaImage);
        captchaForm.append(captchaField);
        captchaForm.addCommand(sendCommand);
        captchaForm.addCommand(backCommand);
        captchaForm.setCommandListener(this);

        waitForm.append(waitText);
        resultForm.append(resultText);
        resultForm.addCommand(backCommand);
        resultForm.setCommandListener(this);
        display.setCurrent(mainForm);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Exit and back are checked first because neither belongs to one form; any other command is
     * send, and from the captcha form it also carries the typed code as "&captcha=...".
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            notifyDestroyed();
        } else if (c == backCommand) {
            display.setCurrent(mainForm);
        } else if (d == captchaForm) {
            send("&captcha=" + _encode.encode(captchaField.getString()));
        } else {
            send("");
        }
    }

    // Posts the main form's message; extra is appended to the form body.
    void send(String extra) {
        // The fields are read anew on each send, so edits made between a captcha and the retry
        // take effect.
        magicSMSacc = accField.getString();
        magicSMSpass = passField.getString();
        service = serviceField.getString();
        ntv = _encode.encode(numberField.getString());
        // Every value is encoded, and extra must already begin with '&'. On a first run cookie is
        // "", so the body ends "&cookies=" followed by extra.
        String body = "com=send&acc=" + _encode.encode(magicSMSacc)
                + "&pass=" + _encode.encode(magicSMSpass)
                + "&service=" + _encode.encode(service)
                + "&msg=" + _encode.encode(msgField.getString())
                + "&cookies=" + _encode.encode(cookie) + extra;
        new FetcherGSMS(server, body, this).start();
    }

    /**
     * The previous answer is cleared so that a new captcha image is never paired with an old code.
     */
    public void inputcaptcha() {
        captchaImage.setImage(im);
        captchaField.setString("");
        display.setCurrent(captchaForm);
    }

    /**
     * The wait form has no commands, so the user stays on it until another screen is set.
     */
    public void connect(String text) {
        waitText.setText(text);
        display.setCurrent(waitForm);
    }

    public void Result(String text) {
        resultText.setText(text);
        display.setCurrent(resultForm);
    }

    // Releases a request that failed before its reply was read; either may be null.
    void close(OutputStream os, HttpConnection conn) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException ex) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException ex) {
        }
    }

    public void vibrate(int duration) {
        // Display.vibrate takes milliseconds; vibrateDuration defaults to 500.
        display.vibrate(duration);
    }

    // Current date and time as shown in statusLabel.
    public String now() {
        // Calendar.MONTH is zero-based, hence the +1. Only minutes are padded: hour 9, minute 7
        // and MONTH 2 give "9:07" and a month of "3".
        Calendar c = Calendar.getInstance();
        int minute = c.get(Calendar.MINUTE);
        return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR)
                + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + (minute < 10 ? "0" : "") + minute;
    }
}
