import taldatix.viewer.TaldaTix;

/**
 * Launcher class that hands all command-line arguments straight to TaldaTix.
 */
public class boot
{
    public static void main(String args[]) {
	TaldaTix.main(args);
    }
}
