/*
 * Creates, links, looks up and removes breakdown models through an MTStore that can be replaced
 * with setModelStore. A vertex breakdown creates a model titled from the source symbol in every
 * current language. It may take over the symbol's reference ID and prefix, and it is saved and
 * then linked to the symbol. When the target type is defined by one fixed UUID and repository
 * configuration allows it, the new model is filled with the broken-down symbol. For some symbol
 * and model types, it also gets the symbol's neighbours, laid out in an input column and an output
 * column. An edge breakdown works the same way, titles the model "from/to" and fills it with both
 * end symbols stacked in one column. Each store exception of type MTRemoteChangeException is
 * rethrown unchecked.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.shell.modeling.BreakdownsModel;

/**
 * Default implementation of {@link BreakdownsModel}.
 */
public class DefaultBreakdownsModel implements BreakdownsModel {

    /**
     * Not final, and may be null; both create methods for vertices and edges and both link-only
     * createBreakdown methods throw a RuntimeException when it is null.
     */
    private MTStore store;

    /**
     * Constructs a default breakdown model with a model store.
     * @param store an instance of {@link MTStore}.
     */
    public DefaultBreakdownsModel(final MTStore store) {
        super();
        this.store = store;
    }

    public void setModelStore(final MTStore store) {
        this.store = store;
    }

    @Override
    public MTModelHeader createBreakdown(final ModelType type, final MTCompleteVertex sourceVertex) {
        try {
            if (store == null) {
                throw new RuntimeException("No store available to persist data to");
            }
            MTCompleteSymbol symbol = sourceVertex.getSymbol();

            // A fresh random UUID string is passed with the type, so each call creates a new model
            // rather than reusing an existing one.
            MTCompleteModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
            for (MTLanguage lang : store.getCurrentLanguages()) {
                model.setTitle(lang, symbol.getTitle(lang));
            }
            // The reference ID is copied only when the symbol has its own distinct reference and
            // no model in the current workspace already carries it, so two models never take the
            // same reference this way.
            if (!symbol.getUUID().equals(symbol.getReferenceID())) {
                if (store.getCurrentWorkspace().findModelByReferenceID(symbol.getReferenceID()) == null) {
                    model.setReferenceID(symbol.getReferenceID());
                }
            }

            // A null or empty prefix is never copied, and a prefix already used by another model
            // in the workspace is skipped as well.
            if (symbol.getPrefix() != null && !symbol.getPrefix().isEmpty()) {
                if (store.getCurrentWorkspace().findModelByPrefix(symbol.getPrefix()) == null) {
                    model.setPrefix(symbol.getPrefix());
                }
            }

            // The model is saved before createBreakdown links it to the symbol.
            model.save();
            store.getModelStore().createBreakdown(model, symbol);

            final UUID coreID = UUID.fromString("f81e0670-082e-11e0-81e0-0800200c9a66");
            // toCoreModel is true only when the model type is defined by the item whose UUID
            // equals the fixed constant above.
            boolean toCoreModel = type.definedBy().getUUID().equals(coreID);
            // Both lists must match: an ACTIVITY symbol broken down into a PROCESS_MODEL copies
            // neighbours, but the same symbol broken down into any model type outside the three
            // listed does not.
            boolean copyInputsAndOutputs = Arrays.asList(new String[] {"PROCESS", "ACTIVITY", "PROJECT"}).contains(symbol.getTypeID()) && Arrays.asList(new String[] {
                "PROCESS_MODEL", "PRODUCT_MODEL", "SWIMLANE_MODEL"
            }).contains(type.getID());
            boolean copyVertexProperties = RepositoryConfigurationDudemeister.instance().isCopyBreakdownAttributes();
            boolean bdSymbolsEnabled = toCoreModel && RepositoryConfigurationDudemeister.instance().isBreakdownSymbols();
            if (bdSymbolsEnabled) {
                MTCompleteModel complete = model.load();
                MTSymbol expandedSymbol = symbol.expand();
                // The symbol is added at (50, 40), but its position is overwritten just below;
                // only its size is kept.
                MTCompleteVertex brokenDownVertex = complete.addSymbol(expandedSymbol, new Point(50, 40));

                if (copyVertexProperties) {
                    brokenDownVertex.copyAttributes(sourceVertex);
                }
                Rectangle vertexBounds = brokenDownVertex.getBounds();
                // A vertex whose label lies inside its bounds goes to (20, 20); a vertex whose
                // label sticks out goes to (50, 20), so the label is less likely to be clipped at
                // the left edge.
                if (vertexBounds.contains(brokenDownVertex.getLabelBounds())) {
                    vertexBounds.x = 20;
                    vertexBounds.y = 20;
                } else {
                    vertexBounds.x = 50;
                    vertexBounds.y = 20;
                }
                brokenDownVertex.setBounds(vertexBounds);
                brokenDownVertex.save();

                if (copyInputsAndOutputs) {
                    Set<MTSymbolHeader> doNotCopy = new HashSet<>();
                    doNotCopy.add(brokenDownVertex.getSymbol());

                    // use sets as the model might have multiple inputs from the same symbol (same is true for outputs)
                    Collection<MTCompleteVertex> inputs = new HashSet<>();
                    Collection<MTCompleteVertex> outputs = new HashSet<>();

                    Collection<Long> inputIDs = new HashSet<>();
                    Collection<Long> outputIDs = new HashSet<>();

                    List<Long> edgeIDs = symbol.findEdgeIDs();
                    if (!edgeIDs.isEmpty()) {
                        for (MTEdgeHeader edge : store.getModelStore().findEdgeHeaders(edgeIDs)) {
                            // Every edge end that is not this symbol counts as a neighbour: the
                            // from side of such an edge becomes an input and the to side an
                            // output, and an edge from the symbol to itself adds neither.
                            if (edge.getFromSymbolID() != symbol.getID()) {
                                inputIDs.add(edge.getFromSymbolID());
                            }
                            if (edge.getToSymbolID() != symbol.getID()) {
                                outputIDs.add(edge.getToSymbolID());
                            }
                        }

                        // Merging the IDs means a symbol that is both an input and an output is
                        // fetched once and gets one vertex, which is then placed in both
                        // collections.
                        Set<Long> symbolIDs = new HashSet<>(inputIDs);
                        symbolIDs.addAll(outputIDs);
                        List<MTSymbol> symbols = store.getSymbolStore().findSymbols(new ArrayList<>(symbolIDs));
                        for (MTSymbol s : symbols) {
                            MTCompleteVertex newVertex = complete.addSymbol(s, new Point(100, 100));
                            // A vertex in both collections is positioned first as an input and
                            // then as an output, so it ends up in the output column at x 510.
                            if (inputIDs.contains(s.getID())) {
                                inputs.add(newVertex);
                            }
                            if (outputIDs.contains(s.getID())) {
                                outputs.add(newVertex);
                            }

                            // Attributes are taken from the first neighbour of the source vertex
                            // showing the same symbol, checking in-edge sources before out-edge
                            // targets; with no match the new vertex keeps its defaults.
                            Stream.concat(
                                sourceVertex.getInEdges().stream().map(e -> e.getFrom()).filter(v -> v.getSymbol().equals(s)),
                                sourceVertex.getOutEdges().stream().map(e -> e.getTo()).filter(v -> v.getSymbol().equals(s))
                            ).findFirst().ifPresent(v -> newVertex.copyAttributes(v));
                        }
                    }

                    // Inputs are centred on x 50 and outputs on x 510, each column starting at y
                    // 120; the order within a column follows HashSet iteration.
                    positionVerticesVertically(inputs, 50, 120);
                    positionVerticesVertically(outputs, 510, 120);

                    // The union inserts and saves a vertex that is both input and output only
                    // once.
                    Collection<MTCompleteVertex> all = new HashSet<>(inputs);
                    all.addAll(outputs);
                    for (MTCompleteVertex v : all) {
                        complete.insertVertex(v);
                        v.save();
                    }
                }

                // The loaded model is saved after all vertices are inserted; when breakdown
                // symbols are disabled the saved, still empty model is returned as is.
                complete.save();
            }

            return model;
        } catch (MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void createBreakdown(final MTModelHeader model, final MTSymbolHeader symbol) {
        if (store != null) {
            store.getModelStore().createBreakdown(model, symbol);
        } else {
            throw new RuntimeException("No store available to persist data to");
        }
    }

    @Override
    public Set<MTModelHeader> findBreakdowns(final MTEdgeHeader edge) {
        // The header is expanded to the full edge to look its breakdowns up; copying into a
        // HashSet drops duplicates and gives no order.
        MTEdge fullEdge = edge.expand();
        List<MTModelHeader> breakdowns = fullEdge.findBreakdownHeaders();

        return new HashSet<>(breakdowns);
    }

    @Override
    public Set<MTModelHeader> findBreakdowns(final MTSymbolHeader symbol) {
        MTSymbol fullSymbol = symbol.expand();
        List<MTModelHeader> breakdowns = fullSymbol.findBreakdownHeaders();

        return new HashSet<>(breakdowns);
    }

    @Override
    public void removeBreakdown(final MTModelHeader model, final MTCompleteSymbol symbol) {
        // This uses store without a null check, unlike the create methods.
        store.getModelStore().removeBreakdown(model, symbol);
    }

    @Override
    public MTModelHeader createBreakdown(final ModelType type, final MTCompleteEdge edge) {
        try {
            if (store == null) {
                throw new RuntimeException("No store available to persist data to");
            }

            MTModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
            for (MTLanguage lang : store.getCurrentLanguages()) {
                // Each language's title is the from and to symbol titles joined by a slash, so
                // "Order" to "Invoice" gives "Order/Invoice".
                model.setTitle(lang, edge.getFrom().getSymbol().getTitle(lang) + "/" + edge.getTo().getSymbol().getTitle(lang));
            }

            model.save();

            // The link is created after the model is saved, as in the vertex case.
            store.getModelStore().createBreakdown(model, edge);

            MTCompleteModel complete = model.load();
            MTCompleteVertex input = complete.addSymbol(edge.getFrom().getSymbol(), new Point(100, 100));
            MTCompleteVertex output = complete.addSymbol(edge.getTo().getSymbol(), new Point(100, 100));

            // Both vertices are centred on x 100; the input sits at y 50 and the output at 50 plus
            // the input's height plus 50, so the output is stacked under the input.
            positionVerticesVertically(Arrays.asList(input, output), 100, 50);

            for (MTCompleteVertex vertex : Arrays.asList(input, output)) {
                complete.insertVertex(vertex);
                vertex.save();
            }
            complete.save();

            return model;
        } catch (MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void createBreakdown(final MTModelHeader model, final MTEdgeHeader edge) {
        if (store != null) {
            store.getModelStore().createBreakdown(model, edge);
        } else {
            throw new RuntimeException("No store available to persist data to");
        }
    }

    @Override
    public void removeBreakdown(final MTModelHeader model, final MTCompleteEdge edge) {
        store.getModelStore().removeBreakdown(model, edge);
    }

    /**
     * Each vertex is centred on x using integer division and stacked downward with a 50-pixel gap;
     * for example, a width of 81 at x 100 gives bounds.x 60, and heights 40 then 60 from y 120
     * give y values 120 and 210.
     */
    private void positionVerticesVertically(final Collection<MTCompleteVertex> vertices, int x, int y) {
        for (MTCompleteVertex vertex : vertices) {
            Rectangle bounds = vertex.getBounds();
            bounds.x = x - bounds.width / 2;
            bounds.y = y;
            vertex.setBounds(bounds);
            y += bounds.height + 50;
        }
    }
}
