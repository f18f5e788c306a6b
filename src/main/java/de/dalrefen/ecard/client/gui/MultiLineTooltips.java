package de.dalrefen.ecard.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erzeugt ein Html String aus einem normalem String. Dabei werden Zeilenumbrüche automatisch
 * eingesetzt.
 */
public class MultiLineTooltips {

  private static final Logger log = LoggerFactory.getLogger(MultiLineTooltips.class);

  /**
   * Width in characters. SPACE_BUFFER allows 5 more before wrapping, so with the default a text of
   * up to 45 characters is returned unchanged.
   */
  public static final int TOOLTIP_MAX_SIZE = 40;
  private static final int SPACE_BUFFER = 5;

  private MultiLineTooltips() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Setzt die tooltip über mehrere Zeilen um.
   *
   * @param tooltipText
   * @return tooltipText unverändert wenn er null, leer oder kurz genug war, sonst der html Text
   */
  public static String wrapToolTip(String tooltipText) {
    return wrapToolTip(tooltipText, TOOLTIP_MAX_SIZE);
  }

  /**
   * Setzt die tooltip über mehrere Zeilen um. "tooltipWidth" ist die Breite.
   *
   * @param tooltipText
   * @param tooltipWidth
   * @return der String tooltipText wenn er null, leer oder kurz genug war, sonst der zerlegte tooltipText
   */
  public static String wrapToolTip(String tooltipText, int tooltipWidth) {

    // check if tooltip is null or empty
    if (tooltipText == null || tooltipText.isEmpty()) {
      return tooltipText;
    }

    // if already short then return
    if (tooltipText.length() <= tooltipWidth + SPACE_BUFFER) {
      return tooltipText;
    }

    List<String> wrappedTooltip = breakLines(tooltipText, tooltipWidth);

    // make HTML String
    return tooltipToHtml(wrappedTooltip);
  }

  private static List<String> breakLines(String tooltipText, int tooltipWidth) {

    List<String> wrappedTooltip = new ArrayList<>();

    // Each pass looks at a window of width plus 5 characters, which is 45 for the default width of
    // 40.
    while (tooltipText.length() >= tooltipWidth + SPACE_BUFFER) {
      // tooltip is too long
      String overLong = tooltipText.substring(0, tooltipWidth + SPACE_BUFFER);

      // The +1 puts the cut after the space or slash, which stays at the end of the row, and 0
      // means none was found.
      int lastSpace = overLong.lastIndexOf(' ') + 1;
      int lastSlash = overLong.lastIndexOf('/') + 1;

      // With no break character, the row is cut hard at tooltipWidth. A space is preferred over a
      // slash even when the slash comes later.
      if (lastSpace == 0 && lastSlash == 0) {
        lastSpace = tooltipWidth;
      } else if (lastSpace == 0 && lastSlash > 0) {
        lastSpace = lastSlash;
      }

      // if the tooltip text length is bigger then wrap it
      if (tooltipText.length() >= tooltipWidth) {
        // cut the prefix from the tooltip text
        String row = tooltipText.substring(0, lastSpace);
        // add the prefix to the list
        wrappedTooltip.add(row);
        // remove the prefix from the current tooltip
        tooltipText = removePrefix(row, tooltipText);
      }
    } // end while, no more "tooltipText" left

    // add the remaining text
    wrappedTooltip.add(tooltipText);

    return wrappedTooltip;
  }

  /**
   * Same line breaking joined with newlines, without the short-text check. A null text throws
   * NullPointerException in breakLines.
   */
  public static String wrappString(String text, int textWidth) {
    List<String> list = breakLines(text, textWidth);

    StringBuilder sb = new StringBuilder("");
    for (int i = 0; i < list.size() - 1; i++) {
      sb.append(list.get(i) + "\n");
      log.trace(list.get(i));
    }
    sb.append(list.get(list.size() - 1));
    log.trace("");

    return sb.toString();
  }

  private static String tooltipToHtml(List<String> wrappedTooltip) {
    StringBuilder sb = new StringBuilder("<html>");
    // Every row except the last gets a <br>, so no break is added after the last row.
    for (int i = 0; i < wrappedTooltip.size() - 1; i++) {
      sb.append(wrappedTooltip.get(i) + "<br>");
    }
    sb.append(wrappedTooltip.get(wrappedTooltip.size() - 1));
    sb.append("</html>");
    return sb.toString();
  }

  public static String removePrefix(String prefix, String tooltip) {
    // The tooltip is returned unchanged when it does not start with the prefix or either argument
    // is null.
    if (tooltip != null && prefix != null && tooltip.startsWith(prefix)) {
      return tooltip.substring(prefix.length());
    }
      return tooltip;
  }
}
