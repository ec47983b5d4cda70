package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Notified when workflow roles in a workspace change.
 */
@FunctionalInterface
public interface WorkflowRoleListener {

    /**
     * @param workspace the workspace
     * @param role the changed role
     */
    void workflowRoleChanged(MTWorkspace workspace, MTRole role);
}
