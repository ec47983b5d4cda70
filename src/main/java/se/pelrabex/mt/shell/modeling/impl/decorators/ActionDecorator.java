/*
 * Shows a small bar of action icons below the vertex under the mouse pointer and runs the chosen
 * action when an icon is clicked. Mouse moves drive a three-state machine. On entering a vertex,
 * setVertex builds the list of actions from the vertex's symbol and lays out the bar. hoverBounds,
 * the union of the vertex and the bar, decides whether the bar stays shown. Actions either look up
 * breakdown models in a background worker, open the shell's editor for the symbol, or open a popup
 * for a revision-locked symbol whose confirmed operation runs in another worker. The optional
 * quick-draw decorator is consulted so that moving from its bar into this one keeps this bar open.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.BreakdownsPopup;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.SymbolRevisionTransitionEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ActionDecorator implements ViewDecorator {

	/**
	 * Loaded once per class; getName and the confirmation message of the revision popup both read
	 * their texts from it.
	 */
	private static final ResourceBundle langBundle = Babel.getInstance()
			.getLanguageBundle();

	/**
	 * Pixel sizes used by HoverBar.calculateBounds: each icon cell is 16 square, the bar sits 5
	 * below the vertex, cells are 5 apart and the bar has 3 of padding on every side.
	 */
	private static final int ICON_SIZE = 16;
	private static final int SPACE_FROM_SYMBOL = 5;
	private static final int SPACE_BETWEEN_ICONS = 5;
	private static final int PADDING = 3;

	private DefaultModelingController controller;
	private DefaultModelingView view;
	private DrawableIconFactory iconFactory;
	/**
	 * Vertex bounds widened to include the bar; while ACTIVE, a pointer inside this rectangle
	 * keeps the bar shown. Only setVertex assigns it.
	 */
	private Rectangle hoverBounds;
	private MTCompleteVertex vertex;
	/**
	 * Bounds taken when the vertex was chosen; in HIDDEN state the decorator returns to INACTIVE
	 * only once the pointer leaves them.
	 */
	private Rectangle vertexBounds;
	/**
	 * Null when the chosen vertex offers no actions, which makes isActive false even while the
	 * state is ACTIVE.
	 */
	private HoverBar hoverBar;
	private QuickDrawDecorator quickDrawDecorator;
	private final Icon unapprove;

	private Icon getUnapproveImage() {
		return new HiDpiIcon(URLS.createURL("icon:t16/wf_small_maintenance.png"));
	}

	/**
	 * INACTIVE: no vertex chosen; ACTIVE: the bar of the chosen vertex may show; HIDDEN: stopHover
	 * suppressed the bar until the pointer leaves the vertex.
	 */
	private enum State {
		INACTIVE, ACTIVE, HIDDEN;
	}

	private State state = State.INACTIVE;

	public ActionDecorator(DefaultModelingController controller, DefaultModelingView view) {
		this.controller = controller;
		this.view = view;
		unapprove = getUnapproveImage();
	}

	public void setQuickDrawDecorator(QuickDrawDecorator quickDrawDecorator) {
		this.quickDrawDecorator = quickDrawDecorator;
	}

	/**
	 * Gibt die Bounds der hoverBar oder null zurück, falls diese (noch) nicht
	 * existiert
	 */
	public Rectangle getHoverBounds() {
		return hoverBar == null ? null : hoverBar.getBounds();
	}

	/**
	 * Öffnet den Editor zum Bearbeiten einer Symbol Revision.
	 *
	 * @param vertex Einer der Vertices welchen der Editor beinhalten soll.
	 *               <code>vertex.getSymbol().isRevisionLocked()</code> muss
	 *               <code>true</code> ergeben.
	 */
	public void editLockedSymbol(MTCompleteVertex vertex) {
		// Both conditions are checked here again, so a call for an unlocked symbol or a model that
		// can't be edited does nothing.
		if (vertex.getSymbol().isRevisionLocked() && controller.getModel().getEditState().isEditable()) {
			SymbolRevisionTransitionEditor editor = new SymbolRevisionTransitionEditor(vertex.getSymbol());
			RevisionTransitionPopup ui = new RevisionTransitionPopup((Window) view.getTopLevelAncestor(),
					vertex.getSymbol().getTitle());
			ui.setEditor(editor);
			// The popup is anchored at the vertex centre, in view coordinates.
			Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
			ui.show(view.getViewComponent(), p.x, p.y);
		}
	}

	@Override
	public UUID getUUID() {
		return UUID.fromString("fa15492e-b582-455f-b59c-6d25ef905fb9");
	}

	@Override
	public String getName() {
		return langBundle.getString("ActionDecorator.name");
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_right.png"));
	}

	@Override
	public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {
	}

	@Override
	public void setIconFactory(DrawableIconFactory iconFactory) {
		this.iconFactory = iconFactory;
	}

	@Override
	public void setModelingRules(List<ModelingRules> modelingRules) {
	}

	@Override
	public void paint(Graphics2D g) {
		if (isActive()) {
			// Paints on a copy so the colour set by the bar does not carry over to the caller's
			// Graphics.
			g = (Graphics2D) g.create();
			hoverBar.paint(g);
		}
	}

	@Override
	public boolean isActive() {
		// Both checks are needed because setVertex can leave the state ACTIVE with no bar when the
		// vertex has no actions.
		return state == State.ACTIVE && hoverBar != null;
	}

	@Override
	public boolean isHovering(MTCompleteVertex vertex) {
		return isActive() && this.vertex == vertex;
	}

	@Override
	public void stopHover() {
		// Only ACTIVE moves to HIDDEN; in the other states the call just repaints.
		if (state == State.ACTIVE) {
			state = State.HIDDEN;
		}
		view.repaint();
	}

	@Override
	public boolean mousePressed(Point p) {
		if (isActive()) {
			return hoverBar.mousePressed(p);
		}
		return false;
	}

	@Override
	public void mouseReleased(Point p) {
	}

	@Override
	public boolean keyPressed(KeyEvent e) {
		return false;
	}

	@Override
	public void mouseMoved(Point p) {
		// The lookup runs on every move, whatever the state.
		MTCompleteVertex v = findVertex(p);
		switch (state) {
		case INACTIVE:
			if (v != null) {
				setVertex(v);
				setState(State.ACTIVE);
			}
			break;
		case ACTIVE:
			if (v != null && v != vertex) {
				// The pointer is still inside the current vertex but the model reports another one
				// there, so the bar switches to that vertex; a vertex reached after leaving the
				// current one goes through the checks below instead.
				if (vertex.getBounds().contains(p)) {
					setVertex(v);
					setState(State.ACTIVE);
				} else if (hoverBounds.contains(p)) {
					// keeps the active state, if the mousecursor enters the bar across vertex
					// boundaries
				} else if (quickDrawDecorator != null && quickDrawDecorator.isHovering(vertex)
						&& quickDrawDecorator.getHoverBounds().contains(p)) {
					// keeps the active state, if the mousecursor enters the bar going from the
					// quickdraw-bounds.
				} else {
					// The bar is not moved straight to v; the next move arrives in INACTIVE state
					// and selects v there.
					setState(State.INACTIVE);
				}
			} else if (!hoverBounds.contains(p)
					&& (quickDrawDecorator == null || !quickDrawDecorator.isHovering(vertex)
							|| !quickDrawDecorator.getHoverBounds().contains(p))) {
				// Reached over no vertex or over the current one, when p is outside hoverBounds
				// and also outside the bar of a quick-draw decorator hovering the same vertex.
				setState(State.INACTIVE);
			}
			break;
		case HIDDEN:
			// The bar comes back only after the pointer leaves the vertex and a later move finds a
			// vertex again.
			if (!vertexBounds.contains(p)) {
				setState(State.INACTIVE);
			}
			break;
		default:
			break;
		}
		// Passes the pointer on after any state change so the bar can highlight the icon under it.
		if (isActive()) {
			hoverBar.mouseMoved(p);
		}
		view.repaint();
	}

	@Override
	public Cursor getCursor(Point p) {
		if (isActive()) {
			return hoverBar.getCursor(p);
		}
		return null;
	}

	private void setVertex(MTCompleteVertex vertex) {
		this.vertex = vertex;
		this.vertexBounds = vertex.getBounds();
		List<HoverAction> actions = createActions(vertex);
		// Starts as the vertex bounds and, when a bar exists, grows to the smallest rectangle
		// holding both; e.g. vertex (100,100,40,30) with a bar (98,135,43,22) gives
		// (98,100,43,57).
		hoverBounds = vertex.getBounds();
		if (actions.isEmpty()) {
			hoverBar = null;
		} else {
			// HoverBar's constructor lays itself out from this.vertex, so the vertex must be
			// assigned first, as done above.
			hoverBar = new HoverBar(actions);
			hoverBounds.add(hoverBar.getBounds());
		}
	}

	private void setState(State state) {
		this.state = state;
		view.repaint();
	}

	private MTCompleteVertex findVertex(Point p) {
		return controller.getModel().getVertex(p, false, new ArrayList<>());
	}

	private List<HoverAction> createActions(MTCompleteVertex vertex) {
		// The order of the additions below is the left-to-right order of the icons in the bar.
		List<HoverAction> actions = new ArrayList<>();
		if (hasBreakdowns(vertex)) {
			HoverAction action = new HoverAction() {

				@Override
				public void actionPerformed(ActionEvent e, Point p) {
					// p is the press point handed over by HoverBar.mousePressed; the worker shows
					// its model list there.
					new BreakdownWorker(vertex, p).execute();
				}
			};
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/nav_down.png")));
			actions.add(action);
		}
		if (hasDescriptions(vertex)) {
			HoverAction action = new HoverAction() {

				@Override
				public void actionPerformed(ActionEvent e, Point p) {
					controller.getShell().edit(vertex.getSymbol(), "description");
				}
			};
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/text.png")));
			actions.add(action);
		}
		if (hasFields(vertex)) {
			HoverAction action = new HoverAction() {

				@Override
				public void actionPerformed(ActionEvent e, Point p) {
					controller.getShell().edit(vertex.getSymbol(), "attributes");
				}
			};
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/document_text.png")));
			actions.add(action);
		}
		if (hasDocuments(vertex)) {
			HoverAction action = new HoverAction() {

				@Override
				public void actionPerformed(ActionEvent e, Point p) {
					controller.getShell().edit(vertex.getSymbol(), "documents");
				}
			};
			action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png")));
			actions.add(action);
		}
		// The icon appears only for a revision-locked symbol in an editable model; the click goes
		// through editLockedSymbol, which checks again.
		if (vertex.getSymbol().isRevisionLocked() && vertex.getModel().getEditState().isEditable()) {
			HoverAction action = new HoverAction() {

				@Override
				public void actionPerformed(ActionEvent e, Point p) {
					editLockedSymbol(vertex);
				}
			};
			action.putValue(Action.SMALL_ICON, unapprove);
			actions.add(action);
		}
		return actions;
	}

	private boolean hasBreakdowns(MTCompleteVertex vertex) {
		// A breakdown symbol itself never gets the breakdown icon.
		if (vertex.isBreakdownSymbol()) {
			return false;
		}
		Collection<String> breakdownUUIDs = vertex.getSymbol().getBreakdownUUIDs();
		// A single breakdown equal to the model being shown counts as none; any other single UUID,
		// or two or more, gives true, and none gives false.
		if (breakdownUUIDs.size() == 1) {
			return !breakdownUUIDs.iterator().next().equals(vertex.getModel().getUUID());
		} else {
			return !breakdownUUIDs.isEmpty();
		}
	}

	private boolean hasDocuments(MTCompleteVertex vertex) {
		// Documents from any extension provider count, as do the symbol's own documents.
		for (String string : vertex.getSymbol().getExtensionDocumentProviders()) {
			if (!vertex.getSymbol().getExtensionDocuments(string).isEmpty()) {
				return true;
			}
		}
		if (!vertex.getSymbol().getDocuments().isEmpty()) {
			return true;
		}
		return false;
	}

	private boolean hasDescriptions(MTCompleteVertex vertex) {
		// Non-empty rich-text attributes count as descriptions and every other non-empty attribute
		// as a field, so one symbol can show both icons.
		return !vertex.getSymbol().getAttributes(
				attr -> !attr.isEmpty() && attr.getType().getDataType().equals("se.pelrabex.rich.text")).isEmpty();
	}

	private boolean hasFields(MTCompleteVertex vertex) {
		return !vertex.getSymbol()
				.getAttributes(
						attr -> !attr.isEmpty()
								&& !attr.getType().getDataType().equals("se.pelrabex.rich.text"))
				.isEmpty();
	}

	/**
	 * Lets bar actions receive the press point; the plain Swing entry point forwards null as the
	 * point.
	 */
	private abstract static class HoverAction extends AbstractAction {

		public abstract void actionPerformed(ActionEvent e, Point p);

		@Override
		public void actionPerformed(ActionEvent e) {
			actionPerformed(e, null);
		}
	}

	private class HoverBar {
		private Rectangle bounds;

		private Point mouseMovePoint = new Point(0, 0);

		private List<HoverAction> actions;
		/**
		 * Keys are the icon cells built in calculateBounds. HashMap order is unspecified, but the
		 * cells don't overlap, so a point hits at most one.
		 */
		private Map<Rectangle, HoverAction> actionMap = new HashMap<>();

		public HoverBar(List<HoverAction> actions) {
			this.actions = actions;
			calculateBounds();
		}

		public Rectangle getBounds() {
			return bounds;
		}

		public void paint(Graphics2D g) {
			Composite oldComposite = g.getComposite();
			g.setComposite(getDefaultComposite());
			RoundRectangle2D outline = new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 4, 4);
			g.setColor(new Color(240, 240, 240));
			g.fill(outline);

			for (Map.Entry<Rectangle, HoverAction> entry : actionMap.entrySet()) {
				Rectangle r = entry.getKey();
				HoverAction action = entry.getValue();
				Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
				if (icon != null) {
					// The icon under the last pointer position is drawn opaque and the others at
					// 70 percent.
					g.setComposite(getIconComposite(r));
					// Centres the icon in its 16-pixel cell; a larger icon gets a negative offset
					// and spills past the cell.
					int x = r.x + (r.width - icon.getIconWidth()) / 2;
					int y = r.y + (r.height - icon.getIconHeight()) / 2;
					icon.paintIcon(null, g, x, y);
				}
			}
			g.setComposite(getDefaultComposite());
			g.setColor(new Color(220, 220, 220));
			g.draw(outline);
			// Restores the composite that was in place on entry; the colour stays changed on the
			// copy.
			g.setComposite(oldComposite);
		}

		public void mouseMoved(Point p) {
			mouseMovePoint = p;
		}

		public boolean mousePressed(Point p) {
			for (Map.Entry<Rectangle, HoverAction> entry : actionMap.entrySet()) {
				if (entry.getKey().contains(p)) {
					// Runs the action synchronously on the calling thread, with the bar as the
					// event source.
					entry.getValue().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null), p);
					return true;
				}
			}
			return false;
		}

		public Cursor getCursor(Point p) {
			for (Map.Entry<Rectangle, HoverAction> entry : actionMap.entrySet()) {
				if (entry.getKey().contains(p)) {
					return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
				}
			}
			return null;
		}

		private void calculateBounds() {
			// Never called with an empty list, as setVertex builds no bar then. Worked example:
			// three actions give length 3*16+2*5 = 58; with vertex (100,100,40,30) the bar is x =
			// 100+(40-58)/2-3 = 88, y = 135, width 64, height 22, and the cells start at x 91, 112
			// and 133, y 138.
			int length = actions.size() * ICON_SIZE + (actions.size() - 1) * SPACE_BETWEEN_ICONS;
			Rectangle vb = vertex.getBounds();
			bounds = new Rectangle(vb.x + (vb.width - length) / 2 - PADDING,
					vb.y + vb.height + SPACE_FROM_SYMBOL, length + 2 * PADDING, ICON_SIZE + 2 * PADDING);
			for (int i = 0; i < actions.size(); i++) {
				int x = bounds.x + PADDING + i * (ICON_SIZE + SPACE_BETWEEN_ICONS);
				int y = bounds.y + PADDING;
				actionMap.put(new Rectangle(x, y, ICON_SIZE, ICON_SIZE), actions.get(i));
			}
		}

		private Composite getDefaultComposite() {
			return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1);
		}

		private Composite getIconComposite(Rectangle rect) {
			// mouseMovePoint starts at (0,0) until the first move is reported.
			if (rect.contains(mouseMovePoint)) {
				return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1);
			} else {
				return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
			}
		}
	}

	/**
	 * Looks up breakdown headers off the event thread, then, on the event thread, opens the only
	 * result directly or shows a popup listing several.
	 */
	private class BreakdownWorker extends SwingWorker<List<MTModelHeader>, Void> {
		private Point p;
		private MTCompleteVertex vertex;
		private MTCompleteEdge edge;

		public BreakdownWorker(MTCompleteVertex vertex, Point p) {
			this.vertex = vertex;
			this.p = p;
		}

		public BreakdownWorker(MTCompleteEdge edge, Point p) {
			this.edge = edge;
			this.p = p;
		}

		@Override
		protected List<MTModelHeader> doInBackground() throws Exception {
			if (vertex != null) {
				return vertex.getSymbol().findBreakdownHeaders();
			} else if (edge != null) {
				return edge.findBreakdownHeaders();
			}
			return new ArrayList<>();
		}

		@Override
		protected void done() {
			try {
				List<MTModelHeader> models = get();
				// Drops any entry equal to the vertex's model before counting; with no entries
				// left, nothing opens.
				models.remove(vertex.getModel());
				List<MTModelHeader> breakdowns = models;
				if (breakdowns.size() == 1) {
					controller.getShell().open(breakdowns.get(0));
				} else if (breakdowns.size() > 1) {
					view.showPopup(new BreakdownsPopup(controller.getShell(), breakdowns), p);
				}
			} catch (Exception e) {
				// Failures of the lookup or of opening are rethrown unchecked on the event thread.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Holds the operation the editor reports; confirming runs it in a background worker with a
	 * message built from the symbol title, and cancelling or hiding discards it.
	 */
	private static class RevisionTransitionPopup extends UIPopup {
		private MTRevisionOperation operation = null;
		private SymbolRevisionTransitionEditor editor;
		private String symbolTitle = null;

		RevisionTransitionPopup(Window parent, String symbolTitle) {
			super(parent, true, true);
			setPreferredArrowDirection(ShapeTools.Direction.LEFT);
			this.symbolTitle = symbolTitle;
		}

		@Override
		protected void onConfirm() {
			// A confirm before the editor has reported an operation does nothing.
			if (operation != null) {
				new SwingWorker<Void, Void>() {

					@Override
					protected Void doInBackground() throws Exception {
						// The format text from the bundle receives the symbol title as its
						// argument.
						operation.performOperation(String.format(langBundle.getString("ActionDecorator.automaticMessage"), symbolTitle));
						return null;
					}

					@Override
					protected void done() {
						try {
							get();
						} catch (ExecutionException | InterruptedException ex) {
							// A failed operation is only logged; the popup gets no result.
							Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
						}
					}

				}.execute();
			}
		}

		@Override
		protected void onCancel() {
			operation = null;
		}

		@Override
		protected void onHide() {
			onCancel();
		}

		/**
		 * (Re)settet den Contenteditor.
		 */
		void setEditor(SymbolRevisionTransitionEditor editor) {
			// Clears an operation left from an earlier editor so confirm can't run it.
			operation = null;
			this.editor = editor;
			setLayout(new BorderLayout());
			// Removes editors added by earlier calls so repeated calls leave exactly one.
			Stream.of(getContentPane().getComponents())
					.filter(component -> component instanceof SymbolRevisionTransitionEditor)
					.collect(Collectors.toList()).stream().forEach(component -> remove(component));
			add(editor, BorderLayout.CENTER);
			revalidate();
			// The callback stores the operation and enables confirm only when it has locks; an
			// operation with locks but no models closes the popup by itself.
			editor.load(op -> {
				operation = op;

				setConfirmButtonEnabled(op.hasLocks());
				if (op.hasLocks() && op.getModels().isEmpty()) {
					close(true);
				}
			});
		}
	}
}
