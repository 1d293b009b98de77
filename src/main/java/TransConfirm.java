/*
 * Opens a window with decoded mail, connection data and the raw mail bytes, and blocks the calling
 * thread until the user accepts or rejects. The caller waits on this object's monitor. The button
 * and window-close handlers run on the Swing event thread, store the answer through confirm_wup
 * and wake the caller.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/*-- ============================================= --*/
/*  Confirm before transmit                          */
/*-- ============================================= --*/

class TransConfirm {
	/**
	 * Answer handed back to the caller: 0 for OK; 1 for NG, a closed window or an interrupted
	 * wait.
	 */
	int notify_confirm;
	
	/**
	 * Being synchronized, this runs only after the waiting thread has released the monitor in
	 * wait(), so an early click cannot be lost.
	 */
	synchronized void confirm_wup(int rc){
	     notify_confirm = rc;
	     notify();
	}	
	
	/**
	 * Must not be called on the Swing event thread, because wait() would then block the very
	 * thread that delivers the clicks.
	 */
	int MailConfirm_synchroOKNG_OK(String mailcont, String Connect,
			ByteArrayOutputStream bufarray, String title) {
		JFrame frame = new JFrame(title);
	    frame.addWindowListener(new WindowAdapter() {
	    	public void windowClosing(WindowEvent event) {
	    		confirm_wup(1);
            }
        });	    
	    
		JTabbedPane tbpConfirm = new JTabbedPane();
		tbpConfirm.addTab("Mail Data\n(Decoded)", new JScrollPane(new JTextArea(mailcont)));
		tbpConfirm.addTab("Connect Data",    new JTextArea(Connect));
		// toString decodes the raw bytes with the platform default charset.
		tbpConfirm.addTab("Mail Data\n(Plaine)", new JScrollPane(new JTextArea(bufarray.toString())));		
		frame.setSize(new Dimension(400, 300));
		
        Container pane = frame.getContentPane();
        pane.setLayout(new BorderLayout());

        JPanel pbuttons = new JPanel();
        pbuttons.setLayout(new BoxLayout(pbuttons, BoxLayout.X_AXIS));
        
        JButton btnOK = new JButton("Send OK?");
        JButton btnNG = new JButton("NG");
        btnOK.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                confirm_wup(0); 
            } 
        });
        btnNG.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
               confirm_wup(1);             
            }
        });  
        pbuttons.add(btnOK);
        pbuttons.add(btnNG);
        pane.add( tbpConfirm, BorderLayout.CENTER);
        pane.add( pbuttons,   BorderLayout.SOUTH); 
    
        // The window is shown and the default answer set while the monitor is held, so a handler
        // that fires in between blocks in confirm_wup until wait() releases it.
        synchronized(this) {     
            frame.setVisible(true);
        	notify_confirm = 1;
            try {wait();} catch (InterruptedException e) {};            
        }              
        // Reached after a button, a window close or an interrupt alike, so the window is disposed
        // in each case.
        frame.dispose();

		return notify_confirm;
	}	
}
