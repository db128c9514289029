/*
 * Draws an in-match overlay each time update runs. The overlay has three parts: a banner image
 * that sweeps in as interleaved bands, holds or blinks, and sweeps out under a short opcode
 * script; up to six panels whose positions and visibility belong to Slot objects and change with
 * setMode; and a bottom text strip where queued messages move by their own opcode scripts. The
 * constructor bakes the composite bar and score images, init starts a banner, and the queue
 * methods feed the ticker by priority. When the match state's phase is 33, the constructor builds
 * nothing and update stops after the banner step, so every slot stays null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PlanetScreen extends Screen {

    private MatchScreen                                                state;
    private Config                                                     config;
    private Player[]                                                   players;
    private Layout                                                     layout;
    Image[]                                                            icons;
    boolean                                                            showNote;
    /**
     * Position of the phase timer text drawn while showNote is set; the extra note line goes 22
     * pixels below it.
     */
    private int                                                        noteX  = 456;
    private int                                                        noteY  = 4 ;
    byte[]                                                             note;
    /**
     * Goal counts of players 0 and 1 as text, rebuilt by updateLabels and drawn on both the bar
     * and the score board.
     */
    byte[][]                                                           labels = new byte[2][];

    /**
     * Indexed [variant][mode]. Each entry holds the transition ids passed to Slot.show: two for
     * mode 2 (slots 2 and 3) and one otherwise. The null entry for mode 3 is never dereferenced
     * because setMode has no case for that mode.
     */
    private static final int[][][]                                     showTransitions = { { { 3 }, { 2 }, { 0, 1 }, null, { 3 }, { 3 } }, { { 3 }, { 2 }, { 3, 3 }, null, { 3 }, { 3 } }, { { 3 }, { 0 }, { 3, 1 }, null, { 3 }, { 3 } } };
    /**
     * Same layout as showTransitions but passed to Slot.hide when a mode is left, with two
     * variants instead of three.
     */
    private static final int[][][]                                     hideTransitions = { { { 3 }, { 2 }, { 0, 1 }, null, { 3 }, { 3 } }, { { 3 }, { 0 }, { 3, 3 }, null, { 3 }, { 3 } } };

    /**
     * Banner opcodes read by advanceScript: "0 step" sweeps in, "1 n" holds for n stamp units, "2
     * n p" blinks for n units with period p, "3 step" sweeps out, and -1 ends. Script 0 therefore
     * sweeps in at 76, holds 25 and sweeps out at 96.
     */
    private static short[][]                                           scripts     = { { 0, 76, 1, 25, 3, 96, -1 }, { 3, 96, -1 }, { 0, 76, 1, 5, 2, 32, 4, 1, 15, 3, 96, -1 } };

    /**
     * Current banner opcode; -1 while no banner runs. The first switch in update dispatches on it.
     */
    private short                                                      phase;
    private short[]                                                    script;
    private int                                                        scriptPos;
    private int                                                        sweepImage;
    private int                                                        imageWidth;
    private int                                                        imageHeight;
    /**
     * Number of bands per banner copy in drawRepeat.
     */
    private int                                                        count;
    /**
     * Height in rows of each band, set in init.
     */
    private int                                                        spacing;
    /**
     * Left edges of the two interleaved banner copies; they close in on the centre while sweeping
     * in and move apart while sweeping out.
     */
    private int                                                        xPos;
    private int                                                        xEnd;
    private int                                                        baseY;
    private int                                                        step;
    /**
     * stateStamp value at which a hold or blink ends.
     */
    private int                                                        waitUntil;
    private int                                                        period;

    /**
     * Starts at 3, a mode with no panels in setMode, so the first switch hides nothing.
     */
    private int                                                        mode             = 3;
    /**
     * Panels: 0 the team bar, 1 the score board, 2 and 3 the two gauges shown together, 4 and 5
     * the arrow label panels. They are created only when state.phase is not 33.
     */
    private Slot[]                                                     slots            = new Slot[6];
    /**
     * Per mode, the slot indexes that update checks for a finished close, walking each row from
     * its end. These are mostly the slots the mode itself does not show; the rows for modes 4 and
     * 5 skip both label slots.
     */
    private int[][]                                                    order  = { { 1, 2, 3, 4, 5 }, { 0, 2, 3, 4, 5 }, { 0, 1, 4, 5 }, { 2, 3, 0, 1, 4, 5 }, { 2, 3, 0, 1 }, { 2, 3, 0, 1 } };
    private Image                                                      barImage;
    /**
     * Half the baked bar width, where the two goal labels meet.
     */
    private int                                                        halfWidth;
    
    private static final short   IMG_BAR_LEFT  = 35;
    private static final short   IMG_BAR_RIGHT = 36;
    
    private static final short   IMG_SCORE_BOARD   = 34;
    private static final short   IMG_LABEL_FRAME   = 35;
    
    private static final short   IMG_AIM_GAUGE     = 30;
    private static final short   IMG_AIM_MARKER    = 31;
    private static final short   IMG_GAUGE_PROGRESS_BG = 32;
    private static final short   IMG_GAUGE_PROGRESS_FG = 33;

    Image[]                                                            extraIcons;

    /**
     * One Vector per side of entries formatted by recordMove; moveTexts holds an array copy
     * refreshed on each addition.
     */
    private Vector[]                                                     moveLists       = { new Vector(), new Vector() };
    byte[][][]                moveTexts       = new byte[2][][];
    private Image                                                      scoreImage;
    private int                                                        scoreHalf;
    /**
     * Bounces between 0 and pulseMax by pulseStep per update while pulsing; drawn as the fill
     * width in slot 3.
     */
    float                                                              pulse;
    float                                                              aimPercent;
    private float                                                      pulseMax;
    private float                                                      pulseStep;
    private boolean                                                    pulsing;
    private Image[]                                                    arrows;
    private int                                                        arrowWidth;
    private int                                                        arrowHeight;
    /**
     * Sprite transform values for drawRegion: 0 draws arrows[0] unchanged and 3 rotates arrows[1]
     * by 180 degrees.
     */
    private static int[]                                               arrowOffsets    = { 0, 3 };
    /**
     * Fixed captions for the two label panels. subLabels holds the number and name set by
     * setLabelOne and setLabelTwo.
     */
    private byte[][]                                                   labelTexts      = { getText(97), getText(96) };
    private byte[][]                                                   subLabels = new byte[2][];
    /**
     * Ticker opcodes read by nextMove: "0 n" holds centred, "1 s" and "2 s" cross the strip
     * rightward or leftward, and "3 s" and "4 s" cross it downward or upward. Opcodes 5 to 8 with
     * a step slide into the centre from the right, left, above and below, "9 n p" blinks centred,
     * and -1 moves to the next message. The script id passed with each message indexes this table.
     */
    private static short[][]                                           tickerScripts       = { { 0, 40, -1 }, { 0, 15, -1 }, { 2, 8, -1 }, { 2, 14, -1 }, { 2, 18, -1 },
            { 9, 32, 4, 3, 4, 4, 4, 7, 4, 0, 15, -1 } };
    /**
     * Texts of the running sequence; scriptIds pairs each one with its tickerScripts index, and
     * tickerIndex is the next position.
     */
    private byte[][]                                                   tickerTexts;
    private byte[][]                                                   singleText = new byte[1][];
    private byte[]                                                     currentText;
    private short[]                                                    scriptIds;
    private int                                                        tickerIndex;
    private short[]                                                    singleScriptId = new short[1];
    /**
     * Priority of the running sequence. A new sequence replaces it only with an equal or lower
     * value; MAX_VALUE while idle.
     */
    private int                                                        tickerPriority;
    private short                                                      moveKind;
    /**
     * stateStamp when the running sequence started, used by showMessage to space messages apart.
     */
    private int                                                        tickerStart;
    /**
     * Opcodes of the current message's movement; movePos is the next value to read.
     */
    private short[]                                                    moveScript;
    private int                                                        movePos;
    private int                                                        moveX;
    private int                                                        moveY;
    private int                                                        curWidth;
    /**
     * Pixels per update along the current axis. moveUntil is the stateStamp deadline for timed
     * kinds.
     */
    private int                                                        moveStep;
    private int                                                        moveUntil;
    private int                                                        blinkPeriod;
    /**
     * Gates drawing of the player frame shown after a pending shot.
     */
    boolean                                                    ready             = true;
    /**
     * Remaining updates that draw the frame for fireTarget; reset to 4 whenever a shot is pending.
     */
    private int                                                        fireCount;
    private int                                                        fireTarget;
    private Image                                                      tickerStrip;
    AimArrow                                                  aimArrow;
    /**
     * Pairs of values per arrow variant, passed unchanged into the AimArrow constructor.
     */
    private static short[][]                                           arrowSpecs            = { { 600, 16 }, { 500, 13 }, { 430, 12 }, { 600, 13 } };

    /**
     * Both entries are rebuilt from the current goal counts, so callers need not say which side
     * changed.
     */
    public final void updateLabels() {
        labels[0] = toBytes(new StringBuffer().append("").append(players[0].stats.goals).toString());
        labels[1] = toBytes(new StringBuffer().append("").append(players[1].stats.goals).toString());
    }

    /**
     * flag credits the goal to the opponent of t's team. XOR with 1 swaps side index 0 and 1
     * together with p.
     */
    public final void recordMove(Move t, boolean flag) {
        Player p = t.team;
        int idx = p.index;

        if (flag) {
            idx ^= 1;
            p = p.opponent;
        }

        // A line is listed only while the credited side has fewer than 10 goals; later goals still
        // raise the count and the labels.
        if (p.stats.goals < 10) {
            byte[] d = formatMove(t.info, state.phaseTimer, flag);
            moveLists[idx].addElement(d);
            // The array is rebuilt at the Vector's new size, so moveTexts[idx] matches the list
            // after each addition.
            moveTexts[idx] = new byte[moveLists[idx].size()][];
            moveLists[idx].copyInto(moveTexts[idx]);
        }

        p.stats.goals++;
        updateLabels();
    }

    /**
     * Starts the pulse at 0. Each update then raises it by f2 up to f1 and back down; for example,
     * f1 100 and f2 7 go 0, 7, ..., 98, 100, 93.
     */
    public final void start(float f1, float f2) {
        pulse = 0.0F;
        pulseMax = f1;
        pulseStep = f2;
        pulsing = true;
    }

    /**
     * Freezes pulse at its current value without resetting it.
     */
    public final void stop() {
        pulsing = false;
    }

    /**
     * Text is the move's number, a space and its name, shown centred in label panel slot 4;
     * setLabelTwo fills slot 5 the same way.
     */
    public final void setLabelOne(Move t) {
        subLabels[0] = concat(toBytes(new StringBuffer().append("").append(t.info.number).append(" ").toString()), t.info.name);
    }

    public final void setLabelTwo(Move t) {
        subLabels[1] = concat(toBytes(new StringBuffer().append("").append(t.info.number).append(" ").toString()), t.info.name);
    }

    public PlanetScreen(MatchScreen matchScreen, Image[] iconImages, Image[] extraImages) {
        icons = iconImages;
        extraIcons = extraImages;
        state = matchScreen;
        layout = state.layout;
        config = state.field;
        players = state.players;
        // -1 means no banner runs until init is called.
        phase = -1;

        // In phase 33 nothing is built, which is why update returns before touching slots.
        if (state.phase != 33) {
            Image image =  getImage(IMG_BAR_LEFT);

            int i = image.getWidth();
            int j = spriteHeight;

            halfWidth = i >> 1;

            Image image1 = getImage(IMG_BAR_RIGHT);
            TeamData track = players[0].roster;
            TeamData track1 = players[1].roster;

            ImageBuilder imagebuilder;
            Canvas canvas;

            // Bar layout: the left image 5 pixels down, an icon at each edge, the right image
            // centred on halfWidth, and each team name 4 pixels inside its icon. drawImage anchors
            // 20, 24 and 17 are top-left, top-right and top-centre.
            canvas = (imagebuilder = ImageBuilder.create(i, j, 0)).getCanvas();
            canvas.drawImage(image, 0, 5, 20);

            canvas.drawImage(icons[0], 3, 0, 20);
            canvas.drawImage(icons[1], i - 3, 0, 24);
            canvas.drawImage(image1, halfWidth, 5, 17);
            mediumFont.drawText(track.name, 3 + spriteWidth + 4, 10, 20, false, canvas, 1);
            mediumFont.drawText(track1.name, i - 3 - spriteWidth - 4, 10, 24, false, canvas, 1);

            barImage = imagebuilder.toImage();

            releaseImages(IMG_BAR_LEFT, IMG_BAR_RIGHT);

            // Shift binds looser than minus, so this is (480 - i) / 2, centring the bar on a
            // 480-wide area; a width of 300 gives x 90. j2 puts the bar's bottom at y 330.
            int i2 = 480 - i >> 1;
            int j2 = 330 - j;

            slots[0] = new Slot(i2, j2, i, j);

            Image image2;

            int k1 = (image2 = getImage(IMG_SCORE_BOARD)).getWidth();
            int l1 = image2.getHeight();
            scoreHalf = k1 >> 1;

            canvas = (imagebuilder = ImageBuilder.create(k1, l1, 0)).getCanvas();
            canvas.drawImage(image2, 0, 0, 20);

            // Team names sit 45 pixels either side of the score board's centre; update draws the
            // goal counts in the gap.
            smallFont.drawText(track.name, scoreHalf - 45, 1, 24, false, canvas, 1);
            smallFont.drawText(track1.name, scoreHalf + 45, 1, 20, false, canvas);

            scoreImage = imagebuilder.toImage();

            releaseImage(IMG_SCORE_BOARD);

            slots[1] = new Slot(14F, 6F, k1, l1);

            updateLabels();

            slots[2] = new Slot(58F, 254F, 76F, 76F);
            slots[3] = new Slot(237F, 293F, 150F, 37F);
            arrows = (new Image[] { fontImage(0, 0), fontImage(0, 1) });
            arrowWidth = arrows[0].getWidth();
            arrowHeight = arrows[0].getHeight();

            // image is reused for the label frame. The panel height is 2 more than the taller of
            // the arrow and the frame.
            int i1 = (image = getImage(IMG_LABEL_FRAME)).getHeight();
            int j1 = 2 + Math.max(arrowHeight, i1);

            // Slots 4 and 5 share one position and size, matching the bar horizontally and ending
            // 3 pixels above y 330.
            for (int i3 = 4; i3 <= 5; i3++) {
                slots[i3] = new Slot(i2, 330 - j1 - 3, i, j1);
            }

            // Strip sized to the ticker's clip: 480 less a 3-pixel margin on each side, 24 high,
            // drawn at y 333.
            tickerStrip = ImageBuilder.create(480 - 3 * 2, 24, 0x80000000).toImage();

            // Idle ticker: MAX_VALUE lets any priority start a sequence, and moveKind -1 makes the
            // ticker switch in update do nothing.
            tickerPriority = Integer.MAX_VALUE;
            moveKind = -1;
        }
    }

    /**
     * Draws in this order: shot frame, timer note, banner, then (outside phase 33) slot closing,
     * gauges, panels and ticker, so later items paint over earlier ones.
     */
    public final void update() {
        if (ready) {
            Move t;

            // A pending shot restarts a four-call countdown showing the lineup entry for the
            // shot's number. The entry is drawn only while the bar is absent or hidden.
            if ((t = state.activePlayer.pendingShot) != null) {
                fireTarget = state.activePlayer.roster.lineup[t.number];
                fireCount = 4;
            }

            if (fireCount > 0 && (slots[0] == null || !slots[0].visible)) {
                MatchScreen.drawFrame(fireTarget, 9, 272, graphics);
                fireCount--;
            }
        }

        if (showNote) {
            // This local note shadows the field: the timer with an apostrophe goes on the first
            // line and the field text 22 pixels lower.
            byte[] note = toBytes("" + state.phaseTimer + "'");
            mediumFont.drawText(note, noteX, noteY, 24, false, graphics, 0);

            if (this.note != null) {
                mediumFont.drawText(this.note, noteX, noteY + 1 + 19 + 2, 24, false, graphics, 0);
            }
        }

        switch (phase) {
            default:
                break;

            // Both copies close in by step. advanceScript sets them an exact multiple of step from
            // centre, so they meet by equality and the finished banner is drawn once.
            case 0:
                xPos += step;
                xEnd -= step;

                if (xPos == xEnd) {
                    drawFirst();
                    advanceScript();
                } else {
                    drawRepeat();
                }
                break;

            case 1:
                drawFirst();

                if (waitUntil <= stateStamp) {
                    advanceScript();
                }
                break;

            case 2:
                int i1;

                // i1 counts down to waitUntil, and the banner shows while i1 / period is even.
                // With period 4 it shows at 32, hides for 31 to 28 and shows for 27 to 24; once i1
                // goes negative it is drawn once and the script advances.
                if ((i1 = waitUntil - stateStamp) < 0) {
                    drawFirst();
                    advanceScript();
                } else if ((i1 / period & 0x1) == 0) {
                    drawFirst();
                }
                break;

            // The copies move apart and off the sides; the script advances once xPos passes x 480.
            case 3:
                xPos += step;
                xEnd -= step;

                if (xPos > 480) {
                    advanceScript();
                } else {
                    drawRepeat();
                }
                break;
        }

        if (state.phase == 33) {
            return;
        }

        for (int j = 0; j < 6; j++) {
            slots[j].tick();
        }

        // Slots that report closed release their images (gauges or label frame), then become
        // invisible with closed cleared, so each close is handled once.
        int[] ai = order[mode];

        for (int idx = ai.length - 1; idx >= 0; idx--) {
            int l;

            if (slots[l = ai[idx]].closed) {
                switch (l) {
                    default:
                        break;

                    case 2:
                        releaseImages(IMG_AIM_GAUGE, IMG_AIM_MARKER);
                        break;

                    case 3:
                        releaseImages(IMG_GAUGE_PROGRESS_BG, IMG_GAUGE_PROGRESS_FG);
                        break;

                    case 4:
                    case 5:
                        releaseImage(IMG_LABEL_FRAME);
                        break;
                }

                if (slots[l].closed) {
                    (slots[l]).visible = false;
                    (slots[l]).closed = false;
                }
            }
        }

        if ((slots[1]).visible && (slots[1]).dirty) {
            (slots[1]).dirty = false;
        }

        if (aimArrow != null && aimArrow.active) {
            // Maps the arrow value to 0..100; an arrow with max equal to min gives a division by
            // zero.
            aimPercent = (aimArrow.value - aimArrow.min) * 100F / (aimArrow.max - aimArrow.min);
        }

        if (pulsing) {
            pulse += pulseStep;

            // Clamping at either end before the sign flips keeps pulse within 0 to pulseMax.
            if (pulse >= pulseMax) {
                pulse = pulseMax;
                pulseStep = -pulseStep;
            } else if (pulse <= 0.0F) {
                pulse = 0.0F;
                pulseStep = -pulseStep;
            }
        }

        Slot slot;

        if ((slot = slots[0]).visible) {
            int i2 = (int) (slot.x);
            int j2 = (int) (slot.y);
            resetClip(graphics);
            graphics.drawImage(barImage, i2, j2, 20);
            // Goal counts sit 7 pixels left and right of the bar's centre, 12 pixels below its
            // top.
            j2 += 12;
            mediumFont
                    .drawText(labels[0], i2 + halfWidth - 7, j2, 24,
                            true, graphics, 0);
            mediumFont
                    .drawText(labels[1], i2 + halfWidth + 7 + 1, j2, 20,
                            true, graphics);
        }

        if ((slot = slots[1]).visible) {
            int k2 = (int) (slot.x);
            int l2 = (int) (slot.y);
            resetClip(graphics);
            graphics.drawImage(scoreImage, k2, l2, 20);
            l2++;
            smallFont.drawText(labels[0], (k2 + scoreHalf - 7), l2, 24, true, graphics, 0);
            smallFont.drawText(labels[1], (k2 + scoreHalf + 7 + 1), l2, 20, true, graphics);
        }

        if ((slot = slots[2]).visible) {
            int l2 = (int) (slot.x);
            int i3 = (int) (slot.y);
            resetClip(graphics);
            graphics.drawImage(getImage(IMG_AIM_GAUGE), l2, i3, 20);
            // The marker moves 0.55 pixels per percent, 0 to 55 across the gauge.
            graphics.drawImage(getImage(IMG_AIM_MARKER), l2 + (int) (aimPercent * 0.55F), i3 + 27, 20);
        }

        if ((slot = slots[3]).visible) {
            int i3 = (int) (slot.x);
            int j3 = (int) (slot.y);
            resetClip(graphics);
            graphics.drawImage(getImage(IMG_GAUGE_PROGRESS_FG), i3 + 11, j3 + 25, 20);
            // Fill width is pulse times 1.4, rounded, plus 4; pulse 50 gives 74. Two clips split
            // the slot there: left of the split, the image is drawn shifted 150 pixels left; right
            // of it, unshifted.
            int k3 = (int) (pulse * 1.4F + 0.5F) + 4;
            graphics.setClip(i3, j3, k3, 37);
            graphics.drawImage(getImage(IMG_GAUGE_PROGRESS_BG), i3 - 150, j3, 20);
            graphics.setClip(i3 + k3, j3, 150 - k3, 37);
            graphics.drawImage(getImage(IMG_GAUGE_PROGRESS_BG), i3, j3, 20);
        }

        // Panels 4 and 5 pair arrows[0] and arrows[1] with their captions. drawImage anchor 6 is
        // left and vertically centred on the slot's middle.
        for (int l3 = 0; l3 <= 1; l3++) {
            if ((slot = slots[l3 + 4]).visible) {
                int l4 = (int) (slot.x);
                int i5 = (int) (slot.y + slot.height / 2.0F);
                resetClip(graphics);
                graphics.drawImage(getImage(IMG_LABEL_FRAME), l4, i5, 6);
                graphics.drawRegion(arrows[l3], 0, 0, arrowWidth, arrowHeight, arrowOffsets[l3], l4 + 28, i5, 6);
                i5 -= 4;
                l4 += arrowWidth + 45;
                mediumFont.drawText(labelTexts[l3], l4, i5, 6, true, graphics, 1);
                mediumFont.drawText(subLabels[l3], (int) (slot.x + slot.width / 2.0F), i5, 3, true, graphics);
            }
        }

        // Each kind moves the text by moveStep until its end test holds, then nextMove reads the
        // next opcode. The edges 3 and 477 and the band from 333 to 357 match the strip's clip.
        switch (moveKind) {
            default:
                break;

            case 0:
                if (stateStamp >= moveUntil) {
                    nextMove();
                }
                break;

            case 1:
                if (moveX > 477) {
                    nextMove();
                    break;
                }
                moveX += moveStep;
                break;

            case 2:
                // Ends once the text's right edge is left of x 3.
                if (moveX + curWidth < 3) {
                    nextMove();
                } else {
                    moveX += moveStep;
                }
                break;

            case 3:
                if (moveY > 357) {
                    nextMove();
                    break;
                }
                moveY += moveStep;
                break;

            case 4:
                // Ends once moveY + 19 is above the strip's top at 333.
                if (moveY + 19 < 333) {
                    nextMove();
                    break;
                }
                moveY += moveStep;
                break;

            case 5:
                // nextMove placed the text so that it reaches the centre when stateStamp passes
                // moveUntil.
                if (stateStamp > moveUntil) {
                    nextMove();
                    break;
                }
                moveX += moveStep;
                break;

            case 6:
                if (stateStamp > moveUntil) {
                    nextMove();
                    break;
                }
                moveX += moveStep;
                break;

            case 7:
                if (stateStamp > moveUntil) {
                    nextMove();
                    break;
                }
                moveY += moveStep;
                break;

            case 8:
                if (stateStamp > moveUntil) {
                    nextMove();
                    break;
                }
                moveY += moveStep;
                break;

            case 9:
                // Only waits; the blinking comes from the draw test below.
                if (moveUntil - stateStamp <= 0) {
                    nextMove();
                }
                break;
        }

        graphics.setClip(3, 333, 480 - (3 << 1), 24);
        graphics.drawImage(tickerStrip, 3, 333, 20);

        // During a blink, the text is drawn while (moveUntil - stateStamp) / blinkPeriod is even.
        if ((moveKind != 9 || ((moveUntil - stateStamp) / blinkPeriod & 1) == 0) && currentText != null) {
            mediumFont.drawText(currentText, moveX, moveY, 20, true, graphics, 0);
        }
    }

    /**
     * i is the image id, j the band count and k the banner script. The script's first opcode runs
     * at once.
     */
    public final void init(int i, int j, int k) {
        sweepImage = i;

        Image image = getImage(sweepImage);
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        // Centres the image vertically within the Layout clip area.
        baseY = Layout.clipY + (Layout.clipHeight - imageHeight >> 1);
        count = j;
        // Rounds half of the band height to nearest: height 60 with 3 bands gives (60 + 3) / 6 =
        // 10, so six bands of 10 rows.
        spacing = (imageHeight + j) / (j + j);
        script = scripts[k];
        scriptPos = 0;
        advanceScript();
    }

    public final void restart() {
        // Cuts a running banner short by switching to scripts[1], which sweeps out at 96 from
        // wherever the copies are. Idle banners and ones already leaving are left alone.
        if (phase != -1 && phase != 3) {
            script = scripts[1];
            scriptPos = 0;
            advanceScript();
        }
    }

    private void drawFirst() {
        resetClip(graphics);
        graphics.drawImage(getImage(sweepImage), xPos, baseY, 20);
    }

    /**
     * Bands alternate every spacing rows: even bands show the copy at xPos, odd bands the copy at
     * xEnd, and the last band stretches down to y 360. With count 3, xPos fills bands at baseY,
     * +2s and +4s, and xEnd fills +s, +3s and +5s onward. Clips stay set; drawFirst resets them.
     */
    private void drawRepeat() {
        Image image = getImage(sweepImage);

        int i = baseY;
        int i2 = spacing + spacing;

        for (int i1 = 0; i1 < count; i1++) {
            graphics.setClip(0, i, 480, spacing);
            graphics.drawImage(image, xPos, baseY, 20);
            i += i2;
        }

        i = baseY + spacing;

        for (int j1 = count - 1; j1 > 0; j1--) {
            graphics.setClip(0, i, 480, spacing);
            graphics.drawImage(image, xEnd, baseY, 20);
            i += i2;
        }

        graphics.setClip(0, i, 480, 360 - i);
        graphics.drawImage(image, xEnd, baseY, 20);
    }

    /**
     * Any opcode other than 0 to 3, such as -1, ends the banner: its image is released, the script
     * dropped, and phase keeps that value so update draws nothing.
     */
    private void advanceScript() {
        switch (phase = script[scriptPos++]) {
            default:
                releaseImage(sweepImage);
                script = null;
                System.gc();
                break;

            case 0:
                // k is the smallest multiple of step not below i + imageWidth, so both copies
                // start off-screen. Width 200 and step 76 give i 140, k 380, xPos -240 and xEnd
                // 520, meeting at 140 after five steps.
                int i = 480 - imageWidth >> 1;
                int j = step = script[scriptPos++];
                int k = ((i + imageWidth + j) - 1) / j * j;
                xPos = i - k;
                xEnd = i + k;
                return;

            case 1:
                waitUntil = stateStamp + script[scriptPos++];
                return;

            case 2:
                waitUntil = stateStamp + script[scriptPos++];
                period = script[scriptPos++];
                return;

            case 3:
                // Sweeping out keeps xPos and xEnd where they are and only changes the step.
                step = script[scriptPos++];
                break;
        }
    }

    /**
     * Produces the name, a space, i and an apostrophe, followed by text 34 when flag is set.
     */
    public static byte[] formatMove(Bytes bytes, int i, boolean flag) {
        StringBuffer s;
        (s = new StringBuffer()).append(toText(bytes.name));

        s.append(" " + i);

        s.append("'");

        if (flag) {
            s.append(toText(getText(34)));
        }

        return toBytes(s.toString());
    }

    public final void queueMessage(byte[] data, int i, int j) {
        // Accepts when j is no greater than the running priority, so lower numbers win and equal
        // ones replace. The shared single-element arrays are overwritten on each call.
        if (tickerPriority >= j) {
            tickerPriority = j;
            singleText[0] = data;
            singleScriptId[0] = (short) i;
            startSequence(singleText, singleScriptId);
        }
    }

    public final void queueMessages(byte[][] data, short[] ids,
            int i) {
        if (tickerPriority >= i) {
            tickerPriority = i;
            startSequence(data, ids);
        }
    }

    public final void showMessage(byte[] data) {
        // Ignored until 7 stamp units after the last sequence start; otherwise queued with ticker
        // script 1 at priority 20.
        if (stateStamp >= tickerStart + 7) {
            queueMessage(data, 1, 20);
        }
    }

    private void startSequence(byte[][] data,
            short[] ids) {
        // Does nothing in phase 33. tickerStart is taken after the first message has started.
        if (state.phase != 33) {
            tickerTexts = data;
            scriptIds = ids;
            tickerIndex = 0;
            nextMessage();
            tickerStart = stateStamp;
        }
    }

    /**
     * Measures each text for centring and edge tests. After the last message the sequence is
     * dropped and the priority reset so any new sequence is accepted; currentText is kept.
     */
    private void nextMessage() {
        if (tickerIndex < tickerTexts.length) {
            currentText = tickerTexts[tickerIndex];
            curWidth = mediumFont.measureText(currentText);
            moveScript = tickerScripts[scriptIds[tickerIndex++]];
            movePos = 0;
            nextMove();
        } else {
            tickerTexts = null;
            scriptIds = null;
            moveScript = null;
            tickerPriority = Integer.MAX_VALUE;
        }
    }

    private void nextMove() {
        // Stores the opcode in moveKind and reads its operands. -1 or any other unknown opcode
        // moves on to the next message.
        switch (moveKind = moveScript[movePos++]) {
            default:
                nextMessage();
                break;

            case 0:
                moveX = 480 - curWidth >> 1;
                moveY = 335;
                // The hold lasts until stateStamp reaches start + n + 1.
                moveUntil = stateStamp + moveScript[movePos++] + 1;
                break;

            case 1:
                // Starts with the text just left of the strip.
                moveX = 3 - curWidth;
                moveY = 335;
                moveStep = moveScript[movePos++];
                break;

            case 2:
                moveX = 477;
                moveY = 335;
                moveStep = -moveScript[movePos++];
                break;

            case 3:
                moveX = 480 - curWidth >> 1;
                moveY = 314;
                moveStep = moveScript[movePos++];
                break;

            case 4:
                moveX = 480 - curWidth >> 1;
                moveY = 376;
                moveStep = -moveScript[movePos++];
                break;

            case 5:
                moveX = 480 - curWidth >> 1;
                moveY = 335;
                moveStep = -moveScript[movePos++];
                // Starts n steps right of centre, n = (477 - centre) / step; centre 190 and step 4
                // give n 71 and start x 474.
                moveUntil = (477 - moveX) / -moveStep;
                moveX -= moveStep * moveUntil;
                moveUntil += stateStamp;
                break;

            case 6:
                moveX = 480 - curWidth >> 1;
                moveY = 335;
                moveStep = moveScript[movePos++];
                // Mirror of case 5: n steps left of centre, so the text's right edge starts near x
                // 3.
                moveUntil = (3 - curWidth - moveX) / -moveStep;
                moveX -= moveStep * moveUntil;
                moveUntil += stateStamp;
                break;

            case 7:
                moveX = 480 - curWidth >> 1;
                moveY = 335;
                moveStep = moveScript[movePos++];
                // Starts above at 335 - step * n with n = 21 / step; step 4 gives n 5 and start y
                // 315.
                moveUntil = (314 - moveY) / -moveStep;
                moveY -= moveStep * moveUntil;
                moveUntil += stateStamp;
                break;

            case 8:
                moveX = 480 - curWidth >> 1;
                moveY = 335;
                moveStep = -moveScript[movePos++];
                // Starts below at 335 + step * n with n = 22 / step.
                moveUntil = (357 - moveY) / -moveStep;
                moveY -= moveStep * moveUntil;
                moveUntil += stateStamp;
                break;

            case 9:
                moveX = 480 - curWidth >> 1;
                moveY = 335;
                moveUntil = stateStamp + moveScript[movePos++] + 1;
                blinkPeriod = moveScript[movePos++];
                break;
        }
    }

    public final void setMode(int i) {
        // Hides the current mode's slots with a random hide variant, then shows the new mode's
        // slots with a random show variant. Mode 3 has no slots, so moving to it only hides and
        // leaving it only shows.
        if (mode != i) {
            int j = mode;
            int[] ai = hideTransitions[randomInt(hideTransitions.length)][j];

            switch (j) {
                default:
                    break;

                case 0:
                    (slots[0]).hide(1, ai[0]);
                    break;

                case 1:
                    (slots[1]).hide(1, ai[0]);
                    break;

                case 2:
                    (slots[2]).hide(1, ai[0]);
                    (slots[3]).hide(1, ai[1]);
                    break;

                case 4:
                    (slots[4]).hide(1, ai[0]);
                    break;

                case 5:
                    (slots[5]).hide(1, ai[0]);
                    break;
            }

            ai = showTransitions[randomInt(showTransitions.length)][i];

            switch (i) {
                default:
                    break;

                case 0:
                    (slots[0]).show(ai[0]);
                    break;

                case 1:
                    (slots[1]).show(ai[0]);
                    break;

                case 2:
                    (slots[2]).show(ai[0]);
                    (slots[3]).show(ai[1]);
                    // The aim gauge starts at its midpoint each time it is shown.
                    aimPercent = 50F;
                    break;

                case 4:
                    (slots[4]).show(ai[0]);
                    break;

                case 5:
                    (slots[5]).show(ai[0]);
                    break;
            }

            mode = i;
        }
    }

    /**
     * The arrow is added to layer 0 and to the layout; detachArrow removes it from both.
     */
    public final void attachArrow(int i, float f1, float f2) {
        // i selects a row of arrowSpecs, from 0 to 3. The arrow starts at the field config's x, y
        // and z.
        aimArrow = new AimArrow(config.x, config.y, config.z,
                arrowSpecs[i][0], arrowSpecs[i][1], 6, -66048, -110592,
                -0x1000000, f1, f2);
        layout.getLayer(0).add(aimArrow);
        layout.add(aimArrow);
    }

    /**
     * Afterwards update stops refreshing aimPercent, which keeps its last value.
     */
    public final void detachArrow() {
        layout.getLayer(0).remove(aimArrow);
        layout.remove(aimArrow);
        aimArrow = null;
    }
}
