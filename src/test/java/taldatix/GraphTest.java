/*
 * Drives the graph window of the shared viewer over one 20-sample CSV log. Clicks and a
 * shift-click on the first graph panel set the current time and a selection, and Edit > Copy puts
 * the selected rows on the clipboard. The popup menu adds, edits, zooms and closes views. The
 * window also prints one page and shows one page in the preview, and Save Image writes a PNG as
 * wide as the window. All the tests share one viewer and its properties, so the tests that depend
 * on the scale set graph.pixelsPerSec themselves first.
 */
package taldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.BeforeClass;
import org.junit.Test;

import taldatix.viewer.PlPropertySet;

/** Jobs 6 to 9: the graph, Edit > Copy, printing and Save Image. */
public class GraphTest {
    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
        // Samples every half second from 00:00.00 to 00:09.50, with Rpm 1000 plus 100 and TPS plus
        // 2 per sample.
        Gui.load("test.csv", Gui.csv(20));
    }

    @Test
    public void clickSetsTimeAndShiftClickSelectsThenCopy() throws Exception {
        pixelsPerSec(16);
        // 16 pixels a second: x 32 is 2 s, x 48 is 3 s.
        Gui.mouse(graph(0), MouseEvent.MOUSE_CLICKED, 32, 10, 0, false);
        // The shift-click selects from the earlier click at 2 s to 3 s, making the selection {2,
        // 3} and the current time 3.
        Gui.mouse(graph(0), MouseEvent.MOUSE_CLICKED, 48, 10, InputEvent.SHIFT_MASK, false);
        assertEquals(3, Gui.viewer.getProperties().getPropertyFloat("graph.currentTime").getValue(), 0);
        assertArrayEquals(new float[] { 2, 3 }, (float[]) Gui.viewer.getProperties().getPropertyObj("graph.selection").getValue(), 0);
        // Selected shows the span of the selection, 3 - 2 = 1 s.
        assertTrue(Gui.edt(() -> Gui.any(JLabel.class, l -> l.getText().equals("Time: 00:03.00    Selected: 00:01.00")) != null));

        // The copy holds the header and the samples from 2 s to 3 s inclusive, samples 4 to 6: Rpm
        // 1400 to 1600, TPS 8 to 12, Knock i mod 3.
        Gui.item("Edit", "Copy").doClick();
        assertEquals("Time,Rpm,TPS,Knock,Timing,Coolant\n00:02.00,1400.0,8.0,1.0,14.0,150.0\n"
                     + "00:02.50,1500.0,10.0,2.0,15.0,150.0\n00:03.00,1600.0,12.0,0.0,16.0,150.0\n", Gui.clipboard());
    }

    @Test
    public void newGraphAddsViewAndPopupEditsAndClosesIt() throws Exception {
        PlPropertySet views = (PlPropertySet) Gui.viewer.getProperties().getProperty("view");
        // The new view gets index 2, after the two views the window already shows.
        Gui.press(Gui.viewer, "New Graph");
        popup(graph(2), "Parameters", "Coolant");
        // A view's string ends with its parameter list, so after choosing Coolant it reads
        // ([Coolant]).
        assertTrue(views.getProperties()[2].toString().endsWith("([Coolant])"));
        popup(graph(2), null, "Close");
        assertEquals(2, views.getProperties().length);
        // Closing removes both the view from the property set and its panel from the window.
        assertEquals(2, (int) Gui.edt(() -> window().getComponentCount()));
    }

    @Test
    public void zoomOutStopsAtOnePixelASecond() throws Exception {
        pixelsPerSec(2);
        // Zoom In takes 2 to 4; from there three Zoom Outs must end at 1 and go no lower.
        popup(graph(0), null, "Zoom In");
        assertEquals(4, Gui.viewer.getProperties().getPropertyInt("graph.pixelsPerSec").getValue());
        for (int i = 0; i < 3; i++) popup(graph(0), null, "Zoom Out");
        assertEquals(1, Gui.viewer.getProperties().getPropertyInt("graph.pixelsPerSec").getValue());
    }

    @Test
    public void printPreviewLaysOutThePages() throws Exception {
        Printable graph = (Printable) window();
        PageFormat page = new PageFormat();
        // A letter-size sheet in points, painted into an image instead of a printer.
        BufferedImage paper = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        // The whole graph fits on one page, so page index 1 does not exist.
        assertEquals(Printable.PAGE_EXISTS, graph.print(paper.createGraphics(), page, 0));
        assertEquals(Printable.NO_SUCH_PAGE, graph.print(paper.createGraphics(), page, 1));

        Gui.click("File", "Print Preview");
        Window preview = Gui.window("Print Preview");
        // The preview holds exactly one page component, matching the single page above.
        assertEquals(1, (int) Gui.edt(() -> Gui.all(preview, Component.class, c -> c.getClass().getSimpleName().equals("PlPagePreview")).size()));
        Gui.press(preview, "Close");
    }

    @Test
    public void saveImageWritesTheGraph() throws Exception {
        // createTempFile only supplies a unique name; the viewer creates the .png file itself.
        File out = new File(File.createTempFile("graph", "").getPath() + ".png");
        out.deleteOnExit();
        Gui.click("File", "Save Image");
        JFileChooser chooser = Gui.find(Gui.window("Save graph as image"), JFileChooser.class, c -> true);
        Gui.edt(() -> {
            // Chooses the filter by its description so that the image is written as PNG.
            for (javax.swing.filechooser.FileFilter f : chooser.getChoosableFileFilters())
                if (f.getDescription().equals("png image")) chooser.setFileFilter(f);
            chooser.setSelectedFile(out);
            chooser.approveSelection();
            return null;
        });
        // The file may be written after the chooser closes, so its size is polled.
        Gui.await(() -> out.length() > 0);
        assertEquals(window().getWidth(), ImageIO.read(out).getWidth());
    }

    private static void pixelsPerSec(int n) throws Exception {
        Gui.edt(() -> {
            // notifyListeners follows the set so that the graph and the other listeners take up
            // the new scale.
            Gui.viewer.getProperties().getPropertyInt("graph.pixelsPerSec").setValue(n);
            Gui.viewer.getProperties().notifyListeners();
            return null;
        });
    }

    private static Container window() {
        // Matched by simple class name; the first match in any showing window is taken.
        return (Container) Gui.any(Component.class, c -> c.getClass().getSimpleName().equals("PlGraphWindow"));
    }

    /** The graph panel of the view at the given index, once the window shows that many views. */
    private static Component graph(int view) throws Exception {
        // Returns null, which keeps await polling, until the window has more children than the
        // index.
        return Gui.await(() -> window().getComponentCount() <= view ? null
                         : Gui.find((Container) window().getComponent(view), Component.class,
                                    c -> c.getClass().getSimpleName().equals("PlGraph")));
    }

    /** Opens the graph's popup menu and clicks an item, in a submenu when one is named. */
    private static void popup(Component graph, String submenu, String item) throws Exception {
        // The popup flag makes this press a popup trigger, so the graph opens its menu at 20,20.
        Gui.mouse(graph, MouseEvent.MOUSE_PRESSED, 20, 20, 0, true);
        JPopupMenu menu = Gui.await(() -> Gui.any(JPopupMenu.class, p -> p.isShowing()));
        JMenuItem i = Gui.edt(() -> Gui.find(submenu == null ? menu
                                             : Gui.find(menu, JMenu.class, m -> m.getText().equals(submenu)).getPopupMenu(),
                                             JMenuItem.class, m -> m.getText().equals(item)));
        Gui.edt(() -> {
            // The menu is hidden before the click so that a later popup call does not find this
            // one still showing.
            menu.setVisible(false);
            i.doClick();
            return null;
        });
    }
}
