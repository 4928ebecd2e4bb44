/*
 * Holds a fixed-point current position and a target, and moves the first toward the second in one
 * of three ways, picked by whichever starter ran last. Each starter stores the target and a state
 * number, and updateMovement then calls the matching stepper once per frame. step and advance set
 * moving to false once the point reaches the target. setTarget with mode 0, startSlide with 0
 * steps and jumpTo with speed 0 place the point on the target at once.
 */
package unnamed;

public final class MovingPoint implements TuningConstants {

    public int targetX;
    public int state;
    public boolean moving;
    public int targetY;
    public int curX;
    public int curY;
    public int mode;
    public boolean active;
    public int speed;
    private int stepsLeft;
    public long startTime;
    public long endTime;

    public MovingPoint() {
        curY = 0;
        curX = 0;
    }

    public MovingPoint(int x, int y) {
        // Whole-unit coordinates are converted to fixed point, and the target equals the current
        // position, so a new point starts at rest.
        this.curX = this.targetX = GameApp.toFixed(x);
        this.curY = this.targetY = GameApp.toFixed(y);
    }

    public final MovingPoint copy() {
        // Only the current position is carried over, converted to whole units and back; the copy's
        // target is that same point.
        return new MovingPoint(GameApp.toInt(this.curX), GameApp.toInt(this.curY));
    }

    /**
     * Target, state and timing are left unchanged.
     */
    public final void copyFrom(MovingPoint from) {
        this.curX = from.curX;
        this.curY = from.curY;
    }

    public final int getX() {
        return GameApp.roundFixed(this.curX);
    }

    public final int getY() {
        return GameApp.roundFixed(this.curY);
    }

    public final void setTarget(int x, int y, int mode) {
        this.targetX = GameApp.toFixed(x);
        this.targetY = GameApp.toFixed(y);
        this.mode = mode;
        // Mode 0 places the point on the target at once. In every mode the state becomes 0, so
        // updateMovement goes through updateByTime.
        if (mode == 0) {
            this.curX = this.targetX;
            this.curY = this.targetY;
        }
        this.moving = true;
        this.state = 0;
    }

    public final void startSlide(int x, int y, int steps) {
        this.targetX = GameApp.toFixed(x);
        this.targetY = GameApp.toFixed(y);
        this.stepsLeft = steps;
        this.moving = true;
        if (this.stepsLeft == 0) {
            this.curX = this.targetX;
            this.curY = this.targetY;
        }

        this.state = 3;
    }

    public final void step() {
        if (this.stepsLeft > 0) {
            // Each call covers 1/stepsLeft of the remaining distance, so the moves shrink as the
            // point nears the target. With stepsLeft 4 and 400 left on x, the moves are 100, 75,
            // 56 and so on.
            int dx = (this.targetX - this.curX) / this.stepsLeft;
            int dy = (this.targetY - this.curY) / this.stepsLeft;
            // Integer division gives 0 on both axes once both gaps are below stepsLeft fixed
            // units, and the point then snaps to the target.
            if (dx == 0 && dy == 0) {
                this.curX = this.targetX;
                this.curY = this.targetY;
                this.stepsLeft = 0;
                this.moving = false;
            } else {
                this.curX += dx;
                this.curY += dy;
            }

            // stepsLeft is not counted down per call. It is halved only when both axes are within
            // one whole unit, and the point snaps to the target once stepsLeft is 1 or less.
            if (Math.abs(GameApp.toInt(this.targetX) - GameApp.toInt(this.curX)) <= 1 && Math.abs(GameApp.toInt(this.targetY) - GameApp.toInt(this.curY)) <= 1) {
                this.stepsLeft >>= 1;
            }

            if (this.stepsLeft > 1) {
                return;
            }

            this.curX = this.targetX;
            this.curY = this.targetY;
            this.stepsLeft = 0;
        }

        this.moving = false;
    }

    public final void updateByTime(long curTime) {
        // A startTime of 0 marks a move not yet started; the first call sets both times to
        // curTime.
        if (this.startTime == 0L) {
            this.startTime = curTime;
            this.endTime = curTime;
        }

        int progress = GameApp.toInt(0);
        // Once curTime reaches endTime, the point is placed on the target.
        if (curTime >= this.endTime) {
            this.curX = this.targetX;
            this.curY = this.targetY;
        } else {
            this.curX = 0 + GameApp.toFixed(GameApp.atan(progress) * GameApp.toInt(this.targetX) >> 6);
            this.curY = 0 + GameApp.toFixed(GameApp.atan(progress) * GameApp.toInt(this.targetY) >> 6);
        }

    }

    /**
     * Runs the motion that was started last: setTarget (state 0), jumpTo (state 1) or startSlide
     * (state 3).
     */
    public final void updateMovement(long curTime) {
        switch (this.state) {
            case 0:
                this.updateByTime(curTime);
                break;
            case 1:
                this.advance();
                break;
            case 3:
                this.step();
        }
    }

    public final void jumpTo(int x, int y, int speed) {
        // Targets are shifted left by 8 here rather than passed through toFixed.
        this.targetX = x << 8;
        this.targetY = y << 8;
        this.speed = speed;
        if (this.speed == 0) {
            this.curX = this.targetX;
            this.curY = this.targetY;
        }

        this.moving = true;
        this.active = true;
        this.state = 1;
    }

    public final void advance() {
        this.active = false;
        this.moving = false;
        if (this.curX != this.targetX || this.curY != this.targetY) {
            this.active = true;
            this.moving = true;
            int distX = Math.abs(this.targetX - this.curX);
            int distY = Math.abs(this.targetY - this.curY);
            // speed is split between the axes by each axis's share of the total distance, in 8-bit
            // fractions. For example, distX 300, distY 100 and speed 40 give 192 * 40 >> 8 = 30 on
            // x and 64 * 40 >> 8 = 10 on y. The divisor is never 0 here because the point is off
            // target, and distX << 8 fits in an int only while distX is below 2^23.
            int stepX = (distX << 8) / (distX + distY) * this.speed >> 8;
            int stepY = (distY << 8) / (distX + distY) * this.speed >> 8;
            if (this.targetX - this.curX > 0) {
                // min and max stop the point at the target instead of letting it pass.
                this.curX = Math.min(this.curX + stepX, this.targetX);
            } else {
                this.curX = Math.max(this.curX - stepX, this.targetX);
            }

            if (this.targetY - this.curY > 0) {
                this.curY = Math.min(this.curY + stepY, this.targetY);
            } else {
                this.curY = Math.max(this.curY - stepY, this.targetY);
            }

            if (this.curX == this.targetX && this.curY == this.targetY) {
                this.active = false;
                this.moving = false;
            }
        }
    }
}
