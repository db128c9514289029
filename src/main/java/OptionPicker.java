import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text label with an optional list of options that can be cycled, drawn on a bar with two arrows.
 */
public final class OptionPicker extends Sprite {

	/** Font and bar graphics used to draw this entry. */
	private FormationPicker font;

	boolean enabled = true;

	/**
	 * Text that describes this entry.
	 * 
	 * @see Renderer
	 */
	private byte labelText[];

	/**
	 * List of texts that the player may select.
	 * 
	 * @see Renderer
	 */
	byte[][] optionTexts;

	/** Number of options. */
	private int optionCount;

	/** Index of the selected option. */
	int selectedIndex;

	/** Horizontal offset where the option area starts. */
	int labelX;

	/** Horizontal offset of the center of the option text, relative to the text start. */
	private int optionX;

	/** Horizontal offset where the option area ends. */
	int arrowX;

	/** Total width of the entry. */
	int width;

	/**
	 * Which options may be selected, where 'optionEnabled[0]' is the state of the option with index '0'.
	 */
	private boolean[] optionEnabled;

	/**
	 * Arrow drawn before the option text.
	 * 
	 * @see #rightArrow
	 */
	ArrowButton leftArrow;

	/**
	 * Arrow drawn after the option text.
	 * 
	 * @see #leftArrow
	 */
	ArrowButton rightArrow;

	public OptionPicker(MatchScreen2 screen, int id, FormationPicker font, byte[] labelText, byte[][] selection)
	{
		super(screen, -1);

		this.font = font;

		this.labelText = labelText;
		this.optionTexts = selection;

		// The width grows as parts are added: the label, a 4-pixel gap, a 16-pixel arrow, the
		// widest option, and another 16-pixel arrow.
		width = this.font.renderer.measureText(this.labelText);

		if (optionTexts != null)
		{
			// Calculate the size of the largest option
			optionCount = this.optionTexts.length;
			optionEnabled = new boolean[optionCount];
			int separatorSize = 0;
			for (int i = 0; i < optionCount; ++i)
			{
				optionEnabled[i] = true;
				int size = this.font.renderer.measureText(this.optionTexts[i]);
				separatorSize = separatorSize > size ? separatorSize : size;
			}
			// Gap, left arrow, option text and right arrow
			width = width + 4;
			labelX = width;
			width = width + 16;
			// The option text is centred on the widest option; for example, a width of 40 puts its
			// centre 20 past the left arrow.
			optionX = width + (separatorSize >> 1);
			width = width + separatorSize;
			arrowX = width;
			width = width + 16;
		}
	}

	public final void draw()
	{
		paintBar(false);
	}

	/**
	 * Draws the entry.
	 * 
	 * @param paintDecorations
	 *            true to draw the bar background and the arrows too.
	 */
	public final void paintBar(boolean paintDecorations)
	{
		final int x = area.x, y = area.y, xi = x + 16, yi = y + 4;
		int color = font.color, right;

		if (paintDecorations)
		{
			right = width;
			final Image source = font.image;
			final int imageHeight = font.imageHeight;

			// First the left border
			graphics.setClip(x, y, 16, imageHeight);
			graphics.drawImage(source, x, y, Graphics.LEFT | Graphics.TOP);
			int xGap = x + 16;

			// Then the central part, between left and right
			right -= 32 + 2;
			int count;
			if ((count = right / 30) > 0)
			{
				for (int i = 0; i < count; ++i)
				{
					graphics.setClip(xGap, y, 30, imageHeight);
					graphics.drawImage(source, xGap - 16, y, Graphics.LEFT | Graphics.TOP);
					xGap += 30;
				}
				right %= 30;
			}
			if (right > 0)
			{
				graphics.setClip(xGap, y, right, imageHeight);
				graphics.drawImage(source, xGap - 16, y, Graphics.LEFT | Graphics.TOP);
				xGap += right;
			}
			// And the right border
			graphics.setClip(xGap, y, 16 + 2, imageHeight);
			// The right border is taken from the image after the left border and the 30-pixel
			// middle tile.
			graphics.drawImage(source, xGap - 30 - 16, y, Graphics.LEFT | Graphics.TOP);
			area.clip(graphics);

			// With decorations, the label is drawn in colour 0 and not in the font colour.
			color = 0;
		}

		// The label, then the selected option
		font.renderer.drawText(labelText, xi, yi, Graphics.LEFT | Graphics.TOP, false, graphics, color);
		if (optionTexts != null)
		{
			font.renderer.drawText(optionTexts[selectedIndex], xi + optionX, yi, Graphics.HCENTER | Graphics.TOP, false, graphics);
			if (paintDecorations)
			{
				leftArrow.draw();
				rightArrow.draw();
			}
		}
	}

	/**
	 * Moves the selection by the given step, skipping disabled options.
	 */
	final public void moveSelection(int direction)
	{
		do
		{
			// Adding optionCount keeps a step of -1 from 0 non-negative; for example, (0 - 1 + 3)
			// % 3 = 2. If every option is disabled, the loop never ends.
			selectedIndex = (selectedIndex + direction + optionCount) % optionCount;
		}
		while (!optionEnabled[selectedIndex]);
		dirty = true;
	}

	/**
	 * This class does not need to respond to user input.
	 */
	final public int update()
	{
		return -1;
	}
}
