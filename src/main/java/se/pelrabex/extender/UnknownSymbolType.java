/*
 * Placeholder symbol for an ID that no extension provides, built by
 * ExtensionsHelperImpl.getSymbolType when a lookup fails. It is both the symbol type and its only
 * variant, so getType, getGroupParent and getVariants all lead back to this object, and a variant
 * lookup on it resolves to itself.
 */
package se.pelrabex.extender;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The <code>UnknownSymbolType</code> class represents an "unknown" symbol type.
 */
public class UnknownSymbolType implements SymbolType, SymbolVariant
{
  /**
   * The unknown symbol type's id.
   */
  private String typeID;

  /**
   * Base constructor for this unknown symbol type class.
   *
   * @param typeID the unknown symbol type id
   */
  public UnknownSymbolType(final String typeID)
  {
    // A null ID is stored as the string "null", so getID, equals and hashCode never meet null.
    this.typeID = (typeID != null)? typeID : "null";
  }

  @Override
  public ModelExtension definedBy()
  {
    return DefaultModelExtension.getDefaultModelExtension();
  }

  @Override
  public Dimension getDefaultSize()
  {
    return new Dimension(50, 50);
  }

  @Override
  public boolean isDefaultSizeEditable()
  {
    return false;
  }

  @Override
  public SymbolType getType()
  {
    return this;
  }

  @Override
  public SymbolType getGroupParent()
  {
    return this;
  }

  @Override
  public List<SymbolVariant> getVariants()
  {
    // New single-element list on each call, so changes a caller makes to it are not kept.
    List<SymbolVariant> list = new ArrayList<SymbolVariant>();
    list.add(this);
    return list;
  }

  @Override
  public String getID()
  {
    return typeID;
  }

  @Override
  public String getName()
  {
    return "Unknown symbol type";
  }

  public String getName(final Locale locale)
  {
    return getName();
  }

  @Override
  public boolean equals(final Object obj)
  {
    // Equal to any SymbolType with the same ID, including one defined by an extension, since only
    // IDs are compared.
    return (obj instanceof SymbolType)
      ? (getID().equals(((SymbolType)obj).getID()))
      : false;
  }

  @Override
  public int hashCode()
  {
    return getID().hashCode();
  }
}
