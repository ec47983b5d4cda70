package se.pelrabex.config;

/**
 * A setting of an application or repository profile. Simple preferences and
 * complex preferences (holding several values) share this type.
 */
public interface Preference {
}
