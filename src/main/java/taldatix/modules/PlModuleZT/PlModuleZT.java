/*
 * Decodes PocketLOGGER ZT .pdb log files into a PlLog. inputLog reads the whole stream into
 * memory, checks the eight-byte type tag at byte offset 60 and hands the bytes to loadZtoL.
 * loadZtoL reads the log name, builds a table of record offsets and reads the parameter list from
 * the type record. It then walks each data record, turning fixed-width rows of raw bytes into one
 * float column per label, with time first. Register must run before any decode, because it sets
 * the static cylinder-count property that the RPM conversion reads for every sample. PlZTConfig
 * edits the same property, so a changed count applies to files loaded afterwards.
 */
package taldatix.modules.PlModuleZT;

import java.io.InputStream;
import java.util.ArrayList;

import taldatix.viewer.PlInputFilter;
import taldatix.viewer.PlLog;
import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/** Input filter for PocketLOGGER ZT log files
 *
 */
public class PlModuleZT implements PlInputFilter {

    // Constants
    // ---------

    // PocketLOGGER ZT functions - log files
    // -------------------------------------

    private static final int []myPowers =
        new int [] { 1, 10, 100, 1000, 10000, 100000, 1000000 };


    /**
     * Suffix list and description handed to the registry in Register together with the filter
     * instance.
     */
    private static String []myTypes = new String [] { "pdb" };
    private static String myDescription = "PocketLOGGER ZT log files (.pdb)";

    private static PlRegistryInterface myReg = null;

    /**
     * Set by Register and read for each RPM value, so inputLog must not run before Register.
     */
    private static PlPropertyInt myNumCylinders = null;
    private static PlPropertySet myConfig = null;

    // Register - Register the module with the viewer
    // ==============================================
    public static void Register(PlRegistryInterface reg, String []args)
           throws Exception {
        // The "zt" set is looked up first so an existing set is reused; a new one is created and
        // added only when the lookup gives null.
        myReg = reg;
        myConfig = (PlPropertySet)myReg.getProperties().getProperty("zt");
        if (myConfig == null) {
            myConfig = new PlPropertySet("zt");
            myReg.getProperties().addProperty(myConfig);
        }
        myNumCylinders = myConfig.checkProperty("cylinders", 4);
        // The "zt" set must exist before PlZTConfig is built, because its constructor reads that
        // set without a null check; that is why this step comes after the lookup above.
        myReg.addCommand(new PlZTConfig(myReg), "Preferences", null, false);
        myReg.addInputFilter(new PlModuleZT(), myTypes , myDescription);
    }
    public static void Unregister(PlRegistryInterface reg) {
    }
    /**
     * Private, so Register is the only place an instance is made.
     */
    private PlModuleZT() throws Exception {
    }

    // inputLog - Read a log from the input stream
    // ===========================================
    public PlLogInterface inputLog(InputStream is) throws Exception {

        PlLog log = new PlLog();
        // The whole stream is taken as available() bytes and read in a single call; a short read
        // is rejected, not retried.
        int len = is.available();

        // Load the file
        // -------------
        byte[] image = new byte[len];
        if (is.read(image) != len) {
            throw new Exception("Failed to load datafile into memory");
        }

        // Check if we've been told to load a file that isn't right
        // --------------------------------------------------------
        if (len < 68) {
            throw new Exception("Not a PocketLOGGER ZT file");
        }
        // Bytes 60 to 67 hold the type tag, and the length check above guarantees they exist; the
        // comparison ignores case.
        String type = new String(image, 60, 8);     // DataZtoL
        if (!(type.equalsIgnoreCase("DataZtoL"))) {
            throw new Exception("Not a PocketLOGGER ZT file");
        }
        else {
            loadZtoL(image, log);
        }
        return log;
    }

    // loadZtoL - Load a ZtoL data file
    // ================================
    public void loadZtoL(byte[] image, PlLog log) throws Exception {

        int overflow = 0;
        int prevTime = 0;

        // Get the log name
        // ----------------
        checkRange(image, 0, 78);
        // The name is the first 32 bytes, cut at the first NUL character if there is one; the
        // checkRange above covers bytes 0 to 77, which include the record count at 76.
        String name = new String(image, 0, 32);
        name.trim();
        int nameLen = name.indexOf(0);
        if (nameLen != -1) {
            name = name.substring(0, nameLen);
        }

        // Build the record offset table
        // -----------------------------
        int numRecords = read2(image, 76);
        // numRecords comes from read2, so it is at most 65535 and numRecords * 8 cannot overflow.
        checkRange(image, 78, numRecords * 8);
        int []recordOffsets = new int[numRecords];
        int i;
        for (i = 0; i < numRecords; ++i) {
            // Each table entry is 8 bytes, starting at 78: a big-endian 4-byte file offset at +0
            // and a record index in the low 12 bits of the 2 bytes at +6. Entries whose index is 0
            // or out of range are dropped, and slots left at 0 mean no record.
            int offset = 78 + (i * 8);
            int pos = read4(image, offset);
            int index = read2(image, offset + 6) & 0xfff;
            if (index < 1 || index >= numRecords) continue;
            recordOffsets[index] = pos;
        }

        // OK, how's it all match up?
        // --------------------------
        int typeRecNo = read4(image, 52);

        // Initialise the labels
        // ---------------------
        int sampleRate;
        int []paramTypes = new int[30];
        ArrayList labels = new ArrayList();
        labels.add(PlLogInterface.PlCTimeLabel);

        // Create local copy of parameter labels
        // -------------------------------------
        checkRange(image, typeRecNo, 20);
        // The record found through the 4-byte value at offset 52 describes the log: byte 5 holds
        // the parameter count in its low 6 bits, the bytes after it hold one type code per
        // parameter, and byte 19 holds the sample rate.
        sampleRate = image[typeRecNo + 19] & 0xff;
        int numParameters = image[typeRecNo + 5] & 0x3f;
        int parameters = typeRecNo + 5;
        // paramTypes is filled from index 1, so 29 is the largest count accepted, though the 6-bit
        // mask allows up to 63.
        if (numParameters >= paramTypes.length) {
            throw new Exception("Invalid parameter count " +
                                numParameters +
                                " found in log file");
        }
        checkRange(image, parameters + 1, numParameters);

        // Parse the parsed list of parameters added to the log
        // ----------------------------------------------------
        for (i = 1; i <= numParameters; ++i) {
            // Types 1, 3 and 5 carry the high byte of the EGT, RPM and boost value that follows,
            // so they get no column; type 0 yields two columns, AFR and lambda.
            int param = image[parameters + i];
            paramTypes[i] = param;
            switch (param) {
            case 0:     
                labels.add("AFR");
                labels.add("AFR Lambda");
                break;
            case 1:
            case 3:
            case 5:     
                break;
            case 2:     labels.add("EGT");  break;
            case 4:     labels.add("RPM");  break;
            case 6:     labels.add("Boost");    break;
            case 7:     labels.add("TPS");  break;
            case 8:     labels.add("User 1");   break;
            // Any other code stops the load, so every stored type has a known column count, which
            // keeps each column the same length as the time column.
            default:
                throw new Exception("Invalid parameter " +
                                    param +
                                    " found in log file");
            }
        }

        // Set the labels in the log
        // -------------------------
        String []labelList = new String [labels.size()];
        labelList[0] = PlLogInterface.PlCTimeLabel;
        for (i = 1; i < labelList.length; ++i) {
            labelList[i] = (String)labels.get(i);
        }

        // Now, loop through records, adding the data to the log as we go
        // --------------------------------------------------------------
        int numSamples = 0;
        int pos;
        // One list per label, in label order; logPtr in the row loop walks the same order.
        ArrayList []table = new ArrayList[labelList.length];
        for (i = 0; i < table.length; ++i) {
            table[i] = new ArrayList();
        }

        // Records 0 and 1 are never read as data. Each data record is a 2-byte time followed by
        // rows of numParameters + 1 bytes, ended by a 0xFF byte.
        for (i = 2; i < numRecords; ++i) {       
            if ((pos = recordOffsets[i]) == 0) continue;
            checkRange(image, pos, 2);
            int time = read2(image, pos) + overflow;
            pos += 2;
            // The 16-bit time counter wrapped or went back; overflow grows so that this record's
            // time is prevTime + 1 and later records keep their steps after it, so the time column
            // stays strictly rising, which the binary search in PlLog needs.
            if (time < prevTime) {
                // Example: prevTime 65530 and a raw 3 give overflow 65528 and time 65531; a next
                // raw value of 10 then reads as 65538.
                overflow += (prevTime - time) + 1;
                time = prevTime + 1;
            }
            prevTime = time;

            checkRange(image, pos, 1);
            // A row's first byte is both its hundredths of a second and the terminator test: 0xFF
            // reads as -1 as a signed byte. Example: time 5 and byte 25 give 5.25.
            while (image[pos] != -1) {
                checkRange(image, pos, numParameters + 1);
                table[0].add(new Float(time + ((float)image[pos]) / 100));
                // High bytes are reset for each row, so a high-byte type must come before its
                // low-byte type in the parameter list for the pair to combine; otherwise the high
                // byte counts as 0.
                int egt0 = 0;
                int rpm0 = 0;
                int boost0 = 0;
                int logPtr = 1;
                for (int p = 1; p <= numParameters; ++p) {
                    int val = image[pos + p] & 0xff;
                    float f;
                    int k;
                    switch (paramTypes[p]) {

                    case 0: // AFR
                        // The raw value is AFR in tenths, and lambda is val / 147 cut to two
                        // decimals. Example: val 130 gives AFR 13.0, k 88 and lambda 0.88.
                        k = (int)((float)val / 147 * 100);
                        f = (float)k / 100;
                        table[logPtr++].add(new Float((float)val / 10));
                        table[logPtr++].add(new Float(f));
                        break;
                    case 1:
                        egt0 = val;
                        break;
                    case 2:
                        k = (egt0 * 256) + val;
                        table[logPtr++].add(new Float((float)k));
                        break;
                    case 3:
                        rpm0 = val;
                        break;
                    case 4:
                        k = (rpm0 * 256) + val;
                        // k is a period count, and RPM is 60 over the period in seconds,
                        // truncated. Example: k 1000 with 4 cylinders gives 0.0520832 s and 1152
                        // RPM. A k of 0 divides by zero in float, and the int cast turns the
                        // infinity into Integer.MAX_VALUE.
                        f = (int)(60.0f / ((k * myNumCylinders.getValue()) * 26.0416f / 2000000.0f));
                        table[logPtr++].add(new Float(f));
                        break;
                    case 5:
                        // The boost high byte is kept signed, so boost can be negative. Example:
                        // bytes 0xFF and 0xF6 give k -10 and boost -1.0.
                        boost0 = image[pos + p];
                        break;
                    case 6:
                        k = (boost0 << 8) | (image[pos + p] & 0xff);
                        // Equals k / 10, with the multiply done in int before the float divide.
                        f = (float)(k * 10) / 100;
                        table[logPtr++].add(new Float(f));
                        break;
                    case 7:
                        table[logPtr++].add(new Float((float)val));
                        break;
                    case 8:
                        // Scales a byte to the range 0 to 5: 255 gives 5.0.
                        table[logPtr++].add(new Float((float)val / 51));
                        break;
                    default:
                        break;
                    }
                }
                ++numSamples;
                // Skips the hundredths byte and one byte per parameter; the next byte must exist
                // because it is tested for 0xFF.
                pos += (numParameters + 1);
                checkRange(image, pos, 1);
            }
        }

        // Initialize the log and set parameter data
        // -----------------------------------------
        log.setLogName(name);
        // setLabels must come before setSamples, and it throws if the log already has labels.
        log.setLabels(labelList);
        // One buffer serves every column; this works because PlLog.setSamples copies it with
        // System.arraycopy.
        float []samples = new float[table[0].size()];
        for (i = 0; i < labelList.length; ++i) {
            for (int j = 0; j < table[i].size(); ++j) {
                samples[j] = ((Float)table[i].get(j)).floatValue();
            }
            log.setSamples(i, samples);
        }
    }

    private void checkRange(byte []image, int pos, int len) throws Exception {
        // Written as pos > length - len so that pos + len cannot overflow int. Example: with
        // length 100 and len 4, pos 96 passes and pos 97 fails.
        if (pos < 0 || len < 0 || pos > image.length - len) {
            throw new Exception("Corrupt PocketLOGGER ZT file");
        }
    }
    private int read2(byte []image, int pos) {
        // Big-endian: bytes 0x01 0x02 give 258, and the result always lies between 0 and 65535.
        return (image[pos + 1] & 0xff) | ((image[pos] & 0xff) << 8);
    }
    private int read4(byte []image, int pos) {
        // Big-endian 32-bit; a top byte of 0x80 or more gives a negative int, which checkRange
        // rejects when it is used as an offset.
        return (image[pos + 3] & 0xff) |
               ((image[pos + 2] & 0xff) << 8) |
               ((image[pos + 1] & 0xff) << 16) |
               ((image[pos + 0] & 0xff) << 24);
    }
}
