package taldatix.viewer;

/** Interface for classes wanting to manipulate and describe log files
 */
public interface PlLogInterface {

    // Time label
    // ----------
    public static final String PlCTimeLabel = "Time";

    // Return the name of the log we're describing
    // -------------------------------------------
    public String getLogName();
    public void setLogName(String name);

    // Parameter label management
    // --------------------------
    public String []getLabels();
    /**
     * Implementations may accept this only once, and the first label must be PlCTimeLabel.
     */
    public void setLabels(String []labels) throws Exception;
    public int getParameterIndex(String label) throws Exception;

    // Set log samples for a given parameter
    // -------------------------------------
    public void setSamples(int labelIndex, float []samples) throws Exception;
    /**
     * Each column must have the same number of samples as the first column set.
     */
    public void setSamples(String label, float []samples) throws Exception;

    // Return the number of parameters in the log
    // ------------------------------------------
    public int getNumParams();

    // Return the number of samples in the log
    // ---------------------------------------
    public int getNumSamples();

    // Return the minimum logged sample time
    // -------------------------------------
    public float getMinTime();

    // Return the maximum logged sample time
    // -------------------------------------
    public float getMaxTime();

    // Return the minimum sample for the given parameter
    // -------------------------------------------------
    public float getMin(String labelName) throws Exception;
    public float getMin(int index) throws Exception;

    // Return the maximum sample for the given parameter
    // -------------------------------------------------
    public float getMax(String labelName) throws Exception;
    public float getMax(int index) throws Exception;

    // Get a set of sample values at a specified time
    // ----------------------------------------------
    public float []getSamples(float time); 

    // Get the sample set for a given parameter label
    // ----------------------------------------------
    public float []getSamples(String labelName) throws Exception;
    public float []getSamples(int labelIndex) throws Exception;    

    // Snap to closest time
    // --------------------
    public float getClosestTime(float time);

    // Get a set of sample values over a specified time range
    // ------------------------------------------------------
    public float []getSamples(int labelIndex, float startTime, float endTime)
            throws Exception;
}
