/*
 * Serves as a one-row table model for the footer under an attribute table: each cell holds the
 * aggregator for its column, and aggregate(column) returns the aggregated text for the rows the
 * RowSorter currently shows. Results are cached per column, and updateAggregation marks stale
 * columns when main-model data changes, the sorter changes, or an aggregator is set. A stale or
 * missing result starts a SwingWorker that prepares and aggregates the visible values off the
 * event dispatch thread. When the worker finishes, it stores the result, clears the mark and fires
 * a cell update so the next aggregate call gets the cached text.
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

import javax.swing.RowSorter;
import javax.swing.SwingWorker;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;

/**
 * Model for attribute table footer, which represents aggregate row
 */
public class AttributeFooterTableModel extends AbstractTableModel {
    private final AttributeTableModel attributeModel;
    /**
     * Keyed by attribute type rather than column, so columns sharing a type share one aggregator.
     */
    private final Map<MTAttributeType, AttributeAggregator> aggregators;
    /**
     * Last finished aggregation result per column index.
     */
    private final Map<Integer, PreparedAttribute> aggregations;
    /**
     * Data types by ID, looked up through each attribute type's data-type ID when values are
     * prepared.
     */
    private final Map<String, AttributeDataType> dataTypes;
    private final RowSorter filter;
    private final DefaultAggregator defaultAggregator;
    /**
     * Column index to "needs re-aggregation"; aggregate treats a missing entry the same as true.
     */
    private final Map<Integer, Boolean> updateAggregation;
    
    public AttributeFooterTableModel(AttributeTableModel attributeModel,
            RowSorter filter) {
        this.attributeModel = attributeModel;
        aggregators = new HashMap<>();
        aggregations = new HashMap<>();
        dataTypes = new HashMap<>();
        updateAggregation = new HashMap<>();
        defaultAggregator = new DefaultAggregator();
        this.filter = filter;
        
        for (MTAttributeType type : attributeModel.getAttributeTypes()) {
            aggregators.put(type, defaultAggregator);
        }
        aggregators.put(null, defaultAggregator); //default aggregator
        
        this.attributeModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // A HEADER_ROW first row signals a structure change; the columns may differ, so
                // every aggregator is reset and every column marked stale.
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    //rebuild model from scratch
                    initAggregators();
                    fireTableStructureChanged();
                } else if (e.getType() == TableModelEvent.UPDATE) {
                    //if data has changed, mark the column for re-aggregation
                    if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
                        // With every mark cleared, aggregate finds no entry for any column and
                        // recomputes each.
                        updateAggregation.clear();
                    } else {
                        updateAggregation.put(e.getColumn(), true);
                    }
                    fireTableDataChanged();
                }
            }
        });
        
        filter.addRowSorterListener(new RowSorterListener() {
            @Override
            public void sorterChanged(RowSorterEvent e) {
                //if the view changed, discard all aggregations
                //even if aggregation of current columns done correctly, it is
                //possible that row to view mapping has changed, thus shifting
                //column value to wrong position
                updateAggregation.clear();
                // A new filter or sort order can change which rows are visible, so all cached
                // results are discarded.
                fireTableDataChanged();
            }
        });
        
        initAggregators();
        
    }

    private void initAggregators() {
        aggregators.clear();
        
        // Each column's aggregator is set through setValueAt, which reads row 0 of the main model,
        // so this needs at least one row there.
        for (int column = 0; column < getColumnCount(); column++) {
            setAttributeAggregator(column, defaultAggregator);
            updateAggregation.put(column, true);
        }
    }
    
    @Override
    public int getRowCount() {
        // The footer always shows exactly one aggregate row.
        return 1;
    }

    @Override
    public int getColumnCount() {
        return attributeModel.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return "";
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return AttributeAggregator.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Editable so the footer's cell editor can store a new AttributeAggregator through
        // setValueAt.
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column's attribute type comes from row 0 of the main model, so all rows are taken to
        // share one type per column.
        MTAttributeType t = attributeModel.getRow(0).getCell(columnIndex).getAttributeType();
        return aggregators.get(t);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Other values are ignored; setting marks the column stale but fires no event, so the new
        // result appears on the next aggregate call.
        if (aValue instanceof AttributeAggregator) {
            MTAttributeType t = attributeModel.getRow(0).getCell(columnIndex).getAttributeType();
            aggregators.put(t, (AttributeAggregator) aValue);
            updateAggregation.put(columnIndex, true);
        }
    }
    
    void addDataType(AttributeDataType dataType) {
        dataTypes.put(dataType.getID(), dataType);
    }
    
    void removeDataType(AttributeDataType dataType) {
        dataTypes.remove(dataType.getID());
    }
    
    void setAttributeAggregator(int columnIndex, AttributeAggregator aggregator) {
        setValueAt(aggregator, 0, columnIndex);
    }
    
    AttributeAggregator getAggregator(int columnIndex) {
        return (AttributeAggregator) getValueAt(0, columnIndex);
    }
    
    MTAttributeType getAttributeType(int columnIndex) {
        return attributeModel.getRow(0).getCell(columnIndex).getAttributeType();
    }
    
    AttributeAggregator getDefaultAggregator() {
        return defaultAggregator;
    }
    
    /**
     * Returns the cached text only when a result exists and its mark is explicitly false;
     * otherwise it starts a background run and returns "..." meanwhile.
     */
    String aggregate(int column) {
        //if something has been aggregated, return it, unless it is marked for update
        PreparedAttribute prepared = aggregations.get(column);
        if (prepared != null && updateAggregation.get(column) != null
                && !updateAggregation.get(column)) {
            return prepared.getValue();
        }
        //otherwise restart aggregation and return "loading" value
        AttributeAggregator agg = getAggregator(column);
        prepareAndAggregate(column, agg);
        return "...";
    }
    
    private void prepareAndAggregate(final int column, final AttributeAggregator agg) {
        //collect all information needed for preparing and aggregating here,
        //so that the work itself can run off the event dispatch thread
        final List<AttributeInfo> attributes = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < attributeModel.getRowCount(); i++) {
            // A model row with no view index is hidden by the sorter, so only visible rows count;
            // with 10 rows and 3 filtered out, 7 values are prepared.
            boolean isFiltered = filter.convertRowIndexToView(i) == -1;
            if (isFiltered) {
                continue;
            }
            AttributeTableModel.Cell cell = attributeModel.getRow(i).getCell(column);
            MTAttribute attribute = cell.getAttribute();
            MTAttributeType attributeType = cell.getAttributeType();

            // Cells without an attribute contribute the literal "title"; cells without a type get
            // an empty refinement and a null data type.
            String value = "title";
            if (attribute != null) {
                value = attribute.getData();
            }
            String ref = "";
            AttributeDataType dataType = null;
            if (attributeType != null) {
                ref = attributeType.getRefinement();
                dataType = dataTypes.get(attributeType.getDataType());
            }
            attributes.add(new AttributeInfo(value, ref, dataType));
        }
        //do aggregation ...
        
        SwingWorker<PreparedAttribute, Void> worker = new SwingWorker<PreparedAttribute, Void>() {
            @Override
            protected PreparedAttribute doInBackground() throws Exception {
                List<PreparedAttribute> prepared = new ArrayList<>();
                for (AttributeInfo info : attributes) {
                    prepared.add(agg.prepare(info.value, info.refinement, info.dataType));
                }
                return agg.aggregate(prepared);
            }
            
            @Override
            protected void done() {
                try {
                    // done runs on the event dispatch thread; get rethrows a failure in
                    // doInBackground as ExecutionException, which is logged and leaves the column
                    // stale, so the next aggregate call tries again.
                    PreparedAttribute result = get();
                    // Clearing the mark before firing the update lets the repaint that follows
                    // read the cached result instead of starting another run.
                    updateAggregation.put(column, false);
                    aggregations.put(column, result);
                    fireTableCellUpdated(0, column);
                } catch (InterruptedException ex) {
                    Logger.getLogger(AttributeFooterTableModel.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(AttributeFooterTableModel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
        };
        worker.execute();
    
    }
    
    private static class AttributeInfo {
        final String value;
        final String refinement;
        final AttributeDataType dataType;
        
        public AttributeInfo(String value, String refinement, AttributeDataType dataType) {
            this.value = value;
            this.refinement = refinement;
            this.dataType = dataType;
        }
        
    }
    
    /**
     * Fallback aggregator: supports every data type, prepares each value as an empty placeholder
     * that keeps only its data type, and aggregates by counting; 7 visible rows render as "7".
     */
    private static class DefaultAggregator implements AttributeAggregator {

        @Override
        public boolean isSupported(AttributeDataType type) {
            return true;
        }

        @Override
        public String getName() {
            // The name is looked up in the LangBundle resource bundle for the default locale.
            return ResourceBundle.getBundle("LangBundle").getString("attributes.default.aggregator.name");
        }

        public String getID() {
            return "default.aggregator";
        }

        @Override
        public PreparedAttribute aggregate(List<PreparedAttribute> scalars) {
            return new PreparedAttribute() {
                @Override
                public String getValue() {
                    return "" + scalars.size();
                }

                public String getRefinement() {
                    return "";
                }

                @Override
                public AttributeDataType getDataType() {
                    // Reports the data type of the first prepared value.
                    return scalars.get(0).getDataType();
                }
            };
        }

        @Override
        public PreparedAttribute prepare(String value, String refinement, 
                final AttributeDataType dataType) {
            return new PreparedAttribute() {
                @Override
                public String getValue() {
                    return "";
                }

                public String getRefinement() {
                    return "";
                }

                @Override
                public AttributeDataType getDataType() {
                    return dataType;
                }
            };
        }
    }
    
}
