package taldatix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import taldatix.viewer.TaldaTix;

/**
 * Test helper: starts the viewer once per JVM from its main entry point, loads logs the way
 * File > Open does, and finds and drives its menus, windows and buttons.
 */
public class Gui {
    public static TaldaTix viewer;

    public static TaldaTix start(String... args) throws Exception {
        if (viewer == null) {
            TaldaTix.main(args);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof TaldaTix) viewer = (TaldaTix) f;
            }
        }
        return viewer;
    }

    /** A CSV log of n samples, half a second apart. */
    public static byte[] csv(int n) {
        StringBuilder s = new StringBuilder("Test log\nTime,Rpm,TPS,Knock,Timing,Coolant\n");
        for (int i = 0; i < n; i++) {
            s.append(String.format("00:%02d.%02d,%d,%d,%d,%d,%d\n", i / 2, (i % 2) * 50,
                                   1000 + 100 * i, 2 * i, i % 3, 10 + i, 150));
        }
        return s.toString().getBytes();
    }

    /** Reads a log through the viewer's input filters and makes it current, as File > Open does. */
    public static void load(String name, byte[] data) throws Exception {
        edt(() -> {
            viewer.setCurrentLog(viewer.inputLog(name, new ByteArrayInputStream(data)));
            return null;
        });
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(t);
        return t.get();
    }

    /** Runs on the event thread without waiting, for actions that open a modal dialog. */
    public static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    public static JMenuItem item(String menu, String text) throws Exception {
        return edt(() -> {
            for (int i = 0; i < viewer.getJMenuBar().getMenuCount(); i++) {
                JMenu m = viewer.getJMenuBar().getMenu(i);
                if (!m.getText().equals(menu)) continue;
                for (Component c : m.getMenuComponents()) {
                    if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) return (JMenuItem) c;
                }
            }
            return null;
        });
    }

    public static void click(String menu, String text) throws Exception {
        JMenuItem i = item(menu, text);
        later(() -> i.doClick());
    }

    /** Waits for a showing window with the given title. */
    public static Window window(String title) throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && title.equals(title(w))) return w;
            }
            return null;
        });
    }

    static String title(Window w) {
        return w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle()
             : w instanceof Frame ? ((Frame) w).getTitle() : null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && p.test((T) k)) return (T) k;
            if (k instanceof Container) {
                T t = find((Container) k, type, p);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Presses the button whose trimmed text is given, on the event thread, without waiting. */
    public static void press(Container c, String text) {
        AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText().trim()));
        later(() -> b.doClick());
    }

    /** Polls until the supplier gives a value other than null or false, for at most ten seconds. */
    public static <T> T await(Callable<T> c) throws Exception {
        for (int i = 0; i < 200; i++) {
            T t = edt(c);
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
