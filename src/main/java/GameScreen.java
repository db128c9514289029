import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Navigable move tree shown as animated pieces around an origin, with four arrow buttons. The bits
 * of buttonMask map to buttons 0 to 3.
 */
public final class GameScreen extends Sprite {

	/**
	 * Bit masks for the first child, back and next moves. Row 0 is used when the current node is
	 * flipped and row 1 otherwise. The bits select arrow buttons: 1 left, 2 right, 4 up, 8 down.
	 */
	private static int[][] DIRECTION_MASKS = { { 2, 4, 8 }, { 8, 1, 2 } };

	MoveNode currentNode;

	Vector nodes;

	byte[] nodeKinds;

	PlayerData tileset;

	/** Total number of nodes in the graph, not counting the root. */
	int nodeCount;

	/** Maximum number of plies (maximum depth) in the graph. */
	int maxDepth;

	/** Depth parity of the nodes whose children are laid out vertically. */
	int mode;

	Piece[] pieces;

	private int prevPath[];

	int pathNodes[];

	int pathLength;

	private int pieceOrder[], drawCount, pieceState[];

	boolean hasEffects;

	Effect[] effects;

	private int prevEffectOrder[];

	int effectOrder[], effectCount;

	private int effectDrawOrder[], effectDrawCount, effectState[];

	int originX, originY;

	private float scale;

	float speed;

	private int buttonMask;

	private boolean animating;

	private ArrowButton[] buttons;

	boolean turning;

	private float angle;

	private float targetAngle;

	private float angleStep;

	float sinAngle;

	/** Object to notify when the current node changes. */
	private Listener listener;

	/** Id passed to the listener. */
	private int id;

	/**
	 * hierarchy uses the nested format described in MoveNode. kinds must have an entry for each
	 * non-root node, in index order.
	 */
	public GameScreen(MatchScreen2 root, int tileset, Object hierarchy[], byte[] kinds, float speed, boolean hasEffects, int mode, int startY, int minY, int maxY,
			Listener listener)
	{
		super(root, -1);
		buttons = new ArrowButton[4];
		nodes = new Vector();

		// The pieces will be drawn around this point
		originX = 240;
		originY = startY;
		scale = 1.0f;

		this.speed = speed;

		this.listener = listener;

		id = 1;

		// Animation area
		area.set(24, minY, 456, maxY);
		attach(area); // Register and reserve the animation area

		// Core animation data used statically
		this.tileset = (PlayerData) Resource.resources[tileset];
		// Statics shared by every Piece. Only one GameScreen may exist at a time, and dispose
		// clears the data.
		Piece.data = this.tileset;
		Piece.halfWidth = this.tileset.width >> 1;
		Piece.halfHeight = this.tileset.height >> 1;

		// Build the node tree; this also counts the nodes
		currentNode = new MoveNode(this, hierarchy);

		this.hasEffects = hasEffects;
		this.mode = mode;
		nodeKinds = kinds;

		// Animation data needed for all (drawn) nodes
		pieces = new Piece[nodeCount];
		for (int p = 0; p < nodeCount; ++p)
			pieces[p] = new Piece(this);

		// Arrays used for animation
		prevPath = new int[nodeCount];
		pathNodes = new int[nodeCount];
		pieceOrder = new int[nodeCount];
		pieceState = new int[nodeCount];

		// Animation initialization
		pathLength = 0;
		drawCount = 0;

		if (hasEffects)
		{
			// Animation effects for this game
			effects = new Effect[nodeCount];
			for (int e = 0; e < nodeCount; ++e)
			{
				effects[e] = new Effect(this);
			}

			// Arrays used for animation
			prevEffectOrder = new int[nodeCount];
			effectOrder = new int[nodeCount];
			effectDrawOrder = new int[nodeCount];
			effectState = new int[nodeCount];

			// Animation initialization
			effectCount = 0;
			effectDrawCount = 0;
		}

		// Initialize the arrow buttons in the sides
		int cy = originY - 7;
		// Left, right, up and down arrows. The index of each one matches a bit in buttonMask.
		buttons[0] = new ArrowButton(screen, 8, cy, 0);
		screen.components.addElement(buttons[0]);
		buttons[1] = new ArrowButton(screen, 456, cy, 1);
		screen.components.addElement(buttons[1]);
		buttons[2] = new ArrowButton(screen, 232, minY - 15, 2);
		screen.components.addElement(buttons[2]);
		buttons[3] = new ArrowButton(screen, 232, maxY, 3);
		screen.components.addElement(buttons[3]);
		for (int i = 0; i < 4; ++i)
		{
			ArrowButton arrow = buttons[i];
			buttons[i].dirty = false;
			arrow.active = false;
		}

		animating = false;

		screen.components.addElement(this);
	}

	/**
	 * Starts the turn animation, to be completed in the given number of steps.
	 */
	private void startTurn(int recoveryTime)
	{
		sinAngle = 0.0f;
		angle = 0.0f;
		targetAngle = 90.0f;
		// Spreads 90 degrees over recoveryTime frames; for example, 6 frames gives 15 degrees per
		// frame.
		angleStep = targetAngle / (float) recoveryTime;
		turning = true;
	}

	/**
	 * Handles the input and advances the animation.
	 * 
	 * @return the index of the chosen leaf node when its animation ends, else -1
	 */
	public final int update()
	{
		boolean needsMove = false;
		int chosenNode = -1;
		// While a turn animation runs, all input is ignored.
		if (turning)
		{
			// Wait until the animations are done and block any input
			dirty = true;
		}
		else
		{
			if (Game.confirm)
			{
				Game.confirm = false;
				MoveNode child = currentNode.selectFirstChild();
				if (child != null)
				{
					// Transition to a node with edges
					currentNode = child;
					notifyListener();
					needsMove = true;
				}
				else
				{
					// A leaf has no children to enter, so confirming it ends the choice, unless it
					// was disabled.
					MoveNode move = currentNode.getCurrentChild();
					if (move.enabled)
					{
						// Leaf chosen: collapse all drawn pieces and effects into the origin
						animating = true;
						startTurn(6);
						float centerX = originX;
						float centerY = originY;
						drawCount = 0;
						for (int pi = 0; pi < pathLength; ++pi)
						{
							int nodeIndex = pathNodes[pi];
							// State 2 collapses every drawn piece into the origin, and alpha 0
							// fades it out.
							pieces[nodeIndex].animate(2, centerX, centerY, 0.5f, 0.0f);
							pieceOrder[drawCount++] = nodeIndex;
						}
						if (hasEffects)
						{
							effectDrawCount = 0;
							for (int ei = 0; ei < effectCount; ++ei)
							{
								int nodeIndex = effectOrder[ei];
								effects[nodeIndex].begin(2, centerX, centerY, centerX, centerY, 0.0f);
								effectDrawOrder[effectDrawCount++] = nodeIndex;
							}
						}

						computeButtons();
						updateButtons();
					}
				}
			}
			else
			{
				// The keys are remapped to follow the layout: in a vertical layout, enter descends
				// and prev/next change the sibling. In a horizontal one, enter moves to the next
				// sibling and next descends.
				if (currentNode.isFlipped())
				{
					if (Game.enter)
					{
						Game.enter = false;
						final MoveNode child = currentNode.selectFirstChild();
						if (child != null)
						{
							currentNode = child;
							notifyListener();
							needsMove = true;
						}
					}
					else if (Game.prev)
					{
						Game.prev = false;
						if (currentNode.childIndex > 0)
						{
							--currentNode.childIndex;
							needsMove = true;
						}
						else if (currentNode.parent != null)
						{
							currentNode = currentNode.getParent();
							notifyListener();
							needsMove = true;
						}
					}
					else if (Game.next)
					{
						Game.next = false;
						if (currentNode.childIndex < currentNode.children.length - 1)
						{
							++currentNode.childIndex;
							needsMove = true;
						}
					}
				}
				else
				{
					if (Game.back)
					{
						Game.back = false;
						if (currentNode.childIndex > 0)
						{
							--currentNode.childIndex;
							needsMove = true;
						}
						else if (currentNode.parent != null)
						{
							currentNode = currentNode.getParent();
							notifyListener();
							needsMove = true;
						}
					}
					else if (Game.enter)
					{
						Game.enter = false;
						if (currentNode.childIndex < currentNode.children.length - 1)
						{
							++currentNode.childIndex;
							needsMove = true;
						}
					}
					else if (Game.next)
					{
						Game.next = false;
						MoveNode child = currentNode.selectFirstChild();
						if (child != null)
						{
							currentNode = child;
							notifyListener();
							needsMove = true;
						}
					}
				}
			}
		}
		if (needsMove)
		{
			beginMove(4);
			updateButtons();
			dirty = true;
		}
		boolean oldAnimState = turning;

		if (turning)
		{
			// Integer truncation ends the turn once the angle reaches 90. The clamp keeps step
			// sizes that do not divide 90 from overshooting it.
			if ((int) angle != (int) targetAngle)
			{
				angle += angleStep;
				angle = (angle > targetAngle) ? targetAngle : angle;
				// 0.017453292 is pi/180, which converts degrees to radians.
				sinAngle = (float) Math.sin(angle * 0.017453292f);
			}
			else
				turning = false;

			for (int it = drawCount - 1; it >= 0; --it)
			{
				final Piece p = pieces[pieceOrder[it]];
				p.update();
			}
			for (int it = effectDrawCount - 1; it >= 0; --it)
			{
				final Effect eff = effects[effectDrawOrder[it]];
				eff.update();
			}
		}
		// Runs once, on the frame the turn animation ends.
		if (oldAnimState != turning)
		{
			if (animating)
			{
				// Leaf chosen: deactivate and report the chosen node
				active = false;
				dirty = false;
				buttonMask = 0;
				// The only point where update returns a node index rather than -1.
				chosenNode = currentNode.getCurrentChild().index;
			}
			else
			{
				// Check if a button has to be deactivated or reactivated
				computeButtons();

				// Notify a child has been selected
				screen.onComponentEvent(this, currentNode.childIndex);
			}
			updateButtons();
		}
		else
		{
			if (visibleFlag != prevVisibleFlag)
			{
				updateButtons();
			}
		}

		return chosenNode;
	}

	public final void draw()
	{
		area.clip(graphics);
		if (hasEffects)
		{
			// Drawn in reverse, with effects first, so the pieces appear over their connecting
			// effects.
			for (int itEffect = effectDrawCount - 1; itEffect >= 0; --itEffect)
			{
				Effect effect = effects[effectDrawOrder[itEffect]];
				effect.render();
			}
		}
		// Draw all pieces, including the ones of the last turn
		for (int itPiece = drawCount - 1; itPiece >= 0; --itPiece)
		{
			int pi = pieceOrder[itPiece];
			Piece piece = pieces[pi];
			byte kind = nodeKinds[pi];
			Piece.data.draw(piece.x - Piece.halfWidth * piece.scale, piece.y - Piece.halfHeight * piece.scale, piece.scale, kind,
					Piece.data.kindPalettes[kind], (int) piece.alpha, graphics);
		}
		if (!turning)
		{
			// The frames of the current child are shown below the origin, under the centre piece,
			// but only while nothing animates.
			MoveNode n = currentNode.children[currentNode.childIndex];
			mediumFont.drawText(n.frames, originX, originY + (int) (tileset.pieceHeights[tileset.kindToTile[nodeKinds[n.index]]] * 0.55f * scale), Graphics.HCENTER
					| Graphics.TOP, false, graphics, 1);
		}
	}

	private void beginMove(int recoveryTime)
	{
		startTurn(recoveryTime);
		// Swaps the buffers instead of copying, so the previous path survives while the new one is
		// recorded.
		int[] temp = prevPath;
		prevPath = pathNodes;
		pathNodes = temp;
		pathLength = 0;
		if (hasEffects)
		{
			temp = prevEffectOrder;
			prevEffectOrder = effectOrder;
			effectOrder = temp;
			effectCount = 0;
		}
		float centerX = originX;
		float centerY = originY;
		// Redraws from the selected child; this refills pathNodes and effectOrder through
		// MoveNode.draw.
		currentNode.children[currentNode.childIndex].draw(centerX, centerY, scale, 255.0f, true, true);

		// Keep the previous state in bit 1 and mark the pieces of the current path in bit 0
		for (int pi = 0; pi < nodeCount; ++pi)
		{
			// Two-bit history: bit 1 means drawn before and bit 0 means drawn now. Value 2 means
			// it just left the path, 1 means new, 3 means it stays.
			pieceState[pi] = (pieceState[pi] << 1) & 3;
		}
		for (int pi = 0; pi < pathLength; ++pi)
		{
			pieceState[pathNodes[pi]] |= 1;
		}

		drawCount = 0;
		for (int pi = 0; pi < nodeCount; ++pi)
		{
			switch (pieceState[pi])
			{
			case 2:
				// Drawn before but not now: collapse into the parent
				MoveNode node = (MoveNode) nodes.elementAt(pi);
				Piece piece = pieces[pi];
				centerX = originX;
				centerY = originY;
				if (node.parent != null && node.parent.index >= 0)
				{
					Piece parent = pieces[node.parent.index];
					centerX = parent.prevX;
					centerY = parent.prevY;
				}
				// Falls through to case 1 on purpose, so the collapsing piece is still drawn
				// during the turn.
				piece.animate(2, centerX, centerY, 0.5f, 0.0f);

			case 1:
			case 3:
				pieceOrder[drawCount++] = pi;
				break;

			default:
				break;
			}
		}
		// Draw the effects associated to the pieces drawn above
		if (hasEffects)
		{
			for (int ei = 0; ei < nodeCount; ++ei)
			{
				effectState[ei] = (effectState[ei] << 1) & 3;
			}
			for (int ei = 0; ei < effectCount; ++ei)
			{
				effectState[effectOrder[ei]] |= 1;
			}

			effectDrawCount = 0;
			for (int ei = 0; ei < nodeCount; ++ei)
			{
				switch (effectState[ei])
				{
				case 2:
					// The centre used here is whatever the piece loop left last, not one chosen
					// per effect.
					effects[ei].begin(2, centerX, centerY, centerX, centerY, 0.0f);

				case 1:
				case 3:
					effectDrawOrder[effectDrawCount++] = ei;
					break;

				default:
					break;
				}
			}
		}

		computeButtons();
	}

	/**
	 * Computes which arrow buttons are shown for the current node.
	 */
	private void computeButtons()
	{
		buttonMask = 0;
		if (!turning)
		{
			MoveNode node = currentNode;
			{
				int mask = 0, directionMasks[] = DIRECTION_MASKS[0];

				if (!node.isFlipped())
				{
					directionMasks = DIRECTION_MASKS[1];
				}

				// The current child has children
				if (node.children[node.childIndex].children != null)
					mask |= directionMasks[0];

				// There is a previous child or a parent to go back to
				if (node.childIndex > 0 || node.parent != null)
					mask |= directionMasks[1];

				// There is a next child
				if (node.childIndex < node.children.length - 1)
					mask |= directionMasks[2];

				buttonMask = mask;

			}
			{
				int mask = 0, directionMasks[] = DIRECTION_MASKS[0];
				if (!currentNode.isFlipped())
					directionMasks = DIRECTION_MASKS[1];
				if (currentNode.children[currentNode.childIndex].children != null)
					mask |= directionMasks[0];
				if (currentNode.childIndex > 0 || currentNode.parent != null)
					mask |= directionMasks[1];
				if (currentNode.childIndex < currentNode.children.length - 1)
					mask |= directionMasks[2];
				buttonMask |= mask;
			}
		}
	}

	/**
	 * Shows the arrow buttons selected by the button mask.
	 */
	private void updateButtons()
	{
		for (int i = 0; i < 4; ++i)
		{
			ArrowButton arrow = buttons[i];
			// Both the old and the new state mark the arrow dirty, so an arrow that disappears is
			// cleared as well.
			if (arrow.active)
			{
				// Redraw an arrow that may be hidden now
				buttons[i].dirty = true;
			}
			arrow.active = (buttonMask & (1 << i)) != 0;
			if (arrow.active)
			{
				// And an arrow that is shown
				buttons[i].dirty = true;
			}
		}
	}

	public final void start()
	{
		animating = false;
		// Clears the histories, so every piece on the first path counts as new.
		for (int i = 0; i < nodeCount; ++i)
		{
			pieceState[i] = 0;
			if (hasEffects)
				effectState[i] = 0;
		}
		beginMove(6);
		active = true;
		notifyListener();
	}

	private void notifyListener()
	{
		if (listener != null)
		{
			listener.onNodeChanged(id, (Object) currentNode.frames);
		}
	}

	public final void dispose()
	{
		for (int i = 0; i < 4; i++)
		{
			ArrowButton button = buttons[i];
			if (button != null)
				screen.components.removeElement(button);
		}
		super.dispose();
		Piece.data = null;
	}

	public final void setChildIndex(int value)
	{
		currentNode.childIndex = value;
	}

	public final int getChildIndex()
	{
		return currentNode.childIndex;
	}

	/**
	 * Disables the first child of the current node; confirming it while it is a leaf then does
	 * nothing, and it is drawn dimmed.
	 */
	public final void lockFirstChild()
	{
		currentNode.children[0].enabled = false;
	}
}
