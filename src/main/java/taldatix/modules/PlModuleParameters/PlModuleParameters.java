/*
 * Adds a "Parameters..." command under "Preferences" that opens a dialog for editing the
 * registry's "parameter" property set, where each entry holds a PlParameterInfo. reset builds one
 * row per entry, sorted by name, with a name button, min and max fields and a colour button. Edits
 * stay in the rows and their copied fields until saveValues, which checks every row, writes each
 * into its property and then notifies the registry's listeners once. The dialog's size is kept in
 * two window properties, and only one dialog exists at a time: Execute ignores calls while it is
 * open, and destroy clears the reference.
 */
package taldatix.modules.PlModuleParameters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

public class PlModuleParameters extends PlMenuCommand {

    /**
     * The registry is stored before the command is built because the constructor reads it; a
     * failure is printed and the command is not added.
     */
    public static void Register(PlRegistryInterface myReg, String[] args) {
        PlModuleParameters.myReg = myReg;
        try {
             myReg.addCommand(new PlModuleParameters(), 
                 "Preferences", null, false);
        } catch (Exception e) {
            System.out.println("Failed to initialize Parameters Module: " + e);
            e.printStackTrace();
        }
    }
    
    public static void Unregister(PlRegistryInterface myReg) {
    }
 
    
    private static PlRegistryInterface myReg = null;
    /**
     * Non-null while the dialog is open; Execute relies on it so that only one dialog exists.
     */
    private ParameterConfig myParmConfig = null;
    private PlPropertyInt myWidth = null;
    private PlPropertyInt myHeight = null;
    private PlPropertySet myParameters = null;
    
    /**
     * These insets are shared by every layout in the dialog and its row editors.
     */
    private Insets myInset2 = new Insets(2,2,2,2);
    private Insets myInset52 = new Insets(5,5,2,2);
    private Insets myInset10 = new Insets(10,10,10,10);
    
    /**
     * The stored dialog size is read with 350 by 300 as the defaults, and the "parameter" property
     * must be a PlPropertySet or the cast throws.
     */
    PlModuleParameters() throws Exception {
        super("Parameters...", 'p');
        PlPropertySet props = myReg.getProperties();
        
        myWidth = props.checkProperty(
            "window.parmconfig.width", 350);
        myHeight = props.checkProperty(
            "window.parmconfig.height", 300);
        myParameters = (PlPropertySet) props.getProperty("parameter");
    }
    
    public String getDescription() {
        return "Configure parameters";
    }
    
    /**
     * While a dialog exists this call does nothing; a fresh dialog is built only after destroy has
     * cleared the reference.
     */
    public void Execute() {
        if (myParmConfig == null) {
            try {
                myParmConfig = new ParameterConfig();
                myParmConfig.show();
            } catch (Exception e) {
                System.out.println("Failed to create graph: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    private class ParameterConfig extends JDialog {
        /**
         * Rows in grid order: the sorted rows from reset first, then any rows added by New,
         * appended in the order they were created.
         */
        private ArrayList myDisplayParams = new ArrayList();
        private JPanel myDisplay = null;
        
        public ParameterConfig() throws Exception {
            super(PlModuleParameters.myReg.getFrame());
            setTitle("Parameter Configuration");
            
            reset();
            
            // Closing from the window frame also goes through destroy, so the reference is cleared
            // and Execute can open the dialog again.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    destroy();
                }
            });

        }
        
        /**
         * Rebuilds everything from the stored properties, so unsaved rows and edits are dropped;
         * every property in the set must hold a PlParameterInfo, or the cast throws.
         */
        public void reset() throws Exception {
            getContentPane().removeAll();
            myDisplayParams.clear();
            
            PlProperty params[] = myParameters.getProperties();
            ParameterDisplay[] created = new ParameterDisplay[params.length];
            for (int i = 0; i < params.length; i++) {
                created[i] = new ParameterDisplay(
                    (PlPropertyObj) params[i]);
            }
            // Rows are ordered by compareTo on their original names using case-sensitive String
            // order, so "Zeta" sorts before "alpha".
            Arrays.sort(created);
            for (int i = 0; i < created.length; i++) {
                myDisplayParams.add(created[i]);
            }
            
            // A new panel is made on each rebuild, and New adds its rows to whichever panel is
            // current.
            myDisplay = new JPanel(new GridBagLayout());
            myDisplay.setBorder(new TitledBorder(new LineBorder(Color.black, 1), 
                "Parameter Configuration"));
            
            GridBagConstraints gbc = new GridBagConstraints();
            /* First row: labels */
            gbc.weightx = 1.0;
            gbc.anchor = gbc.WEST;
            gbc.insets = myInset52;
            gbc.gridy = 0;
            gbc.gridx = 0;
            myDisplay.add(new JLabel("Parameter"), gbc);
            gbc.gridx = 1;
            myDisplay.add(new JLabel("Min"), gbc);
            gbc.gridx = 2;
            myDisplay.add(new JLabel("Max"), gbc);
            gbc.gridx = 3;
            myDisplay.add(new JLabel("Color"), gbc);
            
            // Grid row 0 holds the headings, so data row i goes into grid row i+1; only the name
            // column stretches across, and the other fields keep their preferred size.
            for (int i = 0; i < myDisplayParams.size(); i++) {
                gbc.gridy = i+1;
                ParameterDisplay display = 
                    (ParameterDisplay) myDisplayParams.get(i);
                JComponent[] comp = display.getComponents();
                
                gbc.fill = gbc.HORIZONTAL;
                gbc.anchor = gbc.WEST;
                gbc.insets = myInset52;
                gbc.gridx = 0;
                myDisplay.add(comp[0], gbc);
                gbc.gridx = 1;
                gbc.fill = gbc.NONE;
                myDisplay.add(comp[1], gbc);
                gbc.gridx = 2;
                myDisplay.add(comp[2], gbc);                
                gbc.gridx = 3;
                myDisplay.add(comp[3], gbc);
            }

            JPanel buttons = new JPanel(new GridBagLayout());
            buttons.setBorder(new LineBorder(Color.black));

            // The same constraints object is reused for the buttons panel, so the weights and fill
            // left over from the rows are reset first.
            gbc.weightx = gbc.weighty = 0.0;
            gbc.fill = gbc.NONE;
            gbc.anchor = gbc.CENTER;
            gbc.insets = myInset10;
            gbc.gridy = 0;
            
            JButton ok = new JButton("  Ok  ");
            // The dialog closes only if saving succeeded, so after bad input the user's entries
            // stay on screen.
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (saveValues()) {
                        destroy();
                    }
                }
            });
            gbc.gridx = 0;
            buttons.add(ok, gbc);
            
            
            JButton apply = new JButton(" Apply");
            // Apply saves but leaves the dialog open.
            apply.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    saveValues();
                }
            });
            gbc.gridx = 1;
            buttons.add(apply, gbc);
            
            JButton cancel = new JButton("Cancel");
            // Cancel drops every unsaved edit, because the rows are written to properties only by
            // saveValues.
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    destroy();
                }
            });
            gbc.gridx = 2;
            buttons.add(cancel, gbc);
            
            JButton newParam = new JButton("  New ");
            // The input dialog returns null when cancelled; a null or blank name adds nothing.
            newParam.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String name = JOptionPane.showInputDialog(
                        "Enter the new parameter name");
                    if (name == null || name.trim().length() == 0) {
                        return; 
                    }
                    
                    // NaN limits show as empty fields, and the new name is its own only alias.
                    PlParameterInfo info = new PlParameterInfo(
                        Float.NaN, Float.NaN, Color.black, new String[] { name });
                    ParameterDisplay display = 
                        new ParameterDisplay(new PlPropertyObj(name, info));
                    // No property is created here; on save, update finds nothing under this name
                    // and adds a property then.
                    myDisplayParams.add(display);
                    
                    JComponent[] comp = display.getComponents();
                    // A fresh constraints object is needed because the one from reset is a
                    // changing local that this listener cannot reach.
                    GridBagConstraints gbc = new GridBagConstraints();
                    
                    gbc.weightx = 1.0;
                    gbc.anchor = gbc.WEST;
                    gbc.fill = gbc.HORIZONTAL;
                    gbc.insets = myInset52;
                    gbc.gridx = 0;
                    // Loaded rows sit in grid rows 1 to n, so the new row lands below them: with
                    // three loaded rows, the size becomes 4 and gridy becomes 5.
                    gbc.gridy = myDisplayParams.size()+1;
                    myDisplay.add(comp[0], gbc);
                    gbc.gridx = 1;
                    gbc.fill = gbc.NONE;
                    myDisplay.add(comp[1], gbc);
                    gbc.gridx = 2;
                    myDisplay.add(comp[2], gbc);                
                    gbc.gridx = 3;
                    myDisplay.add(comp[3], gbc);
                    
                    // Revalidating and repainting makes the newly added components appear in the
                    // dialog, which is already showing.
                    validate();
                    repaint();
                }
            });
            gbc.insets = new Insets(10,30,10,10);
            gbc.gridx = 3;
            buttons.add(newParam, gbc);
            
            JScrollPane jsp = new JScrollPane(myDisplay);
            // With no horizontal scroll bar the rows fit to the width, and the starting size comes
            // from the stored width and height properties.
            jsp.setHorizontalScrollBarPolicy(jsp.HORIZONTAL_SCROLLBAR_NEVER);
            jsp.setPreferredSize(new Dimension(myWidth.getValue(), 
                myHeight.getValue()));
            // Every resize writes the new size to the properties, so the next dialog opens at that
            // size.
            jsp.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    myWidth.setValue(e.getComponent().getWidth());
                    myHeight.setValue(e.getComponent().getHeight());
                }
            });
            // The string constraints place the scrolling rows in the centre of the content pane
            // and the buttons along the bottom.
            getContentPane().add("Center", jsp);
            getContentPane().add("South", buttons);
            pack();
        }
        
        /**
         * Runs in two passes: every row is checked before any is written, so one bad entry leaves
         * all properties unchanged. If an exception is thrown during the writing pass, false is
         * returned but the rows before it have already been written. Listeners are notified once,
         * only after all rows are written.
         */
        public boolean saveValues() {
            try {
                for (int i = 0; i < myDisplayParams.size(); i++) {
                    ParameterDisplay display = 
                        (ParameterDisplay) myDisplayParams.get(i);
                    if (!display.isValid()) {
                        JOptionPane.showMessageDialog(null, "Bad value for " + display.getName(),
                            "Input Error", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
                
                for (int i = 0; i < myDisplayParams.size(); i++) {
                    ParameterDisplay display = 
                        (ParameterDisplay) myDisplayParams.get(i);
                    display.update();
                }
                
                myReg.getProperties().notifyListeners();
            } catch (Exception e) {
                System.out.println("Failed to update parameters: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
            
            return true;            
        }
        
        /**
         * Clearing the outer reference first lets the next Execute build a fresh dialog from the
         * stored properties.
         */
        public void destroy() {
            myParmConfig = null;
            dispose();
            myDisplayParams.clear();
        }
        
        /**
         * One row of the dialog, holding copies of the name, description and aliases that
         * ParameterEdit changes and that only update writes back.
         */
        private class ParameterDisplay implements Comparable {
            private JButton myJName = null;
            private JButton myJColor = null;
            private JTextField myJMin = null;
            private JTextField myJMax = null;
            /**
             * Key used to find the stored property on save and to sort rows: the name when loaded
             * or last saved, even after the name is edited.
             */
            private String myOriginalName = null;
            /**
             * The current name, which may have been changed in ParameterEdit since the row was
             * loaded or last saved.
             */
            private String myName = null;
            private String myDescription = null;
            private String[] myAliases = null;
            
            public ParameterDisplay(PlPropertyObj labeled) {
                PlParameterInfo info = 
                    (PlParameterInfo) labeled.getValue();
                
                myOriginalName = labeled.getName();
                myName = myOriginalName;
                myDescription = info.getDescription();
                // The aliases are copied into a new array, so edits do not touch the stored info
                // until update.
                myAliases = (String[]) info.getAliases().toArray(new String[0]);
                
                myJName = new JButton(myName);
                myJName.setBorder(new EmptyBorder(0,0,0,0));
                myJName.setHorizontalAlignment(SwingConstants.LEFT);
                // ParameterEdit is modal, so show returns only after it closes, and the label then
                // shows any new name.
                myJName.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        ParameterEdit edit = new ParameterEdit();
                        edit.show();
                        myJName.setText(myName);
                    }
                });
                
                myJColor = new JButton("   ");
                myJColor.setOpaque(true);
                myJColor.setBackground(info.getColor());
                myJColor.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        // The chooser returns null on cancel, which keeps the old colour; the
                        // chosen colour lives only in the button background until update reads it.
                        Color c = JColorChooser.showDialog(
                            ParameterConfig.this,
                            "Select " + myName + " color", 
                            myJColor.getBackground());
                        if (c != null) {
                            myJColor.setBackground(c);
                        }
                    }
                });
                
                // A NaN limit is shown as an empty field, and update turns an empty field back
                // into NaN.
                myJMin = new JTextField(5);
                myJMin.setMargin(myInset2);
                if (!Float.isNaN(info.getMin())) {  
                    myJMin.setText(Float.toString(info.getMin()));
                }
                
                myJMax = new JTextField(5);
                myJMax.setMargin(myInset2);
                if (!Float.isNaN(info.getMax())) {
                    myJMax.setText(Float.toString(info.getMax()));
                }
            }
            
            /**
             * Compares original names, so a renamed row keeps its place; against any object that
             * is not a row it returns 1.
             */
            public int compareTo(Object obj) {
                if (obj instanceof ParameterDisplay) {
                    ParameterDisplay smp = (ParameterDisplay) obj;
                    return myOriginalName.compareTo(smp.myOriginalName);
                } else {
                    return 1;
                }
            }
            
            /**
             * The array order is name, min, max, colour, which matches the columns that reset and
             * New lay out by index.
             */
            public JComponent[] getComponents() {
                return new JComponent[] { myJName, myJMin, myJMax, myJColor };
            }
            
            /**
             * The trimmed name shown in the "Bad value" message.
             */
            public String getName() {
                return myName.trim();
            }
            
            /**
             * Writes this row into its property and calls changed() only if something differs, so
             * unchanged rows raise no notification. A name that cannot be added throws, and the
             * save fails.
             */
            public void update() throws Exception {
                boolean changed = false;
                
                PlPropertyObj obj = 
                    myParameters.getPropertyObj(myOriginalName);
                // No property under the saved name means a row added by New, so one is created
                // under the current name.
                if (obj == null) {
                    obj = new PlPropertyObj(myName, new PlParameterInfo());
                    myParameters.addProperty(obj);
                } else {
                    if (!myName.equals(myOriginalName)) {
                        obj.setName(myName);
                    }
                }
                // The next save finds the property under the name it now has.
                myOriginalName = myName;
                    
                PlParameterInfo info = (PlParameterInfo) obj.getValue();
                
                if (!myDescription.equals(info.getDescription())) {
                    changed = true;
                    info.setDescription(myDescription);
                }
                
                if (!(myJColor.getBackground().equals(info.getColor()))) {
                    changed = true;
                    info.setColor(myJColor.getBackground());
                }
                
                // An empty field means no limit and is stored as NaN. Because NaN never equals any
                // float, entering "2.5" over a stored NaN counts as a change.
                String min = myJMin.getText().trim();
                if (min.length() > 0) {
                    float fmin = Float.parseFloat(min);
                    if (fmin != info.getMin()) {
                        changed = true;
                        info.setMin(fmin);
                    }
                } else if (!Float.isNaN(info.getMin())) {
                    changed = true;
                    info.setMin(Float.NaN);
                }
                
                
                String max = myJMax.getText().trim();
                if (max.length() > 0) {
                    float fmax = Float.parseFloat(max);
                    if (fmax != info.getMax()) {
                        changed = true;
                        info.setMax(fmax);
                    }
                } else if (!Float.isNaN(info.getMax())) {
                    changed = true;
                    info.setMax(Float.NaN);
                }
                
                // Arrays.equals compares element by element in order, so ["a","b"] against
                // ["b","a"] counts as a change.
                if (!Arrays.equals(myAliases, info.getAliases().toArray())) {
                    changed = true;
                    info.setAliases(myAliases);
                }
                
                if (changed) {
                    obj.changed();
                }
            }
            
            /**
             * Only whether each non-empty field parses as a Float matters, and the parsed values
             * are thrown away. Empty fields pass, and "abc" fails.
             */
            public boolean isValid() {
                try {
                    Float val = null;
                    String str = myJMin.getText().trim();
                    if (str.length() > 0) val = new Float(str);
                    str = myJMax.getText().trim();
                    if (str.length() > 0) val = new Float(str);
                    return true;
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
            
            /**
             * A modal editor, owned by the configuration dialog, for the enclosing row's name,
             * description and aliases.
             */
            private class ParameterEdit extends JDialog {
                private JTextField myJName = null;
                private JTextField myJDescription = null;
                private JTextArea myJAliases = null;
                
                public ParameterEdit() {
                    super(ParameterConfig.this, true);
                    setTitle("Edit Parameter");
                    
                    JPanel main = new JPanel(new GridBagLayout());
                    main.setBorder(new LineBorder(Color.black));
                    GridBagConstraints mgbc = new GridBagConstraints();
                    
                    mgbc.anchor = mgbc.WEST;
                    mgbc.insets = myInset52;
                    mgbc.gridy = 0;
                    mgbc.gridx = 0;
                    mgbc.fill = mgbc.HORIZONTAL;
                    main.add(new JLabel("Parameter name:  "), mgbc);
                    myJName = new JTextField(myName);
                    myJName.setMargin(myInset2);
                    mgbc.gridx = 1;
                    mgbc.weightx = 1.0;
                    main.add(myJName, mgbc);
                    
                    mgbc.gridy = 1;
                    mgbc.gridx = 0;
                    mgbc.weightx = 0;
                    mgbc.fill = mgbc.HORIZONTAL;
                    main.add(new JLabel("Parameter Description:  "), mgbc);
                    myJDescription = new JTextField(myDescription);
                    myJDescription.setMargin(myInset2);
                    mgbc.gridx = 1;
                    main.add(myJDescription, mgbc);
                    
                    mgbc.gridx = 0;
                    mgbc.gridy = 2;
                    mgbc.anchor = mgbc.NORTHEAST;
                    main.add(new JLabel("Aliases:"), mgbc);
                    // The aliases are shown one per line, which matches how saveValues splits them
                    // back.
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < myAliases.length; i++) {
                        buf.append(myAliases[i]);
                        buf.append("\n");
                    }
                    myJAliases = new JTextArea(buf.toString(), 10, 15);
                    myJAliases.setBorder(new LineBorder(Color.black));
                    myJAliases.setMargin(myInset2);
                    mgbc.gridx = 1;
                    main.add(myJAliases, mgbc);

                    JPanel buttons = new JPanel(new GridBagLayout());
                    mgbc.insets = myInset10;
                    
                    JButton ok = new JButton("  Ok  ");
                    // Ok copies the edits only into the row's fields; nothing is stored until the
                    // configuration dialog saves.
                    ok.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            saveValues();
                            dispose();
                        }
                    });
                    mgbc.gridx = 0;
                    buttons.add(ok, mgbc);
                    
                    JButton cancel = new JButton("Cancel");
                    cancel.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            dispose();
                        }
                    });
                    mgbc.gridx = 1;
                    buttons.add(cancel,mgbc);
                    
                    getContentPane().add("Center", main);
                    getContentPane().add("South", buttons);
                    pack();
                }
                
                /**
                 * The name and description are trimmed. Aliases are split on tab, newline,
                 * carriage return and form feed but not on spaces, so "a b" stays one alias and
                 * blank lines give none: "x\n\ny\n" becomes ["x","y"].
                 */
                private void saveValues() {
                    myName = myJName.getText().trim();
                    myDescription = myJDescription.getText().trim();
                    String str = myJAliases.getText();
                    StringTokenizer strtok = new StringTokenizer(str, "\t\n\r\f");
                    myAliases = new String[strtok.countTokens()];
                    for (int i = 0; i < myAliases.length; i++) {
                        myAliases[i] = strtok.nextToken();
                    }
                }
 
            }
        }
        
    }
}
