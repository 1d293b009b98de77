/*
 * End-to-end tests that start the relay as its main does, fill its Swing settings form through the
 * HTML document model, and talk SMTP to it over sockets while a GreenMail server receives what it
 * forwards. Tests share one GreenMail server, one log directory and the first relay with its
 * listen port, all set up once in start. The lamp state of that relay carries over from test to
 * test, so each test clicks a lamp before it sends. Windows are found by polling for a visible
 * window with a given title, so a test must wait until an earlier window of the same title has
 * closed. Each test mails to its own domain so that received can tell the mails apart.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/** Starts SMTPmv as its main does, fills its forms and relays mail to GreenMail. */
class SMTPmvTest {
	static GreenMail server;
	/**
	 * Temporary directory holding the log file of each relay the tests start.
	 */
	static Path logDir;
	/**
	 * The relay whose signal pane lamp clicks and whose status pane infoLinkShowsSettings uses,
	 * even in tests that start more relays.
	 */
	static SMTPmv relay;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// A dynamic port lets GreenMail pick a free one, and fill reads it back through
		// getSmtp().getPort().
		server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		server.start();
		logDir = Files.createTempDirectory("smtpmv");
		// The relay must be started before fill, because fill waits for the form window that
		// startup shows.
		relay = startRelay();
		port = freePort();
		fill(port, "50", "log.txt");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void settingsFormRejectsIllegalPortThenListens() throws Exception {
		// A new relay shows a new settings form, and the error dialog and later form are awaited
		// by title.
		startRelay();
		fill("abc", "50", "a.txt");
		press(waitWindow("Illegal LiestenPort no"), "OK");
		int other = freePort();
		fill(other, "50", "a.txt");
		try (Socket s = connect(other)) {
			String greeting = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			// The 220 greeting is GreenMail's own line passed through the relay, which shows the
			// relay connected upstream for this client.
			assertTrue(greeting.startsWith("220") && greeting.contains("GreenMail"), greeting);
		}
	}

	@Test
	void blueLampRelaysMailWhole() throws Exception {
		lamp(0);
		List<String> replies = send(port, "to@blue.test", "Subject: blue", "", "first line", "second line");
		// Reply index 4 is the DATA reply: the relay answers it itself rather than passing on the
		// server's reply.
		assertTrue(replies.get(4).startsWith("354 from SMTPmv"), replies.toString());
		assertTrue(replies.get(5).startsWith("250"), replies.toString());
		assertEquals("first line\r\nsecond line", body("blue.test"));
	}

	@Test
	void yellowLampShowsDecodedMailAndSendsOnOk() throws Exception {
		lamp(1);
		// The session blocks while the confirmation dialog waits for a button, so it runs on
		// another thread.
		CompletableFuture<List<String>> replies = sendLater("to@yellow.test",
				"Subject: =?UTF-8?B?R3LDvMOfZQ==?=", "", "held");
		Window confirm = waitWindow("Mail Send OK?");
		// The first tab of the dialog shows the decoded mail, so the encoded-word subject appears
		// as plain text.
		String decoded = ((JTextArea) find(find(confirm, JTabbedPane.class).getComponentAt(0), JTextArea.class)).getText();
		assertTrue(decoded.contains("Subject: Grüße\r\n"), decoded);
		press(confirm, "Send OK?");
		assertTrue(replies.get().get(5).startsWith("250"));
		assertEquals("held", body("yellow.test"));
	}

	@Test
	void yellowLampNgRefusesMail() throws Exception {
		lamp(1);
		CompletableFuture<List<String>> replies = sendLater("to@ng.test", "refused");
		press(waitWindow("Mail Send OK?"), "NG");
		assertTrue(replies.get().get(5).startsWith("421"));
		assertEquals(0, received("ng.test").count());
	}

	@Test
	void secondMailOnConnectionIsHeldToo() throws Exception {
		lamp(1);
		// Two recipients give two mails on one connection: replies 2 to 5 belong to the first mail
		// and 6 to 9 to the second.
		CompletableFuture<List<String>> replies = sendLater("to@first.test to@second.test", "held");
		Window first = waitWindow("Mail Send OK?");
		press(first, "Send OK?");
		// Both dialogs share a title, so waiting up to 10 s for the first to close keeps
		// waitWindow from returning it again.
		for (int i = 0; first.isShowing() && i < 200; i++) Thread.sleep(50);
		assertFalse(first.isShowing());
		press(waitWindow("Mail Send OK?"), "NG");
		assertTrue(replies.get().get(9).startsWith("421"), replies.get().toString());
		assertEquals(1, received("first.test").count());
		assertEquals(0, received("second.test").count());
	}

	@Test
	void redLampRefusesMail() throws Exception {
		lamp(2);
		assertTrue(send(port, "to@red.test", "refused").get(5).startsWith("421"));
		assertEquals(0, received("red.test").count());
	}

	@Test
	void clickedLampIsLit() throws Exception {
		lamp(2);
		assertEquals("red", SignalPane.selSignal);
		// Component index 2 is the red lamp, and lit and unlit lamps are told apart by their icon
		// objects.
		assertSame(relay.Pane.redONIg, ((JButton) relay.Pane.getComponent(2)).getIcon());
		assertSame(relay.Pane.yelOFFIg, ((JButton) relay.Pane.getComponent(1)).getIcon());
	}

	@Test
	void mailLongerThanBufferingLinesArrivesWhole() throws Exception {
		startRelay();
		int small = freePort();
		fill(small, "3", "b.txt");
		lamp(0);
		String[] body = new String[10];
		for (int i = 0; i < body.length; i++) body[i] = "line " + i;
		// With a buffering limit of 3 lines, a mail of 2 header lines, a blank line and 10 body
		// lines is longer than the buffer.
		assertTrue(send(small, "to@buffer.test", "Subject: buffer\r\n\r\n" + String.join("\r\n", body)).get(5).startsWith("250"));
		assertEquals(String.join("\r\n", body), body("buffer.test"));
	}

	@Test
	void unreachableServerDropsOnlyThatClient() throws Exception {
		startRelay();
		int listen = freePort(), down = freePort();
		// Nothing listens on the down port, so the relay cannot reach its server for the first
		// client and closes that client without sending a byte.
		fill(listen, down, "50", "c.txt");
		try (Socket s = connect(listen)) {
			assertEquals(-1, s.getInputStream().read());
		}
		// Opening the upstream port afterwards and seeing the relay connect to it for a new client
		// shows it still listens; the 10 s accept timeout turns a missing connection into a
		// failure.
		try (ServerSocket up = new ServerSocket(down); Socket s = connect(listen)) {
			up.setSoTimeout(10000);
			up.accept().close();
		}
	}

	@Test
	void logFileHoldsCommandsAndMail() throws Exception {
		lamp(0);
		send(port, "to@log.test", "logged body");
		String log = Files.readString(logDir.resolve("log.txt"));
		assertTrue(log.contains("RCPT TO:<to@log.test>\r\n") && log.contains("logged body\r\n"), log);
	}

	@Test
	void otherAddressIsClosedWithoutGreeting() throws Exception {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress("127.0.0.2", 0));
			s.connect(new InetSocketAddress("127.0.0.1", port));
			s.setSoTimeout(10000);
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	void infoLinkShowsSettings() throws Exception {
		// The click is built by hand and fired on the event thread, naming info.html as its
		// target.
		HyperlinkEvent click = new HyperlinkEvent(relay.StatusPane, HyperlinkEvent.EventType.ACTIVATED, new URL("http:info.html"));
		SwingUtilities.invokeLater(() -> relay.StatusPane.fireHyperlinkUpdate(click));
		Window info = waitWindow("Display info");
		String text = ((JLabel) find(info, c -> c instanceof JLabel && ("" + ((JLabel) c).getText()).contains("Route"))).getText();
		// Each setting must appear as the whole text between '>' and '<', that is, as one HTML
		// cell.
		for (Object v : new Object[] {port, "127.0.0.1", server.getSmtp().getPort(), 50, logDir.resolve("log.txt")})
			assertTrue(text.contains(">" + v + "<"), v + " in " + text);
		press(info, "OK");
	}

	/* helpers */

	static SMTPmv startRelay() {
		SMTPmv s = new SMTPmv();
		s.SFStart("SMTP traffic signal ver 1.0");
		// Start runs on a daemon thread so the test thread goes on and the thread cannot keep the
		// JVM alive.
		Thread t = new Thread(() -> s.Start(new String[0]));
		t.setDaemon(true);
		t.start();
		return s;
	}

	/** Fills the Information Input form as a user would and presses "Input OK?". */
	static void fill(Object listenPort, String bufferingLines, String logfile) throws Exception {
		// Uses the GreenMail port as the relay's upstream SMTP port.
		fill(listenPort, server.getSmtp().getPort(), bufferingLines, logfile);
	}

	static void fill(Object listenPort, int smtpPort, String bufferingLines, String logfile) throws Exception {
		Window w = waitWindow("Information Input");
		HTMLDocument doc = (HTMLDocument) find(w, JEditorPane.class).getDocument();
		String[] ids = {"ListenPort", "SMTPserver", "SMTP_Port", "BufferingLines", "Logfile"};
		String[] values = {"" + listenPort, "127.0.0.1", "" + smtpPort,
				bufferingLines, logDir.resolve(logfile).toString()};
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < ids.length; i++) {
				// Each id names an input of the form's HTML, whose ModelAttribute is the text
				// model behind that field; replacing its whole content sets the field as typing
				// would.
				PlainDocument field = (PlainDocument) doc.getElement(ids[i]).getAttributes()
						.getAttribute(StyleConstants.ModelAttribute);
				try {
					field.replace(0, field.getLength(), values[i], null);
				} catch (Exception e) {
					// The lambda cannot throw the checked exception, so it is rethrown unchecked,
					// and invokeAndWait passes it back to the test.
					throw new RuntimeException(e);
				}
			}
		});
		press(w, "Input OK?");
	}

	static void lamp(int i) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((JButton) relay.Pane.getComponent(i)).doClick());
	}

	static void press(Window w, String text) throws Exception {
		AbstractButton b = (AbstractButton) find(w, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(b::doClick);
	}

	static Window waitWindow(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Windows other than dialogs and frames get an empty title and so never match; 200
				// polls of 50 ms give about 10 s.
				String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
				if (w.isVisible() && title.equals(t)) return w;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Component c, Class<T> type) {
		// Depth-first search that returns the first match in component order, c itself included,
		// or null.
		return (T) find(c, type::isInstance);
	}

	static Component find(Component c, java.util.function.Predicate<Component> p) {
		if (p.test(c)) return c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				Component f = find(k, p);
				if (f != null) return f;
			}
		return null;
	}

	/** Connects to a relay on this machine, waiting until it listens. */
	static Socket connect(int to) throws Exception {
		for (int i = 0; ; i++) {
			try {
				Socket s = new Socket("127.0.0.1", to);
				s.setSoTimeout(20000);
				return s;
			} catch (java.net.ConnectException e) {
				// The relay may not listen yet after its form is filled, so refused connections
				// are retried: 102 attempts 100 ms apart, about 10 s.
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * One SMTP session, one mail to each of the space-separated rcpts; returns the first line of each
	 * reply: greeting, EHLO, then MAIL, RCPT, DATA, end of mail for each mail.
	 */
	static List<String> send(int to, String rcpts, String... lines) throws Exception {
		List<String> replies = new ArrayList<>();
		try (Socket s = connect(to)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(s.getOutputStream());
			// The mail's lines and the lone '.' end-of-data line go out as one command: lines "a"
			// and "b" send "a\r\nb\r\n.\r\n".
			String data = String.join("\r\n", lines) + "\r\n.";
			// A null entry sends nothing and only reads the greeting, so n recipients give 2 + 4n
			// replies.
			List<String> cmds = new ArrayList<>(Arrays.asList(null, "EHLO test"));
			for (String rcpt : rcpts.split(" "))
				cmds.addAll(List.of("MAIL FROM:<from@test>", "RCPT TO:<" + rcpt + ">", "DATA", data));
			for (String cmd : cmds) {
				if (cmd != null) out.print(cmd + "\r\n");
				out.flush();
				String line = in.readLine();
				replies.add(line);
				while (line.charAt(3) == '-') line = in.readLine();
			}
			// The QUIT reply is not read.
			out.print("QUIT\r\n");
			out.flush();
		}
		return replies;
	}

	static CompletableFuture<List<String>> sendLater(String rcpt, String... lines) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return send(port, rcpt, lines);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static Stream<MimeMessage> received(String domain) {
		// Messages are chosen by the recipient's domain, which each test keeps to itself.
		return server.findReceivedMessages(u -> u.getEmail().endsWith("@" + domain), m -> true);
	}

	static String body(String domain) {
		// trim drops the trailing CRLF that GreenMail keeps on the body.
		return GreenMailUtil.getBody(received(domain).findFirst().orElseThrow()).trim();
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, and the socket is closed on return so the relay
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
