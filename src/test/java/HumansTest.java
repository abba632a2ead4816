/*
 * Tests the Humans sketch through its public fields and inner classes, with no window. The start
 * helper seeds the sketch's random source, calls setup and then runs a given number of frames of
 * loop, which is how the first two tests get a repeatable scene. Those tests check that the
 * figures settle on the ground and stay within bounds, and how the mouse drives one hand. The
 * others build Vec, Plane, Ground and Human objects directly to check their geometry.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HumansTest {

    // Driven as the engine's start drives it, with a fixed seed so that the chaotic run repeats.
    static Humans start(int frames) {
        Humans sketch = new Humans();
        // Seeding has to come before setup, because any random draws setup makes would otherwise
        // differ from run to run.
        sketch.rnd.setSeed(1);
        sketch.setup();
        for (int f = 0; f < frames; f++) sketch.loop();
        return sketch;
    }

    /**
     * The x is clamped to 0..100 and then truncated, so x -1.5 picks plane 0, x 37.9 picks plane
     * 37 and x 100.7 picks plane 100; the result is that plane's signed distance to p.
     */
    static float groundDistance(Humans sketch, Humans.Vec p) {
        return sketch.ground.at((int) Math.max(0, Math.min(100, p.x))).distance(p);
    }

    @Test
    void figuresFallOntoTheGround() {
        Humans sketch = start(0);
        // One flag per figure; the |= keeps it true once any point of that figure comes within 0.5
        // of the ground in any of the 400 frames.
        boolean[] landed = new boolean[sketch.humans.length];
        for (int f = 0; f < 400; f++) {
            sketch.loop();
            for (int i = 0; i < landed.length; i++)
                for (Humans.MassPoint p : sketch.humans[i].pts)
                    landed[i] |= groundDistance(sketch, p.pos) < 0.5f;
        }
        for (int i = 0; i < landed.length; i++) {
            assertTrue(landed[i], "figure " + i + " never reached the ground");
            for (Humans.MassPoint p : sketch.humans[i].pts) {
                assertFalse(Float.isNaN(p.pos.x) || Float.isNaN(p.pos.y));
                // Collisions after the step may push a point a little past the edges or into the ground.
                assertTrue(p.pos.x >= -2 && p.pos.x <= 102, "x " + p.pos.x);
                // A point may sink up to 3 units into the ground before this fails.
                assertTrue(groundDistance(sketch, p.pos) > -3, "below ground at " + p.pos.x + "," + p.pos.y);
            }
        }
        int sky = 0;
        for (int x = 1; x < 399; x++) {
            // The mask drops the top byte, so only the colour is compared; row 8 should be white
            // sky and row 298 black ground, and 300 of the 398 sampled columns leaves room for
            // figures drawn over the sky.
            if ((sketch.image.getRGB(x, 8) & 0xffffff) == 0xffffff) sky++;
            assertEquals(0, sketch.image.getRGB(x, 298) & 0xffffff, "ground at x " + x);
        }
        assertTrue(sky > 300, "white sky pixels: " + sky);
    }

    @Test
    void holdingTheMouseDragsOnlyNearbyHands() {
        Humans sketch = start(400);
        sketch.mousePressed = true;
        sketch.mouseX = 200;
        sketch.mouseY = 4;
        // Screen (200, 4) divided by 4 is (50, 1), so this is the mouse's world position, and
        // neither hand of any figure is expected to jump to it from far away.
        Humans.Vec far = sketch.new Vec(50, 1);
        sketch.loop();
        for (Humans.Human h : sketch.humans) {
            assertNotEquals(0f, h.pts[7].pos.distance(far));
            assertNotEquals(0f, h.pts[8].pos.distance(far));
        }

        Humans.Vec hand = sketch.humans[3].pts[8].pos;
        // The int cast and the integer division mean the hand is expected at a whole-number
        // position, e.g. hand.x 37.6 gives mouseX 150 and an expected x of 37.
        sketch.mouseX = (int) (hand.x * 4);
        sketch.mouseY = (int) (hand.y * 4);
        sketch.loop();
        assertEquals(sketch.mouseX / 4, hand.x);
        assertEquals(sketch.mouseY / 4, hand.y);
    }

    @Test
    void vecAdjustSharesTheErrorBetweenBothEnds() {
        Humans sketch = new Humans();
        Humans.Vec a = sketch.new Vec(0, 0), b = sketch.new Vec(4, 0);
        // The points are 4 apart and the target length is 2, so each end takes half of the error
        // of 2 and moves 1 toward the other.
        a.adjust(b, 2);
        assertEquals(1, a.x);
        assertEquals(3, b.x);

        Humans.Vec c = sketch.new Vec(2, 2), d = sketch.new Vec(2, 2);
        // Coincident points give no direction, and both are expected to stay where they are.
        c.adjust(d, 5);
        assertEquals(2, c.x);
        assertEquals(2, c.y);
        assertEquals(2, d.x);
        assertEquals(2, d.y);
    }

    @Test
    void groundPlanesMeasureAndBound() {
        Humans sketch = new Humans();
        // (5, 55) and (5, 65) lie on opposite sides of the line y = 60, giving opposite signs, and
        // a point on the line gives zero.
        Humans.Plane flat = sketch.new Plane(sketch.new Vec(0, -1), -60);
        assertTrue(flat.distance(sketch.new Vec(5, 55)) > 0);
        assertTrue(flat.distance(sketch.new Vec(5, 65)) < 0);
        assertEquals(0, flat.distance(sketch.new Vec(5, 60)));

        Humans.Ground ground = sketch.new Ground();
        // Any index outside 0..planes.length-1 falls back to outer_plane, while the right edge
        // index still gives its own plane.
        assertSame(ground.outer_plane, ground.at(-1));
        assertSame(ground.outer_plane, ground.at(ground.planes.length));
        assertSame(ground.planes[ground.right_edge()], ground.at(ground.right_edge()));
    }

    @Test
    void touchingHandsOfTwoFiguresMeet() {
        Humans sketch = new Humans();
        Humans.Human a = sketch.new Human(), b = sketch.new Human();
        Humans.Vec handA = a.pts[8].pos, handB = b.pts[7].pos;
        float x = handA.x;
        // Moves b so that its hand 7 sits 0.5 to the right of a's hand 8 at the same height; after
        // collide, each hand has moved 0.25 and the two meet at x + 0.25.
        b.trans(sketch.new Vec(x - handB.x + 0.5f, handA.y - handB.y));
        a.collide(b);
        assertEquals(x + 0.25f, handA.x, 1e-5);
        assertEquals(handA.x, handB.x, 1e-5);
        assertEquals(handA.y, handB.y, 1e-5);
    }
}
