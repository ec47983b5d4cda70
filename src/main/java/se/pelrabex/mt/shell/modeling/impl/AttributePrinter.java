/*
 * Turns the contents of a table model into tab-separated text through a three-stage
 * CompletableFuture chain. The first stage runs on a single background thread: it reads every cell
 * through the event dispatch thread and waits out cells that are still saving. The second stage
 * groups the collected values by attribute type, picks a presenter for each group and fills in
 * each value's display string. The third stage runs on the event dispatch thread and rebuilds the
 * rows in column order before joining them. Title strings skip the presenter and keep their raw
 * text, and any failure is also rethrown on the event dispatch thread.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeValue;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.PreparedBatchEntry;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;

/**
 * Asynchronously creates a printable string representation from an {@link AttributeTableModel}.
 * Encodes the data in tabulator separated columns.
 */
public class AttributePrinter {

    /**
     * One worker thread is shared by every print call, so the collecting and presenting stages of
     * all calls run one at a time, in submission order.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    /**
     * Queues the callable on the event dispatch thread and blocks the calling thread until it has
     * run, then returns its result. Called from the event dispatch thread itself, it would wait on
     * a task queued behind it, which is why only the background stage uses it. An interrupt
     * restores the interrupt flag before rethrowing. A failure inside the callable is unwrapped
     * from ExecutionException and rethrown as the cause of a RuntimeException.
     */
    private static <T> T onEdt(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        SwingUtilities.invokeLater(task);
        try {
            return task.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    /**
     * Quotes a value only when it contains a line break, so a multi-line value stays inside one
     * row of the output, and doubles any inner double quotes. For example, the two lines say "hi"
     * and bye come out wrapped in quotes, with each inner quote doubled. A value without a line
     * break passes through unchanged even if it holds tabs or quotes, and null becomes an empty
     * string.
     */
    private static String escape(String string) {
        if (string == null) {
            return "";
        }
        if (string.contains("\n") || string.contains("\r")) {
            if (string.contains("\"")) {
                string = string.replaceAll("\"", "\"\"");
            }
            string = "\"" + string + "\"";
        }
        return string;
    }

    /**
     * Holds a presenter together with the refinement and data type it is called with for one
     * batch. It defines no equals or hashCode, so each instance is a distinct map key, and every
     * attribute type gets its own batch even when presenter and refinement match.
     */
    private static class PresenterKey {
        public final AttributePresenter presenter;
        public final String refinement;
        public final AttributeDataType dataType;

        public PresenterKey(AttributePresenter presenter, String refinement, AttributeDataType dataType) {
            this.presenter = presenter;
            this.refinement = refinement;
            this.dataType = dataType;
        }
    }

    /**
     * Mutable record for one table cell, carried through all three stages. It holds the cell's
     * position, the value sent to the presenter, and the attribute type and data type, both null
     * for title strings. It also holds the display string that the second stage fills in.
     */
    private static class UnpreparedData {

        public AttributeValue value;
        public int row;
        public int col;
        public MTAttributeType type;
        public AttributeDataType dataType;
        public String presentableString;
    }

    /**
     * Returns at once; the future completes with the text only after every stage finishes. The
     * table model is read only on the event dispatch thread, through onEdt in the first stage and
     * directly in the third.
     */
    public static CompletableFuture<String> print(TableModel tableModel, Collection<AttributePresenter> presenters, Collection<AttributeDataType> dataTypes, MTLanguageHeader langHeader) {
        return CompletableFuture.supplyAsync(() -> {
            Map<AttributeValue, UnpreparedData> result = new HashMap<>();
            // Row and column counts are re-read through the event dispatch thread on every
            // iteration, so the loop follows size changes made while it runs.
            for (int row = 0; row < onEdt(tableModel::getRowCount); row++) {
                for (int col = 0; col < onEdt(tableModel::getColumnCount); col++) {
                    final int r = row, c = col;
                    Object o = onEdt(() -> tableModel.getValueAt(r, c));
                    if (o instanceof AttributeTableModel.Cell) {
                        String valueType = ((AttributeTableModel.Cell) o).getValueType();
                        // A cell being saved reports the loading type. Decrementing col makes the
                        // loop read the same cell again after a 20 ms pause, so collection waits
                        // until every save in progress has finished. An interrupt during the pause
                        // is swallowed and the wait goes on.
                        if (valueType.equals(AttributeTableModel.Cell.LOADING_TYPE)) {
                            //model is not done loading
                            //wait a couple of ms and retry
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException ex) {
                                //ignore
                            }
                            //retry the current column
                            col--;
                        } else {
                            UnpreparedData ud = new UnpreparedData();
                            ud.col = col;
                            ud.row = row;
                            // The key combines the cell's raw string with the UUID of the row's
                            // data object. An entry whose key equals an earlier one replaces it in
                            // the map.
                            ud.value = new AttributeValue((String) ((AttributeTableModel.Cell) o).getValue(), ((AttributeTableModel.Cell) o).getRow().getRowObject().getUUID());
                            ud.type = ((AttributeTableModel.Cell) o).getAttributeType();
                            // Takes a data type whose ID equals the attribute type's data type ID;
                            // a cell with no attribute type, or no matching ID, gets null.
                            ud.dataType = dataTypes.stream().filter(dataType -> {
                                return ud.type == null ? false : dataType.getID().equals(ud.type.getDataType());
                            }).findAny().orElse(null);
                            result.put(ud.value, ud);
                        }
                    } else if (o instanceof String) {
                        //special string column (the title)
                        UnpreparedData ud = new UnpreparedData();
                        ud.col = col;
                        ud.row = row;
                        // Plain strings get an empty holder UUID and no type, which sends them to
                        // the null batch later.
                        ud.value = new AttributeValue((String) o, "");
                        ud.type = null;
                        ud.dataType = null;
                        result.put(ud.value, ud);
                    }
                }
            }
            return result;
        }, EXEC).thenApplyAsync(dataMap -> {
            MTLanguage lang = langHeader.expand();
            //group the unprepared data based on type
            Map<MTAttributeType, List<UnpreparedData>> unpreparedMap = new HashMap<>();
            for (UnpreparedData ud : dataMap.values()) {
                // Cells are grouped by attribute type, and all title strings land under the null
                // key, which HashMap accepts.
                unpreparedMap.computeIfAbsent(ud.type, type -> {
                    return new ArrayList<>();
                }).add(ud);
            }
            //find a suitable presenter
            Map<PresenterKey, List<UnpreparedData>> batches = new HashMap<>();
            for (MTAttributeType type : unpreparedMap.keySet()) {
                List<UnpreparedData> unprepared = unpreparedMap.get(type);
                if (type == null) {
                    //special string case - no presenter needed
                    batches.put(null, unprepared);
                } else {
                    String refinement = type.getRefinement(lang);
                    AttributeDataType dataType = dataTypes.stream().filter(dt -> {
                        return dt.getID().equals(type.getDataType());
                    }).findAny().orElse(null);
                    // Any presenter that reports support for the data type is taken; the data type
                    // may be null here and is passed on unchanged.
                    AttributePresenter presenter = presenters.stream().filter(p -> p.isSupported(dataType)).findAny().orElse(null);
                    //no matching presenter - use a fallback
                    if (presenter == null) {
                        // Without a supporting presenter, the batch is still prepared, through the
                        // fallback that accepts every type and prints a fixed placeholder for each
                        // value.
                        batches.put(new PresenterKey(new NoPresenterFound(), refinement, dataType), unprepared);
                    } else {
                        batches.put(new PresenterKey(presenter, refinement, dataType), unprepared);
                    }
                }
            }
            //create presentable (string) data from prepared values
            batches.forEach((presenterKey, batch) -> {
                if (presenterKey == null) {
                    //special string case
                    for (UnpreparedData ud : batch) {
                        // Title strings print as their raw value, with no presenter involved.
                        ud.presentableString = ud.value.rawValue;
                    }
                } else {
                    //normal attributes
                    Collection<PreparedBatchEntry> preparedBatchEntries = presenterKey.presenter.prepareBatch(batch.stream().map(ud -> ud.value).collect(Collectors.toList()), lang, presenterKey.refinement, presenterKey.dataType);
                    for (PreparedBatchEntry pbe : preparedBatchEntries) {
                        String s = presenterKey.presenter.stringPresentation(pbe.prepared);
                        UnpreparedData ud = dataMap.get(pbe.value);
                        ud.presentableString = s;
                    }
                }
            });
            return batches;
        }, EXEC).thenApplyAsync(batches -> {
            //group in rows
            Map<Integer, List<UnpreparedData>> data = batches.values().stream().flatMap(batch -> batch.stream()).collect(Collectors.groupingBy(ud -> {
                return ud.row;
            }));
            List<String> rows = new ArrayList<>();
            //generate a row
            for (int rowNumber = 0; rowNumber < tableModel.getRowCount(); rowNumber++) {
                // Sorting by col restores table order, which grouping by type and row does not
                // keep.
                List<String> columnData = data.get(rowNumber).stream().sorted(Comparator.comparing(ud -> ud.col)).map(ud -> escape(ud.presentableString)).collect(Collectors.toList());
                StringBuilder rowBuilder = new StringBuilder("");
                int colNumber;
                // Joins the collected cells with tabs and adds no tab after the last one.
                for (colNumber = 0; colNumber < columnData.size(); colNumber++) {
                    rowBuilder.append(columnData.get(colNumber));
                    if (colNumber + 1 < columnData.size()) {
                        //not last column - append tab
                        rowBuilder.append("\t");
                    }
                }
                //fill up the remaining columns
                for (; colNumber < tableModel.getColumnCount(); colNumber++) {
                    rowBuilder.append("\t");
                }
                rows.add(rowBuilder.toString());
            }
            // Rows are separated by a single newline, with none after the last row.
            return rows.stream().collect(Collectors.joining("\n"));
        }, SwingUtilities::invokeLater).whenComplete((result, exception) -> {
            // The returned future still completes exceptionally; this handler also throws on the
            // event dispatch thread, so the failure reaches that thread's uncaught exception
            // handling.
            if (exception != null) {
                //we get here when we had an exception - rethrow it on the EDT
                SwingUtilities.invokeLater(() -> {
                    throw new RuntimeException(exception);
                });
            }
        });
    }

    /**
     * Fallback used when no given presenter supports a data type. It accepts every data type and
     * widget type, creates no Swing component and prints a fixed placeholder text.
     */
    private static class NoPresenterFound implements AttributePresenter {

        @Override
        public JComponent createSwingPresenter(PreparedAttribute prepared, AttributeWidget.WidgetType type) {
            return null;
        }

        @Override
        public String stringPresentation(PreparedAttribute prepared) {
            return "Presenter not found";
        }

        /**
         * Orders prepared values by their raw string.
         */
        public Comparator<PreparedAttribute> getComparator(String refinement, MTLanguage language, AttributeDataType dataType) {
            return Comparator.comparing(p -> p.getValue());
        }

        @Override
        public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID) {
            // Wraps the arguments without converting them; the holder UUID is not kept.
            return new PreparedAttribute() {
                @Override
                public String getValue() {
                    return value;
                }

                public String getRefinement() {
                    return refinement;
                }

                @Override
                public AttributeDataType getDataType() {
                    return dataType;
                }
            };
        }

        @Override
        public boolean isSupported(AttributeDataType type) {
            return true;
        }

        public String getName() {
            return "Presenter not found";
        }

        public String getID() {
            return "se.pelrabex.no.presenter.found.presenter";
        }

        public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
            return new HashSet<>(Arrays.asList(AttributeWidget.WidgetType.values()));
        }
    }

}
