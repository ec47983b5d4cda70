/*
 * Shows a ListModel as a one-column JTable inside a popup placed under a target component, with
 * next/previous selection and an accept that fires ItemEvents. WrapperTableModel adapts the list
 * model to the table and turns list data events into table events. Handler resizes the popup to
 * the row count, capped at maxHeight, whenever the model or its contents change. The popup is
 * created lazily by getPopup, which both showList and setModel reach, through adjustSize in the
 * second case. Hiding the popup clears the table selection.
 */
package se.pelrabex.mt.gui.bubble;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class CompletionList extends JComponent implements ItemSelectable {
    private final JComponent targetComponent;
    /**
     * getBorder returns this, so the component paints no border of its own; createPopup reads
     * super.getBorder to move any assigned border onto the scroll pane.
     */
    private final Border emptyBorder
	    = BorderFactory.createEmptyBorder();
    /**
     * Upper bound in pixels for the popup height computed in adjustSize.
     */
    private int maxHeight = 100;

    /**
     * Null until getPopup first runs; hasBeenInitilized reports exactly this.
     */
    private JPopupMenu _popup;
    private final JTable table;
    private final EventListenerList listeners = new EventListenerList();

    private final Handler handler = new Handler();

    private Function<Object, String> tooltipProvider;

    public CompletionList(JComponent targetComponent) {
	this.targetComponent = targetComponent;
	table = new JTable() {
	    @Override
	    public String getToolTipText(MouseEvent e) {
		// The tooltip is the provider's text for the hovered row's element; without a provider, or
		// outside any row, there is none.
		if (tooltipProvider != null) {
		    Point p = e.getPoint();
		    int rowIndex = rowAtPoint(p);
		    if (rowIndex >= 0) {
			return tooltipProvider.apply(getValueAt(rowIndex, 0));
		    }
		}
		return null;
	    }
	};
	setLayout(new BorderLayout());
	add(table, BorderLayout.CENTER);
	setFocusable(false);
	table.setShowGrid(false);
	// Starting with an empty list model means getModel never returns null and setModel always has
	// an old model to detach from.
	table.setModel(new WrapperTableModel(new DefaultListModel<>()));
	table.setFocusable(false);
	addListeners();
    }

    public void showList() {
	if (targetComponent.isShowing()) {
	    // Shown one pixel below the target's bottom edge, left-aligned with it.
	    getPopup().show(targetComponent, 0, targetComponent.getHeight() + 1);
	}
    }

    public void hideList() {
	if (_popup != null) {
	    _popup.setVisible(false);
	}
    }

    public boolean hasBeenInitilized() {
	return _popup != null;
    }

    public void setRenderer(TableCellRenderer renderer) {
	table.setDefaultRenderer(Object.class, renderer);
    }

    public void setTooltip(Function<Object, String> tooltipProvider) {
	this.tooltipProvider = tooltipProvider;
    }

    public void setRowHeight(int height) {
	table.setRowHeight(height);
    }

    public void selectNext() {
	ListModel model = getModel();
	if (model.getSize() > 0) {
	    ListSelectionModel selectionModel = table.getSelectionModel();
	    // A lead of -1 gives row 0; the result is clamped to the last row, so with 3 rows and lead
	    // 2 the selection stays at 2.
	    int next = selectionModel.getLeadSelectionIndex() + 1;
	    next = Math.min(next, model.getSize() - 1);
	    selectionModel.setSelectionInterval(next, next);
	    // Scrolling is requested on this component so the enclosing scroll pane in the popup
	    // brings the row into view.
	    scrollRectToVisible(table.getCellRect(next, 0, false));
	}

	// The popup is shown even when the model is empty.
	showList();
    }

    public void selectPrevious() {
	ListModel model = getModel();
	if (model.getSize() > 0) {
	    ListSelectionModel selectionModel = table.getSelectionModel();
	    int next = selectionModel.getLeadSelectionIndex() - 1;
	    // A lead of 0 or -1 both give row 0, so the first row is the floor.
	    next = Math.max(next, 0);
	    selectionModel.setSelectionInterval(next, next);
	    Rectangle bounds = table.getCellRect(next, 0, false);
	    scrollRectToVisible(bounds);
	}

	showList();
    }

    /**
     * Fires one SELECTED ItemEvent carrying the selected element to each item listener; with no
     * selection nothing fires and false is returned.
     */
    public boolean accept() {
	Object item = getSelectedObject();
	if (item != null) {
	    ItemEvent evt = new ItemEvent(this,
		    ItemEvent.ITEM_STATE_CHANGED,
		    item,
		    ItemEvent.SELECTED);
	    for (ItemListener l : listeners.getListeners(ItemListener.class)) {
		l.itemStateChanged(evt);
	    }

	}
	return item != null;
    }

    public ListSelectionModel getSelectionModel() {
	return table.getSelectionModel();
    }

    public int getSelectedRow() {
	return table.getSelectedRow();
    }

    public Object getSelectedObject() {
	int row = getSelectedRow();
	// The view row is used directly as the list model index.
	return row != -1 ? getModel().getElementAt(row) : null;
    }

    @Override
    public Object[] getSelectedObjects() {
	Object item = getSelectedObject();
	return item == null ? null : new Object[]{item};
    }

    public void clearSelection() {
	table.clearSelection();
    }

    public ListModel getModel() {
	// The cast holds because the private table only ever receives WrapperTableModel instances from
	// this class.
	return ((WrapperTableModel) table.getModel()).delegate;
    }

    public void setModel(ListModel model) {
	ListModel old = getModel();
	// Installing the new wrapper first lets the JTable move its own listener to the new model
	// before the resize handler is moved and the size is recomputed.
	table.setModel(new WrapperTableModel(model));

	firePropertyChange("model", old, model);

	old.removeListDataListener(handler);
	model.addListDataListener(handler);
	handler.adjustSize();
    }

    @Override
    public void addItemListener(ItemListener listener) {
	listeners.add(ItemListener.class, listener);
    }

    @Override
    public void removeItemListener(ItemListener listener) {
	listeners.remove(ItemListener.class, listener);
    }

    private void addListeners() {
	table.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseClicked(MouseEvent e) {
		// Only a left-button double click accepts; single clicks just select.
		if (e.getButton() == MouseEvent.BUTTON1 && e.
			getClickCount() == 2) {
		    accept();
		}
	    }
	});
    }

    private JPopupMenu getPopup() {
	if (_popup == null) {
	    // The field must be assigned before adjustSize, which calls getPopup again and would
	    // otherwise create popups endlessly.
	    _popup = createPopup();
	    handler.adjustSize();
	}
	return _popup;
    }

    private JPopupMenu createPopup() {
	JPopupMenu popup = new JPopupMenu();
	popup.setFocusable(false);
	popup.setBorder(BorderFactory.createEmptyBorder());
	JScrollPane scrollPane = new JScrollPane(this);

	// super.getBorder gets the border actually assigned, since the override always returns the
	// empty one; otherwise a fully transparent line border is used.
	if (super.getBorder() != null) {
	    scrollPane.setBorder(super.getBorder());
	} else {
	    scrollPane.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0, 0)));
	}

	scrollPane.getVerticalScrollBar().setUnitIncrement(25);
	scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	popup.add(scrollPane);
	popup.addPropertyChangeListener("visible",
		new PropertyChangeListener() {
		    @Override
		    public void propertyChange(PropertyChangeEvent evt) {
			boolean visible = (Boolean) evt.getNewValue();
			// Hiding clears the selection, which the controller's selection listener sees as row
			// -1 and ignores.
			if (!visible) {
			    clearSelection();
			}
		    }
		});

	// Initial size: the target's width by 100 pixels; adjustSize then fits the height to the rows.
	popup.setPreferredSize(new Dimension(targetComponent.getWidth(), 100));

	return popup;
    }

    @Override
    public Border getBorder() {
	return emptyBorder;
    }

    private class Handler implements ListDataListener {
	@Override
	public void intervalAdded(ListDataEvent e) {
	    adjustSize();
	}

	@Override
	public void intervalRemoved(ListDataEvent e) {
	    adjustSize();
	}

	@Override
	public void contentsChanged(ListDataEvent e) {
	    adjustSize();
	}

	public void adjustSize() {
	    JPopupMenu popup = getPopup();
	    Insets insets = popup.getInsets();
	    // Example with zero insets and 16-pixel rows: 3 rows give 48+5=53, within maxHeight; 10
	    // rows give 165, capped to 100.
	    int calculatedHeight = insets.top + insets.bottom
		    + table.getRowCount() * table.getRowHeight() + 5;
	    int height = Math.min(calculatedHeight, maxHeight);
	    Dimension size = popup.getSize();
	    // The popup is repacked only when the height changes, and the width is then taken again
	    // from the target.
	    if (size.height != height) {
		size.height = height;
		size.width = targetComponent.getWidth();
		_popup.setPreferredSize(size);
		_popup.pack();
	    }
	}
    }

    private static class WrapperTableModel implements TableModel {
	public final ListModel delegate;
	/**
	 * Remembers which wrapper was made for each table listener, so removal can detach the same
	 * wrapper from the list model.
	 */
	private final Map<TableModelListener, ListDataListener> listenerMappings = new HashMap<>();

	public WrapperTableModel(ListModel delegate) {
	    this.delegate = delegate;
	}

	@Override
	public int getRowCount() {
	    return delegate.getSize();
	}

	@Override
	public int getColumnCount() {
	    // One column; getValueAt returns list elements only for column 0.
	    return 1;
	}

	@Override
	public String getColumnName(int columnIndex) {
	    return null;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
	    return Object.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
	    return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
	    if (columnIndex == 0) {
		return delegate.getElementAt(rowIndex);
	    }
	    return null;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	    throw new UnsupportedOperationException("Not supported.");
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
	    WrapperListDataListener wrapper = new WrapperListDataListener(l);
	    listenerMappings.put(l, wrapper);
	    delegate.addListDataListener(wrapper);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
	    delegate.removeListDataListener(listenerMappings.get(l));
	}

	private class WrapperListDataListener implements ListDataListener {
	    public final TableModelListener delegate;

	    public WrapperListDataListener(TableModelListener delegate) {
		this.delegate = delegate;
	    }

	    @Override
	    public void intervalAdded(ListDataEvent listEvent) {
		// List event indices map directly to table rows, with the event tied to column 0.
		delegate.tableChanged(new TableModelEvent(WrapperTableModel.this, listEvent.getIndex0(), listEvent.getIndex1(), 0, TableModelEvent.INSERT));
	    }

	    @Override
	    public void intervalRemoved(ListDataEvent listEvent) {
		delegate.tableChanged(new TableModelEvent(WrapperTableModel.this, listEvent.getIndex0(), listEvent.getIndex1(), 0, TableModelEvent.DELETE));
	    }

	    @Override
	    public void contentsChanged(ListDataEvent listEvent) {
		delegate.tableChanged(new TableModelEvent(WrapperTableModel.this, listEvent.getIndex0(), listEvent.getIndex1(), 0, TableModelEvent.UPDATE));
	    }
	}
    }
}
