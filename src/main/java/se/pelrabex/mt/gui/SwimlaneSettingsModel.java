/*
 * Keeps, for each swimlane symbol type in insertion order, the symbol types related to it and the
 * edge type of each relation, starting from a copy of the repository's default swimlane settings.
 * Changes notify registered listeners directly on the calling thread with a new
 * SwimlaneSettingsEvent. Two static methods write and read one model's relations as text in a
 * repository string property named by the model's UUID; load gives type ids, not SymbolType
 * objects.
 */
package se.pelrabex.mt.gui;

import galvovan.RepositoryConfigurationDudemeister;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

public class SwimlaneSettingsModel {

	/** The repository property of a model's settings, followed by its UUID. */
	private static final String PROPERTY = "swimlaneSettings.";

	/**
	 * The outer map keeps swimlane order; inner maps are LinkedHashMap except those created by
	 * addSwimlaneRelation, which are HashMap.
	 */
	private Map<SymbolType, Map<SymbolType, EdgeType>> settings;
	private EventListenerList listeners = new EventListenerList();

	/**
	 * Copies each inner map so edits here leave the inner maps of the returned defaults unchanged.
	 */
	public SwimlaneSettingsModel() {
		settings = new LinkedHashMap<SymbolType, Map<SymbolType, EdgeType>>();
		Map<SymbolType, Map<SymbolType, EdgeType>> copy = RepositoryConfigurationDudemeister
				.instance().getDefaultSwimlaneSettings();
		for (Map.Entry<SymbolType, Map<SymbolType, EdgeType>> e : copy
				.entrySet()) {
			settings.put(e.getKey(),
					new LinkedHashMap<SymbolType, EdgeType>(e.getValue()));
		}
	}

	/**
	 * Keeps the relations of the settings with the model in the repository,
	 * one line a relation: swimlane, symbol and relation type ids.
	 */
	public static void save(MTRepositoryConnection connection, String modelUUID,
			Map<SymbolType, Map<SymbolType, EdgeType>> settings) {
		// A swimlane with id S related to symbol id T by edge id E adds the line S T E; a swimlane
		// with no relations writes no line and is not stored.
		StringBuilder text = new StringBuilder();
		for (Map.Entry<SymbolType, Map<SymbolType, EdgeType>> e : settings
				.entrySet()) {
			for (Map.Entry<SymbolType, EdgeType> r : e.getValue().entrySet()) {
				text.append(e.getKey().getID()).append(' ')
						.append(r.getKey().getID()).append(' ')
						.append(r.getValue().getID()).append('\n');
			}
		}
		connection.setStringProperty(PROPERTY + modelUUID, text.toString());
	}

	/**
	 * @return the relations kept with the model, by type ids: for each
	 *         swimlane type, the relation type to each symbol type; empty if
	 *         the model has none
	 */
	public static Map<String, Map<String, String>> load(
			MTRepositoryConnection connection, String modelUUID) {
		Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
		String text = connection == null ? null : connection
				.getStringProperty(PROPERTY + modelUUID);
		// A null connection or absent property gives an empty map. Lines not splitting into
		// exactly three parts on single spaces after trimming are skipped, blank ones included; a
		// repeated swimlane and symbol pair keeps the last line's edge id, and the HashMaps keep
		// no order.
		for (String line : text == null ? new String[0] : text.split("\n")) {
			String[] ids = line.trim().split(" ");
			if (ids.length == 3) {
				result.computeIfAbsent(ids[0], k -> new HashMap<String, String>())
						.put(ids[1], ids[2]);
			}
		}
		return result;
	}

	public void addSwimlaneSettingsListener(SwimlaneSettingsListener l) {
		listeners.add(SwimlaneSettingsListener.class, l);
	}

	public void removeSwimlaneSettingsListener(SwimlaneSettingsListener l) {
		listeners.remove(SwimlaneSettingsListener.class, l);
	}

	public int getRowCount() {
		return settings.size();
	}

	/**
	 * Returns the live map, so changes through it fire no events.
	 */
	public Map<SymbolType, Map<SymbolType, EdgeType>> getSettings() {
		return settings;
	}

	/**
	 * For index 2 the first next() gives entry 0, then two loop steps give entries 1 and 2. An
	 * index at or past the size throws; a negative index on a non-empty map returns the first
	 * entry.
	 */
	public Map.Entry<SymbolType, Map<SymbolType, EdgeType>> getSwimlaneAt(
			int index) {
		if (index >= settings.size()) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		Iterator<Map.Entry<SymbolType, Map<SymbolType, EdgeType>>> it = settings
				.entrySet().iterator();
		Map.Entry<SymbolType, Map<SymbolType, EdgeType>> result = it.hasNext() ? it
				.next() : null;
		for (int i = 0; (it.hasNext() && i < index); i++) {
			result = it.next();
		}
		return result;
	}

	/**
	 * Returns a HashMap copy, empty for an unknown type, so callers cannot change settings through
	 * it; the copy does not keep relation order.
	 */
	public Map<SymbolType, EdgeType> getSwimlane(SymbolType type) {
		Map<SymbolType, EdgeType> result = settings.get(type);
		if (result == null) {
			return new HashMap<SymbolType, EdgeType>();
		}
		return new HashMap<SymbolType, EdgeType>(result);
	}

	/**
	 * Returns false and fires nothing when the type is already a swimlane or is related to any
	 * swimlane; otherwise adds it with no relations and fires with the stored inner map.
	 */
	public boolean addSwimlane(SymbolType type) {
		for (SymbolType t : settings.keySet()) {
			if (t.equals(type)) {
				return false;
			} else {
				Map<SymbolType, EdgeType> value = settings.get(t);
				for (SymbolType t2 : value.keySet()) {
					if (t2.equals(type)) {
						return false;
					}
				}
			}
		}
		settings.put(type, new LinkedHashMap<SymbolType, EdgeType>());
		fireSwimlaneAdded(new AbstractMap.SimpleEntry<SymbolType, Map<SymbolType, EdgeType>>(
				type, settings.get(type)));
		return true;
	}

	/**
	 * An unknown swimlane is created here without a swimlane-added event, and an existing relation
	 * to the same type gets its edge replaced; relation-added fires either way.
	 */
	public void addSwimlaneRelation(SymbolType from, EdgeType edge,
			SymbolType to) {
		Map<SymbolType, EdgeType> settingForSwimlaneType = settings.get(from);
		if (settingForSwimlaneType == null) {
			settingForSwimlaneType = new HashMap<SymbolType, EdgeType>();
			settings.put(from, settingForSwimlaneType);
		}
		settingForSwimlaneType.put(to, edge);
		fireSwimlaneRelationAdded(from, edge, to);
	}

	public void removeSwimlane(SymbolType type) {
		// Fires only when the type was a swimlane; the event carries its removed relations.
		Map<SymbolType, EdgeType> existed = settings.remove(type);
		if (existed != null) {
			fireSwimlaneRemoved(new AbstractMap.SimpleEntry<SymbolType, Map<SymbolType, EdgeType>>(
					type, existed));
		}
	}

	/**
	 * from must be a swimlane, or get returns null and this throws NullPointerException; the event
	 * fires even if to was not related.
	 */
	public void removeSwimlaneRelation(SymbolType from, SymbolType to) {
		settings.get(from).remove(to);
		fireSwimlaneRelationRemoved(from, to);
	}

	/**
	 * Matches swimlanes by id only, not related types.
	 */
	public boolean isSwimlane(String type) {
		for (Map.Entry<SymbolType, Map<SymbolType, EdgeType>> s : settings
				.entrySet()) {
			if (s.getKey().getID().equals(type)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * One event object goes to every listener in the order EventListenerList returns them; a
	 * listener that throws stops the rest.
	 */
	private void fireSwimlaneAdded(
			Map.Entry<SymbolType, Map<SymbolType, EdgeType>> setting) {
		SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent(this,
				SwimlaneSettingsEvent.SWIMLANE_ADDED, setting);
		for (SwimlaneSettingsListener l : listeners
				.getListeners(SwimlaneSettingsListener.class)) {
			l.swimlaneAdded(evt);
		}
	}

	private void fireSwimlaneRemoved(
			Map.Entry<SymbolType, Map<SymbolType, EdgeType>> setting) {
		SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent(this,
				SwimlaneSettingsEvent.SWIMLANE_REMOVED, setting);
		for (SwimlaneSettingsListener l : listeners
				.getListeners(SwimlaneSettingsListener.class)) {
			l.swimlaneRemoved(evt);
		}
	}

	private void fireSwimlaneRelationAdded(SymbolType from, EdgeType edge,
			SymbolType to) {
		SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent(this, from, edge,
				to);
		for (SwimlaneSettingsListener l : listeners
				.getListeners(SwimlaneSettingsListener.class)) {
			l.swimlaneRelationAdded(evt);
		}
	}

	private void fireSwimlaneRelationRemoved(SymbolType from, SymbolType to) {
		SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent(this, from, to);
		for (SwimlaneSettingsListener l : listeners
				.getListeners(SwimlaneSettingsListener.class)) {
			l.swimlaneRelationRemoved(evt);
		}
	}
}
