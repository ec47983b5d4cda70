/*
 * Modal dialog for editing a vertex's color transformer and, when its drawable has a border shape,
 * its border stroke and color, with a live preview. The constructor copies the vertex's
 * transformer, border color and stroke into fields and builds a ColorTransformerEditor, plus a
 * StrokeEditor only for bordered drawables. It also builds a color scheme just for the preview,
 * seeded with the current scheme's border settings for the vertex's variant. Editor property
 * events overwrite the fields and call updatePreview, and suppressUpdate mutes those events while
 * values are pushed in. The getters hold the last edited values even after Cancel, so callers
 * check getResult after the dialog closes before reading them.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * A dialog for editing the color transformers of a vertex.
 * 
 */
public class VertexAppearanceEditor extends UIDialog {


	/**
	 * Values returned by getResult; result starts as CANCEL_OPTION and only the OK button changes
	 * it.
	 */
	public static final int CANCEL_OPTION = 0;
	public static final int OK_OPTION = 1;
	
	/**
	 * Shared by every instance; each key read below must exist in this bundle, or getString throws
	 * MissingResourceException while the dialog is built.
	 */
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();


	
	// User's choice
	private int result = CANCEL_OPTION;
	/**
	 * Scheme from createColorScheme that only the preview reads; updatePreview rewrites its
	 * transformer for the variant on each change.
	 */
	private final MTColorScheme colorScheme;
	/**
	 * Working transformer; null means the vertex has no own transformer, and the preview then
	 * falls back to defaultTransformer unless the drawable is a swimlane.
	 */
	private MTColorTransformer transformer;
	private BasicStroke borderStroke;
	private Color borderColor;
	/**
	 * Current scheme's transformer for the variant, read once at construction, so later scheme
	 * changes are not reflected in the preview.
	 */
	private final MTColorTransformer defaultTransformer;
	private final SymbolVariant variant;
	private final ColorTransformerEditor transformerEditor;
	private final ColorTransformerPreview preview;
	/**
	 * Stays null when strokeTransformable is false, so every use is guarded by that flag.
	 */
	private StrokeEditor strokeEditor;
	/**
	 * True while setCurrentTransformer pushes a value into the editor, so the resulting
	 * "transformer" event is ignored rather than handled as a user edit.
	 */
	private boolean suppressUpdate;
	private final MTCompleteVertex vertex;
	private final Dimension defaultSize;
	private final boolean strokeTransformable;

	

	/** Creates new form VertexAppearanceEditor */
	public VertexAppearanceEditor(Frame parent, boolean modal, MTCompleteVertex vertex, Dimension vertexDefaultSize) {
		super(parent, modal);
		// The working fields are taken from the vertex before any editor exists, so the first
		// preview shows the vertex as it is now.
		transformer = vertex.getColorTransformer();
		borderColor = vertex.getBorderColor();
		borderStroke = vertex.getBorderStroke();
		this.variant = vertex.getSymbol().getVariant();
		this.vertex = vertex;
		this.defaultSize = vertexDefaultSize;
		setTitle(langBundle.getString("Appearance"));
		// Creates the panels and buttons used below; the translated button texts set next replace
		// the fixed texts set inside it.
		initComponents();
		btnOk.setText(langBundle.getString("Ok"));
		btnCancel.setText(langBundle.getString("Cancel"));
		
		// transformer editor
		pnlTransformer.add(transformerEditor = new ColorTransformerEditor(), BorderLayout.CENTER);
		
		// Decides once whether a border editor is offered; a drawable with no border shape gets
		// only the transformer editor.
		strokeTransformable = isStrokeTransformable(vertex);
		// stroke editor
		if (strokeTransformable) {
			pnlTransformer.add(strokeEditor = new StrokeEditor(true), BorderLayout.SOUTH);
		}

		// The repository's active scheme provides the fallback transformer and the border defaults
		// copied into the preview scheme.
		MTColorScheme currentScheme = ExtensionFramework.getStore().getCurrentRepository().getCurrentColorScheme();
		defaultTransformer = currentScheme.getTransformer(variant);
		
		// preview panel
		colorScheme = ExtensionFramework.getStore().getServer().createColorScheme();
		// Border color and stroke are copied into the preview scheme so the preview draws the
		// scheme's defaults; the vertex's own border values reach the preview through
		// DecoratedDrawable instead.
		colorScheme.setBorderColor(variant, currentScheme.getBorderColor(variant));
		colorScheme.setBorderStroke(variant, currentScheme.getBorderStroke(variant));
		pnlPreview.add(preview = new ColorTransformerPreview(colorScheme));

		// Each edit in the transformer editor replaces the working transformer and redraws the
		// preview.
		transformerEditor.addPropertyChangeListener("transformer", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ( !suppressUpdate) {
					transformerChanged((MTColorTransformer) evt.getNewValue());
				}
			}

		});
		if (strokeTransformable) {
			// A stroke edit replaces both the border stroke and border color at once, taken from
			// the editor rather than from the event value.
			strokeEditor.addPropertyChangeListener("custom-stroke", new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ( !suppressUpdate) {
						borderStroke = strokeEditor.getStroke();
						borderColor = strokeEditor.getColor();
						updatePreview();
					}
				}

			});
			// Seeds the stroke editor with the vertex's own border color and stroke.
			strokeEditor.setStroke(vertex.getBorderColor(), vertex.getBorderStroke());
			strokeEditor.setTitle(langBundle.getString("BorderEditor.heading"));
		}
		// Must run after the listeners and the preview exist, because it pushes the transformer
		// into the editor and draws the first preview; pack then sizes the dialog to the panels
		// added above.
		setCurrentTransformer();
		pack();
	}




	public int getResult() {
		return result;
	}




	public MTColorTransformer getTransformer() {
		return transformer;
	}

	
	public BasicStroke getBorderStroke() {
		return borderStroke;
	}

	
	public Color getBorderColor() {
		return borderColor;
	}

	
	/**
	 * Pushes the working transformer into the editor with events muted, then draws the preview;
	 * clearing the flag last lets later user edits through.
	 */
	private void setCurrentTransformer() {
		suppressUpdate = true;
		transformerEditor.setTransformer(transformer);
		updatePreview();
		suppressUpdate = false;
	}

	
	/**
	 * Handles a user edit from the transformer editor: stores the new value and redraws.
	 */
	private void transformerChanged(MTColorTransformer newTransformer) {
		transformer = newTransformer;
		updatePreview();
	}

	
	/**
	 * Chooses the transformer for the preview scheme: with transformer null, a swimlane gets null
	 * while any other drawable gets defaultTransformer. A non-null transformer is used as is in
	 * both cases.
	 */
	private void updatePreview() {
		// swimlanes use the vertex transformer as is, without falling back
		// to the default transformer of the current color scheme
		if (vertex.getDrawable().getClass().getName().equals("se.pelrabex.core.drawables.SwimlaneDrawable")) {
			colorScheme.setTransformer(variant, transformer);
		} else {
			colorScheme.setTransformer(variant, (transformer == null ? defaultTransformer : transformer));
		}
		// Wraps the vertex drawable with the working border stroke and color, the variant, the
		// default size and the symbol title, so the preview reflects edits not yet applied to the
		// vertex.
		preview.update(new ColorTransformerPreview.DecoratedDrawable(vertex.getDrawable(), borderStroke, borderColor, variant, defaultSize, vertex.getSymbol().getTitle()));
	}



	/**
	 * check if any shape of the vertex drawable is a border
	 */
	private boolean isStrokeTransformable(MTCompleteVertex vertex) {
		Drawable drawable = vertex.getDrawable();
		if (drawable != null) {
			// The shape count depends on the vertex bounds; the loop stops at the first border
			// shape, and a null drawable or zero shapes yields false.
			for (int i = 0; i < drawable.getShapeCount(vertex.getBounds()); i++) {
				if (drawable.isBorder(i)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
	private void initComponents() {
		btnCancel = new javax.swing.JButton();
		btnOk = new javax.swing.JButton();
		pnlMain = new javax.swing.JPanel();
		pnlTransformer = new javax.swing.JPanel();
		pnlPreview = new javax.swing.JPanel();

		// Closing the window only disposes the dialog, so result stays CANCEL_OPTION just as with
		// the Cancel button.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		btnOk.setText("Ok");
		btnOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnOkActionPerformed(evt);
			}
		});

		// One row, two equal columns: editors on the left, preview on the right.
		pnlMain.setLayout(new java.awt.GridLayout(1, 2));

		pnlTransformer.setLayout(new java.awt.BorderLayout());
		pnlMain.add(pnlTransformer);

		pnlPreview.setLayout(new java.awt.BorderLayout());
		pnlMain.add(pnlPreview);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addComponent(pnlMain, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 642, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(btnOk)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnCancel)))
				.addContainerGap())
		);

		// Gives both buttons the same width.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnCancel, btnOk});

		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(pnlMain, javax.swing.GroupLayout.DEFAULT_SIZE, 341, Short.MAX_VALUE)
				.addGap(14, 14, 14)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(btnCancel)
					.addComponent(btnOk))
				.addContainerGap())
		);

		pack();
	}// </editor-fold>                        

	/**
	 * Rereads the transformer from the editor instead of trusting the last event, so the returned
	 * value matches what the editor shows.
	 */
	private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {
		result = OK_OPTION;
		transformer = transformerEditor.getTransformer();
		dispose();
	}                                      

	/**
	 * Only closes; result stays CANCEL_OPTION, and whatever edits were made remain in the fields.
	 */
	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
	}                                          
	
	// Variables declaration - do not modify                     
	private javax.swing.JButton btnCancel;
	private javax.swing.JButton btnOk;
	private javax.swing.JPanel pnlMain;
	private javax.swing.JPanel pnlPreview;
	private javax.swing.JPanel pnlTransformer;
	// End of variables declaration                   

}
