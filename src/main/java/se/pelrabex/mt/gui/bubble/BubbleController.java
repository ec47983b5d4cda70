/*
 * Links a search field and a completion popup list inside a symbol bubble editor, and records
 * whether the user's result is a typed text or a chosen search match. setCompletionList and
 * setSearchField register listeners that call into both components, so both must be set before any
 * key, load or selection event arrives. Typing records the text and clears the match. Moving the
 * list selection writes the row's title into the field and records the match. Accepting a list
 * item stores the match and asks the editor to accept. The result starts as the constructor's
 * title text, with no match.
 */
package se.pelrabex.mt.gui.bubble;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class BubbleController {
    private final SymbolBubbleEditor bubbleEditor;

    private BubbleSearchField searchField;
    private CompletionList completionList;

    /**
     * Result state read by the editor: a chosen match or free text; selectedText starts as the
     * title, so an untouched bubble reports its original text.
     */
    private SearchMatch selectedSearchMatch;
    private String selectedText = "";

    private SearchMatchListFactory searchMatchListFactory;

    public BubbleController(SymbolBubbleEditor bubbleEditor, String title) {
	this.bubbleEditor = bubbleEditor;
	selectedText = title;
    }

    /**
     * Selection changes copy the row into the field and record it as the match; an item event
     * (double click or CompletionList.accept) closes the editor with that match.
     */
    public void setCompletionList(CompletionList list) {
	completionList = list;
	completionList.getSelectionModel().
		addListSelectionListener(new CompletionListSelectionListener());
	completionList.addItemListener(new CompletionListItemListener());
    }

    /**
     * Call after setCompletionList, because the key and load listeners registered here call
     * completionList directly.
     */
    public void setSearchField(BubbleSearchField searchField) {
	this.searchField = searchField;
	searchField.addSearchListener(new SearchFieldLoadListener());
	searchField.getSearchComponent().addKeyListener(
		new SearchFieldKeyListener());
	searchField.getSearchComponent().
		addDocumentListener(new SearchFieldDocumentListener());
    }

    /**
     * showList only pops up when the field's target component is currently on screen.
     */
    public void setListModel(ListModel model) {
	completionList.setModel(model);
	completionList.showList();
    }

    public void setSearchMatchListFactory(SearchMatchListFactory factory) {
	this.searchMatchListFactory = factory;
    }

    public Action getRefreshAction() {
	Action reload = new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		refresh();
	    }
	};
	reload.putValue(Action.SMALL_ICON, new HiDpiIcon(getClass().getResource("/icons/16x16/refresh2.png")));
	return reload;
    }

    public Action getShowMoreAction() {
	Action showMore = new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// The icon is chosen from the state before the toggle: if text settings were showing they
		// become hidden and the initial ui/11 icon returns, otherwise ui/15 is shown.
		Icon newIcon = bubbleEditor.isShowTextSettings() ? new HiDpiIcon(URLS.createURL("icon:ui/11")) : new HiDpiIcon(URLS.createURL("icon:ui/15"));
		bubbleEditor.setShowTextSettings(!bubbleEditor.isShowTextSettings());
		this.putValue(Action.SMALL_ICON, newIcon);
	    }
	};
	showMore.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:ui/11")));
	return showMore;
    }

    /**
     * Needs a factory from setSearchMatchListFactory first; clears the factory's matches and hides
     * the popup.
     */
    public void refresh() {
	searchMatchListFactory.clear();
	completionList.hideList();
    }

    public void completionMoveDown() {
	// Before the popup has ever been created there is nothing to move through, so the current text
	// is set again through setText (not the no-trigger variant) to run the search anew.
	if (!completionList.hasBeenInitilized()) {
	    searchField.setText(searchField.getText());
	} else {
	    completionList.selectNext();
	}
    }

    public void completionMoveUp() {
	if (!completionList.hasBeenInitilized()) {
	    searchField.setText(searchField.getText());
	} else {
	    completionList.selectPrevious();
	}
    }

    public void closeWithMatchFromList(SearchMatch selected) {
	selectedSearchMatch = selected;
	// Clearing the text makes isTextSelected false, so the editor reads only the match when it
	// accepts.
	selectedText = null;
	bubbleEditor.accept();
    }

    public boolean isObjectSelected() {
	return selectedSearchMatch != null;
    }

    public boolean isTextSelected() {
	return selectedText != null;
    }

    /**
     * The match's id, or null when the result is free text.
     */
    public Long getSelectedObject() {
	return selectedSearchMatch != null ? selectedSearchMatch.
		getId() : null;
    }

    public String getSelectedText() {
	return selectedText;
    }

    private void onCompletionSelected(SearchMatch row) {
	if (row != null) {
	    // Setting the field text fires the document listener synchronously, which runs
	    // onTextChanged and clears the match; the two assignments below must come after it to
	    // restore the row as the result.
	    searchField.setTextWithoutTriggerSearch(row.getTitle());
	    selectedSearchMatch = row;
	    selectedText = null;
	} else {
	    // A null row clears the match but leaves selectedText as it is.
	    selectedSearchMatch = null;
	}
    }

    private void onTextChanged() {
	// Any document change, including programmatic ones, makes the field text the result; getText
	// turns the placeholder back into soft hyphens.
	selectedText = searchField.getText();
	selectedSearchMatch = null;
    }

    private class SearchFieldLoadListener implements
	    BubbleSearchLoadListener {

	@Override
	public void loadStarted() {
	}

	@Override
	public void loadFinished(ListModel loadedModel) {
	    // A null model (failed load) or an empty one hides the popup instead of showing an empty
	    // list.
	    if (loadedModel != null && loadedModel.getSize() > 0) {
		setListModel(loadedModel);
	    } else {
		completionList.hideList();
	    }
	}
    }

    private class SearchFieldKeyListener extends KeyAdapter {
	@Override
	public void keyPressed(KeyEvent e) {
	    if (e.getKeyCode() == KeyEvent.VK_UP) {
		completionMoveUp();
	    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
		completionMoveDown();
	    } else if (e.getKeyCode() != KeyEvent.VK_ENTER) {
		completionList.hideList();
	    }
	}
    }

    /**
     * All three document callbacks funnel into onTextChanged.
     */
    private class SearchFieldDocumentListener implements
	    DocumentListener {
	@Override
	public void insertUpdate(DocumentEvent e) {
	    changed();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
	    changed();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	    changed();
	}

	private void changed() {
	    onTextChanged();
	}
    }

    private class CompletionListSelectionListener implements
	    ListSelectionListener {
	@Override
	public void valueChanged(ListSelectionEvent e) {
	    int index = completionList.getSelectedRow();
	    // A row of -1, as when the popup hides and clears the selection, is ignored, so the last
	    // recorded result survives hiding.
	    if (index != -1) {
		Object selected = completionList.getModel().
			getElementAt(index);
		if (selected instanceof SearchMatch) {
		    onCompletionSelected((SearchMatch) selected);
		} else {
		    onCompletionSelected(null);
		}
	    }
	}
    }

    private class CompletionListItemListener implements ItemListener {
	@Override
	public void itemStateChanged(ItemEvent e) {
	    Object obj = e.getItem();
	    // Only SearchMatch items close the editor; other item types are ignored.
	    if (obj instanceof SearchMatch) {
		closeWithMatchFromList((SearchMatch) obj);
	    }
	}
    }
}
