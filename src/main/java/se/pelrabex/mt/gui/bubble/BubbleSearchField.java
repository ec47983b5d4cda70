/*
 * Wraps a UISearchField whose search model runs a SearchMatchListFactory on a SwingWorker and
 * passes the resulting list model to registered BubbleSearchLoadListeners. Each search notifies
 * the field's own search listeners and the load listeners at its start, and again when the worker
 * finishes. Soft hyphens (U+00AD) are shown in the field as the U+00AC character. The title is
 * converted on entry, getText converts back, and the search string drops the placeholder entirely.
 * A menu-shortcut-plus-minus binding inserts the placeholder at the caret. The editor is made
 * non-hideable while the field's context menu is open.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.icons.UIRunnableIcon;
import se.pelrabex.mt.ui.search.UISearchField;
import se.pelrabex.mt.ui.search.UISearchListener;
import se.pelrabex.mt.ui.search.UISearchModel;

public class BubbleSearchField {
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final UISearchField<Object> field;

    /**
     * Holds both load listeners and context-panel listeners, keyed by their listener class.
     */
    private final EventListenerList listeners = new EventListenerList();

    private final MTCompleteModel model;

    public BubbleSearchField(
	    final SymbolBubbleEditor editor,
	    SearchMatchListFactory factory,
	    MTCompleteModel model,
	    SymbolVariant variant,
	    String title,
	    Action reload,
	    Action showMore) {
	// show soft hyphens as a visible placeholder character while editing
	title = title.replaceAll("\u00ad", "\u00ac");

	this.model = model;
	final CompletionSearchModel searchModel
		= new CompletionSearchModel(factory, variant);
	// The editor is marked not hideable while the field's context menu is visible and hideable
	// again once it closes.
	this.field = new UISearchField<Object>(null, searchModel, reload, showMore) {

	    @Override
	    protected void contextMenuWillBecomeVisible() {
		editor.setHideable(false);
	    }

	    @Override
	    protected void contextMenuWillBecomeInvisible() {
		editor.setHideable(true);
	    }
	};
	this.field.setSearchHelp("");
	this.field.setFilterColor(Color.WHITE);
	// Placed without triggering a search, so building the field does not start a load.
	this.field.setTextWithoutTriggerSearch(title);
	this.field.setSelectOnFocus(true);
	this.field.setRunnableIcon(createIcon());

	// menu shortcut + minus inserts the soft hyphen placeholder, replacing any selection
	int modifierMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, modifierMask);
	// WHEN_IN_FOCUSED_WINDOW makes the shortcut fire whenever the field's window has focus, not
	// only when the field itself does.
	this.field.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "softh");
	this.field.getActionMap().put("softh", new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent ae) {
		int dot = BubbleSearchField.this.field.getDot();
		int mark = BubbleSearchField.this.field.getMark();
		// Dot and mark may be in either order, so they are normalised into the selected range
		// [start, end).
		int start = Math.min(dot, mark);
		int end = Math.max(dot, mark);

		String oldText = BubbleSearchField.this.field.getText();
		String prefix = oldText.substring(0, start);
		String replace = "\u00ac";
		String suffix = oldText.substring(end);

		String newText = prefix + replace + suffix;
		// Example: "abcdef" with range 1..4 gives "a¬ef", sizeChange 2, caret 4-2=2, just after
		// the placeholder. With no selection at 3, "abc¬def" gives sizeChange -1 and caret 4. With
		// a one-character selection the sizes match and the caret stays at end.
		int sizeChange = oldText.length() - newText.length();
		int caret;
		if (sizeChange > 0) {
		    // selection replaced by a single character
		    caret = end - sizeChange;
		} else if (sizeChange < 0) {
		    // add trailing character
		    caret = end + 1;
		} else {
		    caret = end;
		}

		BubbleSearchField.this.field.setTextWithoutTriggerSearch(newText);
		BubbleSearchField.this.field.setCaretPosition(caret);
	    }
	});
    }

    public void addSearchListener(BubbleSearchLoadListener listener) {
	listeners.add(BubbleSearchLoadListener.class, listener);
    }

    public void removeSearchListener(BubbleSearchLoadListener listener) {
	listeners.remove(BubbleSearchLoadListener.class, listener);
    }

    public void addContextPanelListener(ContextPanelListener listener) {
	listeners.add(ContextPanelListener.class, listener);
    }

    public void removeContextPanelListener(ContextPanelListener listener) {
	listeners.remove(ContextPanelListener.class, listener);
    }

    /**
     * Raw component; its text holds placeholders, unlike getText.
     */
    public UISearchField getSearchComponent() {
	return field;
    }

    public String getText() {
	// Converts placeholders back to real soft hyphens, so callers never see U+00AC.
	return field.getText().replaceAll("\u00ac", "\u00ad");
    }

    public void setText(String text) {
	// Unlike setTextWithoutTriggerSearch, this goes through the field's normal path, which the
	// controller uses to start a search.
	field.setText(text);
    }

    public void setTextWithoutTriggerSearch(String text) {
	field.setTextWithoutTriggerSearch(text);
    }

    private static UIRunnableIcon createIcon() {
	// 16x16 loading animation shown by the field while a search runs.
	return new UIBarsLoadIcon(new Dimension(16, 16), 3);
    }

    private void fireLoadStarted() {
	for (BubbleSearchLoadListener l
		: listeners.getListeners(BubbleSearchLoadListener.class)) {
	    l.loadStarted();
	}
    }

    private void fireLoadFinished(ListModel model) {
	for (BubbleSearchLoadListener l
		: listeners.getListeners(BubbleSearchLoadListener.class)) {
	    l.loadFinished(model);
	}
    }

    /**
     * Adapts the field's search requests to background loads; it keeps its own listener list for
     * the field's search start and finish callbacks.
     */
    private class CompletionSearchModel implements UISearchModel<Object> {
	private final EventListenerList listeners = new EventListenerList();

	private final SearchMatchListFactory factory;

	private final SymbolVariant variant;

	public CompletionSearchModel(
		SearchMatchListFactory factory,
		SymbolVariant variant) {
	    this.factory = factory;
	    this.variant = variant;
	}

	@Override
	public void addSearchListener(UISearchListener listener) {
	    listeners.add(UISearchListener.class, listener);
	}

	@Override
	public void removeSearchListener(UISearchListener listener) {
	    listeners.remove(UISearchListener.class, listener);
	}

	@Override
	public void search(String searchString, Object context) {
	    // Start is announced to both the field's listeners and the outer load listeners before the
	    // worker is queued; the query is trimmed first.
	    fireSearchModelStart();
	    fireLoadStarted();
	    new LoadWorker(searchString.trim()).execute();
	}

	@Override
	public void reset() {
	    throw new UnsupportedOperationException("Not supported.");
	}

	private void fireSearchModelStart() {
	    for (UISearchListener l
		    : listeners.getListeners(UISearchListener.class)) {
		l.searchStarted();
	    }
	}

	private void fireSearchModelFinished() {
	    for (UISearchListener l
		    : listeners.getListeners(UISearchListener.class)) {
		l.searchFinished();
	    }
	}

	private class LoadWorker extends SwingWorker<ListModel, Void> {
	    private final String searchString;

	    public LoadWorker(String searchString) {
		// Placeholders are removed, not converted, so "ab¬c" is searched as "abc".
		searchString = searchString.replace("\u00ac", "");
		this.searchString = searchString;
	    }

	    @Override
	    protected ListModel doInBackground() throws Exception {
		// Runs off the event thread, using the outer field's completion model and the variant's
		// type.
		return factory.create(model,
			variant.getType(), searchString);
	    }

	    @Override
	    protected void done() {
		// done runs on the event thread; the field's finish notice is sent first whatever the
		// outcome.
		fireSearchModelFinished();
		try {
		    fireLoadFinished(get());
		} catch (ExecutionException ex) {
		    // A failed load reports null so listeners can hide the list; the original cause is
		    // then rethrown on the event thread.
		    fireLoadFinished(null);
		    throw new RuntimeException(ex.getCause());
		} catch (InterruptedException ex) {
		    fireLoadFinished(null);
		    Logger.getLogger(LoadWorker.class.getName()).
			    log(Level.SEVERE, null, ex);
		}
	    }
	}
    }
}
