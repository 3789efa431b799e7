/*
 * Runs the viewer twice, each time in a child JVM, with both runs sharing one temporary working
 * directory, and checks what each child prints. The first run moves the window, is kept open by No
 * in the confirm dialog, then exits with Yes and must leave taldatix.cfg behind. The second run
 * only starts the viewer and prints its position. The parent demands exit code 0. The child
 * reaches that either through its own where branch or when the viewer ends the JVM. Code 2 marks a
 * throwable, or an exit that did not come.
 */
package taldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 20: File > Exit writes taldatix.cfg and the next start restores it; with -exitdialog it asks
 * first. exit() ends the JVM, so each start runs in a child JVM in a new working directory.
 */
public class ExitRestoreTest {
    @Test
    public void exitWritesConfigAndNextStartRestoresIt() throws Exception {
        File dir = Files.createTempDirectory("taldatix").toFile();
        // First run: "exit" picks the child's script and -exitdialog goes to the viewer.
        String out = run(dir, "exit", "-exitdialog");
        assertTrue(out, out.contains("No kept it open: true"));
        assertTrue(new File(dir, "taldatix.cfg").isFile());
        // Second run in the same directory with no options, so the position has to come from the
        // saved file.
        out = run(dir, "where");
        assertTrue(out, out.contains("Using saved configuration") && out.contains("at 123,45"));
    }

    private String run(File dir, String... args) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        String[] cmd = { java, "-cp", System.getProperty("java.class.path"), Child.class.getName() };
        // Merging stderr into stdout puts any stack trace the child prints into the assertion
        // messages.
        Process p = new ProcessBuilder(concat(cmd, args)).directory(dir).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.exitValue());
        return out;
    }

    private static String[] concat(String[] a, String[] b) {
        // Copies a and appends b; for example {java, -cp, path, Child} plus {where} gives five
        // elements.
        String[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** The child: starts the viewer with the arguments after the first, then does what the first says. */
    public static class Child {
        public static void main(String[] args) {
            try {
                // args[0] is the child's own command and the rest go to the viewer, so "exit
                // -exitdialog" starts it with just -exitdialog.
                Gui.start(Arrays.copyOfRange(args, 1, args.length));
                if (args[0].equals("where")) {
                    System.out.println("at " + Gui.viewer.getX() + "," + Gui.viewer.getY());
                    System.exit(0);
                }
                Gui.edt(() -> {
                    Gui.viewer.setLocation(123, 45);
                    return null;
                });
                // Waits until the move has reached the property set, so the file written on exit
                // holds x 123.
                Gui.await(() -> Gui.viewer.getProperties().getPropertyInt("window.main.x").getValue() == 123);
                Gui.click("File", "Exit");
                Window ask = Gui.window("TaldaTix");
                // No must cancel the exit: the dialog closes and the main window is still showing,
                // which the parent checks in the printed line.
                Gui.press(ask, "No");
                Gui.await(() -> !ask.isShowing());
                System.out.println("No kept it open: " + Gui.viewer.isShowing());
                Gui.click("File", "Exit");
                Gui.press(Gui.window("TaldaTix"), "Yes");
                // The viewer's exit has to end the JVM during this sleep; otherwise the exit(2)
                // below fails the parent's exit-code check.
                Thread.sleep(20000);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Reached after any throwable, or when the viewer never ended the JVM.
            System.exit(2);
        }
    }
}
