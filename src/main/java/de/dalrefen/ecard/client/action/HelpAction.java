package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.model.Document;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.text.MessageFormat;

/**
 * Opens the help found at the system property signer.helppath, at the page of the help id. The
 * help id is set with setHelpId or read under the action key + ".id".
 */
public class HelpAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;

	private static final String ACTION_NAME_KEY = "action.help";

	public static final String HELP_PATH_PROPERTY = "signer.helppath";

	private String helpId;

	HelpAction(final Component parent) {
		this(ACTION_NAME_KEY, parent);
	}

	protected HelpAction(final String key, final Component parent) {
		super(key, parent);
		setKeyAndIcon(true);
		helpId = Messages.getResource(key + ".id");
	}

	public void setHelpId(final String helpId) {
		this.helpId = helpId;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final String helpPath = System.getProperty(HELP_PATH_PROPERTY);
		if (helpPath == null || helpPath.trim().isEmpty()) {
			Document.getInstance().showMessageDialogText(parent, Messages.getString("dialog.help.nopath.message"));
			return;
		}
		final URI uri = createHelpUri(helpPath.trim());
		try {
			if (uri == null) {
				throw new IllegalArgumentException(helpPath);
			}
			LOG.debug("open help {}", uri);
			Desktop.getDesktop().browse(uri);
		} catch (Exception ex) {
			LOG.error(ex, ex);
			Document.getInstance().showMessageDialogText(parent,
					MessageFormat.format(Messages.getString("dialog.help.failure.message"), helpPath));
		}
	}

	/**
	 * A folder gives the page helpId + ".html" in it, else its index.html; a file or a URL gets the
	 * help id as fragment.
	 */
	private URI createHelpUri(final String helpPath) {
		final String id = helpId != null && !helpId.isEmpty() ? helpId : null;
		if (helpPath.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(helpPath).exists()) {
			return URI.create(id != null ? helpPath + "#" + id : helpPath);
		}
		final File path = new File(helpPath);
		if (path.isDirectory()) {
			if (id != null) {
				final File page = new File(path, id + ".html");
				if (page.isFile()) {
					return page.toURI();
				}
			}
			final File index = new File(path, "index.html");
			return index.isFile() ? index.toURI() : path.toURI();
		}
		if (path.isFile()) {
			final URI fileUri = path.toURI();
			return id != null ? URI.create(fileUri + "#" + id) : fileUri;
		}
		return null;
	}
}
