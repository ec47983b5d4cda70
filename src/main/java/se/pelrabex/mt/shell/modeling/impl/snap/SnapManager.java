/*
 * Keeps one snap object per model, keyed by the model's ID, and pushes the global on/off flag and
 * the current look-and-feel list to every snap it holds. The flag starts from the application
 * profile, and setEnabled writes it back only when the profile says the snap preference is
 * editable. getSnap creates snaps lazily and recomputes their enabled state on each call, and
 * getSnapSupports gathers the supports that are present.
 */
package se.pelrabex.mt.shell.modeling.impl.snap;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.gui.Grid;

public class SnapManager {

	/**
	 * Null until setLafs is called, so a snap created before then receives null.
	 */
	private List<ModelingLookAndFeel> lafs;
	private final Map<Long, SnapImpl> snaps = new HashMap<>();
	private boolean enabled = true;

	public SnapManager() {
		enabled = ApplicationProfileDudemeister.instance().isSnap();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.Snap)) {
			ApplicationProfileDudemeister.instance().setSnap(enabled);
		}
		// Pushes the raw flag without the forced-grid check; the next getSnap call applies that
		// check again.
		snaps.values().stream().forEach(s -> s.setEnabled(enabled));
	}

	public void setLafs(List<ModelingLookAndFeel> lafs) {
		this.lafs = lafs;
		snaps.values().stream().forEach(s -> s.updateInsets(lafs));
	}

	public Snap getSnap(MTCompleteModel model) {
		SnapImpl snap = snaps.computeIfAbsent(model.getID(), s -> new SnapImpl(model, lafs));
		// Recomputed on every request, so a forced grid turns snapping off even while the global
		// flag is on.
		snap.setEnabled(enabled && !isForceGrid());
		return snap;
	}

	public void removeSnap(MTCompleteModel model) {
		snaps.remove(model.getID());
	}

	public Collection<SnapSupport> getSnapSupports() {
		return snaps.values().stream().map(s -> s.getSnapSupport())
				.filter(support -> support.isPresent())
				.map(support -> support.get())
				.collect(Collectors.toList());
	}

	public static Snap emptySnap() {
		return new Snap() {
		};
	}

	/**
	 * The grid counts as forced when it is on and cannot be toggled off.
	 */
	private boolean isForceGrid() {
		return !Grid.instance().canToggle() && Grid.instance().isOn();
	}
}
