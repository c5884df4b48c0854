/*
 * Runs the game's screens as one integer state machine, and loads the game's resources in stages.
 * `load(step)` must run in stage order, because stage 0 creates the shared `assets` object that
 * stages 2 to 5 fill and every drawing branch relies on. Each frame, `paint` draws the branch for
 * `currentState` and reads `SoundPlayer.keyCode` or `keyValue` to pick the next state. `tick`
 * drives timed updates for the gameplay and sound states. State changes are two-step: `setState`
 * only records the wish in a static field, and `applyPendingState` later swaps states and runs the
 * entry actions. So a state asked for in `paint` takes effect on a later call, and the last
 * request in a frame wins.
 */
package game;

import java.util.Random;
import java.util.Vector;

import game.engine.boot.Bootstrap;
import game.engine.core.Billing;
import game.engine.core.ImageLoader;
import game.engine.core.SoundClip;
import game.engine.core.SoundPlayer;
import game.engine.res.Button;
import game.engine.res.Palette;
import game.engine.sprite.Display;
import game.engine.sprite.ImageBank;
import game.engine.sprite.Screen;
import game.engine.world.LevelData;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

    /**
     * Built with this canvas. `applyPendingState` calls it before and after each state's entry
     * actions, and it is updated at the end of every `paint`.
     */
    Sprite hud;
    /**
     * State whose branch `paint` and `tick` run. The constructor sets it to -1, which matches no
     * branch until the first state is applied.
     */
    static int currentState;
    /**
     * Set to -1 whenever no change is waiting. `setState` writes it and `applyPendingState`
     * consumes it.
     */
    private static int pendingState = -1;
    /**
     * Holds the state that the most recent `applyPendingState` replaced.
     */
    static int previousState = -1;
    /**
     * Zeroed on each applied state. State 0 counts it through 0..7 and the main menu through 0..3.
     */
    public static int frameCounter;
    /**
     * Index 0..4 of the highlighted main-menu item. Confirm keys turn it into the chosen action.
     */
    private int cursor;
    private SoundPlayer host;
    /**
     * Shared game screen created in load stage 0. Nearly all drawing and gameplay goes through it,
     * so it must exist before any later stage or any `paint`.
     */
    public static GameScreen assets;
    private Button resourceLoader;
    /**
     * `leftX` and `topY` place the two side arrows drawn by `drawArrows`. The right arrow mirrors
     * `leftX` from the right edge of the 240-pixel-wide screen.
     */
    private int leftX = 50;
    private int topY = 80;
    /**
     * Counts 0..3. On value 3 the arrows are drawn 2 pixels further apart, giving a
     * one-frame-in-four pulse.
     */
    private int blinkPhase;
    public int animFrame;
    public Random random;
    /**
     * When false, `applyPendingState` switches state but skips the entry actions and sets it back
     * to true. `setState` always sets it true.
     */
    private static boolean ready = true;
    /**
     * Confirmation dialog for state 67. It is shared by all instances and created on the first
     * entry into that state.
     */
    private static ImageLoader dialog;
    /**
     * The three system font sizes that state 9 measures and `applyFont` switches between.
     */
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Height of the white band in state 9. Keys 2 and 8 change it one pixel at a time, and it
     * never drops below 0.
     */
    private int maxHeight = 0;
    /**
     * Font choice for state 9, kept within 0..2 by the key handler: 0 is small, 1 medium, 2 large.
     */
    private int fontIndex = 0;
    /**
     * Frame count shown on state 12. It grows by one on each frame drawn there.
     */
    private int counter = 0;
    /**
     * Set in load stage 3. Once it is non-null, that whole stage is skipped on later calls.
     */
    private Image loadingIcon = null;
    /**
     * Text tables read in load stage 0: `storyText` feeds state 3, `helpText` state 14 and
     * `menuText` is public.
     */
    private ImageLoader storyText;
    private ImageLoader helpText;
    public ImageLoader menuText;
    /**
     * Page index within the story or help screen. The story screen uses it directly as an index
     * into `buttonImages`, and the help screen adds 2.
     */
    private int selectedOption;
    /**
     * Page count of the current text screen. Entering state 3 or 14 copies it from the matching
     * text table.
     */
    private int optionCount;
    /**
     * Four page icons from load stage 3. The story screen draws entries 0 and 1 and the help
     * screen entries 2 and 3.
     */
    private Image[] buttonImages;
    private int iconX = 82;
    private int iconY = 80;
    private int textMarginX = 50;
    private int textY = 113;
    /**
     * Height of the text window. It must match the clip height in the story and help screens,
     * since the scroll limits are computed against it.
     */
    private int textAreaHeight = 144;
    /**
     * `scrollBarX` and `scrollBarY` place the scroll bar. `scrollThumbY` gives the thumb's offset
     * within it.
     */
    private int scrollBarX = 185;
    private int scrollBarY = 125;
    private int scrollThumbY;
    /**
     * Text shift in pixels, always 0 or negative. The scroll keys change it by 5 and clamp it so
     * the last line never rises above the window's bottom.
     */
    private int scrollOffset;
    /**
     * Set from outside. While true, the story screen hides its arrows and ignores page keys, and
     * the back key only clears this flag and the scroll.
     */
    public boolean paused;
    /**
     * Labels for the five main-menu items, filled once in load stage 2. Entry 1 comes from a
     * separate image file rather than the pack.
     */
    private Image[] menuImages;
    /**
     * `itemX` and `itemY` hold the current positions of the five menu items, rewritten each frame
     * by the intro and wobble code.
     */
    private int[] itemX;
    private int[] itemY;
    /**
     * Frame count of the menu intro and banner drop. `resetSelection` clears it, and the banner
     * code clears it once the drop ends.
     */
    private int animStep;
    /**
     * Intro stage. 0 slides item 0 in, 1 and 2 bounce it to rest, and 3 means the intro is over.
     */
    private int phase;
    /**
     * Counts 0..7 to drive the wobble of the highlighted item. Each pair of values is one wobble
     * pose.
     */
    private int flipIndex;
    /**
     * Turns true when the intro ends. Only then does `paint` react to menu keys and animate the
     * highlighted item.
     */
    private boolean selecting;
    /**
     * True while the banner drop runs.
     */
    private boolean bannerShown;
    /**
     * Step 0..8 of the marker animation for a cursor move. 0 is idle, a key sets 1, and the cursor
     * actually moves at step 4.
     */
    private int selectStep;
    /**
     * Y of the marker drawn next to the highlighted item, 12 pixels below that item's rest
     * position.
     */
    private int selectedY;
    /**
     * Shifts the whole menu column up by 20 pixels from the screen centre.
     */
    private int baseOffset;
    /**
     * `savedX` and `savedY` keep the highlighted item's rest position. The wobble changes `itemX`
     * and `itemY`, so step 4 restores the item from these before moving the cursor.
     */
    private int savedX;
    private int savedY;
    /**
     * Target index chosen by an up or down key, applied at marker step 4.
     */
    private int nextIndex;
    /**
     * Blocks further up or down keys until the marker animation finishes at step 8. A confirm also
     * sets it true.
     */
    private boolean canSelect;
    /**
     * While true, the menu keys go to the overlay branch and `paint` draws the overlay on top of
     * everything at the end of the frame.
     */
    private boolean showOverlay;
    /**
     * Set by `startTransition` and reset to -1 by `paintFade` when a fade ends.
     */
    public int transitionState;
    /**
     * Stage 0..5 of the fade drawn by `paintFade`. 0 is full black.
     */
    private int fadeLevel;
    /**
     * Set only when a fade toward level 0 finishes. `clearFadeDone` resets it.
     */
    public boolean fadeDone;
    /**
     * Scratch list for `splitText`. It is set to null after each call, so every call builds a new
     * one.
     */
    private static Vector lineBuffer = null;
    /**
     * Clip "01", created in load stage 5 and played in states 0 and 1.
     */
    private static SoundClip sound;
    private Image cachedImage;
    /**
     * Loaded on entry to state 123 and cleared on entry to state 6.
     */
    private Image logoImage;
    /**
     * State 67 returns to the menu after a successful purchase only when this equals 2. Otherwise
     * it enters the game.
     */
    private static byte purchaseStatus = -1;
    /**
     * Billing request that entry into state 65 fills and sends. Its result message is shown in
     * state 66.
     */
    private Billing payment;
    private static byte paidFlag = 0;
    private String trialMessage;
    /**
     * Line layout from `computePageBreaks`: element 0 is the line count and element i is the
     * length of line i. `drawPagedText` reads it for whichever text it was last built from.
     */
    private byte[] pageBreaks;
    /**
     * Lines split on newline characters when state 67 lays it out in the dialog.
     */
    private String purchaseInfo;
    /**
     * Counts 0..29 in the activation screen. Each fifth of it adds a dot.
     */
    private int flashCounter;
    /**
     * Scroll of the trial text in state 64, in steps of one 18-pixel line. It ranges from 270
     * minus 18 per line up to 0.
     */
    private int scrollY;
    private boolean exitRequested;
    private boolean urlOpened;
    /**
     * Number of whole glyphs of this character's width that fit in 240 pixels, for example 15 for
     * a 16-pixel glyph. State 123 compares string lengths against it.
     */
    private static int charsPerLine = 240 / SoundPlayer.font.stringWidth("正");
    public static int lastKey = 0;
    /**
     * Ten Palette entries shared by all instances. Each is built from two int arrays of equal
     * length, and the first four share the same first array.
     */
    public static Palette[] palettes = new Palette[] {new Palette(new int[] {10812, 4892}, new int[] {4194424, 1900854}), new Palette(new int[] {10812, 4892}, new int[] {7209472, 2098176}), new Palette(new int[] {10812, 4892}, new int[] {5719296, 2233344}), new Palette(new int[] {10812, 4892}, new int[] {10812, 4892}), new Palette(new int[] {13801612, 12615272, 10444872, 3350545, 2233356, 12744801, 5189145, 7356715, 16777215, 15587540, 14528425, 12476762, 12022878, 14596261, 9795156, 8415526, 13938587, 7347457, 12228214, 9339740}, new int[] {7853031, 5093082, 3052217, 468285, 334632, 3908550, 605535, 1466757, 16777215, 13430260, 10085100, 3985628, 3645126, 10865630, 5534613, 2506112, 10207444, 87152, 7772858, 6055822}), new Palette(new int[] {15990780, 13565948, 10746623}, new int[] {16770269, 16758912, 16687433}), new Palette(new int[] {14662778, 11829567, 8477741, 16114354}, new int[] {14414586, 5102569, 3451073, 16449277}), new Palette(new int[] {4797440, 16231256, 10713404, 10053415, 8609326, 7819559, 14927719}, new int[] {2257057, 11201267, 6472678, 5102567, 6538471, 864344, 15596025}), new Palette(new int[] {14662778, 11829567, 8477741, 16114354}, new int[] {14397096, 10044214, 5188884, 15785179}), new Palette(new int[] {4797440, 16231256, 10713404, 10053415, 8609326, 7819559, 14927719}, new int[] {8073763, 15971242, 15107426, 12937053, 15173219, 5780749, 16379373})};

    /**
     * Only sets up fields, the HUD and billing. All resources come later through `load`, so
     * `paint` must not run before the load stages.
     */
    public GameCanvas(SoundPlayer host) {
        String[] menuLabels = new String[] {"开始游戏", "游戏设置", "帮助关于", "退出游戏"};
        this.itemX = new int[5];
        this.itemY = new int[5];
        this.selecting = false;
        this.bannerShown = false;
        this.baseOffset = -20;
        this.canSelect = true;
        this.transitionState = -1;
        // Laid out line by line by `computePageBreaks` on entry to state 64.
        this.trialMessage = "试玩结束。更多无敌超炫变装，梦幻搞怪关卡等你挑战！获得游戏完整版，只须激活费用" + 8 + "元，一次激活终身使用(需要使用CMWAP 联网，如果您以前成功激活了本游戏，则本次激活不会收费)！";
        this.purchaseInfo = "尊敬的客户，您即将购买\n游戏名称：亡命岛终极大冒险2010\n服务提供商：示例软件公司\n资费说明：8元\n点击“确认”按钮确认购买。\n中国移动";
        this.flashCounter = 0;
        this.scrollY = 0;
        this.host = host;
        // A static field, so building a second canvas also resets the state for the whole program.
        currentState = -1;
        this.hud = new Sprite(this);
        this.payment = new Billing(this);
    }

    // Loads resources in steps; the tens digit of step selects the stage.
    public final void load(int step) {
        // Picks the stage by the tens digit: steps 0 to 9 run stage 0, 10 to 19 do nothing, 37
        // runs stage 3, and anything from 60 up falls to `default`. A stage runs again each time a
        // step in its range is passed in.
        switch(step / 10) {
            case 0:
                assets = new GameScreen(this);
                // Raw data pack. The three text tables and the font are read from its entries 17,
                // 1, 20 and 21 before its `load` is called.
                this.resourceLoader = new Button("raw", 1, 0);
                this.storyText = new ImageLoader(this.resourceLoader.getData(17));
                this.helpText = new ImageLoader(this.resourceLoader.getData(1));
                this.menuText = new ImageLoader(this.resourceLoader.getData(20));
                SoundPlayer.loadFont(this.resourceLoader.getData(21));
                this.resourceLoader.load();
                return;
            case 1:
                return;
            case 2:
                // World data is attached here, so stage 0 must already have created `assets`.
                assets.world = new LevelData();

                try {
                    // A failure here is only printed, and loading goes on with the image stage
                    // below.
                    Display.setup();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Temporary image pack. The images kept are copied into fields, and the pack
                    // is released at the end of this block.
                    Button pack = new Button("gui_pic", 236, 0);
                    pack.load();
                    // If any of the six soft-key images is missing, all six are fetched again from
                    // the pack.
                    if(this.hud.softKeyLeft == null || this.hud.softKeyLeftPressed == null || this.hud.softKeyRight == null
                            || this.hud.softKeyRightPressed == null || this.hud.softKeyCenter == null
                            || this.hud.softKeyCenterPressed == null) {
                        this.hud.softKeyLeft = pack.getImage(55);
                        this.hud.softKeyLeftPressed = pack.getImage(56);
                        this.hud.softKeyRight = pack.getImage(57);
                        this.hud.softKeyRightPressed = pack.getImage(58);
                        this.hud.softKeyCenter = pack.getImage(53);
                        this.hud.softKeyCenterPressed = pack.getImage(54);
                    }

                    if(this.menuImages == null) {
                        this.menuImages = new Image[5];
                        this.menuImages[0] = pack.getImage(179);
                        this.menuImages[1] = Image.createImage("/menu.png");
                        this.menuImages[2] = pack.getImage(190);
                        this.menuImages[3] = pack.getImage(201);
                        this.menuImages[4] = pack.getImage(202);
                    }

                    // Frees the pack and asks for a collection before the next stage opens another
                    // pack.
                    pack.release();
                    System.gc();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 3:
                // The whole stage is guarded by the loading icon, so each inner group fills only
                // the first time it finds its array null.
                if(this.loadingIcon == null) {
                    try {
                        Button pack = new Button("gui_pic", 236, 0);
                        pack.load();
                        this.loadingIcon = pack.getImage(171);
                        if(this.buttonImages == null) {
                            this.buttonImages = new Image[4];
                            this.buttonImages[0] = pack.getImage(207);
                            this.buttonImages[1] = pack.getImage(180);
                            this.buttonImages[2] = pack.getImage(181);
                            this.buttonImages[3] = pack.getImage(182);
                        }

                        if(assets.spriteImages == null) {
                            assets.spriteImages = new Image[6];
                            assets.spriteImages[0] = pack.getImage(105);
                            assets.spriteImages[1] = pack.getImage(107);
                            assets.spriteImages[2] = pack.getImage(109);
                            assets.spriteImages[3] = pack.getImage(111);
                            assets.spriteImages[4] = pack.getImage(113);
                            assets.spriteImages[5] = pack.getImage(115);
                            // The background image is set only together with `spriteImages`, so it
                            // loads at the same time as them.
                            assets.background = pack.getImage(48);
                        }

                        if(assets.altFrames == null) {
                            assets.altFrames = new Image[6];
                            assets.altFrames[0] = pack.getImage(106);
                            assets.altFrames[1] = pack.getImage(108);
                            assets.altFrames[2] = pack.getImage(110);
                            assets.altFrames[3] = pack.getImage(112);
                            assets.altFrames[4] = pack.getImage(114);
                            assets.altFrames[5] = pack.getImage(116);
                        }

                        if(assets.badgeImages == null) {
                            assets.badgeImages = new Image[6];
                            assets.badgeImages[0] = pack.getImage(188);
                            assets.badgeImages[1] = pack.getImage(189);
                            assets.badgeImages[2] = pack.getImage(191);
                            assets.badgeImages[3] = pack.getImage(192);
                            assets.badgeImages[4] = pack.getImage(193);
                            assets.badgeImages[5] = pack.getImage(194);
                        }

                        if(assets.altIcons == null) {
                            assets.altIcons = new Image[6];
                            assets.altIcons[0] = pack.getImage(117);
                            assets.altIcons[1] = pack.getImage(118);
                            assets.altIcons[2] = pack.getImage(119);
                            assets.altIcons[3] = pack.getImage(120);
                            assets.altIcons[4] = pack.getImage(121);
                            assets.altIcons[5] = pack.getImage(85);
                        }

                        pack.release();
                        System.gc();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 4:
                // Each pack is built and loaded twice, once into `assets` and once into the static
                // `Screen` fields. The two copies are separate objects.
                assets.guiPack = new Button("gui_pic", 236, 236);
                assets.guiPack.load();
                assets.rolePack = new Button("role_pic", 215, 215);
                assets.rolePack.load();
                assets.enemyPack = new Button("enemy_pic", 258, 258);
                assets.enemyPack.load();
                Screen.rolePics = new Button("role_pic", 215, 215);
                Screen.rolePics.load();
                Screen.enemyPics = new Button("enemy_pic", 258, 258);
                Screen.enemyPics.load();
                Screen.guiPics = new Button("gui_pic", 236, 236);
                Screen.guiPics.load();
                assets.avatarSprite = new ImageBank("role", 141);
                assets.enemySprite = new ImageBank("enemy", 159);
                assets.guiSprite = new ImageBank("gui", 124);
                // The enemy cache reuses the pack and sprite bank just stored in `assets` rather
                // than loading its own.
                EnemyCache.pics = assets.enemyPack;
                EnemyCache.sprites = assets.enemySprite;
                return;
            case 5:
                // The last stage starts the engine, creates the title sound, initialises sound and
                // `assets`, and seeds the random generator with the current time.
                Bootstrap.init();
                sound = new SoundClip("01");
                SoundPlayer.init();
                assets.init();
                this.random = new Random(System.currentTimeMillis());
                break;
            default:
                break;
        }
    }

    public final void tick() {
        // In states 0 and 1 it keeps handing the title clip to the player. In state 6 it advances
        // the game one step only once `assets` reports its interval is up.
        switch(currentState) {
            case 0:
            case 1:
                SoundPlayer.playClip(sound);
                return;
            case 6:
                if(assets.isTimeUp()) {
                    assets.step();
                    // Stamping the time after the step makes the next step wait a full interval
                    // from now.
                    assets.lastUpdateTime = System.currentTimeMillis();
                }
                break;
            default:
                break;
        }
    }

    public static void stopSound() {
        SoundPlayer.releaseSound();
    }

    // Switches to the state requested by setState and runs its entry actions.
    public final void applyPendingState() {
        // Does nothing when no state is waiting, so it can be called every frame.
        if(pendingState < 0) {
            return;
        }
        // The pending value is cleared before the entry actions, so a `setState` call made during
        // them starts a new pending change.
        previousState = currentState;
        currentState = pendingState;
        pendingState = -1;
        // A change that arrives while `ready` is false is applied silently, without `frameCounter`
        // reset, HUD hooks or entry actions.
        if(!ready) {
            ready = true;
            return;
        }
        frameCounter = 0;
        this.hud.beforeStateChange();
        switch(currentState) {
            case 1:
                SoundPlayer.playClip(sound);
                break;
            case 2:
                // Entering the menu puts the cursor on the first item, clears the exit request and
                // stops the current sound.
                this.cursor = 0;
                this.exitRequested = false;
                SoundPlayer.releaseSound();
                break;
            case 3:
                // The story screen takes its page count from the story table, and state 14 below
                // does the same from the help table.
                this.optionCount = this.storyText.count;
                break;
            case 6:
                // Starting the game sets `assets` to mode 0, resets it, and drops the logo and
                // cached images.
                assets.setMode(0);
                assets.reset();
                this.animFrame = 0;
                this.cachedImage = null;
                this.logoImage = null;
                break;
            case 7:
                this.cursor = 0;
                break;
            case 14:
                this.optionCount = this.helpText.count;
                break;
            case 64:
                this.scrollY = 0;
                // The trial text is laid out on every entry, so `drawPagedText` in state 64 works
                // on this text's breaks.
                this.pageBreaks = computePageBreaks(this.trialMessage, 230, 9);
                break;
            case 65:
                // Sends the activation request
                SoundPlayer.setBusy(false);
                // The request is cleared before its fields are set, so no values carry over from
                // an earlier attempt. The dot counter restarts for the activation screen.
                this.payment.reset();
                this.payment.put("sender", "202");
                this.payment.put("cpId", "YOUR_CP_ID");
                this.payment.put("cpServiceId", "YOUR_CP_SERVICE_ID");
                this.payment.put("fid", "1000");
                this.payment.send();
                this.flashCounter = 0;
                break;
            case 66:
                SoundPlayer.setBusy(true);
                // Replaces the layout with one for the billing result message, which state 66 then
                // draws with `drawPagedText`.
                this.pageBreaks = computePageBreaks(this.payment.getMessage(), 230, 9);
                break;
            case 67:
                if(dialog == null) {
                    dialog = new ImageLoader();
                }

                dialog.setText(this.purchaseInfo);
                // The purchase text is wrapped at newline characters within 220 by 280, and then
                // style and line spacing are set on each entry.
                dialog.layout(220, 280, '\n');
                dialog.setStyle(0);
                dialog.setSpacing(5);
                break;
            case 123:
                this.showOverlay = false;
                if(this.logoImage == null) {
                    try {
                        // The image is read only once, and a failed read leaves it null so state
                        // 123 simply skips drawing it.
                        this.logoImage = Image.createImage("/logo/last.png");
                    } catch (Exception e) {
                    }
                }
                break;
            case 124:
                SoundPlayer.releaseSound();
                break;
            case 125:
                SoundPlayer.setBusy(false);
                SoundPlayer.releaseSound();
                // The flag is cleared before the platform request and set after it even if the
                // request throws, and then the application ends.
                this.urlOpened = false;

                try {
                    STA.instance.platformRequest("http://games.example");
                } catch (Exception e) {
                }

                this.urlOpened = true;
                STA.instance.notifyDestroyed();
                break;
            default:
                break;
        }

        // Runs after the entry actions of every state that reached the `switch`, including ones
        // with no case of their own.
        this.hud.afterStateChange();
    }

    public static void setState(int state) {
        // Only records the request and never switches at once. The last call before the next
        // `applyPendingState` wins.
        ready = true;
        pendingState = state;
    }

    /**
     * The left label hangs from its top left corner at x 6 and the right one from its top right
     * corner at x 234, so both labels hug the screen edges on one baseline.
     */
    public static void drawLeftSoftKey(String text, int color) {
        SoundPlayer.graphics.setColor(color);
        SoundPlayer.graphics.drawString(text, 6, 301, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawRightSoftKey(String text, int color) {
        SoundPlayer.graphics.setColor(color);
        SoundPlayer.graphics.drawString(text, 234, 301, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Each state's branch both draws and reads keys in the same pass. Any state it requests starts
     * only at the next `applyPendingState`.
     */
    public final void paint(Graphics g) {
        switch(currentState) {
            case 0:
                // Any key code other than 268435455 leaves the title screen for the menu and
                // restarts the intro animation.
                if(SoundPlayer.keyCode != 268435455) {
                    setState(2);
                    this.phase = 0;
                    this.animStep = 0;
                }

                SoundPlayer.graphics.setColor(16777215);
                SoundPlayer.graphics.fillRect(0, 0, 240, 320);
                this.hud.paintLoading();
                // The icon is drawn for counter values 0 to 3 out of 0 to 7, so it blinks four
                // frames on and four off.
                if(frameCounter < 4) {
                    SoundPlayer.graphics.drawImage(this.loadingIcon, 120, 230, Graphics.TOP | Graphics.HCENTER);
                }

                frameCounter = frameCounter + 1 & 7;
                break;
            case 2: {
                // Stays -1 unless a confirm key is pressed this frame, so the action `switch`
                // below does nothing by default.
                int choice = -1;
                if(this.selecting) {
                    // While the overlay is open, -7 only closes it and the confirm keys go to
                    // state 123. The cursor cannot move.
                    if(this.showOverlay) {
                        switch(SoundPlayer.keyCode) {
                            case -7:
                                this.showOverlay = false;
                                break;
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                setState(123);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch(SoundPlayer.keyCode) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                choice = this.cursor;
                                this.canSelect = true;
                                try {
                                    SoundPlayer.playClip(new SoundClip("04"), false);
                                } catch (Exception e) {
                                    System.out.println("SoundPlay error!!! @ create sound : 04");
                                    e.printStackTrace();
                                }
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                // A move is accepted only when no marker animation is running.
                                // `nextIndex` wraps over the five items, and the cursor itself
                                // changes later at marker step 4.
                                if(this.canSelect) {
                                    this.nextIndex = SoundPlayer.nextIndex(this.cursor, 5, true);
                                    this.selectStep++;
                                    this.canSelect = false;

                                    try {
                                        SoundPlayer.playClip(new SoundClip("03"), false);
                                    } catch (Exception e) {
                                        System.out.println("SoundPlay error!!! @ create sound : 03");
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                if(this.canSelect) {
                                    this.nextIndex = SoundPlayer.prevIndex(this.cursor, 5, true);
                                    this.selectStep++;
                                    this.canSelect = false;

                                    try {
                                        SoundPlayer.playClip(new SoundClip("03"), false);
                                    } catch (Exception e) {
                                        System.out.println("SoundPlay error!!! @ create sound : 03");
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Menu actions by item: 0 starts the game, 1 opens state 125, 2 state 13, 3 the
                // story screen on its first page, and 4 opens the overlay.
                switch(choice) {
                    case 0:
                        setState(6);
                        break;
                    case 1:
                        setState(125);
                        break;
                    case 2:
                        setState(13);
                        // Before leaving for state 13 the HUD is cleared, its frame reset to 0 and
                        // the sound stopped.
                        this.hud.clear();
                        this.hud.frame = 0;
                        SoundPlayer.releaseSound();
                        break;
                    case 3:
                        setState(3);
                        this.blinkPhase = 0;
                        this.selectedOption = 0;
                        break;
                    case 4:
                        assets.openMenu(0);
                        this.showOverlay = true;
                        break;
                    default:
                        break;
                }

                SoundPlayer.setScreenColor(16777215);
                drawSceneBase();
                assets.guiSprite.setFrame(65);
                if(this.selecting) {
                    // Wobble the selected item
                    for(int i = 0; i < 5; i++) {
                        // Only the highlighted item moves. With `flipIndex` at 2 and 3 it goes 120
                        // to 118 to 116 on x and rises 2 pixels. At 4 and 5 it snaps back, at 6
                        // and 7 it goes to 122 and 124, and at 0 and 1 it rests again.
                        if(this.cursor == i) {
                            switch(this.flipIndex / 2) {
                                case 0:
                                case 2:
                                    this.itemX[i] = 120;
                                    this.itemY[i] = this.savedY;
                                    break;
                                case 1:
                                    this.itemX[i] -= 2;
                                    this.itemY[i]--;
                                    break;
                                case 3:
                                    this.itemX[i] += 2;
                                    this.itemY[i]--;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    this.flipIndex++;
                    this.flipIndex %= 8;
                } else if(this.animStep == 0) {
                    // At the first intro frame all five items are placed off screen at x -120,
                    // stacked 44 pixels apart below the header.
                    for(int i = 0; i < 5; i++) {
                        this.itemX[i] = -120;
                        this.itemY[i] = 160 + this.baseOffset - assets.guiSprite.getOffsetY() + 22 + i * 44;
                    }
                } else {
                    // Each later intro frame gives every item the x its upper neighbour had last
                    // frame, so the items slide in one frame behind one another.
                    for(int i = 4; i > 0; i--) {
                        this.itemX[i] = this.itemX[i - 1];
                    }
                }

                // Slide-in animation of the menu items
                switch(this.phase) {
                    // Item 0 moves 24 pixels per frame: step 5 gives 0, step 10 gives 120, and
                    // step 11 gives 144. This overshoot ends the slide, and the next two phases
                    // bounce it to 96 and then to 120.
                    case 0:
                        this.itemX[0] = -120 + 120 * this.animStep / 5;
                        if(this.animStep >= 11) {
                            this.bannerShown = true;
                            this.phase++;
                        }
                        break;
                    case 1:
                        this.itemX[0] = 96;
                        this.phase++;
                        break;
                    case 2:
                        this.itemX[0] = 120;
                        // The intro ends at step 17. The highlighted item's rest position is
                        // saved, and the marker is placed 12 pixels below it.
                        if(this.animStep == 17) {
                            this.selecting = true;
                            this.flipIndex = 0;
                            this.savedX = this.itemX[this.cursor];
                            this.savedY = this.itemY[this.cursor];
                            this.selectedY = this.savedY + 12;
                            this.phase++;
                        }
                        break;
                    default:
                        break;
                }

                this.animStep++;
                // Counted after the intro code. The menu keeps it within 0..3.
                frameCounter = frameCounter + 1 & 3;
                // The banner drops in at y 20 and 40 on steps 12 and 13. From step 14 it sits at y
                // 63 while its frame counts 143 down to 140, and after step 17 it stops and
                // `animStep` returns to 0.
                if(this.bannerShown) {
                    if(this.animStep > 13) {
                        if(this.animStep - 14 > 3) {
                            assets.enemySprite.setFrame(140);
                        } else {
                            assets.enemySprite.setFrame(143 - (this.animStep - 14));
                        }

                        assets.enemySprite.draw(10, 63, 2, false);
                        if(this.animStep > 17) {
                            this.bannerShown = false;
                            this.animStep = 0;
                        }
                    } else {
                        assets.enemySprite.setFrame(142);
                        assets.enemySprite.draw(10, (this.animStep - 11) * 20, 2, false);
                    }
                }

                if(this.selecting) {
                    // A cursor move plays marker frames 141, 142, 143, 142, 142, 143, 142 and 141
                    // over steps 1 to 8. The item positions and the cursor switch at step 4, and
                    // step 8 returns to idle and allows the next key.
                    switch(this.selectStep) {
                        case 0:
                            assets.enemySprite.setFrame(140);
                            assets.enemySprite.draw(10, this.selectedY, 2, false);
                            break;
                        case 1:
                        case 8:
                            assets.enemySprite.setFrame(141);
                            assets.enemySprite.draw(10, this.selectedY, 2, false);
                            if(this.selectStep == 1) {
                                this.selectStep++;
                                break;
                            }
                            this.selectStep = 0;
                            this.canSelect = true;
                            break;
                        case 2:
                        case 7:
                            assets.enemySprite.setFrame(142);
                            assets.enemySprite.draw(10, this.selectedY, 2, false);
                            this.selectStep++;
                            break;
                        case 3:
                        case 6:
                            assets.enemySprite.setFrame(143);
                            assets.enemySprite.draw(10, this.selectedY, 2, false);
                            this.selectStep++;
                            break;
                        case 4:
                            assets.enemySprite.setFrame(142);
                            assets.enemySprite.draw(10, this.selectedY, 2, false);
                            // The old item is put back at its rest position first, because the
                            // wobble may have left it displaced.
                            this.itemX[this.cursor] = this.savedX;
                            this.itemY[this.cursor] = this.savedY;
                            this.cursor = this.nextIndex;
                            this.savedX = this.itemX[this.cursor];
                            this.savedY = this.itemY[this.cursor];
                            this.selectedY = this.savedY + 12;
                            this.selectStep++;
                            break;
                        case 5:
                            assets.enemySprite.setFrame(142);
                            assets.enemySprite.draw(10, this.selectedY, 2, false);
                            this.selectStep++;
                            break;
                        default:
                            break;
                    }
                }

                // Items are drawn from the last to the first, so item 0 ends on top. The last item
                // uses frame 67 and the others frame 66.
                for(int i = 4; i >= 0; i--) {
                    if(i == 4) {
                        assets.guiSprite.setFrame(67);
                    } else {
                        assets.guiSprite.setFrame(66);
                    }

                    assets.guiSprite.draw(this.itemX[i] - assets.guiSprite.getOffsetX(), this.itemY[i], 0, false);
                    g.drawImage(this.menuImages[i], this.itemX[i], this.itemY[i] + 19, Graphics.TOP | Graphics.HCENTER);
                }

                assets.guiSprite.setFrame(65);
                // During the intro the header rides with item 0. Once selecting, it stays fixed at
                // x 120.
                assets.guiSprite.draw((this.selecting ? 120 : this.itemX[0]) - assets.guiSprite.getOffsetX(), 160 + this.baseOffset - assets.guiSprite.getOffsetY(), 0, false);
                // `getImage` loads entry 176 into `guiPack.current`, which the next line draws, so
                // these two calls must stay in this order.
                assets.guiPack.getImage(176);
                // The image's bottom edge sits at y 315.
                SoundPlayer.graphics.drawImage(assets.guiPack.current, 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 3:
                this.paintStory(g);
                break;
            case 6:
                // The game screen runs logic, then animation, then drawing, once per frame.
                assets.updateLogic();
                assets.updateAnimation();
                assets.paint(g);
                break;
            case 9:
                SoundPlayer.setScreenColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                // The white band is drawn `maxHeight` pixels tall, and the text beneath shows the
                // current value, letting the three font heights be compared against it.
                g.fillRect(0, 0, 240, this.maxHeight);
                g.setColor(16711680);
                g.drawString("字体高度:" + smallFont.getHeight() + "|" + mediumFont.getHeight() + "|" + largeFont.getHeight(), 120, 0, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString("当前高度：" + this.maxHeight, 120, 30, Graphics.TOP | Graphics.HCENTER);
                switch(SoundPlayer.keyCode) {
                    // Digit 0 returns to the menu from each of these screens.
                    case Canvas.KEY_NUM0:
                        setState(2);
                        break;
                    case Canvas.KEY_NUM2:
                        if(this.maxHeight > 0) {
                            // Key 2 shrinks the band and key 8 grows it. Keys 4 and 6 step
                            // `fontIndex` within 0..2 and apply the font at once.
                            --this.maxHeight;
                        }
                        break;
                    case Canvas.KEY_NUM4:
                        if(this.fontIndex > 0) {
                            --this.fontIndex;
                            this.applyFont();
                        }
                        break;
                    case Canvas.KEY_NUM6:
                        if(this.fontIndex < 2) {
                            ++this.fontIndex;
                            this.applyFont();
                        }
                        break;
                    case Canvas.KEY_NUM8:
                        ++this.maxHeight;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                SoundPlayer.setScreenColor(0);
                g.setColor(16777215);
                g.drawString("总内存：" + Runtime.getRuntime().totalMemory(), 120, 0, Graphics.TOP | Graphics.HCENTER);
                // Total memory is read before the collection and used memory after it, so the
                // second line shows memory still in use after collecting.
                System.gc();
                g.drawString("已占用：" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), 120, 30, Graphics.TOP | Graphics.HCENTER);
                switch(SoundPlayer.keyCode) {
                    case Canvas.KEY_NUM0:
                        setState(2);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                SoundPlayer.setScreenColor(0);
                g.setColor(16777215);
                g.drawString("键值：" + SoundPlayer.keyValue, 120, 20, Graphics.TOP | Graphics.HCENTER);
                switch(SoundPlayer.keyCode) {
                    case Canvas.KEY_NUM0:
                        setState(2);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                SoundPlayer.setScreenColor(0);
                g.setColor(16777215);
                g.drawString("请打电话或者发短信！", 120, 0, Graphics.TOP | Graphics.HCENTER);
                g.drawString("计数器：" + this.counter, 120, 30, Graphics.TOP | Graphics.HCENTER);
                // Counts frames drawn while this screen is up, so the value shows whether drawing
                // goes on during a call or message.
                ++this.counter;
                switch(SoundPlayer.keyCode) {
                    case Canvas.KEY_NUM0:
                        setState(2);
                        break;
                    default:
                        break;
                }
                break;
            case 14: {
                // Same layout as `paintStory`, but it shows the help table. It always splits at
                // '|' and draws icons 2 and 3.
                int textHeight = 0;
                drawSceneBase();
                assets.guiSprite.setFrame(24);
                assets.guiSprite.draw(120 - assets.guiSprite.getOffsetX(), 160 - assets.guiSprite.getOffsetY(), 0, false);
                this.hud.paintBackground(g);
                this.drawArrows();
                g.drawImage(this.buttonImages[this.selectedOption + 2], this.iconX, this.iconY, Graphics.TOP | Graphics.LEFT);
                g.setColor(6559242);
                g.setFont(SoundPlayer.font);
                // Lines may be 240 - 2*50 - 10 = 130 pixels wide. The total height is summed below
                // from the lines drawn.
                String[] lines = splitText(this.helpText.getText(this.selectedOption), '|', 240 - (this.textMarginX << 1) - 10);
                // Clips the text to rows 112 to 256, matching `textAreaHeight`, so scrolled lines
                // disappear at the window edges.
                g.setClip(30, 112, 180, this.textAreaHeight);
                for(int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], this.textMarginX, this.textY + this.scrollOffset + (SoundPlayer.fontHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
                    textHeight += SoundPlayer.fontHeight + 2;
                }

                if(textHeight > this.textAreaHeight) {
                    assets.drawScrollBar(this.scrollBarX, this.scrollBarY, this.scrollThumbY);
                }

                g.setClip(0, 0, 240, 320);
                this.hud.paintSoftKeys(g);
                switch(SoundPlayer.keyCode) {
                    case -7:
                        setState(2);
                        this.resetSelection();
                        this.scrollOffset = 0;
                        this.scrollThumbY = 0;
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Paging past the last help page goes to the story screen and past the
                        // first goes to the story's second page. With two pages each, the two
                        // screens form one ring of four pages.
                        if(this.selectedOption == 1) {
                            setState(3);
                            this.selectedOption = 0;
                            this.scrollOffset = 0;
                            this.scrollThumbY = 0;
                            break;
                        }
                        this.selectedOption = SoundPlayer.nextIndex(this.selectedOption, this.optionCount, true);
                        this.scrollOffset = 0;
                        this.scrollThumbY = 0;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if(this.selectedOption == 0) {
                            setState(3);
                            this.selectedOption = 1;
                            this.scrollOffset = 0;
                            this.scrollThumbY = 0;
                            break;
                        }
                        this.selectedOption = SoundPlayer.prevIndex(this.selectedOption, this.optionCount, true);
                        this.scrollOffset = 0;
                        this.scrollThumbY = 0;
                        break;
                    default:
                        break;
                }

                // Paging reads `keyCode`, while scrolling reads `keyValue`.
                switch(SoundPlayer.keyValue) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        this.scrollOffset -= 5;
                        // Stops the bottom of the text from rising above the window's bottom. For
                        // example, with text 244 pixels high an offset of -105 is pinned back to
                        // 144 - 244 = -100, and text shorter than the window stays at 0.
                        if(textHeight + this.scrollOffset < this.textAreaHeight) {
                            if(textHeight < this.textAreaHeight) {
                                this.scrollOffset = 0;
                            } else {
                                this.scrollOffset = this.textAreaHeight - textHeight;
                            }
                        }

                        // The thumb travels 0..81 in proportion to the scroll. With text 244 px
                        // high in the 144 px area, an offset of -50 gives 50 * 81 / 100 = 40.
                        // Text no higher than the area has no scroll bar, and the thumb stays at 0.
                        this.scrollThumbY = textHeight > this.textAreaHeight ? Math.abs(this.scrollOffset) * 81 / (textHeight - this.textAreaHeight) : 0;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Scrolling up stops at offset 0, which is the first line at the top of
                        // the window.
                        this.scrollOffset += 5;
                        if(this.scrollOffset > 0) {
                            this.scrollOffset = 0;
                        }

                        this.scrollThumbY = textHeight > this.textAreaHeight ? Math.abs(this.scrollOffset) * 81 / (textHeight - this.textAreaHeight) : 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 64: {
                // Lines are 18 pixels apart. For example, 7 lines give a height of 144, which
                // fits, and start at 160 - 3*18 = 106. More than 16 lines overflow 320 and switch
                // to the scrolling view.
                byte lineCount = this.pageBreaks[0];
                int height = (lineCount + 1) * 18;
                boolean overflows = height > 320;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                if(!overflows) {
                    this.drawPagedText(g, this.trialMessage, 120, 160 - lineCount / 2 * 18, 17);
                } else {
                    // The scrolling view clips to rows 18 to 288. The triangles at the top and
                    // bottom appear only when more text lies above or below.
                    g.setClip(0, 18, 240, 270);
                    this.drawPagedText(g, this.trialMessage, 120, 18 + this.scrollY, 17);
                    g.setClip(0, 0, 240, 320);
                    if(this.scrollY < 0) {
                        g.fillTriangle(120, 2, 114, 6, 126, 6);
                    }

                    if(this.scrollY > 270 - lineCount * 18) {
                        g.fillTriangle(120, 318, 114, 314, 126, 314);
                    }
                }

                drawLeftSoftKey("确定", 16777215);
                drawRightSoftKey("返回", 16777215);
                switch(SoundPlayer.keyCode) {
                    case -7:
                        setState(2);
                        break;
                    case -6:
                        // -6 resets the dialog page and goes on to the purchase confirmation.
                        ImageLoader.page = 0;
                        setState(67);
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Scrolling moves one line at a time. For example, with 20 lines the
                        // offset stays between 270 - 360 = -90 and 0.
                        this.scrollY -= 18;
                        if(this.scrollY < 270 - lineCount * 18) {
                            this.scrollY = 270 - lineCount * 18;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        this.scrollY += 18;
                        if(this.scrollY > 0) {
                            this.scrollY = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 65:
                // The animated wait screen shown after the request is sent. `finishActivation`
                // moves on to state 66.
                this.paintActivating(g);
                break;
            case 66:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                this.drawPagedText(g, this.payment.getMessage(), 120, 140, 17);
                // The soft-key labels follow the result: "继续" (continue) after success and "重试"
                // (retry) after failure.
                if(Billing.success) {
                    drawLeftSoftKey("继续", 16777215);
                    drawRightSoftKey("返回", 16777215);
                } else {
                    drawLeftSoftKey("重试", 16777215);
                    drawRightSoftKey("返回", 16777215);
                }

                switch(SoundPlayer.keyCode) {
                    case -7:
                        // After success, -7 unlocks the game and applies any pending state at
                        // once. After failure it returns to the menu.
                        if(Billing.success) {
                            assets.unlock();
                            this.applyPendingState();
                        } else {
                            setState(2);
                        }
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Confirm after failure goes back to the trial screen to try again, and
                        // after success returns to the menu.
                        if(!Billing.success) {
                            ImageLoader.page = 0;
                            setState(64);
                        } else {
                            setState(2);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 67:
                g.setColor(15265527);
                g.fillRect(0, 0, 240, 320);
                dialog.draw(5, 20, null);
                drawLeftSoftKey("确认", 0);
                drawRightSoftKey("返回", 0);
                // Checked on every frame of this state. Success records and saves the paid flag
                // and leaves, and failure requests this state again, so its entry actions lay out
                // the dialog anew on each applied frame.
                if(Billing.success) {
                    paidFlag = 1;
                    SoundPlayer.setPaid((byte)1, 945);
                    SoundPlayer.flush();
                    SoundPlayer.setBusy(true);
                    // After success the game continues in mode 2 unless `purchaseStatus` is 2, in
                    // which case it returns to the menu.
                    if(purchaseStatus == 2) {
                        setState(2);
                    } else {
                        setState(6);
                        assets.setMode(2);
                    }
                } else {
                    paidFlag = 0;
                    setState(67);
                }

                // Key handling runs after the checks above, so its `setState` call overrides
                // theirs. -7 unlocks on success and applies the change at once, and -6 sends the
                // request.
                switch(SoundPlayer.keyCode) {
                    case -7:
                        setState(64);
                        if(Billing.success) {
                            assets.unlock();
                        }
                        this.applyPendingState();
                        break;
                    case -6:
                        setState(65);
                        break;
                    default:
                        break;
                }
                break;
            case 123: {
                // The logo is drawn only if it was read on entry. The two text lines and the link
                // line are drawn over it.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if(this.logoImage != null) {
                    g.drawImage(this.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(16777215);
                String title = "更多精彩游戏";
                String subtitle = "尽在游戏频道";
                g.drawString("wap.games.example", 120, 161, Graphics.TOP | Graphics.HCENTER);
                // Split a line in two when it does not fit the screen width
                if(subtitle.length() > charsPerLine) {
                    // A string longer than `charsPerLine` is split after its fourth character: the
                    // first part ends at the given y and the rest starts just below. Both
                    // six-character strings split only when a glyph is wider than 40 pixels, for
                    // example 48 pixels gives 5 per line.
                    g.drawString(subtitle.substring(0, 4), 120, 140, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString(subtitle.substring(4, subtitle.length()), 120, 144, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(subtitle, 120, 133, Graphics.TOP | Graphics.HCENTER);
                }

                if(title.length() > charsPerLine) {
                    g.drawString(title.substring(0, 4), 120, 122, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString(title.substring(4, title.length()), 120, 126, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(title, 120, 115, Graphics.TOP | Graphics.HCENTER);
                }

                drawLeftSoftKey("确认", 16777215);
                drawRightSoftKey("退出", 16777215);
                switch(SoundPlayer.keyCode) {
                    // -7 quits through `SoundPlayer`. Confirm keys mark the exit and go to state
                    // 125, which opens the link and then ends the application.
                    case -7:
                        SoundPlayer.quit();
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        this.exitRequested = true;
                        setState(125);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }

        // Runs after every state branch, and the overlay is drawn last so it covers the screen in
        // any state.
        this.hud.update();
        if(this.showOverlay) {
            assets.paintOverlay(g, "", true, true);
        }

    }

    private void applyFont() {
        // Sets the font on the shared `SoundPlayer` graphics, not on the `Graphics` passed to
        // `paint`. Any index outside 0..2 does nothing.
        switch(this.fontIndex) {
            case 0:
                SoundPlayer.graphics.setFont(smallFont);
                return;
            case 1:
                SoundPlayer.graphics.setFont(mediumFont);
                return;
            case 2:
                SoundPlayer.graphics.setFont(largeFont);
                break;
            default:
                break;
        }
    }

    public final void paintStory(Graphics g) {
        // Shares its window, clip, scroll limits and thumb formula with the help branch of
        // `paint`. Both use `scrollOffset` and `scrollThumbY`, which every page or screen change
        // resets to 0.
        int textHeight = 0;
        drawSceneBase();
        assets.guiSprite.setFrame(24);
        assets.guiSprite.draw(120 - assets.guiSprite.getOffsetX(), 160 - assets.guiSprite.getOffsetY(), 0, false);
        this.hud.paintBackground(g);
        if(!this.paused) {
            this.drawArrows();
        }

        g.drawImage(this.buttonImages[this.selectedOption], this.iconX, this.iconY, Graphics.TOP | Graphics.LEFT);
        g.setColor(6559242);
        g.setFont(SoundPlayer.font);
        String[] lines;
        // Page 1 breaks only at '|'. Other pages use a space as the separator, so each space there
        // starts a new line as well.
        if(this.selectedOption == 1) {
            lines = splitText(this.storyText.getText(this.selectedOption), '|', 240 - (this.textMarginX << 1) - 10);
        } else {
            lines = splitText(this.storyText.getText(this.selectedOption), ' ', 240 - (this.textMarginX << 1) - 10);
        }

        g.setClip(30, 112, 180, this.textAreaHeight);

        for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], this.textMarginX, this.textY + this.scrollOffset + (SoundPlayer.fontHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
            textHeight += SoundPlayer.fontHeight + 2;
        }

        if(textHeight > this.textAreaHeight) {
            assets.drawScrollBar(this.scrollBarX, this.scrollBarY, this.scrollThumbY);
        }

        g.setClip(0, 0, 240, 320);
        this.hud.paintSoftKeys(g);
        switch(SoundPlayer.keyCode) {
            // -7 first leaves the paused view. Otherwise it returns to the menu and calls
            // `resetSelection`, so the menu intro plays again.
            case -7:
                if(this.paused) {
                    this.paused = false;
                    this.scrollOffset = 0;
                    this.scrollThumbY = 0;
                    break;
                }

                setState(2);
                this.resetSelection();
                this.scrollOffset = 0;
                this.scrollThumbY = 0;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if(!this.paused) {
                    // Paging past the last story page goes to the help screen's first page and
                    // before the first goes to its second, mirroring the help screen's own wrap.
                    if(this.selectedOption == 1) {
                        setState(14);
                        this.selectedOption = 0;
                        this.scrollOffset = 0;
                        this.scrollThumbY = 0;
                        break;
                    }
                    this.selectedOption = SoundPlayer.nextIndex(this.selectedOption, this.optionCount, true);
                    this.scrollOffset = 0;
                    this.scrollThumbY = 0;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if(!this.paused) {
                    if(this.selectedOption == 0) {
                        setState(14);
                        this.selectedOption = 1;
                        this.scrollOffset = 0;
                        this.scrollThumbY = 0;
                        break;
                    }
                    this.selectedOption = SoundPlayer.prevIndex(this.selectedOption, this.optionCount, true);
                    this.scrollOffset = 0;
                    this.scrollThumbY = 0;
                }
                break;
            default:
                break;
        }

        // Uses the same clamping as the help screen. Scrolling up returns straight away, which
        // ends the method just as `break` would.
        switch(SoundPlayer.keyValue) {
            case -2:
            case Canvas.KEY_NUM8:
                this.scrollOffset -= 5;
                if(textHeight + this.scrollOffset < this.textAreaHeight) {
                    if(textHeight < this.textAreaHeight) {
                        this.scrollOffset = 0;
                    } else {
                        this.scrollOffset = this.textAreaHeight - textHeight;
                    }
                }

                this.scrollThumbY = textHeight > this.textAreaHeight ? Math.abs(this.scrollOffset) * 81 / (textHeight - this.textAreaHeight) : 0;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                this.scrollOffset += 5;
                if(this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }

                this.scrollThumbY = textHeight > this.textAreaHeight ? Math.abs(this.scrollOffset) * 81 / (textHeight - this.textAreaHeight) : 0;
                return;
            default:
                break;
        }
    }

    public final void setSelectedOption(int option) {
        this.selectedOption = option;
    }

    public final void resetSelection() {
        // Clearing these restarts the menu intro: the next menu frame puts every item back off
        // screen and slides them in again.
        this.phase = 0;
        this.animStep = 0;
        this.selecting = false;
    }

    // Draws the two blinking side arrows
    public final void drawArrows() {
        // On blink phase 3 each arrow sits 2 pixels further out: the left at x 46 instead of 48
        // with the default `leftX` of 50.
        if(this.blinkPhase == 3) {
            assets.guiSprite.setFrame(0);
            assets.guiSprite.draw(this.leftX - 4, this.topY, 0, false);
            assets.guiSprite.setFrame(2);
            assets.guiSprite.draw(240 - this.leftX + 2 - assets.guiSprite.getWidth(), this.topY, 0, false);
        } else {
            assets.guiSprite.setFrame(0);
            assets.guiSprite.draw(this.leftX - 2, this.topY, 0, false);
            assets.guiSprite.setFrame(2);
            assets.guiSprite.draw(240 - this.leftX - assets.guiSprite.getWidth(), this.topY, 0, false);
        }

        ++this.blinkPhase;
        this.blinkPhase %= 4;
    }

    // direction 0 fades in, 1 fades out
    public final void paintFade(Graphics g, int direction) {
        // Level 0 is plain black. Levels 1 to 4 show GUI images 36 to 39 centred with black bars
        // above and below, and level 5 shows image 40 at the top with a rotated mirror copy at the
        // bottom.
        g.setColor(0);
        switch(this.fadeLevel) {
            case 0:
                g.fillRect(0, 0, 240, 320);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                assets.guiPack.getImage(36 + this.fadeLevel - 1);
                // Each bar is half the space left by the image plus one pixel, so it overlaps the
                // image edge. For example, a 200-pixel image gives bars 61 pixels high starting at
                // y 0 and y 260.
                g.fillRect(0, 0, 240, (320 - assets.guiPack.current.getHeight() >> 1) + 1);
                g.fillRect(0, 320 + assets.guiPack.current.getHeight() >> 1, 240, (320 - assets.guiPack.current.getHeight() >> 1) + 1);
                g.drawImage(assets.guiPack.current, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 5:
                assets.guiPack.getImage(40);
                g.drawImage(assets.guiPack.current, 0, 0, Graphics.TOP | Graphics.LEFT);
                SoundPlayer.drawImage(assets.guiPack.current, 0, 320, Graphics.BOTTOM | Graphics.LEFT, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180);
                break;
            default:
                break;
        }

        // Direction 0 counts down from 5: after drawing level 0 it ends the transition and sets
        // `fadeDone`. Direction 1 counts up from 0 and ends after drawing level 5 without setting
        // `fadeDone`, and `startTransition` must reset the level before the next fade.
        switch(direction) {
            case 0:
                --this.fadeLevel;
                if(this.fadeLevel < 0) {
                    this.transitionState = -1;
                    this.fadeDone = true;
                    return;
                }
                break;
            case 1:
                ++this.fadeLevel;
                if(this.fadeLevel > 5) {
                    this.transitionState = -1;
                }
                break;
            default:
                break;
        }
    }

    public final void clearFadeDone() {
        this.fadeDone = false;
    }

    public static void drawSceneBase() {
        // Draws GUI frame 3 centred on the 240 by 320 screen after taking the sprite's own offset
        // into account.
        assets.guiSprite.setFrame(3);
        assets.guiSprite.draw(120 - assets.guiSprite.getOffsetX(), 160 - assets.guiSprite.getOffsetY(), 0, false);
    }

    public static void drawMenuFrame() {
        // Frame 4 is the centred menu frame. Bottom image 176 has to be fetched into
        // `guiPack.current` before it is drawn.
        assets.guiSprite.setFrame(4);
        assets.guiSprite.draw(120 - assets.guiSprite.getOffsetX(), 160 - assets.guiSprite.getOffsetY(), 0, false);
        assets.guiPack.getImage(176);
        SoundPlayer.graphics.drawImage(assets.guiPack.current, 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // Breaks text at the separator, at newlines and where a line gets wider than maxWidth
    public static String[] splitText(String text, char separator, int maxWidth) {
        // Width is added before the character is tested. A separator or newline closes the line
        // without itself and resets the width, and a wider character starts the next line with its
        // own width.
        int index = 0;
        int start = 0;
        int width = 0;
        int length = text.length();
        if(lineBuffer == null) {
            lineBuffer = new Vector();
        }

        lineBuffer.removeAllElements();
        while(true) {
            // The remaining text always becomes the last line. So "ab|cd" gives "ab" and "cd",
            // empty text gives one empty line, and a trailing separator gives an empty last line.
            if(index >= length) {
                lineBuffer.addElement(text.substring(start, index));
                int size = lineBuffer.size();
                String[] lines = new String[size];
                for(int i = 0; i < size; i++) {
                    lines[i] = (String)lineBuffer.elementAt(i);
                }

                lineBuffer.removeAllElements();
                // The list is dropped after each call and a collection is asked for, so the next
                // call allocates a fresh one.
                lineBuffer = null;
                System.gc();
                return lines;
            }

            char ch = text.charAt(index);
            width += SoundPlayer.font.charWidth(ch);
            if(ch != separator && ch != '\n') {
                // When the line at `start` is still empty, as with a first character wider than
                // `maxWidth`, an empty line is added before that character.
                if(width > maxWidth) {
                    lineBuffer.addElement(text.substring(start, index));
                    width = SoundPlayer.font.charWidth(ch);
                    start = index++;
                    continue;
                }
                index++;
                continue;
            }

            lineBuffer.addElement(text.substring(start, index));
            width = 0;
            index++;
            start = index;
        }
    }

    public final void startTransition(int state) {
        // State 0 starts a fade from level 5 toward 0 and state 1 from level 0 toward 5. Other
        // values only set `transitionState`.
        this.transitionState = state;
        switch(state) {
            case 0:
                this.fadeLevel = 5;
                return;
            case 1:
                this.fadeLevel = 0;
                break;
            default:
                break;
        }
    }

    public static void onEvent(int event) {
        // Event 2 pauses the game screen. Event 1 and all others are ignored.
        switch(event) {
            case 1:
                return;
            case 2:
                assets.pause();
                break;
            default:
                break;
        }
    }

    // pageBreaks[0] holds the line count, the following entries the length of each line
    private void drawPagedText(Graphics g, String text, int x, int y, int anchor) {
        // Line bounds come from `pageBreaks`, not from the text passed in, so the layout must have
        // been built from the same text. With breaks {3,10,12,5} the lines are [0,10), [10,22) and
        // [22, end), each 18 pixels lower.
        g.setFont(SoundPlayer.font);
        g.setColor(16777215);
        int start = 0;
        for(int line = 0; line < this.pageBreaks[0]; line++) {
            if(line == 0) {
                start = 0;
            } else {
                start += this.pageBreaks[line];
            }

            int end;
            if(line + 1 >= this.pageBreaks[0]) {
                end = text.length();
            } else {
                end = start + this.pageBreaks[line + 1];
            }

            // Ends are capped at the text length, and an empty range draws nothing, so a layout
            // built for longer text cannot read past the end.
            if(end >= text.length()) {
                end = text.length();
            }

            if(start < end) {
                g.drawString(text.substring(start, end), 120, y + 18 * line, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private static byte[] computePageBreaks(String text, int maxWidth, int minChars) {
        // Greedy layout. Each line starts at 9 characters and grows while one more character still
        // fits within 230 pixels, and the rest becomes the last line once it is 9 characters or
        // fewer.
        int length = text.length();
        int lineLength = 9;
        int start = 0;
        int lines = 0;
        // Every line but the last holds at least 9 characters, so length/9 + 1 lines plus the
        // count slot always fit. Counts and lengths are stored as bytes.
        byte[] breaks = new byte[length / 9 + 2];
        while(true) {
            if(length <= start + lineLength) {
                lines++;
                breaks[lines] = (byte)(length - start);
                breaks[0] = (byte)lines;
                return breaks;
            }

            // For example, 40 characters each 20 pixels wide: 11 characters take 220 pixels and a
            // twelfth would make 240, so lines of 11, 11 and 11 are cut. The last 7 characters end
            // it with element 0 equal to 4.
            if(SoundPlayer.font.substringWidth(text, start, lineLength + 1) > 230) {
                lines++;
                breaks[lines] = (byte)lineLength;
                start += lineLength;
                lineLength = 9;
                continue;
            }

            lineLength++;
        }
    }

    public final void finishActivation() {
        // Only a successful payment stores and saves the paid flag. Either way the result screen,
        // state 66, follows.
        if(Billing.success) {
            paidFlag = 1;
            SoundPlayer.setPaid((byte)1, 945);
            SoundPlayer.flush();
        }

        setState(66);
    }

    private void paintActivating(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        String label = "激活中";
        // The label sits one font height above the screen centre, and the dots go 5 pixels below
        // it.
        int height = SoundPlayer.font.getHeight();
        int y = 160 - height;
        g.drawString(label, 120, y, Graphics.TOP | Graphics.HCENTER);
        this.flashCounter++;
        this.flashCounter %= 30;

        // The counter wraps every 30 frames and shows one dot per 5 frames: 0 to 5 dots, 8 pixels
        // apart from x 103.
        for(int i = 0; i < this.flashCounter / 5; ++i) {
            g.fillRect(103 + (i << 3), y + height + 5, 2, 2);
        }

    }

}
