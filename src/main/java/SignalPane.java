/*
 * Shows a three-lamp signal (blue, yellow, red) as a row of buttons with one lamp lit. Clicking a
 * button or calling SetSignal swaps the icons so only the chosen lamp uses its ON image. It also
 * records the choice in the static selSignal, which every instance shares.
 */
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class SignalPane extends JPanel {
	/**
	 * Icons are read from the img folder relative to the working directory; a missing file gives
	 * an empty icon, not an exception.
	 */
	ImageIcon redONIg  = new ImageIcon("img/redON.gif");
	ImageIcon yelONIg  = new ImageIcon("img/yelON.gif");
    ImageIcon bluONIg  = new ImageIcon("img/bluON.gif");
    ImageIcon redOFFIg = new ImageIcon("img/redOFF.gif");
    ImageIcon yelOFFIg = new ImageIcon("img/yelOFF.gif");
    ImageIcon bluOFFIg = new ImageIcon("img/bluOFF.gif");
    /**
     * Last value passed to SetSignal. Because it is static, it reflects the most recent call on
     * any SignalPane.
     */
    public static  String selSignal;
	
    public SignalPane() {
        super(new GridLayout(1,3));
        Color bgcolor = new Color(221,221,255);
        add(new JButton(bluOFFIg));
        add(new JButton(yelOFFIg));
        add(new JButton(redOFFIg));
        // Indexes 0, 1 and 2 follow the add order above, and SetSignal relies on this blue,
        // yellow, red mapping.
        this.getComponent(0).setBackground(bgcolor);
        this.getComponent(1).setBackground(bgcolor);
        this.getComponent(2).setBackground(bgcolor);
        ((JButton)this.getComponent(0)).addActionListener(new sActionListener("blu"));
        ((JButton)this.getComponent(1)).addActionListener(new sActionListener("yel"));
        ((JButton)this.getComponent(2)).addActionListener(new sActionListener("red"));
        // The pane starts lit on yellow: the blue call is overwritten at once, leaving selSignal
        // as "yel".
        SetSignal("blu");
        SetSignal("yel");
        setOpaque(true); //content panes must be opaque
    }
    
    class sActionListener implements ActionListener {
        String sel;  
        sActionListener(String sel) {
            this.sel = sel;
         }
        
        public void actionPerformed(ActionEvent e){
            SetSignal(sel);
            System.out.println("Signal:" + SignalPane.selSignal);
        }
    }
        
    public void SetSignal(String sel){
        // matches is a full-string regular-expression test, and these keys contain no special
        // characters, so it works as an equality check. A key other than the three leaves the
        // icons unchanged but is still stored in selSignal.
        if (sel.matches("blu")){
            ((JButton)this.getComponent(0)).setIcon(bluONIg);  
            ((JButton)this.getComponent(1)).setIcon(yelOFFIg); 
            ((JButton)this.getComponent(2)).setIcon(redOFFIg); 
        } else if (sel.matches("yel")){ 
            ((JButton)this.getComponent(0)).setIcon(bluOFFIg);  
            ((JButton)this.getComponent(1)).setIcon(yelONIg); 
            ((JButton)this.getComponent(2)).setIcon(redOFFIg);           
        } else if (sel.matches("red")){    
            ((JButton)this.getComponent(0)).setIcon(bluOFFIg);  
            ((JButton)this.getComponent(1)).setIcon(yelOFFIg); 
            ((JButton)this.getComponent(2)).setIcon(redONIg);     
        }
        SignalPane.selSignal = sel;
    }     
}
