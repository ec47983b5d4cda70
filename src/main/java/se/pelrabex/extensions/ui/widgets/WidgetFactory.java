package se.pelrabex.extensions.ui.widgets;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Service creating the application's standard dialogs, renderers and
 * choosers, so that extensions look like the application itself. Extensions
 * may also register choosers for their own types of values.
 */
public interface WidgetFactory {

    /**
     * @param window the owner of the dialog
     * @param modal whether the dialog is modal
     * @param operation the revision operation to show
     * @return a dialog showing the progress and outcome of the operation
     */
    JDialog createRevisionOperationWidget(Window window, boolean modal, MTRevisionOperation operation);

    /**
     * @param modelType the type of the new model
     * @return a dialog creating a new model, or null if no workspace is open
     */
    JDialog createNewModelWidget(ModelType modelType);

    /**
     * @param modelType the type of the new model
     * @param onCreate called with the model once it has been created
     * @return a dialog creating a new model, or null if no workspace is open
     */
    JDialog createNewModelWidget(ModelType modelType, Consumer<MTCompleteModel> onCreate);

    /**
     * @param modelTypeID the id of the type of the new model
     * @param onCreate called with the model once it has been created
     * @return a dialog creating a new model, or null if no workspace is open
     */
    JDialog createNewModelWidget(String modelTypeID, Consumer<MTCompleteModel> onCreate);

    /**
     * Renderer drawing tree nodes the way the application's own trees do, so an extension's tree
     * looks like the rest of the program. The raw type means callers get unchecked warnings when
     * they assign it to a typed variable.
     */
    TreeCellRenderer createTreeRendererWidget();

    /**
     * Renderer for list cells in the application's style. Raw type, as for the tree renderer; the
     * values it is given are not narrowed by the signature.
     */
    ListCellRenderer createListRendererWidget();

    /**
     * Renderer for table cells in the application's style, for tables an extension shows in its
     * own dialogs or sidebars.
     */
    TableCellRenderer createTableRendererWidget();

    /**
     * @param modelType a model type
     * @param size the size of the icon
     * @return the icon of the model type
     */
    Icon createModelTypeIcon(ModelType modelType, Dimension size);

    /**
     * @param model the model to rename
     * @return a dialog renaming the model
     */
    JDialog createRenameModelWidget(MTModelHeader model);

    /**
     * Builder for popup menus styled like the application's. Use its list form to get modeling
     * actions grouped, with separators between groups and titled groups as sub menus, the same way
     * the modeling context menus are built.
     */
    MenuBuilderWidget getMenuBuilderWidget();

    /**
     * @return the types of values a chooser dialog can be created for
     */
    Collection<Class> getChoosableTypes();

    /**
     * @return the types of values a chooser dialog choosing several values
     * can be created for
     */
    Collection<Class> getMultiChoosableTypes();

    /**
     * Registers the chooser used for values of a type.
     *
     * @param <T> the type of the values
     * @param chooser the chooser
     * @param forClass the type of the values
     */
    <T> void addChooserWidget(ChooserWidget<T> chooser, Class<T> forClass);

    <T> void removeChooserWidget(ChooserWidget<T> chooser, Class<T> forClass);

    /**
     * @param <T> the type of the values
     * @param forClass the type of the values
     * @return the chooser registered for the type, or null
     */
    <T> ChooserWidget<T> getChooserWidget(Class<T> forClass);

    /**
     * Registers the chooser used to choose several values of a type.
     *
     * @param <T> the type of the values
     * @param chooser the chooser
     * @param forClass the type of the values
     */
    <T> void addMultiChooserWidget(MultiChooserWidget<T> chooser, Class<T> forClass);

    <T> void removeMultiChooserWidget(MultiChooserWidget<T> chooser, Class<T> forClass);

    /**
     * @param <T> the type of the values
     * @param forClass the type of the values
     * @return the chooser of several values registered for the type, or null
     */
    <T> MultiChooserWidget<T> getMultiChooserWidget(Class<T> forClass);

    /**
     * Creates a dialog in which the user chooses values of a type.
     *
     * @param <T> the type of the values
     * @param choosableType the type of the values
     * @param multiChooser true to choose several values
     * @param filter limits the values offered, may be null
     * @param callback receives the outcome of the dialog
     * @param parentFrame the owner of the dialog, may be null
     * @param modal whether the dialog is modal
     * @param hasRefresh whether the dialog has a button that resets the choice
     * @return the dialog
     */
    <T> JDialog createChooserDialog(Class<T> choosableType, boolean multiChooser, ChooserFilter<T> filter,
            ChooserDialogCallback<T> callback, Window parentFrame, boolean modal, boolean hasRefresh);

    /**
     * Creates a dialog in which the user chooses values of a type, with a
     * value chosen beforehand.
     *
     * @param <T> the type of the values
     * @param choosableType the type of the values
     * @param preselected the value chosen when the dialog opens, may be null
     * @param multiChooser true to choose several values
     * @param filter limits the values offered, may be null
     * @param callback receives the outcome of the dialog
     * @param parentFrame the owner of the dialog, may be null
     * @param modal whether the dialog is modal
     * @param hasRefresh whether the dialog has a button that resets the choice
     * @return the dialog
     */
    <T> JDialog createChooserDialog(Class<T> choosableType, T preselected, boolean multiChooser,
            ChooserFilter<T> filter, ChooserDialogCallback<T> callback, Window parentFrame, boolean modal,
            boolean hasRefresh);

    /**
     * Creates the filter offering the relation types the modeling rules allow
     * between two symbol types in a model type.
     *
     * @param edgeTypes the relation types to choose from
     * @param owner the type of the model
     * @param source the type of the source symbol
     * @param target the type of the target symbol
     * @return the filter
     */
    ChooserFilter<EdgeType> createDefaultEdgeTypeFilter(List<EdgeType> edgeTypes, ModelType owner,
            SymbolType source, SymbolType target);
}
