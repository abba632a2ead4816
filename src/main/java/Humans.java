/**
 * Simulates fifteen stick figures built from point masses joined by distance links, which drop
 * onto a random hilly ground and are pushed about by fixed nudges that depend on whether they
 * touch it; the view is drawn at four times scale. setup builds the shared ground and the figures,
 * then each loop call updates and draws every figure, resolves contacts between every pair of
 * figures, draws the ground and lets the mouse drag arm-end points 7 and 8. Points integrate in
 * Verlet style: velocity is current minus previous position, so moving pos alone adds velocity
 * while trans moves both. Human.update reads the ground field, so the ground must be built before
 * any figure is updated.
 */
public class Humans extends BApplet {

    Human[] humans;
    Vec gravity;
    Ground ground;
    float camerax, cameray;
    float cameravx, cameravy;
    float SCALE;

    /**
     * Figures start at x in 2..78 and y in -50..0, above ground heights of 50..75 (y grows
     * downward); trans shifts pos and prev together, so each figure starts at rest.
     */
    void setup() {
      size(400, 300);
      gravity = new Vec(0, 0.01f);
      ground = new Ground();
      humans = new Human[15];
      for (int i = 0; i<humans.length; i++) {
        humans[i] = new Human();
        humans[i].trans(new Vec(random(2,78), random(-50,0)));
      }
    }



    void loop() {


      background(0xffffff);
      SCALE=4;
      push();



      // right_edge() is 100, so the clamp keeps camerax between 40 and 60 and the fixed 40 stays
      // 40.
      camerax = 40;
      cameray = 20;

      if (camerax < 40) camerax=  40;
      if (camerax > ground.right_edge() - 40) camerax= ground.right_edge() - 40;
      // This scale of 4 must match the division by 4 applied to the mouse position below.
      scale(SCALE, SCALE, 1f);

      // Each figure is drawn straight after its own update, so the drawn pose is from before this
      // frame's figure-to-figure contacts.
      for (int i = 0; i<humans.length; i++) {
        humans[i].update();
        humans[i].draw();
      }

      // Both orders of each pair are visited, so every pair of figures is resolved twice per
      // frame, once from each side.
      for (int i = 0; i<humans.length; i++) {
        for (int j = 0; j<humans.length; j++) {
          if (i!=j) humans[i].collide(humans[j]);
        }
      }

      ground.draw();

      if (mousePressed) {

        Vec mouse = new Vec(mouseX / 4, mouseY/4);
        for (int i = 0; i<humans.length; i++) {
          for (int j = 0; j<humans[i].pts.length; j++) {
            // Only points 7 and 8, the ends of links 6 and 7, can be grabbed, and only within 8
            // world units (32 pixels) of the cursor.
            if (j==7 || j==8) {

              if (humans[i].pts[j].pos.distance(mouse) < 8) {
                // Only pos is set, not prev, so on release the point keeps a velocity equal to its
                // last drag step.
                humans[i].pts[j].pos.x = mouse.x;
                humans[i].pts[j].pos.y = mouse.y;
              }
            }
          }
        }
      }


      pop();

      // The border is drawn after pop, so it uses unscaled pixel coordinates.
      stroke(0f, 0f, 0f);
      noFill();
      rect(0,0,width-1,height-1);
    }


    private final void init() {



      camerax = 0;
      cameray = 0;
      cameravx = 0;
      cameravy = 0;
      // SCALE is reset to 4 at the start of every loop call, so this value never reaches drawing.
      SCALE = 32;
    }


    public Humans() {
        init();
    }




    /**
     * Mutable 2D vector: two-argument operations overwrite this with a result computed from the
     * arguments, one-argument ones change this in place, and both return this for chaining.
     */
    class Vec {
      float x, y;

      Vec set(float x_, float y_) {
        x = x_;
        y = y_;
        return this;
      }


      float length() {
        return sqrt(x*x + y*y);
      }

      float distance(Vec other) {
        float a=this.x-other.x, b=this.y-other.y;
        return sqrt(a*a + b*b);
      }


      /**
       * A zero-length vector gives division by zero, so both components become NaN.
       */
      void normalize() {
        float l = this.length();
        this.x /= l;
        this.y /= l;
      }



      Vec add(Vec a, Vec b) {
        this.x = a.x + b.x;
        this.y = a.y + b.y;
        return this;
      }
      Vec add(Vec other) {
        this.x += other.x;
        this.y += other.y;
        return this;
      }

      Vec sub(Vec a, Vec b) {
        this.x = a.x - b.x;
        this.y = a.y - b.y;
        return this;
      }
      Vec sub(Vec other) {
        this.x -= other.x;
        this.y -= other.y;
        return this;
      }

      Vec mul(Vec other, float scale) {
        this.x = other.x * scale;
        this.y = other.y * scale;
        return this;
      }
      Vec mul(float scale) {
        this.x *= scale;
        this.y *= scale;
        return this;
      }
      Vec div(Vec other, float scale) {
        this.x = other.x / scale;
        this.y = other.y / scale;
        return this;
      }
      Vec div(float scale) {
        this.x /= scale;
        this.y /= scale;
        return this;
      }

      Vec dup() {
        return new Vec(this.x , this.y);
      }
      Vec assign(Vec other) {
        this.x = other.x;
        this.y= other.y;
        return this;
      }


      // moves this point and a symmetrically so that they end up dist apart
      void adjust(Vec a, float dist) {


        // delta points from this to a and e is positive when the points are too close. Example:
        // this (0,0), a (4,0), dist 2 gives l 4, e -2, delta (-1,0), so this moves to (1,0) and a
        // to (3,0), now 2 apart.
        Vec delta = new Vec().sub(a, this);
        float l = delta.length();
        float e = dist - l;


        // Coincident points have no direction to push along, so returning here avoids dividing by
        // zero.
        if (l == 0) return;

        delta.div(l);
        delta.mul(e * 0.5f);
        this.sub(delta);
        a.add(delta);

      }
      // like adjust(a, dist), but this point moves by alpha and a by beta of the error
      void adjust(Vec a, float dist, float alpha, float beta) {


        Vec delta = new Vec().sub(a, this);
        float l = delta.length();
        float e = dist - l;


        if (l == 0) return;

        // The correction is split by fraction: this moves alpha of the error and a moves beta, so
        // alpha plus beta equal to 1 closes the gap fully.
        delta.div(l);
        Vec delta2 = delta.dup();
        delta2.mul( e * beta);
        delta.mul( e * alpha);

        this.sub(delta);
        a.add(delta2);

      }

      /**
       * x 0 gives a, x 1 gives b, and 0.25 gives three quarters of a plus a quarter of b.
       */
      void interp(Vec a, Vec b, float x) {
        float x2 = 1-x;
        this.x = a.x*x2 + b.x*x;
        this.y = a.y*x2 + b.y*x;
      }

      void interp(Vec a, float x) {
        float x2 = 1-x;
        this.x = this.x*x2 + a.x*x;
        this.y = this.y*x2 + a.y*x;
      }

      Vec() {
        x = 0; y = 0;
      }
      Vec(float x_, float y_) {
        x = x_;
        y = y_;
      }


    }


    /**
     * Point mass for Verlet integration: pos is the current position, prev the one from the last
     * step, vel is scratch rebuilt on each update, and weight decides how a link shares its
     * correction.
     */
    class MassPoint {
      Vec pos;
      Vec prev;
      Vec vel;
      float weight;


      void trans(Vec tr) {

        this.pos.add(tr);
        this.prev.add(tr);

      }

      /**
       * Example with friction 0.999: pos (10,5), prev (10,4) gives vel (0,0.999), prev becomes
       * (10,5) and pos (10,5.999). prev must be saved before pos moves.
       */
      void update(float friction) {
        vel.sub(pos, prev);
        prev.assign(pos);
        vel.mul(friction);

        pos.add(vel);


      }
      void update() {
        vel.sub(pos, prev);
        prev.assign(pos);
        vel.mul(0.99f);

        pos.add(vel);


      }
      void adjust(MassPoint a, float dist) {
        pos.adjust(a.pos, dist);
      }
      void adjust(MassPoint a, float dist, float alpha, float beta) {
        pos.adjust(a.pos, dist, alpha, beta);
      }

      /**
       * Leaves pos, prev and vel null; only the other constructors make a usable point.
       */
      MassPoint() {
      }

      MassPoint(Vec pos_) {
        pos = new Vec();
        prev = new Vec();
        vel = new Vec();

        pos.assign(pos_);
        prev.assign(pos);
        vel.set(0,0);
        weight = 1;
      }
      MassPoint(Vec pos_, Vec prev_) {
        pos = new Vec();
        prev = new Vec();
        vel = new Vec();




        pos.assign(pos_);
        // prev becomes pos minus prev_, so vel, and the next step's motion, equals prev_: the
        // second argument acts as an initial velocity.
        prev.sub(pos, prev_);
        vel.sub(pos, prev);
        weight = 1;
      }
    }

    /**
     * Distance constraint between two points; the two-argument constructor takes their current
     * distance as the rest length.
     */
    class MassPointLink {
      MassPoint A;
      MassPoint B;
      float dist;




      void adjust() {
        float tw = A.weight + B.weight;
        // A moves by B's share of the total weight and B by A's, so a heavier point moves less;
        // with both weights 1 each moves half.
        A.adjust(B, dist, B.weight/tw, A.weight/tw);
      }
      void adjust(float x) {
        float tw = A.weight + B.weight;
        // x scales the rest length, so 0.5 pulls the points toward half their usual spacing.
        A.adjust(B, dist * x, B.weight/tw, A.weight/tw);
      }






      MassPointLink() {}
      MassPointLink(MassPoint A_, MassPoint B_) {
        A=A_;
        B=B_;
        this.dist=A.pos.distance(B.pos);
      }
      MassPointLink(MassPoint A_, MassPoint B_, float dist_) {
        A=A_;
        B=B_;
        this.dist=dist_;
      }
    }

    /**
     * Line written as normal dot p equals d; distance is signed and negative on the side opposite
     * the normal.
     */
    class Plane {
      Vec normal;
      float d;

      void set(Vec n, float d_) {
        normal = n;
        d = d_;
      }

      void set(Vec n, Vec point) {
        normal = n;
        d = n.x * point.x + n.y * point.y;
      }

      /**
       * Dividing normal and d by the same length keeps the line in place and makes distance a true
       * Euclidean distance.
       */
      void normalize() {
        float l = 1.0f / normal.length();
        normal.mul( l);
        d *= l;

      }


      float distance(Vec other) {
        return normal.x * other.x + normal.y * other.y - d;
      }

      Plane() {
        normal = new Vec(0,0);
        d = 0;
      }
      Plane(Vec n_, float d_) {

        normal = n_;
        d = d_;
      }

      Plane(Vec n_, Vec p) {

        normal = n_;
        d = n_.x * p.x + n_.y * p.y;
      }


    }

    /**
     * Eleven points in a tree of ten links: 0 above 1, 1 above 2, 3 and 4 beside 1 with 7 and 8
     * further out, 5 and 6 below 2 with 9 and 10 further down.
     */
    class Human {
      MassPoint[] pts = new MassPoint[11];
      MassPointLink[] links;
      Plane[] planes;
      int col;

      void trans(Vec tr) {
        for (int i = 0; i < pts.length; i++) {
          pts[i].trans( tr);
        }
      }

      /**
       * Shifts pos only, so through Verlet integration the shift becomes a velocity on the next
       * update.
       */
      void addForce(Vec f) {
        for (int i = 0; i < pts.length; i++) {
          pts[i].pos.add(f);
        }
      }

      void draw() {

        // draw body
        stroke(col);
        fill(col);

        strokeWeight(1);

        beginShape(32);
        // Every link adds its two end points as a consecutive vertex pair.
        for (int i = 0; i<links.length; i++) {
          vertex(links[i].A.pos.x, links[i].A.pos.y);
          vertex(links[i].B.pos.x, links[i].B.pos.y);
        }
        endShape();

        strokeWeight(1);
        ellipseMode(3);
        ellipse(pts[0].pos.x, pts[0].pos.y, 1.5f, 1.5f);

        ellipse(pts[7].pos.x, pts[7].pos.y, 0.5f, 0.5f);
        ellipse(pts[8].pos.x, pts[8].pos.y, 0.5f, 0.5f);

      }


      /**
       * Links are satisfied, points are clamped and pushed out of the ground, contact-dependent
       * nudges are applied, points are integrated, and links are satisfied again.
       */
      void update() {

        adjust();


        int collisions = 0;
        for (int j = 0; j<pts.length; j++) {

          // Clamping x to 0..100 keeps ground.at inside the planes array, whose last index is 100.
          if (pts[j].pos.x<0) pts[j].pos.x=0;
          if (pts[j].pos.x > ground.right_edge()) pts[j].pos.x=ground.right_edge();

          Plane plane = ground.at(pts[j].pos.x);
          float d = plane.distance(pts[j].pos);
          // A point below the segment under it is pushed out along the normal by its depth. prev
          // then moves halfway toward the new pos, halving the velocity: pos (10,60) and prev
          // (10,59) give prev (10,59.5) and 0.5 per step.
          if (d < 0) {
            collisions = 1;
            pts[j].pos.x += plane.normal.x*(-d);
            pts[j].pos.y += plane.normal.y*(-d);

            pts[j].prev.x = pts[j].pos.x * 0.5f + pts[j].prev.x * 0.5f;
            pts[j].prev.y = pts[j].pos.y * 0.5f + pts[j].prev.y * 0.5f;
          }
        }

        float STRENGTH_VAL = 10;

        // With no point touching ground every point drops 0.01 per step, which acts as gravity;
        // then 5 and 6, and likewise 9 and 10, are pulled toward each other along the line from 5
        // to 6.
        if (collisions == 0) {
          for (int j = 0; j<pts.length; j++) {
            pts[j].pos.y += 0.001f * STRENGTH_VAL;
          }

            float ex3 = pts[6].pos.x - pts[5].pos.x;
            float ey3 = pts[6].pos.y - pts[5].pos.y;
            // If points 5 and 6 coincide, e3m is 0 and the direction becomes NaN.
            float e3m = sqrt(ex3*ex3+ey3*ey3);
            ex3 /= e3m;
            ey3 /= e3m;
            pts[6].pos.y -= ey3 * 0.001f * STRENGTH_VAL;
            pts[6].pos.x -= ex3 * 0.001f * STRENGTH_VAL;
            pts[5].pos.y += ey3 * 0.001f * STRENGTH_VAL;
            pts[5].pos.x += ex3 * 0.001f * STRENGTH_VAL;

            pts[9].pos.y += ey3 * 0.001f * STRENGTH_VAL;
            pts[9].pos.x += ex3 * 0.001f * STRENGTH_VAL;
            pts[10].pos.y -= ey3 * 0.001f * STRENGTH_VAL;
            pts[10].pos.x -= ex3 * 0.001f * STRENGTH_VAL;

        }
        else {



          // With contact the upper points 0, 1, 7 and 8 lift by 0.01, 5 and 6 spread in x, 9 and
          // 10 press down by 0.2, 3 and 4 drop and spread slightly, then 5 and 6 and 9 and 10 are
          // pushed apart along the 5-to-6 line.
          pts[0].pos.y -= 0.001f * STRENGTH_VAL;
          pts[1].pos.y -= 0.001f * STRENGTH_VAL;
          pts[5].pos.x -= 0.001f * STRENGTH_VAL;
          pts[6].pos.x += 0.001f * STRENGTH_VAL;
          pts[9].pos.y += 0.02f * STRENGTH_VAL;
          pts[10].pos.y += 0.02f * STRENGTH_VAL;

          pts[3].pos.y += 0.001f * STRENGTH_VAL;
          pts[4].pos.y += 0.001f * STRENGTH_VAL;
          pts[3].pos.x -= 0.0001f  * STRENGTH_VAL;
          pts[4].pos.x += 0.0001f  * STRENGTH_VAL;
          pts[7].pos.y -= 0.001f * STRENGTH_VAL;
          pts[8].pos.y -= 0.001f * STRENGTH_VAL;



            float ex3 = pts[6].pos.x - pts[5].pos.x;
            float ey3 = pts[6].pos.y - pts[5].pos.y;
            float e3m = sqrt(ex3*ex3+ey3*ey3);
            ex3 /= e3m;
            ey3 /= e3m;
            pts[6].pos.y += ey3 * 0.001f * STRENGTH_VAL;
            pts[6].pos.x += ex3 * 0.001f * STRENGTH_VAL;
            pts[5].pos.y -= ey3 * 0.001f * STRENGTH_VAL;
            pts[5].pos.x -= ex3 * 0.001f * STRENGTH_VAL;

            pts[9].pos.y -= ey3 * 0.001f * STRENGTH_VAL;
            pts[9].pos.x -= ex3 * 0.001f * STRENGTH_VAL;
            pts[10].pos.y += ey3 * 0.001f * STRENGTH_VAL;
            pts[10].pos.x += ex3 * 0.001f * STRENGTH_VAL;

        }




        // ex, ey is twice the vector from the midpoint of 5 and 6 to point 2, so point 1 is pushed
        // 0.05 per step away from the lower points in both cases.
        float ex = pts[2].pos.x - pts[5].pos.x + pts[2].pos.x - pts[6].pos.x;
        float ey = pts[2].pos.y - pts[5].pos.y + pts[2].pos.y - pts[6].pos.y;
        float em = sqrt(ex*ex+ey*ey);
        ex /= em;
        ey /= em;
        pts[1].pos.y += ey * 0.005f * STRENGTH_VAL;
        pts[1].pos.x += ex * 0.005f * STRENGTH_VAL;

        for (int j = 0; j<pts.length; j++) {
          pts[j].update(0.999f);
        }


        // A second link pass after integration keeps the pose drawn this frame close to the rest
        // lengths.
        adjust();
      }




      void balance() {
      }


      /**
       * A single sequential pass: later links see corrections from earlier ones, so constraints
       * are only approximately met.
       */
      void adjust() {
        for (int i = 0; i < links.length; i++) {
          links[i].adjust();
        }
      }
      /**
       * For each point pair closer than 1, the target distance is the other point's last-step
       * speed times random 1..3: speed 0.2 gives 0.2 to 0.6. A still point gives 0 and pulls the
       * pair together, and arm-end pairs 7 or 8 against 7 or 8 are always pulled to coincide.
       */
      void collide(Human other) {

        for (int i = 0; i < this.pts.length; i++) {
          for (int j = 0; j < other.pts.length; j++) {

            if (this.pts[i].pos.distance(other.pts[j].pos) < 1) {
              float ex = other.pts[j].pos.x-other.pts[j].prev.x;
              float ey = other.pts[j].pos.y-other.pts[j].prev.y;
              float em = sqrt(ex*ex+ey*ey);

              if (! ((i==7 || i==8) && (j==7 || j==8))) {

                this.pts[i].adjust(other.pts[j], em * random(1,3));
              }
              else {
                this.pts[i].adjust(other.pts[j], 0);
              }
            }
          }
        }


      }


      Human() {

        float SIZE = 1f;
        // w in 1..2 sets how far 3, 4 and 7, 8 reach sideways; l in 2..5 sets how far 5, 6 and 9,
        // 10 hang below.
        float w = random(SIZE,SIZE * 2);
        float l = random(2, 5);
        pts[0] = new MassPoint(new Vec( 0, -SIZE * 2));
        pts[1] = new MassPoint(new Vec( 0, -SIZE * 1));
        pts[2] = new MassPoint(new Vec( 0,  SIZE * 1));
        pts[3] = new MassPoint(new Vec(-w,  0));
        pts[4] = new MassPoint(new Vec( w,  0));
        pts[5] = new MassPoint(new Vec(-SIZE, l));
        pts[6] = new MassPoint(new Vec( SIZE, l));
        pts[7] = new MassPoint(new Vec(-w * 2,  0));
        pts[8] = new MassPoint(new Vec( w * 2,  0));
        pts[9] = new MassPoint(new Vec(-SIZE, l * 2));
        pts[10] = new MassPoint(new Vec( SIZE, l * 2));

        links = new MassPointLink[10];
        // Rest lengths come from these starting positions, so the random w and l fix each figure's
        // proportions for good.
        links[0] = new MassPointLink(pts[0], pts[1]);
        links[1] = new MassPointLink(pts[1], pts[2]);
        links[2] = new MassPointLink(pts[1], pts[3]);
        links[3] = new MassPointLink(pts[1], pts[4]);
        links[4] = new MassPointLink(pts[2], pts[5]);
        links[5] = new MassPointLink(pts[2], pts[6]);
        links[6] = new MassPointLink(pts[3], pts[7]);
        links[7] = new MassPointLink(pts[4], pts[8]);
        links[8] = new MassPointLink(pts[5], pts[9]);
        links[9] = new MassPointLink(pts[6], pts[10]);


        col = color(random(2), random(0), random(5));
      }
    }


    /**
     * 102 heights give 101 planes, one per segment from column i to i+1; outer_plane is the line y
     * = 0 facing up, returned outside that range.
     */
    class Ground {
      float[] heights = new float[100+2];
      Plane[] planes;
      Plane outer_plane = new Plane(new Vec(0,-1), 0);



      float height(float x) {
        int ix = (int) x;
        float d = x - ix;
        // ix stays at most 100 here, so heights[ix+1] is at most index 101 and valid; x 3.25 gives
        // 0.75 of heights[3] plus 0.25 of heights[4].
        if (ix < 0 || ix >= planes.length) {

          return 0;
        }
        return heights[ix] * (1-d) + heights[ix+1] * (d);
      }
      Plane at(float x) {
        int ix = (int) x;

        if (ix < 0 || ix >= planes.length) {

          return outer_plane;
        }

        return planes[ix];
      }
      int right_edge() {
        // 100 is the last column where a segment starts.
        return heights.length-2;
      }
      void draw() {
        int start = 0;
        int end = heights.length;

        if (start < 0) start = 0;
        // end is clamped to 101, so vertices cover columns 0..100, each paired with the bottom
        // value 75.
        if (end > heights.length - 1) end = heights.length-1;

        fill(0,0,0);
        noStroke();
        beginShape(65);
        for (int i = start; i<end; i++) {
          vertex(i, heights[i]);
          vertex(i, 75);
        }
        endShape();
      }

      Ground() {
        for (int i = 0; i<heights.length; i++) {
          // Heights are y values, so larger means lower on screen.
          heights[i] = random(50,75);
        }
        for (int pass = 0; pass <2; pass++) {
           for (int i = 1; i<heights.length-1 ; i++) {

              // When the next column is higher it is pulled 80 percent toward the current one,
              // flattening rises; the three-point average then works in place, so heights[i-1] is
              // already smoothed.
              if (heights[i+1]<heights[i]) {
                  heights[i+1] = heights[i+1] * 0.1999f + heights[i] * 0.8f;
              }
              heights[i] = (heights[i+1]+heights[i]+heights[i-1])/3;
          }

        }
        planes = new Plane[heights.length-1];
        for (int i = 0; i<planes.length; i++) {
          float dy = heights[i+1] - heights[i];

          // (dy,-1) is perpendicular to the segment direction (1,dy) and points up; a flat segment
          // gives (0,-1) and distance h minus y, negative when a point is below the surface.
          Vec v = new Vec(dy, -1);
          v.normalize();
          planes[i] = new Plane(v, new Vec(i, heights[i]));

        }
      }
    }

}
