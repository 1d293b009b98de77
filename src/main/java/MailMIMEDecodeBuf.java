/*
 * Turns one raw mail line into text, either by replacing a base64 encoded word or by decoding with
 * the last charset seen, and appends each result to displybuf for the confirmation window.
 */
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MailMIMEDecodeBuf
{
	String charset = new String("ASCII"); // Default charset
	/**
	 * Matches a whole CRLF-ended line holding =?charset?B?text?=; the greedy first group makes the
	 * last such word on the line the one replaced.
	 */
	Pattern MIME_base64Pat =
		Pattern.compile("(?i)(.*)\\=\\?([^\\?]+)\\?B\\?([^\\?]+)\\?\\=(.*)\\r\\n");
	Pattern charsetpat =
		Pattern.compile("(?i).*(charset)\\s*=\\s*\\\"([^\\\"]+)\\\".*\\r\\n");
	String displybuf = new String("");

	String dec(ByteArrayOutputStream rl){
		String ks = new String();
		Matcher m;
		String ln;

		ln = rl.toString();
		m = MIME_base64Pat.matcher(ln);
		if (m.matches()){
			ks =  m.group(1) 
			+ base64dec.dec(m.group(3), m.group(2))
			+ m.group(4) + "\r\n";
		} else {
			// A charset="..." parameter, as in a Content-Type line, sets the charset kept for this
			// and all later lines; an unknown name falls back to the platform default.
			m = charsetpat.matcher(ln);
			if (m.matches()){
				charset = m.group(2); 
			}
			try {
				ks = rl.toString(charset);
			} catch(UnsupportedEncodingException e){
				ks = rl.toString();
			}
		}
		/* for MailConfirm window*/
		displybuf = displybuf.concat(ks);
		return ks;
	}
}
