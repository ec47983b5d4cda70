package se.pelrabex.extender;

import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;

/**
 * The <code>UnknownModelType</code> class represents an "unknown" model.
 */
public class UnknownModelType implements ModelType
{
  /**
   * The unknown model type's id.
   */
  private String typeID;

  /**
   * Base constructor for this unknown model type class.
   *
   * @param typeID the unknown model type id
   */
  public UnknownModelType(final String typeID)
  {
    // A null ID is stored as "null" so equals and hashCode never see null.
    this.typeID = (typeID != null)? typeID : "null";
  }

  @Override
  public ModelExtension definedBy()
  {
    return DefaultModelExtension.getDefaultModelExtension();
  }

  @Override
  public ModelFamily getFamily()
  {
    // Each call builds a new empty family. UnknownFamily keeps Object identity, so families from
    // two calls are not equal.
    return new UnknownFamily();
  }

  @Override
  public String getID()
  {
    return typeID;
  }

  @Override
  public String getName()
  {
    return "Unknown model type";
  }

  public String getName(final Locale locale)
  {
    return getName();
  }

  @Override
  public boolean equals(final Object obj)
  {
    // Equality is by ID against any ModelType, including real ones with the same ID.
    return (obj instanceof ModelType)
      ? (getID().equals(((ModelType)obj).getID()))
      : false;
  }

  @Override
  public int hashCode()
  {
    return getID().hashCode();
  }
}
