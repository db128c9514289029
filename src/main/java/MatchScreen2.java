/*
 * Base class for match screens. It keeps a Vector of Sprite components and draws them over a
 * shared 480x360 offscreen background, either as a full redraw or as an erase-then-paint pass over
 * dirty components only. A static value stack lets a screen switch to mode 3 and later return to
 * the saved screen and state. Static loaders read the save data, player data, sprite sheet and
 * per-index "f" frame images that the dialog builders and lineup drawing use afterwards.
 * loadSaveData must run first, because it sets the file prefix that loadDataFiles reads and ends
 * by calling loadImages; loadBackground must run before the background helpers do anything.
 */
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MatchScreen2 extends Screen
{

    /**
     * Each element is cast to Sprite wherever it is read. Components are painted in index order,
     * so a later element draws over an earlier one.
     */
    Vector components;
    FormationPicker formationPicker;

    public static final boolean FLAG_TABLE[][] = {

        {
            true, false, false, false
        }, {
            false, true, true, true
        }, {
            false, true, true, true
        }, {
            false, true, true, true
        }
    };
    PitchPanel pitchPanel;
    int cursor;
    /**
     * Set only through setArea; createPitchPanel and drawAt place their output relative to these
     * four values.
     */
    int areaX;
    int areaY;
    int areaWidth;
    int areaHeight;
    static int palette[] = {
        15503748, 16757043, 16768627, 0xffffff, 13695198, 14150143, 16049919, 16376269, 16251341
    };
    static int shadowPalette[] = {
        0, 12289861, 12755566, 11382189, 10073763, 10136770, 11839678, 12692119, 12040596
    };
    /**
     * These three static fields are shared by every screen. loadBackground fills them and
     * releaseBackground clears them.
     */
    static Image backgroundImage;
    private static Image offscreenImage;
    static Graphics offscreenGraphics;
    /**
     * pushState pushes this value last, and popState pops it first and uses it as the index into
     * canvas.screens, so it has to match this screen's slot there.
     */
    int focusIndex;
    boolean enabled;
    int previousState;
    /**
     * Starts at -1, so the first setState leaves previousState at -1.
     */
    int currentState = -1;
    int pendingState;
    /**
     * Shared by all screens and holds boxed ints; each pushState adds two values and each popState
     * removes two, so nested switches unwind in reverse order.
     */
    private static Stack valueStack = new Stack();
    /**
     * Remains null until loadSaveData sets it; loadDataFiles builds every file name it reads from
     * this prefix.
     */
    private static String filePrefix;
    static GameData gameData;
    /**
     * A cache of images from "f<index>.png", one slot per player index (sized
     * gameData.playerCount), filled lazily by loadFrameImage unless preloading is on.
     */
    private static Image frameImages[];
    private static boolean preloadImages;
    /**
     * The slot most recently returned by loadFrameImage; it is the slot evicted next when
     * preloading is off.
     */
    private static int currentFrameIndex;

    public MatchScreen2()
    {
        components = new Vector();
    }

    /**
     * A repaint is requested because anything laid out against the old area is now out of date.
     */
    protected final void setArea(int x, int y, int w, int h)
    {
        areaX = x;
        areaY = y;
        areaWidth = w;
        areaHeight = h;
        canvas.needsRepaint = true;
    }

    /**
     * The panel is inset 33 px on the left, right and bottom, and starts y px below the area top.
     * Example: area 0,0,480,360 with y 40 gives a panel at 33,40 of size 414x287.
     */
    protected final void createPitchPanel(int y)
    {
        pitchPanel = new PitchPanel(this, areaX + 33, areaY + y, areaWidth - 33 - 33, (areaHeight - y) - 33);
    }

    /**
     * The reference is cleared after dispose, so a second call does nothing.
     */
    protected final void disposePitchPanel()
    {
        if(pitchPanel != null)
        {
            pitchPanel.dispose();
            pitchPanel = null;
        }
    }

    protected final void disposeFormationPicker()
    {
        if(formationPicker != null)
        {
            formationPicker.dispose();
            formationPicker = null;
        }
    }

    /**
     * A new offscreen buffer is made on every call and before the image load, so it exists even
     * when the load fails. A failed load is dropped and leaves backgroundImage at its earlier
     * value. The background is only copied into the buffer by drawBackground.
     */
    public static void loadBackground(String name)
    {
        offscreenImage = Image.createImage(480, 360);
        offscreenGraphics = offscreenImage.getGraphics();
        try
        {
            backgroundImage = loadImage((new StringBuffer()).append(name).append(".png").toString());
        }
        catch(Exception x) { }
    }

    /**
     * With the buffer gone, drawBackground and drawBufferedBackground do nothing until
     * loadBackground runs again.
     */
    public static void releaseBackground()
    {
        backgroundImage = null;
        offscreenImage = null;
        offscreenGraphics = null;
        System.gc();
    }

    /**
     * The clip is reset first so the whole background is copied. force is ORed into the repaint
     * flag, so false never clears a repaint that is already pending.
     */
    public static void drawBackground(boolean force)
    {
        if(offscreenImage != null)
        {
            resetClip(offscreenGraphics);
            offscreenGraphics.drawImage(backgroundImage, 0, 0, 20);
            canvas.needsRepaint |= force;
        }
    }

    public static void renderTo(Renderer r)
    {
        r.render(graphics);
        drawBufferedBackground();
    }

    /**
     * Copies the whole offscreen buffer, including anything drawAt put there, to the screen
     * graphics at the origin.
     */
    private static void drawBufferedBackground()
    {
        if(offscreenImage != null)
            graphics.drawImage(offscreenImage, 0, 0, 20);
    }

    /**
     * force redraws the background and lays out every visible component; otherwise only components
     * flagged dirty are erased, then active ones still flagged are drawn.
     */
    public void updateComponents(boolean force)
    {
        // This size is read before the erase pass and passed to it.
        int count = components.size();
        if(force)
        {
            resetClip(graphics);
            drawBufferedBackground();
            renderComponents();
        }
        else
        {
        	// erase runs before the paint pass, and an erased component stays flagged only while
        	// active, so the paint pass acts on the active components just erased.
        	eraseDirtyComponents(count);

            MatchScreen2 screen = this;
            // The size is read again because erase may have added or removed components.
            count = screen.components.size();
            for(int i = 0; i < count; i++)
            {
                Sprite component;
                if((component = (Sprite)screen.components.elementAt(i)).active && component.dirty)
                {
                    component.paint();
                    component.dirty = false;
                }
            }

        }
    }

	/**
	 * Example: a dirty active component is erased and keeps its flag, so the paint pass redraws
	 * it. A dirty inactive component is erased and its flag cleared, so it stays off screen.
	 */
	private void eraseDirtyComponents(int count) {
		for(int i = 0; i < count; i++)
		{
			Sprite component;
			if((component = (Sprite)components.elementAt(i)).dirty)
			{
				component.erase();
				component.dirty = component.active;
			}
		}
	}
    /**
     * Used only by the full update; this is the one path that runs onLayout.
     */
    protected final void renderComponents()
    {

    	drawActiveComponents();
    }

	private void drawActiveComponents() {
		int count = components.size();
		for(int i = 0; i < count; i++)
		{
			Sprite component;
			if((component = (Sprite)components.elementAt(i)).active)
			{
				// Every active component is laid out and painted and its pending flag cleared, so
				// the next partial update starts with nothing pending.
				component.onLayout();
				component.paint();
				component.dirty = false;
			}
		}
	}

    /**
     * Values are boxed as Integer, and popValue unboxes them in LIFO order.
     */
    private static void pushValue(int value)
    {
        valueStack.push(new Integer(value));
    }

    private static int popValue()
    {
        // java.util.Stack.pop throws EmptyStackException when nothing was pushed.
        return ((Integer)valueStack.pop()).intValue();
    }

    // Saves the requested state and this screen's index, then switches to mode 3
    public final void pushState(int newState)
    {
        pushValue(newState);
        pushValue(focusIndex);
        canvas.setMode(3);
    }

    // Returns to the screen saved by pushState and restores its state
    public static void popState()
    {
        // Example: pushState(5) on a screen with focusIndex 2 pushes 5, then 2. Here 2 is popped
        // as the screen index, that screen gets setState(5), and the mode becomes 2.
        int mode = popValue();
        // The state is set before setMode, so the screen already holds its state when it becomes
        // current.
        canvas.screens[mode].setState(popValue());
        canvas.setMode(mode);
        canvas.needsRepaint = true;
    }

    /**
     * pendingState and currentState both take the new value, while previousState keeps the one
     * being replaced.
     */
    public final void setState(int newState)
    {
        previousState = currentState;
        pendingState = newState;
        currentState = newState;
    }

    public void deactivate()
    {
        enabled = false;
    }

    public void activate()
    {
        enabled = true;
    }

    public abstract void layoutComponents();

    public abstract void onComponentEvent(Sprite sprite, int i);

    /**
     * gameData must already exist, because only its load method is called here. The clubs file is
     * read first, then the two data files, then loadImages(true) loads one frame image per player
     * index.
     */
    public static void loadSaveData(String filePrefix) throws IOException
    {
        MatchScreen2.filePrefix = filePrefix;
        gameData.load((new StringBuffer()).append(filePrefix).append("_clubs.bin").toString(), "en_RMF2010_INDIVIDUAL");
        loadDataFiles();
        loadImages(true);
    }

    /**
     * Player data goes into resource slot 5 and the sprite sheet into slot 4. Their sizes are
     * copied into the static sprite width and height fields, which createDialog uses for layout.
     */
    public static void loadDataFiles() throws IOException
    {
        PlayerData.load(5, (new StringBuffer()).append(filePrefix).append("_ls.bin").toString(), 1.1F);
        PlayerData.prepare();
        PlayerData data = (PlayerData)Resource.resources[5];
        largeSpriteWidth = data.width;
        largeSpriteHeight = data.height;
        SpriteSheet.loadSpriteSheet(4, (new StringBuffer()).append(filePrefix).append("_ss.bin").toString());
        SpriteSheet sheet = (SpriteSheet)Resource.resources[4];
        spriteWidth = sheet.width;
        spriteHeight = sheet.height;
    }

    /**
     * Clears the same two slots that loadDataFiles fills.
     */
    public static void releaseDataFiles()
    {
        Resource.resources[5] = null;
        Resource.resources[4] = null;
    }

    /**
     * Image 11 is drawn with anchor 3, which centres it on x,y. Example: if image 11 is 200 px
     * wide, the scale passed for the 11 positions is 0.006 * 200 = 1.2. The positions array holds
     * 22 shorts, one x,y pair per player.
     */
    protected static void drawPlayerLineup(int x, int y, Graphics graphics, int ordering[])
    {
        resetClip(graphics);
        graphics.drawImage(getImage(11), x, y, 3);
        short positions[] = new short[22];
        Player.placeLineup(11, gameData.playerTeam.tactic, 3, positions, 0.006F * getImage(11).getWidth());

        Image badge = getImage(12);

        drawLineupBadges(x, y, graphics, ordering, positions, badge);
        canvas.needsRepaint = true;
    }

	/**
	 * positions is read in x,y pairs relative to x,y. ordering maps slot i to a roster index, and
	 * null keeps slot i as index i. The shirt number is centred 1 px above the badge centre.
	 */
	private static void drawLineupBadges(int x, int y, Graphics graphics, int[] ordering,
						short[] positions, Image badge) {
		for(int i = 0,index = 0; i < 11; i++)
		{
			int dx = x + positions[index++];
			int dy = y + positions[index++];
			graphics.drawImage(badge, dx, dy, 3);
			int pos = i;
			if(ordering != null)
				pos = ordering[pos];
		    mediumFont.drawText(toBytes((new StringBuffer(1)).append(gameData.playerTeam.getPlayer(pos).number).toString()), dx, dy - 1, 3, false, graphics, 1);
		    resetClip(graphics);
		}
	}

    /**
     * Nine formation labels are listed. currentRow is set from the team's tactic, so the tactic is
     * expected to be one of these nine indexes, 0 to 8.
     */
    protected final void createTacticsPanel(int id, int x, int y, int spacing, int mode)
    {
    			byte ids[][] = {
    				toBytes("4-3-3"), toBytes("4-5-1"), toBytes("3-4-3"), toBytes("3-5-2"), toBytes("5-4-1"), toBytes("5-2-3"), toBytes("4-2-4"), toBytes("5-3-2"), toBytes("4-4-2")
    			};
    			formationPicker = new FormationPicker(this, id, spacing, ids, getImage(9));
    			formationPicker.layoutMode = mode;
    			// The picker starts on the team's tactic.
    			formationPicker.currentRow = gameData.playerTeam.tactic;
    			formationPicker.setPosition(x, y, 3);
    			formationPicker.show();
    		}

    /**
     * One ordering entry per player. PitchPanel.fill is called separately on the range 0..11 and
     * on 11..playerCount with different values. The heading, first int and second int arrays
     * passed to setTable each have seven entries and must stay in step.
     */
    protected final void pitchLayout()
    {
        int ordering[] = new int[gameData.playerCount];
        PitchPanel.fill(ordering, 6, 0, 11);
        PitchPanel.fill(ordering, 10, 11, gameData.playerCount);
        pitchPanel.setTable(gameData.buildRows(gameData.playerTeam, false, null), new byte[][] {
                getText(23), getText(24), getText(25), getText(26), getText(27), getText(28), getText(29)
            }, new int[] {
                2, 6, 2, 2, 2, 2, 2
            }, new int[] {
                24, 20, 20, 24, 24, 24, 24
            }, null, ordering);
    }

    /**
     * Every call replaces the shared PlayerTable arrays and resets both counts to zero. The seven
     * per-player arrays share a capacity of 150 and the row array holds 100.
     */
    public static Layout createPlayerPool()
    {
        PlayerTable.used = new boolean[150];
        PlayerTable.posX = new float[150];
        PlayerTable.posY = new float[150];
        PlayerTable.speed = new float[150];
        PlayerTable.angle = new float[150];
        PlayerTable.weight = new float[150];
        PlayerTable.drawn = new boolean[150];
        PlayerTable.count = 0;
        PlayerTable.rows = new PlayerTable[100];
        PlayerTable.rowCount = 0;
        Shape.shapes = new Vector(75);
        Layout layout = new Layout();
        layout.setFirst(new PlayerEntry(25, 0));
        layout.setFirst(new PlayerEntry(1, 1));
        layout.add(new PlayerEntry(1, 2));
        layout.add(new PlayerEntry(1, 3));
        layout.add(new PlayerEntry(1, 4));
        return layout;
    }

    /**
     * Example: diagonal = sqrt(48*48 + 16*16) ≈ 50.60, so shearX ≈ 6.96 / 50.60 ≈ 0.1376, shearY ≈
     * 2.32 / 50.60 ≈ 0.0459, and tiltFactor = 0.16878 * sqrt(1 - (1/3)^2) ≈ 0.1591. The results
     * are written to static fields, not to the returned config.
     */
    public static MatchConfig createMatchConfig()
    {
        MatchConfig config = new MatchConfig();
        float playerHeight = 0.16878F;
        float playerWidth = 0.145F;
        float halfWidth = 16F;
        float halfDepth = 48F;
        float diagonal = (float)Math.sqrt((halfDepth * halfDepth) + halfWidth * halfWidth);
        MatchConfig.shearX = halfDepth * playerWidth / diagonal;
        MatchConfig.shearY = halfWidth * playerWidth / diagonal;
        float angle = halfWidth / halfDepth;
        MatchConfig.tiltFactor = playerHeight * (float)Math.sqrt(1.0F - angle * angle);
        return config;
    }

    public static World createWorld()
    {
        return new World();
    }

    /**
     * Types 0 to 7 are handled and any other type returns null. Every type except 0 reads
     * Player.currentMatch.
     */
    public static Dialog createDialog(int type)
    {
        switch(type)
        {
            case 0:
                return new Dialog(265, 224, getText(5), 236, -1207957488, 536872976);

            case 1:
                {
                    MatchScreen matchScreen = Player.currentMatch;
                    PlanetScreen planetScreen = matchScreen.hud;
                    Player players[] = matchScreen.players;
                    // Example: with a large sprite of 60x80, halfWidth is 30, nameY is 96 + 40 + 4
                    // = 140, leftX is 63, rightX is 231 and idY is 175. The two icons are centred
                    // at y 96, with the names drawn below them.
                    int halfWidth = largeSpriteWidth >> 1;
                    int nameY = 96 + (largeSpriteHeight >> 1) + 4;
                    int leftX = halfWidth + 33;
                    int rightX = 261 - halfWidth;
                    int idY = nameY + 35;
                    Dialog dialog = new Dialog(294, 217, matchScreen.menuState.matchTitle, 214, -1207957488, 536872976);
                    Canvas canvas = dialog.panels[0].getCanvas();
                    drawBar(canvas, 131, 94, 32, 5);
                    canvas.setClip(0, 0, 294, 217);
                    canvas.drawImage(planetScreen.extraIcons[0], leftX, 96, 3);
                    canvas.drawImage(planetScreen.extraIcons[1], rightX, 96, 3);
                    // The icons are already drawn into the dialog canvas, so the reference to them
                    // is dropped.
                    planetScreen.extraIcons = null;
                    smallFont.drawText(players[0].roster.name, leftX, nameY, 17, false, canvas, 0);
                    smallFont.drawText(players[1].roster.name, rightX, nameY, 17, false, canvas, 0);
                    mediumFont.drawText(formatText(7, players[0].roster.id), 147, idY, 17, false, canvas, 0);
                    return dialog;
                }

            case 2:
                return createPlayerInfoDialog(0);

            case 3:
                return createPlayerInfoDialog(1);

            case 4:
                return createTeamInfoDialog(0);

            case 5:
                return createTeamInfoDialog(1);

            case 6:
                {
                    MatchScreen matchScreen = Player.currentMatch;
                    PlanetScreen planetScreen = matchScreen.hud;
                    Player players[] = matchScreen.players;
                    // Example: with a 40 px sprite, halfWidth is 20, so the left column sits at x
                    // 71 and the right column at x 197.
                    int halfWidth = spriteWidth >> 1;
                    int centerX = halfWidth + 51;
                    // The right column's x mirrors the left about the 268-wide dialog.
                    int rightX = 217 - halfWidth;
                    int centerY = 80 + (spriteHeight >> 1) + 8;
                    Dialog dialog = new Dialog(268, 160, getText(10), 214, -1207957488, 536872976);
                    Canvas canvas = dialog.panels[0].getCanvas();
                    byte labels[][] = planetScreen.labels;
                    // Anchor 24 right-aligns the first label at x 125 and anchor 20 left-aligns
                    // the second at x 143, so the two labels sit on either side of the dash
                    // centred at x 134.
                    largeFont.drawText(labels[0], 125, 65, 24, true, canvas);
                    largeFont.drawText(toBytes("-"), 134, 65, 17, true, canvas);
                    largeFont.drawText(labels[1], 143, 65, 20, true, canvas);
                    canvas.setClip(0, 0, 268, 160);
                    canvas.drawImage(planetScreen.icons[0], centerX, 80, 3);
                    canvas.drawImage(planetScreen.icons[1], rightX, 80, 3);
                    smallFont.drawText(players[0].roster.name, centerX, centerY, 17, false, canvas, 0);
                    smallFont.drawText(players[1].roster.name, rightX, centerY, 17, false, canvas, 0);
                    return dialog;
                }

            case 7:
                {
                    // The dialog is centred on the screen; for example, a 480x360 screen gives
                    // canvasX 36 and canvasY 36. The arrow x is given relative to the dialog by
                    // subtracting canvasX, and the static scrollX set just before is used as the
                    // arrow's y centre.
                    Image arrowImage = getImage(11);
                    int arrowWidth = arrowImage.getWidth();
                    int arrowHeight = arrowImage.getHeight();
                    int canvasWidth = 408;
                    int canvasX = (screenWidth - canvasWidth) >> 1;
                    int canvasHeight = 288;
                    int canvasY = (screenHeight - canvasHeight) >> 1;
                    MatchScreen.scrollX = 167;
                    Dialog dialog = new Dialog(canvasX, canvasY, 408, 288, getText(4), 208, -1207957488, 536872976, 281 - (arrowWidth >> 1) - canvasX, MatchScreen.scrollX - (arrowHeight >> 1), arrowWidth, arrowHeight);
                    return dialog;
                }
        }
        return null;
    }

    /**
     * Starter rows start at y 57 and are 19 px apart. Roster entries 11 up to the smaller of the
     * roster length and 20 (at most nine) are listed from y 95. Example: 18 entries give rows for
     * indexes 11 to 17, at y 95 to 209. A roster of 11 or fewer entries lists none.
     */
    private static Dialog createPlayerInfoDialog(int idx)
    {
        MatchScreen matchScreen = Player.currentMatch;
        PlanetScreen planetScreen = matchScreen.hud;
        Player player = matchScreen.players[idx];
        Move moves[] = player.moves;
        Dialog dialog = new Dialog(336, 336, player.roster.name, 192, -1207957488, 536872976);
        Canvas canvas = dialog.panels[0].getCanvas();
        canvas.setClip(0, 0, 336, 336);
        canvas.drawImage(planetScreen.icons[idx], 32, 28, 3);
        int rowY = 57;
        for(int i = 0; i < player.starterCount; i++)
        {
            Move move = moves[i];
            mediumFont.drawText(toBytes((new StringBuffer(1)).append(move.info.number).toString()), 28, rowY, 24, false, canvas, 0);
            mediumFont.drawText(move.info.name, 40, rowY, 20, false, canvas);
            rowY += 19;
        }

        mediumFont.drawText(getText(37), 163, 57, 20, false, canvas, 0);
        rowY = 95;
        for(int i = 11, count = Math.min(player.roster.entries.length, 20); i < count; i++)
        {
            Bytes entry = player.roster.getPlayer(i);
            mediumFont.drawText(toBytes((new StringBuffer(1)).append(entry.number).toString()), 196, rowY, 24, false, canvas);
            mediumFont.drawText(entry.name, 208, rowY, 20, false, canvas);
            rowY += 19;
        }

        mediumFont.drawText(formatText(38, player.roster.coach), 168, 301, 17, false, canvas);
        return dialog;
    }

    private static Dialog createTeamInfoDialog(int i)
    {
        MatchScreen matchScreen = Player.currentMatch;
        PlanetScreen planetScreen = matchScreen.hud;
        Player player = matchScreen.players[i];
        Stats stats = player.stats;
        byte nameBytes[][] = planetScreen.labels;
        byte displayCodes[][][] = planetScreen.moveTexts;
        byte goalsText[] = nameBytes[i];
        byte playerNames[][] = displayCodes[i];
        // Every three events count as one entry, capped at 10. Example: 22 events give 7 entries.
        int entryCount = Math.min(stats.events.size() / 3, 10);
        // More than five entries are laid out in two columns
        int logoHeight;
        // + binds tighter than >>, so the count is (entryCount + 1) >> 1. Example: 7 entries need
        // 4 rows, making the canvas 240 + 4 * 19 = 316 px tall.
        if(entryCount > 5)
            logoHeight = entryCount + 1 >> 1;
        else
            logoHeight = entryCount;

        int canvasHeight = 240 + logoHeight * 19;
        Dialog dialog = new Dialog(275, canvasHeight, getText(9), 192, -1207957488, 536872976);
        Canvas canvas = dialog.panels[0].getCanvas();
        canvas.setClip(0, 0, 275, canvasHeight);


        canvas.drawImage(planetScreen.icons[i], 20 + 18, 20 + 40, 3);
        largeFont.drawText(player.roster.name, 137, 51, 17, false, canvas, 0);
        smallFont.drawText(formatText(39, goalsText), 54, 82, 20, false, canvas, 0);
        int lineOffset = 101;


        // With no entries the stats start at y 101. Otherwise they start at 88, move 19 per row,
        // then 19 + 6 after the last row. Example: 7 entries in two columns use rows 0, 2, 4 and 6
        // for new lines, reaching 164 and then 189.
        if(entryCount > 0){
        	lineOffset = 88;
            if(entryCount > 5){


            	// Even entries start a new line at x 25, and odd entries share that line at x 149.
            	for(int row = 0, columnX = 25; row < entryCount; row++){
            		if((row & 1) == 0)
            		{
            			lineOffset += 19;
            			columnX = 25;
            		} else{
            			columnX += 124;}
            		mediumFont.drawText(playerNames[row], columnX, lineOffset, 20, false, canvas, 0);
            	}

            } else{
            	// A single column, offset to x 73.
            	for(int row = 0, columnX = 25; row < entryCount; row++)
            	{
            		lineOffset += 19;
            		mediumFont.drawText(playerNames[row], columnX + 48, lineOffset, 20, false, canvas, 0);
            	}
            }

            lineOffset += 19;
            lineOffset += 6;
        }
        // Five stat lines follow, 19 px apart; the last one shows the sum of assists and cards.
        smallFont.drawText(formatText(43, toBytes((new StringBuffer(1)).append(stats.passes).toString())), 54, lineOffset, 20, false, canvas, 0);
        lineOffset += 19;
        smallFont.drawText(formatText(40, toBytes((new StringBuffer(1)).append(stats.tackles).toString())), 54, lineOffset, 20, false, canvas, 0);
        lineOffset += 19;
        smallFont.drawText(formatText(44, toBytes((new StringBuffer(1)).append(stats.saves).toString())), 54, lineOffset, 20, false, canvas, 0);
        lineOffset += 19;
        smallFont.drawText(formatText(41, toBytes((new StringBuffer(1)).append(stats.fouls).toString())), 54, lineOffset, 20, false, canvas, 0);
        lineOffset += 19;
        smallFont.drawText(formatText(42, toBytes((new StringBuffer(1)).append(stats.assists + stats.cards).toString())), 54, lineOffset, 20, false, canvas, 0);

        return dialog;
    }

    /**
     * Each call builds a new array, and indexes outside 0 to 5 return null.
     */
    public static short[] getFrameData(int frameIndex)
    {
        switch(frameIndex)
        {
            default:
                break;

            case 0:
                return (new short[] {
                    1, 126, 0, 2, 3, 1, 127, 3, 0, 0, 1, 128, 3, 0, 1, 1, 129, 3, 0, 0, 
                    1, 130, 3, 0, 1, 1, 131, 3, 0, 0, 1, 132, 3, 0, 1, 1, 133, 3, 0, 0, 
                    1, 134, 3, 0, 1, 1, 135, 1, 136, 1, 137, 3, 0, 0, 1, 138, 3, 0, 1, 1, 
                    139, 1, 140, 3, 0, 0, 1, 141, 3, 0, 1, 1, 142, 3, 0, 0, 1, 143, 3, 0, 
                    1, 1, 144, 3, 0, 0, 1, 145, 3, 0, 1, 1, 146, 1, 147, 1, 148, 1, 149, 1, 
                    150, 1, 151, 3, 0, 0, 1, 152, 1, 153
                });

            case 1:
                return (new short[] {
                    0, 1, 1, 178, 0, 0, 3, 1, 179, 3, 0, 1, 1, 180, 0, 0, 3, 1, 181, 3, 
                    0, 1, 1, 182, 3, 1, 0, 0, 0, 3, 1, 183, 3, 0, 1, 1, 38, 0, 0, 3, 1, 
                    184, 3, 0, 1, 1, 39, 0, 0, 3, 1, 185, 3, 0, 1, 1, 40, 0, 0, 3, 1, 186, 
                    3, 0, 1, 1, 1, 0, 0, 3, 1, 188, 3, 0, 1, 1, 2, 0, 0, 3, 1, 189, 3, 
                    0, 1, 1, 42, 0, 0, 3, 1, 190, 3, 0, 1, 1, 35, 0, 0, 3, 1, 191
                });

            case 2:
                return (new short[] {
                    0, 1, 1, 180, 0, 0, 3, 1, 181, 3, 0, 1, 1, 192, 3, 1, 47, 0, 0, 3, 
                    1, 193, 3, 0, 1, 1, 44, 0, 0, 3, 1, 194, 3, 0, 1, 1, 45, 0, 0, 3, 1, 
                    195, 3, 0, 1, 1, 1, 0, 0, 3, 1, 188, 3, 0, 1, 1, 2, 0, 0, 3, 1, 189
                });

            case 3:
                return (new short[] {
                    0, 0, 1, 157, 3, 2, 13, 3, 1, 158, 3, 1, 159, 3, 1, 160, 3, 1, 
                    161, 3, 1, 162
                });

            case 4:
                return (new short[] {
                    0, 0, 1, 163, 3, 2, 13, 3, 1, 158, 3, 1, 159, 3, 1, 160, 3, 1, 
                    161, 3, 1, 162
                });

            case 5:
                return (new short[] {
                    1, 164, 3, 2, 14, 0, 1, 3, 1, 69
                });
        }
        return null;
    }

    /**
     * The new flag is stored before unloadImagesIfNeeded runs, so loadImages(false) drops the
     * cache and recreates it empty. A repeated loadImages(true) finds the cache present and loads
     * nothing.
     */
    public static void loadImages(boolean preload)
    {
        preloadImages = preload;
        unloadImagesIfNeeded();
        if(frameImages == null)
        {
            frameImages = new Image[gameData.playerCount];
            if(preloadImages)
            {

            	loadAllFrameImages();
            }
        }
    }

	/**
	 * Loads every index in order; with preloading on, loadFrameImage evicts nothing.
	 */
	private static void loadAllFrameImages() {
		for(int i = 0; i < gameData.playerCount; i++)
		    frameImages[i] = loadFrameImage(i);
	}

    /**
     * Does nothing while preloading is on.
     */
    public static void unloadImagesIfNeeded()
    {
        if(!preloadImages)
        {
            frameImages = null;
            System.gc();
        }
    }

    // Without preloading only the most recently used frame image is kept
    private static Image loadFrameImage(int frameIndex)
    {

        // A slot that is already filled is returned without any eviction. Example: with preloading
        // off and current slot 3, asking for 5 clears slot 3, loads slot 5 and makes 5 current. A
        // failed load leaves the slot empty.
        if(frameImages[frameIndex] == null)
        {
            int index = currentFrameIndex;
            if(!preloadImages)
            {
                frameImages[index] = null;
                System.gc();
            }
            try
            {
                frameImages[frameIndex] = loadImage((new StringBuffer()).append("f").append(frameIndex).append(".png").toString());
            }
            catch(Exception x) { }
        }
        currentFrameIndex = frameIndex;
        return frameImages[currentFrameIndex];
    }

    /**
     * The target is a Graphics or, otherwise, it is cast to Canvas. The clip is limited to the
     * image bounds, and anchor 20 puts the image's top-left at x,y.
     */
    public static void drawFrame(int frameIndex, int x, int y, Object obj)
    {
        Image image = loadFrameImage(frameIndex);
        int width = image.getWidth();
        int height = image.getHeight();
        if(obj instanceof Graphics)
        {
            Graphics graphics = (Graphics)obj;
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x, y, 20);
        }
        else
        {
            Canvas canvas = (Canvas)obj;
            canvas.setClip(x, y, width, height);
            canvas.drawImage(image, x, y, 20);
        }
        // This is the inherited static canvas, not the local Canvas from the else branch.
        canvas.needsRepaint = true;
    }

    public final void drawAt(int frameIndex)
    {
        // Draws into the offscreen buffer 9 px inside the area, so it appears on the next buffered
        // copy; a later drawBackground paints over it.
        drawFrame(frameIndex, areaX + 9, areaY + 9, offscreenGraphics);
    }
}
