/*
 * File chooser filter that shows directories and files whose names end in any of the given
 * suffixes. It also carries the filter object it was built for, so the caller can get that object
 * back.
 */
package taldatix.viewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class PlLogFilter extends FileFilter {
    private Object myFilter;
    private String []myTypes;
    private String myDescription;
    public PlLogFilter(Object filter, String []types, String desc) {
        myFilter = filter;
        myTypes = types;
        myDescription = desc;
    }
    public boolean accept(File f) {
        // Directories are always accepted so the user can browse into them.
        if (f.isDirectory()) return true;
        return accept(f.getName());
    }
    public boolean accept(String filename) {
        filename = filename.toLowerCase();
        for (int i = 0; i < myTypes.length; ++i) {
            // Matching ignores case and checks only the end of the name, so a suffix without a dot
            // also matches any name that ends in those letters.
            if (filename.endsWith(myTypes[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }
    public String getDescription() {
        return myDescription;
    }
    public Object getFilter() {
        return myFilter;
    }
}
