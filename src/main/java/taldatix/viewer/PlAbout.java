/*
 * Modal dialog that shows an HTML resource in a read-only pane above an Ok button that disposes
 * it. The resource is found through the system class loader.
 */
package taldatix.viewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 *
 * About box/Splash screen - uses an HTML document as display content
 *
 */
public class PlAbout extends JDialog {
    public PlAbout(JFrame parent, String title, String url) {
        // Modal, so the show() call at the end blocks the caller until Ok disposes the dialog.
        super(parent, title, true);
        JPanel panel = new JPanel(new GridBagLayout());
        getContentPane().add("Center", panel);
        GridBagConstraints g = new GridBagConstraints();
        g.weightx = 1.0;
        g.weighty = 1.0;
        g.fill = GridBagConstraints.BOTH;
        g.insets = new Insets(10, 10, 10, 10);
        try {
            ClassLoader cloader = ClassLoader.getSystemClassLoader();
            URL navurl = cloader.getResource(url);
            // If the resource is missing or fails to load, the trace is printed and the dialog
            // shows only the Ok button.
            JEditorPane epane = new JEditorPane(navurl);
            epane.setBorder(new LineBorder(Color.black));
            epane.setPreferredSize(new Dimension(480, 320));
            epane.setEditable(false);
            panel.add(epane, g);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        JButton ok = new JButton("Ok");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PlAbout.this.dispose();
            }
        });
        ok.setForeground(Color.black);
        // Places Ok in the row under the pane at its natural size.
        g.gridy = 1;
        g.weightx = 0;
        g.weighty = 0;
        g.fill = GridBagConstraints.NONE;
        panel.add(ok, g);
        pack();
        show();
    }
    public void actionPerformed(ActionEvent e) {
        dispose();
    }
}
