/*
 * Shows log messages in a dialog, registered as a "Log" command under the "Windows" menu. The
 * constructor observes the registry's "event.logMessage" property, and each change appends that
 * property's current text to one text area that exists from construction on. Messages therefore
 * pile up before the window is ever opened. The dialog is built on the first Execute and reused
 * after that. Register must set the static registry before anything is constructed, because both
 * the constructor and the dialog read it.
 */
package taldatix.modules.PlModuleLog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlPropertyString;
import taldatix.viewer.PlRegistryInterface;

public class PlModuleLog extends PlMenuCommand implements Observer {

    /**
     * The registry is stored before the command is built because the constructor reads it; a
     * failure is printed and the command is not added.
     */
    public static void Register(PlRegistryInterface myReg, String[] args) {
        PlModuleLog.myReg = myReg;
        try {
            myReg.addCommand(new PlModuleLog(), "Windows", null, false);
        } catch (Exception e) {
            System.out.println("Failed to initialize Logging Module: " + e);
            e.printStackTrace();
        }
    }

    
    private static PlRegistryInterface myReg = null;
    private LogWindow myLog = null;
    private PlPropertyString myMessage = null;
    /**
     * Created eagerly and shared with the dialog, so messages that arrive before the window first
     * opens are still kept.
     */
    private JTextArea myLogText = new JTextArea();
    /**
     * Stays null until the dialog is first built; update checks it and only scrolls once there is
     * a scroll pane.
     */
    private JScrollPane myLogScroll = null;
    
    
    /**
     * The cast requires the registry's "event.logMessage" property to be a PlPropertyString, or
     * construction throws.
     */
    public PlModuleLog() throws Exception {
        super("Log", 'l');
        myMessage = (PlPropertyString) myReg.getProperties().getProperty("event.logMessage");
        myMessage.addObserver(this);
    }
    
    public String getDescription() {
        return "Display log messages";
    }
    
    /**
     * Close only hides the dialog, so later calls just make the same window visible again with its
     * history intact.
     */
    public void Execute() {
        if (myLog == null) {
            try {
                myLog = new LogWindow();
                myLog.show();
            } catch (Exception e) {
                System.out.println("Failed to create window: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            myLog.setVisible(true);
        }
    }
    
    /**
     * Both arguments are ignored; the text is read back from the observed property, and the
     * newline keeps entries on separate lines.
     */
    public void update(Observable propName, Object propValue) {
        String value = myMessage.getValue();
        myLogText.append(value + '\n');
        if (myLogScroll != null) {
            JScrollBar sb = myLogScroll.getVerticalScrollBar();
            // Moving the scroll bar to its maximum keeps the newest line in view.
            sb.setValue(sb.getMaximum());
        }
    }
    
    private class LogWindow extends JDialog implements ActionListener {
        
        public LogWindow() throws Exception {
            super(PlModuleLog.myReg.getFrame());
            setTitle("TaldaTix Log");
            
            // Assigning the outer field is what lets update scroll the shared text area.
            myLogScroll = new JScrollPane(myLogText,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            
            JButton close = new JButton("Close");
            close.setName("close");
            close.addActionListener(this);
            
            JButton clear = new JButton("Clear");
            clear.setName("clear");
            clear.addActionListener(this);
            
            JPanel p = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            
            // The log spans both button columns and takes all extra space, while the button row
            // below gets no vertical weight.
            gbc.weightx = gbc.weighty = 1.0;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.fill = gbc.BOTH;
            gbc.anchor = gbc.CENTER;
            gbc.insets = new Insets(20,10,20,10);
            p.add(myLogScroll, gbc);
            
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            gbc.fill = gbc.NONE;
            gbc.anchor = gbc.CENTER;
            gbc.insets = new Insets(10,10,10,10);
            p.add(clear, gbc);
            
            gbc.gridx = 1;
            p.add(close, gbc);
            
            getContentPane().add(p);
            pack();
        }
        
        /**
         * Buttons are told apart by the names set on them; hiding rather than disposing lets
         * Execute reshow the window with its log, and Clear only empties the text area.
         */
        public void actionPerformed(ActionEvent e) {
            Component comp = (Component) e.getSource();
            if (comp.getName() == "close") {
                setVisible(false);
            } else if (comp.getName() == "clear") {
                myLogText.setText("");
            }
        }
        
    }

}
