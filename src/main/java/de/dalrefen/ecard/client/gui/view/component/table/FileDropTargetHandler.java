/*
 * Drop target listener that accepts only file-list transfers, and only while the handler's licence
 * is missing or editable. Drag enter, drag over and action changes all run the same check, so drag
 * feedback follows the licence. The drop repeats the check, reads the files and passes them to the
 * handler as an array.
 */
package de.dalrefen.ecard.client.gui.view.component.table;

import de.dalrefen.ecard.client.action.DropSelectedFileHandler;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Takes files dropped on a component and hands them to the handler, if its licence lets the user
 * add files.
 */
public class FileDropTargetHandler implements DropTargetListener {

	private static final Logger LOG = LogManager.getLogger(FileDropTargetHandler.class);

	private final DropSelectedFileHandler handler;

	public FileDropTargetHandler(final DropSelectedFileHandler handler) {
		this.handler = handler;
	}

	/**
	 * A null licence means no restriction; a licence that is not editable blocks every drop.
	 */
	private boolean mayDrop() {
		final LicenceTyp licenceTyp = handler.getLicenceTyp();
		return licenceTyp == null || licenceTyp.isEditable();
	}

	private void check(final DropTargetDragEvent dtde) {
		if (mayDrop() && dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			// The drag is always accepted as a copy, whatever action the user chose.
			dtde.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			dtde.rejectDrag();
		}
	}

	@Override
	public void dragEnter(final DropTargetDragEvent dtde) {
		check(dtde);
	}

	@Override
	public void dragOver(final DropTargetDragEvent dtde) {
		check(dtde);
	}

	@Override
	public void dropActionChanged(final DropTargetDragEvent dtde) {
		check(dtde);
	}

	@Override
	public void dragExit(final DropTargetEvent dte) {
		// nothing to do
	}

	@Override
	public void drop(final DropTargetDropEvent dtde) {
		// The check runs again at drop time, so the drop follows the licence as it is at that
		// moment.
		if (!mayDrop() || !dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			dtde.rejectDrop();
			return;
		}
		// The drop is accepted before the transfer data is read, as the DnD API expects.
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			@SuppressWarnings("unchecked")
			final List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			handler.setFilesToLoad(files.toArray(new File[0]));
			// dropComplete tells the drag source whether the transfer succeeded. A failure while
			// reading is logged and reported as false.
			dtde.dropComplete(true);
		} catch (UnsupportedFlavorException | IOException e) {
			LOG.error(e, e);
			dtde.dropComplete(false);
		}
	}
}
