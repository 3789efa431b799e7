/*
 * Imports RX7 PocketLOGGER PDB log files as TaldaTix logs. Register stores the application
 * registry in a static field and then builds the filter, whose constructor seeds default display
 * ranges for each RX7 channel and default custom-sensor settings. inputLog reads the whole stream,
 * checks the eight header bytes at offset 60 against "DataRX7L", and passes the bytes to loadRX7.
 * loadRX7 maps the log's parameter codes to internal IDs and columns, decodes each sample record
 * into a row of floats, then transposes the rows into per-column sample arrays on the PlLog. The
 * registry in myReg is used by every step and must be set before construction.
 */
package taldatix.modules.PlModuleRX7;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;

import taldatix.viewer.PlInputFilter;
import taldatix.viewer.PlLog;
import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/**
 * Input filter plugin to import RX7 PocketLOGGER log files into the TaldaTix environment.
 * The RX7 logs are stored in the PDB file format, which this plugin extracts the data from.
 */
public class PlModuleRX7 
   implements PlInputFilter
   {
   
   /**
    * File extensions handed to the registry together with this filter.
    */
   private static String[] myTypes = { "pdb" };
   private static String myDescription = "PocketLOGGER RX7 log files (.pdb)";
   /**
    * Powers of ten indexed by a custom sensor's decimalPlaces setting to give the rounding scale,
    * so decimalPlaces must be 0 to 6; a setting of 2 selects 100 and rounds to hundredths.
    */
   private static int[] myPowers = { 1, 10, 100, 1000, 10000, 100000, 1000000 };
   
   /**
    * Static registry used by the constructor, inputLog and loadRX7; Register sets it, and it is
    * null until then.
    */
   private static PlRegistryInterface myReg = null;
   
   /**
    * Register input filter plugin
    * @param reg Application registry object
    * @param args Plugin arguments (not used)
    * @throws Exception On plugin registration error
    */
   public static void Register(PlRegistryInterface reg, String[] args)
      throws Exception
      {
      // Save registry
      myReg = reg;
      
      // The constructor reads properties through myReg, so the registry must be stored on the line
      // above before this instance is built.
      reg.addInputFilter(new PlModuleRX7(), myTypes, myDescription);
      }
   
   /**
    * Unregister input filter plugin
    * @param reg Application registry object
    */
   public static void Unregister(PlRegistryInterface reg)
      {
      }
   
   
   /**
    * Plugin constructor
    */
   private PlModuleRX7()
      throws Exception
      {
      // Get property set
      PlPropertySet props = myReg.getProperties();
      PlPropertySet parameterprop;

      // Ensure required information present
      parameterprop = (PlPropertySet)props.getProperty("parameter");
      if (parameterprop!=null)				//A parameter set exists and a sensible min/max is defined
        	{
   		// Each entry is added only when absent, so ranges and colours already stored in the
   		// parameter set keep their values; PlParameterInfo gets a minimum, a maximum, a colour and
   		// the accepted names.
   		if (parameterprop.getProperty("TPS") == null)
   			parameterprop.addProperty(new PlPropertyObj("TPS", new PlParameterInfo(0, 100, Color.gray, new String[]{ "TPS", "Throttle Position" })));
		if (parameterprop.getProperty("Rpm") == null)
			parameterprop.addProperty(new PlPropertyObj("Rpm", new PlParameterInfo(0, 6500, Color.red, new String[]{ "Rpm", "Revs" })));
        if (parameterprop.getProperty("O2") == null)
    	    parameterprop.addProperty(new PlPropertyObj("O2", new PlParameterInfo(0, 1, Color.blue, new String[]{ "O2", "Oxygen sensor" })));
        if (parameterprop.getProperty("Boost") == null)
    		parameterprop.addProperty(new PlPropertyObj("Boost", new PlParameterInfo(-25, 16, Color.cyan, new String[]{ "Boost" })));
  	    if (parameterprop.getProperty("Coolant") == null)
    	  parameterprop.addProperty(new PlPropertyObj("Coolant", new PlParameterInfo(100, 240, new Color(0,153,153), new String[]{ "Coolant", "Coolant Temp" })));
  	    if (parameterprop.getProperty("Battery") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Battery", new PlParameterInfo(8, 17, Color.red, new String[]{ "Battery" })));
   	    if (parameterprop.getProperty("Barometer") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Barometer", new PlParameterInfo(Float.NaN, Float.NaN, Color.green, new String[]{ "Baro", "Barometer" })));
      	if (parameterprop.getProperty("Intake Air Temp") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Intake Air Temp", new PlParameterInfo(0, 140, Color.magenta, new String[]{ "Intake Air Temp" })));
      	if (parameterprop.getProperty("AFM Temp") == null)
      	  parameterprop.addProperty(new PlPropertyObj("AFM Temp", new PlParameterInfo(0, 140, Color.orange, new String[]{ "AFM Temp" })));
      	if (parameterprop.getProperty("Airflow") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Airflow", new PlParameterInfo(0, 1000, new Color(255,0,255), new String[]{ "Airflow" })));
      	if (parameterprop.getProperty("IPW") == null)
      	  parameterprop.addProperty(new PlPropertyObj("IPW", new PlParameterInfo(0, 14, new Color(255,204,0), new String[]{ "IPW" })));
      	if (parameterprop.getProperty("Primary IPW") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Primary IPW", new PlParameterInfo(0, 14, new Color(255,204,0), new String[]{ "Primary IPW" })));
      	if (parameterprop.getProperty("Secondary IPW") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Secondary IPW", new PlParameterInfo(0, 14, new Color(255,204,0), new String[]{ "Secondary IPW" })));
      	if (parameterprop.getProperty("Timing Leading") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Timing Leading", new PlParameterInfo(0, 140, Color.cyan, new String[]{ "Timing Leading","Lead Timing" })));
      	if (parameterprop.getProperty("Timing Trailing") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Timing Trailing", new PlParameterInfo(0, 140, Color.darkGray, new String[]{ "Timing Trailing","Trailing Timing" })));
      	if (parameterprop.getProperty("Timing Retard") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Timing Retard", new PlParameterInfo(0, 140, Color.green, new String[]{ "Timing Retard" })));
      	if (parameterprop.getProperty("Secondaries") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Secondaries", new PlParameterInfo(0, 140, Color.yellow, new String[]{ "Secondaries"})));
      	if (parameterprop.getProperty("AFC RPM Index") == null)
      	  parameterprop.addProperty(new PlPropertyObj("AFC RPM Index", new PlParameterInfo(0, 10, Color.red, new String[]{ "AFC RPM Index" })));
      	if (parameterprop.getProperty("AFC Boost Index") == null)
      	  parameterprop.addProperty(new PlPropertyObj("AFC Boost Index", new PlParameterInfo(0, 10, Color.cyan, new String[]{ "AFC Boost Index" })));
      	if (parameterprop.getProperty("Inj D/C") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Inj D/C", new PlParameterInfo(0, 100, Color.green, new String[]{ "Inj D/C" })));
     	if (parameterprop.getProperty("Analog Input 1") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Analog Input 1", new PlParameterInfo(-0.1f, 5.1f, Color.green, new String[]{ "Analog Input 1", "Analog 1" })));
      	
      	if (parameterprop.getProperty("Timing RPM Index Low") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Timing RPM Index Low", new PlParameterInfo(0, 13, Color.green, new String[]{ "Timing RPM Index Low" })));
      	if (parameterprop.getProperty("Timing RPM Index High") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Timing RPM Index High", new PlParameterInfo(0, 7, Color.green, new String[]{ "Timing RPM Index High" })));
      	if (parameterprop.getProperty("Timing Load Index") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Timing Load Index", new PlParameterInfo(0, 19, Color.green, new String[]{ "Timing Load Index" })));
      	if (parameterprop.getProperty("Wideband TPS") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Wideband TPS", new PlParameterInfo(0, 100, Color.red, new String[]{ "Wideband TPS" })));
      	if (parameterprop.getProperty("Secondary Inj Ratio") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Secondary Inj Ratio", new PlParameterInfo(0, 100, Color.cyan, new String[]{ "Secondary Inj Ratio" })));
      	if (parameterprop.getProperty("Primary Inj Ratio") == null)
      	  parameterprop.addProperty(new PlPropertyObj("Primary Inj Ratio", new PlParameterInfo(0, 100, Color.magenta, new String[]{ "Primary Inj Ratio" })));
      	if (parameterprop.getProperty("ATP Analog In") == null)
      	  parameterprop.addProperty(new PlPropertyObj("ATP Analog In", new PlParameterInfo(0, 5, Color.magenta, new String[]{ "ATP Analog In" })));
        }

      // These calls run whether or not a parameter set exists, pairing each key with a default
      // value. loadRX7 reads exactly these six keys under each of the two inputs, so a key renamed
      // here must also be renamed there.
      props.checkProperty("customSensors.Analog Input 1.logMin", 0.0f);
		props.checkProperty("customSensors.Analog Input 1.logMax", 255.0f);
		props.checkProperty("customSensors.Analog Input 1.displayMin", 0.0f);
		props.checkProperty("customSensors.Analog Input 1.displayMax", 5.0f);
		props.checkProperty("customSensors.Analog Input 1.displayName", "Analog 1");
		props.checkProperty("customSensors.Analog Input 1.decimalPlaces", 2);
		props.checkProperty("customSensors.Analog Input 2.logMin", 0.0f);
		props.checkProperty("customSensors.Analog Input 2.logMax", 255.0f);
		props.checkProperty("customSensors.Analog Input 2.displayMin", 0.0f);
		props.checkProperty("customSensors.Analog Input 2.displayMax", 5.0f);
		props.checkProperty("customSensors.Analog Input 2.displayName", "Analog 2");
		props.checkProperty("customSensors.Analog Input 2.decimalPlaces", 2);
      }
   
	/**
	 * Reads the stream in one call, accepts only a file whose header matches the RX7 logger
	 * creator, and returns the filled PlLog.
	 */
	public PlLogInterface inputLog(InputStream in)
			throws Exception
   	{
   	PlLog log = new PlLog();
   	
   	// Load log data into memory
   	int len = in.available();
   	byte[] data = new byte[len];
   	// available() is taken as the whole file length, and a single read must return every byte; a
   	// shorter read throws instead of loading part of the file.
   	if (in.read(data) != len)
   		throw new Exception("Failed to load log datafile into memory");
   	
   	// Check file creator
   	String creator = new String(data, 60, 8);
  
   	// Bytes 60 to 67 are the PDB type and creator fields read together, decoded with the platform
   	// default charset; the match ignores case.
   	myReg.logMessage("PDB creator: " + creator);
   	if (creator.equalsIgnoreCase("DataRX7L"))
   	{
		// loadRX7 writes the columns and samples into log, so the log is returned only after a
		// full decode; any decode error propagates as an exception.
		loadRX7(data, log);
   		return log;
   		}
   	else
   		throw new Exception("Not an RX7 PocketLOGGER PDB file");

   	}

   /**
    * Decodes the PDB bytes into log in a fixed order. Analog scaling settings come first, because
    * column labels and decoding use them. Then come the record table, the parameter list that
    * fixes the columns, and finally the per-record sample decode.
    */
   public void loadRX7(byte[] data, PlLog log)
	   throws Exception
	   {
	   PlPropertySet custom = null;
	   
	   // Get analog sensor parameters
	   custom = (PlPropertySet)myReg.getProperties().getProperty("customSensors.Analog Input 1");
	   float analog_in_1_bit2volt_min = (custom.getPropertyFloat("logMin")).getValue();
	   float analog_in_1_bit2volt_max = (custom.getPropertyFloat("logMax")).getValue();
	   float analog_in_1_volt2display_min = (custom.getPropertyFloat("displayMin")).getValue();
	   float analog_in_1_volt2display_max = (custom.getPropertyFloat("displayMax")).getValue();
	   // Builds a straight line through (logMin, displayMin) and (logMax, displayMax): m is its
	   // slope and c its intercept. With the defaults 0, 255, 0 and 5 this gives m = 5/255 ≈
	   // 0.0196 and c = 0, so raw 128 becomes about 2.51. Equal logMin and logMax make this float
	   // division yield infinity or NaN rather than throw.
	   analog_1_m = (analog_in_1_volt2display_min - analog_in_1_volt2display_max)/(analog_in_1_bit2volt_min - analog_in_1_bit2volt_max);
	   analog_1_c = analog_in_1_volt2display_min - (analog_1_m*analog_in_1_bit2volt_min);
	   // decimalPlaces later indexes myPowers, so a value outside 0..6 throws when an analog
	   // sample is decoded.
	   analog_1_dp = (custom.getPropertyInt("decimalPlaces")).getValue();
	   analog_1_name = (custom.getPropertyString("displayName")).getValue();

	   // Same derivation for the second input, which feeds ANALOG_VR only.
	   custom = (PlPropertySet)myReg.getProperties().getProperty("customSensors.Analog Input 2");
	   float analog_in_2_bit2volt_min = (custom.getPropertyFloat("logMin")).getValue();
	   float analog_in_2_bit2volt_max = (custom.getPropertyFloat("logMax")).getValue();
	   float analog_in_2_volt2display_min = (custom.getPropertyFloat("displayMin")).getValue();
	   float analog_in_2_volt2display_max = (custom.getPropertyFloat("displayMax")).getValue();
	   analog_2_m = (analog_in_2_volt2display_min - analog_in_2_volt2display_max)/(analog_in_2_bit2volt_min - analog_in_2_bit2volt_max);
	   analog_2_c = analog_in_2_volt2display_min - (analog_2_m*analog_in_2_bit2volt_min);
	   analog_2_dp = (custom.getPropertyInt("decimalPlaces")).getValue();
	   analog_2_name = (custom.getPropertyString("displayName")).getValue();
	   
	   // Extract log information
	   String logname = new String(data, 0, 32);
	   logname.trim();
	   // The 32-byte PDB name field is zero-padded; cutting at the first NUL keeps only the name.
	   int index = logname.indexOf(0);
	   if (index != -1)
	      logname = logname.substring(0, index);
	   myReg.logMessage("Loading RX7 log " + logname);
	   
	   // Extract record list
	   int numrecs = read2(data, 76);
	   int[] records = new int[numrecs];
	   for (int r = 0; r < numrecs; r++)
	      {
	      int off = read4(data, 78 + (r * 8));
	      // The low 12 bits of the entry's last two bytes serve as a sequence key, and records are
	      // placed by that key rather than by file order. Keys of 0 or at least numrecs are
	      // dropped, and a repeated key keeps the later entry.
	      int type = read2(data, 78 + (r * 8) + 6) & 0xfff;
	      if ((type >= 1) && (type < numrecs))
	         records[type] = off;
	      }
	   
	   // Find log parameter list
	   int paraOff = read4(data, 52) + 5;
	   int numParas = data[paraOff] & 0x3f;
	   int ecuType = (data[paraOff] & 0xc0) >> 6;
	   myReg.logMessage("Identified ECU type " + ecuType);
	   
	   // Create log descriptions
	   int numCols;
	   
	   // Both flags must be set for the injector duty-cycle column to exist.
	   boolean injPresent = false;
	   boolean rpmPresent = false;
	   
	   // Number of parameters present in the log
	   myReg.logMessage("Number of parameters = " + numParas);
	   
	   // Create new arrays
	   int[] devIndex = new int[256];
	   int[] dataIndex = new int[30];
	   ArrayList lcols = new ArrayList();
	   // Column 0 is always the time column; parameter columns follow in list order.
	   lcols.add(PlLogInterface.PlCTimeLabel);
	   numCols = 1;
	   for (int i = 1; i <= numParas; i++)
	      {
	      // A zero code ends the parameter list
	      if (data[paraOff + i] == 0x00)
	          break;
	      // Get name index
	      int dev = data[paraOff + i];
	      // Java bytes are signed, so codes 0x80 and above arrive negative and are shifted back
	      // into 0..255.
	      if (dev < 0)
	         dev += 256;
	      // The search looks only in this ECU type's column and takes the first matching row;
	      // parameterID[p] is p + 1, so row 0 maps to RPM_MSB. A code of 0 never reaches this
	      // search because the list ends above, which keeps the map's 0x00 placeholders from
	      // matching.
	      int id = -1;
	      
	      // Find parameter details
	      for (int p = 0; p < parameterMap.length; p++)
	         if (dev == parameterMap[p][ecuType])
	            {
	            id = parameterID[p];
	            break;
	            }
	      // An unknown code aborts the whole import rather than skipping that column.
	      if (id == -1)
	         throw new Exception("Unsupported parameter ID " + dev);
	      dataIndex[i] = id;
	      // Provisional column for this ID. The LSB cases below replace it with their MSB's
	      // column, so the MSB must come earlier in the list for the shared column to be right.
	      devIndex[id] = numCols;
	      
	      // Setup column/name
	      switch (id)
	         {
	         // MSB halves open the column; the paired LSB case shares it, and the decode later
	         // combines both bytes into one value there.
	         case RPM_MSB:
	        	rpmPresent = true;
	            lcols.add(new String(parameterName[id]));
	            numCols++;
	            break;
	            
	         case RPM_LSB:
	            devIndex[id] = devIndex[RPM_MSB];
	            break;
	              
	         case AFM_MSB:
	            lcols.add(new String(parameterName[id]));
	            numCols++;
	            break;
	            
	         case AFM_LSB:
	            devIndex[id] = devIndex[AFM_MSB];
	            break;
	        	
	         case INJ_MSB:
	           injPresent = true;
	           lcols.add(new String(parameterName[id]));
	           numCols++;
	           break;
	            
	         case INJ_LSB:
	           devIndex[id] = devIndex[INJ_MSB];
	           break;
	           
	         case INJP_MSB:
	           injPresent = true;
	           lcols.add(new String(parameterName[id]));
	           numCols++;
	           break;
	            
	         case INJP_LSB:
	           devIndex[id] = devIndex[INJP_MSB];
	           break;
	           
	         case INJS_MSB:
	           lcols.add(new String(parameterName[id]));
	           numCols++;
	           break;
	            
	         case INJS_LSB:
	           devIndex[id] = devIndex[INJS_MSB];
	           break;
	           
	         // Analog inputs are labelled with the configured custom sensor names instead of
	         // parameterName.
	         case ANALOG_ATP:
		       lcols.add(analog_1_name);
		       numCols++;
		       break;
		            
		        case ANALOG_VR:
		       lcols.add(analog_2_name);
		       numCols++;
		       break;
		       
	           // Every other ID gets its own column, named from parameterName indexed directly by
	           // the ID.
	           default:
	            lcols.add(new String(parameterName[id]));
	            numCols++;
	            break;
	            }
	      myReg.logMessage("Parameter: " + (String)lcols.get(devIndex[id]) + "[" + id + "]");
	      }
	   
	   // Store injector duty cycle if possible
	   if (rpmPresent && injPresent)
	      {
	      // The duty-cycle column is added after all parameter columns, and only when RPM and an
	      // injector pulse width (IPW or Primary IPW) are both logged.
	      devIndex[RX_INJDC] = numCols;
	      numCols++;
	      lcols.add("Inj D/C");
	      }
	   
	   // Create storage arrays
	   ArrayList rows = new ArrayList();
	   int samples = 0;
	   
	   // timeOff adds up corrections so that time keeps rising when the logger's counter restarts;
	   // lastTime is the previous record's corrected time.
	   int timeOff = 0;
	   int lastTime = 0;
	   
	   // Records are visited in key order 1..numrecs-1, and keys with no entry keep offset 0 and
	   // are skipped.
	   for (int r = 1; r < numrecs; r++)
	      {
	      int off = records[r];
	      if (off == 0)
	         continue;
	      
	      // Get sample time
	      int time = read2(data, off) + timeOff;
	      off += 2;
	      
	      // Can get time reset
	      if (time < lastTime)
	         {
	         // Example: lastTime 500 and a raw time of 3 add 498 to timeOff and give time 501; the
	         // next record's raw 4 then becomes 502.
	         timeOff += (lastTime - time) + 1;
	         time = lastTime + 1;
	         }
	      lastTime = time;
	      
	      // Convert raw log
	      while (true)
	         {
	         // Each sample begins with a sub-time byte read as signed, so 0xFF reads as -1 and
	         // ends the record's samples. After that byte come numParas raw bytes, one per list
	         // slot.
	         int sub = data[off++];
	         if (sub == -1)
	            break;
	         float[] row = new float[numCols];
	         rows.add(row);
	         // Sub-time counts hundredths: base 12 with sub 37 gives 12.37.
	         row[0] = time + (sub / 100.0f);
	         
	         // Decode parameters
	         float rpm = 0.0f;
	         float inj = 0.0f;
	         // Slots are decoded in list order and each writes row[dev]. An MSB slot, which has no
	         // case below, stores its raw byte there unrounded, and the LSB slot later reads it
	         // back and replaces it with the combined value.
	         for (int p = 0; p < numParas; p++)
	            {
	            int scale = 0;
	            int raw = data[off + p];
	            if (raw < 0)
	               raw += 256;
	            int id = dataIndex[p + 1];
	            // Slots after a zero code that ended the list hold no parameter.
	            if (id == 0)
	               continue;
	            int dev = devIndex[id];
	            float value = raw;
	            switch (id)
	               {
	               case RPM_LSB:
	                  // Example: MSB 5 and LSB 220 give (220 + 1280) * 2 = 3000.
	                  value = ((value + (row[dev] * 256.0f)) * 2.0f);
	                  
	                  // RPM below 235 appears to be bogus
	                  if (value < 235.0f)
	                     value = 0.0f;
	                  rpm = value;
	                  scale = 1;
	                  break;
	                  
	               case AIR_TEMP:
	                  // interpolate returns an integer table value that is divided by 1.6 without
	                  // rounding, since scale stays 0. Example: raw 100 gives 134, stored as
	                  // 83.75.
	                  value = interpolate(raw, air_temp_int);
	                  value = (float)(value / 1.6);
	                  break;
	                  
	               case COOLANT:
	                  // Example: raw 89 hits the table point 109 exactly, giving 109 / 1.6 - 35 =
	                  // 33.125.
	                  value = interpolate(raw, coolant_int);
	                  value = (float)((value / 1.6) - 35.0);
	                  break;
	                  
	               case AFM_TEMP:
	                  value = interpolate(raw, afm_temp_int);
	                  value = (float)((value / 1.6) - 35.0);
	                  break;
	                  
	               case AFM_LSB:
	                  // Combines the raw MSB stored in this column with the LSB. The lower clamp
	                  // of 64 is the smallest reading that three shifts lift into 512..1023.
	                  int mafdata = raw + ((int)row[dev] * 256);
	                  if (mafdata < 64)
	                     mafdata = 64;
	                  // Readings of 1024 and up are clamped to 1023, the last reading that the
	                  // tables cover.
	                  if (mafdata > 1023)
	                     mafdata = 1023;
	                  
	                  // Table #1 index normalisation
	                  int norm = 0;
	                  // Shifts mafdata left up to four times until bits 9 and up are non-zero.
	                  // norm counts the shifts, and the table #3 step undoes them with a right
	                  // shift of (3 - norm) * 2 bits.
	                  for (; norm < 4; norm++)
	                     {
	                     if ((mafdata & 0xfe00) == 0)
	                        mafdata <<= 1;
	                     else
	                        break;
	                     }
	                  
	                  // Lookup table #1
	                  int pre = mafdata * 4;
	                  // After normalisation mafdata is in 512..1023, so pre/256 is 8..15 and tidx
	                  // is 0..7, inside the 9-entry table #1.
	                  int tidx = (pre / 256) - 8;
	                  // Linear interpolation between adjacent table #1 entries, using the low byte
	                  // of pre as a fraction of 256. Example for a reading of 300: one shift gives
	                  // 600, pre 2400, tidx 1 and low byte 96. Then base = 371 + (-71 * 96) / 256
	                  // = 371 - 26 = 345, because integer division truncates toward zero.
	                  int base = (((afm_table1[tidx + 1] - afm_table1[tidx]) * (pre % 256)) / 256) + afm_table1[tidx];
	                  
	                  // Lookup table #2
	                  int frac = (((pre % 256) * 8) / 256);
	                  // frac splits the low byte into eight steps 0..7, so frac + 1 stays inside
	                  // the nine-entry table #2. For 300: frac 3, diff 7, pdiff 672, corr = 2 +
	                  // 132 = 134.
	                  int diff = afm_table2[frac + 1] - afm_table2[frac];
	                  int pdiff = ((pre % 256) * diff);
	                  if (diff <= 0)
	                     pdiff = -pdiff;
	                  int corr = (pdiff / 256) + afm_table2[frac + 1];
	                  
	                  // Lookup table #3
	                  int lookup = (pre / 256) - 8;
	                  // For 300: 163 * 134 / 8192 = 2, then 345 - 2 = 343, shifted right by 4
	                  // gives 21, times 2.5 gives 52.5.
	                  value = ((base - ((afm_table3[lookup] * corr) / 8192)) >> ((3 - norm) * 2)) * 2.5f;
	                  
	                  // ECU type querks
	                  switch (ecuType)
	                     {
	                     case ECU_326:
	                     case ECU_351:
	                        // ECU_326 and ECU_351 readings are scaled by 0.78, so the 300 example
	                        // becomes 40.95; other ECU types keep the value.
	                        value = value * 0.78f;
	                        break;
	                     }
	                  scale = 100;
	                  break;
	                  
	               case BOOST:
	                  // Example for ECU_326: raw 200 gives 200 / 13.7 - 13.5 ≈ 1.10. The ECU_332
	                  // and ECU_370 formula first maps raw to 0..5 V, so raw 128 gives (2.5 -
	                  // 2.318) / 0.169 ≈ 1.08.
	                  switch (ecuType)
	                     {
	                     case ECU_326:
	                     case ECU_351:
	                        value = ((value / 13.7f) - 13.5f);
	                        break;
	                        
	                     case ECU_332:
	                     case ECU_370:
	                        value = ((((value / 256.0f) * 5.0f) - 2.318f) / 0.169f);
	                        break;
	                     }
	                  
	                  // Negative boost compensation
	                  if (value < 0.0f)
	                     value = value * 2.039f;
	                  // Negative results are scaled before rounding: raw 100 on ECU_326 gives
	                  // -6.20, then -12.64, stored as -12.6.
	                  scale = 10;
	                  break;
	                  
	               case TPS:
	                  // Raw 255 gives 100.2, rounded to a whole percent as 100.
	                  value = value / 2.545f;
	                  scale = 1;
	                  break;
	                  
	               case O2:
	                  // Raw 204 gives 1.000, and scale 1000 keeps three decimals.
	                  value = value / 204.0f;
	                  scale = 1000;
	                  break;
	                  
	               case BATTERY:
	                  // Raw 178 gives 13.96, stored as 14.0.
	                  value = value / 12.75f;
	                  scale = 10;
	                  break;
	                  
	               case ANALOG_VR:
	                  // Uses input 2's line and decimal places; ANALOG_ATP and PIN3F below both
	                  // use input 1's.
	                  value = (value * analog_2_m) + analog_2_c;
	                  scale = myPowers[analog_2_dp];
	                  break;
	                  
	               case ANALOG_ATP:
	               case PIN3F:
	                  value = value * analog_1_m + analog_1_c;
	                  scale = myPowers[analog_1_dp];
	                  break;
	                  
	               case INJ_LSB:
	               case INJP_LSB:
	               case INJS_LSB:
	                  switch (ecuType)
	                     {
	                     case ECU_332:
	                     case ECU_326:
	                        // Pulse width from the two bytes: ECU_332 and ECU_326 divide by 1000,
	                        // ECU_351 and ECU_370 by 250. So MSB 19 with LSB 136 (5000) gives 5.00
	                        // or 20.00.
	                        value = (float)((value + (row[dev] * 256.0f)) / 1000.0f);
	                        break;
	                        
	                     case ECU_351:
	                     case ECU_370:
	                        value = (float)((value + (row[dev] * 256.0f)) / 250.0f);
	                        break;
	                     }
	                  scale = 100;
	                  // Only IPW or Primary IPW feed the duty cycle; if both are logged, whichever
	                  // slot comes later sets inj.
	                  if (id != INJS_LSB)
	                     inj = value;
	                  break;
	                  
	               case VAR_RES:
	                  value = value / 51.0f;
	                  scale = 100;
	                  break;
	                  
	               case BARO:
	                  // Larger raw values give lower results: raw 200 gives 536.0.
	                  value = ((204.0f - value) * 134.0f);
	                  scale = 10;
	                  break;
	                  
	               case TPS_WIDE:
	               case PRI_RATIO:
	               case SEC_RATIO:
	                  value = value / 2.545f;
	                  scale = 1;
	                  break;
	                  
	               case RETARD:
	                  // Raw 128 gives 45.0; the timing cases below also subtract 25, so raw 128
	                  // there gives 20.0.
	                  value = value * 90.0f / 256.0f;
	                  scale = 10;
	                  break;
	               
	               case TIMING_L:
	               case TIMING_T:
	                  value = value * 90.0f / 256.0f - 25.0f;
	                  scale = 10;
	                  break;
	            
	               case SEC_FLAG:
	                  // Only 128 and 0 count as fully on or off; any other byte becomes 0.5.
	                  if (raw==128)
	                	  value = 1.0f;
	                  else if (raw == 0)
	                	  value = 0.0f;
	                  else
	                	  value = 0.5f;
	                  scale = 10;
	                  break;
	                  
	                }
	            
	            // Apply rounding
	            if (scale != 0)
	               {
	               // Rounds to the nearest 1/scale. Example: scale 10 and value 12.34 give 123.4,
	               // rounded to 123, so 12.3; -12.34 gives -12.3.
	               value *= scale;
	               int svalue = Math.round(value);
	               value = (float)svalue / scale;
	               }
	            // A scale of 0, as in the temperature, MSB and index cases, stores the converted
	            // value unrounded.
	            row[dev] = value;
	            }
	         
	         // Compute injector duty cycle
	         if (rpmPresent && injPresent)
	            {
	            // inj in milliseconds times rpm over 600 gives percent. Dividing by 6, rounding
	            // and then dividing by 100 keeps two decimals: 5 ms at 3000 rpm gives 2500, stored
	            // as 25.00. A sample without a decoded RPM or injector slot gives 0.
	            float duty = (inj * rpm) / 6.0f;
	            int rounded = Math.round(duty);
	            duty = (float)rounded / 100.0f;
	            row[devIndex[RX_INJDC]] = duty;
	            }
	         
	         samples++;
	         // Skips the parameter bytes so that off points at the next sample's sub-time byte.
	         off += numParas;
	         }
	      }
	   myReg.logMessage("Done processing log file");
	   
	   // Create log
	   log.setLabels((String[])lcols.toArray(new String[numCols]));
	   float[][] array = (float[][])rows.toArray(new float[samples][]);
	   myReg.logMessage("Building log");
	   // Transposes the row-major samples into one array per column, each passed to setSamples by
	   // column index.
	   for (int c = 0; c < numCols; c++)
	      {
	      float[] data2 = new float[samples];
	      for (int r = 0; r < samples; r++)
	         {
	         data2[r] = array[r][c];
	         }
	      log.setSamples(c, data2);
	      }
	   log.setLogName(logname);
	   }
   
	/**
	 * Read big-endian two byte value
	 * @param p data array
	 * @param o Offset in array
	 * @return Two byte integer value
	 */
	private int read2(byte[] p, int o)
	   {
			// Masking with 0xff stops sign extension of bytes 0x80 and above: bytes 0x12, 0x34
			// give 0x1234 = 4660.
			return 
				((p[o + 0] & 0xff) <<  8) |
			((p[o + 1] & 0xff) <<  0); 
			}
	   
	/**
	 * Read big-endian four byte value
	 * @param p data array
	 * @param o Offset in array
	 * @return Four byte integer value
	 */
	private int read4(byte[] p, int o)
	   {
	   // A first byte of 0x80 or more gives a negative int.
	   return 
	            ((p[o + 0] & 0xff) << 24) |
	            ((p[o + 1] & 0xff) << 16) |
	            ((p[o + 2] & 0xff) <<  8) |
	            ((p[o + 3] & 0xff) <<  0); 
	   }
	   
	   /**
	    * Interpolate a sensor value
	    * 
	    * @param off Raw sensor value
	    * @param table Interpolation table
	    * @return Interpolated value
	    */
	   private int interpolate(int off, int[] table)
	      {
	      // Table layout: entry 0 is the highest raw value accepted, entry 1 the raw value mapped
	      // to the first point, entry 2 a step multiplier in 256ths, and entries from 3 on are the
	      // curve points. Raw values above entry 0 are clamped, and those below entry 1 map to the
	      // first point.
	      if (off > table[0])
	         off = table[0];
	      if (off < table[1])
	         off = 0;
	      else
	         off -= table[1];
	      // Example with air_temp_int and raw 100: off 83, 83 * 16 = 1328, base 5, frac 48. The
	      // points 137 and 123 fall, so the result is 123 + (14 * 208) / 256 = 123 + 11 = 134.
	      int base = (off * table[2]) / 256;
	      int frac = (off * table[2]) % 256;
	      // An exact step returns the point directly, which also keeps base + 4 from being read
	      // past the end at the clamped top value.
	      if (frac == 0)
	         return table[base + 3];
	      int ret;
	      // Rising and falling segments are both interpolated with a positive difference measured
	      // from their lower point.
	      if (table[base + 4] > table[base + 3])
	         ret = (((table[base + 4] - table[base + 3]) * frac) / 256) + table[base + 3];
	      else
	         ret = (((table[base + 3] - table[base + 4]) * (256 - frac)) / 256) + table[base + 4];
	      return ret;
	      }
	   
	   // Conversion tables
	   
	   private static final int[] air_temp_int = {
	                                      241, 17, 16, 0xff, 203, 174, 153, 137, 123, 110, 101, 88, 77, 66,
	                                      53, 39, 22, 0, 
	                                      };
	   /**
	    * The AFM and coolant tables hold the same values; each decode case refers to its own
	    * table.
	    */
	   private static final int[] afm_temp_int = {
	                                      249, 9, 16, 0xff, 188, 158, 137, 122, 109, 98, 88, 78, 69, 59,
	                                      49, 38, 25, 8, 0, 
	                                      };
	   private static final int[] coolant_int = {
	                                      249, 9, 16, 0xff, 188, 158, 137, 122, 109, 98, 88, 78, 69, 59,
	                                      49, 38, 25, 8, 0, 
	                                      };
	   /**
	    * afm_table1 and afm_table3 are indexed by tidx and lookup. Both must cover every index
	    * that the airflow decode can produce.
	    */
	   private static final int[] afm_table1 = {
	                                     469, 371, 300, 248, 208, 177, 153, 133, 117, 
	                                     };
	   /**
	    * Nine entries, so frac + 1, at most 8, stays in range.
	    */
	   private static final int[] afm_table2 = {
	                                     0, 54, 101, 125, 132, 121, 93, 50, 0, 
	                                     };
	   /**
	    * Eight entries, indexed by lookup 0..7.
	    */
	   private static final int[] afm_table3 = {
	                                     255, 163, 111, 76, 54, 41, 30, 24, 
	                                     };
	   
	   // Paramater codes
	   private static final int RPM_MSB =       0x01;
	   /**
	    * Internal parameter IDs: each equals its parameterMap row plus one and indexes
	    * parameterName. RX_INJDC is the derived duty-cycle column and has no map row.
	    */
	   private static final int RPM_LSB =       0x02;
	   private static final int AFM_MSB =       0x03;
	   private static final int AFM_LSB =       0x04;
	   private static final int BOOST =         0x05;
	   private static final int TPS =           0x06;
	   private static final int AFM_TEMP =      0x07;
	   private static final int AIR_TEMP =      0x08;
	   private static final int INJ_MSB =       0x09;
	   private static final int INJ_LSB =       0x0A;
	   private static final int INJP_MSB =      0x0B;
	   private static final int INJP_LSB =      0x0C;
	   private static final int INJS_MSB =      0x0D;
	   private static final int INJS_LSB =      0x0E;
	   private static final int SEC_FLAG =      0x0F;
	   private static final int TIMING_L =      0x10;
	   private static final int TIMING_T =      0x11;
	   private static final int RETARD =        0x12;
	   private static final int O2 =            0x13;
	   private static final int COOLANT =       0x14;
	   private static final int BATTERY =       0x15;
	   private static final int BARO =          0x16;
	   private static final int ANALOG_ATP =    0x17;
	   private static final int X_INDEX =       0x18;
	   private static final int Y_INDEX =       0x19;
	   private static final int TIM_INDX_1 =    0x1A;
	   private static final int TIM_INDX_2 =    0x1B;
	   private static final int TIM_INDX_3 =    0x1C;
	   private static final int VAR_RES =       0x1D;
	   private static final int TPS_WIDE =      0x1E;
	   private static final int ANALOG_VR =     0x1F;
	   private static final int PRI_RATIO =     0x20;
	   private static final int SEC_RATIO =     0x21;
	   private static final int PIN3F =         0x22;
	   private static final int RX_INJDC =      0x23;
	   
	   // ECU codes
	   
	   private static final int ECU_332 = 0;
	   /**
	    * The ECU type taken from the descriptor's top two bits uses these values, which also
	    * select the parameterMap column.
	    */
	   private static final int ECU_326 = 1;
	   private static final int ECU_351 = 2;
	   private static final int ECU_370 = 3;
	
	   // Parameter map
	   
	   private static final int[][] parameterMap = {
	      { 0x7B, 0x77, 0x88, 0x8E, 0 },
	      { 0x7C, 0x78, 0x89, 0x8F, 0 },
	      		
	      { 0x60, 0x5C, 0x6C, 0x6D, 0 },
	      { 0x61, 0x5D, 0x6D, 0x6E, 0 },
	      { 0x67, 0x63, 0x74, 0x7B, 0 },
	      { 0x62, 0x5E, 0x6E, 0x6F, 0 },
	      { 0x69, 0x65, 0x7C, 0x7D, 0 },
	      { 0x68, 0x64, 0x76, 0x7C, 0 },
	      
	      { 0xC6, 0xC5, 0x00, 0x00, 0 },
	      { 0xC7, 0xC6, 0x00, 0x00, 0 },
	      { 0x00, 0x00, 0xC8, 0xC9, 0 },
	      { 0x00, 0x00, 0xC9, 0xCA, 0 },
	      { 0x00, 0x00, 0xCA, 0xCB, 0 },
	      { 0x00, 0x00, 0xCB, 0xCC, 0 },
	      
	      { 0xC4, 0xC3, 0x00, 0x00, 0 },
	      { 0x77, 0x6E, 0xAF, 0xB1, 0 },
	      { 0x87, 0x7E, 0xB1, 0xB2, 0 },
	      { 0xB1, 0x00, 0x00, 0x00, 0 },
	      { 0x63, 0x5F, 0x70, 0x71, 0 },
	      { 0x6A, 0x66, 0x78, 0x7E, 0 },
	      { 0x64, 0x60, 0x71, 0x72, 0 },
	      { 0x66, 0x62, 0x73, 0x74, 0 },
	      
	      { 0xFA, 0xFE, 0x00, 0x00, 0 },
	      { 0xFB, 0xFB, 0xFB, 0xFB, 0 },
	      { 0xFC, 0xFC, 0xFC, 0xFC, 0 },
	      { 0x6F, 0x6A, 0x82, 0x88, 0 },
	      { 0x71, 0x00, 0x00, 0x00, 0 },
	      { 0x73, 0x6C, 0x84, 0x8A, 0 },
	      { 0x00, 0x61, 0x00, 0x00, 0 },
	      { 0x00, 0x00, 0x7E, 0x84, 0 },
	      { 0xFD, 0xFD, 0x00, 0x00, 0 },
	      { 0x00, 0x00, 0xBC, 0xBD, 0 },
	      { 0x00, 0x00, 0xBD, 0xBE, 0 },
	      { 0x00, 0x00, 0x72, 0x73, 0 },
	      };
	   
	   /**
	    * Indexed by internal ID, with entry 0 unused; MSB and LSB IDs share a name because they
	    * share a column.
	    */
	   private static final String[] parameterName = {
	      "NULL",
	      "RPM",
	      "RPM",
	      "Airflow",
	      "Airflow",
	      "Boost",
	      "TPS",
	      "AFM Temp",
	      "Intake Air Temp",
	      "IPW",
	      "IPW",
	      "Primary IPW",
	      "Primary IPW",
	      "Secondary IPW",
	      "Secondary IPW",
	      "Secondaries",
	      "Lead Timing",
	      "Trailing Timing",
	      "Timing Retard",
	      "O2",
	      "Coolant Temp",
	      "Battery",
	      "Baro",
	      "ATP Analog In",
	      "AFC Boost Index",
	      "AFC RPM Index",
	      "Timing RPM Index Low",
	      "Timing RPM Index High",
	      "Timing Load Index",
	      "Analog Input 1",
	      "Wideband TPS",
	      "Var Res Analog In",
	      "Primary Inj Ratio",
	      "Secondary Inj Ratio",
	      "N351 Pin 3F",
	      };
/**
 * parameterID[p] is the ID for parameterMap row p, which is p + 1 for every row here.
 */
private static final int[] parameterID = {
	      1,2,3,4,5,6,7,8,
	      9,10,11,12,13,14,15,16,
	      17,18,19,20,21,22,23,24,
	      25,26,27,28,29,30,31,32,
	      33,34
	      };
	   
	   // Analog sensor parameters
	   
	   private float analog_1_c = 0.0f;
	   /**
	    * These initial slopes, intercepts, decimal places and names are replaced on every loadRX7
	    * call from the customSensors properties.
	    */
	   private float analog_1_m = 0.392156f;
	   private int analog_1_dp = 2;
	   private String analog_1_name = "Analog Input 1";
	   private float analog_2_c = 0.0f;
	   private float analog_2_m = 0.392156f;
	   private int analog_2_dp = 2;
	   private String analog_2_name = "Analog Input 2";
	   }
