/*
 * Unit checks of three helpers the relay relies on: Base64 decoding with padding, line-by-line
 * MIME decoding that keeps charset state between calls, and splitting a byte stream into lines at
 * CRLF only.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** The decoding and line rules that the relay rests on. */
class RulesTest {
	@Test
	void base64decHandlesPadding() {
		assertEquals("Man", base64dec.dec("TWFu", "ASCII"));
		// One trailing '=' marks a final group holding two bytes, and two trailing '=' mark a
		// group holding one byte.
		assertEquals("Ma", base64dec.dec("TWE=", "ASCII"));
		assertEquals("M", base64dec.dec("TQ==", "ASCII"));
	}

	@Test
	void mimeDecodeBufDecodesEncodedWordsAndFollowsCharset() throws Exception {
		MailMIMEDecodeBuf buf = new MailMIMEDecodeBuf();
		assertEquals("Subject: Grüße\r\n", buf.dec(line("Subject: =?UTF-8?B?R3LDvMOfZQ==?=\r\n".getBytes("ASCII"))));
		byte[] latin = "é\r\n".getBytes("ISO-8859-1");
		// The same decoder instance is reused, so call order matters: the Latin-1 byte is read
		// differently before the Content-Type line sets the charset and correctly after it.
		assertNotEquals("é\r\n", buf.dec(line(latin)));
		buf.dec(line("Content-Type: text/plain; charset=\"ISO-8859-1\"\r\n".getBytes("ASCII")));
		assertEquals("é\r\n", buf.dec(line(latin)));
		assertTrue(buf.displybuf.startsWith("Subject: Grüße\r\n"));
	}

	@Test
	void streamCRLFSplitsOnlyAtCRLF() throws Exception {
		StreamCRLF in = new StreamCRLF(new ByteArrayInputStream("HELO a\r\nb\rx\nc\r\nrest".getBytes("ASCII")));
		assertEquals("HELO a\r\n", in.readline().toString());
		assertEquals("b\rx\nc\r\n", in.readline().toString());
		// The trailing "rest" has no CRLF, so it never forms a line and readline returns null.
		assertNull(in.readline());
	}

	static ByteArrayOutputStream line(byte[] b) {
		return new SMTPmv().batobaos(b);
	}
}
