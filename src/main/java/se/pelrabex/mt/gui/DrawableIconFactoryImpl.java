/*
 * OSGi bundle activator that builds Swing icons for drawables, symbol variants, edge types and
 * model types. On start it binds the renderer service, the store and the drawable factories to its
 * setters by method name, then registers itself as a DrawableIconFactory. Each creation method
 * finds a Drawable through the first factory that supports the type, then wraps it in a
 * DrawableIcon or one of its subclasses. Icons receive the store and renderer held at creation
 * time, so a later rebinding does not change icons already made.
 */
package se.pelrabex.mt.gui;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

public class DrawableIconFactoryImpl implements DrawableIconFactory, BundleActivator {

	private MTStore store;
	private DrawableRenderer renderer;
	/**
	 * Starts empty, so before factories are bound every lookup returns null and the icons paint
	 * nothing.
	 */
	private List<DrawableFactory> drawableFactories = new ArrayList<DrawableFactory>();


	

	@Override
	public void start(BundleContext context) throws Exception {
		OsgiServiceBinder binder = new OsgiServiceBinder(context);
		// The setters are bound by name, so these strings must match the public setter names or
		// binding will not reach them.
		binder.bind(this, "setRendererService", 
				ServiceFilter.forInterface(RendererService.class.getName()));
		binder.bind(this, "setStore", 
				ServiceFilter.forInterface(MTStore.class.getName()));
		binder.bind(this, "setDrawableFactories", 
				ServiceFilter.forInterface(DrawableFactory.class.getName()));
		// Registered after the bindings are requested, so consumers get an object whose setters
		// are already wired.
		context.registerService(DrawableIconFactory.class.getName(), this, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}


	/**
	 * A null service clears the renderer; icons created while it is null draw nothing.
	 */
	public void setRendererService(RendererService service) {
    if (service == null) {
      this.renderer = null;
    } else {
      // Builds one renderer for the service's default flavor and shares it with every icon created
      // afterwards.
      this.renderer = service.createDrawableRenderer(service.getDefaultFlavor());
    }
	}


  public void setStore(MTStore store) {
    this.store = store;
  }


  public void setDrawableFactories(DrawableFactory[] factories) {
    // Replaces the whole list; the array order sets which factory wins when several support the
    // same type.
    this.drawableFactories = Arrays.asList(factories);
  }


  public Icon createDrawableIcon(final Drawable drawable, final Dimension size) {
    return new DrawableIcon(store, renderer, drawable, size);
  }



  /**
   * Variant icon built from an explicit drawable, passing the default size through to the icon.
   */
  public Icon createDrawableIcon(final Drawable drawable, final Dimension size, final Dimension defaultSize) {
    return new SymbolVariantDrawableIcon(store, renderer, drawable, size, defaultSize);
  }



  @Override
  public Icon createDrawableIcon(final EdgeType type, final Dimension size) {
    Drawable drawable = getDrawable(type);
    return new EdgeTypeDrawableIcon(store, renderer, drawable, size, type);
  }



  @Override
  public Icon createDrawableIcon(final SymbolVariant variant, final Dimension size) {
    Drawable drawable = getDrawable(variant);
    return new SymbolVariantDrawableIcon(store, renderer, drawable, size, variant);
  }
  
  

  /**
   * Anonymous subclass that returns the given transformer instead of the icon's usual one, so only
   * this icon is recolored.
   */
  public Icon createDrawableIcon(final SymbolVariant variant, final Dimension size, final MTColorTransformer transf) {
    Drawable drawable = getDrawable(variant);
    DrawableIcon result = new SymbolVariantDrawableIcon(store, renderer, drawable, size, variant) {

      @Override
      protected MTColorTransformer getColorTransformer() {
        return transf;
      }

    };
    return result;
  }



  @Override
  public Icon createDrawableIcon(final ModelType type, final Dimension size) {
    Drawable drawable = getDrawable(type);
    return new DrawableIcon(store, renderer, drawable, size);
  }



  /**
   * The first supporting factory wins; null when none supports the variant.
   */
  private Drawable getDrawable(final SymbolVariant variant) {
    for(DrawableFactory factory: drawableFactories) {
      if (factory.supportsSymbolVariant(variant)) {
        return factory.createDrawable(variant);
      }
    }
    return null;
  }



  /**
   * Same first-match lookup as for variants, applied to edge types.
   */
  private Drawable getDrawable(final EdgeType type) {
    for(DrawableFactory factory: drawableFactories) {
      if (factory.supportsEdgeType(type)) {
        return factory.createDrawable(type);
      }
    }
    return null;
  }



  /**
   * Same first-match lookup, applied to model types; the result goes into a plain DrawableIcon.
   */
  private Drawable getDrawable(final ModelType type) {
    for(DrawableFactory factory: drawableFactories) {
      if (factory.supportsModelType(type)) {
        return factory.createDrawable(type);
      }
    }
    return null;
  }


}
