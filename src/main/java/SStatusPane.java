/*
 * Shows an HTML status strip with three image links and a title, and holds the route and logging
 * settings that an info dialog displays. StatusSet stores the five settings and rewrites the
 * pane's HTML, and the constructor calls it once with defaults so the pane has content before any
 * click. The inner listener reacts only to activated links: two of them hand a local HTML file to
 * a Windows command shell, and the third builds a dialog from whatever StatusSet last stored.
 */
import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class SStatusPane extends JEditorPane {
    /**
     * The five settings below appear in the info dialog as ListenPort, Port, SMTP Server,
     * BufferingLines and Logfile; in this file they are written by StatusSet and read only when
     * that dialog is built.
     */
    int Lport;
    String Deshost;
    int Desport;
    int bufcount;
    String logfile;
    /**
     * Parent for the error and info dialogs opened from link clicks.
     */
    JFrame frame;

	public SStatusPane(JFrame frame) {
	    this.frame = frame;
	    // The content type has to be set before StatusSet calls setText, otherwise the markup
	    // would be shown as plain text.
	    setContentType("text/html");
        // Defaults are listen port 6026, an empty server name, port 25, 50 buffered lines and the
        // log file log.txt.
        StatusSet( 6026, "", 25, 50, "log.txt");
        setLayout(new BorderLayout());
        // A JEditorPane only delivers link clicks while it is not editable, which the
        // setEditable(false) call below provides.
        addHyperlinkListener(new Hyperactive());
        setEditable(false);
        setBorder(BorderFactory.createLoweredBevelBorder());
	}

 	/**
 	 * The HTML set here does not depend on the arguments, so new values become visible only the
 	 * next time the info dialog is opened.
 	 */
 	public void StatusSet(int Lport, String Deshost, int Desport, int bufcount, String logfile) {
 	    this.Lport    = Lport;
 	    this.Deshost  = Deshost;
 	    this.Desport  = Desport;
 	    this.bufcount = bufcount;
 	    this.logfile  = logfile;
 	    
 	    // Each href carries a keyword (eng-b, info, SMTPmv) that the listener looks for in the
 	    // link's URL text, and the images are loaded through file: URLs under img/.
 	    setText("" 
		 	+ "<html><body bgcolor=#ccccff>" 
			+ "<FONT size=3 face='Lucida Console'><pre><font size=3 "
			+ "face='Times New Roman'>"
			
			+ "<a href=\"http:eng-b.html\">"
			+ "<IMG src=\"file:img/Eng-b.gif\" border=0 hight=20></a>"
			
			+ "<a href=\"http:info.html\">"
			+ "<IMG src=\"file:img/dispinf.gif\" border=0 hight=20></a>"

			+ "<a href=\"http:SMTPmv.html\">"
			+ "<IMG src=\"file:img/help.gif\" border=0 hight=20></a>\n"		
			+ "<b>SMTP traffic signal Ver 1.0</b>"
			+ "</font></body></html>");
 		
 	}        

    /**
     * Dispatches on a substring of the activated link's URL, checked in the order eng-b, SMTPmv,
     * info; entered and exited events fall through without action.
     */
    class Hyperactive implements HyperlinkListener {
        public void hyperlinkUpdate(HyperlinkEvent hle) {
            if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
                String dispurl = hle.getURL().toString();
                if    (dispurl.matches(".*eng-b.*")){
                    try {
                        System.out.println("Go Eng-B.");
                        // cmd /c hands the file name to the Windows shell, which opens it with its
                        // associated program; exec returns without waiting for that program.
                        String cmd[] = { "cmd", "/c", "eng-b.html"};
                        Runtime.getRuntime().exec(cmd);               
                    } catch (Exception e){
                        // A failure to start the shell, for example on a system without cmd, is
                        // shown in an error dialog instead of propagating out of the event
                        // handler.
                        JOptionPane.showMessageDialog(frame, e.toString(), "ERROR", JOptionPane.ERROR_MESSAGE);
                    }
                } else if (dispurl.matches(".*SMTPmv.*")){
                    try {
                        System.out.println("Go Help.");
                        String cmd[] = { "cmd", "/c", "SMTPmv.html"};
                        Runtime.getRuntime().exec(cmd);            
                    } catch (Exception e){
                        JOptionPane.showMessageDialog(frame, e.toString(), "ERROR", JOptionPane.ERROR_MESSAGE);
                    }
                } else if (dispurl.matches(".*info.*")){
                    // A single OK button; the dialog returns once it is pressed or closed, and its
                    // result is not used.
                    Object[] options = {"OK"};
                    // The JLabel renders HTML, so the stored settings are spliced straight into
                    // two tables: the route from MUA through the listen port and forwarding port
                    // to the server, then the buffer size and log file.
                    JOptionPane.showOptionDialog(frame,
                            new JLabel(
        
                                "<html><pre>" +
                                "<font face='Times New Loman' size=3>"+
                                "<I>Route Information</I>" +
                                "<TABLE bgcolor=#ffffff border=0>" +
                                "  <TBODY>" +
                                "<TR>" +
                                "<TD bgcolor=#8080ff> </TD>" +
                                "<TD bgcolor=#8080ff border=1 align=left><FONT color=#ffffff>ListenPort</FONT></TD>" +
                                "<TD bgcolor=#8080ff><FONT color=#ffffff>Port</FONT></TD>" +
                                "<TD bgcolor=#8080ff border=1 align=left><FONT color=#ffffff>SMTP Server</FONT></TD>" +
                                "</TR>" +
                                "<TR bgcolor=#ccccff>" +
                                "<TD valign=top><B>MUA</B><IMG src=\"file:img/b_ani055.gif\" width=38 height=15 align=bottom></TD>" +
                                "<TD align=center valign=top>(<font color=blue>"+Lport+"</font>)<B>SMTPmv</B><IMG src=\"file:img/b_ani055.gif\" width=38 height=15 align=bottom></TD>" +
                                "<TD align=center valign=top>(<font color=blue>"+Desport +"</font>)</TD>" +
                                "<TD valign=top align=left><font color=blue>"+Deshost+"</font></TD>" +
                                "</TR>" +   
                                "</TBODY>" +
                                "</TABLE>" +
                                "<I>Logging Information</I>" +
                                "<TABLE bgcolor=#ffffff>" +
                                "  <TBODY>" +
                                "    <TR>" +
                                "      <TD bgcolor=#8080ff align=right><FONT color=#ffffff>BufferingLines</FONT></TD>" +
                                "      <TD border=1>"+ bufcount+"</TD>" +
                                "    </TR>" +
                                "    <TR border=1>" +
                                "      <TD bgcolor=#8080ff align=right><FONT color=#ffffff>Logfile</FONT></TD>" +
                                "      <TD border=1>"+logfile+"</TD>" +
                                "    </TR>" +
                                "  </TBODY>" +
                                "</TABLE>" +    
                                "</pre></html>"
                            ),
                            "Display info",
                            JOptionPane.OK_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            options,
                            options[0]);
                }
            }
        }
    }    
}
