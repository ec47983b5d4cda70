package se.pelrabex.extensions.publish;

/**
 * A publish profile that its {@link PublishService} can edit.
 */
public interface MutablePublishProfile extends PublishProfile {
}
