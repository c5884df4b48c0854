package game;

import game.engine.core.SoundPlayer;
import game.engine.res.Button;
import game.engine.sprite.ImageBank;
import game.engine.world.LevelData;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game: the player dodges the enemies that fall, level by level. The first level is the
// trial. It also holds the overlay menus: 0 the exit question, 1 the pause menu.
public final class GameScreen {

    private static final int PLAYER_Y = 250;
    public LevelData world;
    public Image[] spriteImages;
    public Image[] altFrames;
    public Image[] badgeImages;
    public Image[] altIcons;
    public Image background;
    public Button guiPack;
    public Button rolePack;
    public Button enemyPack;
    public ImageBank avatarSprite;
    public ImageBank enemySprite;
    public ImageBank guiSprite;
    public long lastUpdateTime;
    private final GameCanvas game;
    // 0 playing, 1 paused.
    private int mode;
    // Set by setMode(2) after a paid activation: the next reset goes on after the trial level.
    private boolean carryOn;
    private boolean unlocked;
    private boolean ending;
    private int menu;
    private int menuCursor;
    int level;
    int lives;
    int toCome;
    int playerX;
    private int playerWidth;
    private int playerHeight;
    private int hitTimer;
    private boolean facingLeft;

    public GameScreen(GameCanvas game) {
        this.game = game;
    }

    // The player's size is taken once the sprite banks are loaded.
    public final void init() {
        this.avatarSprite.setFrame(0);
        this.playerWidth = this.avatarSprite.getWidth();
        this.playerHeight = this.avatarSprite.getOffsetY() * 2;
    }

    public final void setMode(int mode) {
        if(mode == 2) {
            this.carryOn = true;
        } else {
            this.mode = mode;
        }
    }

    public final void reset() {
        if(this.carryOn) {
            this.level++;
        } else {
            this.level = 0;
            this.lives = 3;
            EnemyCache.dodged = 0;
        }

        this.carryOn = false;
        this.startLevel();
    }

    private void startLevel() {
        this.toCome = this.world.enemies[this.level];
        EnemyCache.count = 0;
        this.playerX = 120 - this.playerWidth / 2;
        this.hitTimer = 0;
        this.game.startTransition(0);
    }

    public final boolean isTimeUp() {
        return this.mode == 0 && this.game.transitionState == -1
                && System.currentTimeMillis() - this.lastUpdateTime >= this.world.interval[this.level];
    }

    // Brings in the next enemy, if any are still to come.
    public final void step() {
        if(this.toCome > 0) {
            this.toCome--;
            EnemyCache.add(this.game.random.nextInt(216));
        }
    }

    public final void updateLogic() {
        if(this.game.transitionState != -1) {
            return;
        }

        // The first enemy's interval counts from the end of the fade in.
        if(this.game.fadeDone) {
            this.game.clearFadeDone();
            this.lastUpdateTime = System.currentTimeMillis();
        }

        if(this.ending) {
            this.ending = false;
            this.endLevel();
            return;
        }

        if(this.mode == 1) {
            this.menuKeys();
            return;
        }

        if(SoundPlayer.keyCode == -7) {
            this.pause();
            return;
        }

        switch(SoundPlayer.keyValue) {
            case -3:
            case Canvas.KEY_NUM4:
                this.playerX = Math.max(0, this.playerX - 6);
                this.facingLeft = true;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                this.playerX = Math.min(240 - this.playerWidth, this.playerX + 6);
                this.facingLeft = false;
                break;
            default:
                break;
        }

        int hits = EnemyCache.move(this.world.speed[this.level], this.playerX, PLAYER_Y, this.playerWidth, this.playerHeight);
        if(hits > 0) {
            this.lives -= hits;
            this.hitTimer = 6;
        }

        if(this.lives <= 0 || this.toCome == 0 && EnemyCache.count == 0) {
            this.ending = true;
            this.game.startTransition(1);
        }
    }

    // After the fade out: the menu when no lives are left or the last level is cleared, the
    // trial-over screen after the first level unless paid, else the next level.
    private void endLevel() {
        if(this.lives <= 0 || this.level + 1 == this.world.enemies.length) {
            GameCanvas.setState(2);
            this.game.resetSelection();
        } else if(this.level == 0 && SoundPlayer.paid != 1 && !this.unlocked) {
            GameCanvas.setState(64);
        } else {
            this.level++;
            this.startLevel();
        }
    }

    // The pause menu: continue, help, back to the main menu. The help page takes the keys itself
    // until its back key clears paused.
    private void menuKeys() {
        if(this.game.paused) {
            return;
        }

        switch(SoundPlayer.keyCode) {
            case -1:
            case Canvas.KEY_NUM2:
                this.menuCursor = SoundPlayer.prevIndex(this.menuCursor, 3, true);
                break;
            case -2:
            case Canvas.KEY_NUM8:
                this.menuCursor = SoundPlayer.nextIndex(this.menuCursor, 3, true);
                break;
            case -7:
                this.mode = 0;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if(this.menuCursor == 0) {
                    this.mode = 0;
                } else if(this.menuCursor == 1) {
                    this.game.paused = true;
                    this.game.setSelectedOption(0);
                } else {
                    GameCanvas.setState(2);
                    this.game.resetSelection();
                }
                break;
            default:
                break;
        }
    }

    public final void updateAnimation() {
        this.game.animFrame++;
    }

    public final void paint(Graphics g) {
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        EnemyCache.draw(this.game.animFrame);
        this.avatarSprite.setFrame(this.game.animFrame / 4 % 4);
        this.avatarSprite.draw(this.playerX, PLAYER_Y, 0, this.facingLeft);
        if(this.hitTimer > 0) {
            this.hitTimer--;
            g.drawImage(EnemyCache.pics.getImage(200), this.playerX + this.playerWidth / 2, PLAYER_Y + this.playerHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        // Lives blink between their two frames; the level shows as its badge.
        for(int i = 0; i < this.lives; i++) {
            g.drawImage((this.game.animFrame & 4) == 0 ? this.spriteImages[0] : this.altFrames[0], 4 + i * 18, 4, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(this.badgeImages[this.level], 236, 4, Graphics.TOP | Graphics.RIGHT);
        g.setColor(16777215);
        g.setFont(SoundPlayer.font);
        g.drawString("得分：" + EnemyCache.dodged * 10, 120, 4, Graphics.TOP | Graphics.HCENTER);
        if(this.mode == 1) {
            if(this.game.paused) {
                this.game.paintStory(g);
            } else {
                GameCanvas.drawMenuFrame();
                this.paintOverlay(g, "", true, true);
            }
        }

        if(this.game.transitionState != -1) {
            this.game.paintFade(g, this.game.transitionState);
        }
    }

    // The phone hid the game: it pauses, as the right soft key does.
    public final void pause() {
        if(GameCanvas.currentState == 6 && this.mode == 0) {
            this.mode = 1;
            this.openMenu(1);
        }
    }

    public final void unlock() {
        this.unlocked = true;
    }

    public final void openMenu(int menu) {
        this.menu = menu;
        this.menuCursor = 0;
    }

    // An empty title shows the open menu's own question from raw 20.
    public final void paintOverlay(Graphics g, String title, boolean leftKey, boolean rightKey) {
        g.setColor(0);
        g.fillRect(20, 110, 200, 100);
        g.setColor(16777215);
        g.drawRect(20, 110, 199, 99);
        g.setFont(SoundPlayer.font);
        g.drawString(title.length() > 0 ? title : this.game.menuText.getText(this.menu), 120, 118, Graphics.TOP | Graphics.HCENTER);
        if(this.menu == 1) {
            for(int i = 0; i < 3; i++) {
                g.drawString((i == this.menuCursor ? "> " : "") + this.game.menuText.getText(2 + i), 120, 142 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if(leftKey) {
            GameCanvas.drawLeftSoftKey(this.game.menuText.getText(5), 16777215);
        }

        if(rightKey) {
            g.drawString(this.game.menuText.getText(6), 234, 301, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public final void drawScrollBar(int x, int y, int thumb) {
        Graphics g = SoundPlayer.graphics;
        g.setColor(6559242);
        g.drawRect(x, y, 6, 100);
        g.fillRect(x, y + thumb, 7, 20);
    }
}
