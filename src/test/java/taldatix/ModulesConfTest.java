/*
 * Writes a modules.conf into the working directory before the viewer starts, so that list is used
 * in place of the built-in one. In it PlModuleZT comes before PlModuleRX7, the graph module gets
 * -floattool and -floatslider, and the scatter module gets a font, a font size and a point size.
 * The tests then check that ZT logs are decoded, that the ZT reader refuses bad files, and that
 * the options reached the toolbars and the scatter module's static fields.
 */
package taldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.BasicStroke;
import java.awt.Font;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JToolBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import taldatix.modules.PlModuleScatter.PlModuleScatter;
import taldatix.viewer.PlLogInterface;

/**
 * Jobs 4 and 22: a modules.conf in the working directory that lists PlModuleZT above PlModuleRX7
 * and gives the graph and scatter modules their options.
 */
public class ModulesConfTest {
    static final File CONF = new File("modules.conf");

    @BeforeClass
    public static void start() throws Exception {
        // The file is removed both at JVM exit and after the class, so it does not affect other
        // starts in this directory.
        CONF.deleteOnExit();
        Files.write(CONF.toPath(), ("PlModuleInit\nPlModuleGraph -floattool -floatslider\nPlModuleCSV\nPlModuleZT\n"
                                    + "PlModuleRX7\nPlModuleCustomSensor\nPlModuleGraphConfig\nPlModuleParameters\n"
                                    + "PlModuleData\nPlModuleLegend\nPlModuleLog\nPlModuleProperty\n"
                                    + "PlModuleScatter -font Serif -fontsize 20 -pointsize 5\n").getBytes());
        // Gui.start starts the viewer only once per JVM, so the file takes effect only when this
        // class is the first to start it.
        Gui.start();
    }

    @AfterClass
    public static void removeConf() {
        CONF.delete();
    }

    @Test
    public void ztLogIsDecodedWithRpmFromCylinders() throws Exception {
        // Set before loading, since the decoded RPM depends on the cylinder count.
        Gui.viewer.getProperties().getPropertyInt("zt.cylinders").setValue(6);
        // AFR then RPM high and low bytes: 1152 at 6 cylinders is 666 rpm.
        Gui.load("zt.pdb", Gui.pdb("DataZtoL", 2, new int[] { 0, 3, 4 }, new int[] { 3, 0, 147, 4, 128, 50, 130, 4, 128 }));
        PlLogInterface log = Gui.viewer.getCurrentLog();
        assertEquals("[Time, AFR, AFR Lambda, RPM]", Arrays.toString(log.getLabels()));
        assertArrayEquals(new float[] { 3, 14.7f, 1, 666 }, log.getSamples(3f), 0.001f);
        // At 3.5 s only the AFR values change; RPM keeps its 666 from the first sample.
        assertArrayEquals(new float[] { 3.5f, 13, 0.88f, 666 }, log.getSamples(3.5f), 0.001f);
    }

    @Test
    public void ztRules() throws Exception {
        // In this list the ZT reader comes first, so it is the one that refuses the RX7 tag.
        assertEquals("Not a PocketLOGGER ZT file", Gui.error(() -> Gui.read("a.pdb", Gui.pdb("DataRX7L", 2, new int[] { 7 }))));
        assertEquals("Invalid parameter 9 found in log file", Gui.error(() -> Gui.read("a.pdb", Gui.pdb("DataZtoL", 2, new int[] { 9 }))));
        byte[] cut = Gui.pdb("DataZtoL", 2, new int[] { 7 }, new int[] { 1, 0, 9 });
        // Dropping two bytes removes the record's last value and its 0xFF end mark, which must be
        // reported as corrupt.
        assertEquals("Corrupt PocketLOGGER ZT file", Gui.error(() -> Gui.read("a.pdb", Arrays.copyOf(cut, cut.length - 2))));
        // The time steps back at the second record, then pauses three seconds: the pause is kept.
        PlLogInterface log = Gui.read("a.pdb", Gui.pdb("DataZtoL", 2, new int[] { 7 },
                                                       new int[] { 10, 0, 1 }, new int[] { 5, 0, 2 }, new int[] { 8, 0, 3 }));
        // Times 10, 5, 8: the step back to 5 becomes 11, and the 3-second step to 8 is kept,
        // giving 14.
        assertArrayEquals(new float[] { 10, 11, 14 }, log.getSamples(0), 0);
    }

    @Test
    public void moduleOptionsAreApplied() throws Exception {
        Gui.load("test.csv", Gui.csv(4));
        // Counts only the content pane's direct children; -floattool and -floatslider each give
        // one floatable toolbar, so the count is 2.
        assertEquals(2, (int) Gui.edt(() -> {
            int floating = 0;
            for (java.awt.Component c : Gui.viewer.getContentPane().getComponents())
                if (c instanceof JToolBar && ((JToolBar) c).isFloatable()) floating++;
            return floating;
        }));
        // The scatter module keeps its options in private static fields, read here by reflection.
        assertEquals(new Font("Serif", Font.PLAIN, 20), field("myXFont"));
        assertEquals(5, ((BasicStroke) field("myStroke")).getLineWidth(), 0);
    }

    private static Object field(String name) throws Exception {
        Field f = PlModuleScatter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
