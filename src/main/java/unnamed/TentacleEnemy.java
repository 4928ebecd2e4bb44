/*
 * Acts as one tentacle of a DrillerBoss, reading the boss's state to decide when it is drawn and
 * when it can be hurt. While drillerCount is above 0, only the tentacle whose index equals
 * activeDriller is active, and it is drawn only in boss states 5 to 7. Afterwards every tentacle
 * is drawn in states 11 to 13. A lethal hit moves the boss to its next state and resets health to
 * 1, except for the last driller in state 6, which keeps 0 and sets its own state to 4.
 */
package unnamed;

final class TentacleEnemy extends Vehicle implements TuningConstants {
    public TentacleEnemy(GameEngine world, Door def, int x, int y, int enemyKind, DrillerBoss boss, int index) {
        this.kind = 1;
        this.world = world;
        this.allyGroup = 0;
        this.enemyType = 14;
        this.position = new MovingPoint(x, y);
        this.velocity = new MovingPoint(0, 0);
        this.health = def.getValue("tentacle_HP");
        this.maxHealth = health;
        this.leader = def;
        // Index 3 uses the base width. The offsets centre the box on the position.
        if (index == 3) {
            this.width = baseTentacleWidth;
        } else {
            this.width = tentacleWidth;
        }

        this.height = tentacleHeight;
        this.offsetX = -(width >> 1);
        this.offsetY = -(height >> 1);
        this.radius = width;
        this.size = height;
        this.index = index;
        // animTime holds the tentacle's damage, read from the def's values.
        this.animTime = def.getValue("tentacle_damage");
        this.visible = true;
        this.boss = boss;
    }

    public final void draw(com.ea.sdk.GraphicsWrapper graphics, MovingPoint camera) {
        if (boss.drillerCount > 0) {
            if (isActive()) {
                if (boss.bossState != 6 && boss.bossState != 5 && boss.bossState != 7) {
                    return;
                }

                drawBelow(graphics, camera);
            }

        } else {
            if (boss.bossState != 12 && boss.bossState != 11) {
                if (boss.bossState != 13) {
                    return;
                }
            }

            drawBelow(graphics, camera);
        }
    }

    public final void onOverlap(GameObject other) {
    }

    public final void onHit(GameObject source) {
        // In boss state 6, only the active tentacle takes damage.
        if (boss.bossState == 6 && isActive()) {
            if (source.kind == 2) {

                EnemySprite sprite = (EnemySprite) source;
                health = Math.max(0, health - sprite.animTime);
            }

            if (source.kind == 0) {
                GameActor actor = (GameActor) source;
                // Kind 0 sources deal the damage for their type at their level.
                health = Math.max(0, health - world.playerAttributes[actor.type][1 + actor.level - 1]);
            }

            // Every hit in this phase restarts the boss's hit flash timer.
            boss.hitFlashTimer = 0;
            if (health <= 0) {
                // With three drillers, index 2 is the last one and moves the boss to 8. Earlier
                // indices move it to 7 and are left at health 1.
                if (index == boss.drillerCount - 1) {
                    boss.setBossState(8);
                    state = 4;
                    return;
                } else {
                    boss.setBossState(7);
                }

                health = 1;
            }
        } else if (boss.bossState == 12) {
            boss.hitFlashTimer = 0;
            int previousHealth = health;
            if (source.kind == 2) {
                EnemySprite sprite = (EnemySprite) source;
                health = Math.max(0, health - sprite.animTime);
            }

            if (source.kind == 0) {
                GameActor actor = (GameActor) source;
                health = Math.max(0, health - world.playerAttributes[actor.type][1 + actor.level - 1]);
            }

            if (health <= 0) {
                // A tentacle still at the 1 left by an earlier defeat sends the boss to 14, and
                // any other lethal hit sends it to 13.
                if (previousHealth == 1) {
                    boss.setBossState(14);
                } else {
                    boss.setBossState(13);
                }

                health = 1;
            }

        }
    }

    final boolean isActive() {
        if (boss.drillerCount > 0) {
            // With drillers left, only the tentacle matching activeDriller counts as active. With
            // none left, every tentacle does.
            return boss.activeDriller == index;
        } else {
            return true;
        }
    }

    private DrillerBoss boss;
    private int index;
}
