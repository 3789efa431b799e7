/*
 * Seeds the shared registry property set with the defaults that other modules look up. These are a
 * log-loaded event property, a text message for that event, the last-used load and save
 * directories, and a "parameter" set that maps each known log column to display data. Each default
 * is added only when its property is missing, either through an explicit null check or through
 * checkProperty. Register must run before any module that reads these properties. For example, the
 * legend module's constructor calls addObserver directly on the result of looking up
 * "event.logLoaded". Unregister removes nothing, so the properties stay in the registry.
 */
package taldatix.modules.PlModuleInit;

import java.awt.Color;

import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/**
 * This plugin creates the properties for the whole system.
 */
public class PlModuleInit {
    /*
     * This method initializes the system properties. Properties that
     * already exist are left as they are.
     */
    public static void Register(PlRegistryInterface mainReg, String[] args) throws Exception {
        // Every addition below goes into this one set returned by the registry, so later modules
        // can see it. The args parameter is not read.
        PlPropertySet properties = mainReg.getProperties();

        // Notification event to signal a new log file was loaded.
        if(properties.getProperty("event.logLoaded") == null) {
            // create the property set to house the event
            properties.addProperty("event", new PlProperty("logLoaded"));
        }

        // Simple message to allow event to pass textual info
        properties.checkProperty("event.logMessage", "");

        // file directory properties to remember where the user loaded
        // and saved things last.
        properties.checkProperty("directory.fileLoad", ".");
        // The load and save directories are kept apart, so saving somewhere new does not change
        // where the next load starts. Both default to ".", the process working directory.
        properties.checkProperty("directory.fileSave", ".");

        // This is the property set for module parameters.
        if(properties.getProperty("parameter") == null) {
            // create the required property set within properties
            PlPropertySet parameters = new PlPropertySet("parameter");

            // add defaults here. They are instance of PlPropertyObj and
            // the object is of type PlParameterInfo.
            parameters.addProperty(new PlPropertyObj("Rpm",
                new PlParameterInfo(0.0f, 8000.0f, Color.red, new String[] { "Rpm", "Revs" })));
            // Each PlPropertyObj pairs a property name with a PlParameterInfo made from two
            // floats, a color and an array of alias names. The legend module matches each log
            // column label against these entries with isAlias and stops at the first entry that
            // matches. A label with no match gets a plain new PlParameterInfo() instead. The alias
            // arrays, not the property names, decide which log column gets which color.
            parameters.addProperty(new PlPropertyObj("Knock",
                new PlParameterInfo(0.0f, 44.0f, Color.orange, new String[] { "Knock" })));
            parameters.addProperty(new PlPropertyObj("Timing",
                new PlParameterInfo(0.0f, 50.0f, Color.green, new String[] { "Timing" })));
            parameters.addProperty(new PlPropertyObj("O2",
                new PlParameterInfo(0.0f, 1.0f, Color.blue, new String[] { "O2", "Oxygen sensor" })));
            parameters.addProperty(new PlPropertyObj("TPS",
                new PlParameterInfo(0.0f, 100.0f, Color.gray, new String[] { "TPS", "Throttle Position" })));
            // A color with no named constant is given as RGB components from 0 to 255.
            parameters.addProperty(new PlPropertyObj("Inj P/W",
                new PlParameterInfo(0.0f, 25.0f, new Color(255, 204, 0), new String[] { "Inj P/W", "Injector Pulse Width" })));
            parameters.addProperty(new PlPropertyObj("Air Temp",
                new PlParameterInfo(0.0f, 140.0f, Color.cyan, new String[] { "Air Temp" })));
            parameters.addProperty(new PlPropertyObj("Airflow",
                new PlParameterInfo(0.0f, 2200.0f, new Color(255, 0, 255), new String[] { "Airflow" })));
            parameters.addProperty(new PlPropertyObj("Coolant",
                new PlParameterInfo(100.0f, 240.0f, new Color(0, 153, 153), new String[] { "Coolant" })));
            // Color.red is also used for Rpm, Load, Fuel Pressure and Speed. The legend swatches
            // are filled from these colors, so those columns cannot be told apart by swatch color
            // alone.
            parameters.addProperty(new PlPropertyObj("Battery",
                new PlParameterInfo(8.0f, 17.0f, Color.red, new String[] { "Battery" })));
            // Both floats here are NaN. NaN compares false against every number, so any test of a
            // sample against these values will fail either way.
            parameters.addProperty(new PlPropertyObj("Barometer",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.green, new String[] { "Barometer" })));
            // Entries such as ISC, Accel Enrichment and the fuel trims below also use NaN for both
            // floats.
            parameters.addProperty(new PlPropertyObj("ISC",
                new PlParameterInfo(Float.NaN, Float.NaN, new Color(153, 153, 0), new String[] { "ISC" })));
            parameters.addProperty(new PlPropertyObj("Inj D/C",
                new PlParameterInfo(0.0f, 120.0f, Color.black, new String[] { "Inj D/C" })));
            parameters.addProperty(new PlPropertyObj("Accel Enrichment",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.magenta, new String[] { "Accel Enrichment" })));
            parameters.addProperty(new PlPropertyObj("O2 Trim",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.black, new String[] { "O2 Trim" })));
            parameters.addProperty(new PlPropertyObj("Fuel Trim High",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.darkGray, new String[] { "Fuel Trim High" })));
            parameters.addProperty(new PlPropertyObj("Fuel Trim Mid",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.gray, new String[] { "Fuel Trim Mid" })));
            parameters.addProperty(new PlPropertyObj("Fuel Trim Low",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.lightGray, new String[] { "Fuel Trim Low" })));
            parameters.addProperty(new PlPropertyObj("Air Volume",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.pink, new String[] { "Air Volume" })));

            // OBD II parameters
            parameters.addProperty(new PlPropertyObj("Load",
                new PlParameterInfo(0.0f, 100.0f, Color.red, new String[] { "Load" })));
            // The fuel trim entries list both a long label and its abbreviation as aliases. A log
            // that names the column "Short Term Fuel Trim 1" or "STFT 1" resolves to this same
            // entry and color.
            parameters.addProperty(new PlPropertyObj("Short Term FT 1",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.darkGray, new String[] { "Short Term Fuel Trim 1", "STFT 1" })));
            parameters.addProperty(new PlPropertyObj("Long Term FT 1",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.lightGray, new String[] { "Long Term Fuel Trim 1", "LTFT 1" })));
            parameters.addProperty(new PlPropertyObj("Short Term FT 2",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.darkGray, new String[] { "Short Term Fuel Trim 2", "STFT 2" })));
            parameters.addProperty(new PlPropertyObj("Long Term FT 2",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.lightGray, new String[] { "Long Term Fuel Trim 2", "LTFT 2" })));
            // Fuel Pressure is the one entry that mixes a number with NaN: the first float is 0
            // and the second is NaN.
            parameters.addProperty(new PlPropertyObj("Fuel Pressure",
                new PlParameterInfo(0.0f, Float.NaN, Color.red, new String[] { "Fuel Pressure" })));
            parameters.addProperty(new PlPropertyObj("MAP Sensor",
                new PlParameterInfo(Float.NaN, Float.NaN, Color.cyan, new String[] { "MAP Sensor", "MAP" })));
            parameters.addProperty(new PlPropertyObj("Speed",
                new PlParameterInfo(0.0f, 140.0f, Color.red, new String[] { "Speed" })));
            // The oxygen sensor entries for both banks share 0 and 1 as their two floats, as the
            // plain "O2" entry does. They also share Color.darkGray, so their legend swatches look
            // alike.
            parameters.addProperty(new PlPropertyObj("O2 1 Bank 1",
                new PlParameterInfo(0.0f, 1.0f, Color.darkGray, new String[] { "O2 1 Bank 1" })));
            parameters.addProperty(new PlPropertyObj("O2 2 Bank 1",
                new PlParameterInfo(0.0f, 1.0f, Color.darkGray, new String[] { "O2 2 Bank 1" })));
            parameters.addProperty(new PlPropertyObj("O2 3 Bank 1",
                new PlParameterInfo(0.0f, 1.0f, Color.darkGray, new String[] { "O2 3 Bank 1" })));
            parameters.addProperty(new PlPropertyObj("O2 4 Bank 1",
                new PlParameterInfo(0.0f, 1.0f, Color.darkGray, new String[] { "O2 4 Bank 1" })));

            // The bank 2 entries repeat the bank 1 pattern with only the name changed.
            parameters.addProperty(new PlPropertyObj("O2 1 Bank 2",
                new PlParameterInfo(0.0f, 1.0f, Color.darkGray, new String[] { "O2 1 Bank 2" })));
            parameters.addProperty(new PlPropertyObj("O2 2 Bank 2",
                new PlParameterInfo(0.0f, 1.0f, Color.darkGray, new String[] { "O2 2 Bank 2" })));
            parameters.addProperty(new PlPropertyObj("O2 3 Bank 2",
                new PlParameterInfo(0.0f, 1.0f, Color.darkGray, new String[] { "O2 3 Bank 2" })));
            parameters.addProperty(new PlPropertyObj("O2 4 Bank 2",
                new PlParameterInfo(0.0f, 1.0f, Color.darkGray, new String[] { "O2 4 Bank 2" })));

            // The O2 Trim entries are the only ones with a negative first float, here -20 against
            // 20. Every other entry uses 0 or higher, or NaN.
            parameters.addProperty(new PlPropertyObj("O2 Trim 1 Bank 1",
                new PlParameterInfo(-20.0f, 20.0f, Color.lightGray, new String[] { "O2 Trim 1 Bank 1" })));
            parameters.addProperty(new PlPropertyObj("O2 Trim 2 Bank 1",
                new PlParameterInfo(-20.0f, 20.0f, Color.lightGray, new String[] { "O2 Trim 2 Bank 1" })));
            parameters.addProperty(new PlPropertyObj("O2 Trim 3 Bank 1",
                new PlParameterInfo(-20.0f, 20.0f, Color.lightGray, new String[] { "O2 Trim 3 Bank 1" })));
            parameters.addProperty(new PlPropertyObj("O2 Trim 4 Bank 1",
                new PlParameterInfo(-20.0f, 20.0f, Color.lightGray, new String[] { "O2 Trim 4 Bank 1" })));

            parameters.addProperty(new PlPropertyObj("O2 Trim 1 Bank 2",
                new PlParameterInfo(-20.0f, 20.0f, Color.lightGray, new String[] { "O2 Trim 1 Bank 2" })));
            parameters.addProperty(new PlPropertyObj("O2 Trim 2 Bank 2",
                new PlParameterInfo(-20.0f, 20.0f, Color.lightGray, new String[] { "O2 Trim 2 Bank 2" })));
            parameters.addProperty(new PlPropertyObj("O2 Trim 3 Bank 2",
                new PlParameterInfo(-20.0f, 20.0f, Color.lightGray, new String[] { "O2 Trim 3 Bank 2" })));
            // The finished set is added only after all of its entries exist. The whole block is
            // guarded by a single check on "parameter", so a stored set that lacks some of these
            // names is never given them. A name added here reaches only registries that have no
            // "parameter" set yet.
            parameters.addProperty(new PlPropertyObj("O2 Trim 4 Bank 2",
                new PlParameterInfo(-20.0f, 20.0f, Color.lightGray, new String[] { "O2 Trim 4 Bank 2" })));

            // Add the completed parameter set to the current properties
            properties.addProperty(parameters);
        }
    }


    /**
     * The body is empty, so the properties added by Register stay in the registry after this call.
     */
    public static void Unregister(PlRegistryInterface mainReg) {
    }
}
