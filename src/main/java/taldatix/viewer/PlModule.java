package taldatix.viewer;

/**
 * Reads the options given to the viewer on its command line, or to a module after its name in
 * modules.conf.
 */
public class PlModule {
    /** True when the option is among the arguments. */
    public static boolean getOption(String []args, String option) {
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals(option)) return true;
        }
        return false;
    }
    /**
     * True when the option is among the arguments with an argument after it; that argument then
     * replaces whatever the buffer held.
     */
    public static boolean getOption(String []args, String option, StringBuffer value) {
        // Stops one short of the end so that args[i + 1] always exists. An option given last, with
        // no value after it, counts as absent and leaves the buffer unchanged.
        for (int i = 0; i < args.length - 1; ++i) {
            // The first occurrence wins, and any later repeat of the option is ignored.
            if (args[i].equals(option)) {
                value.setLength(0);
                value.append(args[i + 1]);
                return true;
            }
        }
        return false;
    }
}
