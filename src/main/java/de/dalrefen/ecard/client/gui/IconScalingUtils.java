/*
 * Builds Swing icons from image resources under /resources/, taking file names from Messages
 * resources or, failing that, from system properties. SVG files are rendered with Batik into PNGs
 * at the requested size and at that size scaled by screen DPI over 96, then bundled into a
 * BaseMultiResolutionImage. Rendered images are cached in a static map by file name plus width.
 * Other files load directly, a numbered set of raster files can be gathered into one
 * multi-resolution icon, and dimMultiResIcon greys out every variant. The cache and counter are
 * static and shared by all callers.
 */
package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.AbstractSignerAction;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IconScalingUtils {

  private static final String RESOURCES = "/resources/";

  private static final Logger LOG = LogManager.getLogger(IconScalingUtils.class);
  /**
   * Keyed by icon file name followed by width, so a name n with width 16 becomes n16. Height is
   * not part of the key.
   */
  private static final Map<String, Image> renderedImages = new HashMap<>();
  /**
   * Counts rendered images across all calls and is used only for trace logging.
   */
  private static int iterations = 0;

  private IconScalingUtils() {
    // Hide Utility Class Constructor: Utility classes should not have a public or default constructor
  }

  public static BaseMultiResolutionImage createMultiResImage(URL imageLocation, int initialWidth,
      int initialHeight) {

    final float scalingFactor = 1.0f;
    // Screen DPI over the 96 DPI baseline. At 144 DPI this is 1.5, so a 16x16 request also renders
    // a 24x24 variant.
    final float screenResFactor =
        Toolkit.getDefaultToolkit().getScreenResolution() / 96.0f;

    // Two size variants: the requested size, then the DPI-scaled one. The casts truncate, so 17 *
    // 1.5 = 25.5 gives 25. At 96 DPI both entries are equal and the SVG is rendered twice.
    final List<Integer> widths = List.of((int) (initialWidth * scalingFactor), //
        (int) (initialWidth * screenResFactor) //
    );
    final List<Integer> heights = List.of((int) (initialHeight * scalingFactor), //
        (int) (initialHeight * screenResFactor) //
    );

    final List<Image> images = new ArrayList<>();
    for (int i = 0; i < widths.size(); i++) {
      // A fresh transcoder per variant, so each pair of size hints applies to one render only.
      final PNGTranscoder t = new PNGTranscoder();
      t.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) widths.get(i));
      t.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) heights.get(i));

      final TranscoderInput input = new TranscoderInput(imageLocation.toString());

      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      final TranscoderOutput output = new TranscoderOutput(outputStream);

      try {
        t.transcode(input, output);
      } catch(final TranscoderException e) {
        // no image from a file that cannot be rendered
        LOG.error("Could not render {}", imageLocation, e);
        // A failure in any variant discards the whole result, and callers receive null.
        return null;
      }

      // ImageIcon waits until the image is loaded (or has failed), so its size is known.
      Image image = new ImageIcon(outputStream.toByteArray()).getImage();
      iterations++;

      LOG.trace("Rendered {} images", iterations);

      images.add(image);
    }

    // Variants keep list order, so the requested size comes first and serves as the base image.
    return new BaseMultiResolutionImage(images.toArray(new Image[0]));
  }

  /**
   * SVGs need both .width and .height resources; without them, null is returned after trace
   * logging. Non-SVG resources load as a plain ImageIcon, and a missing resource gives null.
   * Integer.parseInt throws on sizes that are not numbers.
   */
  public static ImageIcon createMultiResIcon(final String imageKey) {
    String iconName = Messages.getResource(imageKey);
    if (iconName == null) {
      iconName = System.getProperty(imageKey);
    }

    final URL imageLocation = AbstractSignerAction.class.getResource(RESOURCES + iconName);
    if (imageLocation != null && imageLocation.toString().endsWith(".svg")) {

      final String imageWidth = Messages.getResource(imageKey + ".width");
      final String imageHeight = Messages.getResource(imageKey + ".height");

      if (imageWidth != null && imageHeight != null) {
        // The overload resolves the file name again itself, through Messages.getString.
        return createMultiResIcon(imageKey, Integer.parseInt(imageWidth),
            Integer.parseInt(imageHeight));
      } else {
        LOG.trace("Angabe W x H sind nicht gültig : -{}- x -{}-", imageWidth, imageHeight);
        LOG.trace("Could not find properties for width and height of svg image: {}", imageLocation);
      }
    } else if (imageLocation != null) {
      LOG.trace("SVG ist nicht vorhanden für : {}", imageLocation);
      LOG.trace("Could not create MultiResolutionIcon from File: {}", imageLocation);
      return new ImageIcon(imageLocation);
    }

    return null;
  }

  public static ImageIcon createMultiResIcon(final String imageKey, int imageWidth,
      int imageHeight) {

    final String iconName = Messages.getString(imageKey);

    final Image renderedImage = renderedImages.get(iconName + imageWidth);
    // On a cache hit, a new icon wraps the stored image without rendering again.
    if (renderedImage != null) {
      return new ImageIcon(renderedImage);
    } else {

      LOG.trace("-{}- wurde angefragt, aber nicht gefunden", imageKey);
      final URL imageLocation = AbstractSignerAction.class.getResource(RESOURCES + iconName);
      if (imageLocation != null && imageLocation.toString().endsWith(".svg")) {
        final BaseMultiResolutionImage image =
            createMultiResImage(imageLocation, imageWidth, imageHeight);
        if (image == null) {
          return null;
        }

        // Only successful SVG renders are cached; raster files are reloaded on every call.
        renderedImages.put(iconName + imageWidth, image);

        return new ImageIcon(image);
      } else if (imageLocation != null) {
        return new ImageIcon(imageLocation);
      }

      return null;
    }
  }

  public static ImageIcon createMultiResIconFromImgSet(final String imageKey) {
    // The name is a pattern in which "xxx" becomes 100, 125 and so on up to 300, giving nine
    // candidates. Missing files are skipped, so if only icon_100.png and icon_200.png exist,
    // icon_xxx.png yields two variants. A name without "xxx" yields the same file nine times. Null
    // is returned when no file exists.
    String iconName = Messages.getResource(imageKey);
    if (iconName == null) {
      iconName = System.getProperty(imageKey);
    }
    if (iconName == null) {
      return null;
    }

    final List<String> iconNames = new ArrayList<>();
    for (int scale = 100; scale <= 300; scale += 25) {
      final String name = iconName.replace("xxx", String.valueOf(scale));
      iconNames.add(name);
    }

    final List<Image> images = new ArrayList<>();
    for (final String name : iconNames) {
      final URL imageLocation = AbstractSignerAction.class.getResource(RESOURCES + name);
      if (imageLocation != null) {
        images.add(new ImageIcon(imageLocation).getImage());
      }
    }

    if (!images.isEmpty()) {
      return new ImageIcon(new BaseMultiResolutionImage(images.toArray(new Image[0])));
    } else {
      return null;
    }
  }

  public static ImageIcon dimMultiResIcon(ImageIcon icon) {
    // Only multi-resolution icons are dimmed; a plain icon or null gives null. Each variant is
    // copied into an ARGB image and passed through a GrayFilter with brighter set and 55 percent
    // grey.
    if (icon != null && icon.getImage() instanceof BaseMultiResolutionImage) {

      final BaseMultiResolutionImage baseMultiResolutionImage =
          (BaseMultiResolutionImage) icon.getImage();

      final List<Image> images = baseMultiResolutionImage.getResolutionVariants();
      final List<Image> dimmedImages = new ArrayList<>();
      for (Image image : images) {
        BufferedImage bImage = toBufferedImage(image);
        ImageFilter grayFilter = new GrayFilter(true, 55);
        ImageProducer imageProducer =
            new FilteredImageSource(bImage.getSource(), grayFilter);
        dimmedImages.add(Toolkit.getDefaultToolkit().createImage(imageProducer));
      }

      return new ImageIcon(new BaseMultiResolutionImage(dimmedImages.toArray(new Image[0])));
    }

    return null;
  }

  private static BufferedImage toBufferedImage(Image image) {
    // Draws with a null observer, so the image must already be loaded. Otherwise getWidth and
    // getHeight return -1 and the BufferedImage constructor throws.
    BufferedImage bImage = new BufferedImage(image.getWidth(null),
                                             image.getHeight(null),
                                             BufferedImage.TYPE_INT_ARGB);
    Graphics g = bImage.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return bImage;
  }
}
