/*
 * Shows the last part of the debug log file that DebugMode names, in a read-only dialog.
 * actionPerformed first checks that the file exists, then reads its tail with readTail. On a read
 * failure it logs the error and shows a message instead. Otherwise it shows the text in a
 * monospaced area, scrolled to the end, below the file's path.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.debug_mode.DebugMode;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.model.Document;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the debug log file in a dialog (at most its last part).
 */
public class ShowProtocolAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;

	private static final String ACTION_NAME_KEY = "action.showprotocol";

	/**
	 * Reads at most 1 MiB (1,048,576 bytes), so the buffer size in readTail always fits an int.
	 */
	private static final int MAX_BYTES = 1024 * 1024;

	public ShowProtocolAction(final Component parent, final boolean isForMenu) {
		// The menu entry uses the key "action.showprotocol.menu" and the other form uses
		// "action.showprotocol".
		super(ACTION_NAME_KEY + (isForMenu ? ".menu" : ""), parent);
		setKeyAndIcon(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final File logFile = DebugMode.getInstance().getLogFile();
		// A null log file, or a path that is not a regular file, gets a message and no dialog.
		if (logFile == null || !logFile.isFile()) {
			Document.getInstance().showMessageDialogText(parent, Messages.getString("dialog.showprotocol.nofile.message"));
			return;
		}
		final String text;
		try {
			text = readTail(logFile);
		} catch (IOException ex) {
			LOG.error(ex, ex);
			Document.getInstance().showMessageDialogText(parent,
					MessageFormat.format(Messages.getString("dialog.showprotocol.failure.message"), logFile));
			return;
		}
		final JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
		// Putting the caret at the end makes the scroll pane open on the newest lines.
		area.setCaretPosition(area.getDocument().getLength());
		final JScrollPane scrollPane = new JScrollPane(area);
		scrollPane.setPreferredSize(new Dimension(760, 460));
		final JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.add(new JLabel(logFile.getAbsolutePath()), BorderLayout.NORTH);
		panel.add(scrollPane, BorderLayout.CENTER);
		JOptionPane.showMessageDialog(parent, panel, Messages.getString("dialog.showprotocol.title"),
				JOptionPane.PLAIN_MESSAGE);
	}

	private static String readTail(final File file) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			final long length = in.length();
			// For a 3,000,000-byte file, start is 1,951,424 and the last 1,048,576 bytes are read.
			// A shorter file is read from 0. A cut inside a UTF-8 sequence decodes as replacement
			// characters.
			final long start = Math.max(0, length - MAX_BYTES);
			final byte[] buffer = new byte[(int) (length - start)];
			in.seek(start);
			in.readFully(buffer);
			return new String(buffer, StandardCharsets.UTF_8);
		}
	}
}
