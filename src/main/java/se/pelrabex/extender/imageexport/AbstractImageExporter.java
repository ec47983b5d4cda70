/*
 * Shared base for exporters that draw a model onto a render target of type T. A subclass's write
 * prepares a target and calls render. render builds a renderer through the subclass's
 * createRenderer hook, gives it the model, the visible layers, one language and the current
 * repository's colour scheme, filters decorators, and draws. The static createRenderer finds a
 * renderer through the registered RendererService by MIME type and target class. getModelSize
 * gives the extent that subclasses use to size their output, and the properties visibleLayers and
 * disabledDecorators can narrow what is drawn.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;

public abstract class AbstractImageExporter<T> implements ModelImageExporter{

    public abstract FileNameExtensionFilter getFilter();

    public abstract void write(MTCompleteModel aModel, MTLanguage aLanguage, OutputStream os, Properties properties) throws IOException;

    /**
     * Model and language must be non-null. The repository is read from the store at call time, so
     * the colour scheme is whichever one is current when the export runs. Decorators are replaced
     * only when disabledDecorators is set; otherwise the renderer keeps its own.
     */
    protected void render(MTCompleteModel aModel, MTLanguage aLanguage,
            T aTarget, Properties properties)
            throws IOException {
        Objects.requireNonNull(aModel, "model can not be null");
        Objects.requireNonNull(aLanguage, "language can not be null");
        MTRepository currentRepository = ExtensionFramework.getStore().getCurrentRepository();
        ModelRenderer<T> renderer = createRenderer(properties);
        renderer.setModel(aModel);
        renderer.setLayers(getVisibleLayers(aModel, properties));
        renderer.setLanguages(Collections.singleton(aLanguage));
        renderer.setColorScheme(currentRepository.getCurrentColorScheme());
        updateDecorators(renderer, properties);
        renderer.render(aTarget);
    }

    protected abstract ModelRenderer<T> createRenderer(Properties properties);

    /**
     * Logs and returns null when no RendererService is registered or the service has no flavor for
     * the MIME type and target class. Callers receive that null directly.
     */
    protected static <C> ModelRenderer<C> createRenderer(String mimeType, Class<C> cls){
        RendererService rs = (RendererService) ExtensionFramework.getService(RendererService.class.getName(), null);
        if(rs == null){
            Logger.getLogger(AbstractImageExporter.class.getName()).log(Level.SEVERE, "No renderer service is registered");
            return null;
        }
        RendererFlavor flavor = rs.getFlavor(mimeType, cls);
        if(flavor == null){
            Logger.getLogger(AbstractImageExporter.class.getName()).log(Level.SEVERE, "No renderer found for flavor: flavor");
            return null;
        }
        return rs.createModelRenderer(flavor);
    }

    protected static Dimension getModelSize(MTCompleteModel aModel){
         return getModelSize(aModel, aModel.getLayers());
    }

    /**
     * Computes the bottom-right extent of everything drawn, starting from a 20 by 20 floor, so an
     * empty model yields 20x20. A vertex counts if its layer is a background layer or is in
     * layers; an edge counts only if both of its ends count. Example: a vertex at (100,50) sized
     * 40x30, with a label ending at (150,70), gives 150x80. Only maxima are tracked, so negative
     * coordinates never shrink the result.
     */
    protected static Dimension getModelSize(MTCompleteModel aModel, Collection<MTCompleteLayer> layers){
        int maxX = 20;
        int maxY = 20;
        Predicate<MTCompleteVertex> showVertex = (v) -> {
            return v.getLayer().isBackgroundLayer() || layers.contains(v.getLayer());
        };
        List<MTCompleteVertex> vertices = aModel.getVertices().stream().filter(showVertex).collect(Collectors.toList());
        Rectangle bounds;
        for(MTCompleteVertex vertex : vertices){
            bounds = vertex.getBounds();
            if(bounds.x + bounds.width > maxX){
                maxX = bounds.x + bounds.width;
            }
            if(bounds.y + bounds.height > maxY){
                maxY = bounds.y + bounds.height;
            }
            bounds = vertex.getLabelBounds();
            if(bounds.x + bounds.width > maxX){
                maxX = bounds.x + bounds.width;
            }
            if(bounds.y + bounds.height > maxY){
                maxY = bounds.y + bounds.height;
            }
        }
        Predicate<MTCompleteEdge> showEdge = (e) -> {
            return showVertex.test(e.getFrom()) && showVertex.test(e.getTo());
        };
        List<MTCompleteEdge> edges = aModel.getEdges().stream().filter(showEdge).collect(Collectors.toList());
        for(MTCompleteEdge edge : edges){
            // A control point that raises the maximum is cast to int, so 212.7 becomes 212.
            for(Point p : edge.getPath().getControlPoints()){
                if(p.getX() > maxX){
                    maxX = (int)p.getX();
                }
                if(p.getY() > maxY){
                    maxY = (int)p.getY();
                }
            }
            bounds = edge.getLabelBounds();
            if(bounds.x + bounds.width > maxX){
                maxX = bounds.x + bounds.width;
            }
            if(bounds.y + bounds.height > maxY){
                maxY = bounds.y + bounds.height;
            }
        }
        return new Dimension(maxX, maxY);
    }
    
    /**
     * visibleLayers is a colon-separated list of layer type UUIDs; for example "a:b" keeps the
     * layers whose type UUID is a or b. Background layers are always kept. With null props, or a
     * missing or empty property, every layer of the model is kept. The result is a new list each
     * call.
     */
    protected Collection<MTCompleteLayer> getVisibleLayers(MTCompleteModel model, Properties props){
        Collection<MTCompleteLayer> result = new ArrayList<>();
        String layersProperty = props == null ? null : props.getProperty("visibleLayers");
        if(layersProperty == null || layersProperty.isEmpty()){
            result.addAll(model.getLayers());
        }else{
            Collection<String> included = Arrays.asList(layersProperty.split(":"));
            for(MTCompleteLayer layer : model.getLayers()){
                if(layer.isBackgroundLayer() || included.contains(layer.getLayerType().getUUID())){
                    result.add(layer);
                }
            }
        }
        return result;
    }

    /**
     * Decorators are matched by substring: any registered decorator whose UUID string occurs
     * anywhere in the property value is removed, so any separator works. When the property is
     * absent, the renderer's decorators are left untouched.
     */
    private void updateDecorators(ModelRenderer renderer, Properties props){
        String disabled = props == null ? null : props.getProperty("disabledDecorators");
        if(disabled !=null){
            List<ModelDecorator> decorators = ExtensionFramework.getServices(ModelDecorator.class);
            Iterator<ModelDecorator> it = decorators.iterator();
            while(it.hasNext()){
                if(disabled.contains(it.next().getUUID().toString())){
                    it.remove();
                }
            }
            renderer.setDecorators(decorators);
        }
    }

}
