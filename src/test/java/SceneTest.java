/*
 * Checks the match camera (MatchConfig) for bounds, easing and projection, and checks Layout's
 * depth sort, a sliding Slot panel and PlayerTable's per-frame projection. startMatch keeps the
 * camera of a quick match in a field. The @After hook goes back to the menu only when that field
 * was set, so tests that build objects directly leave the emulator alone.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SceneTest
{

    private MatchConfig camera;

    /** The match's own camera, as the program configures it when a match starts; the frame loop held. */
    private void startMatch()
    {
        camera = EmuHarness.quickMatch().physics;
    }

    @After
    public void toMainMenu()
    {
        if(camera != null)
            EmuHarness.toMainMenu();
    }

    @Test
    public void cameraStaysInsideItsBounds()
    {
        startMatch();
        // The owner sits past the side bound: x of 2439 clamps to 1700, z of -4015 is inside and
        // kept, and z of 5000 clamps to 3400.
        BallOwner corner = new BallOwner();
        corner.x = 2439F;
        corner.z = -4015F;
        camera.setOwner(corner);
        camera.snap();
        assertEquals(1700F, camera.x, 0F);
        assertEquals(-4015F, camera.z, 0F);
        corner.z = 5000F;
        camera.snap();
        assertEquals(3400F, camera.z, 0F);
    }

    @Test
    public void cameraEasesByDampingAndLeadsAMovingOwner()
    {
        startMatch();
        BallOwner ball = new BallOwner();
        camera.setOwner(ball);
        camera.snap();
        ball.z = 1000F;
        camera.tick();
        // a fifth of the way to where the ball will be: 1000 plus 4.5 ticks of its 1000-unit move
        assertEquals(1100F, camera.z, 0.01F);
        // With no owner the camera holds where it was, so a further tick leaves z at 1100.
        camera.setOwner(null);
        camera.tick();
        assertEquals(1100F, camera.z, 0.01F);
    }

    @Test
    public void theLookedAtPointIsTheViewCentreAndHeightRaisesOnScreen()
    {
        startMatch();
        BallOwner p = new BallOwner();
        p.x = -500F;
        p.z = 800F;
        camera.setOwner(p);
        camera.snap();
        // After snap, the owner's ground point projects to the centre of the clip rectangle in
        // both axes.
        assertEquals(Layout.clipX + Layout.clipWidth / 2, camera.screenX(-500F, 800F), 0.01F);
        assertEquals(Layout.clipY + Layout.clipHeight / 2, camera.screenY(-500F, 0F, 800F), 0.01F);
        // A height of 180 gives a smaller screenY than height 0, so raised points sit higher on
        // screen.
        assertTrue(camera.screenY(-500F, 180F, 800F) < camera.screenY(-500F, 0F, 800F));
        // the near touch line (+x) is lower on screen and drawn later
        assertTrue(camera.screenY(2450F, 0F, 800F) > camera.screenY(-2450F, 0F, 800F));
        assertTrue(MatchConfig.depthOf(2450F, 800F) > MatchConfig.depthOf(-2450F, 800F));
    }

    @Test
    public void shapesAreSortedBackToFront()
    {
        // sort(0, 3) covers all four entries inclusively, so the depths 30, -5, 12, 0 must come
        // out as -5, 0, 12, 30.
        Layout layout = MatchScreen2.createPlayerPool();
        float depths[] = { 30F, -5F, 12F, 0F };
        for(int i = 0; i < depths.length; i++)
        {
            layout.sortBuffer[i] = new AimArrow(0F, 0F, 0F, 600, 16, 6, 0, 0, 0, 0F, 1F);
            layout.sortBuffer[i].depth = depths[i];
        }
        layout.sort(0, 3);
        for(int i = 1; i < 4; i++)
            assertTrue(layout.sortBuffer[i - 1].depth <= layout.sortBuffer[i].depth);
    }

    @Test
    public void aPanelSlidesInToItsPlaceAndClosesWhenOutOfSight()
    {
        // The slot starts at y -20, the negative of its last constructor argument, and after 20
        // ticks it rests at 6; once hidden it ends at x -100, the negative of the third argument.
        Slot slot = new Slot(14F, 6F, 100F, 20F);
        slot.show(2);
        assertTrue(slot.visible);
        assertEquals(-20F, slot.y, 0F);
        for(int i = 0; i < 20; i++)
            slot.tick();
        assertEquals(6F, slot.y, 0F);
        slot.hide(1, 0);
        int ticks = 0;
        // The 30-tick cap ends the loop even if the slot never closes, and the assertion then
        // fails.
        while(!slot.closed && ticks < 30)
        {
            slot.tick();
            ticks++;
        }
        assertTrue(slot.closed);
        assertEquals(-100F, slot.x, 0F);
    }

    @Test
    public void aPointIsProjectedOncePerFrameAndItsMotionKept()
    {
        MatchScreen2.createPlayerPool();
        PlayerTable a = new PlayerTable();
        a.project(0F, 0F, 0F);
        // A second projection in the same frame leaves posX at 0, so only the first call of a
        // frame counts.
        a.project(0F, 0F, 500F);
        assertEquals(0F, PlayerTable.posX[a.index], 0F);
        // Clearing drawn makes the next call count as a new frame, so speed becomes the length of
        // the screen move from z 0 to z 500.
        PlayerTable.drawn[a.index] = false;
        a.project(0F, 0F, 500F);
        float across = 500F * MatchConfig.shearX * MatchConfig.SCALE;
        float up = 500F * MatchConfig.shearY * MatchConfig.FLAT * MatchConfig.SCALE;
        assertEquals(Math.hypot(across, up), PlayerTable.speed[a.index], 0.01F);
        assertTrue(PlayerTable.angle[a.index] < 0F);
        a.release();
    }
}
