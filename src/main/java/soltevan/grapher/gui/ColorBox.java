/*
 * A 20×20 colour swatch that, when pressed while enabled, lets the user pick a colour. In ColorBox
 * mode the colour fills the background. WireframeBox and ContourBox draw lines in the colour over
 * black or white, chosen by brightness. A gradient list set on a plain box is drawn as vertical
 * stripes. Plain and wireframe boxes share one modal JColorChooser dialog, whose listener writes
 * the result into activeBox, the box pressed last. Contour boxes instead open a ContourDialog on
 * the current graph's draw attributes and take back its line colour.
 */
package soltevan.grapher.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.vecmath.Color3f;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.GraphManager;

public class ColorBox extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Chooser and dialog are shared by all boxes; activeBox records which box opened the dialog so the
	 * listener updates that box.
	 */
	private static JColorChooser colorChooser;
	private static JDialog colorDialog = null;
	private static ColorBox activeBox;

	private final ColorListener colorListener = new ColorListener();
	/**
	 * When non-empty and the type is ColorBox, paintComponent draws these as equal-width stripes.
	 */
	private List<ColorGradient> colorGradiens;
	private Component owner = null;

	static {
		try {
			colorChooser = new JColorChooser();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public enum BoxType {
		ColorBox,
		WireframeBox,
		ContourBox,
	}
	private BoxType boxType = BoxType.ColorBox;
	
	/*This is the default constructor*/
	public ColorBox() {
		this(Util.getDialogOwner());
	}
	
	public ColorBox(Component owner) {
		super();
		this.owner = owner;
		initialize();
	}
	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(20, 20);
		this.setOpaque(true);
		this.setMinimumSize(new Dimension(20, 20));
		this.setMaximumSize(new Dimension(20, 20));
		this.setBackground(Color.white);
		this.setPreferredSize(new Dimension(20, 20));
		this.setBorder(BorderFactory.createBevelBorder(
				javax.swing.border.BevelBorder.LOWERED));
		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!isEnabled())
					return;
				// The chooser is preloaded with the box's background so the dialog opens on the
				// current colour.
				final Color tempColor = getBackground();
				activeBox = ColorBox.this;
				if (colorChooser == null) {
					try {
						colorChooser = new JColorChooser();
					} catch (Exception e1) {
						e1.printStackTrace();
						Util.reportError("ColorChooser is unavailable. This problem can be fixed by upgrading your Java to v6.0 (or higher) or switching to a different theme (from View menu).");
					}
				}
				colorChooser.setColor(tempColor);
				if (boxType == BoxType.ContourBox) {
					DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
					ContourDialog dlg = new ContourDialog(drawAttributes);
					dlg.setVisible(true);
					// Runs after setVisible returns and copies the line colour from the draw
					// attributes into the box.
					setColor(drawAttributes.getColorLine());
				}
				else {
					// The dialog is created once with the first box's owner and listener; later
					// boxes reuse both and rely on activeBox.
					if (colorDialog == null) {
						colorDialog = JColorChooser.createDialog(
								owner,
								"Select Color...", 
								true, 
								colorChooser, 
								colorListener, 
								null);
					}
					// The dialog is modal, so this blocks until closed. OK triggers colorListener;
					// Cancel has no listener and changes nothing.
					colorDialog.setVisible(true);
				}
			}
		});
	}
	
	public Color getColor() {
		return color;
	}
	private Color color = Color.WHITE;
	public void setColor(Color3f color) {
		// A null colour shows as light grey.
		if (color == null)
			this.setColor(Color.LIGHT_GRAY);
		else
			this.setColor(new Color(color.x, color.y, color.z));
	}
	public void setColor(Color color) {
		this.color = color;
		// Only plain boxes take the colour as background; the other types draw it in
		// paintComponent.
		if (boxType == BoxType.ColorBox)
			this.setBackground(this.color);
		repaint();
	}
	public void setColorGradients(List<ColorGradient> colorGradiens) {
		this.colorGradiens = colorGradiens;
		// With a null background, the stripes drawn in paintComponent supply the visible colour.
		this.setBackground(null);
		repaint();
	}
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// fully fill background
		final int bx = this.getPreferredSize().width;
		final int by = this.getPreferredSize().height;
		if (boxType == BoxType.WireframeBox || boxType == BoxType.ContourBox) {
			// draw background
			int brightness = getBrightness(color);
			if (brightness > 100)
				g.setColor(Color.BLACK);
			else
				g.setColor(Color.WHITE);
			g.fillRect(0, 0, bx, by);
			// draw wireframes
			g.setColor(this.getColor());
			// With a height of 20, delta is 6, giving horizontal lines at 6 and 12; wireframe
			// boxes add vertical lines at the same offsets.
			int delta = by / 3;
			for (int i = 1; i < 3; ++i) {
				g.drawLine(0, i * delta, bx, i * delta);
			}
			if (boxType == BoxType.WireframeBox) {
				for (int j = 1; j < 3; ++j) {
					// vertical lines
					g.drawLine(j * delta, 0, j * delta, by);
				}
			}
			g.setColor(null);
		}
		else if (colorGradiens != null && !colorGradiens.isEmpty()) {
			// Integer division can leave a gap: three gradients give 6-pixel stripes that cover 18
			// of the 20 pixels.
			final int gradWidth = bx / colorGradiens.size();
			for (int i = 0; i < colorGradiens.size(); ++i) {
				g.setColor(colorGradiens.get(i).color.get());
				g.fillRect(i * gradWidth, 0, gradWidth, by);
			}
		}
	}
	
	/**
	 * Perceived brightness of a color.
	 */
	private static int getBrightness(Color color) {
        return (int)Math.sqrt(
        color.getRed() * color.getRed() * .241 + 
        color.getGreen() * color.getGreen() * .691 + 
        color.getBlue() * color.getBlue() * .068);
	}
	
	public void setBoxType(BoxType boxType) {
		this.boxType = boxType;
		repaint();
	}
	
	private class ColorListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Color temp = colorChooser.getColor();
			if (temp == null)
				return;
			// activeBox is the box pressed most recently, so the shared dialog updates whichever
			// box opened it.
			activeBox.setColor(temp);
		}
	}
}
