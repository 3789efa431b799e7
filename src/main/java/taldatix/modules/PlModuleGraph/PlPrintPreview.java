/*
 * Modal print-preview dialog for the graph window. The constructor asks the graph window how many
 * pages it needs for the given page format and adds one thumbnail panel per page to a grid
 * container inside a scroll pane. The zoom box resizes every thumbnail and re-lays out the grid.
 * Each thumbnail draws itself by scaling its graphics from page size to its own size and having
 * the graph window print that page into it.
 */
package taldatix.modules.PlModuleGraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.MatteBorder;

import taldatix.viewer.PlRegistryInterface;

public class PlPrintPreview extends JDialog implements ActionListener {
	private int myNumPages = 0;
	private PlRegistryInterface myReg = null;
	private PlGraphWindow myWindow = null;
	private PlPreviewContainer myPreviewPane = null;
	private PageFormat myFormat = null;

	public PlPrintPreview(PlRegistryInterface reg, PlGraphWindow wnd, PageFormat pf) {
		// The dialog is modal and owned by the registry frame, so a caller's setVisible(true)
		// blocks until the dialog closes.
		super(reg.getFrame(), "Print Preview", true);

		setSize(400,300);

		myWindow = wnd;
		myFormat = pf;
		myReg = reg;

		JToolBar tb = new JToolBar();
		JButton bt = new JButton("Close");
		bt.setAlignmentY(0.5f);
		bt.setMargin(new Insets(2, 10, 2, 10));
		bt.addActionListener(this);
		tb.add(bt);

		String[] zoomStrings = { "25 %", "50 %", "75 %", "100 %"};
		JComboBox cb = new JComboBox(zoomStrings);
		cb.setMaximumSize(cb.getPreferredSize());
		cb.setEditable(true);
		cb.addActionListener(this);

		tb.addSeparator();
		tb.add(cb);
		tb.setFloatable(false);
		getContentPane().add(tb, BorderLayout.NORTH);

		myPreviewPane = new PlPreviewContainer();
		// The thumbnails start at 25 % of page size; for example, a 612-point-wide page gives
		// 612*25/100 = 153 pixels.
		int margin = 25;
		int w = (int)(myFormat.getWidth()*margin/100);
		int h = (int)(myFormat.getHeight()*margin/100);

		// The page count is read once and drives both layout methods; each thumbnail gets its page
		// index, 0 to count-1, which it passes to print.
		myNumPages = myWindow.getNumPages(myFormat);
		for (int i = 0; i < myNumPages; i++) {
		    PlPagePreview pp = new PlPagePreview(w, h, i);
			myPreviewPane.add(pp);
		}

		JScrollPane ps = new JScrollPane(myPreviewPane);
		getContentPane().add(ps, BorderLayout.CENTER);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

/**
 * Both the zoom box and the Close button report here; any source that is not the combo box closes
 * the dialog.
 */
public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JComboBox) {
			JComboBox cb = (JComboBox)e.getSource();
			// The box is editable, so typed values such as "150 %" or "150" work; a trailing % is
			// stripped, and text that does not parse leaves the sizes unchanged.
			String selected = cb.getSelectedItem().toString();
			if (selected.endsWith("%")) {
				selected = selected.substring(0, selected.length() - 1);
			}
			int margin = 0;
			try {
				margin = Integer.parseInt(selected.trim());
			} catch (NumberFormatException nfe) { return; }

			int w = (int)(myFormat.getWidth()*margin/100);
			int h = (int)(myFormat.getHeight()*margin/100);

			Component[] c = myPreviewPane.getComponents();
			for (int i = 0; i < c.length; i++) {
				((PlPagePreview)c[i]).setScaledSize(w, h);
			}
			myPreviewPane.doLayout();
			// The container's parent is the viewport, whose parent is the scroll pane; validating
			// it lets the scroll bars follow the new preferred size.
			myPreviewPane.getParent().getParent().validate();
		}
		else {
			dispose();
		}
	}


    // Lays out the page previews in rows that fit the available width
    class PlPreviewContainer extends JPanel {
		private final int H_GAP = 16;
		private final int V_GAP = 10;

		public Dimension getPreferredSize() {
			int w = H_GAP;
			int h = V_GAP;
			if (myNumPages == 0) return new Dimension(w, h);
			Component comp = getComponent(0);
			Dimension dc = comp.getPreferredSize();
			w = dc.width;
			h = dc.height;
			// Columns are how many thumbnail-plus-gap widths fit after the leading gap, with at
			// least one. Rows are the page count divided by columns, rounded up. With a 400-pixel
			// viewport and 155-pixel thumbnails, (400-16)/171 gives 2 columns, and 5 pages need 3
			// rows.
			int nCol = (getParent().getWidth()-H_GAP) / (w+H_GAP);
			if (nCol == 0) nCol = 1;
			int nRow = myNumPages / nCol;
			if (nCol*nRow < myNumPages) nRow++;
			int ww = nCol * (w + H_GAP) + H_GAP;
			int hh = nRow * (h + V_GAP) + V_GAP;
			Insets ins = getInsets();
			return new Dimension(ww+ins.left+ins.right, hh+ins.top+ins.bottom);
		}

		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		/**
		 * Uses the same column count as getPreferredSize and the first thumbnail's size for every
		 * page, so placement matches the reported size only while all thumbnails share one size.
		 */
		public void doLayout() {
			if (myNumPages == 0) return;
			Insets ins = getInsets();
			int x = ins.left + H_GAP;
			int y = ins.top + V_GAP;

			Component comp = getComponent(0);
			Dimension d = comp.getPreferredSize();
			int w = d.width;
			int h = d.height;

			int nCol = (getParent().getWidth()-H_GAP) / (w+H_GAP);
			if (nCol == 0) nCol = 1;
			int nRow = myNumPages / nCol;
			if (nCol*nRow < myNumPages) nRow++;
			int index = 0;
			for (int k = 0; k < nRow; k++) {
				for (int m = 0; m < nCol; m++) {
					if (index >= myNumPages) return;
					comp = getComponent(index++);
					comp.setBounds(x, y, w, h);
					x += w + H_GAP;
				}
				y += h + V_GAP;
				x = ins.left + H_GAP;
			}
		}
	}

    class PlPagePreview extends JPanel {
        private int myWidth;
        private int myHeight;
        private int myPageNum;

		public PlPagePreview(int w, int h, int pageNum) {
			myWidth = w;
			myHeight = h;
			myPageNum = pageNum;
			setBackground(Color.white);
			setBorder(new MatteBorder(1, 1, 2, 2, Color.black));
		}

		public void setScaledSize(int w, int h) {
			myWidth = w;
			myHeight = h;
			repaint();
		}

		/**
		 * The preferred size is the scaled page plus the border insets, which adds 3 pixels each
		 * way.
		 */
		public Dimension getPreferredSize() {
			Insets ins = getInsets();
			return new Dimension(myWidth+ins.left+ins.right,
				myHeight+ins.top+ins.bottom);
		}

		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		public void paint(Graphics g) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			paintBorder(g);

			try {
				// The scale maps the whole page in points onto the component, border included; a
				// 156-pixel panel for a 612-point page gives about 0.255. If print throws, the
				// thumbnail stays blank.
				float k1 = (float)getWidth() / (float)myFormat.getWidth();
				float k2 = (float)getHeight() / (float)myFormat.getHeight();
				((Graphics2D)g).scale(k1, k2);
				myWindow.print(g, myFormat, myPageNum);
			}
			catch (PrinterException pe) {
			}
		}
	}

}
