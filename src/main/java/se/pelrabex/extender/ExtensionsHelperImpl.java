/*
 * Resolves model, symbol and edge types by pooling what every ModelExtension service registered in
 * the OSGi framework reports, reached through the bundle context given at construction. Each list
 * method asks getServices for a fresh snapshot of the services, skips an extension whose list is
 * null, and joins the rest. The by-ID lookups scan that joined list and, on no match, return an
 * Unknown placeholder that carries the requested ID, so a lookup never returns null. Nothing is
 * cached, so every call reflects the services registered at that moment.
 */
package se.pelrabex.extender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The <code>ExtensionsHelperImpl</code> class is an implementation of
 * the class {@link ExtensionsHelper}.
 */
public class ExtensionsHelperImpl implements ExtensionsHelper
{
  /**
   * The <code>BundleContext</code> for this helper.
   */
  private BundleContext ctx;

  /**
   * Base constructor
   *
   * @param ctx the <code>BundleContext</code> to be used
   */
  public ExtensionsHelperImpl(BundleContext ctx)
  {
    this.ctx = ctx;
  }

  @Override
  public BundleContext getContext()
  {
    return ctx;
  }

  @Override
  public List<ModelType> getModelTypes()
  {
    List<ModelType> result = new ArrayList<>();
    // Duplicate IDs from different extensions are all kept, and getModelType returns whichever
    // comes first in this list.
    for(ModelExtension ext : getServices(ModelExtension.class))
      if(ext.getModelTypes() != null)
        result.addAll(ext.getModelTypes());
    return result;
  }

  @Override
  public List<ModelType> getModelTypes(Collection<String> typeIDs)
  {
    List<ModelType> result = new ArrayList<>();
    // One entry per requested ID, in request order, with duplicates and unknown IDs included, so
    // the result is as long as typeIDs; each entry rescans all services.
    for(String typeID : typeIDs)
      result.add(getModelType(typeID));
    return result;
  }

  @Override
  public ModelType getModelType(String typeID)
  {
    for(ModelType mt : getModelTypes())
    {
      // A null typeID never matches, so it falls through to an UnknownModelType whose ID is the
      // string "null".
      if(typeID != null && typeID.equals(mt.getID()))
      {
        return mt;
      }
    }
    // return new unknown model type
    return new UnknownModelType(typeID);
  }

  @Override
  public List<SymbolType> getSymbolTypes()
  {
    List<SymbolType> result = new ArrayList<>();
    for(ModelExtension ext : getServices(ModelExtension.class))
      if(ext.getSymbolTypes() != null)
        result.addAll(ext.getSymbolTypes());
    // Sorted by name ignoring case, so "arrow" comes before "Box"; getSymbolType therefore returns
    // the first match in this order.
    Collections.sort(result, new Comparator<SymbolType>()
    {
      @Override
      public int compare(SymbolType o1, SymbolType o2)
      {
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    });
    return result;
  }

  @Override
  public List<SymbolType> getSymbolTypes(Collection<String> typeIDs)
  {
    List<SymbolType> result = new ArrayList<>();
    for(String typeID : typeIDs)
      result.add(getSymbolType(typeID));
    return result;
  }

  @Override
  public SymbolType getSymbolType(String typeID)
  {
    for(SymbolType st : getSymbolTypes())
    {
      if(typeID != null && typeID.equals(st.getID()))
      {
       return st;
      }
    }
    // return new unknown symbol type
    return new UnknownSymbolType(typeID);
  }

  @Override
  public List<EdgeType> getEdgeTypes()
  {
    List<EdgeType> result = new ArrayList<>();
    for(ModelExtension ext : getServices(ModelExtension.class))
      if(ext.getEdgeTypes() != null)
        result.addAll(ext.getEdgeTypes());
    return result;
  }

  @Override
  public List<EdgeType> getEdgeTypes(Collection<String> typeIDs)
  {
    List<EdgeType> result = new ArrayList<>();
    for(String typeID : typeIDs)
      result.add(getEdgeType(typeID));
    return result;
  }

  @Override
  public EdgeType getEdgeType(String typeID)
  {
    for(EdgeType et : getEdgeTypes())
    {
      if(typeID != null && typeID.equals(et.getID()))
      {
       return et;
      }
    }
    // return new unknown edge type
    return new UnknownEdgeType(typeID);
  }

  @Override
  public SymbolVariant getSymbolVariant(SymbolType group, String variantID)
  {
    // The group must have at least one variant, because an unmatched variantID falls back to the
    // first one. For example, any variantID on an UnknownSymbolType yields that symbol type
    // itself, while an empty variant list makes get(0) throw IndexOutOfBoundsException.
    for(SymbolVariant variant : group.getVariants())
    {
      if(variant.getID().equals(variantID))
      {
        return variant;
      }
    }
    // fall back to the first variant of the group
    return group.getVariants().get(0);
  }

  @Override
  public <T> List<T> getServices(Class<T> clazz)
  {
    // The tracker is opened only to take a snapshot and is closed right away, with no customizer;
    // getServices returns null when nothing is tracked, and the check below turns that into an
    // empty list.
    ServiceTracker tracker = new ServiceTracker(ctx, clazz.getName(), null);
    tracker.open();
    Object[] services = tracker.getServices();
    tracker.close();
    List<T> result = new ArrayList<>();
    if(services != null)
    {
      for(Object o : services)
        if(o != null) result.add((T)o);
    }
    return result;
  }
}
