/*
 * Starts the shared viewer, then for each of the two Help items opens its box, waits until the
 * editor pane's text holds the expected phrase, presses Ok and checks that the box has closed.
 */
package taldatix;

import static org.junit.Assert.assertFalse;

import java.awt.Window;

import javax.swing.JEditorPane;

import org.junit.Test;

/** Job 19: each Help > About item opens a box showing its HTML page. */
public class AboutTest {
    @Test
    public void eachAboutBoxShowsItsPage() throws Exception {
        Gui.start();
        about("About TaldaTix", "is a viewer for PocketLOGGER engine logs");
        about("About PocketLOGGER", "This viewer reads its logs");
    }

    private void about(String item, String text) throws Exception {
        Gui.click("Help", item);
        Window w = Gui.window(item);
        JEditorPane page = Gui.find(w, JEditorPane.class, p -> true);
        // The text is polled on the event thread, since it may not be there yet when the box first
        // shows.
        Gui.await(() -> page.getDocument().getText(0, page.getDocument().getLength()).contains(text));
        Gui.press(w, "Ok");
        // Gui.press only queues the click, so the box closing has to be awaited before it is
        // checked.
        Gui.await(() -> !w.isShowing());
        assertFalse(w.isShowing());
    }
}
