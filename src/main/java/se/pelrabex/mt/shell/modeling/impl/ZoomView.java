/*
 * Shows a popup tool bar that changes the zoom level of a DefaultModelingController, with
 * zoom-out, a percentage text field, zoom-in and a reset-to-100 button, plus mouse-wheel zooming
 * over the bar. Each button or wheel step calls the controller and then writes the new level back
 * into the field as "N %". The shared avoidDoubleInvoke flag lets those writes pass the field's
 * document filter without checks, while typed text must parse as a number. The "confirm" action
 * applies the typed value through setZoom and closes the popup only when that value lies between
 * 10 and 1600.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseWheelEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ZoomView extends UIPopup {
    private final JTextField textZoom;
    private final DefaultModelingController controller;
    private final Color borderColor = new Color(85, 85, 85);
    /**
     * Set just before each programmatic setText; the filter's next replace call consumes it and
     * skips validation.
     */
    private boolean avoidDoubleInvoke;

    public ZoomView(DefaultModelingController modelingController) {
        super(false, true);
        // Must be assigned before createText runs, because createText reads the current zoom for
        // the initial text.
        this.controller = modelingController;
        setPreferredArrowDirection(ShapeTools.Direction.TOP);
        getRootPane().getActionMap().put("confirm", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An invalid or out-of-range entry keeps the popup open, with the field reset to
                // the current zoom.
                if (setZoom(textZoom.getText())) {
                    close(false);
                }
            }
        });

        textZoom = createText();

        UIToolBar toolBar = new UIToolBar(0);

        add(toolBar, BorderLayout.CENTER);
        AbstractAction zoomOutAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/zoom_out.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.zoomOut(false);
                // Set after the zoom call and just before setText, so the next filtered replace is
                // the one setText makes.
                avoidDoubleInvoke = true;
                textZoom.setText(controller.getZoom() + " %");
            }
        };
        zoomOutAction.putValue(Action.SHORT_DESCRIPTION, KeyboardShortcut.ZOOM_OUT.getKeystrokeString());
        toolBar.addLeft(zoomOutAction);
        toolBar.addLeft(textZoom);
        AbstractAction zoomInAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/zoom_in.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.zoomIn(false);
                avoidDoubleInvoke = true;
                textZoom.setText(controller.getZoom() + " %");
            }
        };
        zoomInAction.putValue(Action.SHORT_DESCRIPTION, KeyboardShortcut.ZOOM_IN.getKeystrokeString());
        toolBar.addLeft(zoomInAction);
        toolBar.addSpaceLeft();
        AbstractAction zoomResetAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/view_1_1.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.zoomTo(100, false);
                avoidDoubleInvoke = true;
                textZoom.setText(controller.getZoom() + " %");
            }
        };
        zoomResetAction.putValue(Action.SHORT_DESCRIPTION, KeyboardShortcut.ZOOM_RESET.getKeystrokeString());
        toolBar.addLeft(zoomResetAction);
        toolBar.addMouseWheelListener(new MouseAdapter() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                avoidDoubleInvoke = true;
                // A positive rotation zooms out and a negative one zooms in; a zero rotation
                // changes nothing but still rewrites the text.
                if (e.getWheelRotation() > 0) {
                    controller.zoomOut(false);
                } else if (e.getWheelRotation() < 0) {
                    controller.zoomIn(false);
                }
                textZoom.setText(controller.getZoom() + " %");
            }
        });
    }

    private JTextField createText() {
        final JTextField result = new JTextField(controller.getZoom() + " %");
        result.setColumns(5);
        ((AbstractDocument) result.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // The flag is one-shot: JTextField.setText performs a single replace on an
                // AbstractDocument, so clearing it here covers exactly that write.
                if (avoidDoubleInvoke) {
                    // Text set by the zoom actions is accepted without validation
                    avoidDoubleInvoke = false;
                    super.replace(fb, offset, length, text, attrs);
                    return;
                }
                try {
                    // Only the inserted fragment is checked, not the resulting text: typing "5"
                    // passes, while a lone "%" or a letter fails to parse and is dropped silently
                    // by the empty catch.
                    if (!text.endsWith(" %")) {
                        Integer.parseInt(text);
                    } else {
                        Integer.parseInt(text.substring(0, text.length() - 2));
                    }
                    super.replace(fb, offset, length, text, attrs);
                } catch (NumberFormatException e) {
                }
            }
        });
        result.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Selecting everything on focus lets a typed number replace the whole "N %" text
                // instead of being inserted into it.
                result.selectAll();
            }
        });
        result.setHorizontalAlignment(JTextField.CENTER);
        result.setBorder(BorderFactory.createEmptyBorder());

        return result;
    }

    @Override
    protected void onConfirm() {
    }

    protected void onCancel() {
    }

    private boolean setZoom(String s) {
        int zoom;
        // The optional " %" suffix is stripped, so "150 %" and "150" both parse to 150.
        if (s.endsWith(" %")) {
            s = s.substring(0, s.length() - 2);
        }
        try {
            zoom = Integer.parseInt(s);
            // The bounds are inclusive: 10 and 1600 are accepted, while 9 is rejected and the
            // field reverts to the current zoom.
            if (zoom < 10 || zoom > 1600) {
                textZoom.setText(controller.getZoom() + " %");
                return false;
            } else {
                controller.zoomTo(zoom, false);
            }
            // This setText passes through the filter without the flag; "150 %" is accepted because
            // it ends in " %" and "150" parses.
            textZoom.setText(zoom + " %");
        } catch (NumberFormatException ex) {
            textZoom.setText(controller.getZoom() + " %");
            return false;
        }
        return true;
    }

    protected void onHide() {

    }
}
