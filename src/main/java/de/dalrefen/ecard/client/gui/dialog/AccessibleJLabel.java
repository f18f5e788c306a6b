/*
 * A focusable label whose border changes with focus. Whenever its text is set, it copies that
 * text, stripped of simple HTML tags, into its accessibility data. The first h1 heading becomes
 * the accessible name and the remaining text becomes the accessible description.
 */
package de.dalrefen.ecard.client.gui.dialog;

import de.dalrefen.ecard.client.gui.view.component.CurvedBorder;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

public class AccessibleJLabel extends JLabel {
	private static final long serialVersionUID = -229154395548310379L;

	public AccessibleJLabel() {
		super();
		initGUI();
	}

	private void initGUI() {
		this.setFocusable(true);
		setBorder(CurvedBorder.EMPTY_BORDER);
		// The label is made focusable so keyboard users can reach it, and the border swap shows
		// where focus is.
		addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				setBorder(CurvedBorder.EMPTY_BORDER);
			}

			@Override
			public void focusGained(FocusEvent e) {
				setBorder(CurvedBorder.FOCUSED_BORDER);
			}
		});
	}

	public AccessibleJLabel(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);
		initGUI();
		setAccessiableText();
	}

	public AccessibleJLabel(Icon image) {
		super(image);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		initGUI();
		setAccessiableText();
	}

	public AccessibleJLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
		initGUI();
		setAccessiableText();
	}

	public AccessibleJLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
		initGUI();
		setAccessiableText();
	}

	public AccessibleJLabel(String inText) {
		super(inText);
		initGUI();
		setAccessiableText();
	}

	@Override
	public void setText(String text) {
		// Overriding setText keeps the accessible name and description in step with every later
		// text change.
		super.setText(text);
		setAccessiableText();
	}

	private void setAccessiableText() {
		String textHtml = this.getText();
		setAccessibleContext(textHtml, getAccessibleContext());
	}

	/**
	 * Set Accessible Context for given String which holds html content
	 *
	 * @param textHtml
	 * @param accessibleContext
	 */
	public static void setAccessibleContext(String textHtml,
			AccessibleContext accessibleContext) {
		if (textHtml == null)  {
			return;
		}
		
		String header = "";
		textHtml = removeHTMLTAG(textHtml,"html");
		textHtml = removeHTMLTAG(textHtml,"br");
		textHtml = removeHTMLTAG(textHtml,"b");
		textHtml = removeHTMLTAG(textHtml,"i");
		textHtml = removeHTMLTAG(textHtml,"hr");
		// Only the first h1 is taken. For example, "<html><h1>Title</h1>Body<br>text</html>"
		// becomes "<h1>Title</h1>Bodytext" after the earlier removals, which yields header "Title"
		// and leaves "</h1>Bodytext".
		if (textHtml.indexOf("<h1>") != -1 && textHtml.indexOf("</h1>") != -1) {
			header = textHtml.substring(textHtml.indexOf("<h1>") + 4,
					textHtml.indexOf("</h1>"));
			textHtml = textHtml.substring(0, textHtml.indexOf("<h1>"))
					+ textHtml.substring(textHtml.indexOf("</h1>"));
		}
		// This removes the "</h1>" that the cut above keeps, along with any further h1 tags, so
		// the example ends as "Bodytext".
		textHtml = removeHTMLTAG(textHtml,"h1");
		textHtml = removeHTMLTAG(textHtml,"h2");
		textHtml = removeHTMLTAG(textHtml,"h3");

		accessibleContext.setAccessibleName(header);
		accessibleContext.setAccessibleDescription(textHtml);
	}
	
	/**
	 * Matches only the exact, case-sensitive forms "<tag>", "</tag>" and "<tag/>". Tags with
	 * attributes or spaces, such as "<br />", stay in the text.
	 */
	private static String removeHTMLTAG(String textHtml, String tag){
		StringBuilder tagIndent = new StringBuilder("<" + tag + ">");
		textHtml = textHtml.replace(tagIndent, new StringBuilder(""));
		tagIndent = new StringBuilder("</" + tag + ">");
		textHtml = textHtml.replace(tagIndent, new StringBuilder(""));
		tagIndent = new StringBuilder("<" + tag + "/>");
		textHtml = textHtml.replace(tagIndent, new StringBuilder(""));
		return textHtml;
	}
}
