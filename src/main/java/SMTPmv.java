/*
 * Runs an SMTP relay behind a traffic-signal window. Start asks for a listen port, the server host
 * and port, a line limit and a log file, then opens the listen socket. For each local client it
 * connects to the server and hands both sockets to a TransTh. The TransTh starts two TcpTrs
 * copiers: the client-side one forwards commands until DATA, answers 354 itself and holds the mail
 * until the ending dot or the line limit. SignalPane.selSignal then decides: "yel" asks the user,
 * "red" refuses, and anything else sends. Writes made through TransData are also appended to the
 * log file when one is named.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*********************************************************************/
/*                                                                   */
/* SMTPmv: SMTP relay that can hold a mail at the DATA phase.        */
/*    Yellow signal: the mail is shown for confirmation before send  */
/*    Red signal:    the mail is refused                             */
/*                                                                   */
/*********************************************************************/
public class SMTPmv extends SFrame {
	 int Lport, Desport;
	 String Deshost;
	 ListenSocket ls;
	 /**
	  * Most mail lines held before the decision is forced; Start caps it at 200, and each copier
	  * takes its own count.
	  */
	 int buflinelimit = 50;
     String logFilename;

	 public static void main(String[] args) {
	 	
	 	SMTPmv smtpmv = new SMTPmv();
	 	String ts = "SMTP traffic signal ver 1.0";	 	
		// The frame must exist before Start, since every dialog is parented on it.
		smtpmv.SFStart(ts);
		smtpmv.Start(args);
	 }
	 public void Start(String[] args) {
		 try{
		 Lport = 6025;
		 // Each failed check shows an error and continues. That rebuilds the form from input.html,
		 // so earlier entries are not kept.
		 while (true) {
			 String[] inports = new String[5];
			 inports[0] = new String("ListenPort");
			 inports[1] = new String("SMTPserver");
			 inports[2] = new String("SMTP_Port");
			 inports[3] = new String("BufferingLines");
			 inports[4] = new String("Logfile");
			 Object[] buttons = {"Input OK?", "CANCEL"};
			 // The ids name inputs in input.html; ss holds their texts in the same order, ss[0] to
			 // ss[4].
			 String [] ss = InputHTMLDialog(
			 				new File("input.html"),
			 				inports,
			 				"Information Input",
			 				buttons,
			 				0/*default push button num: Input OK?*/);
							
			 // null means the second button was pressed or the dialog was closed.
			 if (ss == null){
			 	System.exit(0);
			 }
			 try {
			 	Lport = Integer.parseInt(ss[0]);
			 }catch(Exception e){
			 	OKDialog(new String("Illegal LiestenPort no \""+ss[0]+"\"\n"),
						"Illegal LiestenPort no","ERROR");
				continue;
			 }
			 if (Lport > 65535){
				OKDialog(new String("Large LiestenPort no \""+ss[0]+"\">65535\n"),
						"Large LiestenPort no","ERROR");			 	
				continue;
			 } 
			 Deshost = new String(ss[1]);
			 if (Deshost.length() < 1){
				OKDialog(new String("SMTP Server isn't selected "+"\n"),
						"SMTP Server isn't selected","ERROR");			 	
				continue;
			 }
			 try {
			 	Desport = Integer.parseInt(ss[2]);
			 }catch(Exception e){
			 	OKDialog(new String("Illegal SMTP Port no \""+ss[2]+"\"\n"),
						"Illegal SMTP Port no","ERROR");
				continue;
			 }
			 if (Desport > 65535){
				OKDialog(new String("Large SMTP Port no \""+ss[2]+"\">65535\n"),
						"Large SMTP Port no","ERROR");			 	
				continue;
			 } 
			 try {
			 	buflinelimit = Integer.parseInt(ss[3]);
			 }catch(Exception e){
			 	OKDialog(new String("Illegal Buffering Lines no \""+ss[3]+"\"\n"),
						"Illegal Bufferring Lines no","ERROR");
				continue;
			 }
			 // E.g. with 50, a mail is held for at most 50 lines before the signal is checked.
			 if (buflinelimit > 200){
				OKDialog(new String("Large Buffering Lines no \""+ss[3]+"\">200\n"),
						"Large Bufferring Lines no","ERROR");			 	
				continue;
			 } 
			 logFilename = new String(ss[4]);
			 File filep = new File(logFilename);
			 // Any answer but Yes, including closing the dialog, asks for the settings again.
			 if (filep.exists()){
			 	if(YesNoDialog_No("Chosen file "
				+"\""+filep.getAbsolutePath()+"\""+" is existing.\n"
				+"Do you overwrite this file?",
						"File exists!","WARNING")
					!= 0){
					continue;
				}
				// Opening without append and closing at once empties the old log, so appends start
				// from an empty file.
				try{new FileOutputStream(filep).close();}catch(IOException e){}
			 }
			 try {
				 // Any failure to bind is reported as the port being in use.
				 ls = new ListenSocket(Lport);
			 } catch (Exception ex) {
			 	OKDialog(new String("ListenPort"+" \""+Lport+"\""+" already is  active.\n"), 
					"ListenPort"+" "+" already is  active.","ERROR");
				 continue;
			 }
			 StatusPane.StatusSet(Lport, Deshost, Desport, buflinelimit, logFilename);
			 System.err.println("[SMTPmv] started on Litenport:"
			 			+Lport+" -> "+Deshost+":"+Desport);
			 int numreq = 0;
			 // This accept loop never ends; an IOException from accept reaches the outer catch and
			 // exits the process.
			 while (true) {
				 Socket rs;
				 Socket to;
				 
				 rs = ls.accept();
				 // reject connections from other hosts
				 {
				 	String[] remote =rs.getRemoteSocketAddress().toString().split(":");
				 	String[] local  =rs.getLocalSocketAddress().toString().split(":");
				 	if(!remote[0].matches(local[0])){
				 		try{rs.close();}catch(IOException e){}
						System.out.println("Accept Reject remote("+remote[0]+")"+" local("+local[0]+")");
				 		continue;
				 	}
				 }
				 // numreq only ties each connection's start and end log lines together.
				 numreq++;
				 System.out.println("[SMTPmv]Request ["+numreq+"]:"+rs);
				 try {
				 to = new Socket( InetAddress.getByName(Deshost),
				 						Desport);
				 } catch (IOException e) {
				 	// the server is unreachable: drop this client only, keep listening
				 	System.err.println("[SMTPmv] connect failed : "+e);
				 	// Only this client is dropped; the loop keeps listening.
				 	try{rs.close();}catch(IOException ex){}
				 	continue;
				 }
				 TransTh ath;
				 // TransTh takes over both sockets and closes them when the server side ends.
				 ath = new TransTh( rs, to, numreq);
				 ath.start();
			 }
		 }
		}catch (IOException e) {
			System.err.println("[SMTPmv] failed : ");
			e.printStackTrace();
			System.exit(0);
		}
	 }
	 /*****		TransTh		******/	
	 class TransTh extends Thread {
	 	 Socket rs, to;
		 /**
		  * The server-to-client copier; the client-side copier registers on it to catch the
		  * server's reply to the held DATA.
		  */
		 TcpTrs th;
		 int numreq;
		 TransTh(Socket irs, Socket ito, int inumreq) {
		 	rs = irs;
			to = ito;
		 	numreq = inumreq;
		 }
		 /**
		  * Starts the client-to-server copier, then the server-to-client one, and waits only for
		  * the latter. When the server side ends, both sockets are closed after a 100 ms pause. A
		  * blocked read on a closed socket throws, so the client-side copier also stops, through
		  * its catch.
		  */
		 public void run() {
		 	TcpTrs mua2ser;
			mua2ser = new TcpTrs(rs, to, "MUAbeforeDATA");
			mua2ser.start();
		 	/* server -> mua return data transfer */
			this.th = new TcpTrs(to, rs, "ServerConnect");
			this.th.start();
			/* wait return finish, Server Connection Close */
			try {
				this.th.join();
				Thread.sleep(100);// waittime for flush
			}catch(InterruptedException e){};
	    	th = null;
			System.out.println("[SMTPmv]move End ["+numreq+"]:"+rs);
			try{rs.close();}catch(IOException e){}
			try{to.close();}catch(IOException e){}
		 }
		 /*****		Class TcpTrs		******/
		 class TcpTrs extends Thread {
		 	Socket from, to;
			String status;
			/**
			 * Gives one line per readline call as a byte buffer and null at end of input, which
			 * ends the loop.
			 */
			StreamCRLF rstream;
			/**
			 * Copier waiting for the next line read here; it is set by reg_readback from the other
			 * thread and cleared when that line arrives.
			 */
			TcpTrs pair;
			String charset = new String("ASCII"); // Default charset
		 	TcpTrs(Socket ifrom, Socket ito, String istatus) {
				pair = null;
				this.from = ifrom;
				this.to = ito;
				this.status = istatus;
		 	}
			/**
			 * The client-side copier calls this on the server-side one just before sending the
			 * held DATA line.
			 */
			public void reg_readback(TcpTrs parent){
				pair = parent;
			}
			/**
			 * Wakes the copier waiting on this monitor and returns false, so the caller drops the
			 * line instead of passing it on. The server's reply to DATA is consumed here, since
			 * the client already got the relay's own 354.
			 */
			public synchronized boolean readback(ByteArrayOutputStream reply){
				try {
					notify();
				}catch(Exception e){}
				return false;
			}
			/**
			 * wait needs this object's monitor, hence synchronized; it returns on notify, on
			 * timeout in milliseconds, or on interrupt.
			 */
			synchronized void WAIT(int waitTime){
				try {
					wait(waitTime);
				}catch(InterruptedException e){}
			}
		 	public void run() {
				String Hmail="";
				String bufferedMail="";
				ByteArrayOutputStream mailHead = null;
				Vector relm = null;
				// Whole-line, case-insensitive: "data \r\n" matches but "DATA x\r\n" does not.
				Pattern DATAPat = 
			Pattern.compile("^(?i)DATA\\s*\\r\\n");
				// Counts down the lines that may still be held for the current mail.
				int linebuf = buflinelimit;
				// Raw bytes of the held mail, passed to the confirmation window.
				ByteArrayOutputStream buftoconfirm = new ByteArrayOutputStream();
				MailMIMEDecodeBuf decbuf;
				try {
					rstream = new StreamCRLF(this.from.getInputStream());
					decbuf = new MailMIMEDecodeBuf();
					ByteArrayOutputStream onedat;
					while ((onedat = rstream.readline()) != null) {
					  // a registered waiter gets this line instead of the client
					  if (pair != null){
						TcpTrs Hreg;
						Hreg = pair;
						pair = null;
						if(!Hreg.readback(onedat)/* notify */){
							continue;
						}
					  }
				
					  if (status.matches("MUAbeforeDATA")) {
						String ts = onedat.toString();
						// Collects every command line read in this state on the connection, for
						// the confirmation window.
						Hmail = Hmail.concat(ts);
						Matcher DATAm = DATAPat.matcher(ts);
						if (DATAm.matches()/*Buffering MESSAGE*/){
							/* answer DATA locally and start buffering the mail */
							String cmdstr = "354 from SMTPmv Please start mail input."+"\r\n";
							// The client gets the relay's own 354 and the DATA line is held back;
							// it is logged because the status isn't ServerConnect.
							TransData(this.from,
							batobaos(cmdstr.getBytes()),
							status, this.charset, logFilename);
					  		status = "bufferingMAIL";
							relm = new Vector();
							mailHead = onedat;
							// a further mail on this connection starts afresh
							linebuf = buflinelimit;
							buftoconfirm.reset();
							decbuf = new MailMIMEDecodeBuf();
							continue;
						}
						// forward to server and log
						TransData(this.to, onedat, status, charset, logFilename);
						continue;
					  }		
					  if (status.matches("bufferingMAIL")) {
						// relm keeps each line for sending later, and buftoconfirm keeps the same
						// bytes for display.
						relm.add(onedat);
						buftoconfirm.write(onedat.toByteArray());
						// end of mail, or buffered line limit reached
						if ( decbuf.dec(onedat).matches("\\.\\r\\n")|| --linebuf <= 0) {
							
							// With a signal other than "yel" or "red" this stays 0 and the mail is
							// sent.
							int	status_confirm = 0; /* 0: send, otherwise refuse */
							if (SignalPane.selSignal.matches("yel")){
								// TransConfirm gets the decoded text, the commands and the raw
								// bytes; a 0 result sends.
								status_confirm = 
								new TransConfirm().
								MailConfirm_synchroOKNG_OK(
										decbuf.displybuf,
										Hmail,
										buftoconfirm,
										"Mail Send OK?");
							}
							if (SignalPane.selSignal.matches("red")){
								status_confirm = 1;
							}
							// The mail is also refused when the client has already shut its input
							// or closed.
							if (status_confirm != 0 /*NG*/||
								this.from.isInputShutdown()||
								this.from.isClosed())
							{
								// The client gets 421 and the server gets QUIT in place of DATA;
								// later lines take the pass-through branch.
								String cmdstr = "421 Service not available,"
									+"closing transmission channel"+"\r\n";
								String cmdstrQuit = "QUIT"+"\r\n";
								TransData(this.from,
									batobaos(cmdstr.getBytes()),
										status, this.charset, logFilename);
								/* server Connection close	*/
								TransData(this.to,
									batobaos(cmdstrQuit.getBytes()),
										status, this.charset, logFilename);
								status = "TransmitRemain";
								continue;
							}
							// The first pass sends the held DATA line and waits up to 10 s for the
							// server's reply. The held lines then go out in arrival order until
							// relm is empty, even if no reply came in time.
							while(true) {
								if (mailHead != null) {
									// send the held DATA command first
									th.reg_readback(this);/* register on the server reply thread */
									// readback is synchronized on this same object, so its notify
									// can't fire before wait releases the monitor.
									synchronized(this){
										TransData(this.to, mailHead,
											status, this.charset, logFilename);
										mailHead = null;
										WAIT(10000); /*wait for Callback notify() from transport*/
									}
									continue;
								}
								if (relm.size() == 0){break;}
								ByteArrayOutputStream mailline=(ByteArrayOutputStream)relm.remove(0);
								TransData(this.to,
									mailline, status, this.charset, logFilename);
							}
							// a whole mail is sent: hold the next one, else pass on its rest
							status = onedat.toString().matches("\\.\\r\\n") ? "MUAbeforeDATA" : "TransmitRemain";
							continue;
						}
					  }
					  // Server replies and the rest of a passed-on mail are written directly, not
					  // through TransData, so they are never logged.
					  if (status.matches("ServerConnect")
					  	 ||status.matches("TransmitRemain"))
					  {
						this.to.getOutputStream().write(onedat.toByteArray());
						this.to.getOutputStream().flush();
						if (status.matches("TransmitRemain") && onedat.toString().matches("\\.\\r\\n")){
							status = "MUAbeforeDATA"; // the mail's rest has ended
						}
						continue;
					  }
					}
					// For a socket, closing the output stream closes the socket; when the server
					// side ends, the client connection closes with it.
					this.to.getOutputStream().close();
				} catch (IOException e) {
					// Any I/O failure closes both sockets and ends this copier.
					try{this.from.close();} catch (IOException ex) {}
					try{this.to.close();} catch (IOException ex) {}
					return ;
				}
		 	}
		 }	
		 /*****		END Class TcpTrs		******/
	 }
	 /**
	  * Wraps the bytes in a new buffer, or returns null if the write fails.
	  */
	 ByteArrayOutputStream batobaos(byte[] buf){
	 	ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			baos.write(buf);
		} catch(Exception e){
			baos = null;
		}
		return baos;
	 }
	 
	 /**** 
		 TransData
		input: os, buf<ByteArrayOutputStream>:
		status, charset, logFilename
	 ****/
	 static synchronized void TransData(
	 			Socket os , ByteArrayOutputStream buf,
				String status,
				String charset,
                String logFilename) throws IOException
	 {
		// Static synchronized locks the class, so writes and log appends from every copier of
		// every connection run one at a time and can't interleave.
		os.getOutputStream().write(buf.toByteArray());
		os.getOutputStream().flush();
        /****** log mail function ******/
        if (status.matches("ServerConnect")==false
                && logFilename.length() > 0 )
        {
	        // Opens the log in append mode for each call; an empty logFilename skips logging, and
	        // write errors are dropped so relaying goes on.
	        try{
		        File filep = new File(logFilename);
		        FileOutputStream fp = new FileOutputStream(filep ,true );
		        fp.write(buf.toByteArray());
		        fp.close();
			} catch(IOException e){
			}
        }
        /****** end log mail function ******/
	 }
}
