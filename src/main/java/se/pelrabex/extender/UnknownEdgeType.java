package se.pelrabex.extender;

import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;

/**
 * The <code>UnknownEdgeType</code> class represents an "unknown" edge type.
 */
public class UnknownEdgeType implements EdgeType
{
  /**
   * The unknown edge type id.
   */
  private String typeID;

  /**
   * Base constructor for this unknown edge type class.
   *
   * @param typeID the unknown edge type id
   */
  public UnknownEdgeType(final String typeID)
  {
    // A null ID is stored as the text "null", so getID, equals and hashCode never see null. Such a
    // placeholder equals any edge type whose ID is literally "null".
    this.typeID = (typeID != null)? typeID : "null";
  }

  @Override
  public String getForwardName()
  {
    return "Unknown edge type";
  }

  public String getForwardName(Locale locale)
  {
    return getForwardName();
  }

  @Override
  public String getReverseName()
  {
    return "Unknown edge type";
  }

  public String getReverseName(Locale locale)
  {
    return getReverseName();
  }

  @Override
  public String getID()
  {
    return typeID;
  }

  @Override
  public String getName()
  {
    return "Unknown edge type";
  }

  public String getName(Locale locale)
  {
    return getName();
  }

  /**
   * An unknown edge type has no reverse, so callers get null.
   */
  public EdgeType getReverseType()
  {
    return null;
  }

  public ModelExtension definedBy()
  {
    return DefaultModelExtension.getDefaultModelExtension();
  }

  @Override
  public boolean equals(final Object obj)
  {
    // Equality is by ID against any EdgeType, so this placeholder equals a real edge type with the
    // same ID.
    return (obj instanceof EdgeType)
      ? (getID().equals(((EdgeType)obj).getID()))
      : false;
  }

  @Override
  public int hashCode()
  {
    return getID().hashCode();
  }
}
