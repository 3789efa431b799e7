package taldatix.viewer;

import java.io.OutputStream;

/** Interface for all output filter plugins.
 */
public interface PlOutputFilter {

    /** Write a log to the specified output stream.
     * @param os Stream to write to
     * @param lg The log object
     * @exception Exception Can be thrown for any number of reasons
     */
    void outputLog(OutputStream os, PlLogInterface lg) throws Exception;
}
