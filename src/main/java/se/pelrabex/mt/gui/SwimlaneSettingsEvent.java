/*
 * Carries one change of a SwimlaneSettingsModel to its listeners as an AWTEvent whose id names the
 * kind of change. Swimlane added or removed events hold only the swimlane's entry; relation events
 * hold the swimlane type as from and the related type as to, and only an added relation also holds
 * the edge type. Fields a constructor does not set stay null.
 */
package se.pelrabex.mt.gui;

import java.awt.AWTEvent;
import java.util.Map;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

public class SwimlaneSettingsEvent extends AWTEvent {

	public static final int SWIMLANE_ADDED = 0;
	public static final int SWIMLANE_REMOVED = 1;
	public static final int SWIMLANE_RELATION_ADDED = 2;
	public static final int SWIMLANE_RELATION_REMOVED = 3;

	private final Map.Entry<SymbolType, Map<SymbolType, EdgeType>> swimlaneSetting;
	private final SymbolType from;
	private final SymbolType to;
	private final EdgeType edge;

	public SwimlaneSettingsEvent(Object source, int id,
			Map.Entry<SymbolType, Map<SymbolType, EdgeType>> swimlaneSetting) {
		this(source, id, swimlaneSetting, null, null, null);
	}

	/**
	 * Takes the relation-added id; edge is the type of the new relation.
	 */
	public SwimlaneSettingsEvent(Object source, SymbolType from, EdgeType edge,
			SymbolType to) {
		this(source, SWIMLANE_RELATION_ADDED, null, from, edge, to);
	}

	/**
	 * Takes the relation-removed id and leaves edge null.
	 */
	public SwimlaneSettingsEvent(Object source, SymbolType from, SymbolType to) {
		this(source, SWIMLANE_RELATION_REMOVED, null, from, null, to);
	}

	private SwimlaneSettingsEvent(Object source, int id,
			Map.Entry<SymbolType, Map<SymbolType, EdgeType>> setting,
			SymbolType from, EdgeType edge, SymbolType to) {
		super(source, id);
		this.swimlaneSetting = setting;
		this.from = from;
		this.to = to;
		this.edge = edge;
	}

	public EdgeType getEdge() {
		return edge;
	}

	public SymbolType getTo() {
		return to;
	}

	public SymbolType getFrom() {
		return from;
	}

	public Map.Entry<SymbolType, Map<SymbolType, EdgeType>> getSwimlaneSetting() {
		return swimlaneSetting;
	}
}
