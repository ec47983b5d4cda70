/*
 * Placeholder symbol type with the fixed ID "UNREADABLE", which acts as its own single variant
 * like UnknownSymbolType and has an uneditable 50 by 50 default size. Unlike that class it keeps
 * no per-instance ID and does not override equals or hashCode, so two instances are equal only
 * when they are the same object.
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
 * The <code>UnreadableSymbolType</code> class represents an "unreadable" symbol type.
 */
public class UnreadableSymbolType implements SymbolType, SymbolVariant
{
  /**
   * The unreadable symbol type id.
   */
  public static final String TYPE_ID = "UNREADABLE";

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
    // New list on each call holding only this object, so changes to it are not kept.
    List<SymbolVariant> list = new ArrayList<SymbolVariant>();
    list.add(this);
    return list;
  }

  @Override
  public String getID()
  {
    return TYPE_ID;
  }

  @Override
  public String getName()
  {
    return "Unreadable symbol type";
  }

  public String getName(final Locale locale)
  {
    return getName();
  }
}
