/*
 * Launches the MIDlet inside MicroEmulator's Headless host and drives it through commandAction
 * against one stub server process, which the class starts in its own JVM. Screens are awaited by
 * polling Display.getCurrent. The server's stdout is read to learn the captcha codes and the
 * delivered messages. All tests share the server's in-memory state, and each test types a
 * different account so that quotas do not carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's Headless host against the stubs/ server stand-in. */
public class MagicSMSTest {

    static Process server;
    static BufferedReader serverOut;
    static String url;
    MagicSMS midlet;

    @BeforeClass
    public static void startServer() throws Exception {
        // Gives this run a fresh empty home directory.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        int port = freePort();
        url = "http://localhost:" + port + "/sms";
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmsServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its listening line, so no test connects before it is
        // ready.
        serverOut.readLine();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Binding port 0 lets the OS pick an unused port; closing the socket frees it for the server,
     * or leaves it with no listener for the error test.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // Starts MagicSMS as the README does, with the JAD's server pointed at serverUrl.
    void start(String serverUrl, String rms) throws Exception {
        Path jad = Files.createTempFile("MagicSMS", ".jad");
        // Copies MagicSMS.jad with only its MagicSMS-Server line replaced.
        Files.write(jad, new String(Files.readAllBytes(Paths.get("MagicSMS.jad")))
                .replaceAll("MagicSMS-Server: .*", "MagicSMS-Server: " + serverUrl).getBytes());
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "MagicSMS",
            "--propertiesjad", jad.toString()});
        midlet = (MagicSMS) MIDletBridge.getCurrentMIDlet();
        await(midlet.mainForm);
    }

    void await(Displayable screen) throws InterruptedException {
        // Polls for up to 100 × 100 ms, about 10 s; assertSame then reports the screen actually
        // shown.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != screen; i++) {
            Thread.sleep(100);
        }
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
    }

    void type(String acc, String number, String msg) {
        midlet.accField.setString(acc);
        midlet.passField.setString("secret");
        midlet.serviceField.setString("vt");
        midlet.numberField.setString(number);
        midlet.msgField.setString(msg);
    }

    // Sends from the main form and returns the result screen's text.
    String send() throws Exception {
        midlet.commandAction(midlet.sendCommand, midlet.mainForm);
        return result();
    }

    // Waits for the result screen, checks that it stays, then goes back to the main form.
    String result() throws Exception {
        await(midlet.resultForm);
        // The second await catches a result screen that is replaced shortly after it appears.
        Thread.sleep(300);
        await(midlet.resultForm);
        String text = midlet.resultText.getText();
        midlet.commandAction(midlet.backCommand, midlet.resultForm);
        await(midlet.mainForm);
        return text;
    }

    // Reads the server's output up to the next line that starts with prefix.
    static String serverLine(String prefix) throws Exception {
        String line;
        // Lines that do not match are read and dropped, so later calls see only newer output.
        while (!(line = serverOut.readLine()).startsWith(prefix)) {
        }
        return line;
    }

    // Sends until the captcha form shows; returns the server's code for it.
    String sendToCaptcha(Displayable from) throws Exception {
        midlet.commandAction(midlet.sendCommand, from);
        // The server prints "captcha <cookie> <code>", and the greedy ".* " strips everything up
        // to the last space, leaving only the code.
        String code = serverLine("captcha ").replaceAll(".* ", "");
        await(midlet.captchaForm);
        return code;
    }

    String answerCaptcha(String code) throws Exception {
        midlet.captchaField.setString(code);
        midlet.commandAction(midlet.sendCommand, midlet.captchaForm);
        return result();
    }

    @Test
    public void captchaIsShownAndItsCodeSendsTheMessage() throws Exception {
        start(url, "memory");
        type("an", "0912345678", "Xin chao & hen gap lai");
        // The stub knows no cookie for a first send, so it asks for a captcha.
        String code = sendToCaptcha(midlet.mainForm);
        Image first = midlet.captchaImage.getImage();
        assertEquals(80, first.getWidth());

        // Sending again from the captcha form carries the empty captchaField that inputcaptcha
        // set, which does not match, so the stub issues a new code and the image changes.
        code = sendToCaptcha(midlet.captchaForm);
        assertNotSame(first, midlet.captchaImage.getImage());

        String result = answerCaptcha(code);
        // One delivered message takes the new account from 10 to 9.
        assertTrue(result, result.contains("Ban co 9 sms free") && result.contains("chuyen thanh cong"));
        // The '&' in the message reaches the server intact, so the encoding round-trips.
        assertEquals("sms service=vt to=0912345678 acc=an msg=Xin chao & hen gap lai", serverLine("sms "));
        assertEquals(midlet.cookie, midlet.mPreferences.get("lastcookie"));
    }

    @Test
    public void messagesLowerTheQuotaShownAndSaved() throws Exception {
        start(url, "memory");
        type("binh", "0987654321", "Hello");
        answerCaptcha(sendToCaptcha(midlet.mainForm));
        midlet.msgField.setString("Giam 50% hom nay");
        // After the first message the quota is 9, and the captcha is already passed, so each plain
        // send gives 8 and then 7, each one saved and shown.
        for (int left = 8; left >= 7; left--) {
            String result = send();
            assertTrue(result, result.contains("Ban co " + left + " sms free") && result.contains("chuyen thanh cong"));
            assertEquals(left + " sms", midlet.remain.getText());
            assertEquals(String.valueOf(left), midlet.mPreferences.get("rm"));
            assertTrue(midlet.statusLabel.getText().matches("\\d+/\\d+/\\d{4} \\d+:\\d\\d"));
            assertEquals(midlet.statusLabel.getText(), midlet.mPreferences.get("lastime"));
        }
    }

    @Test
    public void newStartFillsFieldsFromSavedStores() throws Exception {
        // File-backed stores survive the second start below. An empty number makes the stub answer
        // without a captcha, and the test expects precomposed letters, although the stub sends
        // combining marks.
        start(url, "file");
        type("chi", "", "Hello");
        String result = send();
        assertTrue(result, result.contains("Ban co 10 sms free.\nThong tin: Thiếu số nhận hoặc tin nhắn"));
        String lastime = midlet.statusLabel.getText();

        start(url, "file");
        assertEquals("chi", midlet.accField.getString());
        assertEquals("secret", midlet.passField.getString());
        assertEquals("vt", midlet.serviceField.getString());
        assertEquals(lastime, midlet.statusLabel.getText());
        assertEquals("10 sms", midlet.remain.getText());
    }

    @Test
    public void serverErrorsStayOnScreen() throws Exception {
        // A port with no listener makes the connection itself fail.
        start("http://localhost:" + freePort() + "/sms", "memory");
        type("dung", "0912345678", "Hello");
        assertTrue(send().startsWith("Loi: MagicSMS khong the ket noi den server"));

        // The stub registers only /sms, so /nope gets a 404 from HttpServer.
        start(url.replace("/sms", "/nope"), "memory");
        type("dung", "0912345678", "Hello");
        assertTrue(send().startsWith("Loi: 404"));
        // Failed requests leave the time and the stored quota untouched.
        assertEquals("", midlet.statusLabel.getText());
        assertEquals("", midlet.mPreferences.get("rm") + midlet.mPreferences.get("lastime"));

        // A cookie unknown to the stub makes its captcha request return 404.
        new FetcherCaptcha(url, "&com=captcha&service=vt&cookies=unknown", midlet).start();
        assertTrue(result().startsWith("Error: 404"));
    }
}
