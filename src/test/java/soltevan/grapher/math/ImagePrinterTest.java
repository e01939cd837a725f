/*
 * Checks that ImagePrinter prints its image on page 0 only and scales it to the imageable width,
 * by printing into a BufferedImage the size of a default PageFormat and reading pixels back.
 */
package soltevan.grapher.math;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.junit.Test;

public class ImagePrinterTest {

    @Test
    public void drawsTheImageOnPageZeroOnly() {
        // A solid red image twice as wide as it is tall.
        BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D ig = image.createGraphics();
        ig.setColor(Color.RED);
        ig.fillRect(0, 0, 100, 50);
        ig.dispose();
        ImagePrinter printer = new ImagePrinter(image);
        PageFormat pf = new PageFormat();
        BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(),
                BufferedImage.TYPE_INT_RGB);

        // Page 1 is refused and draws nothing, so the pixel just inside the imageable corner keeps
        // the black a new TYPE_INT_RGB image starts with.
        assertEquals(Printable.NO_SUCH_PAGE, printer.print(page.createGraphics(), pf, 1));
        assertEquals(0, page.getRGB((int) pf.getImageableX() + 1, (int) pf.getImageableY() + 1) & 0xffffff);

        assertEquals(Printable.PAGE_EXISTS, printer.print(page.createGraphics(), pf, 0));
        // scaled to the imageable width, so the image reaches both of its sides
        int y = (int) pf.getImageableY() + 1;
        assertEquals(0xff0000, page.getRGB((int) pf.getImageableX() + 1, y) & 0xffffff);
        assertEquals(0xff0000, page.getRGB((int) (pf.getImageableX() + pf.getImageableWidth()) - 2, y) & 0xffffff);
        // Scaled to width w, the image is w/2 tall, so two pixels below that height lies past its
        // bottom and is still black.
        assertEquals(0, page.getRGB((int) pf.getImageableX() + 1,
                (int) (pf.getImageableY() + pf.getImageableWidth() / 2) + 2) & 0xffffff);
    }
}
