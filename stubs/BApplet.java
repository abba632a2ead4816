/*
 * A plain stand-in for the base class of the sketch engine that once hosted Humans; it is not
 * that engine. It holds only the members the sketch calls: it draws them with Java2D into an
 * off-screen image, which the window shows, and main() is the engine's start:
 *   java -cp target/classes BApplet Humans
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Keeps fill, stroke and a 2D transform stack, and draws each call at once into an off-screen
 * Java2D image; main() builds the sketch class named by args[0], runs setup() once, then a Swing
 * timer calls loop() and repaints the window about every 16 ms.
 */
public class BApplet {

    int width, height;
    int mouseX, mouseY;
    boolean mousePressed;

    BufferedImage image;
    Graphics2D g;
    Color strokeColor = Color.BLACK, fillColor = Color.WHITE;
    int shapeKind;
    List<float[]> shape = new ArrayList<>();
    Deque<AffineTransform> transforms = new ArrayDeque<>();
    Random rnd = new Random();

    void setup() {
    }

    void loop() {
    }

    void size(int w, int h) {
        width = w;
        height = h;
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        g = image.createGraphics();
    }

    void background(int rgb) {
        AffineTransform t = g.getTransform();
        g.setTransform(new AffineTransform());
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setTransform(t);
    }

    void push() {
        transforms.push(g.getTransform());
    }

    void pop() {
        g.setTransform(transforms.pop());
    }

    void scale(float sx, float sy, float sz) {
        // The sz argument is ignored and only x and y are scaled, unlike the real three-argument
        // scale, which also scales depth.
        g.scale(sx, sy);
    }

    int color(float r, float g, float b) {
        // Channels are not clamped, so a value above 255 or below 0 spills into the neighbouring
        // bits, whereas the real color() keeps each channel in range.
        return ((int) r << 16) | ((int) g << 8) | (int) b;
    }

    void stroke(int rgb) {
        strokeColor = new Color(rgb);
    }

    void stroke(float r, float g, float b) {
        stroke(color(r, g, b));
    }

    void noStroke() {
        strokeColor = null;
    }

    void fill(int rgb) {
        fillColor = new Color(rgb);
    }

    void fill(float r, float g, float b) {
        fill(color(r, g, b));
    }

    void noFill() {
        fillColor = null;
    }

    void strokeWeight(float w) {
        g.setStroke(new BasicStroke(w));
    }

    void beginShape(int kind) {
        shapeKind = kind;
        shape.clear();
    }

    void vertex(float x, float y) {
        shape.add(new float[] {x, y});
    }

    // Kind 32: each pair of vertices is a line. Kind 65: each three consecutive vertices fill a
    // triangle of a strip.
    void endShape() {
        if (shapeKind == 32 && strokeColor != null) {
            g.setColor(strokeColor);
            for (int i = 0; i + 1 < shape.size(); i += 2) {
                float[] a = shape.get(i), b = shape.get(i + 1);
                g.draw(new Line2D.Float(a[0], a[1], b[0], b[1]));
            }
        } else if (shapeKind == 65 && fillColor != null) {
            g.setColor(fillColor);
            for (int i = 0; i + 2 < shape.size(); i++) {
                Path2D.Float t = new Path2D.Float();
                t.moveTo(shape.get(i)[0], shape.get(i)[1]);
                t.lineTo(shape.get(i + 1)[0], shape.get(i + 1)[1]);
                t.lineTo(shape.get(i + 2)[0], shape.get(i + 2)[1]);
                t.closePath();
                g.fill(t);
            }
        }
    }

    // Only mode 3 is used: x, y is the centre, w and h the full width and height.
    void ellipseMode(int mode) {
    }

    void ellipse(float x, float y, float w, float h) {
        paint(new Ellipse2D.Float(x - w / 2, y - h / 2, w, h));
    }

    void rect(float x, float y, float w, float h) {
        paint(new Rectangle2D.Float(x, y, w, h));
    }

    private void paint(java.awt.Shape s) {
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fill(s);
        }
        if (strokeColor != null) {
            g.setColor(strokeColor);
            g.draw(s);
        }
    }

    float random(float hi) {
        return random(0, hi);
    }

    float random(float lo, float hi) {
        return lo + rnd.nextFloat() * (hi - lo);
    }

    float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    public static void main(String[] args) throws Exception {
        BApplet sketch = (BApplet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        SwingUtilities.invokeAndWait(() -> {
            sketch.setup();
            JPanel view = new JPanel() {
                @Override
                protected void paintComponent(Graphics screen) {
                    screen.drawImage(sketch.image, 0, 0, null);
                }
            };
            view.setPreferredSize(new Dimension(sketch.width, sketch.height));
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    sketch.mousePressed = true;
                    mouseMoved(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    sketch.mousePressed = false;
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    sketch.mouseX = e.getX();
                    sketch.mouseY = e.getY();
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    mouseMoved(e);
                }
            };
            view.addMouseListener(mouse);
            view.addMouseMotionListener(mouse);
            JFrame frame = new JFrame(args[0]);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setResizable(false);
            frame.add(view);
            frame.pack();
            frame.setVisible(true);
            new Timer(16, e -> {
                sketch.loop();
                view.repaint();
            }).start();
        });
    }
}
