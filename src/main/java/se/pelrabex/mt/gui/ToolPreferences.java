/*
 * Shows a list of actions as a pop-up menu on the main frame's layered pane, placed below the
 * component that opened it. The component itself covers the whole frame and stays transparent. A
 * mouse release anywhere outside the list closes it, while a release on a row runs that row's
 * action with the opener as the event source. While the pointer is over the list, tooltips taken
 * from each action's short description stay up until the pointer leaves.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.jdesktop.swingx.border.DropShadowBorder;

import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class ToolPreferences extends JComponent {
	private final DropShadowBorder mShadowBorder = new DropShadowBorder();
	private final JList mList;
	private JComponent mSource;

	public ToolPreferences() {
		setLayout(null);

		// Positioned by explicit bounds in show(), because the layout is null.
		mList = new JList();
		add(mList);

		setOpaque(false);
		setVisible(false);

		if (Application.getMainFrame() != null) {
			JLayeredPane pane = Application.getMainFrame().getRootPane().getLayeredPane();
			// Placed fifty above the default layer so it covers the frame's normal content.
			// Without a main frame, the component is not added anywhere.
			pane.add(this, new Integer(JLayeredPane.DEFAULT_LAYER.intValue() + 50));
		}

		mList.setCellRenderer(new PreferencesRenderer());
		mList.setBorder(UIManager.getBorder("PopupMenu.border"));

		addListeners();
	}

	public void dispose() {
		JLayeredPane pane = Application.getMainFrame().getRootPane().getLayeredPane();
		pane.remove(this);
	}

	// Vertical distance added below the opener; it differs on Mac OS X.
	private static final int MENU_OFFSET = Application.MAC_OS_X ? 4 : 46;
    private int tooltipDelay;

    public void show(JComponent source, List<Action> aButtons, Action aSelected) {
		// Sizing to the whole frame lets the transparent cover catch releases outside the list.
		setLocation(0, 0);
		setSize(Application.getMainFrame().getSize());

		this.mSource = source;

		// The opener's top-left corner in content-pane coordinates, which is where the list's
		// position is measured from.
		Point location = SwingUtilities.convertPoint(source.getParent(), source.getLocation(), Application.getMainFrame().getContentPane());
		DefaultListModel model = new DefaultListModel();
		for (Action action : aButtons) {
			model.addElement(action);
		}

		mList.setModel(model);
		Dimension size = mList.getPreferredSize();
		// The list is at least 170 pixels wide.
		size.width = Math.max(170, size.width);

		// Uses the list's width as it stands before the setBounds call below, which is what the
		// previous show left, or zero the first time.
		int mX = location.x - mList.getWidth();
		int mY = location.y + MENU_OFFSET + source.getHeight();
		// Keeps the list inside the frame. For example, with an 800-pixel frame, a 170-pixel list
		// and mX 700, it moves to 800 - 170 - 10 = 620, and never below 0.
		if (mX + size.width > Application.getMainFrame().getWidth()) {
			mX = Math.max(Application.getMainFrame().getWidth() - size.width - 10, 0);
		}

		mList.setBounds(mX, mY, size.width, size.height);
		
		setVisible(true);
	}

	private void close() {
		setVisible(false);
	}

	private void addListeners() {
		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				close();
			}
		});

		mList.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// Deferred until this release has been handled. The selected action, if any, then
				// runs, and the menu closes in either case.
				SwingUtilities.invokeLater(() -> {
                    Action a = (Action) mList.getSelectedValue();
                    if(a != null)
                        a.actionPerformed(new ActionEvent(mSource, ActionEvent.ACTION_FIRST, "clicked"));
                    close();
                });
			}

			public void mouseEntered(MouseEvent e) {
				// Saved here and restored on exit, so tooltips over the list stay up until the
				// pointer leaves and the earlier delay then returns.
				tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
                ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
			}
			public void mouseExited(MouseEvent e) {
				ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);
                mList.setToolTipText(null);
			}
		});

		mList.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				JList list = ((JList) e.getSource());
				ListModel model = list.getModel();

                final int index = list.locationToIndex(e.getPoint());
                if (index >= 0) {
                    Object o = model.getElementAt(index);
                    if (o instanceof Action) {
						// A row whose action has no description leaves the previous tooltip text
						// in place.
						String tooltip = (String)((Action) o).getValue(Action.SHORT_DESCRIPTION);
						if (tooltip != null) {
							list.setToolTipText(tooltip);
						}
                    }
                } else {
                    // When the pointer is past the rows or the list is empty, no tooltip is shown.
                    list.setToolTipText(null);
                }
			}
		});
	}

	private class PreferencesRenderer extends UIListCellRenderer
	{
		private final Font font;

		public PreferencesRenderer() {
			font = UIManager.getFont("Menu.font");
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(value instanceof Action) {
				// Reads the Name and SmallIcon keys, the same keys as Action.NAME and
				// Action.SMALL_ICON. Values that are not actions keep the base renderer's output.
				String text = (String)((Action) value).getValue("Name");
				Icon icon = (Icon)((Action) value).getValue("SmallIcon");
				setIcon(icon);
				setFont(font);
				setText(text);
				setIconTextGap(10);
				// The hovered row gets the selection color.
				if(isHover(list, index)) {
					setBackground(UIColorScheme.PELRABEX_SELECTION);
				}
			}
			return this;
		}
	}

}
