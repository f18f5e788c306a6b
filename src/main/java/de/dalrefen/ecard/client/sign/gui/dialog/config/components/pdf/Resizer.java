/*
 * Mouse handler for a PdfImagePanel that lets the user move or resize the selected signature
 * rectangle. mouseMoved sets a directional resize cursor when the pointer is within PROX_DIST
 * pixels of an edge or corner. mousePressed reads that cursor to choose between resizing and
 * dragging, and mouseDragged uses the cursor type to decide which edges follow the pointer. A
 * change is applied only if the panel's isOnCropBox accepts the new bounds. mouseReleased reports
 * the final rectangle to the AdvancedPDFDialog through changeSignatureFieldList.
 */
package de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class Resizer extends MouseAdapter {

    private PdfImagePanel component;
    private boolean resizing = false;
    private boolean dragging = false;
    /**
     * Pixel tolerance around the rectangle's border, used both for hit-testing and for choosing
     * resize cursors.
     */
    private static final int PROX_DIST = 3;
    private AdvancedPDFDialog parent;

    public Resizer(AdvancedPDFDialog parent, PdfImagePanel component) {
        this.parent = parent;
        this.component = component;
    }

    /**
     * Set on press when the pointer lies within PROX_DIST of the selected rectangle, and cleared
     * on release. A drag moves the rectangle only while it is true.
     */
    private boolean canDrag = false;

    /**
     * Offset from the rectangle's top-left corner to the press point. It lets the rectangle keep
     * its grip position while moving instead of jumping its corner to the pointer.
     */
    private Point dragFrom = null;


    public void mousePressed(MouseEvent e) {
        if (component == null) {
            return;
        }
        // A non-default cursor means mouseMoved found the pointer on an edge or corner, so the
        // press starts a resize. Cursors are compared by reference.
        if (component.getCursor() != Cursor.getDefaultCursor()) {
            resizing = true;

        } else {
            dragging = true;
            // Focus is set before isOverRect, so the hit test and dragFrom use the rectangle that
            // is selected after this click.
            parent.setFocusForSigField(e, component);

            canDrag = isOverRect(e.getPoint());

            if (component.getSelectedSignatureFieldRect() != null && canDrag) {

                Rectangle rect = component.getSelectedSignatureFieldRect();
                // For example, a rectangle at (100, 50) pressed at (130, 70) gives dragFrom (30,
                // 20).
                dragFrom = new Point(e.getX() - rect.x, e.getY() - rect.y);

            }
        }

    }

    /**
     * Both branches report the current selection to the parent. Only the drag branch resets the
     * cursor, so after a resize the cursor stays until the next mouseMoved.
     */
    public void mouseReleased(MouseEvent e) {
        canDrag = false;
        if (dragging) {
            dragging = false;
            component.setCursor(Cursor.getDefaultCursor());
            if (component.getSelectedSignatureField() != null && component.getSelectedSignatureFieldRect() != null) {
                parent.changeSignatureFieldList(
                        component.getSelectedSignatureField(), component.getSelectedSignatureFieldRect());
            }
        } else {
            resizing = false;

            if (component.getSelectedSignatureField() != null && component.getSelectedSignatureFieldRect() != null) {
                parent.changeSignatureFieldList(
                        component.getSelectedSignatureField(), component.getSelectedSignatureFieldRect());
            }
        }

    }

    public void mouseDragged(MouseEvent e) {

        if (component == null) {
            return;
        }
        if (component.getSelectedSignatureField() == null) {
            component.setCursor(Cursor.getDefaultCursor());
            component.repaint();
            return;
        }


        // Selected fields contained in getPageSignatureFields() are neither moved nor resized
        // here.
        if (component.getPageSignatureFields().contains(component.getSelectedSignatureField())) {
            component.setCursor(Cursor.getDefaultCursor());
            component.repaint();
            return;
        }

        Rectangle r = component.getSelectedSignatureFieldRect();
        if (r == null) {
            component.setCursor(Cursor.getDefaultCursor());
            component.repaint();
            return;
        }


        Point p = e.getPoint();

        // dx and dy are the pointer's offset from the rectangle's top-left corner. The resize
        // formulas use them as the new width or height for east and south edges, and as the shift
        // of x or y for west and north edges.
        int dx = p.x - r.x;
        int dy = p.y - r.y;


        if (!resizing && dragging) {
            // With dragFrom (30, 20), a pointer at (150, 90) moves the rectangle to (120, 70). The
            // move is skipped when those bounds fall off the crop box.
            int x = p.x - dragFrom.x;
            int y = p.y - dragFrom.y;

            boolean isOnCropBox = component.isOnCropBox(x, y, r.width, r.height);

            if (isOnCropBox && canDrag) {
                component.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                r.setRect(x, y, r.width, r.height);
                component.setSelectedSignatureFieldRect(r);
            }
        }

        if (resizing) {
            
            // The cursor type set in mouseMoved encodes which edge or corner is being dragged.
            int type = component.getCursor().getType();
            
            int height = r.height;
            int width = r.width;
            int x = r.x;
            int y = r.y;

            boolean unexpectedType = false;
            switch (type) {
                case Cursor.SW_RESIZE_CURSOR:
                    // West-side resizes move x by dx and shrink width by dx, which keeps the right
                    // edge fixed. For example, r=(100,50,80,40) with an NW drag to (110,55) gives
                    // dx=10, dy=5 and the result (110,55,70,35).
                    width = r.width - dx;
                    height = dy;
                    x = r.x + dx;
                    y = r.y;
                    break;

                case Cursor.SE_RESIZE_CURSOR:
                    // For example, r=(100,50,80,40) with an SE drag to (200,100) gives width 100
                    // and height 50.
                    width = dx;
                    height = dy;
                    x = r.x;
                    y = r.y;
                    break;

                case Cursor.NW_RESIZE_CURSOR:
                    width = r.width - dx;
                    height = r.height - dy;
                    x = r.x + dx;
                    y = r.y + dy;
                    break;

                case Cursor.NE_RESIZE_CURSOR:
                    width = dx;
                    height = r.height - dy;
                    x = r.x;
                    y = r.y + dy;
                    break;

                case Cursor.N_RESIZE_CURSOR:
                    width = r.width;
                    height = r.height - dy;
                    x = r.x;
                    y = r.y + dy;
                    break;
                    
                case Cursor.S_RESIZE_CURSOR:
                    width = r.width;
                    height = dy;
                    x = r.x;
                    y = r.y;
                    break;

                case Cursor.W_RESIZE_CURSOR:
                    width = r.width - dx;
                    height = r.height;
                    x = r.x + dx;
                    y = r.y;
                    break;

                case Cursor.E_RESIZE_CURSOR:
                    width = dx;
                    height = r.height;
                    x = r.x;
                    y = r.y;
                    break;

                default:
                    unexpectedType = true;
                    break;
            }

            // Bounds that fail isOnCropBox, or an unrecognised cursor type, leave the rectangle at
            // its last accepted size.
            if (!unexpectedType && component.isOnCropBox(x, y, width, height)) {
                r.setRect(x, y, width, height);

                component.setSelectedSignatureFieldRect(
                        new Rectangle((int) (r.getX() + 0.5),
                                (int) (r.getY() + 0.5),
                                (int) (r.getWidth() + 0.5),
                                (int) (r.getHeight() + 0.5)
                        )
                );

                component.repaint();
            }

        }
    }

    public void mouseMoved(MouseEvent e) {
        if (e == null) {
            return;
        }
        Point p = e.getPoint();
        // Outside the rectangle grown by PROX_DIST, the cursor resets to default.
        if (!isOverRect(p)) {
            if (component.getCursor() != Cursor.getDefaultCursor()) {
                component.setCursor(Cursor.getDefaultCursor());
            }
            return;
        }
        // The outcode, taken against the rectangle shrunk by PROX_DIST, tells which border band
        // the pointer is in. Inside the shrunk rectangle it is 0, and the default case resets the
        // cursor. For example, r=(100,50,80,40) and p=(101,51) give an inner rectangle
        // (103,53,74,34) and OUT_LEFT|OUT_TOP; both distances are 1, so the cursor becomes NW.
        int outcode = getOutcode(p);
        Rectangle r = component.getSelectedSignatureFieldRect();
        switch (outcode) {
            case Rectangle.OUT_LEFT:
                // A pointer in the band but exactly PROX_DIST from the edge (for example x=97 for
                // r.x=100) leaves the cursor as it was.
                if (Math.abs(p.x - r.x) < PROX_DIST) {
                    component.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));

                }
                break;
            case Rectangle.OUT_TOP:

                if (Math.abs(p.y - r.y) < PROX_DIST) {
                    component.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                }
                break;
            case Rectangle.OUT_LEFT | Rectangle.OUT_TOP:
                if (Math.abs(p.y - r.y) < PROX_DIST && Math.abs(p.x - r.x) < PROX_DIST) {
                    component.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                }
                break;
            case Rectangle.OUT_RIGHT:
                if (Math.abs(p.x - (r.x + r.width)) < PROX_DIST) {
                    component.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                }
                break;
            case Rectangle.OUT_TOP | Rectangle.OUT_RIGHT:
                if (Math.abs(p.x - (r.x + r.width)) < PROX_DIST && Math.abs(p.y - r.y) < PROX_DIST)
                    component.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                break;
            case Rectangle.OUT_BOTTOM:
                if (Math.abs(p.y - (r.y + r.height)) < PROX_DIST)
                    component.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                break;
            case Rectangle.OUT_BOTTOM | Rectangle.OUT_LEFT:
                if ((Math.abs(p.x - r.x) < PROX_DIST) && (Math.abs(p.y - (r.y + r.height)) < PROX_DIST)) {
                    component.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                }
                break;
            case Rectangle.OUT_RIGHT | Rectangle.OUT_BOTTOM:
                if (Math.abs(p.x - (r.x + r.width)) < PROX_DIST && Math.abs(p.y - (r.y + r.height)) < PROX_DIST)
                    component.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                break;
            default:
                component.setCursor(Cursor.getDefaultCursor());
        }
    }

    private int getOutcode(Point p) {
        // Works on a clone because grow mutates its rectangle, so the panel's own rectangle is
        // untouched. mouseMoved calls isOverRect first, which ensures a selection exists.
        Rectangle r = (Rectangle) component.getSelectedSignatureFieldRect().clone();
        r.grow(-PROX_DIST, -PROX_DIST);
        return r.outcode(p.x, p.y);
    }

    /**
     * True when p lies within the selected rectangle enlarged by PROX_DIST on every side. False
     * when there is no panel or no selected rectangle.
     */
    private boolean isOverRect(Point p) {
        if (component == null || component.getSelectedSignatureFieldRect() == null) {
            return false;
        }
        Rectangle r = (Rectangle) component.getSelectedSignatureFieldRect().clone();
        r.grow(PROX_DIST, PROX_DIST);
        if (r.contains(p)) {
            return true;
        } else {
            return false;
        }
    }

}
