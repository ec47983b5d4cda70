/*
 * Receives SwimlaneSettingsModel changes, one method per kind of change, each given the event
 * describing it.
 */
package se.pelrabex.mt.gui;

import java.util.EventListener;

public interface SwimlaneSettingsListener extends EventListener {
	public void swimlaneAdded(SwimlaneSettingsEvent evt);

	public void swimlaneRemoved(SwimlaneSettingsEvent evt);

	public void swimlaneRelationAdded(SwimlaneSettingsEvent evt);

	public void swimlaneRelationRemoved(SwimlaneSettingsEvent evt);
}
