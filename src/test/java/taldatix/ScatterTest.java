package taldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

/** Job 14: Tools > Scatter plots X against Y and redraws after each choice. */
public class ScatterTest {
    @Test
    public void choosingXAndYDrawsThePoints() throws Exception {
        List<Throwable> errors = new ArrayList<Throwable>();
        // Exceptions thrown on other threads land in errors instead of being lost, so the "[]"
        // checks below catch failures during drawing too.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        Gui.start();
        Gui.load("test.csv", Gui.csv(40));
        Gui.click("Tools", "Scatter");
        Window w = Gui.window("Scatter Graph");
        choose(w, "X", "Rpm");
        choose(w, "Y", "TPS");
        JPanel graph = plotted(w, null);
        assertEquals("[]", errors.toString());
        assertEquals("Rpm", Gui.viewer.getProperties().getPropertyString("window.scatter.xlabel").getValue());
        assertEquals("TPS", Gui.viewer.getProperties().getPropertyString("window.scatter.ylabel").getValue());

        // A click inside the plot reads out the X and Y values there.
        Gui.mouse(graph, MouseEvent.MOUSE_CLICKED, 60, graph.getHeight() - 60, 0, false);
        assertTrue(Gui.edt(() -> Gui.find(w, JLabel.class, l -> l.getText().equals(" 1,000.00")) != null));

        // Coolant is 150 all through the log: its points lie on the plot's bottom edge.
        choose(w, "Y", "Coolant");
        // Passing the current graph makes this wait for a new one instead of passing at once on
        // the old picture.
        plotted(w, graph);
        assertEquals("[]", errors.toString());
    }

    /**
     * Waits for a new scatter graph whose points reach the screen, inside the frame drawn at 59
     * pixels in from each side.
     */
    private JPanel plotted(Window w, JPanel old) throws Exception {
        // p != old skips the graph shown before the last choice, so the wait ends only on the
        // redrawn one.
        JPanel graph = Gui.await(() -> Gui.find(w, JPanel.class, p -> p != old && p.getClass().getName().endsWith("ScatterGraph")));
        Robot robot = new Robot();
        Gui.await(() -> {
            Point at = graph.getLocationOnScreen();
            // The capture starts 60 pixels in, one past the frame at 59, so frame lines are never
            // taken for points. Only 119 comes off the height, so row height - 60 is still read:
            // with height 400, rows 60 to 340. The flat Coolant series is drawn on that row.
            BufferedImage shot = robot.createScreenCapture(new Rectangle(at.x + 60, at.y + 60, graph.getWidth() - 120, graph.getHeight() - 119));
            for (int x = 0; x < shot.getWidth(); x++)
                for (int y = 0; y < shot.getHeight(); y++)
                    if (shot.getRGB(x, y) == Color.black.getRGB()) return true;
            return false;
        });
        return graph;
    }

    private void choose(Window w, String name, String label) throws Exception {
        Gui.edt(() -> {
            ((JComboBox) Gui.find(w, JComboBox.class, c -> name.equals(c.getName()))).setSelectedItem(label);
            return null;
        });
    }
}
