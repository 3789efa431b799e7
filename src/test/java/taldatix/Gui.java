package taldatix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.TaldaTix;

/**
 * Test helper: starts the viewer once per JVM from its main entry point, loads logs the way
 * File > Open does, and finds and drives its menus, windows and buttons.
 */
public class Gui {
    /**
     * Shared by every test class in the JVM. It is set once, by the first start.
     */
    public static TaldaTix viewer;

    public static TaldaTix start(String... args) throws Exception {
        // Arguments only count on the first call. Later calls return the existing viewer whatever
        // they pass.
        if (viewer == null) {
            TaldaTix.main(args);
            for (Frame f : Frame.getFrames()) {
                // main does not return the frame, so it is found among the open frames.
                if (f instanceof TaldaTix) viewer = (TaldaTix) f;
            }
        }
        return viewer;
    }

    /** A CSV log of n samples, half a second apart. */
    public static byte[] csv(int n) {
        // The first line is the log name and the second is the column header.
        StringBuilder s = new StringBuilder("Test log\nTime,Rpm,TPS,Knock,Timing,Coolant\n");
        for (int i = 0; i < n; i++) {
            // Sample 3 is "00:01.50,1300,6,0,13,150". Minutes never carry, so from n = 121 on the
            // seconds field reaches 60.
            s.append(String.format("00:%02d.%02d,%d,%d,%d,%d,%d\n", i / 2, (i % 2) * 50,
                                   1000 + 100 * i, 2 * i, i % 3, 10 + i, 150));
        }
        return s.toString().getBytes();
    }

    /**
     * A .pdb image laid out as the RX7 and ZT readers parse it: the name, the type tag at 60, the
     * offset at 52 of the parameter block (count at +5, codes from +6), and at 76 the record list
     * whose entries give each record's offset and slot, data records from slot first on. A record
     * is {time, sub, value..., sub, value...}, ended by 0xFF.
     */
    public static byte[] pdb(String tag, int first, int[] params, int[]... records) throws IOException {
        int numrecs = first + records.length;
        // The header is 78 bytes, then 8 per record entry. With first 1 and one record, base is
        // 94.
        int base = 78 + numrecs * 8;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        // The parameter count sits at +5 and the codes start at +6. write(int) keeps only the low
        // 8 bits of each value.
        b.write(new byte[5]);
        b.write(params.length);
        for (int p : params) b.write(p);
        b.write(new byte[20]);
        int[] offsets = new int[records.length];
        for (int r = 0; r < records.length; r++) {
            // Offsets are absolute in the image, since the header occupies the first base bytes.
            offsets[r] = base + body.size();
            // The time is a big-endian short. All the following values are single bytes.
            b.writeShort(records[r][0]);
            for (int i = 1; i < records[r].length; i++) b.write(records[r][i]);
            b.write(0xff);
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(image);
        h.write("Test pdb".getBytes());
        h.write(new byte[44]);
        // The parameter block starts right at base, where the body begins.
        h.writeInt(base);
        h.write(new byte[4]);
        // Everything after this assumes an 8-byte tag. A tag of another length shifts the count
        // and the entries.
        h.write(tag.getBytes());
        h.write(new byte[8]);
        h.writeShort(numrecs);
        for (int i = 0; i < numrecs; i++) {
            // Slots before first get offset 0 and slot 0. Data records take their own index as
            // their slot.
            h.writeInt(i < first ? 0 : offsets[i - first]);
            h.writeShort(0);
            h.writeShort(i < first ? 0 : i);
        }
        body.writeTo(image);
        return image.toByteArray();
    }

    public static PlLogInterface read(String name, byte[] data) throws Exception {
        // Only reads the log. load also makes it current.
        return viewer.inputLog(name, new ByteArrayInputStream(data));
    }

    /** The message of the exception that the call throws, or null when it throws none. */
    public static String error(Callable<?> c) {
        try {
            c.call();
            return null;
        } catch (Exception e) {
            // An exception with no message also yields null, just as no exception does.
            return e.getMessage();
        }
    }

    /** Reads a log through the viewer's input filters and makes it current, as File > Open does. */
    public static void load(String name, byte[] data) throws Exception {
        edt(() -> {
            viewer.setCurrentLog(read(name, data));
            return null;
        });
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<T>(c);
        // invokeAndWait throws an Error when called on the event thread, so edt, await and the
        // helpers built on them must not run inside an edt callable.
        SwingUtilities.invokeAndWait(t);
        // The callable's exception comes back wrapped in an ExecutionException.
        return t.get();
    }

    /** Runs on the event thread without waiting, for actions that open a modal dialog. */
    public static void later(Runnable r) {
        // doClick on an item that opens a modal dialog blocks until the dialog closes. Waiting on
        // it here would stall the test.
        SwingUtilities.invokeLater(r);
    }

    public static JMenuItem item(String menu, String text) throws Exception {
        return edt(() -> {
            for (int i = 0; i < viewer.getJMenuBar().getMenuCount(); i++) {
                JMenu m = viewer.getJMenuBar().getMenu(i);
                // Looks only at direct children of the first matching menu. A submenu comes back
                // as its JMenu.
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
        // A missing item gives null here, and the failure then surfaces on the event thread rather
        // than in the test.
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
        // Windows other than frames and dialogs have no title, so they never match.
        return w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle()
             : w instanceof Frame ? ((Frame) w).getTitle() : null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        // Depth first, with a parent tested before its children. The first match is returned.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && p.test((T) k)) return (T) k;
            if (k instanceof Container) {
                T t = find((Container) k, type, p);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Every component of the type below the container that passes the test, in layout order. */
    @SuppressWarnings("unchecked")
    public static <T extends Component> List<T> all(Container c, Class<T> type, Predicate<T> p) {
        List<T> l = new ArrayList<T>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && p.test((T) k)) l.add((T) k);
            if (k instanceof Container) l.addAll(all((Container) k, type, p));
        }
        return l;
    }

    /** Finds a component in any showing window. */
    public static <T extends Component> T any(Class<T> type, Predicate<T> p) {
        for (Window w : Window.getWindows()) {
            // Call it on the event thread, through edt or await.
            T t = w.isShowing() ? find(w, type, p) : null;
            if (t != null) return t;
        }
        return null;
    }

    /** Sends a button 1 mouse event, with the given extra modifiers, to the component. */
    public static void mouse(Component c, int id, int x, int y, int modifiers, boolean popup) throws Exception {
        edt(() -> {
            // A single click at time 0. The popup flag decides whether listeners see a popup
            // trigger.
            c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_MASK | modifiers, x, y, 1, popup, MouseEvent.BUTTON1));
            return null;
        });
    }

    public static String clipboard() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    /** Presses the button whose trimmed text is given, on the event thread, without waiting. */
    public static void press(Container c, String text) {
        // Trimming lets "" match a button whose text is blank. The first such button is the one
        // pressed.
        AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText().trim()));
        later(() -> b.doClick());
    }

    /** Polls until the supplier gives a value other than null or false, for at most ten seconds. */
    public static <T> T await(Callable<T> c) throws Exception {
        // 200 tries 50 ms apart, so at least ten seconds.
        for (int i = 0; i < 200; i++) {
            T t = edt(c);
            // An exception thrown by the callable ends the wait at once instead of being retried.
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
