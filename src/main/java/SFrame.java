/*
 * Base for the application window: SFStart builds a fixed-size frame with a SignalPane in the
 * centre and an SStatusPane below, and every dialog helper parents its JOptionPane on that frame,
 * so SFStart has to run first. InputDialog shows a chain of label and field rows linked through
 * nItem and returns their texts. InfoDialogM turns string names of option and message types into
 * JOptionPane constants. The InputHTMLDialog variants show an HTML form in a JEditorPane and, when
 * the first button is pressed, read back the text of named inputs.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

public abstract class SFrame{
    private final int PREFERRED_WIDTH = 215;
    private final int PREFERRED_HEIGHT = 150;
	SignalPane Pane;
	SStatusPane StatusPane;
	JFrame frame;

	void SFStart(String frametitle){
		//Make sure we have nice window decorations.
		JFrame.setDefaultLookAndFeelDecorated(true);
	
		//Create and set up the window.
		frame = new JFrame(frametitle);
		frame.setSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
		// Closing the window ends the whole process, including any relay threads still running.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Pane = new SignalPane();
		StatusPane = new SStatusPane(frame);
		Container contentPane = frame.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(Pane, BorderLayout.CENTER);
		contentPane.add(StatusPane, BorderLayout.SOUTH);
		
		//Display the window.
		frame.setVisible(true);
	}

	/**
	 * Walks the nItem chain twice: first to add each row's panel and count the rows, then, only if
	 * OK was pressed, to copy each field's text in chain order. Cancel or closing the dialog
	 * returns null.
	 */
	String[] InputDialog(String title, DialogItem items){
		JPanel itempane;
		int itemcount = 0;
		aDialogItem itemp = items;
		String outitem[] = null;
		int n;
		itempane = new JPanel();
		itempane.setLayout(new BoxLayout(itempane, BoxLayout.Y_AXIS));
		for (itemp = items; itemp != null; itemp = itemp.nItem){
			itempane.add(itemp.Ipane);
			itemcount++;
		}
		// With custom buttons showOptionDialog returns the index of the pressed one, so OK_OPTION
		// (0) means "OK".
		Object[] buttons = {"OK", "Cancel"};
		n = JOptionPane.showOptionDialog(frame,
		    itempane, title,
		    JOptionPane.YES_NO_OPTION,
		    JOptionPane.QUESTION_MESSAGE,
		    null,
		    buttons,
		    buttons[0]);
		/* CANCEL is null */
		if (n == JOptionPane.OK_OPTION){
			outitem = new String[itemcount];
			int i;
			for (i = 0, itemp=items; i<itemcount; i++, itemp=itemp.nItem){
				outitem[i] = itemp.Ifield.getText();
			}
		}
		return(outitem);
	}
	/* abstract base for input item classes */
	abstract class aDialogItem {
		/**
		 * Next row in the singly linked chain; null ends it.
		 */
		aDialogItem nItem;
		JPanel Ipane;
		/**
		 * Field whose text InputDialog returns for this row.
		 */
		JTextField Ifield;
		String label, item;
    }
	/**
	 * One label and text field row. Chains are built back to front by passing the finished next
	 * row in, e.g. new DialogItem("A", "", new DialogItem("B", "")) shows A above B.
	 */
	class DialogItem extends aDialogItem {
		/* label, default item and next item constructor */
		DialogItem(String label, String item, aDialogItem nitem){
			DialogItemM(label, item, nitem);
		}
		/* label and default item constructor */
		DialogItem(String label, String item){
			DialogItemM(label, item, null);
		}
		/* label & default string */
		void DialogItemM(String label,String item,aDialogItem nitem){
			// The label sits left of the field in a horizontal box, and the field starts with the
			// default text.
			Ipane = new JPanel();
			Ipane.setLayout(new BoxLayout(Ipane, BoxLayout.X_AXIS));
			Ipane.add(new JLabel(label));
			Ifield = new JTextField(item);
			Ipane.add(Ifield);
			this.label = label;
			this.item = item;
			this.nItem = nitem;	
		} 
	}
	/**
	 * Only one button is given, so the result is 0 for OK or -1 when the dialog is closed.
	 */
	int OKDialog(Object message,String title,String messageType){
		Object[] buttons = {"OK"};
		int n = InfoDialog(message, title, "YES", messageType, buttons, buttons[0]);
		return(n);
	}
	/**
	 * Yes has the default focus; the result is 0 for Yes, 1 for No and -1 when closed.
	 */
	int YesNoDialog_Yes(Object message,String title,String messageType){
		Object[] buttons = {"Yes", "No"};
		int n = InfoDialog(message, title, "YES_NO", messageType, buttons, buttons[0]);
		return(n);
	}
	/**
	 * Same as YesNoDialog_Yes but No has the focus, so pressing Enter at once answers No.
	 */
	int YesNoDialog_No(Object message,String title,String messageType){
		Object[] buttons = {"Yes", "No"};
		int n = InfoDialog(message, title, "YES_NO", messageType, buttons, buttons[1]);
		return(n);
	}
	int InfoDialog(Object message,String title,
				 String Type,String messageType, Object []buttons, Object dbutton)
	{
		return(InfoDialogM(this.frame, message, title, Type, messageType, buttons, dbutton));
	}
	/**
	 * Type and messageType are matched as whole-string regexes against fixed names; unknown names
	 * leave YES_NO_OPTION and ERROR_MESSAGE. Because buttons are always supplied, the dialog
	 * returns the index of the pressed button or CLOSED_OPTION (-1).
	 */
	int InfoDialogM(Component tcomp,Object message,String title,
				 String Type,String messageType, Object []buttons, Object dbutton)
	{
	    int n;
		int optype = JOptionPane.YES_NO_OPTION;
		int msgtype = JOptionPane.ERROR_MESSAGE;
		if (Type.matches("YES_NO_CANCEL")){
			optype = JOptionPane.YES_NO_CANCEL_OPTION;
		}
		if (Type.matches("YES_NO")){
			optype = JOptionPane.YES_NO_OPTION;
		}
		if (Type.matches("YES")){
			optype = JOptionPane.YES_NO_OPTION;
		}
		if (messageType.matches("INFORMATION")){
			msgtype = JOptionPane.INFORMATION_MESSAGE;
		}
		if (messageType.matches("QUESTION")){
			msgtype = JOptionPane.QUESTION_MESSAGE;
		}
		if (messageType.matches("WARNING")){
			msgtype = JOptionPane.WARNING_MESSAGE;
		}
		if (messageType.matches("ERROR")){
			msgtype = JOptionPane.ERROR_MESSAGE;
		}
	    n = JOptionPane.showOptionDialog(tcomp,
		    message, title,
		    optype,
		    msgtype,
		    null,
		    buttons,
		    dbutton);
	    // OK_OPTION, NO_OPTION and CANCEL_OPTION are 0, 1 and 2, so the result stays the button
	    // index, and -1 passes through unchanged.
	    if (n == JOptionPane.OK_OPTION)
	    	n = 0;
	    if (n == JOptionPane.NO_OPTION)
	    	n = 1;
	    if (n == JOptionPane.CANCEL_OPTION)
	    	n = 2;
	    return n;
	}
	/**
	 * Row whose button opens a file chooser and whose field receives the chosen absolute path; it
	 * links into the same nItem chain as DialogItem.
	 */
	class FileChooseItem extends aDialogItem implements ActionListener {
		JButton refbutton;
		JFileChooser fc;
		/* label, default item and next item constructor */
		FileChooseItem(String label, String item, aDialogItem nitem){
			FileChooseItemM(label, item, nitem);
		}
		/* label and default item constructor */
		FileChooseItem(String label, String item){
			FileChooseItemM(label, item, null);
		}
		/* label & default string */
		void FileChooseItemM(String label,String item,aDialogItem nitem){
			Ipane = new JPanel();
			Ipane.setLayout(new BoxLayout(Ipane, BoxLayout.X_AXIS));
			Ifield = new JTextField(item);
			refbutton = new JButton(label);
			/* fileChooser gui */
			refbutton.addActionListener(this);
			refbutton.setBorder(
			BorderFactory.createRaisedBevelBorder());
		    // The chooser starts from a directory built on the working directory, taken as the
		    // absolute path of an empty File.
		    File frootdir = new File("");
			File rootdir = new File(frootdir.getAbsolutePath(), ".\\");
			fc = new JFileChooser(rootdir);
			Ipane.add(refbutton);
			Ipane.add(Ifield);
			this.label = label;
			this.item = item;
			this.nItem = nitem;	
		} 
		public void actionPerformed(ActionEvent ae){
			// fileChooser select button?
			if (ae.getSource() == refbutton) {
				/* fileChooser-show */
				int returnVal = fc.showDialog(frame,
			                "FileName input OK?");
	            // Cancelling leaves the field's previous text in place.
	            if (returnVal == JFileChooser.APPROVE_OPTION) {
	                File file = fc.getSelectedFile();
					String itemfilename = file.getAbsolutePath();
					Ifield.setText(itemfilename);
	            }
			}
		} 
	}
	/**
	 * Loads the form from a file through HTMLfiletoPane, which ends the process if the file can't
	 * be read; items are element ids to read back.
	 */
	String[] InputHTMLDialog(File fp,String[] items, // items 
				String title,//Dialog title
				Object[] buttons/*button states*/, int defobtion/*default input*/){
		return(InputHTMLDialogM(HTMLfiletoPane(fp),items/* items */,
				title /*Dialog title*/,buttons,defobtion/*default input*/));
	}
	String[] InputHTMLDialog(String doc, String[] items, // items 
				String title,//Dialog title
				Object[] buttons/*button states*/, int defobtion/*default input*/){
		// The pane is read-only as a document, while its form inputs still take typing.
		JEditorPane ets = new JEditorPane("text/html", doc);
		ets.setEditable(false);
		
		return(InputHTMLDialogM(ets, items/* items */,
				title /*Dialog title*/,buttons,defobtion/*default input*/));
		
	}
	String[] InputHTMLDialog(String doc, String[] items, // items 
		String title,//Dialog title
		Object[] buttons/*button states*/, int defobtion/*default input*/,
		int xpos, int ypos){
		// Sets the pane's preferred size, with xpos as the width and ypos as the height.
		JEditorPane ets = new JEditorPane("text/html", doc);
		ets.setPreferredSize(new Dimension(xpos, ypos));
		return(InputHTMLDialogM(ets, items/* items */,
				title /*Dialog title*/,buttons,defobtion/*default input*/));
	}
	/**
	 * Shows the pane as a question dialog with buttons[defobtion] focused. Only result 0 (the
	 * first button) reads values. For each id in items, it finds the element with that id, takes
	 * the PlainDocument that Swing keeps as the input's model under ModelAttribute, and copies its
	 * text. Results keep the order of items, and unreadable text becomes "". Any other button, or
	 * closing the dialog, returns null.
	 */
	String[] InputHTMLDialogM(JEditorPane doc,String[] items, // items 
				String title,//Dialog title
				Object[] buttons/*button states*/, int defobtion/*default input*/){
		int n;
		String [] outvalues;
		n = InfoDialogM(frame,
							doc,
							title /*Dialog title*/,
							"YES_NO",
							"QUESTION",
							buttons/*button states*/,
							buttons[defobtion]/*default input*/);
								  /* push OK button ? */
		if (n != 0){
			outvalues = null;
		}else{
			outvalues = new String[items.length];
			String values;
			int i;
			for(i=0; i < items.length; i++){
				PlainDocument doc2;
				AttributeSet attr;
				// A pane built with text/html content holds an HTMLDocument, which is what makes
				// this cast hold.
				HTMLDocument html = (HTMLDocument)doc.getDocument();
				Element ele = html.getElement(items[i]);
				attr = ele.getAttributes();
				doc2 = (PlainDocument)attr.getAttribute(StyleConstants.ModelAttribute);
				try {
					values = doc2.getText(0, doc2.getLength());
				} catch (Exception ex) {
					values = "";
				}
				outvalues[i] = values;
			}
		}
		return(outvalues);
	}
	/**
	 * Reads the whole file in 1024-byte chunks and decodes it with the platform default charset.
	 * It then loads the text as read-only HTML. If the file can't be opened or read, it prints the
	 * path and exits the process with status 0.
	 */
	JEditorPane HTMLfiletoPane(File fp){
	
		String hs;
		JEditorPane ets = new JEditorPane();
		 
		try{
			byte[] bs = new byte[1024];
			FileInputStream fi = new FileInputStream(fp);
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			int len;
			while ((len = fi.read(bs))>0){
				ba.write(bs, 0, len);
			}
			fi.close();
			hs = ba.toString(); // decoded whole, so no character is split between reads
			ets.setContentType("text/html");
			ets.setText(hs);
			ets.setEditable(false);
		}catch(IOException ex){
			System.out.println("File("+ fp.getAbsolutePath() + ") Not found");
			System.exit(0);
		}
		return(ets);
	}
}
