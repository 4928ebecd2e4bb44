/*
 * Builds one attack for an owner and, when fired, turns it into EnemySprite projectiles placed
 * relative to the owner. The constructor fixes damage once, taking it from a world attribute table
 * or from the owner's leader, depending on attackKind. Each update() moves the attack onto its
 * owner, except for kinds 15 and 16. It then acts only if state is 2, and chooses a spawn pattern
 * from attackKind and a sign from direction. spawnCount rises for every projectile added, and
 * kinds 2 and 11 read its parity to alternate offsets. Only kinds 0, 1, 2, 4, 5 and 10 set a new
 * cooldownEnd, so the other kinds can fire on every trigger.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;

/**
 * An attack attached to an owner. trigger() arms it, the next update() spawns its projectiles into
 * world.entities according to attackKind, and cooldownEnd limits how often that can happen. draw()
 * draws nothing.
 */
public class AttackAbility extends GameObject {

    /**
     * Set once in the constructor from the attackKind branch and not changed by this class.
     */
    int damage;
    /**
     * Dereferenced on every update(), so it must be non-null by then; several constructor branches
     * also cast it to Vehicle.
     */
    GameObject owner;
    /**
     * Chooses both the damage source in the constructor and the spawn pattern in update().
     */
    int attackKind;
    /**
     * Heading used only by kinds 15 and 16. It is copied onto each projectile, and kind 16 rotates
     * it by 8 in a 0..255 range.
     */
    int angle;
    /**
     * Absolute time in the same units as the now passed to update(). It starts at 0, so the first
     * trigger fires unless now is negative.
     */
    protected long cooldownEnd;
    /**
     * Counts every projectile this attack has added, across all kinds; its parity alternates
     * placement in kinds 2 and 11.
     */
    private int spawnCount;

    /**
     * Leaves the attack idle (state 0); nothing spawns until trigger() sets state 2 and update()
     * runs.
     */
    public AttackAbility(GameEngine world, GameObject owner, int attackKind, int index) {
        this.kind = 3;
        this.world = world;
        this.owner = owner;
        this.attackKind = attackKind;
        this.state = 0;
        // With a null owner the position is not taken from it here.
        if (this.owner != null) {
            this.position = this.owner.position.copy();
        }
        // For kinds 0, 1, 2 and 5, the kind is the row of weaponAttributes and index picks the
        // column.
        switch (attackKind) {
            case 0: {
                this.damage = this.world.weaponAttributes[0][index];
                break;
            }
            case 1: {
                this.damage = this.world.weaponAttributes[1][index];
                break;
            }
            case 2: {
                this.damage = this.world.weaponAttributes[2][index];
                break;
            }
            case 5: {
                this.damage = this.world.weaponAttributes[5][index];
                break;
            }
            // Kind 17 reads attribute row 6, not row 17. Kinds 10 and 11 use fixed cells and
            // ignore index. An attackKind with no case leaves damage at 0.
            case 17: {
                this.damage = this.world.weaponAttributes[6][index];
                break;
            }
            case 10: {
                this.damage = this.world.enemyAttributes[5][6];
                break;
            }
            case 11: {
                this.damage = this.world.playerAttributes[1][3];
                break;
            }
            case 13: {
                this.damage = 0;
                break;
            }
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 14: {
                // Kinds 3, 4, 6, 7, 8, 9, 12 and 14 need a Vehicle owner, or the cast throws
                // ClassCastException. A leader rangedDamage of 0 falls back to 25.
                this.damage = ((Vehicle)this.owner).leader.rangedDamage;
                if (this.damage == 0) {
                    this.damage = 25;
                    break;
                }
                break;
            }
            case 15:
            case 16: {
                // Both shockwave kinds read the same leader value, so they share one damage
                // figure.
                this.damage = ((Vehicle)this.owner).leader.getValue("shockwave_ranged_damage");
                break;
            }
        }
    }

    /**
     * Runs every frame. The position sync happens first so that spawn points use the owner's
     * current spot. A cooldown check then gates the spawn switch, and kinds with no case there (3
     * and 13) spawn nothing.
     */
    @Override
    public void update(final long now) {
        // Shockwaves keep their own position; all other attacks follow the owner
        if (this.attackKind != 15 && this.attackKind != 16) {
            // Only the coordinates are copied, so the attack keeps its own MovingPoint rather than
            // sharing the owner's.
            this.position.curX = this.owner.position.curX;
            this.position.curY = this.owner.position.curY;
        }
        switch (this.state) {
            case 2: {
                // State is cleared before the cooldown test, so a trigger that arrives during
                // cooldown is dropped, not held for later.
                this.state = 0;
                // Fires when now equals cooldownEnd. For example, cooldownEnd 1300 and now 1300
                // passes this test.
                if (this.cooldownEnd > now) {
                    return;
                }
                int direction;
                // In boss phase the sign comes from the owner's kind (kind 0 gives +1, any other
                // kind -1); otherwise from facing (0 gives +1).
                if (this.world.isBossPhase()) {
                    direction = (this.owner.kind == 0) ? 1 : -1;
                }
                else {
                    direction = ((this.owner.facing == 0) ? 1 : -1);
                }
                switch (this.attackKind) {
                    case 0: {
                        // Spawns only in boss phase, but the 300 cooldown below is set in either
                        // case.
                        if (this.world.isBossPhase()) {
                            if (this.world.getPlayer().type != 0) {
                                // For a player type other than 0, both shots start at the same
                                // point, x + 5, with equal velocity.
                                for (int i = 0; i < 2; ++i) {
                                    final EnemySprite projectile = new EnemySprite(this.world, this, (byte)12);
                                    projectile.position = new MovingPoint(toInt(this.position.curX) + 5, toInt(this.position.curY));
                                    projectile.velocity = new MovingPoint(0, -TuningConstants.pairShotSpeed * direction);
                                    this.world.entities.addElement(projectile);
                                    ++this.spawnCount;
                                }
                            }
                            else {
                                // For player type 0, the pair is spread 30 apart, at x - 15 and x
                                // + 15.
                                final EnemySprite leftShot = new EnemySprite(this.world, this, (byte)12);
                                leftShot.position = new MovingPoint(toInt(this.position.curX) - 15, toInt(this.position.curY));
                                leftShot.velocity = new MovingPoint(0, -TuningConstants.pairShotSpeed * direction);
                                this.world.entities.addElement(leftShot);
                                ++this.spawnCount;
                                final EnemySprite rightShot = new EnemySprite(this.world, this, (byte)12);
                                rightShot.position = new MovingPoint(toInt(this.position.curX) + 15, toInt(this.position.curY));
                                rightShot.velocity = new MovingPoint(0, -TuningConstants.pairShotSpeed * direction);
                                this.world.entities.addElement(rightShot);
                                ++this.spawnCount;
                            }
                        }
                        this.cooldownEnd = now + 300L;
                        break;
                    }
                    case 1: {
                        if (this.world.isBossPhase()) {
                            // Six-shot fan. For player type 0, the x offsets for i = 0..5 are +3,
                            // -3, +6, -6, +9, -9 and the y offsets are 0, 0, 1, 1, 2, 2; every
                            // shot is then moved 32 * direction in y.
                            for (int i = 0; i < 6; ++i) {
                                if (this.world.getPlayer().type == 0) {
                                    final int spawnX = toInt(this.position.curX) + 3 * (i / 2 + 1) * ((i % 2 == 0) ? 1 : -1);
                                    final int spawnY = toInt(this.position.curY) + 1 * (i / 2);
                                    final EnemySprite projectile = new EnemySprite(this.world, this, (byte)1);
                                    projectile.position = new MovingPoint(spawnX, spawnY - 32 * direction);
                                    projectile.velocity = new MovingPoint(0, -TuningConstants.fanShotSpeed * direction);
                                    this.world.entities.addElement(projectile);
                                    ++this.spawnCount;
                                }
                                else {
                                    // For other player types, i = 0..2 gives +5, +6, +7 and i =
                                    // 3..5 gives -5, -6, -7, all 20 above the attack.
                                    final int spawnX = toInt(this.position.curX) + (5 + i % 3) * ((i < 3) ? 1 : -1);
                                    final int spawnY = toInt(this.position.curY) - 20;
                                    final EnemySprite projectile = new EnemySprite(this.world, this, (byte)1);
                                    projectile.position = new MovingPoint(spawnX, spawnY);
                                    projectile.velocity = new MovingPoint(0, -TuningConstants.fanShotSpeed * direction);
                                    this.world.entities.addElement(projectile);
                                    ++this.spawnCount;
                                }
                            }
                        }
                        this.cooldownEnd = now + 500L;
                        break;
                    }
                    case 2: {
                        if (this.world.isBossPhase()) {
                            if (this.world.getPlayer().type == 0) {
                                final int spawnX = toInt(this.position.curX);
                                // Alternates sides per missile: an even spawnCount puts it at +11,
                                // an odd one at -11. For example, the 0th and 2nd shots go right
                                // and the 1st goes left.
                                final int offset = (this.spawnCount % 2 == 0) ? 11 : -11;
                                final EnemySprite projectile = new EnemySprite(this.world, this, (byte)2);
                                projectile.position = new MovingPoint(spawnX + offset, toInt(this.position.curY));
                                projectile.velocity = new MovingPoint(0, -TuningConstants.missileSpeed * direction);
                                // Missiles get a constant acceleration of fixed-point 3 on top of
                                // the starting vertical speed.
                                projectile.acceleration = toFixed(3);
                                this.world.entities.addElement(projectile);
                                ++this.spawnCount;
                            }
                            else {
                                final int spawnX = toInt(this.position.curX);
                                // Same alternation as above, but 9 to each side.
                                final int offset = (this.spawnCount % 2 == 0) ? 9 : -9;
                                final EnemySprite projectile = new EnemySprite(this.world, this, (byte)2);
                                projectile.position = new MovingPoint(spawnX + offset, toInt(this.position.curY));
                                projectile.velocity = new MovingPoint(0, -TuningConstants.missileSpeed * direction);
                                projectile.acceleration = toFixed(3);
                                this.world.entities.addElement(projectile);
                                ++this.spawnCount;
                            }
                        }
                        this.cooldownEnd = now + 250L;
                        break;
                    }
                    case 17: {
                        // Spawn placement is set only for an owner of kind 0 with GameActor type 0
                        // (45 ahead, 32 up) or type 1 (35 ahead, 9 up).
                        final GameObject projectile = new EnemySprite(this.world, this, (byte)12);
                        if (this.owner.kind == 0) {
                            switch (((GameActor)this.owner).type) {
                                case 0: {
                                    projectile.position = new MovingPoint(GameApp.toInt(this.position.curX) + 45 * direction, GameApp.toInt(this.position.curY) - 32);
                                    // Raises the drawing offset by half the owner's height, less
                                    // the 32 the spawn point was already raised.
                                    projectile.offsetY -= (this.owner.height >> 1) - GameApp.toFixed(32);
                                    break;
                                }
                                case 1: {
                                    projectile.position = new MovingPoint(GameApp.toInt(this.position.curX) + 35 * direction, GameApp.toInt(this.position.curY) - 9);
                                    projectile.offsetY -= (this.owner.height >> 1) - GameApp.toFixed(9);
                                    break;
                                }
                            }
                            projectile.position.targetY = 0;
                        }
                        // Flies horizontally at 15 per step and inherits the owner's current
                        // vertical speed; this kind sets no cooldown.
                        projectile.velocity = new MovingPoint(15 * direction, GameApp.toInt(this.owner.velocity.curY));
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        break;
                    }
                    case 4: {
                        final EnemySprite projectile = new EnemySprite(this.world, this, (byte)5);
                        // Spawns 70 ahead of the owner and 5 below, moving at 25 horizontally, and
                        // locks the ability for 5000.
                        projectile.position = new MovingPoint(toInt(this.position.curX) + 70 * direction, toInt(this.position.curY) + 5);
                        projectile.offsetY -= (this.owner.height >> 1) + toFixed(5);
                        projectile.velocity = new MovingPoint(25 * direction, 0);
                        // Records the spawn x in anchorX, after position has been set.
                        projectile.anchorX = projectile.position.curX;
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        this.cooldownEnd = now + 5000L;
                        break;
                    }
                    case 6: {
                        EnemySprite projectile = new EnemySprite(this.world, this, (byte)1);
                        // Dropped 32 below the attack with the owner's vertical speed plus 5.
                        projectile.position = new MovingPoint(toInt(this.position.curX), toInt(this.position.curY) + 32);
                        projectile.velocity = new MovingPoint(0, toInt(this.owner.velocity.curY) + 5);
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        break;
                    }
                    case 8: {
                        EnemySprite projectile = new EnemySprite(this.world, this, (byte)8);
                        // Two stationary pieces: one 5 left of the owner's offsetX, the other 5
                        // right of offsetX + radius, both at the owner's y.
                        projectile.position = new MovingPoint(toInt(this.position.curX) + toInt(this.owner.offsetX) - 5, toInt(this.owner.position.curY));
                        projectile.velocity = new MovingPoint(0, 0);
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        projectile = new EnemySprite(this.world, this, (byte)8);
                        projectile.position = new MovingPoint(toInt(this.position.curX) + toInt(this.owner.offsetX) + toInt(this.owner.radius) + 5, toInt(this.owner.position.curY));
                        projectile.velocity = new MovingPoint(0, 0);
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        break;
                    }
                    case 7: {
                        EnemySprite projectile = new EnemySprite(this.world, this, (byte)7);
                        // A single stationary piece 32 below the attack.
                        projectile.position = new MovingPoint(toInt(this.position.curX), toInt(this.position.curY) + 32);
                        projectile.velocity = new MovingPoint(0, 0);
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        break;
                    }
                    case 9: {
                        EnemySprite projectile = new EnemySprite(this.world, this, (byte)9);
                        // Two pieces 15 to either side and 54 below, both moving down at 25.
                        projectile.position = new MovingPoint(toInt(this.position.curX) + 15, toInt(this.position.curY) + 54);
                        projectile.velocity = new MovingPoint(0, 25);
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        projectile = new EnemySprite(this.world, this, (byte)9);
                        projectile.position = new MovingPoint(toInt(this.position.curX) - 15, toInt(this.position.curY) + 54);
                        projectile.velocity = new MovingPoint(0, 25);
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        break;
                    }
                    case 10: {
                        final EnemySprite projectile = new EnemySprite(this.world, this, (byte)0);
                        // Spawns 70 ahead and 30 up, moves at 15 with the owner's vertical speed,
                        // and cools down for 300.
                        projectile.position = new MovingPoint(toInt(this.position.curX) + 70 * direction, toInt(this.position.curY) - 30);
                        projectile.velocity = new MovingPoint(15 * direction, toInt(this.owner.velocity.curY));
                        projectile.offsetY -= (this.owner.height >> 1) - toFixed(30);
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        this.cooldownEnd = now + 300L;
                        break;
                    }
                    case 11: {
                        final EnemySprite projectile = new EnemySprite(this.world, this, (byte)2);
                        // Alternate shots between two heights
                        int heightOffset = 20;
                        // The first shot (spawnCount 0) is 20 up and the next is 15 up. This
                        // repeats while only this kind spawns.
                        if ((this.spawnCount & 0x1) != 0x0) {
                            heightOffset = 15;
                        }
                        projectile.position = new MovingPoint(toInt(this.position.curX) + 15 * direction, toInt(this.position.curY) - heightOffset);
                        projectile.velocity = new MovingPoint(15 * direction, toInt(this.owner.velocity.curY));
                        // The offset subtracts the same height used for placement, keeping the
                        // drawing offset consistent with the chosen row.
                        projectile.offsetY -= (this.owner.height >> 1) - toFixed(heightOffset);
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        break;
                    }
                    case 12: {
                        final EnemySprite projectile = new EnemySprite(this.world, this, (byte)0);
                        // Like kind 10 but nearer, 45 ahead and 15 up, and with no cooldown.
                        projectile.position = new MovingPoint(toInt(this.position.curX) + 45 * direction, toInt(this.position.curY) - 15);
                        projectile.velocity = new MovingPoint(15 * direction, toInt(this.owner.velocity.curY));
                        projectile.offsetY -= (this.owner.height >> 1) - toFixed(15);
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        break;
                    }
                    case 14: {
                        final EnemySprite projectile = new EnemySprite(this.world, this, (byte)0);
                        // Like kind 10 at 45 ahead, and with no cooldown.
                        projectile.position = new MovingPoint(toInt(this.position.curX) + 45 * direction, toInt(this.position.curY) - 30);
                        projectile.velocity = new MovingPoint(direction * 15, toInt(this.owner.velocity.curY));
                        projectile.offsetY -= (this.owner.height >> 1) - toFixed(30);
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        break;
                    }
                    case 15: {
                        final EnemySprite projectile = new EnemySprite(this.world, this, (byte)11);
                        projectile.position = new MovingPoint(toInt(this.position.curX), toInt(this.position.curY));
                        // Takes the attack's own velocity rather than the owner's; this kind never
                        // sets that velocity itself.
                        projectile.velocity = new MovingPoint(toInt(this.velocity.curX), toInt(this.velocity.curY));
                        projectile.ownerKind = 5;
                        // Unlike the forward shots, this adds half the owner's height to offsetY
                        // instead of subtracting it.
                        projectile.offsetY += this.owner.height >> 1;
                        projectile.angle = this.angle;
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        break;
                    }
                    case 16: {
                        // Three-way spread: straight, then rotated by +8 and -8
                        EnemySprite projectile = new EnemySprite(this.world, this, (byte)11);
                        projectile.position = new MovingPoint(toInt(this.position.curX), toInt(this.position.curY));
                        // The centre shot of the spread uses the attack's own velocity; the two
                        // side shots compute theirs from angle.
                        projectile.velocity = new MovingPoint(toInt(this.velocity.curX), toInt(this.velocity.curY));
                        projectile.ownerKind = 5;
                        projectile.offsetY += this.owner.height >> 1;
                        projectile.angle = this.angle;
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        projectile = new EnemySprite(this.world, this, (byte)11);
                        projectile.position = new MovingPoint(toInt(this.position.curX), toInt(this.position.curY));
                        // Wraps the angle into 0..255. For example, angle 250 + 8 gives 258 & 0xFF
                        // = 2, and angle 3 - 8 gives -5 & 0xFF = 251.
                        final int plusAngle = this.angle + 8 & 0xFF;
                        // Speed 15 is split into x and y through fixed-point cos and sin of the
                        // rotated angle, then converted back to integers.
                        final int plusX = fixedMul(cos(plusAngle), toFixed(15));
                        final int plusY = fixedMul(sin(plusAngle), toFixed(15));
                        projectile.velocity = new MovingPoint(toInt(plusX), toInt(plusY));
                        projectile.ownerKind = 5;
                        projectile.offsetY += this.owner.height >> 1;
                        projectile.position.targetY = 0;
                        // The side shots keep the unrotated angle even though their velocity is
                        // rotated.
                        projectile.angle = this.angle;
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        projectile = new EnemySprite(this.world, this, (byte)11);
                        projectile.position = new MovingPoint(toInt(this.position.curX), toInt(this.position.curY));
                        final int minusAngle = this.angle - 8 & 0xFF;
                        final int minusX = fixedMul(cos(minusAngle), toFixed(15));
                        final int minusY = fixedMul(sin(minusAngle), toFixed(15));
                        projectile.velocity = new MovingPoint(toInt(minusX), toInt(minusY));
                        projectile.ownerKind = 5;
                        projectile.offsetY += this.owner.height >> 1;
                        projectile.angle = this.angle;
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        break;
                    }
                    case 5: {
                        final EnemySprite projectile = new EnemySprite(this.world, this, (byte)6);
                        // Spawns 70 ahead at the owner's height, with targetX and targetY zeroed
                        // and a speed of 25.
                        projectile.position = new MovingPoint(toInt(this.position.curX) + 70 * direction, toInt(this.position.curY));
                        projectile.position.targetX = (projectile.position.targetY = 0);
                        projectile.offsetY -= this.owner.height >> 1;
                        projectile.velocity = new MovingPoint(25 * direction, 0);
                        // Only a leftward shot adds the owner's horizontal velocity to its offset.
                        if (direction == -1) {
                            projectile.offsetX += GameApp.toFixedLong(this.owner.velocity.getX());
                        }
                        // Records the spawn x in anchorX, after any offset change above, then
                        // locks the ability for 5000.
                        projectile.anchorX = projectile.position.curX;
                        this.world.entities.addElement(projectile);
                        ++this.spawnCount;
                        this.cooldownEnd = now + 5000L;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void draw(final GraphicsWrapper g, final MovingPoint camera) {
    }

    /**
     * Several calls between two updates still produce one attack, because state is only a flag.
     */
    void trigger() {
        this.state = 2;
    }

    /**
     * Uses the same strict comparison as update(), so this returns false exactly when a trigger
     * would fire.
     */
    public final boolean isCoolingDown(final long now) {
        if (this.cooldownEnd > now) {
            return true;
        }
        return false;
    }
}
