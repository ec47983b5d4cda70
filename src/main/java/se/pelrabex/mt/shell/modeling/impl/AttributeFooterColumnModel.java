/*
 * Mirrors another TableColumnModel for a footer table by keeping one proxy column per delegate
 * column, whose header, identifier and sizes are read live from the delegate's column. A listener
 * on the delegate adds, removes and reorders proxies and re-fires the same events. Add, remove,
 * move and margin calls made on this model directly are ignored, so the footer can only follow the
 * main table. Index, margin, width and x-position lookups go straight to the delegate.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Column model for the footer UI that mirrors the columns of a delegate model
 * and ignores direct modifications
 */
class AttributeFooterColumnModel extends DefaultTableColumnModel {
    private final TableColumnModel delegate;
    /**
     * Delegate columns in the same order as `cols`; moves reorder both lists together.
     */
    private final List<TableColumn> delegateColumns;
    /**
     * The proxy columns that this model actually exposes.
     */
    private final List<TableColumn> cols;
    
    public AttributeFooterColumnModel(TableColumnModel aDelegate) {
        delegate = aDelegate;
        delegateColumns = new ArrayList<>();
        cols = new ArrayList<>();
        
        for (int i = 0; i < delegate.getColumnCount(); i++) {
            TableColumn column = delegate.getColumn(i);
            cols.add(createCopy(column));
            delegateColumns.add(column);
        }
        
        delegate.addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
                // The new column is appended to both lists, which matches the delegate's order
                // when it adds at the end, as DefaultTableColumnModel does.
                TableColumn col = delegate.getColumn(e.getToIndex());
                cols.add(createCopy(col));
                delegateColumns.add(col);
                // Re-firing the delegate's event with its indexes keeps this model's listeners
                // aligned with the main table.
                fireColumnAdded(e);
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                cols.remove(e.getFromIndex());
                fireColumnRemoved(e);
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                int to = e.getToIndex();
                int from = e.getFromIndex();
                
                // Remove then insert at `to`; for example, moving from 0 to 2 in [a,b,c] gives
                // [b,c,a], the same as the delegate.
                TableColumn col = cols.remove(from);
                cols.add(to, col);
                
                col = delegateColumns.remove(from);
                delegateColumns.add(to, col);
                
                fireColumnMoved(e);
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                // Forwarded so the footer lays out again; the proxies already return the
                // delegate's new sizes.
                fireColumnMarginChanged();
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
    }
    
    /**
     * No-op overrides keep the footer's table and header from changing the layout on their own,
     * for example by dragging a footer column.
     */
    @Override
    public void addColumn(TableColumn aColumn) {
    }
    @Override
    public void removeColumn(TableColumn column) {
    }
    @Override
    public void moveColumn(int columnIndex, int newIndex) {
    }
    @Override
    public void setColumnMargin(int newMargin) {
    }

    @Override
    public int getColumnCount() {
        return cols.size();
    }

    @Override
    public Enumeration<TableColumn> getColumns() {
        return Collections.enumeration(cols);
    }

    @Override
    public int getColumnIndex(Object columnIdentifier) {
        // Proxies report the same identifiers as the delegate's columns, so indexes agree while
        // both orders match.
        return delegate.getColumnIndex(columnIdentifier);
    }

    @Override
    public TableColumn getColumn(int columnIndex) {
        return cols.get(columnIndex);
    }

    @Override
    public int getColumnMargin() {
        return delegate.getColumnMargin();
    }

    @Override
    public int getColumnIndexAtX(int xPosition) {
        return delegate.getColumnIndexAtX(xPosition);
    }

    @Override
    public int getTotalColumnWidth() {
        return delegate.getTotalColumnWidth();
    }
    
    private TableColumn createCopy(final TableColumn column) {
        // The constructor width only seeds the fields; the overridden getters read the source
        // column on every call, so resizes in the main table show at once.
        TableColumn result = new TableColumn(column.getModelIndex(), column.getWidth()) {
            @Override
            public Object getHeaderValue() {
                return column.getHeaderValue();
            }

            @Override
            public Object getIdentifier() {
                return column.getIdentifier();
            }

            @Override
            public int getMaxWidth() {
                return column.getMaxWidth();
            }

            @Override
            public int getMinWidth() {
                return column.getMinWidth();
            }

            @Override
            public int getPreferredWidth() {
                return column.getPreferredWidth();
            }

            @Override
            public int getWidth() {
                return column.getWidth();
            }
            
        };
        return result;
    }
    
}
