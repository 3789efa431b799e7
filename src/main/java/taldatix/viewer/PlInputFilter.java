package taldatix.viewer;

import java.io.InputStream;

/** Interface for all input filter plugins.
 */
public interface PlInputFilter {

    /** Read a log from the specified input stream.
     * @param is Stream to read log file from
     * @return PlLog object containing log data
     * @exception Exception Can be thrown for any number of reasons
     */
    PlLogInterface inputLog(InputStream is) throws Exception;
}
