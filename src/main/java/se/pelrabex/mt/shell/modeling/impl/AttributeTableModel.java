/*
 * Presents a modeling model as a Swing table: row 0 is the model's own data object and each
 * further row is one of its symbols. Every row starts with a title cell, has one cell per chosen
 * attribute type and ends with an empty untyped cell. A listener on the modeling model rebuilds
 * rows or refreshes titles when vertices change, a symbol is replaced or renamed, or the model
 * loads. The attribute listener methods push changed data into matching cells. An edit marks its
 * cell as saving, saves the row object on a SwingWorker and replaces the cell once the save
 * completes.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;

public class AttributeTableModel extends AbstractTableModel implements AttributeEventHandler.AttributeListener {

    /**
     * Rows in display order. Each Row's stored index equals its position, because initializeRows
     * numbers rows as it adds them.
     */
    private final List<Row> rows;
    /**
     * Vertex count seen at the last rebuild, compared on every model change to detect added or
     * removed vertices.
     */
    private int vertexCount;
    /**
     * Attribute types shown as columns 1 onward. This same list is used by every rebuild, and it
     * starts empty, so the first table shows only title and trailing cells.
     */
    private final List<MTAttributeType> columnHeaders;
    private final ResourceBundle resources;

    private final ModelingModel model;
    private final ModelingModelListener modelListener;

    /**
     * Create a new instance using the symbols and possible vertices for a {@link ModelingModel}.
     *
     * @param model The model to show.
     * @param resources Translation resources.
     */
    public AttributeTableModel(ModelingModel model, ResourceBundle resources) {
        this.model = model;
        this.rows = new ArrayList<>();
        this.vertexCount = model.getVertices().size();
        this.columnHeaders = new ArrayList<>();
        this.resources = resources;

        //create columns + rows
        this.initializeRows(model, columnHeaders);

        //listen to any changes
        model.addModelingModelListener(modelListener = new ModelingModelAdapter() {

            @Override
            public void languageChanged(ModelingModelEvent evt) {
                // Only the structure event is fired; cells and their titles are left as they were
                // built.
                fireTableStructureChanged();
            }

            @Override
            public void modelChanged(ModelingModelEvent evt) {
                // A changed vertex count or a replaced symbol rebuilds all rows from the event's
                // source model with the current column types. A rename only swaps the title cells,
                // and any other change id fires nothing.
                if (evt.getSource().getVertices().size() != vertexCount || evt.getID() == ModelingModelEvent.SYMBOL_REPLACED) {
                    vertexCount = evt.getSource().getVertices().size();
                    //we might need to create row, check vertices or anything like that
                    initializeRows(evt.getSource(), columnHeaders);
                    fireTableDataChanged();
                } else if (evt.getID() == ModelingModelEvent.SYMBOL_RENAMED) {
                    //simply update all titles (the title column)
                    for (Row row : rows) {
                        row.updateTitle();
                    }
                    // There is always at least one row here, because every rebuild adds the model
                    // row first.
                    fireTableRowsUpdated(0, getRowCount() - 1);
                }
            }

            @Override
            public void modelLoaded(ModelingModelEvent evt) {
                initializeRows(evt.getSource(), columnHeaders);
                fireTableDataChanged();
            }
        });
    }

    /**
     * Update the (column) attribute types on this table model.
     *
     * @param types New attribute types.
     */
    public void setAttributeTypes(List<MTAttributeType> types) {
        // The column list is refilled in place rather than replaced, so later rebuilds in
        // initializeRows see the new types. Every row then replaces all its cells with new ones.
        this.columnHeaders.clear();
        this.columnHeaders.addAll(types);
        for (Row row : rows) {
            row.createCells(columnHeaders);
        }
        fireTableStructureChanged();
    }

    /**
     * Get the listed (column) attribute types on this table model.
     *
     * @return The listed (column) attribute types.
     */
    public List<MTAttributeType> getAttributeTypes() {
        // Returns a copy, so changing the columns requires setAttributeTypes.
        return new ArrayList<>(this.columnHeaders);
    }

    /**
     * Get the object relevant for the specific column header.
     *
     * @param columnIndex Specified column index
     * @return The object relevant for the column header corresponding to the given index.
     */
    public Object getHeaderObject(int columnIndex) {
        // Reads the header from row 0, which every rebuild creates. Column 0 yields the title
        // cell's fixed label, other columns the cell's attribute type, and the trailing column
        // yields null because its cell has no type.
        if (columnIndex == 0) {
            return rows.get(0).getCell(columnIndex).getColumnTitle();
        } else {
            return rows.get(0).getCell(columnIndex).getAttributeType();
        }
    }

    /**
     * Return the column where a specific symbol is found.
     *
     * @param cell Attribute type cell.
     * @return The column index.
     */
    public int getColumn(Cell cell) {
        return cell.getIndex();
    }

    /**
     * Return the row where a specific symbol is found.
     *
     * @param cell Attribute type cell.
     * @return The row index.
     */
    public int getRow(Cell cell) {
        return cell.getRow().getIndex();
    }

    /**
     * Get the row for a class
     *
     * @param object Data object.
     * @return Row for the data object, null if not found.
     */
    public Row getRow(MTDataObject object) {
        // Compares each row object with equals in order; the first match wins.
        for (Row r : rows) {
            if (r.rowObject.equals(object)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Get row
     *
     * @param rowIndex Row index
     * @return The row.
     */
    public Row getRow(int rowIndex) {
        return rows.get(rowIndex);
    }

    /**
     * Get vertices for class
     *
     * @param row Row.
     * @return Vertices (can be empty list but not null).
     */
    public List<MTCompleteVertex> getVertices(Row row) {
        return row.getVertices();
    }

    public Type getType(int row) {
        return rows.get(row).getType();
    }

    public void dispose() {
        model.removeModelingModelListener(modelListener);
    }

    //Methods that determine whatever a cell should contain (and how it should behave)
    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        if (rows.isEmpty()) {
            return 0;
        } else {
            // All rows are built from the same type list, so the first row's cell count holds for
            // every row: the number of types plus two.
            return rows.get(0).getCellCount();
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Returns the Cell itself rather than its value, so callers such as AttributePrinter also
        // see its type and saving state.
        return rows.get(rowIndex).getCell(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Cell.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        String type = rows.get(rowIndex).getCell(columnIndex).getValueType();
        // Cells being saved report the loading type and stay read-only until their save completes.
        // Title cells and the trailing cell report the title type and are never editable, while
        // "error" cells have a type and remain editable.
        return !(type.equals(Cell.LOADING_TYPE) || type.equals(Cell.STRING_TYPE));
    }

    /**
     * Set a new value for a cell and save the row it belongs to.
     */
    @Override
    public void setValueAt(Object aValue, final int rowIndex, final int columnIndex) {
        // Only Cell values are handled; anything else is ignored. The target cell is marked as
        // saving and repainted first, so it shows as loading while the save runs.
        if (aValue instanceof Cell) {
            Cell edited = (Cell) aValue;
            this.rows.get(rowIndex).getCell(columnIndex).setSaving(true);
            this.fireTableCellUpdated(rowIndex, columnIndex);

            // Rebuilds the cell from the row object's current attribute for the edited type, so
            // the table shows what the row object holds after the save. The new cell is then
            // explicitly unmarked as saving.
            Runnable whenDone = new Runnable() {
                @Override
                public void run() {
                    rows.get(rowIndex).update((Cell) aValue);
                    rows.get(rowIndex).getCell(columnIndex).setSaving(false);
                    fireTableCellUpdated(rowIndex, columnIndex);
                }
            };

            // On a refused save, writes the string the edited cell was built with back into its
            // attribute and repaints that cell.
            this.rows.get(rowIndex).queueSaveRow(whenDone, () -> {
                edited.setValue(edited.value);
                fireTableCellUpdated(rowIndex, columnIndex);
            });
        }
    }

    //AttributeListener functionality
    @Override
    public void attributeChanged(MTSymbolHeader symbol, MTAttributeType type, String data) {
        // Updates every row whose object equals the header, and within it every cell with an equal
        // type. The null check skips the untyped title and trailing cells.
        for (Row row : this.rows) {
            if (row.rowObject.equals(symbol)) {
                for (Cell cell : row.cells) {
                    MTAttributeType cellType = cell.getAttributeType();
                    if (cellType != null && cellType.equals(type)) {
                        cell.setValue(data);
                        fireTableCellUpdated(row.getIndex(), cell.getIndex());
                    }
                }
            }
        }
    }

    @Override
    public void attributeChanged(MTModelHeader model, MTAttributeType type, String data) {
        // Same matching as the symbol variant, applied to rows whose object equals the model
        // header.
        for (Row row : this.rows) {
            if (row.rowObject.equals(model)) {
                for (Cell cell : row.cells) {
                    MTAttributeType cellType = cell.getAttributeType();
                    if (cellType != null && cellType.equals(type)) {
                        cell.setValue(data);
                        fireTableCellUpdated(row.getIndex(), cell.getIndex());
                    }
                }
            }
        }
    }

    /**
     * Type additions, changes and removals leave the columns as they are; columns change only
     * through setAttributeTypes.
     */
    @Override
    public void attributeTypeAdded(MTAttributeType type) {
        //ignore
    }

    @Override
    public void attributeTypeChanged(MTAttributeType type) {
        //ignore 
    }

    @Override
    public void attributeTypeRemoved(MTAttributeType type) {
        //ignore 
    }

    /**
     * Holds a single cell (containing String data).
     */
    public static class Cell {

        /**
         * Public because AttributePrinter compares value types against it to wait for pending
         * saves.
         */
        public static final String LOADING_TYPE = "loading";
        private static final String STRING_TYPE = "title";
        private static final String CATEGORY_TYPE = "category";
        private static final String STATUS_TYPE = "status";
        private final Row row;
        private final int column;
        /**
         * The string the cell was built with; getValue prefers the attribute's live data whenever
         * an attribute is present.
         */
        private final String value;
        private final MTAttributeType type;
        private final MTAttribute attribute;
        /**
         * Set while a save of this cell's row is pending; getValueType reports LOADING_TYPE while
         * it is true.
         */
        private boolean saving;

        private Cell(String value, MTAttributeType type, MTAttribute attribute, Row row, int column) {
            this.value = value;
            this.row = row;
            this.column = column;
            this.type = type;
            this.attribute = attribute;
        }

        /**
         * Builds the trailing cell: empty value, no type and no attribute.
         */
        private Cell(Row row, int column) {
            row.getRowObject();
            this.value = "";
            this.row = row;
            this.column = column;
            this.type = null;
            this.attribute = null;
        }

        public String getColumnTitle() {
            // Untyped cells, including the title cell, head their column with the fixed text
            // "Title".
            return this.type == null ? "Title" : this.type.getTitle();
        }

        public Object getValue() {
            if (this.attribute == null) {
                return this.value;
            }
            return this.attribute.getData();
        }

        /**
         * Saving takes precedence, then untyped cells report the title type, and otherwise the
         * type's UUID is returned. Cells of different attribute types therefore report different
         * value types.
         */
        public String getValueType() {
            if (this.saving) {
                return LOADING_TYPE;
            } else if (this.type == null) {
                return STRING_TYPE;
            } else {
                return this.type.getUUID();
            }
        }

        public MTAttribute getAttribute() {
            return this.attribute;
        }
        
        public MTAttributeType getAttributeType() {
            return this.type;
        }

        /**
         * Writes straight through to the attribute object. Cells built without an attribute
         * (title, trailing or "error" cells) only log a warning and keep their value.
         */
        public void setValue(String value) {
            if (this.attribute == null) {
                //XXX: WARNING - data is loading or not loaded
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "The updated attribute was null.");
            } else {
                this.attribute.setData(value);
            }
        }

        /**
         * The Boolean overload has no effect.
         */
        public void setValue(Boolean value) {
        }

        public Row getRow() {
            return this.row;
        }

        public int getIndex() {
            return this.column;
        }

        private void setSaving(boolean saving) {
            this.saving = saving;
        }
    }

    /**
     * A row for the table model
     */
    public static class Row {

        /**
         * Title cell at position 0, attribute cells at 1 to n in type order, then the trailing
         * cell.
         */
        private final List<Cell> cells;
        private final MTDataObject rowObject;
        private final List<MTCompleteVertex> verticesForDataObject;
        private final int row;
        private final ResourceBundle resources;

        private Row(MTDataObject rowObject, int row, List<MTCompleteVertex> verticesForDataObject, ResourceBundle resources) {
            this.cells = new ArrayList<>();
            this.resources = resources;

            this.rowObject = rowObject;
            this.row = row;
            // Keeps a read-only view of the list passed in; Row itself never changes it.
            this.verticesForDataObject = Collections.unmodifiableList(verticesForDataObject);
        }

        public int getCellCount() {
            return cells.size();
        }

        public MTDataObject getRowObject() {
            return this.rowObject;
        }

        public Cell getCell(int column) {
            return this.cells.get(column);
        }

        public int getIndex() {
            return this.row;
        }

        private Type getType() {
            return this.rowObject.getType();
        }

        /**
         * Get the vertices associated with this class.
         *
         * @return A list of vertices, can be empty but not null.
         */
        private List<MTCompleteVertex> getVertices() {
            return this.verticesForDataObject;
        }

        /**
         * Saves the row object on a SwingWorker background thread. A complete model is saved as
         * such, and any other row object is cast to a complete symbol. done then runs on the event
         * dispatch thread.
         */
        private void queueSaveRow(Runnable onDone, Runnable onRefused) {
            // save the row object in the background
            SwingWorker worker = new SwingWorker() {
                @Override
                protected Object doInBackground() throws Exception {
                    if (rowObject instanceof MTCompleteModel) {
                        ((MTCompleteModel) rowObject).save();
                    } else {
                        ((MTCompleteSymbol) rowObject).save();
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        // onDone runs before get(), so the cell is rebuilt and unmarked whether or
                        // not the save succeeded. get() then rethrows a failed save wrapped in
                        // ExecutionException.
                        onDone.run();
                        get();
                    } catch (Exception ex) {
                        if (ex instanceof ExecutionException && ex.getCause() instanceof MTRemoteChangeException) {
                            String errorTitle;
                            String errorMessage;

                            MTRemoteChangeException remEx = (MTRemoteChangeException) ex.getCause();
                            String dataName = remEx.getDataObjectName();
                            // A change cause of zero selects the resource keys containing ood, and
                            // any other value selects the locked keys; model and symbol variants
                            // differ only in the key. Each title is formatted with the object
                            // name. Each message gets the object name plus the user as name
                            // followed by the full name in parentheses.
                            if (remEx.getChangeCause() == 0) {
                                if (remEx.isModel()) {
                                    errorTitle = String.format(resources.getString("remote.change.exception.title.ood.model"), dataName);
                                    errorMessage = String.format(resources.getString("remote.change.exception.message.ood.model"), dataName, remEx.getUserName() + " (" + remEx.getUserFullName() + ")");
                                } else {
                                    errorTitle = String.format(resources.getString("remote.change.exception.title.ood.symbol"), dataName);
                                    errorMessage = String.format(resources.getString("remote.change.exception.message.ood.symbol"), dataName, remEx.getUserName() + " (" + remEx.getUserFullName() + ")");
                                }
                            } else {
                                if (remEx.isModel()) {
                                    errorTitle = String.format(resources.getString("remote.change.exception.title.locked.model"), dataName);
                                    errorMessage = String.format(resources.getString("remote.change.exception.message.locked.model"), dataName, remEx.getUserName() + " (" + remEx.getUserFullName() + ")");
                                } else {
                                    errorTitle = String.format(resources.getString("remote.change.exception.title.locked.symbol"), dataName);
                                    errorMessage = String.format(resources.getString("remote.change.exception.message.locked.symbol"), dataName, remEx.getUserName() + " (" + remEx.getUserFullName() + ")");
                                }
                            }
                            JOptionPane.showMessageDialog(null, errorMessage, errorTitle, JOptionPane.INFORMATION_MESSAGE);
                        } else if (ex instanceof ExecutionException && ex.getCause() instanceof MTRevisionException) {
                            // A revision failure first restores the edited value through
                            // onRefused, then shows an error dialog.
                            onRefused.run();
                            JOptionPane.showMessageDialog(null, resources.getString("PropertiesEditor.revisionLockedMessage"),
                                    resources.getString("PropertiesEditor.revisionLockedTitle"), JOptionPane.ERROR_MESSAGE);
                        } else {
                            // Any other failure is rethrown unchecked from done on the event
                            // dispatch thread.
                            throw new RuntimeException(ex);
                        }
                    }
                }
            };

            worker.execute();
        }

        private void updateTitle() {
            // Replaces only cell 0 with a new title cell built from the row object's current
            // title; the other cells are untouched.
            this.cells.remove(0);
            this.cells.add(0, new Cell(rowObject.getTitle(), null, null, this, 0));
        }

        /**
         * Looks up the attribute for the cell's type on the row object and puts a new cell bound
         * to it at the same index. The attribute must exist, because its data is read directly.
         */
        private void update(Cell cell) {
            MTAttribute attribute;
            if (this.rowObject instanceof MTCompleteSymbol) {
                attribute = ((MTCompleteSymbol) this.rowObject).getAttribute(cell.getAttributeType());
            } else {
                attribute = ((MTCompleteModel) this.rowObject).getAttribute(cell.getAttributeType());
            }
            this.cells.remove(cell.getIndex());
            this.cells.add(cell.getIndex(), new Cell(attribute.getData(), cell.getAttributeType(), attribute, cell.getRow(), cell.getIndex()));
        }

        private void createCells(List<MTAttributeType> types) {
            // Rebuilds all cells from the type list. A type not connected to this row's object, or
            // an attribute with null data, gets a cell showing "error" with no attribute. For
            // example, two types give the title at 0, type cells at 1 and 2, and the trailing cell
            // as the fourth entry.
            this.cells.clear();
            this.cells.add(new Cell(this.rowObject.getTitle(), null, null, this, 0));
            int i = 1;
            for (MTAttributeType type : types) {
                MTAttribute attribute = this.getAttribute(type);
                if (attribute == null || attribute.getData() == null) {
                    this.cells.add(new Cell("error", type, null, this, i++));
                } else {
                    this.cells.add(new Cell(attribute.getData(), type, attribute, this, i++));
                }
            }
            // The trailing cell has no type, so it reports the title value type and is never
            // editable.
            this.cells.add(new Cell(this, this.cells.size() + 1));
        }

        private boolean hasAttribute(MTAttributeType type) {
            // A symbol row has an attribute only if the type is connected to the symbol's type,
            // and the model row only if the type is connected to models.
            if (this.rowObject instanceof MTCompleteSymbol) {
                return type.getConnectedSymbolTypes().containsKey(((MTCompleteSymbol) this.rowObject).getType());
            } else {
                return type.isConnectedToModels();
            }
        }

        /**
         * Get the matching attribute for the specific type.
         *
         * @param type Attribute to find.
         * @return The attribute if found, null otherwise.
         */
        private MTAttribute getAttribute(MTAttributeType type) {
            if (!this.hasAttribute(type)) {
                return null;
            }

            if (this.rowObject instanceof MTCompleteSymbol) {
                return ((MTCompleteSymbol) this.rowObject).getAttribute(type);
            } else {
                return ((MTCompleteModel) this.rowObject).getAttribute(type);
            }
        }
    }

    /**
     * Rebuilds every row: row 0 is the model's own data with no vertices, followed by one row per
     * symbol in the order getSymbols returns them. Symbol rows are numbered from 1, so stored
     * indices match list positions.
     */
    private void initializeRows(ModelingModel model, List<MTAttributeType> types) {
        this.rows.clear();

        // get all vertices associated with each class
        Map<MTCompleteSymbol, List<MTCompleteVertex>> verticesPerSymbol = new HashMap<>();
        List<MTCompleteVertex> vertices = model.getVertices();
        // Groups all vertices by symbol in one pass, so each symbol row gets its list from a
        // single map lookup.
        for (MTCompleteVertex vertex : vertices) {
            MTCompleteSymbol symbol = vertex.getSymbol();
            List<MTCompleteVertex> tmp = verticesPerSymbol.get(symbol);
            if (tmp == null) {
                tmp = new ArrayList<>();
                verticesPerSymbol.put(symbol, tmp);
            }
            tmp.add(vertex);
        }

        Row row = new Row(model.getModelData(), 0, new ArrayList<>(), this.resources);
        row.createCells(types);
        this.rows.add(row);
        int i = 1;
        for (MTCompleteSymbol symbol : model.getModelData().getSymbols()) {
            // A symbol without vertices gets an empty list instead of null.
            row = new Row(symbol, i++, verticesPerSymbol.getOrDefault(symbol, new ArrayList<>()), this.resources);
            row.createCells(types);
            this.rows.add(row);
        }
    }
}
