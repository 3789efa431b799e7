/*
 * Holds a log as one float column per label, with column 0 always the time column, plus each
 * column's minimum and maximum. A loader calls setLabels once, then setSamples for each column.
 * The first setSamples fixes the sample count and allocates storage, and every later column must
 * match that count. Time lookups go through timeToIndex, a binary search over column 0 that
 * assumes times rise, and return the nearest sample. addParameter appends a derived column after
 * loading.
 */
package taldatix.viewer;

/**
 *
 * Stores and encapsulates input log data.
 *
 */

public class PlLog implements PlLogInterface {

    // The log name
    // ------------
    private String myName = "Empty";

    // The label set and the sample data, min and max for each parameter
    // -----------------------------------------------------------------
    private String []myLabels = null;
    /**
     * Indexed as [label][sample], and null until the first setSamples.
     */
    private float [][]mySamples = null;
    private int myNumParams = 0;
    private int myNumSamples = 0;
    private float []myMin = null;
    private float []myMax = null;

    // Return the name of the log we're describing
    // -------------------------------------------
    public final String getLogName() {
        return myName;
    }
    public void setLogName(String name) {
        myName = name;
    }
     
    // Return the parameter label to read
    // ----------------------------------
    public final String []getLabels() {
        return myLabels;
    }

    // Set the labels to read
    // ----------------------
    public void setLabels(String []labels) throws Exception {
        // Labels can be set only once, and column 0 must be named PlCTimeLabel because time
        // queries read column 0.
        if (!labels[0].equals(PlCTimeLabel)) {
           throw new Exception("Parameter 0 must be " +
                               PlCTimeLabel + ", not " +
                               labels[0]);
        }
        if (myLabels != null) {
           throw new Exception("Labels have already been configured");
        }
        // The caller's array is stored as is, not copied.
        myLabels = labels;
        myNumParams = myLabels.length;
    }

    // Given a parameter label, find it's column index
    // -----------------------------------------------
    public int getParameterIndex(String label) throws Exception {
        for (int i = 0; i < myNumParams; ++i) {
            // Case-insensitive; the first match wins when two labels differ only in case.
            if (myLabels[i].equalsIgnoreCase(label)) return i;
        }
        throw new Exception("Invalid parameter label");
    }

    // Set log samples for a given parameter
    // -------------------------------------
    public void setSamples(int labelIndex, float []samples) throws Exception {
        // Throws when there are no labels yet or when the index is past the last label.
        if (myLabels != null && labelIndex < myNumParams) {
            if (mySamples == null) {
                // The first column stored sets the sample count for all the others.
                myNumSamples = samples.length;
                mySamples = new float[myNumParams][myNumSamples];
                myMin = new float[myNumParams];
                myMax = new float[myNumParams];
            }
            if (samples.length != myNumSamples) {
                throw new Exception(
                    "Number of samples does not match existing data");
            }
            // The caller's array is copied, so the caller can reuse it for the next column.
            System.arraycopy(samples, 0,
                             mySamples[labelIndex], 0, myNumSamples);
            // Min and max start at the first sample and are updated in one pass. Example: 3, 1, 7
            // gives min 1 and max 7.
            myMin[labelIndex] = samples[0];
            myMax[labelIndex] = myMin[labelIndex];
            for (int i = 1; i < myNumSamples; ++i) {
                if (samples[i] > myMax[labelIndex]) {
                    myMax[labelIndex] = samples[i];
                }
                if (samples[i] < myMin[labelIndex]) {
                    myMin[labelIndex] = samples[i];
                } 
            }
        }
        else throw new Exception("Invalid label index");
    }    
    public void setSamples(String label, float []samples) throws Exception {
        setSamples(getParameterIndex(label), samples);
    }
    
    // Return the number of parameters in the log
    // ------------------------------------------
    public final int getNumParams() {
        return myNumParams;
    }

    // Return the number of samples in the log
    // ---------------------------------------
    public final int getNumSamples() {
        return myNumSamples;
    }

    // Return the minimum logged sample time
    // -------------------------------------
    public final float getMinTime() {
        // Valid only after the time column has been set.
        return myMin[0];
    }

    // Return the maximum logged sample time
    // -------------------------------------
    public final float getMaxTime() {
        return myMax[0];
    }

    // Return the minimum sample for the given parameter
    // -------------------------------------------------
    public final float getMin(String label) throws Exception {
        int index = getParameterIndex(label);
        return myMin[index];
    }
    public float getMin(int index) throws Exception {
        if (index >= myNumParams)
            throw new Exception("Invalid parameter index");
        return myMin[index];
    }
   

    // Return the maximum sample for the given parameter
    // -------------------------------------------------
    public final float getMax(String label) throws Exception {
        int index = getParameterIndex(label);
        return myMax[index];
    }
    public float getMax(int index) throws Exception {
        if (index >= myNumParams)
            throw new Exception("Invalid parameter index");
        return myMax[index];
    }

    // Get a set of sample values at a specified time
    // ----------------------------------------------
    public final float []getSamples(float time) {
        int index = timeToIndex(time);
        float [] result = new float[myNumParams];
        for (int sampleIndex = 0; sampleIndex < myNumParams; ++sampleIndex) {
            // Builds one row: each column's value at the sample nearest the given time.
            result[sampleIndex] = mySamples[sampleIndex][index];
        }
        return result;
    }

    // Get the sample set for a given parameter label
    // ----------------------------------------------
    public final float []getSamples(String labelName) throws Exception {
        return getSamples(getParameterIndex(labelName));
    }
    public float []getSamples(int labelIndex) throws Exception {
        if (labelIndex < 0 || labelIndex >= myNumParams)
            throw new Exception("Invalid parameter index");
        // Returns the stored column itself, so a caller that changes it changes the log without
        // updating min and max.
        return mySamples[labelIndex];
    }

    // Snap to closest time
    // --------------------
    public final float getClosestTime(float time) {
        int index = timeToIndex(time);
        return mySamples[0][index];
    }

    // Get a set of sample values over a specified time range
    // ------------------------------------------------------
    public float []getSamples(int label, float startTime, float endTime)
            throws Exception {
        if (label < 0 || label >= myNumParams) {
            throw new Exception("Invalid parameter index");
        }
        int indexStart = timeToIndex(startTime);
        int indexEnd = timeToIndex(endTime);
        // Reversed bounds are swapped, and both end samples are included. Example: times 0, 1, 2
        // with the range 2.0 to 0.4 give indices 0 to 2, so three values.
        if (indexStart > indexEnd) {
            int i = indexStart; indexStart = indexEnd; indexEnd = i;
        }
        float []result = new float[(indexEnd - indexStart) + 1];
        System.arraycopy(mySamples[label], indexStart, result, 0, result.length);
        return result;
    }

    // Does a binary search in appropriate array to find closest time.
    // ---------------------------------------------------------------
    private final int timeToIndex(float desiredTime) {
        int min = 0;
        int max = myNumSamples - 1;
        int mid = min;
        int index;
            
        // Targets at or beyond either end snap to that end without a search.
        if (desiredTime <= mySamples[0][0]) {
           index = 0;
        }
        else if (desiredTime >= mySamples[0][myNumSamples - 1]) {
           index = myNumSamples - 1;
        }
        else {
            // Keeps the time at min below the target and the time at max at or above it until the
            // two indices are neighbours.
            while (max - min > 1) {
                mid = (max + min) / 2;
                if (desiredTime > mySamples[0][mid]) min = mid;
                else max = mid;
            }
     
            float imin = desiredTime - mySamples[0][min];
            float imax = mySamples[0][max] - desiredTime;
            // Picks the nearer neighbour, and a tie goes to the later sample. Example: times 0, 1,
            // 2 with target 1.5 end with min 1 and max 2, both 0.5 away, so the index is 2.
            if (imin < imax) index = min;
            else index = max;
        }
        return index;
    }

    public final void addParameter(String label, float []samples) throws Exception {
        // The new column must match the existing sample count.
        if (samples.length != myNumSamples) {
            throw new Exception(
                "Number of samples does not match existing data");
        }

        int index = myNumParams;
        ++myNumParams;
        String []newLabels = new String[myNumParams];
        System.arraycopy(myLabels, 0, newLabels, 0, index);
        newLabels[index] = label;
        myLabels = newLabels;

        float [][]newSamples = new float[myNumParams][myNumSamples];
        float []newMax = new float[myNumParams];
        float []newMin = new float[myNumParams];
        for (int i = 0; i < index; ++i) {
           // Existing columns are carried over by reference; only the outer arrays grow.
           newSamples[i] = mySamples[i];
        }
        System.arraycopy(myMax, 0, newMax, 0, index);
        System.arraycopy(myMin, 0, newMin, 0, index);
        mySamples = newSamples;
        myMax = newMax;
        myMin = newMin;

        // Fills the new column and its min and max through the normal path.
        setSamples(index, samples);
    }
}
