/*
 * Builds a modal dialog that shows the about.html resource in a read-only, scrollable editor pane
 * above an Ok button that disposes it. The constructor packs and shows the dialog itself, so
 * because the dialog is modal, creating it blocks until the dialog is closed.
 */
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
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class About extends JDialog {

    public About(JFrame myFrame, String myTitle) {
	super(myFrame, myTitle, true);

	JPanel mainPanel = new JPanel(new GridBagLayout());
	getContentPane().add("Center", mainPanel);

	GridBagConstraints myConstraints = new GridBagConstraints();
	// These constraints make the text cell take all spare width and height with a 10-pixel margin.
	myConstraints.insets = new Insets(10, 10, 10, 10);
	myConstraints.weightx = 1;
	myConstraints.weighty = 1;
	myConstraints.fill = GridBagConstraints.BOTH;

	try {
	    // The system class loader resolves the name against the root of the classpath.
	    URL url = ClassLoader.getSystemClassLoader().getResource("about.html");
	    
	    JEditorPane myText = new JEditorPane(url);
	    myText.setBorder(new CompoundBorder(new LineBorder(Color.black), new EmptyBorder(3, 3, 3, 3)));
	    myText.setPreferredSize(new Dimension(400, 300));
	    myText.setEditable(false);
	    
	    JScrollPane myScroller = new JScrollPane(myText);
	    myScroller.setHorizontalScrollBarPolicy(
		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	    mainPanel.add(myScroller, myConstraints);
	} catch (Throwable t) {
	}

	JButton ok = new JButton("Ok");
	ok.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event) {
		dispose();
	    }
	});
	ok.setForeground(Color.black);
	// The button goes in the second row at its natural size and centred, so resizing only grows
	// the text area.
	myConstraints.gridy = 1;
	myConstraints.weightx = 0;
	myConstraints.weighty = 0;
	myConstraints.fill = GridBagConstraints.NONE;
	mainPanel.add(ok, myConstraints);

	pack();
	show();
    }

    public void actionPerformed(ActionEvent myEvent) {
	dispose();	
    }
}
