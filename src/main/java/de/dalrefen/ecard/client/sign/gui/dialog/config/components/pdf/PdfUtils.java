/*
 * Loads PDF page metadata from a file and maps a visual signature box, given as relative x/y plus
 * a width and height, into the frame of a rotated page. transform unpacks the box from the sign
 * options into a SignatureField and passes it with the page to transformSfInPage. It then writes
 * the four results back into the same options object. transformSfInPage picks its formulas from
 * the page rotation and from whether the crop box is portrait, then clamps only x and y into [0,
 * 1].
 */
package de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf;

import de.dalrefen.ecard.client.Utils;
import de.drariren.csl.pdf.sign.PDFVisualSignatureDetails;
import de.drariren.csl.pdf.sign.impl.PDFSignOptionsImpl;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.PDFMetaData;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.Page;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.Rectangle;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.SignatureField;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class with helper methods
 */
public class PdfUtils {

    private static final Logger LOG = LogManager.getLogger(PdfUtils.class);

    /**
     * Throwing here means the class cannot be instantiated, even when the private constructor is
     * reached reflectively.
     */
    private PdfUtils() {
        throw new IllegalStateException("Utility class");
    }    

    public static PDFMetaData getPdfMetaData(final File pdfFile) {
        PDFMetaData pdfMetaData = null;

        // Try-with-resources closes the stream whether or not PDFMetaData construction succeeds.
        // Any IOException, including a missing file, is logged and yields null, so callers must
        // handle a null result.
        try (FileInputStream fileInputStream = new FileInputStream(pdfFile);) {
            pdfMetaData = new PDFMetaData(fileInputStream);

            LOG.trace("pdfMetaData exists : {}", (pdfMetaData != null));

        } catch (IOException e) {
            LOG.error("get PDFMetaData failed : {}", e.getMessage());
            LOG.error("", e);
        }

        return pdfMetaData;
    }

    public static boolean isEncrypted(final File selectedPdfFile) {
        return Utils.isEncrypted(selectedPdfFile);
    }

    /**
     * Mutates and returns the same pdfOptions instance. The page number is copied unchanged into
     * the SignatureField. Position and size must be non-null, because floatValue unboxes them.
     */
    public static PDFSignOptionsImpl transform(PDFSignOptionsImpl pdfOptions, Page page) {
        LOG.trace("pdfOptions drehen : {} ...", page.getRotation());

        PDFVisualSignatureDetails vsd = pdfOptions.getVisualSignatureDetails();
        float x = vsd.getPositionX().floatValue();
        float y = vsd.getPositionY().floatValue();
        float w = vsd.getSignatureWidth().floatValue();
        float h = vsd.getSignatureHeight().floatValue();

        SignatureField sf = new SignatureField(x, y, w, h);
        sf.setPageNo(vsd.getPage());
        sf.setUsableForSigning(true);

        LOG.trace("neu auto sig feld transform ...");
        // dim is ordered x, y, width, height, matching the four setters below.
        float[] dim = transformSfInPage(sf, page);
        vsd.setPositionX((double) dim[0]);
        vsd.setPositionY((double) dim[1]);
        vsd.setSignatureWidth((double) dim[2]);
        vsd.setSignatureHeight((double) dim[3]);

        pdfOptions.setVisualSignatureDetails(vsd);

        LOG.trace("pdfOptions drehen done.");

        return pdfOptions;
    }

    /**
     * transform a sigField according to the rotation of the page
     * 
     * PDF Bounding Box (x, y, width, height, page)
     * x --> links bis rechts
     * y --> unten bis oben
     */
    public static float[] transformSfInPage(SignatureField sf, Page pdfPage) {
        LOG.trace("-- transform x:y (%) - w:h (sm) : {}:{} (%) - {}:{} (cm)",
                sf.getX(), sf.getY(), sf.getWidth(), sf.getHeight());
        
        // Width and height are divided by 21.0 and 29.7 for the HF pair, and by the swapped
        // divisors for the QF pair. The result is used as an offset on relative x or y. For
        // example, width 5.94 gives relativeWidthQF 0.2.
        float relativeWidthHF = sf.getWidth()/21.0f;
        float relativeHeightHF= sf.getHeight()/29.7f;
        
        float relativeWidthQF = sf.getWidth()/29.7f;
        float relativeHeightQF = sf.getHeight()/21.0f;
        
        LOG.trace("-- transform HF x:y (%) - w:h (sm) : {}:{} (%) - {}:{} (%)",
        		sf.getX(), sf.getY(), relativeWidthHF, relativeHeightHF);
        LOG.trace("-- transform QF x:y (%) - w:h (sm) : {}:{} (%) - {}:{} (%)",
        		sf.getX(), sf.getY(), relativeWidthQF, relativeHeightQF);

        boolean createAsPortraitFormat = isCreateAsPortraitFormat(pdfPage);

        float[] ret = new float[4];
        // Any rotation other than 90, 270 or 180 falls to default and passes through unchanged.
        // That includes 0, negative values and values that are not quarter turns.
        switch (pdfPage.getRotation()) {
          case 90:
              // rotate 90° - right
              LOG.trace("90° - rechts gedreht");
        	  if( createAsPortraitFormat ) {
        		  LOG.trace("PDF in Adobe ist Querformat");
        		  // For example, at 90 degrees with a portrait crop box, x=0.2, y=0.3, width 5.94
        		  // and height 4.2 give relativeWidthQF 0.2, so ret = {0.7, 0.4, 4.2, 5.94}.
        		  ret[0] = 1 - sf.getY();
                  ret[1] = sf.getX()+relativeWidthQF;
        	  }else {
        		  LOG.trace("PDF in Adobe ist Hochformat");
        		  ret[0] = 1 - sf.getY();
                  ret[1] = sf.getX()+relativeWidthHF;
        	  }

              // Width and height are swapped for the quarter turns (90 and 270) but kept for 180.
              ret[2] = sf.getHeight();// w,h drehen
              ret[3] = sf.getWidth();
              break;

          case 270:
              // rotate 270° - left
              LOG.trace("270° - 3*rechts=links gedreht");
              if( createAsPortraitFormat ) {
        		  LOG.trace("PDF in Adobe ist Querformat");
        		  // At 270 degrees, new x is y minus the relative height and new y is 1 - x. For
        		  // example, x=0.2, y=0.5 and height 4.2 on a portrait crop box give
        		  // relativeHeightQF 0.2, so x=0.3 and y=0.8.
        		  ret[0] = sf.getY()-relativeHeightQF;
                  ret[1] = 1 - sf.getX();
        	  }else {
        		  LOG.trace("PDF in Adobe ist Hochformat");
        		  ret[0] = sf.getY()-relativeHeightHF;
                  ret[1] = 1 - sf.getX();
        	  }

              ret[2] = sf.getHeight();// w,h drehen
              ret[3] = sf.getWidth();
              break;

          case 180:
              // rotated double to right
              LOG.trace("180° - 2*rechts gedreht");
              if( createAsPortraitFormat ) {
        		  LOG.trace("PDF in Adobe ist Hochformat");
        		  // Mirrors both axes: x = 1 - x - relative width and y = 1 - y + relative height.
        		  // In this branch, portrait crop boxes take the HF pair.
        		  ret[0] = 1 - sf.getX() - relativeWidthHF;
                  ret[1] = 1 - sf.getY() + relativeHeightHF;
        	  }else {
        		  LOG.trace("PDF in Adobe ist Querformat");
        		  ret[0] = 1 - sf.getX() - relativeWidthQF;
                  ret[1] = 1 - sf.getY() + relativeHeightQF;
        	  }
              ret[2] = sf.getWidth();
              ret[3] = sf.getHeight();
              break;

          default:
              // rotate 0°, 360° or not rotated
              LOG.trace("default");
              LOG.trace("0° | 360° - PDF ist nicht gedreht");
              if( createAsPortraitFormat ) {
        		  LOG.trace("PDF in Adobe ist Hochformat");
        	  }else {
        		  LOG.trace("PDF in Adobe ist Querformat");
        	  }
              ret[0] = sf.getX();
              ret[1] = sf.getY();
              ret[2] = sf.getWidth();
              ret[3] = sf.getHeight();
              break;
        }
        
        LOG.trace("-- berechnet x:y - w:h : {}:{} - {}:{}", ret[0], ret[1], ret[2], ret[3]);

        // Width and height are returned as computed; only ret[0] and ret[1] are clamped.
        float[] retNew = checkAndCorrectXYLimits(ret);
        
        LOG.trace("-- transform done x:y - w:h : {}:{} - {}:{}", retNew[0], retNew[1], retNew[2], retNew[3]);
        
        return retNew;
    }
    
    /**
     * Clamps indices 0 and 1 into [0, 1] in place and returns the same array. For example, {-0.1,
     * 1.2, w, h} becomes {0, 1, w, h}.
     */
    private static float[] checkAndCorrectXYLimits(float[] sigField){
    		
    		for( int i=0; i<=1;i++) {
	        	if( sigField[i] < 0 ) {
	        		LOG.trace("-- correct ret[{}]={} <0 : soll [0;1]", i, sigField[i]);
	        		sigField[i] = 0;
	        	}
	        	if( sigField[i] > 1 ) {
	        		LOG.trace("-- correct ret[{}]={} >1 : soll [0;1]", i, sigField[i]);
	        		sigField[i] = 1;
	        	}
    		}
    		return sigField;
    }
        
    private static boolean isCreateAsPortraitFormat( Page page ) {
        page.getRotation();
        // Portrait only when the crop box width is strictly less than its height, so a square crop
        // box is treated as landscape.
        Rectangle cb = page.getCropBox();
        LOG.trace("-- page.cropBox W:H - {}:{}", cb.getWidth(), cb.getHeight() );
        //Page.x = links bis rechts (0 ... 1)
        //Page.y = unten bis oben   (0 ... 1)
        
        //wenn cropBox.w < cropBox.h, dann portrait format
        if( cb.getWidth() < cb.getHeight() ) {
        	LOG.trace("-- erstellt in Hochformat W < H - {}:{}", cb.getWidth(), cb.getHeight() );
        	return true;
    	}else {
        	LOG.trace("-- erstellt in Querformat W > H - {}:{}", cb.getWidth(), cb.getHeight() );
        	return false;
    	}
    }

}
