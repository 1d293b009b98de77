/*
 * Reads an InputStream byte by byte into lines that end only at a CR LF pair, so a bare CR or LF
 * inside a mail body stays part of the line.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*-- ============================================= --*/
/*   Return readline from InputStream                */
/*  (mail body contains other CRLF alone)            */
/*-- ============================================= --*/

class StreamCRLF {
	InputStream from;
	
	StreamCRLF(InputStream from) {
		this.from = from;
	}
	
	/**
	 * Returns the bytes including the closing CR LF, or null at end of stream; the bytes of a last
	 * line without CR LF are dropped along with that null.
	 */
	public ByteArrayOutputStream readline() throws IOException {
		int rc = 0;
		boolean  CRflag = false;
		ByteArrayOutputStream  bufarray = new ByteArrayOutputStream(); 
		
		while ( (rc = from.read()) >= 0) {
			bufarray.write(rc);			
			if (rc == '\r') { CRflag = true; continue;}
			if (CRflag && (rc == '\n')) {break;}
			CRflag = false;
		}
		
		if (rc >= 0) {return  bufarray;} else	{return  null;}	
	}
}
