/*
 * Shows a table of attribute values for the model and its symbols, limited to one type chosen in a
 * combo box, with a footer row that aggregates each visible column. Model events reach
 * changeListener, which refreshes the type list, a per-symbol visibility cache and the row sort;
 * the cache feeds the row filter. SelectionHelper keeps the table row and the diagram selection in
 * step both ways. Cells are drawn and edited by presenters and editors that first prepare each
 * value on a SwingWorker and cache the result per cell. Plugins arrive through the add/remove
 * methods, and setFilter must run before dispose, which uses the filter.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class AttributeView extends JPanel {

    
    /**
     * Maps each symbol row object to whether any of its vertices is among the model's visible
     * vertices. The row filter reads it, and a missing key means the symbol has not been computed
     * yet.
     */
    private final Map<MTSymbol, Boolean> visibilityMap = new HashMap<>();

    /**
     * While true, recalculateVisibilityCache returns at once. It is set around table events that
     * the view fires itself, so the table listener does not rebuild the cache for them.
     */
    private boolean ignoreCacheRecalc = false;

    private JButton buttonAttributeChooser;
    private JToggleButton buttonSort;
    private JButton buttonToClipboard;
    private JComboBox<Type> comboBoxSymbolType;
    private JScrollPane scrollPane;
    private JTable tableAttributes;
    private JTable footer;
    /**
     * Presenters, editors and data types are searched in HashSet iteration order, so when several
     * match a type, which one wins is not fixed.
     */
    private final Set<AttributePresenter> presenters = new HashSet<>();
    private final Set<AttributeEditor> editors = new HashSet<>();
    private final Set<AttributeDataType> dataTypes = new HashSet<>();
    /**
     * Stays null until setFilter is called; until then resetColumns builds only the title column.
     */
    private AttributeFilter attributeFilter;
    private final ModelingModel model;
    private final SelectionModel selectionModel;
    private final DrawableIconFactory icons;
    private final ResourceBundle langBundle;
    private final AttributeTableModel tableModel;
    private final TableRowSorter<AttributeTableModel> rowSorter;
    private final SelectionHelper selectionHelper;
    private final AttributeEventHandler eventHandler;
    private final AttributeFilter.FilterListener filterListener;
    private final AttributeFooterTableModel footerModel;
    /**
     * Aggregators offered in the footer editor. The list starts with the footer model's default
     * aggregator and is read each time a footer cell is edited.
     */
    private final List<AttributeAggregator> aggregators;

    /**
     * Fields are assigned before the listeners are registered and before initComponents, which
     * needs the table model, row sorter, selection helper and footer model. The selection model is
     * typed as DefaultSelectionModel because SelectionHelper uses its mutation methods.
     */
    public AttributeView(
            final ModelingModel model,
            final AttributeEventHandler eventHandler,
            DefaultSelectionModel selectionModel,
            DrawableIconFactory icons,
            ResourceBundle resources) {
        this.model = model;
        this.selectionModel = selectionModel;
        this.icons = icons;
        this.tableModel = new AttributeTableModel(model, resources);
        // Reads the attributeFilter field when it runs, so it always uses the current filter. It
        // copies the filter's attribute types into the table model and rebuilds the visible
        // columns.
        this.filterListener = () -> {
            AttributeView.this.tableModel.setAttributeTypes(new ArrayList<>(attributeFilter.getAllAttributeTypes()));
            resetColumns();
        };
        // Returning false for every column means header clicks never change the order. Rows are
        // ordered only by the sort keys and the column-0 comparator that the code installs.
        this.rowSorter = new TableRowSorter<AttributeTableModel>(this.tableModel) {

            @Override
            public boolean isSortable(int column) {
                return false;
            }
        };
        this.selectionHelper = new SelectionHelper(selectionModel);
        this.langBundle = resources;
        this.eventHandler = eventHandler;

        // The footer takes both the table model and the row sorter, so its aggregates can follow
        // the rows as sorted and filtered.
        this.footerModel = new AttributeFooterTableModel(AttributeView.this.tableModel, AttributeView.this.rowSorter);
        this.aggregators = new ArrayList<>();
        this.aggregators.add(this.footerModel.getDefaultAggregator());

        model.addModelingModelListener(changeListener);
        selectionModel.addSelectionListener(selectionHelper);
        eventHandler.addAttributeListener(this.tableModel);
        // Runs before initComponents so that the row filter, installed when the combo first
        // selects an entry, starts with a filled cache.
        recalculateVisibilityCache();
        initComponents();
    }

    /**
     * Wraps the table as currently shown (sorted, filtered and limited to visible columns) in a
     * read-only model. Row 0 holds the header texts, so a view with 3 rows becomes 4 rows. The
     * model is handed to AttributePrinter together with the presenters and data types.
     */
    private void putTableOnClipboard() {
        TableModel tm = new TableModel() {
            @Override
            public int getRowCount() {
                return tableAttributes.getRowCount() + 1;
            }

            @Override
            public int getColumnCount() {
                return tableAttributes.getColumnCount();
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                if (rowIndex == 0) {
                    // Header values go through toString: attribute types give their title, and
                    // plain strings are looked up in the resource bundle.
                    return AttributeView.this.toString(tableAttributes.getColumnModel().getColumn(columnIndex).getHeaderValue());
                }
                // Shifts the index by one to skip the header row, so adapter row 1 reads view row
                // 0.
                return tableAttributes.getValueAt(rowIndex - 1, columnIndex);
            }

            @Override
            public String getColumnName(int columnIndex) {
                return "";
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Column 0 is reported as String and every other column as a cell, which tells the
                // printer how to treat each column.
                return columnIndex > 0 ? AttributeTableModel.Cell.class : String.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

            // The adapter is built for one print pass and never changes, so setting values and
            // adding listeners do nothing.
            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            }

            @Override
            public void addTableModelListener(TableModelListener l) {
            }

            @Override
            public void removeTableModelListener(TableModelListener l) {
            }

        };
        // Printing completes asynchronously. The clipboard is written in a task run through
        // SwingUtilities.invokeLater, and the selection object also serves as its own clipboard
        // owner.
        AttributePrinter.print(tm, presenters, dataTypes, model.getLanguage()).thenAcceptAsync((content) -> {
            StringSelection clipboardContent = new StringSelection(content);
            Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .setContents(clipboardContent, clipboardContent);
        }, SwingUtilities::invokeLater);
    }

    /**
     * Mirrors the selection both ways between the diagram selection model and the table's
     * single-row selection. selfReaction is raised while one side is being set, so the listener on
     * the other side ignores the echo.
     */
    private class SelectionHelper implements SelectionListener, ListSelectionListener {

        private final DefaultSelectionModel selectionModel;
        private boolean selfReaction = false;
        /**
         * Model index of the row last selected in the table, or -1 when none is selected. It keeps
         * a re-selection of the same row from rewriting the diagram selection.
         */
        private int tableSelectedIndex = -1;

        public SelectionHelper(DefaultSelectionModel selectionModel) {
            this.selectionModel = selectionModel;
        }

        /**
         * Selects the table row that matches the current diagram selection after the shown type
         * changes. If the lead vertex has a different type, or the row is filtered out, the table
         * selection is cleared. With no lead vertex, the model's own row is used.
         */
        public void setToModelSelection() {
            MTCompleteVertex lead = selectionModel.getCurrentSelection().getLeadSelection();
            int rowIndex = -1;
            if (lead != null) {
                if (!lead.getType().equals(comboBoxSymbolType.getSelectedItem())) {
                    // do nothing. 
                } else {
                    AttributeTableModel.Row row = tableModel.getRow(lead.getSymbol());
                    if (row != null) {
                        rowIndex = row.getIndex();
                        // convertRowIndexToView returns -1 for a row hidden by the row filter,
                        // which leads to the clear below.
                        rowIndex = rowIndex == -1 ? -1 : tableAttributes.convertRowIndexToView(rowIndex);
                    }
                }
            } else {
                AttributeTableModel.Row row = tableModel.getRow(selectionModel.getCurrentSelection().getModel());
                if (row != null) {
                    rowIndex = row.getIndex();
                    rowIndex = rowIndex == -1 ? -1 : tableAttributes.convertRowIndexToView(rowIndex);
                }
            }

            // selfReaction is not set here, so valueChanged runs. It writes to the diagram
            // selection only when this model row differs from tableSelectedIndex.
            if (rowIndex != -1) {
                tableAttributes.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
            } else {
                tableAttributes.getSelectionModel().clearSelection();
            }

        }

        @Override
        public void selectionChanged(SelectionEvent evt) {
            // Ignores the selection-model events caused by valueChanged pushing the table row into
            // the diagram.
            if (selfReaction) {
                return;
            }

            // Finds the table row of the lead vertex's symbol. If there is no lead, or its symbol
            // has no row, the code falls back to the row of the model object, and it gives up when
            // that is also missing.
            final MTCompleteVertex lead = evt.getSource().getCurrentSelection().getLeadSelection();
            int row = -1;
            if (lead != null) {
                final MTCompleteSymbol symbol = lead.getSymbol();
                final AttributeTableModel.Row r = tableModel.getRow(symbol);
                if (r != null) {
                    row = r.getIndex();
                } else {
                    Logger.getLogger(SelectionHelper.class.getName()).log(Level.SEVERE, "Got an event that a vertex was added, but could not find it");
                }
            }
            if (row == -1) {
                final AttributeTableModel.Row tableRow = tableModel.getRow(evt.getSource().getCurrentSelection().getModel());
                if (tableRow == null) {
                    return;
                }
                row = tableRow.getIndex();
            }
            int viewRow;
            Type displayedType = (Type) comboBoxSymbolType.getSelectedItem();
            // A row of another type than the one shown cannot be selected, so the table selection
            // is cleared instead. The clear is not guarded, so valueChanged sees an empty
            // selection and resets tableSelectedIndex to -1.
            if (tableModel.getType(row).equals(displayedType)) {
                viewRow = tableAttributes.convertRowIndexToView(row);
            } else {
                tableAttributes.getSelectionModel().clearSelection();
                viewRow = -1;
            }
            if (viewRow >= 0) {
                // The flag wraps only this call, so the valueChanged triggered by it does not send
                // the same selection back to the diagram.
                selfReaction = true;
                tableAttributes.getSelectionModel().setSelectionInterval(viewRow, viewRow);
                selfReaction = false;
            }

        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Acts only on final events and only when the selected model row changed. The diagram
            // selection is then replaced by all vertices of that row's object within one
            // startMutation/endMutation pair, so listeners see a single change.
            if (!selfReaction && !e.getValueIsAdjusting()) {
                int index = tableAttributes.getSelectedRow();
                if (index >= 0) {
                    index = tableAttributes.convertRowIndexToModel(index);
                    if (index != tableSelectedIndex) {
                        final List<MTCompleteVertex> toSelect = tableModel.getVertices(tableModel.getRow(index));
                        selfReaction = true;
                        selectionModel.startMutation();
                        selectionModel.clearSelection();
                        selectionModel.addToSelection(toSelect, Collections.EMPTY_LIST);
                        selectionModel.endMutation();
                        selfReaction = false;
                    }
                }
            }
            // Runs whether or not selfReaction is set, so tableSelectedIndex always holds, in
            // model coordinates, what the table shows.
            if (!e.getValueIsAdjusting()) {
                int index = tableAttributes.getSelectedRow();
                tableSelectedIndex = index;
                if (tableSelectedIndex >= 0) {
                    tableSelectedIndex = tableAttributes.convertRowIndexToModel(tableSelectedIndex);
                }
            }
        }
    }

    /**
     * The filter must not be null. The cache is refreshed first and then frozen while the column
     * change fires table events. The previous filter loses the listener before the new one gets
     * it, and sorting restarts at column 0 ascending.
     */
    public void setFilter(final AttributeFilter filter) {
        recalculateVisibilityCache();
        ignoreCacheRecalc = true;
        if (attributeFilter != null) {
            attributeFilter.removeFilterListener(filterListener);
        }
        attributeFilter = filter;
        attributeFilter.addFilterListener(filterListener);
        tableModel.setAttributeTypes(new ArrayList<>(filter.getAllAttributeTypes()));
        rowSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        cancelEditing();
        resetColumns();
        ignoreCacheRecalc = false;
    }

    /**
     * Clears the renderer's cached components and presenter-less marks so that every cell is
     * prepared again against the new set of presenters. The data-changed event repaints the table
     * without rebuilding the visibility cache.
     */
    void addPresenter(AttributePresenter presenter) {
        presenters.add(presenter);
        cancelEditing();
        ((AttributeCellRenderer) tableAttributes.getDefaultRenderer(AttributeTableModel.Cell.class)).presentersChanged();
        ignoreCacheRecalc = true;
        tableModel.fireTableDataChanged();
        ignoreCacheRecalc = false;
    }

    /**
     * Besides clearing the renderer caches, installs a fresh cell editor, which drops every
     * attribute the old editor had prepared.
     */
    void removePresenter(AttributePresenter presenter) {
        presenters.remove(presenter);
        cancelEditing();
        ((AttributeCellRenderer) tableAttributes.getDefaultRenderer(AttributeTableModel.Cell.class)).presentersChanged();
        tableAttributes.setDefaultEditor(AttributeTableModel.Cell.class, new AttributeCellEditor());
        ignoreCacheRecalc = true;
        tableModel.fireTableDataChanged();
        ignoreCacheRecalc = false;
    }

    /**
     * Only editors that support the CELL widget type are kept. Any other editor is ignored without
     * cancelling the current edit or firing an event.
     */
    void addEditor(AttributeEditor e) {
        if (e.getSupportedWidgetTypes().contains(AttributeWidget.WidgetType.CELL)) {
            editors.add(e);
            cancelEditing();
            ignoreCacheRecalc = true;
            tableModel.fireTableDataChanged();
            ignoreCacheRecalc = false;
        }
    }

    /**
     * Fresh renderer and editor instances replace the old ones, dropping their caches, so no cell
     * keeps a component or preparation from the removed editor. Unlike addEditor, no table event
     * is fired here.
     */
    void removeEditor(AttributeEditor e) {
        if (e.getSupportedWidgetTypes().contains(AttributeWidget.WidgetType.CELL)) {
            editors.remove(e);
            cancelEditing();
            tableAttributes.setDefaultRenderer(AttributeTableModel.Cell.class, new AttributeCellRenderer());
            tableAttributes.setDefaultEditor(AttributeTableModel.Cell.class, new AttributeCellEditor());
        }
    }

    /**
     * The footer model also learns of the data type so that it can match aggregators to columns.
     */
    void addAttributeDataType(AttributeDataType type) {
        dataTypes.add(type);
        this.footerModel.addDataType(type);
        cancelEditing();
    }

    void removeAttributeDataType(AttributeDataType type) {
        dataTypes.remove(type);
        this.footerModel.removeDataType(type);
        cancelEditing();
    }

    /**
     * Takes effect the next time a footer cell is edited, because FooterEditor reads this list
     * when it opens.
     */
    void addAttributeAggregator(AttributeAggregator aggregator) {
        this.aggregators.add(aggregator);
    }

    void removeAttributeAggregator(AttributeAggregator aggregator) {
        this.aggregators.remove(aggregator);
    }

    /**
     * Unregisters from every source the constructor and setFilter attached to. It uses
     * attributeFilter, so setFilter must have run first.
     */
    void dispose() {
        model.removeModelingModelListener(changeListener);
        selectionModel.removeSelectionListener(selectionHelper);
        eventHandler.removeAttributeListener(tableModel);
        attributeFilter.removeFilterListener(filterListener);
        tableModel.dispose();
    }

    /**
     * For each table row that is not the model row, records true when at least one vertex of the
     * row's object is visible. For example, a symbol with vertices A and B, where only B is
     * visible, maps to true, and a symbol with no vertices maps to false. The visible vertices are
     * copied into a HashSet so that each lookup is a hash check.
     */
    private void recalculateVisibilityCache() {

        if (ignoreCacheRecalc) {
            return;
        }
        visibilityMap.clear();
        final AttributeTableModel tableModel = this.tableModel;
        Set<MTCompleteVertex> vertices = new HashSet<>(model.getVisibleVertices());

        for (int i = 0; i < tableModel.getRowCount(); ++i) {
            final MTDataObject dao = tableModel.getRow(i).getRowObject();
            if (dao instanceof MTModel) {
                continue; // not a symbol.. 
            }
            // Every row that is not the model row is treated as a symbol; the cast fails for any
            // other row object.
            visibilityMap.put((MTSymbol) dao, false);
            for (MTCompleteVertex v : tableModel.getVertices(tableModel.getRow(i))) {
                if (vertices.contains(v)) {
                    visibilityMap.put((MTSymbol) dao, true);
                    break;
                }
            }
        }

    }

    private void initComponents() {

        // Row 0 holds the four toolbar cells, with the last column growing so the combo can sit on
        // the right. Rows 1 and 2 hold the table and the footer with no gap between them, and
        // hidemode 3 lets hidden components take no space.
        setLayout(new MigLayout("hidemode 3", "[][][][grow]", "[][fill, grow]0[fill, grow]"));

        buttonAttributeChooser = new JButton(getIcon("table_options.png"));
        buttonAttributeChooser.setBorderPainted(false);

        buttonToClipboard = new JButton(getIcon("copy.png"));
        buttonToClipboard.setBorderPainted(false);

        buttonSort = new JToggleButton(getIcon("sort_az_descending.png"));
        buttonSort.setBorderPainted(false);

        comboBoxSymbolType = new JComboBox<>();

        tableAttributes = new JTable();
        scrollPane = new JScrollPane(tableAttributes);

        // Lists the selected type's natural attribute connections, each checked when it is among
        // the current connections. A callback with selected true calls removeFilter, and one with
        // false calls addFilter. The filter's listener then rebuilds the columns.
        buttonAttributeChooser.addActionListener(e -> {
            final AttributeFilterPopup popup = new AttributeFilterPopup(SwingUtilities.getWindowAncestor(this));
            final Type selectedType = getSelectedObjectType();
            final List<MTAttributeType> orderedHeaders = attributeFilter.getNaturalConnections(selectedType);
            for (MTAttributeType header : orderedHeaders) {
                popup.addEntry(toString(header), attributeFilter.getConnections(selectedType).contains(header), selected -> {
                    if (selected) {
                        attributeFilter.removeFilter(selectedType, header);
                    } else {
                        attributeFilter.addFilter(selectedType, header);
                    }
                });
            }
            // The popup height is at least 100 and at most the panel height minus 10, and no
            // taller than its content plus 30. For a 400 px panel with 500 px of content, this
            // gives min(390, 530) = 390. For a 50 px panel with 40 px of content, it gives
            // min(100, 70) = 70.
            int height = Math.max(100, this.getHeight() - 10);
            popup.setPreferredSize(new Dimension(300, Math.min(height, popup.getPreferredContentHeight() + 30)));
            // Opens the popup just below the button, starting at the button's horizontal middle.
            popup.show(this.buttonAttributeChooser, this.buttonAttributeChooser.getWidth() / 2, this.buttonAttributeChooser.getHeight());
        });

        buttonToClipboard.addActionListener(e -> putTableOnClipboard());

        // Columns are built only by resetColumns, so a change in the model's column count does not
        // add columns that the filter has hidden.
        tableAttributes.setAutoCreateColumnsFromModel(false);
        tableAttributes.setModel(tableModel);

        tableAttributes.getTableHeader().setReorderingAllowed(false);
        tableAttributes.setDefaultRenderer(AttributeTableModel.Cell.class, new AttributeCellRenderer());
        tableAttributes.setDefaultEditor(AttributeTableModel.Cell.class, new AttributeCellEditor());
        tableAttributes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Only re-sorts. At this point the sorter is not yet installed on the table;
        // initializeTypes installs it.
        toggleSort();

        tableAttributes.getSelectionModel().addListSelectionListener(selectionHelper);
        // Every table model event rebuilds the visibility cache unless ignoreCacheRecalc is set. A
        // structure change resets a TableRowSorter's comparators and sort keys, so the column-0
        // comparator is installed again in a later event task.
        tableModel.addTableModelListener(e -> {
            recalculateVisibilityCache();
            if (e.getColumn() == TableModelEvent.ALL_COLUMNS
                    && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                SwingUtilities.invokeLater(() -> initializeRowSorter());
            }
            // When a single cell is updated (model row and column both 0 or above), the cached
            // presenter component and prepared edit for that cell are dropped, so both are rebuilt
            // from the new value.
            if (e.getType() == TableModelEvent.UPDATE) {
                int row = e.getFirstRow();
                int col = e.getColumn();
                if (col >= 0 && row >= 0) {
                    ((AttributeCellRenderer) tableAttributes.getDefaultRenderer(AttributeTableModel.Cell.class)).valueChanged(row, col);
                    ((AttributeCellEditor) tableAttributes.getDefaultEditor(AttributeTableModel.Cell.class)).valueChanged(row, col);
                }
            }
        });

        // The table accepts edits only while the model's edit state allows them. modelLoaded
        // updates this again.
        tableAttributes.setEnabled(model.getEditState().isEditable());

        footer = new JTable(footerModel);
        footer.setDefaultEditor(AttributeAggregator.class, new FooterEditor());
        footer.setDefaultRenderer(AttributeAggregator.class, new FooterRenderer());
        footer.setAutoCreateColumnsFromModel(false);
        footer.setShowHorizontalLines(false);

        // The footer's column model wraps the table's, so footer columns follow the table's
        // columns as they are rebuilt. Footer cells of type AttributeAggregator use the footer
        // editor and renderer.
        footer.setColumnModel(new AttributeFooterColumnModel(tableAttributes.getColumnModel()));
        footer.setRowSelectionAllowed(false);
        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.add(footer, BorderLayout.CENTER);

        // Copies the scroll pane's border so that the footer looks joined to the table above it.
        footerPanel.setBorder(scrollPane.getBorder());
        initializeTypes();

        // A symbol type is shown with the icon of its first variant at 24x24, so each symbol type
        // needs at least one variant. A model type is shown with its own icon, and any other value
        // is shown as an empty label.
        comboBoxSymbolType.setRenderer(new UIComboBoxRenderer() {

            private final Dimension dimension = new Dimension(24, 24);

            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                String text = "";
                Icon icon = null;
                if (value instanceof SymbolType) {
                    final SymbolType t = (SymbolType) value;
                    SymbolVariant v = t.getVariants().get(0);
                    icon = icons.createDrawableIcon(v, dimension);
                    text = ((SymbolType) value).getName();

                } else if (value instanceof ModelType) {
                    icon = icons.createDrawableIcon((ModelType) value, dimension);
                    text = ((ModelType) value).getName();
                }

                label.setText(text);
                label.setIcon(icon);
            }
        });

        // Each type choice installs a new row filter. It keeps only rows of the chosen type; all
        // model-type rows are kept, and symbol rows are kept when the visibility cache says they
        // are visible. The columns are then rebuilt for that type and the table selection is
        // re-synced.
        comboBoxSymbolType.addActionListener(e -> {
            rowSorter.setRowFilter(new RowFilter<AttributeTableModel, Integer>() {

                @Override
                public boolean include(RowFilter.Entry<? extends AttributeTableModel, ? extends Integer> entry) {
                    AttributeTableModel tableModel = entry.getModel();
                    if (!tableModel.getType(entry.getIdentifier()).equals(getSelectedObjectType())) {
                        return false;
                    }
                    if (getSelectedObjectType() instanceof ModelType) {
                        return true; // we always show all rows in a model. 
                    }

                    final AttributeTableModel.Row r = tableModel.getRow(entry.getIdentifier());
                    Boolean visible = visibilityMap.get(r.getRowObject());
                    // On a cache miss, visibility is computed from the row's vertices. It is
                    // stored only if the symbol belongs to one of the model's vertices, so rows
                    // for other symbols are recomputed on every filter pass.
                    if (visible == null) {
                        // the model used to not have the symbol at all..
                        // might have it now 
                        boolean isInModel = model.getVertices()
                                .stream()
                                .map(MTCompleteVertex::getSymbol)
                                .anyMatch(s -> s.equals(r.getRowObject()));
                        // might be in the model
                        boolean isVisibleInModel = false;
                        for (MTCompleteVertex v : tableModel.getVertices(tableModel.getRow(entry.getIdentifier()))) {
                            if (model.getVisibleVertices().contains(v)) {
                                isVisibleInModel = true;
                                break;
                            }
                        }

                        if (isInModel) {
                            visibilityMap.put((MTSymbol) r.getRowObject(), isVisibleInModel);
                        }
                        return isVisibleInModel;
                    } else {
                        return visible;
                    }

                }
            });
            resetColumns();
            selectionHelper.setToModelSelection();

        });

        // initializeTypes always adds the model type, so index 0 exists. Selecting it fires the
        // action listener above, which installs the first row filter and builds the columns.
        comboBoxSymbolType.setSelectedIndex(0);

        buttonSort.addActionListener((e) -> {
            toggleSort();
        });

        // The three buttons get a fixed 32 by 32 size, and the table and footer each span all four
        // columns.
        add(buttonAttributeChooser, "cell 0 0, left, w 32!, h 32!");

        add(buttonSort, "cell 1 0, w 32!, h 32!");
        add(buttonToClipboard, "cell 2 0, w 32!, h 32!");
        add(comboBoxSymbolType, "cell 3 0, right");
        add(scrollPane, "cell 0 1, span 4, growx");
        add(footerPanel, "cell 0 2, span 4, growx");
    }

    /**
     * Installs the column-0 comparator and sorts ascending. With the sort button pressed, rows
     * compare by their title strings. Otherwise they compare by how close their nearest vertex is
     * to the origin. The button is read on each comparison, so re-sorting after a toggle switches
     * the mode.
     */
    private void initializeRowSorter() {
        rowSorter.setComparator(0, new Comparator<AttributeTableModel.Cell>() {
            @Override
            public int compare(AttributeTableModel.Cell c1, AttributeTableModel.Cell c2) {
                if (buttonSort.isSelected()) {
                    // Column-0 values must be Strings for the alphabetical mode, or the cast
                    // fails.
                    String val1 = (String) c1.getValue();
                    String val2 = (String) c2.getValue();
                    return val1.compareTo(val2);
                }
                List<MTCompleteVertex> vertices1 = tableModel.getVertices(c1.getRow());
                List<MTCompleteVertex> vertices2 = tableModel.getVertices(c2.getRow());

                // A row without vertices, such as the model row, compares equal to every other
                // row, so its position is not set by distance.
                if (vertices1.isEmpty() || vertices2.isEmpty()) {
                    return 0;
                }

                Double closestDist1 = getClosestToOrigo(vertices1);
                Double closestDist2 = getClosestToOrigo(vertices2);

                return closestDist1.compareTo(closestDist2);
            }

            // Uses the top-left corner of each vertex's bounds. A row with vertices at (3,4) and
            // (6,8) has a distance of 5 and sorts before a row whose nearest vertex is 10 away.
            private Double getClosestToOrigo(List<MTCompleteVertex> vertices) {
                double minDistance = Double.MAX_VALUE;
                for (int i = 0; i < vertices.size(); ++i) {
                    double distance = vertices.get(i).getBounds().getLocation().distance(0, 0);
                    if (distance < minDistance) {
                        minDistance = distance;
                    }
                }
                return minDistance;
            }
        });
        rowSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        rowSorter.sort();
    }

    /**
     * Collects the model type plus the type of every vertex and rebuilds the combo only when that
     * set differs from the combo's current entries. The previous choice is kept when it is still
     * present. Columns are then rebuilt and the row sorter is installed on the table.
     */
    private void initializeTypes() {
        Set<Type> typesUsedInModel = new HashSet<>();
        typesUsedInModel.add(model.getModelType());
        for (MTCompleteVertex vertex : model.getVertices()) {
            typesUsedInModel.add(vertex.getType());
        }

        Set<Type> typesInCombo = new HashSet<>();

        for (int i = 0; i < comboBoxSymbolType.getItemCount(); ++i) {
            typesInCombo.add(comboBoxSymbolType.getItemAt(i));
        }

        if (typesInCombo.equals(typesUsedInModel)) {
            return;
        }
        final Type selected = (Type) comboBoxSymbolType.getSelectedItem();
        List<Type> comboBoxEntries = new ArrayList<>(typesUsedInModel);
        Collections.sort(comboBoxEntries, (Type o1, Type o2) -> {
            if (o1 == null || o2 == null) {
                // A null type sorts before any named type. Two nulls compare equal, and other
                // types are ordered by name.
                return o1 == o2 ? 0 : o1 == null ? -1 : 1;
            }
            return o1.getName().compareTo(o2.getName());
        });

        this.comboBoxSymbolType.setModel(new DefaultComboBoxModel<Type>(comboBoxEntries.toArray(new Type[0])));
        if (selected != null && typesUsedInModel.contains(selected)) {
            comboBoxSymbolType.setSelectedItem(selected);
        }
        resetColumns();
        tableAttributes.setRowSorter(rowSorter);

    }

    /**
     * Matches the data type whose ID equals the attribute type's data-type string. Returns null
     * for a null attribute type or when nothing matches, which makes the cell non-editable and
     * presenter-less.
     */
    private AttributeDataType getDataTypeFor(MTAttributeType attributeType) {
        if (attributeType == null) {
            return null;
        }
        for (AttributeDataType dataType : dataTypes) {
            if (dataType.getID().equals(attributeType.getDataType())) {
                return dataType;
            }
        }
        return null;
    }

    /**
     * Returns the first registered presenter that supports the data type, or null for a null data
     * type or when none fits.
     */
    private AttributePresenter getPresenterFor(AttributeDataType dataType) {
        if (dataType == null) {
            return null;
        }
        for (AttributePresenter presenter : presenters) {
            if (presenter.isSupported(dataType)) {
                return presenter;
            }
        }
        return null;
    }

    /**
     * Always returns an editor. When no registered editor supports the data type, the
     * property-dialog editor is returned, and it also receives null data types.
     */
    private AttributeEditor getEditorFor(AttributeDataType dataType) {
        for (AttributeEditor editor : editors) {
            if (editor.isSupported(dataType)) {
                return editor;
            }
        }
        return this.propertyDialogAttributeEditor;
    }

    private Type getSelectedObjectType() {
        return (Type) comboBoxSymbolType.getSelectedItem();
    }

    /**
     * Builds the icon from an icon: URL. If the URL cannot be created, for example when no handler
     * serves that scheme, the error is logged and the button gets no icon.
     */
    private Icon getIcon(String iconPath) {
        try {
            return new HiDpiIcon(new URL("icon:t24/" + iconPath));
        } catch (MalformedURLException ex) {
            Logger.getLogger(AttributeView.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Re-sorting is enough because the comparator checks the sort button on every comparison.
     */
    private void toggleSort() {
        rowSorter.sort();
    }

    /**
     * Removes all columns from the front, one at a time. It then adds the title column for model
     * column 0, followed by a column for each model column whose header equals one of the selected
     * type's connected attribute types. The visible order follows the filter's connection order,
     * not the model's column order.
     */
    private void resetColumns() {
        final TableColumnModel tcm = tableAttributes.getColumnModel();
        final int columnCount = tcm.getColumnCount();
        for (int i = 0; i < columnCount; ++i) {
            tcm.removeColumn(tcm.getColumn(0));
        }

        // Every header is drawn as a centered label whose text comes from toString.
        TableCellRenderer headerRenderer = (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) -> {
            JLabel result = new JLabel();
            result.setText(toString(value));
            result.setHorizontalAlignment(SwingConstants.CENTER);
            return result;
        };

        TableColumn titleColumn = new TableColumn(0);
        Object header = tableModel.getHeaderObject(0);
        titleColumn.setHeaderValue(header);
        titleColumn.setHeaderRenderer(headerRenderer);
        tableAttributes.addColumn(titleColumn);

        // Without a filter, only the title column is shown.
        if (attributeFilter == null) {
            return;
        }

        for (MTAttributeType attributeType : attributeFilter.getConnections(getSelectedObjectType())) {

            for (int i = 0; i < tableModel.getColumnCount(); ++i) {
                header = tableModel.getHeaderObject(i);

                if (attributeType.equals(header)) {
                    TableColumn column = new TableColumn(i);
                    column.setHeaderValue(header);
                    column.setHeaderRenderer(headerRenderer);
                    tableAttributes.addColumn(column);
                }
            }
        }

    }
    
    

    /**
     * Cancels on the current default cell editor, which is replaced whenever editors or presenters
     * are removed.
     */
    private void cancelEditing() {
        tableAttributes.getDefaultEditor(AttributeTableModel.Cell.class).cancelCellEditing();
    }

    /**
     * Strings are treated as resource-bundle keys, and ResourceBundle.getString throws when a key
     * is missing. Any other value falls back to its toString, so the value must not be null.
     */
    private String toString(Object value) {
        if (value instanceof MTAttributeType) {
            return ((MTAttributeType) value).getTitle();
        } else if (value instanceof String) {
            return langBundle.getString((String) value);
        }
        return value.toString();
    }

    /**
     * Draws each footer cell as the aggregator's name, a colon, and the aggregate of that model
     * column.
     */
    private class FooterRenderer implements TableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            column = footer.convertColumnIndexToModel(column);
            AttributeAggregator agg = footerModel.getAggregator(column);
            String aggregated = footerModel.aggregate(column);
            JLabel label = new JLabel(agg.getName() + ": " + aggregated);
            label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            return label;
        }

    }

    /**
     * Offers the aggregators that support the column's data type, plus the default aggregator.
     * Choosing one stores it in the footer model and ends the edit.
     */
    private class FooterEditor extends AbstractCellEditor implements TableCellEditor {

        private final JComboBox combo;
        /**
         * Model column of the footer cell last opened; it is set when the editor component is
         * requested and read by the combo's action listener.
         */
        private int column;

        public FooterEditor() {
            this.combo = new JComboBox<>();
            combo.setRenderer(new UIComboBoxRenderer() {
                @Override
                public void updateRendererComponent(JLabel label, Object value) {
                    if (value instanceof AttributeAggregator) {
                        AttributeAggregator agg = (AttributeAggregator) value;
                        label.setText(agg.getName());
                    }
                }
            });
            combo.addActionListener(e -> {
                AttributeAggregator selected = (AttributeAggregator) combo.getSelectedItem();
                footerModel.setAttributeAggregator(column, selected);
                fireEditingStopped();
            });
        }

        @Override
        public Object getCellEditorValue() {
            return combo.getSelectedItem();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            List<AttributeAggregator> supported = new ArrayList<>();
            column = footer.convertColumnIndexToModel(column);
            // A column whose data type is unknown gets no matching aggregator, so the default
            // aggregator is its only choice.
            for (AttributeAggregator agg : aggregators) {
                MTAttributeType attributeType = AttributeView.this.footerModel.getAttributeType(column);
                AttributeDataType dataType = AttributeView.this.getDataTypeFor(attributeType);
                if (dataType != null && agg.isSupported(dataType)) {
                    supported.add(agg);
                }
            }
            // The default aggregator is added last unless it already matched, so it is always
            // available.
            if (!supported.contains(AttributeView.this.footerModel.getDefaultAggregator())) {
                supported.add(footerModel.getDefaultAggregator());
            }

            this.column = column;
            Object[] items = supported.toArray();
            combo.setModel(new DefaultComboBoxModel<>(items));
            return this.combo;
        }

    }

    /**
     * Edits in two phases. When a cell with an attribute type has not been prepared, the first
     * edit request starts a background preparation and is refused. When the preparation finishes,
     * a simulated click starts the edit again, and this time the cached preparation is used to
     * build the editor widget.
     */
    private class AttributeCellEditor extends AbstractCellEditor implements TableCellEditor {

        /**
         * Maps each cell to its prepared attribute and each prepared attribute to the editor that
         * made it. Both entries are removed when the cell's value changes.
         */
        private final Map<AttributeTableModel.Cell, PreparedAttribute> preparedAttributes = new HashMap<>();
        private final Map<PreparedAttribute, AttributeEditor> preparedEditors = new HashMap<>();
        /**
         * The CellEdit most recently handed to an editor widget; getCellEditorValue returns its
         * cell.
         */
        private CellEdit editing;
        private AttributeTableModel.Cell cellToEdit;
        private final JCheckBox checkBox = new JCheckBox();

        public AttributeCellEditor() {
            checkBox.setBorderPaintedFlat(true);
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            // A check-box click writes the Boolean straight into the cell and ends the edit.
            checkBox.addActionListener(e -> {
                cellToEdit.setValue(checkBox.isSelected());
                stopCellEditing();
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object object, boolean isSelected, int row, int column) {
            if (object instanceof AttributeTableModel.Cell) {
                cellToEdit = (AttributeTableModel.Cell) object;
                if (cellToEdit.getAttributeType() != null) {
                    // With no editor, or while the preparation is still running, an empty label
                    // stands in for the editor.
                    AttributeEditor editor = getEditor(cellToEdit);
                    if (editor == null) {
                        return new JLabel();
                    }

                    PreparedAttribute attr = preparedAttributes.get(cellToEdit);
                    if (attr == null) {
                        prepare(cellToEdit, editor);
                        return new JLabel();
                    }
                    return getEditorComponent(attr, cellToEdit, editor);
                } else {
                    // A cell without an attribute type is edited as a check box, so its value must
                    // be a Boolean.
                    checkBox.setSelected((Boolean) cellToEdit.getValue());
                    return checkBox;
                }

            }
            return null;
        }

        /**
         * For the property-dialog editor, no preparation is cached: the event handler opens the
         * row object's dialog, on the description page for the rich-text data type and on the
         * attributes page otherwise. Any other editor prepares the value on a SwingWorker with the
         * refinement, data type and row object UUID.
         */
        private void prepare(
                AttributeTableModel.Cell cell,
                AttributeEditor editor) {
            if (editor == propertyDialogAttributeEditor) {
                // show property dialog only 
                eventHandler.edit(
                        cell.getRow().getRowObject(),
                        cell.getAttributeType().getDataType().equals("se.pelrabex.rich.text") ? "description" : "attributes");
                return;
            }
            // The cell's value must be a String here.
            String value = (String) cell.getValue();
            MTAttributeType type = cell.getAttributeType();
            String refinement = type.getRefinement();
            AttributeDataType dataType = getDataTypeFor(type);

            final SwingWorker<PreparedAttribute, Void> preparer
                    = new SwingWorker<PreparedAttribute, Void>() {
                        @Override
                        protected PreparedAttribute doInBackground() throws Exception {
                            return editor.prepare(value, refinement, dataType, cell.getRow().getRowObject().getUUID());
                        }

                        @Override
                        protected void done() {
                            try {
                                PreparedAttribute prepared = get();
                                preparedAttributes.put(cell, prepared);
                                preparedEditors.put(prepared, editor);
                                int editingCol = tableAttributes.getEditingColumn();
                                int editingRow = tableAttributes.getEditingRow();
                                int myCol = tableModel.getColumn(cell);
                                int myRow = tableModel.getRow(cell);
                                // The click is simulated only when nothing is being edited or the
                                // editing indices equal this cell's indices, so an edit the user
                                // started on another cell is not taken over.
                                if ((editingCol == myCol && editingRow == myRow)
                                        || editingCol == -1 || editingRow == -1) {
                                    //simulate a click on the cell so that it gets edited
                                    int viewRow = tableAttributes.convertRowIndexToView(myRow);
                                    int viewCol = tableAttributes.convertColumnIndexToView(myCol);
                                    // Ends any edit in progress on this cell before the click, so
                                    // the table starts a new edit with the prepared attribute.
                                    tableAttributes.getCellEditor(viewRow, viewCol).stopCellEditing();
                                    int x = (int) tableAttributes.getCellRect(viewRow, viewCol, true).getCenterX();
                                    int y = (int) tableAttributes.getCellRect(viewRow, viewCol, true).getCenterY();
                                    // A press followed by a release at the cell's center makes the
                                    // table ask isCellEditable again, which now finds the cached
                                    // preparation and returns true.
                                    tableAttributes.dispatchEvent(new MouseEvent(tableAttributes, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
                                    tableAttributes.dispatchEvent(new MouseEvent(tableAttributes, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
                                }
                            } catch (InterruptedException | ExecutionException ex) {
                                // A failed preparation is only logged. Nothing is cached, so the
                                // next edit attempt prepares again.
                                Logger.getLogger(AttributeView.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    };
            preparer.execute();

        }

        /**
         * The callback is bound to the cell's model row and column, so the widget can end only
         * this cell's edit.
         */
        private Component getEditorComponent(PreparedAttribute attr, AttributeTableModel.Cell cell, AttributeEditor editor) {
            int row = tableModel.getRow(cell);
            int col = tableModel.getColumn(cell);
            this.editing = new CellEdit(attr, cell);
            return editor.createSwingEditor(editing, callback(this, row, col), AttributeWidget.WidgetType.CELL);
        }

        private AttributeEditor getEditor(AttributeTableModel.Cell value) {
            MTAttributeType type = value.getAttributeType();
            AttributeDataType dataType = getDataTypeFor(type);
            return getEditorFor(dataType);
        }

        @Override
        public Object getCellEditorValue() {
            // Returns the cell object itself, whose value the widget has already updated through
            // CellEdit.setValue.
            if (editing == null) {
                return cellToEdit;
            } else {
                return editing.getCellValue();
            }
        }

        @Override
        public boolean shouldSelectCell(EventObject anEvent) {
            return super.shouldSelectCell(anEvent);
        }

        /**
         * Finds the cell from the mouse position, or from the selection for key events and
         * programmatic calls. A cell without a known data type is never editable. A cell that is
         * not yet prepared starts preparing and returns false. With the property-dialog editor
         * nothing is ever cached, so every attempt opens the dialog and returns false.
         */
        @Override
        public boolean isCellEditable(EventObject e) {
            int row = -1;
            int column = -1;
            if (e instanceof MouseEvent) {
                MouseEvent event = (MouseEvent) e;
                row = tableAttributes.rowAtPoint(event.getPoint());
                column = tableAttributes.columnAtPoint(event.getPoint());
            } else if (e instanceof KeyEvent || e == null) {
                column = tableAttributes.getSelectedColumn();
                row = tableAttributes.getSelectedRow();
            }
            if (row < 0 || column < 0) {
                return false;
            }
            column = tableAttributes.convertColumnIndexToModel(column);
            row = tableAttributes.convertRowIndexToModel(row);
            AttributeTableModel.Cell value = (AttributeTableModel.Cell) tableModel.getValueAt(row, column);
            MTAttributeType type = value.getAttributeType();
            if (getDataTypeFor(type) == null) {
                return false;
            }
            AttributeEditor editor = getEditorFor(getDataTypeFor(type));
            if (editor != null && preparedAttributes.get(value) == null) {
                prepare(value, editor);
                return false;
            }
            return editor != null;
        }

        /**
         * Drops the cell's preparation and its editor entry, so the next edit prepares again from
         * the new value.
         */
        private void valueChanged(int row, int col) {
            AttributeTableModel.Cell cell = tableModel.getRow(row).getCell(col);
            PreparedAttribute prep = preparedAttributes.remove(cell);
            preparedEditors.remove(prep);
        }
    }

    /**
     * Draws cells in four ways: a running ticker for cells still loading, plain text for cells
     * without an attribute type, a cached presenter component, or a ticker while that component is
     * prepared in the background. A cell with no matching presenter shows "no presenter" instead.
     */
    private class AttributeCellRenderer extends UITableCellRenderer {

        private final Map<AttributeTableModel.Cell, Component> preparedComponents = new HashMap<>();
        /**
         * Each cell gets one animated ticker, created on first use, so repeated paints of the same
         * cell keep one animation.
         */
        private final Map<AttributeTableModel.Cell, UIBarsLoadIcon> tickerMap = new HashMap<>();
        /**
         * Cells with a preparation running; it stops repeated paints from starting duplicate
         * workers.
         */
        private final Set<AttributeTableModel.Cell> preparing = new HashSet<>();
        /**
         * Cells for which no presenter was found. They are drawn as "no presenter" until
         * presentersChanged clears the set.
         */
        private final Set<AttributeTableModel.Cell> presenterlessCells = new HashSet<>();
        private final JCheckBox checkBox;
        private final JComboBox statusCombo;

        public AttributeCellRenderer() {
            checkBox = new JCheckBox();
            checkBox.setBorderPaintedFlat(true);
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            
            statusCombo = new JComboBox<>();
            // Holds a single localized "No_status" entry.
            statusCombo.setModel(new DefaultComboBoxModel<>(new Object[]{langBundle.getString("No_status")}));
            statusCombo.setRenderer(new UIComboBoxRenderer() {
                @Override
                public void updateRendererComponent(JLabel label, Object value) {
                    if (value instanceof String) {
                        label.setText((String) value);
                    }
                }
            });
        }

        /**
         * Forgets every prepared component and presenter-less mark, so each cell is prepared again
         * on its next paint. Running preparations and tickers are kept.
         */
        public void presentersChanged() {
            this.presenterlessCells.clear();
            this.preparedComponents.clear();
        }

        private UIBarsLoadIcon getTicker(AttributeTableModel.Cell cell) {
            UIBarsLoadIcon result = tickerMap.get(cell);
            if (result == null) {
                result = new UIBarsLoadIcon(new Dimension(16, 16), 3);
                tickerMap.put(cell, result);
            }
            return result;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {
            if (object instanceof AttributeTableModel.Cell) {
                AttributeTableModel.Cell cell = (AttributeTableModel.Cell) object;
                
                String valueType = cell.getValueType();                
                Object value = cell.getValue();
                
                MTAttributeType type = cell.getAttributeType();
                final UIBarsLoadIcon ticker = getTicker(cell);
                
                // Cells still loading show only the running ticker, even before their attribute
                // type is checked.
                if (valueType.equals("loading")) {                    
                    JLabel label = (JLabel) super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
                    label.setText("");
                    if (!ticker.isRunning()) {
                        ticker.start();
                    }
                    label.setIcon(new UIAnimatedIcon(ticker));
                    return label;
                }
                // A cell without an attribute type has its value drawn as plain text, which must
                // be a String, and its ticker is stopped.
                if (type == null) {
                    ticker.stop();
                    JLabel label = (JLabel) super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
                    label.setText((String) value);
                    return label;

                }

                final Component preparedComponent = preparedComponents.get(cell);
                if (preparedComponent == null) {
                    JLabel label = (JLabel) super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
                    if (presenterlessCells.contains(cell)) {
                        ticker.stop();
                        label.setText("no presenter");
                        label.setIcon(null);
                    } else {
                        if (!ticker.isRunning()) {
                            ticker.start();
                        }
                        
                        // The paint starts the preparation. If no presenter exists, prepare marks
                        // the cell, and a later paint shows "no presenter" instead of the ticker.
                        prepare(cell);
                        label.setText("");
                        label.setIcon(new UIAnimatedIcon(ticker));
                    }
                    return label;
                }
                return preparedComponent;

            } else {
                return super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
            }
        }

        /**
         * Skips cells already being prepared. Cells without a presenter are marked, and otherwise
         * the presenter prepares the String value in the background. On completion, the cell
         * leaves the preparing set, its ticker stops, and the created component is cached and
         * repainted.
         */
        private void prepare(AttributeTableModel.Cell cell) {
            if (preparing.contains(cell)) {
                // we're already preparing this... 
                return;
            }
            String value = (String) cell.getValue();
            MTAttributeType type = cell.getAttributeType();
            String refinement = type.getRefinement();
            AttributeDataType dataType = getDataTypeFor(type);
            final AttributePresenter presenter = getPresenter(cell);
            if (presenter == null) {
                presenterlessCells.add(cell);
                return;
            } else {
                presenterlessCells.remove(cell);
            }
            preparing.add(cell);
            final SwingWorker<PreparedAttribute, Void> preparer = new SwingWorker<PreparedAttribute, Void>() {

                @Override
                protected PreparedAttribute doInBackground() throws Exception {
                    return presenter.prepare(value, refinement, dataType, cell.getRow().getRowObject().getUUID());
                }

                @Override
                protected void done() {
                    try {
                        // The cell is removed from the preparing set before the result is read, so
                        // a failed preparation can be retried by a later paint.
                        preparing.remove(cell);
                        UIBarsLoadIcon ticker = tickerMap.get(cell);
                        if (ticker != null) {
                            ticker.stop();
                        }
                        PreparedAttribute result = get();
                        Component c = presenter.createSwingPresenter(result, AttributeWidget.WidgetType.CELL);

                        preparedComponents.put(cell, c);

                        // The cell is converted from model to view coordinates, so only its own
                        // rectangle is repainted.
                        int row = tableModel.getRow(cell);
                        int column = tableModel.getColumn(cell);
                        row = tableAttributes.convertRowIndexToView(row);
                        column = tableAttributes.convertColumnIndexToView(column);
                        Rectangle rect = tableAttributes.getCellRect(row, column, true);
                        tableAttributes.repaint(rect);
                    } catch (Exception ex) {
                        // A failure in preparing or creating the component is rethrown as a
                        // RuntimeException inside done.
                        throw new RuntimeException(ex);
                    }
                }

            };
            preparer.execute();
        }

        private AttributePresenter getPresenter(AttributeTableModel.Cell value) {
            MTAttributeType type = value.getAttributeType();
            AttributeDataType dataType = getDataTypeFor(type);
            return getPresenterFor(dataType);
        }

        /**
         * Drops the cached component, so the next paint prepares the cell from its new value.
         */
        private void valueChanged(int row, int col) {
            AttributeTableModel.Cell cell = tableModel.getRow(row).getCell(col);
            preparedComponents.remove(cell);
        }

    }

    /**
     * Given to an editor widget. It exposes the prepared attribute and writes the edited String
     * straight into the table cell.
     */
    private class CellEdit implements Edit {

        private final PreparedAttribute prepared;
        private final AttributeTableModel.Cell cell;

        public CellEdit(PreparedAttribute preparedAttribute, AttributeTableModel.Cell cell) {
            this.prepared = preparedAttribute;
            this.cell = cell;
        }

        @Override
        public PreparedAttribute getPreparedAttribute() {
            return this.prepared;
        }

        @Override
        public void setValue(String value) {
            this.cell.setValue(value);
        }

        public AttributeTableModel.Cell getCellValue() {
            return this.cell;
        }

    }

    /**
     * The returned callback ends or cancels the edit only while the table is editing the same
     * model cell the widget was created for. Calls from older widgets are ignored. started does
     * nothing.
     */
    private EditCallback callback(TableCellEditor tce, int row, int column) {
        return new EditCallback() {
            @Override
            public void started() {
            }

            @Override
            public void stopped() {
                // only editable in table model ! 
                int editRow = getRow();
                int editCol = getCol();

                if (editRow != -1 && editCol != -1 && tableAttributes.isEditing()) {
                    if (editCol == column && editRow == row) {
                        tce.stopCellEditing();
                    }
                }
            }

            @Override
            public void cancelled() {
                // only editable in table model ! 
                int editRow = getRow();
                int editCol = getCol();

                if (editRow != -1 && editCol != -1 && tableAttributes.isEditing()) {
                    if (editCol == column && editRow == row) {
                        tce.cancelCellEditing();
                    }
                }
            }

            // Converts the table's editing row from view to model coordinates, or returns -1 when
            // nothing is being edited.
            private int getRow() {
                int editingViewRow = tableAttributes.getEditingRow();
                if (editingViewRow == -1) {
                    return -1;
                }
                return tableAttributes.convertRowIndexToModel(editingViewRow);
            }

            private int getCol() {
                int editingViewCol = tableAttributes.getEditingColumn();
                if (editingViewCol == -1) {
                    return -1;
                }
                return tableAttributes.convertColumnIndexToModel(editingViewCol);
            }
        };
    }
    /**
     * Maps model events to refreshes, running each one on the event dispatch thread.
     */
    private ModelingModelListener changeListener = new ModelingModelAdapter() {
        @Override
        public void modelChanged(final ModelingModelEvent evt) {
            edt(() -> {
                // update with what has happened.. 
                if (evt.getID() == ModelingModelEvent.SYMBOL_TYPES_CHANGED) {
                    final Object oldSelection = comboBoxSymbolType.getSelectedItem();
                    initializeTypes();
                    recalculateVisibilityCache();
                    // setSelectedItem fires the combo's action listener, which reinstalls the row
                    // filter and columns for the restored type.
                    comboBoxSymbolType.setSelectedItem(oldSelection);
                } else if (evt.getID() == ModelingModelEvent.LAYER_VISIBILITY_CHANGED) {
                    recalculateVisibilityCache();
                    // sort re-runs the row filter, which reads the visibility cache rebuilt just
                    // before.
                    rowSorter.sort();
                } else if (evt.getID() == ModelingModelEvent.VERTICES_CHANGED_LAYER
                        || evt.getID() == ModelingModelEvent.LAYER_TYPE_ADDED
                        || evt.getID() == ModelingModelEvent.LAYER_TYPE_REMOVED
                        || evt.getID() == ModelingModelEvent.MODEL_LOADED) {
                    recalculateVisibilityCache();
                    rowSorter.sort();
                } else if (evt.getID() == ModelingModelEvent.MODEL_LAYOUT_CHANGED) {
                    // Layout changes are handled only once the adjustment finishes, so a drag does
                    // not re-sort on every step.
                    if (!evt.isValueAdjusting()) {
                        recalculateVisibilityCache();
                        rowSorter.sort();
                    }
                } else if (evt.getID() == ModelingModelEvent.MODEL_CHANGED
                        || evt.getID() == ModelingModelEvent.SUB_MODEL_ADDED) {
                    // Only refreshes the types and the cache; the current sort is not re-run here.
                    initializeTypes();
                    recalculateVisibilityCache();
                }
            });
        }

        @Override
        public void languageChanged(ModelingModelEvent evt) {
            edt(() -> {
                ((AttributeCellRenderer) tableAttributes.getDefaultRenderer(AttributeTableModel.Cell.class)).presentersChanged();
            });
        }

        @Override
        public void modelLoaded(final ModelingModelEvent evt) {
            edt(() -> {
                tableAttributes.setEnabled(model.getEditState().isEditable());
            });
        }

        // Runs directly when already on the event dispatch thread and queues the task otherwise.
        private void edt(Runnable r) {
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        }
    };
    
    /**
     * Fallback returned by getEditorFor when no registered editor fits.
     * AttributeCellEditor.prepare recognizes it by identity and opens the property dialog instead.
     * It supports no widget types, so addEditor would never register it.
     */
    private AttributeEditor propertyDialogAttributeEditor = new AttributeEditor() {

        @Override
        public javax.swing.JComponent createSwingEditor(
                Edit edit, EditCallback callback, AttributeWidget.WidgetType type) {
            return null;
        }

        @Override
        public PreparedAttribute prepare(
                String value,
                String refinement,
                AttributeDataType dataType,
                String valueHolderUUID) {
            return null;
        }

        @Override
        public boolean isSupported(AttributeDataType type) {
            return false;
        }

        @Override
        public String getName() {
            return "internal editor showing the property dialog";
        }

        @Override
        public String getID() {
            return "se.pelrabex.internal.propdialog.attreditor";
        }

        @Override
        public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
            return new HashSet<>();
        }
    };

}
