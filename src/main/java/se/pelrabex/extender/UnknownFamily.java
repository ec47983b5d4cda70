/*
 * Placeholder model family with the fixed ID "UNKNOWN", returned by UnknownModelType.getFamily. It
 * reports no model, symbol or edge types and hands out a new empty list on each call, so a
 * caller's changes to one are not kept. Adding or removing a model type is refused by returning
 * false, while adding or removing an edge or symbol type throws UnsupportedOperationException.
 */
package se.pelrabex.extender;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * The <code>UnknownFamily</code> class represents an "unknown" model family.
 */
public class UnknownFamily implements ModelFamily
{
  /**
   * Attributed to the shared default extension, as the other placeholder types are.
   */
  public ModelExtension definedBy()
  {
    return DefaultModelExtension.getDefaultModelExtension();
  }

  public boolean addEdgeType(EdgeType edgeType)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public boolean addSymbolType(SymbolType symbolType)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public List<EdgeType> getEdgeTypes()
  {
    return new ArrayList<EdgeType>();
  }

  @Override
  public List<SymbolType> getSymbolTypes()
  {
    return new ArrayList<SymbolType>();
  }

  public boolean removeEdgeType(EdgeType edgeType)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public boolean removeSymbolType(SymbolType symbolType)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public String getID()
  {
    return "UNKNOWN";
  }

  public String getName()
  {
    return "Unknown family";
  }

  public String getName(final Locale locale)
  {
    return getName();
  }

  public boolean addModelType(ModelType modelType)
  {
    return false;
  }

  public boolean removeModelType(ModelType modelType)
  {
    return false;
  }

  public List<ModelType> getModelTypes()
  {
    return new ArrayList<ModelType>();
  }
}
