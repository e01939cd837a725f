package soltevan.grapher.math;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.vecmath.Color3f;

/**
 * One stop of a multi-colour gradient: the colour a graph takes at the given value. The field
 * names and types are part of the saved document format.
 */
public class ColorGradient implements Serializable {

	/**
	 * Changing it makes previously saved documents fail to load.
	 */
	private static final long serialVersionUID = 1L;

	public BigDecimal value;
	public Color3f color;

}
