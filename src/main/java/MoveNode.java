/**
 * A node of the move tree. Nodes are numbered in creation order, which is depth-first preorder,
 * and that index selects the node's Piece, Effect and kind entry in the GameScreen.
 */
public final class MoveNode extends Screen {

	private GameScreen screen;

	/** Index of this node in the screen's node list; -1 for the root. */
	int index;

	/** Tree depth for display: 0 is the root, 1 node's children, 2 grandchildren... */
	private int depth;

	/** Data drawn under the selected node and passed to the listener. */
	byte[] frames;

	/** Parent node of this node. The root node doesn't have a parent. */
	MoveNode parent;

	/** List of child nodes. If null, this node is a leaf and doesn't have children. */
	MoveNode[] children;

	/** Index of the current node of the list of child nodes. Valid if children != null. */
	int childIndex;

	/**
	 * If false, the node is drawn dimmed and cannot be confirmed.
	 */
	boolean enabled = true;

	/**
	 * Builds the whole tree from nested data: a byte[] is a leaf, an Object[] holds the node's own
	 * byte[] first and its children after it.
	 */
	public MoveNode(GameScreen screen, Object[] root)
	{
		this.screen = screen;

		// Build the tree structure and register all the members
		this.screen.nodeCount = -1;
		// Starting at -1 makes the root take index -1 and the first real node 0, so nodeCount ends
		// up counting only the non-root nodes.
		this.screen.maxDepth = -1;
		link(null, root);
		// Raising the deepest child depth by one turns it into a count of levels; a root with
		// children only gives 2.
		++this.screen.maxDepth;
	}

	/**
	 * Constructor for the child nodes.
	 */
	private MoveNode(GameScreen screen, MoveNode parent, Object node)
	{
		this.screen = screen;
		link(parent, node);
	}

	/**
	 * Registers this node in the screen and builds its children from the given data.
	 */
	private void link(MoveNode parent, Object node)
	{
		// Post-increment: the node takes the old count as its index, so the order of creation
		// fixes every index.
		index = screen.nodeCount++;
		// The root is left out, so nodes.elementAt(i) is the node with index i.
		if (index >= 0)
			screen.nodes.addElement(this);

		this.parent = parent;
		if (this.parent != null)
		{
			// Compute the depth for display
			depth = this.parent.depth + 1;
			screen.maxDepth = (depth > screen.maxDepth) ? depth : screen.maxDepth;
		}
		else
			depth = 0;

		// A leaf keeps children null; callers test that to tell leaves from inner nodes.
		if (node instanceof byte[])
		{
			frames = (byte[]) node;
			children = null;
			return;
		}

		if (node instanceof Object[])
		{
			// The first entry holds the data of this node, the rest its children
			Object[] n = (Object[]) node;
			// The first entry must be a byte[], or the cast throws. A one-entry array gives an
			// empty, non-null children array.
			frames = (byte[]) n[0];

			int nChildren = n.length - 1;
			children = new MoveNode[nChildren];
			for (int i = 1; i <= nChildren; ++i)
			{
				// Create each child node and provide a reference to this node (parent)
				children[i - 1] = new MoveNode(screen, this, n[i]);
			}
		}
	}

	/**
	 * Draws this node, its siblings and, as asked, its parent chain and first child. Every drawn
	 * piece is appended to the screen's path list. The root draws nothing, because it has no
	 * Piece.
	 */
	protected final void draw(float x, float y, float scale, float alpha, boolean drawParent, boolean drawFirstChild)
	{
		if (parent == null)
			return;

		short tile = screen.tileset.kindToTile[screen.nodeKinds[index]];
		float px = screen.tileset.pieceWidths[tile] * scale / 2.0f;
		float py = screen.tileset.pieceHeights[tile] * scale / 2.0f;
		MoveNode parent = this.parent;
		MoveNode[] children = this.parent.children;
		int nChildren = children.length;
		int active = this.parent.childIndex;
		// Parent and child levels are drawn at half brightness, but never below 8, so they stay
		// faintly visible.
		float childAlpha = Math.max(alpha / 2.0f, 8.0f);
		boolean focus = false;

		// A node lies on the focus path when it is the current node or one of its ancestors.
		for (MoveNode node = screen.currentNode; !focus && node != null; node = node.parent)
		{
			if (node == this)
				focus = true;
		}
		float nodeAlpha = alpha;
		if (focus)
		{
			// Current position in the path: brighter
			nodeAlpha = Math.min(alpha + alpha, 255.0f);
		}

		// This node at the given position
		drawNode(this, x, y, scale, nodeAlpha);

		// Now draw all children of parent except this one:

		boolean reverse, inCurrentPly = false;
		float childX, childY, backX, backY;
		// Siblings run down and up from this node when the parent lays out vertically, and
		// sideways otherwise. Siblings are spaced 105 apart, and the first one sits 70.35 past the
		// half size of this piece.
		if ((reverse = parent.isFlipped()) == true)
		{
			childX = x;
			backX = x;

			// Next children
			int child = active + 1;
			if (child < nChildren)
			{
				float dy = y + py + 70.35f;
				if (screen.currentNode == parent)
				{
					// The parent is the current node: leave room below it
					dy += 33.0f;
					inCurrentPly = true;
				}
				for (; child < nChildren; ++child, dy += 105.0f)
				{
					drawNode(children[child], x, dy, screen.speed, alpha);
				}
				// Undoes the last step of the loop, so childY is the position of the last sibling
				// drawn.
				childY = dy - 105.0f;
			}
			else
			{
				childY = y;
			}

			// Previous children
			float dy = y - py - 70.35f;
			for (int ci = active - 1; ci >= 0; --ci, dy -= 105.0f)
			{
				drawNode(children[ci], x, dy, screen.speed, alpha);
			}

			// Parent node
			if (parent.parent != null)
			{
				boolean focusAcross = !drawFirstChild && this.children != null;
				if (drawParent)
				{
					if (focusAcross && parent.childIndex == 0)
					{
						// Extra gap before the parent
						dy -= py;
					}
					// Recursion with drawFirstChild false climbs the ancestor chain without drawing
					// first children again. Each level is placed after the last previous sibling.
					parent.draw(x, dy, screen.speed, childAlpha, true, false);
				}
				backY = dy;
			}
			else
			{
				// With no grandparent, the back end of the effect falls back to the position of
				// the last previous sibling.
				backY = dy + 105.0f;
			}

			// First child of this node
			if (drawFirstChild && this.children != null)
			{
				this.children[0].draw(x + px + 70.35f, y, screen.speed, childAlpha, false, false);
			}
		}

		// Horizontal layout
		else
		{
			childY = y;
			backY = y;

			// Next children
			int child = active + 1;
			if (child < nChildren)
			{
				float dx = x + px + 70.35f;
				for (; child < nChildren; ++child, dx += 105.0f)
				{
					drawNode(children[child], dx, y, screen.speed, alpha);
				}
				childX = dx - 105.0f;
			}
			else
			{
				childX = x;
			}

			// Previous children
			float dx = x - px - 70.35f;
			for (int ci = active - 1; ci >= 0; --ci, dx -= 105.0f)
			{
				drawNode(children[ci], dx, y, screen.speed, alpha);
			}

			// Parent node
			if (parent.parent != null)
			{
				boolean focusAcross = !drawFirstChild && this.children != null;
				if (drawParent)
				{
					if (focusAcross && parent.childIndex == 0)
					{
						// Extra gap before the parent
						dx -= px;
					}
					parent.draw(dx, y, screen.speed, childAlpha, true, false);
				}
				backX = dx;
			}
			else
			{
				backX = dx + 105.0f;
			}

			// First child of this node
			if (drawFirstChild && this.children != null)
			{
				float dy = y + py + 70.35f;
				if (screen.currentNode == parent)
					dy += 33.0f;
				this.children[0].draw(x, dy, screen.speed, childAlpha, false, false);
			}
		}

		if (screen.hasEffects)
		{
			// Connecting effect of the parent's children
			int effIndex = parent.index + 1;
			// The effect for a sibling group is indexed by parent.index + 1. The root gets effect
			// 0, so the node with the highest index never owns an effect.
			Effect eff = screen.effects[effIndex];
			int state = 1;
			// A new effect starts collapsed at its parent's piece, or at the screen origin for the
			// root, and then grows out.
			if (eff.fromOrigin)
			{
				state = 0;
				if (parent.index >= 0)
				{
					Piece piece = screen.pieces[parent.index];
					eff.setEndpoints(piece.x, piece.y, piece.x, piece.y);
				}
				else
				{
					eff.setEndpoints(screen.originX, screen.originY, screen.originX, screen.originY);
				}
			}

			eff.begin(state, backX, backY, childX, childY, alpha);

			eff.flipped = reverse;

			screen.effectOrder[screen.effectCount++] = effIndex;
			if (inCurrentPly)
			{
				// Keep the result visible
				float yc = y + py * 1.1f;
				// While the parent is the current node, the effect leaves open the span of the
				// 33-pixel gap left below it.
				eff.setGap(yc, yc + 33.0f);
			}
			else
				eff.clearGap();
		}
	}

	/**
	 * Places one piece. A piece that is still being placed first jumps to its parent, or to the
	 * origin, and animates out from there.
	 */
	private void drawNode(MoveNode node, float x, float y, float scale, float alpha)
	{
		int pi = node.index;
		Piece piece = screen.pieces[pi];
		int state = 1;
		if (piece.placing)
		{
			state = 0;
			if (node.parent != null && node.parent.index >= 0)
			{
				Piece parent = screen.pieces[node.parent.index];
				piece.moveTo(parent.x, parent.y, 0.5f);
			}
			else
			{
				piece.moveTo(screen.originX, screen.originY, 0.5f);
			}
		}
		if (!node.enabled)
		{
			alpha = Math.max(alpha / 2.0f, 8.0f);
		}
		piece.animate(state, x, y, scale, alpha);
		// Records the piece so beginMove can tell which pieces are drawn now.
		screen.pathNodes[screen.pathLength++] = pi;
	}

	/**
	 * Descends into the current child only when it has children, and resets its selection to the
	 * first one. For a leaf it returns null.
	 */
	public final MoveNode selectFirstChild()
	{
		if (children[childIndex].children != null)
		{
			// Assumes children is non-null; calling this on a leaf throws.
			children[childIndex].childIndex = 0;
			return children[childIndex];
		}
		return null;
	}

	public final MoveNode getParent()
	{
		if (parent != null)
			return parent;
		return null;
	}

	public final MoveNode getCurrentChild()
	{
		return children[childIndex];
	}

	/**
	 * True when the children of this node are laid out vertically.
	 */
	public final boolean isFlipped()
	{
		// The depth parity is compared with screen.mode, so the layout alternates between vertical
		// and horizontal at each level.
		if ((depth & 1) == screen.mode)
		{
			return true;
		}
		return false;
	}
}
