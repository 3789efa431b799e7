package taldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

import taldatix.viewer.PlLogInterface;

/** Jobs 2, 3 and 5: CSV and RX7 logs in, CSV out, with the built-in modules.conf. */
public class LogFilesTest {
    /** RX7 codes on ECU 332: RPM high and low, TPS, injector pulse high and low, analog input 1. */
    static final int[] RX7 = { 0x7B, 0x7C, 0x62, 0xC6, 0xC7, 0xFA };

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    @Test
    public void csvLogIsOpenedAndGraphed() throws Exception {
        // csv(10) ends at i = 9, which is 4.5 s.
        Gui.load("test.csv", Gui.csv(10));
        assertTrue(Gui.viewer.getTitle().endsWith("Test log"));
        assertEquals(4.5f, Gui.viewer.getCurrentLog().getMaxTime(), 0);
        assertNotNull(Gui.await(() -> Gui.find(Gui.viewer.getContentPane(), JPanel.class,
                                               p -> p.getClass().getSimpleName().equals("PlGraphWindow") && p.isShowing())));
    }

    @Test
    public void rx7LogIsDecodedWithInjectorDutyAndSensorCalibration() throws Exception {
        // Set before loading so that byte 51 of 255 scales to 0..10 and reads as 2.
        Gui.viewer.getProperties().getPropertyFloat("customSensors.Analog Input 1.displayMax").setValue(10);
        // Time 10, sub 0, then RPM 5,220, TPS 127, IPW 19,136 (5000) and analog 51. Sub 50 repeats
        // the values at 10.5 s.
        Gui.load("rx7.pdb", Gui.pdb("DataRX7L", 1, RX7, new int[] { 10, 0, 5, 220, 127, 19, 136, 51, 50, 5, 220, 127, 19, 136, 51 }));
        PlLogInterface log = Gui.viewer.getCurrentLog();
        assertEquals("[Time, RPM, TPS, IPW, Analog 1, Inj D/C]", Arrays.toString(log.getLabels()));
        assertEquals("Test pdb", log.getLogName());
        // RPM (220 + 5 * 256) * 2, TPS 127 / 2.545, IPW 5000 / 1000 ms, analog 51 of 255 scaled to
        // 0..10, duty IPW * RPM / 6 / 100.
        assertArrayEquals(new float[] { 10.5f, 3000, 50, 5, 2, 25 }, log.getSamples(10.5f), 0.001f);
    }

    @Test
    public void saveAsWritesCsvLayout() throws Exception {
        Gui.load("test.csv", Gui.csv(3));
        File out = File.createTempFile("saved", ".csv");
        out.deleteOnExit();
        Gui.click("File", "Save As...");
        JFileChooser chooser = Gui.find(Gui.window("Save"), JFileChooser.class, c -> true);
        Gui.edt(() -> {
            // Assumes the second filter in the chooser's list writes CSV.
            chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
            chooser.setSelectedFile(out);
            chooser.approveSelection();
            return null;
        });
        Gui.await(() -> out.length() > 0);
        // Values are written as floats, and the title line is kept.
        assertEquals("Test log\nTime,Rpm,TPS,Knock,Timing,Coolant\n"
                     + "00:00.00,1000.0,0.0,0.0,10.0,150.0\n"
                     + "00:00.50,1100.0,2.0,1.0,11.0,150.0\n"
                     + "00:01.00,1200.0,4.0,2.0,12.0,150.0\n",
                     new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void csvRules() throws Exception {
        // Line numbers count from 1, including the title line.
        assertEquals("No title line found at line 2", Gui.error(() -> Gui.read("a.csv", "\n\n".getBytes())));
        // Time must be the first header label.
        assertEquals("Missing header labels at line 2", Gui.error(() -> Gui.read("a.csv", "n\nRpm,Time\n".getBytes())));
        assertEquals("Invalid time format - missing ':' at line 3",
                     Gui.error(() -> Gui.read("a.csv", "n\nTime,Rpm\n1.5,2\n".getBytes())));
        // An empty field is stored as 0, the last one too, when the line ends in a comma.
        PlLogInterface log = Gui.read("a.csv", "n\nTime,Rpm,TPS\n01:02.50,,7\n01:03.00,3,\n".getBytes());
        // 01:02.50 is 62.5 s.
        assertArrayEquals(new float[] { 62.5f, 0, 7 }, log.getSamples(62.5f), 0);
        assertArrayEquals(new float[] { 63, 3, 0 }, log.getSamples(63f), 0);
    }

    @Test
    public void pdbRules() throws Exception {
        // The built-in list has PlModuleRX7 first, so it takes every .pdb log.
        assertEquals("Not an RX7 PocketLOGGER PDB file", Gui.error(() -> Gui.read("zt.pdb", Gui.pdb("DataZtoL", 2, new int[] { 7 }))));
        // 0x81 is 129.
        assertEquals("Unsupported parameter ID 129", Gui.error(() -> Gui.read("a.pdb", Gui.pdb("DataRX7L", 1, new int[] { 0x81 }))));
        // A time that goes back is moved one second past the last, and later records keep their
        // steps after it.
        PlLogInterface log = Gui.read("a.pdb", Gui.pdb("DataRX7L", 1, new int[] { 0x62 },
                                                       new int[] { 10, 0, 1 }, new int[] { 5, 0, 2 }, new int[] { 8, 0, 3 }));
        // The raw times are 10, 5 and 8. 5 becomes 11, and 8, three past 5, becomes 14.
        assertArrayEquals(new float[] { 10, 11, 14 }, log.getSamples(0), 0);
        // A zero code ends the parameter list early: its slot's byte leaves the time alone.
        log = Gui.read("a.pdb", Gui.pdb("DataRX7L", 1, new int[] { 0x62, 0 }, new int[] { 10, 0, 1, 99 }));
        assertArrayEquals(new float[] { 10 }, log.getSamples(0), 0);
        // Airflow high and low bytes: 1024 and up read as 1023, the end of the tables.
        log = Gui.read("a.pdb", Gui.pdb("DataRX7L", 1, new int[] { 0x60, 0x61 }, new int[] { 10, 0, 4, 0 }));
        assertArrayEquals(new float[] { 10, 2.5f }, log.getSamples(10f), 0);
        // No filter accepts the name, so the empty data is never read.
        assertEquals("No suitable filter for a.txt", Gui.error(() -> Gui.read("a.txt", new byte[0])));
    }
}
