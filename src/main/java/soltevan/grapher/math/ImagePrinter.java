package soltevan.grapher.math;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import soltevan.calculator.util.License;

/**
 * Prints an image on one page, scaled to fit the printable area with its aspect ratio kept.
 */
class ImagePrinter implements Printable {

    private final BufferedImage image;

    ImagePrinter(BufferedImage image) {
        this.image = image;
    }

    /**
     * Shows the print dialog and prints. PrinterJob.print returns once the job has been spooled,
     * so the caller may change the scene again afterwards.
     */
    void print() throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        // The name shown for the job in the print queue.
        job.setJobName(License.productName());
        if (job.printDialog()) {
            job.print();
        }
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page) {
        // One page only; the print system asks for pages 0, 1, … until it gets NO_SUCH_PAGE.
        if (page != 0) {
            return NO_SUCH_PAGE;
        }
        // In page units of 1/72 inch: a 1000 x 800 image on a 468 x 648 area scales by min(0.468,
        // 0.81) = 0.468, to 468 x 374.
        double scale = Math.min(pf.getImageableWidth() / image.getWidth(),
                pf.getImageableHeight() / image.getHeight());
        Graphics2D g2 = (Graphics2D) g;
        // Translated before scaling, so the margin offset stays in page units.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        g2.scale(scale, scale);
        g2.drawImage(image, 0, 0, null);
        return PAGE_EXISTS;
    }
}
