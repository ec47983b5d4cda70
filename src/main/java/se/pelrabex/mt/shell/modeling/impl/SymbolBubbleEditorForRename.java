/*
 * Opens a title editor bubble over a symbol vertex and turns the user's edit into one of three
 * abstract callbacks: change the title, replace the symbol with an existing one, or cancel. For a
 * non-draft model with vacancy checking on, a background lookup for a same-typed symbol with the
 * new title can first ask whether to reuse it, keep the new title, or cancel. A worker started in
 * the constructor collects the models the symbol takes part in. A renamed symbol found in more
 * than one model needs a confirmation before onChange runs. Subclasses supply the callbacks, and
 * showPopup places the editor at the vertex centre.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.gui.bubble.SearchMatchListFactory;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;

public abstract class SymbolBubbleEditorForRename {

    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTCompleteVertex vertex;
    /**
     * True only when vacancy checking was requested and the vertex's model is not in DRAFT state,
     * so draft models skip the duplicate-title lookup.
     */
    private final boolean checkTitleVacancy;
    /**
     * Like checkTitleVacancy, this is forced to false for DRAFT models, which makes changeHelper
     * skip the multi-model warning.
     */
    private final boolean checkForOccurrencesInOtherModels;
    private final DefaultModelingView view;
    /**
     * Collects in the background the models the symbol takes part in, keyed by model header.
     * changeHelper blocks on its result and treats more than one entry as use in several models. A
     * SwingWorker runs its task only once, so one result serves the whole editor instance.
     */
    private final SwingWorker<Map<MTModelHeader, Boolean>, Void> participatesInWorker = new SwingWorker<Map<MTModelHeader, Boolean>, Void>() {
        @Override
        protected Map<MTModelHeader, Boolean> doInBackground() throws Exception {
            return vertex.getSymbol().findParticipatesInModels();
        }

    };

    private final SearchMatchListFactory factory;

    public SymbolBubbleEditorForRename(MTCompleteVertex vertex, boolean checkVacancy, boolean checkForOccurrencesInOtherModels, DefaultModelingView view) {
        this.vertex = vertex;
        checkTitleVacancy = checkVacancy && vertex.getModel().getWorkflowState() != WorkflowState.DRAFT;
        this.checkForOccurrencesInOtherModels = checkForOccurrencesInOtherModels && vertex.getModel().getWorkflowState() != WorkflowState.DRAFT;
        this.view = view;
        // Reuses a registered SearchMatchListFactory when there is one. Otherwise it builds one
        // from the store and icon factory and registers it, so later editors share it.
        SearchMatchListFactory tmp = ExtensionFramework.getService(SearchMatchListFactory.class);

        if (tmp == null) {
            DrawableIconFactory iconFactory = ExtensionFramework.getService(DrawableIconFactory.class);
            tmp = new SearchMatchListFactory(ExtensionFramework.getStore(), iconFactory);
            ExtensionFramework.registerService(SearchMatchListFactory.class.getName(), tmp, null);
        }
        factory = tmp;
        // Started here from the constructor argument, not the DRAFT-filtered field, so the lookup
        // can run while the user is still typing.
        if (checkForOccurrencesInOtherModels) {
            participatesInWorker.execute();
        }

    }

    /**
     * Receives the accepted text and styling once every check has passed or the user has confirmed
     * a warning.
     */
    protected abstract void onChange(String text, Font font, Color fontColor, boolean colorEdited);

    /**
     * Receives the ID of an existing symbol that should take this vertex's place, either picked in
     * the editor or chosen through the duplicate dialog.
     */
    protected abstract void onReplace(long replaceWithId, Font font, Color fontColor, boolean colorEdited);

    protected abstract void onCancel();

    public void showPopup() {
        SymbolBubbleEditor editor = new SymbolBubbleEditor(vertex.getModel(), vertex.getVariant(), vertex.getSymbol().getRawTitle(), factory, vertex.getLabelFont(), null, vertex.isManualLabelColor()) {
            @Override
            protected void onChange(String text, Font font, Color fontColor, boolean colorEdited) {
                // Compared with the raw title, so an edit that only changes font or colour skips
                // both the duplicate check and the multi-model check.
                boolean newTitle = !text.equals(vertex.getSymbol().getRawTitle());
                if (checkTitleVacancy && newTitle) {
                    // The name lookup runs off the event thread. done() runs back on the event
                    // thread, where showing the dialog is allowed.
                    new CheckIfDuplicateWorker(vertex, text) {
                        @Override
                        protected void done() {
                            try {
                                MTSymbol symbolWithSameName = get();
                                // A match with this vertex's own symbol ID is not a duplicate. The
                                // lookup strips soft hyphens, so a title that differs from the
                                // current one only by soft hyphens finds the symbol itself.
                                if (symbolWithSameName != null && symbolWithSameName.getID() != vertex.getSymbolID()) {
                                    // Answer 0 replaces the symbol with the existing one and 1
                                    // keeps the new title; any other value, such as closing the
                                    // dialog, cancels.
                                    switch (DuplicateWarningDialog.showDialog(view)) {
                                        case 0:
                                            SymbolBubbleEditorForRename.this.onReplace(symbolWithSameName.getID(), font, fontColor, colorEdited);
                                            break;
                                        case 1:
                                            changeHelper(newTitle, text, font, fontColor, colorEdited);
                                            break;
                                        default:
                                            SymbolBubbleEditorForRename.this.onCancel();
                                    }
                                } else {
                                    changeHelper(newTitle, text, font, fontColor, colorEdited);
                                }
                            } catch (ExecutionException | InterruptedException ex) {
                                Logger.getLogger(SymbolBubbleEditorForRename.class.getName()).log(Level.SEVERE, null, ex);
                                SymbolBubbleEditorForRename.this.onCancel();
                            }
                        }
                    }.execute();
                } else {
                    changeHelper(newTitle, text, font, fontColor, colorEdited);
                }
            }

            @Override
            protected void onReplace(long replaceWithId, Font font, Color fontColor, boolean colorEdited) {
                SymbolBubbleEditorForRename.this.onReplace(replaceWithId, font, fontColor, colorEdited);
            }

            @Override
            protected void onCancel() {
                SymbolBubbleEditorForRename.this.onCancel();
            }

            // Final step before onChange: it applies the multi-model warning, but only for a real
            // title change when that check is enabled.
            private void changeHelper(boolean newTitle, String text, Font font, Color fontColor, boolean colorEdited) {
                boolean existInMultipleModels = false;
                if (checkForOccurrencesInOtherModels && newTitle) {
                    try {
                        // Blocks the event thread until the participation worker finishes. A
                        // failure is logged and counted as single-model use, so the change goes
                        // ahead without a warning.
                        existInMultipleModels = participatesInWorker.get().size() > 1;
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(SymbolBubbleEditorForRename.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                if (existInMultipleModels) {
                    int answer = ExistInOtherModelsWarningDialog.showDialog(view);
                    // Only answer 0 confirms the rename; every other answer cancels it.
                    if (answer == 0) {
                        SymbolBubbleEditorForRename.this.onChange(text, font, fontColor, colorEdited);
                    } else {
                        SymbolBubbleEditorForRename.this.onCancel();
                    }
                } else {
                    SymbolBubbleEditorForRename.this.onChange(text, font, fontColor, colorEdited);
                }
            }
        };
        // The centre of the vertex bounds, truncated to ints, is mapped through view.getViewPoint
        // to get the popup position.
        Point editorLocation = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
        editorLocation = view.getViewPoint(editorLocation);
        view.showPopup(editor, editorLocation);
        editor.setVisible(true);

    }

    /**
     * Background lookup of the first symbol of the vertex's type that already uses newName;
     * subclasses override done() to act on the result.
     */
    private static class CheckIfDuplicateWorker extends SwingWorker<MTSymbol, Double> {

        private MTCompleteVertex vertex;
        private String newName;

        public CheckIfDuplicateWorker(MTCompleteVertex vertex, String newName) {
            this.vertex = vertex;
            this.newName = newName;
        }

        @Override
        protected MTSymbol doInBackground() throws Exception {
            return findFirstSymbolWithName(this.vertex.getType(), newName);
        }
    }

    /**
     * Finds symbol IDs by name in the current workspace and current language, after removing soft
     * hyphens (U+00AD) from the name. It then loads those symbols and returns the first whose type
     * ID equals the given type's. It returns null when no name matches or no match has that type.
     */
    public static MTSymbol findFirstSymbolWithName(SymbolType type, String name) {
        MTStore store = ExtensionFramework.getStore();
        List<Long> symbols = store.getCurrentWorkspace().findSymbolsByName(name.replaceAll("\u00ad", ""), Arrays.asList(store.getCurrentLanguage()), true, false);
        if (symbols.isEmpty()) {
            return null;
        }
        MTSymbolQuery query = store.getCurrentWorkspace().createQuery().symbols().select(symbols);
        for (MTSymbol mtSymbol : query.execute().getIterator(MTSymbol.class)) {
            if (mtSymbol.getType().getID().equals(type.getID())) {
                return mtSymbol;
            }
        }
        return null;
    }

}
