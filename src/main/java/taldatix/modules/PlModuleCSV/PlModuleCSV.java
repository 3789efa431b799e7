package taldatix.modules.PlModuleCSV;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import taldatix.viewer.PlInputFilter;
import taldatix.viewer.PlLog;
import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlOutputFilter;
import taldatix.viewer.PlRegistryInterface;

/**
 * This module implements an input and output filter for log files in comma
 * separated value format (.csv).
 */
public class PlModuleCSV implements PlInputFilter, PlOutputFilter {
    
    /**
     * The same extension list and description are used for both the input and the output
     * registration.
     */
    private static String[] myTypes = {"csv"};
    private static String myDescription = "PocketLOGGER log files (.csv)";

    /**
     * Registers this module as an input and output filter.
     */
    public static void Register(PlRegistryInterface myReg, String[] args) throws Exception {
	// One instance serves as both input and output filter; it keeps no per-log state.
	PlModuleCSV module = new PlModuleCSV();
	myReg.addInputFilter(module, myTypes, myDescription);
	myReg.addOutputFilter(module, myTypes, myDescription);
    }

    public static void Unregister(PlRegistryInterface myReg) {
    }

    /**
     * Load a log from an input stream.  This assumes that the formatting is
     * just as it's output by the PocketLOGGER utility.
     *
     * @param myStream stream to read.
     * @return a PlLogInterface object containing the log data.
     */
    public PlLogInterface inputLog(InputStream myStream) throws Exception {
	PlLog myLog = new PlLog();
	LineNumberReader lnReader = new LineNumberReader(new InputStreamReader(myStream));

	try {
	    loadName(lnReader, myLog);
	    loadLabels(lnReader, myLog);
	    loadData(lnReader, myLog);
	} catch (Exception e) {
	    // Every parse failure is rethrown with the reader's current line number so the message
	    // points into the file.
	    String msg = e.getMessage() + " at line " + lnReader.getLineNumber();
	    throw new Exception(msg);
	}
	
	return(myLog);
    }

    /**
     * Save a log to a stream (maps to PocketLOGGER format log files).
     *
     * @param myStream stream to save to.
     * @param myLog log to save.
     */
    public void outputLog(OutputStream myStream, PlLogInterface myLog) throws Exception {
	PrintWriter pWriter = new PrintWriter(new BufferedOutputStream(myStream));

	// Write name
	pWriter.println(myLog.getLogName());

	// Write labels and load samples
	String[] labels = myLog.getLabels();
	int numSamples = labels.length;
	float[][] samples = new float[numSamples][];

	for (int curPt = 0; curPt < numSamples; ++curPt) {
	    samples[curPt] = myLog.getSamples(curPt);	    
	    if (curPt > 0) pWriter.print(',');
	    pWriter.print(labels[curPt]);
	}
	pWriter.println();

	// Now write samples
	DecimalFormat myFormat = new DecimalFormat();
	myFormat.setMaximumFractionDigits(0);
	myFormat.setMinimumIntegerDigits(2);

	// Column 0 holds time in seconds and sets the row count; each other column is assumed to have
	// at least as many samples.
	int pointsPerLog = samples[0].length;
	for (int curPt = 0; curPt < pointsPerLog; ++curPt) {
	    float time = samples[0][curPt];
	    // Time is written as mm:ss.hh, for example 125.37 seconds becomes 02:05.37 (truncated,
	    // never rounded).
	    int mm = (int)(time / 60);
	    int ss = (int)(time - (mm * 60));
	    int sub = (int)((samples[0][curPt] - (int)samples[0][curPt]) * 100);

	    pWriter.print(myFormat.format(mm));
	    pWriter.print(':');
	    pWriter.print(myFormat.format(ss));
	    pWriter.print('.');
	    pWriter.print(myFormat.format(sub));

	    for (int curLabel = 1; curLabel < numSamples; ++curLabel) {
		pWriter.print(',');
		pWriter.print(samples[curLabel][curPt]);
	    }

	    pWriter.println();
	}

	pWriter.flush();
	pWriter.close();
    }

    /**
     * Skips blank lines and takes the first non-blank line as the log name; end of input before
     * that is an error.
     */
    private static void loadName(BufferedReader bReader, PlLog myLog) throws Exception {
	String tempString;
	do {
	    tempString = bReader.readLine();
	    if (tempString == null) {
		throw new Exception("No title line found");
	    }
	    tempString = tempString.trim();
	} while (tempString.length() == 0);

	myLog.setLogName(tempString);
    }

    /**
     * The first non-blank line after the name must be the header and must start with Time; its
     * token count fixes the number of parameters.
     */
    private static void loadLabels(BufferedReader bReader, PlLog myLog) throws Exception {
	String tempString;
	do {
	    tempString = bReader.readLine();
	    if (tempString == null) {
		throw new Exception("No header line found - expecting column names");
	    }
	    tempString = tempString.trim();
	} while (tempString.length() == 0);

	// Now we need to create an array of the correct size to hold labels and data
	StringTokenizer tempTokens = new StringTokenizer(tempString, ",", false);
	int numTokens = tempTokens.countTokens();

	String firstTok = tempTokens.nextToken();
	firstTok = firstTok.trim();
	if (!(firstTok.equalsIgnoreCase(PlLogInterface.PlCTimeLabel))) {
	    throw new Exception("Missing header labels");
	}

	// The header ",,a" yields only one token, because empty fields are dropped here with
	// returnDelims false.
	String[] labels = new String[numTokens];

	// Time
	labels[0] = PlLogInterface.PlCTimeLabel;

	for (int getLabel = 1; getLabel < numTokens; ++getLabel) {
	    labels[getLabel] = tempTokens.nextToken().trim();
	}

	myLog.setLabels(labels);
    }

    private static void loadData(BufferedReader bReader, PlLog myLog) throws Exception {
	int numParams = myLog.getNumParams();
	ArrayList[] sampleList = new ArrayList[numParams];

	// create arraylists
	for (int getArray = 0; getArray < numParams; ++getArray) {
	    sampleList[getArray] = new ArrayList();
	}

	// Each data line is "mm:ss,v1,v2,..."; with delimiters returned, an empty field appears as a
	// comma token and is stored as 0.
	String tempString = bReader.readLine();

	while (tempString != null) {
	    tempString = tempString.trim();
	    
	    if (tempString.length() > 0) {
		StringTokenizer tempTokens = new StringTokenizer(tempString, ",", true);

		// convert time into seconds and add to first arraylist
		tempString = tempTokens.nextToken().trim();
		
		int index = tempString.indexOf(":");
		if (index == -1) {
		    throw new Exception("Invalid time format - missing ':'");
		}
		String ss = tempString.substring(index+1);
		String mm = tempString.substring(0, index);
		// For example "01:02.5" gives 1*60 + 2.5 = 62.5 seconds.
		sampleList[0].add(new Float(Float.parseFloat(mm) * 60.0f + Float.parseFloat(ss)));

		// first token from stringtokenizer should now be a comma so 
		// go to token #2
		tempTokens.nextToken();

		for (int getVal = 1; getVal < numParams; ++getVal) {
		    // An empty last field leaves no token after its comma; it is taken as a comma token.
		    tempString = (getVal == numParams-1 && !tempTokens.hasMoreTokens()) ? "," : tempTokens.nextToken().trim();

		    if (tempString.length() == 0) {
			throw new Exception("Missing data");
		    } else {
			if (tempString.charAt(0) != ',') {
			    // take value and add to correct array
			    // don't grab token if at end of line
			    if (getVal != numParams-1) tempTokens.nextToken();
			    sampleList[getVal].add(Float.valueOf(tempString));
			} else {
			    // token is a comma (missing value so just add in 0)
			    sampleList[getVal].add(new Float(0.0f));
			}
		    }
		}
	    }

	    tempString = bReader.readLine();
	}

	// Now that all data have been loaded, it needs to be placed into
	// a float[] and passed on to the PlLog class
	float[] tmp = new float[sampleList[0].size()];
	
	for (int varNum = 0; varNum < numParams; ++varNum) {
	    for (int i = 0; i < sampleList[varNum].size(); ++i) {
		tmp[i] = ((Float)sampleList[varNum].get(i)).floatValue();
	    }
	    
	    myLog.setSamples(varNum, tmp);
	}
    }
}
