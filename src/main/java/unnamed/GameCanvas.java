/*
 * Runs the game on one full-screen canvas: run(), on its own thread, latches keys, updates
 * whatever the int state selects, repaints, waits for the paint and sleeps to hold 50 ms frames,
 * or 200 ms in slow motion. The same state picks what paint draws, for example 2 menu, 3 fight, 8
 * loading and 21 paid dialog, while an active transition overlay suspends every state update. Key
 * events collect in static bitmasks under the object lock and are copied once per frame. Loading
 * runs on worker threads that call resetGame while the loop waits in state 8. Record stores keep
 * bought upgrades, the reached chapter and the volume.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import game.Hud;
import game.action.ActionBank;
import game.util.GameUtil;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Set in startGame before the loop thread starts; resetGame reaches the script through it.
	 */
	public static GameCanvas instance;
	public SanMidlet midlet;
	/**
	 * Counts update passes; run increments it once per pass that is not skipped, just before the
	 * keys are latched.
	 */
	public static long frameCount;
	public static boolean debugMode = false;
	/**
	 * Shared by every sprite kind that takes part in the fight; sortActors reorders it each fight
	 * frame so paint draws sprites with larger y last, on top of the others.
	 */
	public static Vector actors = new Vector();
	/**
	 * paint draws backEffects before the actors and effects after them; foreEffects are cast to
	 * Pickup and drawn even when register 11 hides the world layers.
	 */
	public Vector backEffects = new Vector();
	public Vector effects = new Vector();
	public Vector foreEffects = new Vector();
	public boolean quitRequested = false;
	/**
	 * paint clears this while it draws and sets it again at the end; run does no update work while
	 * it is false, so an update does not overlap a paint.
	 */
	public boolean paintIdle = true;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight = GameCanvas.font.getHeight();
	// keys currently down
	private static int heldKeys = 0;
	// keys pressed since the last latch
	private static int pressedKeys = 0;
	// keys released since the last latch
	private static int releasedKeys = 0;
	// snapshot of the held keys for the current frame
	private static int latchedHeld = 0;
	// snapshot of the newly pressed keys for the current frame
	private static int latchedPressed = 0;
	/**
	 * Read by keyToMask and drawSoftKeys: 1 selects one mapping of raw key codes and puts the
	 * confirm label on the right, any other value selects the other mapping; startGame overwrites
	 * this default.
	 */
	public static int keyLayout = 2;
	/**
	 * Index 0 to 3 into volumeLabels; createMusic maps it to player levels 0, 30, 70 and 100, and
	 * 0 keeps startMusic from starting the player.
	 */
	public int volume = 3;
	public static int titleY = 20;
	private ActionBank logoAnim;
	private ActionBank fontAnim;
	private ActionBank comboAnim;
	private Image coverImage;
	private Image[] menuImages;
	private Image[] personImages;
	public static HeroRider hero;
	protected static MapRenderer map;
	protected static PathFinder pathFinder;
	ScriptRunner script;
	private int coverTimer;
	/**
	 * Zero-based chapter; resetGame loads map chapter + 1, so the default 98 loads map 99, and
	 * createMusic picks the tune by its parity.
	 */
	public int chapter = 98;
	private Player music;
	private VolumeControl volumeControl;
	private RecordStore recordStore;
	private String caption;
	private int captionTimer;
	private Vector captionQueue = new Vector();
	private boolean captionIdle = true;
	public boolean hitFlashing = false;
	public boolean slowMotion = false;
	public int flashTimer;
	public int blinkTimer;
	public int lockFlashTimer;
	public int respawnCount = 0;
	public Companion companion;
	private int dialogTimer;
	public Hud hud;
	/**
	 * Credit byte stored in the "sms" record after the upgrade and skill bytes; promptUnlock does
	 * nothing while it is above zero.
	 */
	private byte smsCredits;
	private int selectedIndex = 0;
	private int dialogType = 0;
	private String[] dialogLines;
	/**
	 * One byte per option of dialog type 3, indexed by selectedIndex 0 to 4; a value above zero
	 * makes that option show a popup instead of sending.
	 */
	public byte[] skillLevels = new byte[5];
	private byte[] upgradeLevels = new byte[7];
	/**
	 * Five texts, one per option row of dialog type 5; showDialog appends the price and message
	 * count for code 101 plus the option index.
	 */
	private final String[] pointMessages = { "\u654c\u4eba\u592a\u5389\u5bb3\u4e86\uff0c\u4f46\u6211\u4eec\u4e0d\u80fd\u670d\u8f93\uff01\u53d1\u6325\u4f60\u7684\u6f5c\u80fd\uff0c\u8ba9\u5168\u8eab\u7684\u8840\u6db2\u6cb8\u817e\u8d77\u6765\u5427\uff0c\u8ba9\u4f60\u7684\u8eab\u4f53\u53d8\u5f97\u52a0\u500d\u5f3a\u58ee\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d39",
			"\u8d85\u7ea7\u5fc5\u6740\u80fd\u8ba9\u4f60\u83b7\u5f97\u65e0\u7a77\u7684\u529b\u91cf\uff0c\u5728\u4e89\u6597\u4e2d\u5c79\u7acb\u4e0d\u5012\uff0c\u786e\u8ba4\u540e\u5c06\u6c38\u4e45\u5f00\u542f\u8d85\u7ea7\u5fc5\u6740\uff0c\u4f60\u5c06\u53d8\u6210\u5f3a\u5927\u7684\u6218\u573a\u4e4b\u738b\uff01\uff0c \u9700\u652f\u4ed8\u4fe1\u606f\u8d39",
			"\u4e00\u5200\u81f4\u547d\u7684\u611f\u89c9\u5982\u4f55\uff0c\u5f53\u7136\u662f\u975e\u5e38\u723d\uff01\u4e0d\u8981\u518d\u88ab\u654c\u4eba\u7684\u5c0f\u5175\u7ea0\u7f20\u4e0d\u4f11\u4e86\uff0c\u8ba9\u4ed6\u4eec\u53bb\u5730\u72f1\u5427\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d39",
			"\u60f3\u6210\u4e3a\u91d1\u521a\u4e0d\u574f\u4e4b\u8eab\u5417\uff0c\u52a0\u500d\u63d0\u9ad8\u4f60\u7684\u9632\u5fa1\u5427\uff01\u5728\u6218\u573a\u4e0a\u6c90\u6d74\u654c\u4eba\u7684\u9c9c\u8840\u662f\u591a\u4e48\u7684\u7545\u5feb\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d39",
			"\u6bcf\u4e2a\u88ab\u4f60\u6740\u6b7b\u7684\u4eba\u7684\u7075\u9b42\uff0c\u90fd\u4f1a\u88ab\u4f60\u5f3a\u5927\u7684\u9b45\u529b\u6240\u5438\u5f15\uff0c\u4f46\u662f\u4f60\u76ee\u524d\u7684\u5438\u5f15\u529b\u663e\u7136\u4e0d\u591f\u3002\u5982\u679c\u63d0\u9ad8\u7075\u529b\u503c\uff0c\u53ef\u4ee5\u4f7f\u4f60\u7684\u5fc5\u6740\u6280\u80fd\u6062\u590d\u901f\u5ea6\u52a0\u5feb2\u500d\u3002\u52aa\u529b\u5427\uff01\u6ca1\u4eba\u80fd\u518d\u963b\u6b62\u4f60\u524d\u8fdb\u4e86\uff01\u8d44\u8d39" };
	private int popupType;
	private int popupTimer;
	private String popupText;
	private int popupWidth;
	private int popupHeight;
	private boolean popupShown = false;
	public ActionBank fireAnim;
	public ActionBank arrowAnim;
	public ActionBank thornAnim;
	public ActionBank decAnim;
	public ActionBank huaAnim;
	public ActionBank lvAnim;
	public ActionBank jiAnim;
	public ActionBank dunAnim;
	public ActionBank yanAnim;
	public ActionBank xuAnim;
	public ActionBank dianAnim;
	public ActionBank bloodAnim;
	public ActionBank soulAnim;
	public ActionBank heroHorseAnim;
	public ActionBank horseAnim;
	public ActionBank carAnim;
	public ActionBank monsterAnim0;
	public ActionBank monsterAnim13;
	public ActionBank monsterAnim1;
	public ActionBank monsterAnim2;
	public ActionBank monsterAnim3;
	public ActionBank monsterAnim4;
	public ActionBank monsterAnim5;
	public ActionBank monsterAnim6;
	public ActionBank monsterAnim7;
	public ActionBank monsterAnim8;
	public ActionBank monsterAnim9;
	public ActionBank monsterAnim10;
	public ActionBank monsterAnim11;
	public ActionBank monsterAnim12;
	public ActionBank monsterAnim15;
	public ActionBank boxAnim;
	public ActionBank bookAnim;
	public ActionBank swordAnim;
	public ActionBank armorAnim;
	public ActionBank chickenAnim;
	public ActionBank meatAnim;
	public ActionBank drinkAnim;
	private boolean ringActive = false;
	private int ringTimer = 0;
	/**
	 * Current screen; setState also clears all key state, while a few paths assign it directly and
	 * keep the keys.
	 */
	public int state = 0;
	/**
	 * Progress 0 to 10 written by resetGame on the loader thread; drawLoadingBar draws it as
	 * loadStep * 10 pixels, so step 10 fills 100 pixels.
	 */
	public int loadStep = 0;
	/**
	 * finishLoad acts only once this is true, then clears it and starts the fight.
	 */
	public boolean loadDone = false;
	Image loadImage;
	public String errorText;
	boolean hasSave;
	int menuIndex;
	String[] menuItems;
	int textOffset = 0;
	String[] dialogText;
	boolean dialogVisible;
	Image dialogPortrait;
	int portraitY;
	boolean keepDialogOpen = false;
	/**
	 * Names searched by headFor; the position of the match, not the name, selects the portrait
	 * file, so reordering entries changes which head is loaded.
	 */
	private final String[] heroNames = { "\u5173\u7fbd", "\u534e\u96c4", "\u5415\u5e03", "\u5f20\u98de", "\u5218\u5907",
			"\u7eaa\u7075", "\u590f\u4faf\u6566", "\u989c\u826f", "\u5178\u97e6", "\u66f9\u64cd", "\u8bb8\u891a",
			"\u58eb\u5175", "\u9ec4\u6b65\u5175", "\u9ed1\u6b65\u5175", "\u5f13\u7bad\u5175", "\u72d9\u51fb\u624b",
			"\u6b65\u5175\u9996\u9886", "\u6b65\u5175\u5c06\u519b", "\u8f7b\u9a91\u5175", "\u91cd\u9a91\u5175",
			"\u5c06\u519b", "\u6b65\u5c06" };
	/**
	 * True from when the menu starts a loader thread until resetGame finishes; updateMenu starts
	 * no second loader while it is set.
	 */
	private boolean loaderRunning = false;
	private final String[] volumeLabels = { "\u65e0", "\u5f31", "\u4e2d", "\u5f3a" };
	public static int actorIndex = 0;
	private Image stateImage;
	private Image lineImage;
	private Image hpBarImage;
	private Image numberImage;
	/**
	 * Vertical jitter for the rage number, indexed by hitFlash; addRage sets hitFlash to 5 and
	 * updateHitFlash counts it down, so the number shifts by 5, 5, 1, -3, -1 and then 0 pixels.
	 */
	private final int[] hudOffsets = { 0, -1, -3, 1, 5, 5 };
	public int hitFlash;
	/**
	 * Counter shown on the HUD, capped at 99 by addRage and reset to 0 a few frames after no
	 * on-screen monster is fighting.
	 */
	public int rage;
	/**
	 * Frames the target display survives after fighting stops; setTarget resets it to 4.
	 */
	public int targetTimer;
	public Image heroHead;
	/**
	 * -1 means no target; drawHud shows the portrait and bar only for a value of 0 or more.
	 */
	public int targetType;
	public int targetHp;
	public int targetLevel;
	public int targetNextLevel;
	private Image targetPortrait;
	/**
	 * Ascending HP thresholds for the banded target bar; levelOf returns the index of the highest
	 * one below a value.
	 */
	private final int[] levelThresholds = { 3000, 5000, 7000, 9000, 11000, 13000 };
	/**
	 * One bar color per threshold band, indexed the same way as levelThresholds by drawHpBar.
	 */
	private final int[] levelColors = { 15084066, 16029758, 16774248, 49139, 42576, 14682995 };
	public int returnState;
	public String listTitle;
	boolean mapLocked = false;
	private int spawnCenterX;
	private int spawnCenterY;
	/**
	 * -1 means unset; findTargetUnit fills both from the first qualifying monster and resetGame
	 * sets them back to -1.
	 */
	public int anchorX = -1;
	public int anchorY = -1;
	private boolean fadeDone = false;
	private boolean fadeClosing;
	/**
	 * Height in pixels of the black bars at the top and bottom, moved in steps of 13 between 0 and
	 * 160; fadeClosing true shrinks them to reveal the fight, false grows them before switching to
	 * nextState.
	 */
	private int fadeAlpha;
	protected int nextState;
	String[] listItems;
	int listPage = 0;
	int listPageMax;
	/**
	 * Scratch array alive only inside sortActors and quickSort; set to null when the sort ends.
	 */
	Sprite[] sortedSprites;
	public Vector visibleActors = new Vector();
	public Vector hiddenActors = new Vector();
	public boolean skippable;
	public int scrollY;
	public int scrollEnd;
	Image scrollBackground;
	long imageStartTime;
	Image overlayImage;
	/**
	 * Layout {map id, camera x in pixels, camera y in pixels, hero tile x, hero tile y,
	 * direction}; setMapParams fills it, shifting camera tiles left by 4 so tile 6 becomes 96.
	 * resetGame and restartStage read entries 1 to 5.
	 */
	protected int[] startParams = { 1, 96, 128, 10, 16, 0 };
	private Image cornerImage;
	ActionBank overlayAnim;
	/**
	 * 0 makes drawTransition clear the screen to black first; other values draw the overlay over
	 * the last picture.
	 */
	int overlayBackground = 1;
	int overlayKind;
	int overlayArg;
	/**
	 * While true run calls only updateOverlay instead of the state update, and paint draws the
	 * transition on top of everything.
	 */
	boolean overlayActive = false;

	/**
	 * Loads the HUD images, the combo animation and the default head, then reads the paid
	 * settings; the loop thread is started only by startGame.
	 */
	public GameCanvas(SanMidlet midletRef) {
		midlet = midletRef;
		this.setFullScreenMode(true);
		cornerImage = GameUtil.loadImage("/other/angle");
		stateImage = GameUtil.loadImage("/other/state.png");
		lineImage = GameUtil.loadImage("/other/line.png");
		numberImage = GameUtil.loadImage("/other/num.png");
		hpBarImage = GameUtil.loadImage("/other/hpline.png");
		this.comboAnim = new ActionBank("/eff/combo.bin");
		this.heroHead = this.headFor("\u5173\u7fbd");
		this.hud = new Hud(midlet, "/game.png");
		this.loadSettings();
	}

	/**
	 * Order matters: instance is set first, the state and its logo or cover assets are ready
	 * before the loop thread starts, and the script and path finder are built afterwards, which
	 * works because states 0 and 1 use neither.
	 */
	protected final void startGame(final int state, final int keyLayout) {
		instance = this;
		this.readSoundSetting();
		GameCanvas.keyLayout = keyLayout;
		this.state = state;
		if (state == 1) {
			this.loadCover();
		} else {
			this.loadLogo();
		}
		new Thread(this).start();
		Monster2.loadMonsterData();
		this.script = new ScriptRunner(this);
		GameCanvas.pathFinder = new PathFinder();
		GameCanvas.pathFinder.start();
	}

	/**
	 * Record 1 of store "sms" holds 13 bytes: 7 upgrade levels, 5 skill levels and the credit
	 * byte, read back in that order. Without the store all three are zeroed and written, which
	 * creates it. An error only prints a stack trace and keeps whatever was read before it.
	 */
	public final synchronized void loadSettings() {
		if (!hasRecordStore("sms")) {
			for (int i = 0; i < this.upgradeLevels.length; ++i) {
				this.upgradeLevels[i] = 0;
			}
			for (int i = 0; i < this.skillLevels.length; ++i) {
				this.skillLevels[i] = 0;
			}
			this.smsCredits = 0;
			this.saveSettings();
		} else {
			try {
				this.recordStore = RecordStore.openRecordStore(
						"sms", false);
				final byte[] record = this.recordStore.getRecord(1);
				final DataInputStream dataInputStream;
				(dataInputStream = new DataInputStream(
						new ByteArrayInputStream(record))).read(this.upgradeLevels);
				dataInputStream.read(this.skillLevels);
				this.smsCredits = dataInputStream.readByte();
				dataInputStream.close();
				this.recordStore.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.recordStore = null;
		}
	}

	/**
	 * Writes the same 13-byte layout loadSettings reads; the first save adds record 1 to an empty
	 * store and later saves overwrite it. Synchronized with loadSettings so the shared recordStore
	 * field is not swapped between them.
	 */
	public final synchronized void saveSettings() {
		try {
			this.recordStore = RecordStore.openRecordStore(
					"sms", true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream;
			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).write(this.upgradeLevels);
			dataOutputStream.write(this.skillLevels);
			dataOutputStream.write(this.smsCredits);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			if (this.recordStore.getNumRecords() == 0) {
				this.recordStore.addRecord(byteArray, 0, byteArray.length);
			} else {
				this.recordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
			dataOutputStream.close();
			this.recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.recordStore = null;
	}

	/**
	 * Stores the dialog type and index, builds text wrapped at 220 pixels, then enters state 21,
	 * which also clears the keys so the key that opened it is not read again. Types 3 and 5 return
	 * early on map 1, leaving the state unchanged but with the type and index already overwritten.
	 */
	public final void showDialog(final int dialogType, final int n) {
		this.dialogType = dialogType;
		this.selectedIndex = n;
		switch (this.dialogType) {
			case 1: {
				final StringBuffer sb = new StringBuffer();
				sb.append("\u606d\u559c\u4f60\u987a\u5229\u901a\u8fc7\u82f1\u96c4\u51fa\u4e16\u9636\u6bb5\u7684\u8bd5\u70bc\uff0c\u6b64\u540e\u7684\u5173\u5361\u5c06\u4e30\u5bcc\u800c\u7cbe\u5f69\uff0c\u5f53\u7136\u4e5f\u5c06\u9762\u5bf9\u66f4\u5f3a\u7684\u6311\u6218\u3002\u6b64\u540e\u7cfb\u7edf\u5c06\u4e3a\u60a8\u5f00\u542f\u6240\u6709\u5173\u5361\uff0c\u60a8\u662f\u5426\u8981\u7ee7\u7eed\u5c55\u793a\u60a8\u7684\u82f1\u660e\u795e\u6b66\u5462\uff1f\u8d44\u8d39");
				sb.append(this.hud.getPrice(100));
				sb.append("\u5143\uff0c\u53d1\u9001");
				sb.append(this.hud.getMessageCount(100));
				sb.append("\u6761\u77ed\u4fe1\u3002");
				this.dialogLines = GameUtil.wrapText(GameCanvas.font, sb.toString(), 220);
				break;
			}
			case 2: {
				// 199 frames at 50 ms is roughly ten seconds; drawDialog shows dialogTimer / 20 +
				// 1, so the figure starts at 10 and shows 1 for the last 20 frames.
				this.dialogTimer = 199;
				this.dialogLines = GameUtil.wrapText(GameCanvas.font,
						"\u4e0d\u662f\u5427\uff01\u5982\u6b64\u61e6\u5f31\u7edd\u4e0d\u662f\u4f60\u7684\u6027\u683c\uff0c\u4f60\u786e\u5b9a\u8981\u653e\u5f03\u52aa\u529b\u5417\uff1f\u5982\u679c\u653e\u5f03\uff0c\u6e38\u620f\u5c06\u9a6c\u4e0a\u7ed3\u675f\uff0c\u60a8\u524d\u9762\u7684\u52aa\u529b\u5c06\u88ab\u5e9f\u5f03\u3002", 220);
				break;
			}
			case 4: {
				final StringBuffer sb2 = new StringBuffer();
				sb2.append("\u592a\u53ef\u6076\u4e86\uff01\u654c\u4eba\u6293\u4f4f\u4e86\u4f60\uff0c\u8981\u628a\u4f60\u6740\u6389\uff01\u662f\u5426\u65bd\u5c55\u53cd\u8d25\u4e3a\u80dc\u6280\u80fd\uff0c\u8ba9\u4f60\u91cd\u83b7\u65b0\u751f\uff1f\u672c\u6280\u80fd\u4f7f\u7528\u4ee5\u540e\u4f1a\u91ca\u653e\u51fa\u8d85\u7ea7\u5fc5\u6740\uff0c\u5e76\u4f7f\u4f60\u7684\u8840\u91cf\u5168\u6ee1\u3002\u8d44\u8d39");
				sb2.append(this.hud.getPrice(106));
				sb2.append("\u5143\uff0c\u53d1\u9001");
				sb2.append(this.hud.getMessageCount(106));
				sb2.append("\u6761\u77ed\u4fe1\u3002");
				this.dialogLines = GameUtil.wrapText(GameCanvas.font, sb2.toString(), 220);
				break;
			}
			case 3: {
				if (GameCanvas.map.mapId == 1) {
					return;
				}
				final StringBuffer sb3;
				(sb3 = new StringBuffer()).append(pointMessages[this.selectedIndex]);
				// Price codes follow the option index: index 0 asks for code 101 and index 4 for
				// code 105, while type 1 uses 100 and type 4 uses 106.
				sb3.append(this.hud.getPrice(101 + this.selectedIndex));
				sb3.append("\u5143\uff0c\u53d1\u9001");
				sb3.append(this.hud.getMessageCount(101 + this.selectedIndex));
				sb3.append("\u6761\u77ed\u4fe1\u3002");
				this.dialogLines = GameUtil.wrapText(GameCanvas.font, sb3.toString(), 220);
				break;
			}
			case 5: {
				if (GameCanvas.map.mapId == 1) {
					return;
				}
				// Type 5 lays out its option rows from one string; drawDialog and updateDialog
				// then treat each wrapped line as one selectable row, so selectedIndex runs over
				// dialogLines.length.
				this.dialogLines = GameUtil.wrapText(GameCanvas.font,
						"\u8840\u91cf\u52a0\u500d|\u8d85\u7ea7\u5fc5\u6740|\u653b\u51fb\u529b\u52a0\u500d|\u9632\u5fa1\u529b\u52a0\u500d|\u7075\u529b\u52a0\u500d",
						220);
				break;
			}
		}
		this.setState(21);
	}

	private void clearDialog() {
		this.dialogLines = null;
	}

	/**
	 * Type 5 draws the rows centered and redraws the selected one in the highlight color over its
	 * white copy; other types draw left-aligned text from y 10. The soft keys depend on the type,
	 * and an open popup is drawn last so it covers the dialog.
	 */
	private void drawDialog(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		this.drawFrame(graphics, 0, 0, 240, 320);
		if (this.dialogType == 5) {
			graphics.setColor(16777215);
			for (int i = 0; i < this.dialogLines.length; ++i) {
				// Each row is centered on x 120.
				graphics.drawString(this.dialogLines[i], 120, 60 + i * GameCanvas.fontHeight, Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setColor(16776960);
			graphics.drawString(this.dialogLines[this.selectedIndex], 120, 60 + this.selectedIndex * GameCanvas.fontHeight, Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.setColor(12754037);
			for (int j = 0; j < this.dialogLines.length; ++j) {
				graphics.drawString(this.dialogLines[j], 10, 10 + j * GameCanvas.fontHeight, 0);
			}
			if (this.dialogType == 2) {
				// Countdown figure computed from dialogTimer as above; a timer of 150 shows 8.
				this.drawNumber(graphics, this.dialogTimer / 20 + 1, 120, 140);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		switch (this.dialogType) {
			case 1: {
				drawSoftKeys(graphics, "\u786e\u8ba4", "\u6211\u6295\u964d");
				break;
			}
			case 2: {
				drawSoftKeys(graphics, "\u4e0d\u653e\u5f03", null);
				break;
			}
			default: {
				drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
				break;
			}
		}
		if (this.popupShown) {
			this.drawPopup(graphics);
		}
	}

	/**
	 * An open popup takes all input, so dialog keys are ignored until it closes. Mask 524288 backs
	 * out in types 1, 4 and 5 and 32768 or 262144 confirms; in layouts 0 and 2 these come from raw
	 * codes 7, 5 and 6. A confirm shows a type 0 popup and starts a SendSmsThread with a request
	 * number: 0 for type 1, option index plus 1 for type 3, and 6 for type 4.
	 */
	private void updateDialog() {
		if (this.popupShown) {
			this.updatePopup();
		} else {
			switch (this.dialogType) {
				case 1: {
					if (isPressed(524288)) {
						this.showDialog(2, 0);
						return;
					}
					if (isPressed(32768) || isPressed(262144)) {
						// updatePopup has no case for type 0, so this popup stays up and blocks
						// dialog input until showPopup is called again with another type.
						this.showPopup("\u77ed\u4fe1\u53d1\u9001\u4e2d", 0);
						final SendSmsThread sendSmsThread;
						(sendSmsThread = new SendSmsThread(this, 0)).start();
						return;
					}
					break;
				}
				case 2: {
					if (isPressed(262144)) {
						this.showDialog(1, 0);
						return;
					}
					// Counts down one per frame; only when it reaches 0 does the dialog return to
					// the menu, with hasSave false.
					if (this.dialogTimer > 0) {
						--this.dialogTimer;
						return;
					}
					this.startMenu(false);
					break;
				}
				case 3: {
					if (isPressed(32768) || isPressed(262144)) {
						switch (this.selectedIndex) {
							case 0:
							case 2:
							case 3:
							case 4: {
								// Options 0, 2, 3 and 4 differ from option 1 only in the popup
								// text; any bought option, with a skill byte above zero, ends in a
								// type 1 popup instead of a send.
								if (this.skillLevels[this.selectedIndex] > 0) {
									this.showPopup("\u5df2\u5f3a\u5316\u5230\u6700\u9ad8", 1);
									return;
								}
								break;
							}
							case 1: {
								if (this.skillLevels[this.selectedIndex] > 0) {
									this.showPopup("\u5df2\u5f00\u542f\u8be5\u529f\u80fd", 1);
									return;
								}
								break;
							}
						}
						this.showPopup("\u77ed\u4fe1\u53d1\u9001\u4e2d", 0);
						final SendSmsThread sendSmsThread2;
						(sendSmsThread2 = new SendSmsThread(this, this.selectedIndex + 1)).start();
						return;
					}
					if (isPressed(524288)) {
						this.showDialog(5, 0);
						return;
					}
					break;
				}
				case 4: {
					if (isPressed(524288)) {
						this.clearDialog();
						this.startMenu(false);
						return;
					}
					if (isPressed(32768) || isPressed(262144)) {
						this.showPopup("\u77ed\u4fe1\u53d1\u9001\u4e2d", 0);
						final SendSmsThread sendSmsThread3;
						(sendSmsThread3 = new SendSmsThread(this, 6)).start();
						return;
					}
					break;
				}
				case 5: {
					// Mask 2048 comes from raw code 1 and mask 8 from digit 2 (code 50 gives 1 <<
					// 3); both move the cursor back and wrap from 0 to the last row, while mask
					// 4096 or digit 8 (mask 512) moves forward and wraps to 0.
					if (isPressed(2048) || isPressed(8)) {
						--this.selectedIndex;
						if (this.selectedIndex < 0) {
							this.selectedIndex = this.dialogLines.length - 1;
							return;
						}
					} else if (isPressed(4096) || isPressed(512)) {
						++this.selectedIndex;
						if (this.selectedIndex > this.dialogLines.length - 1) {
							this.selectedIndex = 0;
							return;
						}
					} else {
						if (isPressed(32768) || isPressed(262144)) {
							this.showDialog(3, this.selectedIndex);
							return;
						}
						// Backing out of the option list drops the text and returns straight to
						// the fight state.
						if (isPressed(524288)) {
							this.clearDialog();
							this.setState(3);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Opens the unlock dialog only when no credit is stored and no dialog is already showing, so
	 * repeated calls while state 21 is active do not reset it.
	 */
	public final void promptUnlock() {
		if (this.smsCredits > 0 || this.state == 21) {
			return;
		}
		this.showDialog(1, 0);
	}

	/**
	 * Type 2 closes itself after 5 frames, type 1 waits for mask 32768 and type 0 waits for a
	 * later showPopup. The box is the text width plus 16 pixels, at least 56, and one text line
	 * plus 15 pixels high; a 30-pixel text gives 46, raised to 56.
	 */
	public final void showPopup(final String popupText, final int type) {
		this.popupText = null;
		this.popupType = type;
		if (this.popupType == 2) {
			this.popupTimer = 5;
		}
		this.popupText = popupText;
		this.popupHeight = 15 + GameCanvas.fontHeight;
		final int width = GameCanvas.font.stringWidth(this.popupText) + 16;
		this.popupWidth = (width > 56) ? width : 56;
		this.popupShown = true;
	}

	private void drawPopup(final Graphics graphics) {
		// Centers the box in the 240 x 320 area; subtraction binds tighter than the shift, so a
		// 56-pixel box starts at x (240 - 56) >> 1 = 92.
		final int x = 240 - this.popupWidth >> 1;
		final int y = 320 - this.popupHeight >> 1;
		this.drawFrame(graphics, x, y, this.popupWidth, this.popupHeight);
		graphics.setColor(16771590);
		graphics.drawString(this.popupText, 120, y + 8, Graphics.HCENTER | Graphics.TOP);
	}

	private void updatePopup() {
		switch (this.popupType) {
			case 1: {
				if (isPressed(32768)) {
					this.hidePopup();
					return;
				}
				break;
			}
			// Closing a type 2 popup also closes the whole dialog and returns to the fight state,
			// either after its 5 frames or on mask 32768.
			case 2: {
				if (this.popupTimer > 0) {
					--this.popupTimer;
				}
				if (isPressed(32768) || this.popupTimer <= 0) {
					this.hidePopup();
					this.clearDialog();
					this.setState(3);
					return;
				}
				break;
			}
		}
	}

	private void hidePopup() {
		this.popupText = null;
		this.popupShown = false;
		System.gc();
	}

	private void drawCaption(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (this.caption != null) {
			GameUtil.drawOutlinedString(graphics, this.caption, 120, 50, Graphics.HCENTER | Graphics.TOP, 0, 16777215);
		}
	}

	public final void addCaption(final String caption) {
		this.captionQueue.addElement(caption);
	}

	/**
	 * One caption at a time: an idle frame takes the oldest queued text, the next 10 frames count
	 * the timer up, the frame after marks it idle again, and an idle frame with an empty queue
	 * clears the text. A lone caption therefore stays on screen for about twelve frames.
	 */
	private void updateCaption() {
		if (this.captionIdle) {
			if (this.captionQueue.size() > 0) {
				this.caption = this.captionQueue.elementAt(0).toString();
				this.captionQueue.removeElementAt(0);
				this.captionTimer = 0;
				this.captionIdle = false;
				return;
			}
			this.caption = null;
			this.captionIdle = true;
		} else {
			if (this.captionTimer < 10) {
				++this.captionTimer;
				return;
			}
			this.captionIdle = true;
			this.captionTimer = 0;
		}
	}

	/**
	 * Loads each effect animation once, on first request; kinds 2 and 3 share the arrow animation
	 * and unknown kinds load nothing. The fields stay loaded until releaseEffects, which resetGame
	 * calls before every map load.
	 */
	public final void addUnitEffect(final int n) {
		switch (n) {
			case 1: {
				if (this.fireAnim == null) {
					this.fireAnim = new ActionBank("/eff/fire.bin");
					return;
				}
				break;
			}
			case 2:
			case 3: {
				if (this.arrowAnim == null) {
					this.arrowAnim = new ActionBank("/eff/arrow.bin");
					return;
				}
				break;
			}
			case 4: {
				if (this.thornAnim == null) {
					this.thornAnim = new ActionBank("/eff/thorn.bin");
					return;
				}
				break;
			}
			case 5: {
				if (this.decAnim == null) {
					this.decAnim = new ActionBank("/eff/dec.bin");
					return;
				}
				break;
			}
			case 6: {
				if (this.huaAnim == null) {
					this.huaAnim = new ActionBank("/eff/huaM.bin");
					return;
				}
				break;
			}
			case 7: {
				if (this.lvAnim == null) {
					this.lvAnim = new ActionBank("/eff/lvM.bin");
					return;
				}
				break;
			}
			case 8: {
				if (this.jiAnim == null) {
					this.jiAnim = new ActionBank("/eff/jiM.bin");
					return;
				}
				break;
			}
			case 9: {
				if (this.dunAnim == null) {
					this.dunAnim = new ActionBank("/eff/dunM.bin");
					return;
				}
				break;
			}
			case 10: {
				if (this.yanAnim == null) {
					this.yanAnim = new ActionBank("/eff/yanM.bin");
					return;
				}
				break;
			}
			case 11: {
				if (this.xuAnim == null) {
					this.xuAnim = new ActionBank("/eff/xuM.bin");
					return;
				}
				break;
			}
			case 12: {
				if (this.dianAnim == null) {
					this.dianAnim = new ActionBank("/eff/dianM.bin");
				}
				break;
			}
		}
	}

	/**
	 * Loads on first use only; horseAnim is shared with loadHorseEffect, so whichever runs first
	 * loads it.
	 */
	public final void loadCarEffects() {
		if (this.carAnim == null) {
			this.carAnim = new ActionBank("/eff/car.bin");
		}
		if (this.horseAnim == null) {
			this.horseAnim = new ActionBank("/monster/horse2.bin");
		}
	}

	/**
	 * Kinds 4, 5, 6, 8, 9, 10 and 16 share one mount animation and kind 7 uses the hero's; other
	 * kinds load nothing.
	 */
	public final void loadHorseEffect(final int n) {
		switch (n) {
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 16: {
				if (this.horseAnim == null) {
					this.horseAnim = new ActionBank("/monster/horse2.bin");
				}
				break;
			}
			case 7: {
				if (this.heroHorseAnim == null) {
					this.heroHorseAnim = new ActionBank("/hero/horse1.bin");
				}
				break;
			}
		}
	}

	/**
	 * Blood and soul load together on the first call of any kind, since only bloodAnim is tested.
	 * Paired kinds 1 and 14, 3 and 17, 10 and 16 share one field but build the path from
	 * Monster2.monsterLabels[n], so the kind that loads first decides which file both use until
	 * releaseEffects.
	 */
	public final void loadMonsterEffect(final int n) {
		if (this.bloodAnim == null) {
			this.bloodAnim = new ActionBank("/eff/blood.bin");
			this.soulAnim = new ActionBank("/eff/soul.bin");
		}
		switch (n) {
			case 0: {
				if (this.monsterAnim0 == null) {
					this.monsterAnim0 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 1:
			case 14: {
				if (this.monsterAnim1 == null) {
					this.monsterAnim1 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 2: {
				if (this.monsterAnim2 == null) {
					this.monsterAnim2 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 3:
			case 17: {
				if (this.monsterAnim3 == null) {
					this.monsterAnim3 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 4: {
				if (this.monsterAnim4 == null) {
					this.monsterAnim4 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 5: {
				if (this.monsterAnim5 == null) {
					this.monsterAnim5 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 6: {
				if (this.monsterAnim6 == null) {
					this.monsterAnim6 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 7: {
				if (this.monsterAnim7 == null) {
					this.monsterAnim7 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 8: {
				if (this.monsterAnim8 == null) {
					this.monsterAnim8 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 9: {
				if (this.monsterAnim9 == null) {
					this.monsterAnim9 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 10:
			case 16: {
				if (this.monsterAnim10 == null) {
					this.monsterAnim10 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 11: {
				if (this.monsterAnim11 == null) {
					this.monsterAnim11 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 12: {
				if (this.monsterAnim12 == null) {
					this.monsterAnim12 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 13: {
				if (this.monsterAnim13 == null) {
					this.monsterAnim13 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
					return;
				}
				break;
			}
			case 15: {
				if (this.monsterAnim15 == null) {
					this.monsterAnim15 = new ActionBank("/monster/" + Monster2.monsterLabels[n]);
				}
				break;
			}
		}
	}

	/**
	 * Same lazy pattern for pickup animations 0 to 6; drawHud draws swordAnim and armorAnim, so
	 * kinds 2 and 3 have to be loaded before the hero's boost or guard flags are set.
	 */
	public final void loadItemEffect(final int n) {
		switch (n) {
			case 0: {
				if (this.boxAnim == null) {
					this.boxAnim = new ActionBank("/eff/box.bin");
					return;
				}
				break;
			}
			case 1: {
				if (this.bookAnim == null) {
					this.bookAnim = new ActionBank("/eff/book.bin");
					return;
				}
				break;
			}
			case 2: {
				if (this.swordAnim == null) {
					this.swordAnim = new ActionBank("/eff/sword.bin");
					return;
				}
				break;
			}
			case 3: {
				if (this.armorAnim == null) {
					this.armorAnim = new ActionBank("/eff/armor.bin");
					return;
				}
				break;
			}
			case 4: {
				if (this.chickenAnim == null) {
					this.chickenAnim = new ActionBank("/eff/chicken.bin");
					return;
				}
				break;
			}
			case 5: {
				if (this.meatAnim == null) {
					this.meatAnim = new ActionBank("/eff/meat.bin");
					return;
				}
				break;
			}
			case 6: {
				if (this.drinkAnim == null) {
					this.drinkAnim = new ActionBank("/eff/drink.bin");
				}
				break;
			}
		}
	}

	/**
	 * Drops every lazily loaded animation so the next map loads only what it asks for; the load
	 * methods test for null, so the fields reload on demand.
	 */
	private void releaseEffects() {
		this.fireAnim = null;
		this.arrowAnim = null;
		this.thornAnim = null;
		this.decAnim = null;
		this.bloodAnim = null;
		this.soulAnim = null;
		this.monsterAnim0 = null;
		this.monsterAnim13 = null;
		this.monsterAnim1 = null;
		this.monsterAnim2 = null;
		this.monsterAnim3 = null;
		this.monsterAnim4 = null;
		this.monsterAnim5 = null;
		this.monsterAnim6 = null;
		this.monsterAnim7 = null;
		this.monsterAnim8 = null;
		this.monsterAnim9 = null;
		this.monsterAnim10 = null;
		this.monsterAnim11 = null;
		this.monsterAnim12 = null;
		this.huaAnim = null;
		this.lvAnim = null;
		this.jiAnim = null;
		this.dunAnim = null;
		this.yanAnim = null;
		this.xuAnim = null;
		this.dianAnim = null;
		this.monsterAnim15 = null;
		this.heroHorseAnim = null;
		this.horseAnim = null;
		this.carAnim = null;
		this.boxAnim = null;
		this.bookAnim = null;
		this.swordAnim = null;
		this.armorAnim = null;
		this.chickenAnim = null;
		this.meatAnim = null;
		this.drinkAnim = null;
	}

	/**
	 * Starts the ring burst: run calls spawnRing while ringTimer is 0, 4 and 8, then ends the
	 * burst when the timer reaches 9.
	 */
	public final void startCombo() {
		this.ringActive = true;
		this.ringTimer = 0;
	}

	// spawns six effects on a ring around the hero; the radius grows with the ring timer
	private void spawnRing() {
		// Timers 0, 4 and 8 give radii 16, 32 and 48. The cosDeg and sinDeg results are shifted
		// right by 10, so they are used as values scaled by 1024: if cosDeg(0) returns 1024 and
		// the radius is 32, the first point lies 32 pixels right of the hero.
		final int radius = (this.ringTimer / 4 + 1) * 16;
		final int[][] array = new int[6][2];
		for (int i = 0; i < 6; ++i) {
			array[i][0] = (GameUtil.cosDeg(60 * i) * radius >> 10) + GameCanvas.hero.x;
			array[i][1] = (GameUtil.sinDeg(60 * i) * radius >> 10) + GameCanvas.hero.y;
			this.effects.addElement(new Monster(1, array[i][0], array[i][1], 0, 120, 0));
		}
	}

	private void loadLogo() {
		this.logoAnim = new ActionBank("/logo.bin");
		this.state = 0;
	}

	/**
	 * Cover sequence: coverTimer starts at 260, and run counts it down by 1 to 240, then by 5 to
	 * 0, after which any held key opens the menu. personImages are loaded once and kept across
	 * calls.
	 */
	private void loadCover() {
		this.coverTimer = 260;
		this.coverImage = GameUtil.loadImage("/other/cover.png");
		if (this.personImages == null) {
			this.personImages = new Image[3];
			for (int i = 0; i < this.personImages.length; ++i) {
				this.personImages[i] = GameUtil.loadImage("/other/person" + i);
			}
		}
		this.fontAnim = new ActionBank("/other/font.bin");
		this.state = 1;
	}

	/**
	 * Loads the cover before dropping the logo, then removes the logo's image from ActionBank's
	 * cache by path so the collector can free it.
	 */
	private void unloadLogo() {
		this.loadCover();
		ActionBank.imageCache.remove(this.logoAnim.path);
		this.logoAnim = null;
		System.gc();
	}

	/**
	 * Each label may be a String or an Image; null or any other type draws nothing. Layout 1 puts
	 * confirmLabel at the right edge (x 231) and backLabel at the left (x 9), and the other
	 * layouts swap them.
	 */
	private static void drawSoftKeys(final Graphics graphics, final Object confirmLabel, final Object backLabel) {
		graphics.setClip(0, 0, 240, 320);
		if (keyLayout == 1) {
			if (confirmLabel != null) {
				if (confirmLabel instanceof String) {
					final String text = confirmLabel.toString();
					graphics.drawString(text, 231 - GameCanvas.font.stringWidth(text), 320 - GameCanvas.fontHeight, 0);
				} else if (confirmLabel instanceof Image) {
					final Image image = (Image) confirmLabel;
					graphics.drawImage(image, 231 - image.getWidth(), 320 - image.getHeight(), 0);
				}
			}
			if (backLabel != null) {
				if (backLabel instanceof String) {
					graphics.drawString(backLabel.toString(), 9, 320 - GameCanvas.fontHeight, 0);
					return;
				}
				if (backLabel instanceof Image) {
					final Image image = (Image) backLabel;
					graphics.drawImage(image, 9, 320 - image.getHeight(), 0);
					return;
				}
			}
		} else {
			if (backLabel != null) {
				if (backLabel instanceof String) {
					final String text = backLabel.toString();
					graphics.drawString(text, 231 - GameCanvas.font.stringWidth(text), 320 - GameCanvas.fontHeight, 0);
				} else if (backLabel instanceof Image) {
					final Image image = (Image) backLabel;
					graphics.drawImage(image, 231 - image.getWidth(), 320 - image.getHeight(), 0);
				}
			}
			if (confirmLabel != null) {
				if (confirmLabel instanceof String) {
					graphics.drawString(confirmLabel.toString(), 9, 320 - GameCanvas.fontHeight, 0);
					return;
				}
				if (confirmLabel instanceof Image) {
					final Image image = (Image) confirmLabel;
					graphics.drawImage(image, 9, 320 - image.getHeight(), 0);
				}
			}
		}
	}

	/**
	 * Bar at x 71, 4 pixels high and loadStep * 10 pixels wide, so step 10 spans 71 to 171; it is
	 * not drawn once loadDone is set.
	 */
	private void drawLoadingBar(final Graphics graphics) {
		if (this.loadImage != null) {
			graphics.drawImage(this.loadImage, 120, 150, Graphics.HCENTER | Graphics.TOP);
		}
		if (!this.loadDone) {
			graphics.setColor(255, 0, 0);
			graphics.fillRect(71, 159, this.loadStep * 10, 4);
		}
	}

	/**
	 * Called every frame in state 8 but acts only after loadDone turns true: it clears the flag
	 * first so it runs once, starts the fight's opening fade and then loads the map's init script.
	 */
	private void finishLoad() {
		if (this.loadDone) {
			this.loadDone = false;
			this.setState(3);
			this.loadStep = 0;
			this.enterFight();
			this.script.load("/script/mapinit.scr");
		}
	}

	/**
	 * Runs on the UI thread and shares the object lock with latchKeys, so a press cannot fall
	 * between the copy and the reset. A press stays in pressedKeys until the next latch even if
	 * the key is released before it.
	 */
	protected final synchronized void keyPressed(final int keyCode) {
		final int mask = keyToMask(keyCode);
		GameCanvas.pressedKeys |= mask;
		GameCanvas.heldKeys |= mask;
	}

	/**
	 * Releasing clears only the held bit, so a press and release inside one frame still counts as
	 * pressed for that frame.
	 */
	protected final synchronized void keyReleased(final int keyCode) {
		final int mask = keyToMask(keyCode);
		GameCanvas.releasedKeys |= mask;
		GameCanvas.heldKeys &= ~mask;
	}

	/**
	 * Reads the per-frame snapshot, so every update in one frame sees the same presses; a mask can
	 * OR several bits to test several keys at once.
	 */
	public static final boolean isPressed(final int mask) {
		if ((GameCanvas.latchedPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isHeld(final int mask) {
		if ((GameCanvas.latchedHeld & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike isHeld this reads the live held mask, not the snapshot, so it also sees keys pressed
	 * after this frame's latch.
	 */
	private static boolean anyKeyHeld() {
		if (GameCanvas.heldKeys != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Called once per frame before any update; pressed bits are consumed here, so each press is
	 * reported for one frame.
	 */
	private synchronized void latchKeys() {
		GameCanvas.latchedPressed = GameCanvas.pressedKeys;
		GameCanvas.latchedHeld = GameCanvas.heldKeys;
		GameCanvas.pressedKeys = 0;
		GameCanvas.releasedKeys = 0;
	}

	/**
	 * Clearing every key mask on a state change keeps the key that caused the change from acting
	 * again in the new state, and also forgets keys still held down.
	 */
	public final void setState(final int state) {
		this.state = state;
		clearKeys();
	}

	private static void clearKeys() {
		GameCanvas.heldKeys = 0;
		GameCanvas.pressedKeys = 0;
		GameCanvas.releasedKeys = 0;
		GameCanvas.latchedHeld = 0;
		GameCanvas.latchedPressed = 0;
	}

	/**
	 * Negative codes are negated first, so -5 and 5 yield the same mask. Other digits map to 1 <<
	 * (code - 47): '0' (code 48) gives 2, '2' gives 8, '8' gives 512 and '9' gives 1024. Codes
	 * outside every case give 0, which no isPressed test matches.
	 */
	private static int keyToMask(int n) {
		if (n < 0) {
			n = -n;
		}
		int n2 = 0;
		// '#' and '*' get their own bits. '5' is tested before the digit range and yields 32768,
		// the same bit that code 5 gives in layouts 0 and 2.
		if (n == Canvas.KEY_POUND) {
			n2 = 131072;
		} else if (n == Canvas.KEY_STAR) {
			n2 = 65536;
		} else if (n == Canvas.KEY_NUM5) {
			n2 = 32768;
		} else if (n >= Canvas.KEY_NUM0 && n <= Canvas.KEY_NUM9) {
			n2 = 1 << n - 47;
		} else {
			switch (keyLayout) {
				case 2:
				case 0: {
					if (n == 5) {
						n2 = 32768;
						break;
					}
					if (n == 6) {
						n2 = 262144;
						break;
					}
					if (n == 7) {
						n2 = 524288;
						break;
					}
					if (n == 1) {
						n2 = 2048;
						break;
					}
					if (n == 2) {
						n2 = 4096;
						break;
					}
					if (n == 3) {
						n2 = 8192;
						break;
					}
					if (n == 4) {
						n2 = 16384;
						break;
					}
					break;
				}
				case 1: {
					if (n == 20) {
						n2 = 32768;
						break;
					}
					if (n == 22) {
						n2 = 262144;
						break;
					}
					if (n == 21) {
						n2 = 524288;
						break;
					}
					if (n == 1) {
						n2 = 2048;
						break;
					}
					if (n == 6) {
						n2 = 4096;
						break;
					}
					if (n == 2) {
						n2 = 8192;
						break;
					}
					if (n == 5) {
						n2 = 16384;
						break;
					}
					break;
				}
			}
		}
		return n2;
	}

	/**
	 * hasSave puts the cursor on entry 1 and lets updateMenu stop there; without it that entry is
	 * skipped. The music is stopped and closed, so the next fight creates a fresh player.
	 */
	protected final void startMenu(final boolean hasSave) {
		this.hasSave = hasSave;
		this.menuIndex = (this.hasSave ? 1 : 0);
		this.loadMenuImages();
		this.state = 2;
		this.stopMusic();
		this.closeMusic();
	}

	private void loadMenuImages() {
		if (this.menuImages == null) {
			this.menuImages = new Image[3];
			for (int i = 0; i < this.menuImages.length; ++i) {
				this.menuImages[i] = GameUtil.loadImage("/other/menu" + i);
			}
		}
		// Entry order matches the cases in updateMenu: 0 new game, 1 resume or reload, 2 load the
		// saved chapter, 3 volume, 4 help, 5 quit.
		this.menuItems = new String[] { "\u65b0\u7684\u5386\u7a0b", "\u6740\u56de\u6218\u573a", "\u7ee7\u7eed\u5f81\u6218", "\u97f3\u6548\u8bbe\u7f6e", "\u5e2e\u52a9\u8bf4\u660e", "\u5378\u7532\u5f52\u7530" };
	}

	private static void fillBackground(final int color, final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * Each row draws its plate, menuImages[2] for the selected row and [1] for the others, then
	 * one 14-pixel band of the label strip menuImages[0]: the image is lifted by 14 * i so that
	 * band falls in the 52 x 14 clip. For row 2 the clip starts at y 113 and the image at 85,
	 * showing rows 28 to 41 of the strip.
	 */
	private void drawMenu(final Graphics graphics) {
		this.drawFrame(graphics, 0, 0, 240, 320);
		for (int i = 0; i < this.menuItems.length; ++i) {
			graphics.setClip(0, 0, 240, 320);
			if (i != this.menuIndex) {
				graphics.drawImage(this.menuImages[1], 120, 40 + 35 * i, Graphics.HCENTER | Graphics.TOP);
			} else {
				graphics.drawImage(this.menuImages[2], 120, 40 + 35 * i, Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setClip(120 - 26, 43 + 35 * i, 52, 14);
			graphics.drawImage(this.menuImages[0], 120, 43 + 35 * i - 14 * i, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Forward keys are masks 4096, 16384, 128 and 512, backward keys 2048, 8192, 8 and 32; both
	 * directions wrap. Without a save, entry 1 is stepped over both ways, so moving back from 0
	 * wraps to 5 and moving forward from 0 lands on 2.
	 */
	private void updateMenu() {
		if (isPressed(4096) || isPressed(16384) || isPressed(128) || isPressed(512)) {
			++this.menuIndex;
			if (!this.hasSave && this.menuIndex == 1) {
				++this.menuIndex;
			}
			if (this.menuIndex == this.menuItems.length) {
				this.menuIndex = 0;
				return;
			}
		} else if (isPressed(2048) || isPressed(8192) || isPressed(8) || isPressed(32)) {
			--this.menuIndex;
			if (!this.hasSave && this.menuIndex == 1) {
				--this.menuIndex;
			}
			if (this.menuIndex < 0) {
				this.menuIndex = this.menuItems.length - 1;
				return;
			}
		} else if (isPressed(32768) || isPressed(64)) {
			switch (this.menuIndex) {
				case 5: {
					this.quitRequested = true;
					break;
				}
				case 1: {
					this.unloadMenu();
					// With hasSave the fight is taken as it stands, without resetGame; only the
					// music is rebuilt before the opening fade starts.
					if (this.hasSave) {
						this.createMusic();
						this.enterFight();
						return;
					}
					// loaderRunning blocks a second loader thread; resetGame clears it when
					// loading ends.
					if (!this.loaderRunning) {
						this.loaderRunning = true;
						this.setState(8);
						// Loader thread: resets register 12, empties the animation image cache and
						// loads the load image, then resetGame rebuilds the map for this.chapter
						// and load.scr is stepped by run in state 8 until loadDone.
						new Thread() {
							public final void run() {
								try {
									GameCanvas.this.script.registers[12] = 0;
									ActionBank.imageCache.clear();
									GameCanvas.this.loadImage = GameUtil.loadImage("/other/load");
									GameCanvas.this.resetGame();
									GameCanvas.this.script.load("/script/load.scr");
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}.start();
						return;
					}
					break;
				}
				case 0: {
					if (!this.loaderRunning) {
						// A new game resets the chapter to 98, which resetGame turns into map 99.
						this.chapter = 98;
						this.unloadMenu();
						this.loaderRunning = true;
						this.setState(8);
						new Thread() {
							public final void run() {
								try {
									GameCanvas.this.script.registers[12] = 0;
									ActionBank.imageCache.clear();
									GameCanvas.this.loadImage = GameUtil.loadImage("/other/load");
									GameCanvas.this.resetGame();
									GameCanvas.this.script.load("/script/load.scr");
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}.start();
						return;
					}
					break;
				}
				case 4: {
					// Every path of this case returns, and the finally block closes the stream
					// after the help text opens as a list that returns to the menu.
					final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/help.bin"));
					try {
						this.showTextList(dataInputStream.readUTF(), 2, "\u5e2e\u52a9");
						return;
					} catch (IOException ex2) {
						return;
					} finally {
						try {
							dataInputStream.close();
						} catch (IOException ex3) {
						}
					}
				}
				case 2: {
					if (!this.loaderRunning) {
						this.unloadMenu();
						// Reads the saved chapter before starting the loader; with no saved record
						// the chapter falls back to 98.
						this.loadChapter();
						this.loaderRunning = true;
						this.setState(8);
						new Thread() {
							public final void run() {
								try {
									GameCanvas.this.script.registers[12] = 0;
									ActionBank.imageCache.clear();
									GameCanvas.this.loadImage = GameUtil.loadImage("/other/load");
									GameCanvas.this.resetGame();
									GameCanvas.this.script.load("/script/load.scr");
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}.start();
						return;
					}
					break;
				}
				case 3: {
					this.setState(5);
					return;
				}
			}
		}
	}

	/**
	 * Finds the name's position in heroNames, falling back to position 0 when absent, and maps it
	 * to a head image. As a side effect it sets portraitY to 270, the bottom dialog box, for
	 * positions 0, 3 and 4 and any unmatched name, and to 10 otherwise; setTarget calls it too, so
	 * it also moves the dialog portrait.
	 */
	private Image headFor(final String name) {
		int index = 0;
		for (int i = 0; i < this.heroNames.length; ++i) {
			if (name.equals(this.heroNames[i])) {
				index = i;
				break;
			}
		}
		this.portraitY = 10;
		switch (index) {
			case 1: {
				return GameUtil.loadImage("/head/hua.png");
			}
			case 2: {
				return GameUtil.loadImage("/head/lv.png");
			}
			case 3: {
				this.portraitY = 270;
				return GameUtil.loadImage("/head/fei.png");
			}
			case 4: {
				this.portraitY = 270;
				return GameUtil.loadImage("/head/liu.png");
			}
			case 5: {
				return GameUtil.loadImage("/head/ji.png");
			}
			case 6: {
				return GameUtil.loadImage("/head/dun.png");
			}
			case 7: {
				return GameUtil.loadImage("/head/yan.png");
			}
			case 8: {
				return GameUtil.loadImage("/head/dian.png");
			}
			case 9: {
				return GameUtil.loadImage("/head/cao.png");
			}
			case 10: {
				return GameUtil.loadImage("/head/xu.png");
			}
			case 14:
			case 15: {
				return GameUtil.loadImage("/head/archer.png");
			}
			case 18:
			case 19:
			case 20: {
				return GameUtil.loadImage("/head/cavalry.png");
			}
			case 11:
			case 12:
			case 13: {
				return GameUtil.loadImage("/head/bing.png");
			}
			case 16:
			case 17:
			case 21: {
				return GameUtil.loadImage("/head/footman.png");
			}
			default: {
				this.portraitY = 270;
				return GameUtil.loadImage("/head/hero.png");
			}
		}
	}

	/**
	 * Wraps the text at 190 pixels and takes the speaker from the first line, up to a full-width
	 * or ASCII colon; with no colon headFor gets "" and falls back to the default head. The camera
	 * y is set from the hero's y and the map's scrollMargin.
	 */
	public final void showDialogText(final String text, final boolean keepDialogOpen) {
		this.textOffset = 0;
		this.dialogText = GameUtil.wrapText(GameCanvas.font, text, 190);
		int colon = this.dialogText[0].indexOf("\uff1a");
		if (colon == -1) {
			colon = this.dialogText[0].indexOf(":");
		}
		this.dialogPortrait = this.headFor((colon != -1) ? this.dialogText[0].substring(0, colon) : "");
		this.dialogVisible = true;
		GameCanvas.map.cameraY = GameCanvas.hero.y - (320 - GameCanvas.map.scrollMargin);
		// With keepDialogOpen set, the box stays up after the last page until stopDialog.
		this.keepDialogOpen = keepDialogOpen;
	}

	/**
	 * Two lines per page, drawn from x 45 at portraitY - 5, so text sits in the top box at y 5 or
	 * the bottom box at y 265, beside the portrait at x 0.
	 */
	private final void drawDialogText(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setGrayScale(0);
		this.drawFrame(graphics, 0, 0, 240, 60);
		this.drawFrame(graphics, 0, 260, 240, 60);
		graphics.setColor(16776960);
		graphics.setClip(0, 0, 240, 320);
		if (this.dialogText != null) {
			int line = this.textOffset;
			int i = 0;
			while (line < this.textOffset + 2 && line < this.dialogText.length) {
				graphics.drawString(this.dialogText[this.textOffset + i], 45, this.portraitY - 5 + i * GameCanvas.fontHeight, 0);
				++line;
				++i;
			}
			if (this.dialogPortrait != null) {
				graphics.drawImage(this.dialogPortrait, 0, this.portraitY, 0);
			}
		}
	}

	/**
	 * Each of the five masks advances two lines. When the current page already holds the last line
	 * the text closes and the script resumes: with 5 lines the offsets go 0, 2, 4, and at 4 the
	 * next press closes. dialogVisible stays true only when keepDialogOpen was requested.
	 */
	private final void updateDialogText() {
		if (isPressed(4096) || isPressed(8192) || isPressed(2048) || isPressed(16384) || isPressed(32768)) {
			if (this.textOffset + 2 >= this.dialogText.length) {
				this.dialogVisible = !this.keepDialogOpen;
				this.dialogText = null;
				this.dialogPortrait = null;
				System.gc();
				this.script.paused = false;
				return;
			}
			this.textOffset += 2;
		}
	}

	public final void stopDialog() {
		this.dialogVisible = false;
		this.script.paused = false;
		System.gc();
	}

	public final void showTextList(final String text, final int returnState, final String title) {
		this.listItems = GameUtil.wrapText(GameCanvas.font, text, 210);
		this.setupList(this.listItems, returnState, title);
	}

	/**
	 * Ten lines per page; listPageMax is the last page index, so 20 lines give 1, 21 lines give 2
	 * and an empty list gives -1.
	 */
	private void setupList(final String[] listItems, final int returnState, final String listTitle) {
		this.returnState = returnState;
		this.listTitle = listTitle;
		this.listItems = listItems;
		if (this.listItems.length % 10 == 0) {
			this.listPageMax = this.listItems.length / 10 - 1;
		} else {
			this.listPageMax = this.listItems.length / 10;
		}
		this.listPage = 0;
		this.setState(6);
	}

	private void drawVolume(final Graphics graphics) {
		fillBackground(0, graphics);
		this.drawFrame(graphics, 0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString("\u97f3\u91cf", 120, GameCanvas.titleY, Graphics.HCENTER | Graphics.BASELINE);
		graphics.setColor(16777215);
		for (int i = 0; i < this.volumeLabels.length; ++i) {
			graphics.drawString(this.volumeLabels[i], 120, GameCanvas.titleY + 30 + GameCanvas.fontHeight * i, Graphics.HCENTER | Graphics.TOP);
		}
		graphics.setColor(16776960);
		graphics.drawString(this.volumeLabels[this.volume], 120, GameCanvas.titleY + 30 + GameCanvas.fontHeight * this.volume, Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(16777215);
		drawSoftKeys(graphics, "\u786e\u5b9a", null);
	}

	/**
	 * The back and forward tests are independent, so pressing both in one frame leaves the level
	 * unchanged; confirm writes the level to the "sound" record and returns to the menu.
	 */
	private void updateVolume() {
		if (isPressed(2048) || isPressed(8)) {
			--this.volume;
			if (this.volume < 0) {
				this.volume = this.volumeLabels.length - 1;
			}
		}
		if (isPressed(4096) || isPressed(512)) {
			++this.volume;
			if (this.volume > this.volumeLabels.length - 1) {
				this.volume = 0;
				return;
			}
		} else if (isPressed(32768) || isPressed(262144)) {
			this.writeSoundSetting();
			this.setState(2);
		}
	}

	/**
	 * A missing "sound" record means full volume, index 3.
	 */
	private void readSoundSetting() {
		final byte[] record = GameUtil.accessRecord(true, null, "sound");
		if (record != null) {
			this.volume = record[0];
		} else {
			this.volume = 3;
		}
	}

	private void writeSoundSetting() {
		GameUtil.accessRecord(false, new byte[] { (byte) this.volume }, "sound");
	}

	/**
	 * While coverTimer is above 240 the first two person images alternate every 2 frames;
	 * afterwards the third is shown and the title animation slides with the timer, from x 328 at
	 * 240 to x 88 at 0.
	 */
	private void drawIntro(final Graphics graphics) {
		graphics.drawImage(this.coverImage, 0, 0, 0);
		if (this.coverTimer - 240 > 0) {
			if (this.coverTimer % 4 < 2) {
				graphics.drawImage(this.personImages[0], 0, 0, 0);
			} else {
				graphics.drawImage(this.personImages[1], 0, 0, 0);
			}
		} else {
			graphics.drawImage(this.personImages[2], 0, 0, 0);
			this.fontAnim.drawSequence(0, graphics, this.coverTimer + 88, 264);
		}
	}

	/**
	 * Draws value from right to left starting at x, in 18 px cells. numberImage must hold the
	 * digits 0..9 side by side. For 47, the 7 goes at x and the 4 at x - 18; zero still draws
	 * one digit.
	 */
	private void drawNumber(final Graphics graphics, final int value, final int x, final int y) {
		int rest = value;
		int digitIndex = 0;
		graphics.setClip(0, 0, 240, 320);
		do {
			final int digit = rest % 10;
			rest /= 10;
			graphics.setClip(x - digitIndex * 18, y, 18, 18);
			graphics.drawImage(this.numberImage, x - digitIndex * 18 - digit * 18, y, 0);
			++digitIndex;
		} while (rest > 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Both levels come from levelOf: the kind's maximum HP sets targetLevel and the current HP
	 * sets targetNextLevel, which drawHpBar compares to choose its bands. headFor also resets
	 * portraitY as a side effect.
	 */
	public final void setTarget(final int targetType, final int targetHp) {
		this.targetType = targetType;
		this.targetHp = targetHp;
		this.targetTimer = 4;
		this.targetLevel = this.levelOf(Monster2.maxHealths[this.targetType]);
		this.targetNextLevel = this.levelOf(this.targetHp);
		this.targetPortrait = this.headFor(Monster2.monsterNames[this.targetType]);
	}

	/**
	 * Each hit restarts the 5-frame jitter of the rage number and adds to rage, which stops at 99.
	 */
	public final void addRage(final int amount) {
		this.hitFlash = 5;
		this.rage += amount;
		if (this.rage > 99) {
			this.rage = 99;
		}
	}

	/**
	 * Fighting means an on-screen Monster2 in state 4 or 11. Once none is, targetTimer gives 4
	 * more frames before the target, its portrait and rage are cleared.
	 */
	private void updateHitFlash() {
		if (this.hitFlash > 0) {
			--this.hitFlash;
		}
		boolean fighting = false;
		for (int i = 0; i < GameCanvas.actors.size(); ++i) {
			if (GameCanvas.actors.elementAt(i) instanceof Monster2) {
				final Monster2 monster = (Monster2) GameCanvas.actors.elementAt(i);
				if ((monster.state == 4 || monster.state == 11) && monster.onScreen) {
					fighting = true;
					break;
				}
			}
		}
		if (!fighting) {
			if (this.targetTimer > 0) {
				--this.targetTimer;
				return;
			}
			this.targetType = -1;
			this.targetHp = 0;
			this.rage = 0;
			this.targetPortrait = null;
		}
	}

	/**
	 * Returns the index of the highest threshold strictly below hp, or -1. 7500 gives 2, 13001
	 * gives 5 and 3000 gives -1.
	 */
	private int levelOf(final int hp) {
		int level = -1;
		for (int i = this.levelThresholds.length - 1; i >= 0; --i) {
			if (hp > this.levelThresholds[i]) {
				level = i;
				break;
			}
		}
		return level;
	}

	/**
	 * The 80-pixel bar shows HP within the current band. Example: max 12000 (level 4) and HP 8000
	 * (level 2) take the between-thresholds case: full color 2, then 80 * (8000 - 7000) / (9000 -
	 * 7000) = 40 pixels of color 3. A kind with max HP of 3000 or less uses a plain red bar: 500
	 * of 2000 gives 20 pixels.
	 */
	private void drawHpBar(final Graphics graphics) {
		if (this.targetLevel < 0) {
			final int width = 80 * this.targetHp / Monster2.maxHealths[this.targetType];
			graphics.setColor(16711680);
			graphics.fillRect(80, 18, width, 6);
		} else if (this.targetNextLevel == this.levelThresholds.length - 1) {
			graphics.setColor(this.levelColors[this.targetNextLevel - 1]);
			graphics.fillRect(80, 18, 80, 6);
			final int width = 80 * (this.targetHp - this.levelThresholds[this.targetNextLevel]) / (Monster2.maxHealths[this.targetType] - this.levelThresholds[this.targetNextLevel]);
			graphics.setColor(this.levelColors[this.targetNextLevel]);
			graphics.fillRect(80, 18, width, 6);
		} else if (this.targetNextLevel >= 0) {
			if (this.targetNextLevel == this.targetLevel) {
				graphics.setColor(this.levelColors[this.targetNextLevel]);
				graphics.fillRect(80, 18, 80, 6);
				final int width = 80 * (this.targetHp - this.levelThresholds[this.targetNextLevel]) / (Monster2.maxHealths[this.targetType] - this.levelThresholds[this.targetNextLevel]);
				graphics.setColor(this.levelColors[this.targetNextLevel + 1]);
				graphics.fillRect(80, 18, width, 6);
			} else {
				graphics.setColor(this.levelColors[this.targetNextLevel]);
				graphics.fillRect(80, 18, 80, 6);
				final int width = 80 * (this.targetHp - this.levelThresholds[this.targetNextLevel]) / (this.levelThresholds[this.targetNextLevel + 1] - this.levelThresholds[this.targetNextLevel]);
				graphics.setColor(this.levelColors[this.targetNextLevel + 1]);
				graphics.fillRect(80, 18, width, 6);
			}
		} else {
			// HP at or below the first threshold fills in proportion to 3000: 1500 HP gives 40
			// pixels.
			final int width = 80 * this.targetHp / this.levelThresholds[0];
			graphics.setColor(this.levelColors[0]);
			graphics.fillRect(80, 18, width, 6);
		}
	}

	/**
	 * Draws the 42-pixel strips at top and bottom, the rage counter, the target, the hero's HP and
	 * MP as 132-pixel bars and the boost and guard icons. A locked hero replaces the strips with
	 * white on even lockFlashTimer values. Each strip image is drawn once anchored right at x 120
	 * and again from x 120 through drawTransformedRegion with transform 2.
	 */
	private void drawHud(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (GameCanvas.hero.locked && this.lockFlashTimer % 2 == 0) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 42);
			graphics.fillRect(0, 320 - 42, 240, 42);
		} else {
			graphics.drawImage(this.lineImage, 120, 0, Graphics.RIGHT | Graphics.TOP);
			GameUtil.drawTransformedRegion(graphics, this.lineImage, 120, 0, 0, 0, this.lineImage.getWidth(), this.lineImage.getHeight(), 2);
			graphics.drawImage(this.lineImage, 120, 320 - 42, Graphics.RIGHT | Graphics.TOP);
			GameUtil.drawTransformedRegion(graphics, this.lineImage, 120, 320 - 42, 0, 0, this.lineImage.getWidth(), this.lineImage.getHeight(), 2);
		}
		graphics.drawImage(this.hpBarImage, 120, 11, Graphics.RIGHT | Graphics.TOP);
		GameUtil.drawTransformedRegion(graphics, this.hpBarImage, 120, 11, 0, 0, this.hpBarImage.getWidth(), this.hpBarImage.getHeight(), 2);
		if (this.rage > 0) {
			this.comboAnim.drawSequence(1, graphics, 235, 7);
		} else {
			this.comboAnim.drawSequence(0, graphics, 235, 7);
		}
		this.drawNumber(graphics, this.rage, 190, 12 + this.hudOffsets[this.hitFlash]);
		if (this.targetType >= 0) {
			graphics.drawImage(this.targetPortrait, 5, 1, 0);
			this.drawHpBar(graphics);
		}
		graphics.drawImage(this.stateImage, 120, 320 - 40, Graphics.RIGHT | Graphics.TOP);
		GameUtil.drawTransformedRegion(graphics, this.stateImage, 120, 320 - 40, 0, 0, this.stateImage.getWidth(), this.stateImage.getHeight(), 2);
		// 132 pixels stand for full HP: 50 of 200 gives 33 pixels.
		final int hpWidth = 132 * GameCanvas.hero.hp / GameCanvas.hero.maxHp;
		graphics.setColor(16711680);
		graphics.fillRect(54, 300, hpWidth, 6);
		final int mpWidth = 132 * GameCanvas.hero.mp / GameCanvas.hero.maxMp;
		// Full MP outside map 99 shows a prompt whose color switches every 2 blinkTimer frames,
		// and the MP bar color alternates with it.
		if (GameCanvas.hero.mp >= GameCanvas.hero.maxMp && GameCanvas.map.mapId != 99) {
			if (this.blinkTimer % 4 < 2) {
				GameUtil.drawOutlinedString(graphics, "\u63091\u952e\u4f7f\u7528\u5fc5\u6740", 120, 320 - 42, Graphics.HCENTER | Graphics.BASELINE, 0, 16777215);
				graphics.setColor(49139);
			} else {
				GameUtil.drawOutlinedString(graphics, "\u63091\u952e\u4f7f\u7528\u5fc5\u6740", 120, 320 - 42, Graphics.HCENTER | Graphics.BASELINE, 0, 16776960);
				graphics.setColor(16777215);
			}
		} else {
			graphics.setColor(49139);
		}
		graphics.fillRect(54, 308, mpWidth, 6);
		graphics.drawImage(this.heroHead, 5, 320 - 1, Graphics.LEFT | Graphics.BOTTOM);
		this.drawFrame(graphics, 200, 320 - 35, 28, 28);
		// Icons stay solid while their timer is above 20, then show only on even ticks, blinking
		// through the last 20.
		if (GameCanvas.hero.boosted && (GameCanvas.hero.boostTimer > 20 || GameCanvas.hero.boostTimer % 2 == 0)) {
			this.swordAnim.drawSequence(0, graphics, 214, 320 - 13);
		}
		if (GameCanvas.hero.guarded && (GameCanvas.hero.guardTimer > 20 || GameCanvas.hero.guardTimer % 2 == 0)) {
			this.armorAnim.drawSequence(0, graphics, 214, 320 - 13);
		}
		if (GameCanvas.map.mapId != 99 && GameCanvas.map.mapId != 1) {
			if (this.blinkTimer % 4 < 2) {
				GameUtil.drawOutlinedString(graphics, "\u5f3a\u5316", 0, 320 - 42, Graphics.LEFT | Graphics.BOTTOM, 0, 16776960);
			} else {
				GameUtil.drawOutlinedString(graphics, "\u5f3a\u5316", 0, 320 - 42, Graphics.LEFT | Graphics.BOTTOM, 0, 16777215);
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Synchronized, and paintIdle is false while it runs, so run skips updates until the frame is
	 * drawn. Fight state 3 layers map, backEffects, actors, effects, companion, foreEffects,
	 * caption and HUD, then either the fade or the dialog text. Any exception is stored in
	 * errorText, shown only in debug mode, and the area beyond 240 x 320 is filled grey on larger
	 * screens.
	 */
	protected final synchronized void paint(final Graphics graphics) {
		this.paintIdle = false;
		graphics.setFont(GameCanvas.font);
		fillBackground(0, graphics);
		try {
			switch (this.state) {
				case 0: {
					this.logoAnim.drawSequence(0, graphics, 120, 320 / 2);
					break;
				}
				case 1: {
					this.drawIntro(graphics);
					break;
				}
				case 2: {
					this.drawMenu(graphics);
					break;
				}
				case 3: {
					// Hero state 9 shows only the hero on black, skipping the map, effects and
					// caption but keeping the HUD.
					if (GameCanvas.hero.state == 9) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						GameCanvas.hero.draw(graphics);
					} else {
						// A nonzero register 11 hides the world layers; foreEffects, caption and
						// HUD are still drawn.
						if (this.script.registers[11] == 0) {
							if (!this.hitFlashing && !this.slowMotion) {
								GameCanvas.map.render(graphics);
								GameCanvas.map.drawOverlay(graphics);
							} else {
								// Hit flash and slow motion replace the map with a fill that
								// alternates white and red on each paint, since flashTimer is
								// stepped here rather than in run.
								if (this.flashTimer % 2 == 0) {
									graphics.setColor(16777215);
								} else {
									graphics.setColor(16711680);
								}
								graphics.fillRect(0, 42, GameCanvas.map.viewWidth, GameCanvas.map.viewHeight);
								++this.flashTimer;
							}
							for (int i = 0; i < this.backEffects.size(); ++i) {
								((Sprite) this.backEffects.elementAt(i)).draw(graphics);
							}
							for (int j = 0; j < GameCanvas.actors.size(); ++j) {
								((Sprite) GameCanvas.actors.elementAt(j)).draw(graphics);
							}
							for (int k = 0; k < this.effects.size(); ++k) {
								((Sprite) this.effects.elementAt(k)).draw(graphics);
							}
							if (this.companion != null) {
								this.companion.draw(graphics);
							}
						}
						for (int l = 0; l < this.foreEffects.size(); ++l) {
							((Pickup) this.foreEffects.elementAt(l)).draw(graphics);
						}
						this.drawCaption(graphics);
					}
					this.drawHud(graphics);
					if (!this.fadeDone) {
						this.drawFade(graphics);
						break;
					}
					if (this.dialogVisible) {
						this.drawDialogText(graphics);
						break;
					}
					break;
				}
				case 5: {
					this.drawVolume(graphics);
					break;
				}
				case 6: {
					this.drawList(graphics);
					break;
				}
				case 8: {
					this.drawLoadingBar(graphics);
					break;
				}
				case 10: {
					this.drawScroll(graphics);
					break;
				}
				// State 11 repeats the fight layers without updating them, flashes only for
				// hitFlashing, and adds the image from showImage on top.
				case 11: {
					if (this.script.registers[11] == 0) {
						if (this.hitFlashing) {
							if (this.flashTimer % 2 == 0) {
								graphics.setColor(16777215);
							} else {
								graphics.setColor(16711680);
							}
							graphics.fillRect(0, 42, GameCanvas.map.viewWidth, GameCanvas.map.viewHeight);
							++this.flashTimer;
						} else {
							GameCanvas.map.render(graphics);
							GameCanvas.map.drawOverlay(graphics);
						}
						for (int i = 0; i < this.backEffects.size(); ++i) {
							((Sprite) this.backEffects.elementAt(i)).draw(graphics);
						}
						for (int j = 0; j < GameCanvas.actors.size(); ++j) {
							((Sprite) GameCanvas.actors.elementAt(j)).draw(graphics);
						}
						for (int k = 0; k < this.effects.size(); ++k) {
							((Sprite) this.effects.elementAt(k)).draw(graphics);
						}
						if (this.companion != null) {
							this.companion.draw(graphics);
						}
					}
					for (int l = 0; l < this.foreEffects.size(); ++l) {
						((Pickup) this.foreEffects.elementAt(l)).draw(graphics);
					}
					this.drawCaption(graphics);
					this.drawHud(graphics);
					if (!this.fadeDone) {
						this.drawFade(graphics);
					} else if (this.dialogVisible) {
						this.drawDialogText(graphics);
					}
					this.drawImageOverlay(graphics);
					break;
				}
				case 21: {
					this.drawDialog(graphics);
					break;
				}
			}
		} catch (Exception ex) {
			this.errorText = "draw:" + this.state + ex.toString();
			ex.printStackTrace();
		}
		if (GameCanvas.debugMode && this.errorText != null) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setGrayScale(255);
			graphics.drawString(this.errorText, 0, 0, 0);
		}
		// The transition overlay is drawn after the error text, covering every state.
		if (this.overlayActive) {
			this.drawTransition(graphics);
		}
		this.paintIdle = true;
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(11184810);
		graphics.fillRect(0, 320, this.getWidth(), this.getHeight() - 320);
		graphics.fillRect(240, 0, this.getWidth() - 240, 320);
	}

	/**
	 * Each pass measures from frameStart: with 30 ms of work the loop sleeps 20 ms, holding 50 ms
	 * per frame, or 200 ms in slow motion. A pass skips all work while the map is locked or a
	 * paint is running. Once quitRequested is set the loop ends and the midlet is destroyed.
	 */
	public final void run() {
		while (!this.quitRequested) {
			final long frameStart = System.currentTimeMillis();
			if (this.mapLocked || !this.paintIdle) {
				continue;
			}
			++GameCanvas.frameCount;
			latchKeys();
			// An active overlay freezes every state, the fight included; only updateOverlay runs.
			if (this.overlayActive) {
				this.updateOverlay();
			} else {
				try {
					switch (this.state) {
						case 0: {
							this.logoAnim.playSequence(0, 1);
							if (this.logoAnim.isSequenceIdle(0)) {
								this.unloadLogo();
								break;
							}
							break;
						}
						case 1: {
							if (this.coverTimer - 240 > 0) {
								--this.coverTimer;
							} else if (this.coverTimer > 0) {
								this.coverTimer -= 5;
							} else if (anyKeyHeld()) {
								this.coverImage = null;
								this.personImages = null;
								this.fontAnim = null;
								this.startMenu(false);
								break;
							}
							this.fontAnim.playSequence(0, -1);
							break;
						}
						case 2: {
							this.updateMenu();
							break;
						}
						case 3: {
							// During the opening fade only the fade advances and the actors are
							// resorted for drawing; nothing moves.
							if (!this.fadeDone) {
								this.updateFade();
								this.sortActors();
								break;
							}
							// Dialog text freezes actors and effects, but the hit flash, stage
							// triggers, spawning, script and captions below still run each frame.
							if (this.dialogVisible) {
								this.updateDialogText();
							} else {
								if (this.ringActive) {
									if (this.ringTimer < 9) {
										if (this.ringTimer % 4 == 0) {
											this.spawnRing();
										}
										++this.ringTimer;
									} else {
										this.ringActive = false;
									}
								}
								this.sortActors();
								// actorIndex is static and public so code called from update can
								// read the loop position.
								for (GameCanvas.actorIndex = 0; GameCanvas.actorIndex < GameCanvas.actors.size(); ++GameCanvas.actorIndex) {
									final Sprite sprite = (Sprite) GameCanvas.actors.elementAt(GameCanvas.actorIndex);
									sprite.update();
									sprite.nextFrame();
								}
								for (int j = 0; j < this.effects.size(); ++j) {
									((Sprite) this.effects.elementAt(j)).update();
								}
								if (this.companion != null) {
									this.companion.update();
								}
								for (int k = 0; k < this.foreEffects.size(); ++k) {
									((Pickup) this.foreEffects.elementAt(k)).update();
								}
							}
							this.updateHitFlash();
							// bloodAnim has to be loaded by loadMonsterEffect before rage rises
							// above zero.
							if (this.rage > 0) {
								this.comboAnim.playSequence(1, -1);
								this.bloodAnim.playSequence(0, -1);
							}
							this.checkStageTriggers();
							// New enemies appear only while a kind-3 monster is on screen, which
							// also sets the spawn center, and fewer than five Monster2s are on
							// screen.
							if (this.findTargetUnit() && onlyFewUnitsLeft()) {
								this.trySpawnEnemy();
							}
							this.script.step();
							this.updateCaption();
							// blinkTimer cycles from 0 to 120; the HUD blinking reads it modulo 4.
							if (this.blinkTimer < 120) {
								++this.blinkTimer;
								break;
							}
							this.blinkTimer = 0;
							break;
						}
						case 5: {
							this.updateVolume();
							break;
						}
						case 6: {
							this.updateList();
							break;
						}
						case 8: {
							this.finishLoad();
							// The script steps only until loadDone is set; the next frame's
							// finishLoad then enters the fight.
							if (!this.loadDone) {
								this.script.step();
							}
							break;
						}
						case 10: {
							this.updateScroll();
							break;
						}
						case 11: {
							this.updateImageOverlay();
							break;
						}
						case 21: {
							this.updateDialog();
							break;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			this.repaint();
			this.serviceRepaints();
			final long elapsed = System.currentTimeMillis() - frameStart;
			// slow motion: longer frame time
			if (this.slowMotion) {
				if (elapsed < 200L) {
					sleep(200L - elapsed);
				}
				continue;
			}
			if (elapsed < 50L) {
				sleep(50L - elapsed);
			}
		}
		this.midlet.notifyDestroyed();
	}

	/**
	 * Register 15 holds the stage phase: 0 checks for the boss trigger and moves to 1, 2 checks
	 * for the stage end and moves to 3, and the -1 set by resetGame checks nothing. Checks run
	 * only while the hero's state is 0.
	 */
	private void checkStageTriggers() {
		if (GameCanvas.hero.state != 0) {
			return;
		}
		switch (this.script.registers[15]) {
			case 0: {
				if (this.bossTriggerMet()) {
					this.script.registers[15] = 1;
					this.script.load("/script/bossinit");
					return;
				}
				break;
			}
			case 2: {
				if (this.checkMapEnd()) {
					this.script.registers[15] = 3;
					this.script.load("/script/mapend");
				}
				break;
			}
		}
	}

	/**
	 * Chapter-specific test: most chapters trigger when the hero's tile passes a row or column,
	 * five chapters trigger at once, and chapter 10 waits until no unit of one named kind is left.
	 * Chapters not listed, such as 98, do not trigger.
	 */
	private boolean bossTriggerMet() {
		boolean b = false;
		switch (this.chapter) {
			case 0: {
				if (GameCanvas.hero.getTileY() < 14) {
					b = true;
					break;
				}
				break;
			}
			case 1: {
				if (GameCanvas.hero.getTileY() < 14) {
					b = true;
					break;
				}
				break;
			}
			case 11: {
				if (GameCanvas.hero.getTileY() < 11) {
					b = true;
					break;
				}
				break;
			}
			case 2: {
				b = true;
				break;
			}
			case 6: {
				b = true;
				break;
			}
			case 9: {
				b = true;
				break;
			}
			case 13: {
				b = true;
				break;
			}
			case 14: {
				b = true;
				break;
			}
			case 3: {
				if (GameCanvas.hero.getTileX() > 62) {
					b = true;
					break;
				}
				break;
			}
			case 5: {
				if (GameCanvas.hero.getTileY() < 15) {
					b = true;
					break;
				}
				break;
			}
			case 7: {
				if (GameCanvas.hero.getTileY() < 13) {
					b = true;
					break;
				}
				break;
			}
			case 10: {
				if (countUnits(Monster2.indexOf("\u590f\u4faf\u6566")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 12: {
				if (GameCanvas.hero.getTileY() < 20) {
					b = true;
					break;
				}
				break;
			}
			case 15: {
				if (GameCanvas.hero.getTileY() < 20) {
					b = true;
					break;
				}
				break;
			}
			case 8: {
				if (GameCanvas.hero.getTileY() < 50) {
					b = true;
					break;
				}
				break;
			}
			case 4: {
				if (GameCanvas.hero.getTileX() > 12 && GameCanvas.hero.getTileY() < 10) {
					b = true;
					break;
				}
				break;
			}
			case 17: {
				if (GameCanvas.hero.getTileY() < 16) {
					b = true;
					break;
				}
				break;
			}
			case 16: {
				if (GameCanvas.hero.getTileY() < 12) {
					b = true;
					break;
				}
				break;
			}
		}
		return b;
	}

	/**
	 * Removes every GameObject; the index steps back after each removal because Vector shifts
	 * later elements down.
	 */
	private static void removeDeadActors() {
		for (int i = 0; i < GameCanvas.actors.size(); ++i) {
			if (GameCanvas.actors.elementAt(i) instanceof GameObject) {
				GameCanvas.actors.removeElementAt(i);
				--i;
			}
		}
	}

	/**
	 * Rebuilds the stage without reloading the map: GameObject actors and all effect lists go, the
	 * map spawns its units again and the hero returns to its start tile.
	 */
	public final void restartStage() {
		removeDeadActors();
		this.backEffects.removeAllElements();
		this.effects.removeAllElements();
		this.foreEffects.removeAllElements();
		this.ringActive = false;
		this.ringTimer = 0;
		GameCanvas.map.spawnAll();
		GameCanvas.actors.addElement(GameCanvas.hero);
		GameCanvas.hero.setTilePosition(this.startParams[3], this.startParams[4], this.startParams[5]);
	}

	/**
	 * Chapters end when the named boss kinds are all gone, or when the hero reaches an exit area
	 * with no Monster2 left on screen; otherwise a caption is queued on each frame the hero stands
	 * there.
	 */
	private boolean checkMapEnd() {
		boolean b = false;
		switch (this.chapter) {
			case 0: {
				if (countUnits(Monster2.indexOf("\u6b65\u5c06")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 1: {
				if (countUnits(Monster2.indexOf("\u534e\u96c4")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 2: {
				if (GameCanvas.hero.getTileY() < 4) {
					if (anyUnitAlive()) {
						this.addCaption("\u8fd8\u6709\u654c\u4eba\u672a\u6d88\u706d");
					} else {
						b = true;
					}
				}
				break;
			}
			case 3: {
				if (countUnits(Monster2.indexOf("\u5415\u5e03")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 4: {
				if (countUnits(Monster2.indexOf("\u7eaa\u7075")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 5: {
				if (countUnits(Monster2.indexOf("\u590f\u4faf\u6566")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 6: {
				if (GameCanvas.hero.getTileY() < 4 && GameCanvas.hero.getTileX() > 7 && GameCanvas.hero.getTileX() < 12) {
					if (anyUnitAlive()) {
						this.addCaption("\u8fd8\u6709\u654c\u4eba\u672a\u6d88\u706d");
					} else {
						b = true;
					}
				}
				break;
			}
			case 7: {
				if (countUnits(Monster2.indexOf("\u989c\u826f")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 8: {
				if (GameCanvas.hero.getTileY() < 15) {
					b = true;
					break;
				}
				break;
			}
			case 9: {
				if (GameCanvas.hero.getTileY() < 6) {
					// Reaching the exit restarts the stage and counts it; with respawnCount
					// starting at 0, the first five arrivals restart and the sixth ends the
					// chapter.
					if (this.respawnCount > 4) {
						b = true;
						break;
					}
					this.restartStage();
					++this.respawnCount;
					break;
				}
				break;
			}
			case 10: {
				if (GameCanvas.hero.getTileY() < 4) {
					if (anyUnitAlive()) {
						this.addCaption("\u8fd8\u6709\u654c\u4eba\u672a\u6d88\u706d");
					} else {
						b = true;
					}
				}
				break;
			}
			case 11: {
				if (countUnits(Monster2.indexOf("\u590f\u4faf\u6566")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 12: {
				if (countUnits(Monster2.indexOf("\u8bb8\u891a")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 13: {
				if (GameCanvas.hero.getTileY() < 10 && GameCanvas.hero.getTileY() > 6 && GameCanvas.hero.getTileX() > 17) {
					if (anyUnitAlive()) {
						this.addCaption("\u8fd8\u6709\u654c\u4eba\u672a\u6d88\u706d");
					} else {
						b = true;
					}
				}
				break;
			}
			case 14: {
				if (GameCanvas.hero.getTileY() < 4) {
					if (anyUnitAlive()) {
						this.addCaption("\u8fd8\u6709\u654c\u4eba\u672a\u6d88\u706d");
					} else {
						b = true;
					}
				}
				break;
			}
			case 15: {
				if (countUnits(Monster2.indexOf("\u8bb8\u891a")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 16: {
				if (countUnits(Monster2.indexOf("\u590f\u4faf\u6566")) == 0 && countUnits(Monster2.indexOf("\u8bb8\u891a")) == 0) {
					b = true;
					break;
				}
				break;
			}
			case 17: {
				if (countUnits(Monster2.indexOf("\u590f\u4faf\u6566")) == 0 && countUnits(Monster2.indexOf("\u8bb8\u891a")) == 0 && countUnits(Monster2.indexOf("\u5178\u97e6")) == 0) {
					b = true;
					break;
				}
				break;
			}
		}
		return b;
	}

	/**
	 * Picks a random tile around the spawn center set by findTargetUnit and a unit kind by map id;
	 * maps not listed get an empty name. Row 0, column 0 and out-of-range tiles are rejected.
	 */
	private void trySpawnEnemy() {
		final int tileX = GameUtil.randomInt(this.spawnCenterX - 2, this.spawnCenterX + 2);
		final int tileY = GameUtil.randomInt(this.spawnCenterY - 2, this.spawnCenterY + 2);
		String name = "";
		switch (GameCanvas.map.mapId) {
			case 1: {
				name = "\u9ed1\u6b65\u5175";
				break;
			}
			case 2: {
				name = "\u9ec4\u6b65\u5175";
				break;
			}
			case 4:
			case 5:
			case 8:
			case 11: {
				name = "\u8f7b\u9a91\u5175";
				break;
			}
			case 6:
			case 9: {
				name = "\u6b65\u5175\u9996\u9886";
				break;
			}
			case 12:
			case 17: {
				name = "\u91cd\u9a91\u5175";
				break;
			}
			case 16:
			case 18:
			case 13: {
				name = "\u6b65\u5175\u5c06\u519b";
				break;
			}
		}
		// Each tile covers 4 x 4 cells of passability: tile (5, 7) checks rows 28 to 31 and
		// columns 20 to 23, and any value above 0 cancels the spawn.
		if (tileX > 0 && tileX < GameCanvas.map.cols && tileY > 0 && tileY < GameCanvas.map.rows) {
			// only spawn on a fully passable 4x4 cell block
			for (int i = tileY * 4; i < (tileY + 1) * 4; ++i) {
				for (int j = tileX * 4; j < (tileX + 1) * 4; ++j) {
					if (GameCanvas.map.passability[i][j] > 0) {
						return;
					}
				}
			}
			GameCanvas.addUnit(name, tileX, tileY);
		}
	}

	/**
	 * Returns true for the first on-screen kind-3 Monster2 not in state 10, recording its tile as
	 * the spawn center. The anchor takes that unit's pixel position only once, until resetGame
	 * resets it to -1. On map 99 it returns false.
	 */
	private boolean findTargetUnit() {
		boolean found = false;
		if (GameCanvas.map.mapId == 99) {
			return false;
		}
		for (int i = 0; i < GameCanvas.actors.size(); ++i) {
			if (GameCanvas.actors.elementAt(i) instanceof Monster2) {
				final Monster2 monster = (Monster2) GameCanvas.actors.elementAt(i);
				if (Monster2.monsterKinds[monster.typeIndex] == 3 && monster.onScreen && monster.state != 10) {
					found = true;
					this.spawnCenterX = monster.getTileX();
					this.spawnCenterY = monster.getTileY();
					if (this.anchorX == -1) {
						this.anchorX = monster.x;
					}
					if (this.anchorY == -1) {
						this.anchorY = monster.y;
					}
					return found;
				}
			}
		}
		return found;
	}

	/**
	 * True while fewer than five Monster2s are on screen; counting stops at five.
	 */
	private static boolean onlyFewUnitsLeft() {
		int count = 0;
		boolean few = true;
		for (int i = 0; i < GameCanvas.actors.size(); ++i) {
			if (GameCanvas.actors.elementAt(i) instanceof Monster2 && ((Monster2) GameCanvas.actors.elementAt(i)).onScreen && ++count >= 5) {
				few = false;
				break;
			}
		}
		return few;
	}

	/**
	 * Only on-screen Monster2s count, so enemies outside the view do not block an exit.
	 */
	private static boolean anyUnitAlive() {
		boolean alive = false;
		for (int i = 0; i < GameCanvas.actors.size(); ++i) {
			if (GameCanvas.actors.elementAt(i) instanceof Monster2 && ((Monster2) GameCanvas.actors.elementAt(i)).onScreen) {
				alive = true;
				break;
			}
		}
		return alive;
	}

	/**
	 * Starts the fight with both fade bars at 160, covering the screen, then shrinks them: 160
	 * falls by 13 per frame and reaches -9 on the 13th step, after which the next frame ends the
	 * fade and starts the music.
	 */
	private void enterFight() {
		this.setState(3);
		this.fadeClosing = true;
		this.fadeAlpha = 160;
		this.fadeDone = false;
	}

	/**
	 * Starts the closing fade from 0; when the bars reach 160, updateFade switches by nextState: 1
	 * to state 4, 2 to the menu with hasSave set, 3 to a new loader thread.
	 */
	protected final void enterState(final int nextState) {
		this.fadeClosing = false;
		this.fadeAlpha = 0;
		this.fadeDone = false;
		this.nextState = nextState;
	}

	/**
	 * Both directions clear the keys when done, so presses made during the fade are dropped.
	 */
	private final void updateFade() {
		if (this.fadeClosing) {
			if (this.fadeAlpha <= 0) {
				this.fadeDone = true;
				clearKeys();
				this.startMusic();
			} else {
				this.fadeAlpha -= 13;
			}
		} else if (this.fadeAlpha >= 160) {
			this.fadeDone = true;
			clearKeys();
		} else {
			this.fadeAlpha += 13;
		}
		if (this.fadeDone && !this.fadeClosing) {
			if (this.nextState == 1) {
				this.showState4();
				return;
			}
			if (this.nextState == 2) {
				this.startMenu(true);
				return;
			}
			if (this.nextState == 3) {
				this.setState(8);
				// Same loader sequence as the menu's, started here for map changes requested
				// through enterState(3).
				new Thread() {
					public final void run() {
						try {
							GameCanvas.this.script.registers[12] = 0;
							ActionBank.imageCache.clear();
							GameCanvas.this.loadImage = GameUtil.loadImage("/other/load");
							GameCanvas.this.resetGame();
							GameCanvas.this.script.load("/script/load.scr");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}.start();
			}
		}
	}

	private void showState4() {
		this.setState(4);
	}

	/**
	 * The bars grow from the top and bottom edges; at 160 each covers half of the 320-pixel
	 * height.
	 */
	private void drawFade(final Graphics graphics) {
		graphics.setGrayScale(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, this.fadeAlpha);
		graphics.fillRect(0, 320 - this.fadeAlpha, 240, this.fadeAlpha);
	}

	private static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs on a loader thread while the loop shows state 8: clears actors, effects, captions and
	 * caches, pauses the script and sets register 15 to -1, then creates the map and hero once and
	 * reuses them. The 50 ms sleeps between loadStep values let the bar advance visibly. Chapter
	 * 98 loads map 99, and maps 9 and 10 get a companion.
	 */
	private final void resetGame() {
		this.slowMotion = false;
		this.anchorX = -1;
		this.anchorY = -1;
		this.targetType = -1;
		this.caption = null;
		this.companion = null;
		this.captionQueue.removeAllElements();
		GameCanvas.actors.removeAllElements();
		this.backEffects.removeAllElements();
		this.effects.removeAllElements();
		this.foreEffects.removeAllElements();
		this.ringActive = false;
		this.script.registers[15] = -1;
		this.ringTimer = 0;
		Cell.imageCache.clear();
		this.releaseEffects();
		GameCanvas.instance.script.registers[10] = 0;
		this.script.paused = true;
		this.dialogVisible = false;
		System.gc();
		if (GameCanvas.map == null) {
			GameCanvas.map = new MapRenderer();
		}
		this.loadStep = 1;
		sleep(50L);
		if (GameCanvas.hero == null) {
			GameCanvas.hero = new HeroRider();
		}
		GameCanvas.hero.initStats();
		this.loadStep = 3;
		sleep(50L);
		GameCanvas.map.loadMap(this.chapter + 1);
		GameCanvas.map.cameraX = this.startParams[1];
		GameCanvas.map.cameraY = this.startParams[2];
		this.loadStep = 4;
		sleep(50L);
		GameCanvas.actors.addElement(GameCanvas.hero);
		this.loadStep = 5;
		sleep(50L);
		GameCanvas.hero.setTilePosition(this.startParams[3], this.startParams[4], this.startParams[5]);
		this.loadStep = 6;
		this.loadStep = 7;
		sleep(50L);
		if (GameCanvas.map.mapId == 9 || GameCanvas.map.mapId == 10) {
			this.companion = new Companion();
		}
		this.loadStep = 10;
		// Cleared only after loading ends, so the menu cannot start a second loader meanwhile.
		this.loaderRunning = false;
		this.createMusic();
	}

	private void unloadMenu() {
		this.menuImages = null;
		this.menuItems = null;
		System.gc();
	}

	/**
	 * Shows up to ten lines from listPage * 10 at y 35 onward, with the page as "current/total" on
	 * the back soft key, for example "2/3".
	 */
	private void drawList(final Graphics graphics) {
		this.drawFrame(graphics, 0, 0, 240, 320);
		graphics.setColor(16777215);
		if (this.listTitle != null) {
			graphics.drawString(this.listTitle, 120, GameCanvas.titleY, Graphics.HCENTER | Graphics.BASELINE);
		}
		graphics.setColor(255, 255, 255);
		final int first = this.listPage * 10;
		for (int i = 0; i < 10; ++i) {
			if (first + i >= this.listItems.length) {
				break;
			}
			graphics.drawString(this.listItems[i + first], 15, 35 + GameCanvas.fontHeight * i, 0);
		}
		drawSoftKeys(graphics, "\u786e\u5b9a", this.listPage + 1 + "/" + (this.listPageMax + 1));
	}

	/**
	 * Paging clamps at the first and last page; confirm returns to returnState, drops the list and
	 * resumes the script.
	 */
	private void updateList() {
		if (isPressed(4096) || isPressed(512)) {
			++this.listPage;
			if (this.listPage >= this.listPageMax + 1) {
				this.listPage = this.listPageMax;
				return;
			}
		} else if (isPressed(2048) || isPressed(8)) {
			--this.listPage;
			if (this.listPage <= 0) {
				this.listPage = 0;
				return;
			}
		} else if (isPressed(32768) || isPressed(64) || isPressed(262144)) {
			this.setState(this.returnState);
			this.listItems = null;
			this.listPage = 0;
			this.script.paused = false;
			System.gc();
		}
	}

	// sorts on-screen actors by depth; off-screen cells are appended unsorted
	private void sortActors() {
		// Locks the actors Vector while rebuilding it. Visible sprites end up in ascending y:
		// quickSort sorts descending and they are added back from the end, so sprites lower on
		// screen draw later. Cells whose box lies fully outside 240 x 320 follow them in their
		// previous relative order.
		synchronized (GameCanvas.actors) {
			final int size = GameCanvas.actors.size();
			if (size == 0) {
				return;
			}
			for (int i = 0; i < size; ++i) {
				final Object element = GameCanvas.actors.elementAt(i);
				if (element instanceof Cell) {
					final Cell cell = (Cell) element;
					if (cell.screenX + cell.width <= 0 || cell.screenY + cell.height <= 0 || cell.screenX >= 240 || cell.screenY >= 320) {
						this.hiddenActors.addElement(element);
						continue;
					}
				}
				this.visibleActors.addElement(element);
			}
			final int visibleCount = this.visibleActors.size();
			this.sortedSprites = new Sprite[visibleCount];
			this.visibleActors.copyInto(this.sortedSprites);
			this.quickSort(0, visibleCount - 1);
			GameCanvas.actors.removeAllElements();
			for (int j = this.sortedSprites.length - 1; j >= 0; --j) {
				GameCanvas.actors.addElement(this.sortedSprites[j]);
			}
			for (int k = 0; k < this.hiddenActors.size(); ++k) {
				GameCanvas.actors.addElement(this.hiddenActors.elementAt(k));
			}
			this.visibleActors.removeAllElements();
			this.hiddenActors.removeAllElements();
			this.sortedSprites = null;
		}
	}

	/**
	 * Partition sort of sortedSprites by descending y, using the first element's y as pivot;
	 * sprites with equal y may change order.
	 */
	private void quickSort(final int low, final int high) {
		int left = low;
		int right = high;
		final int pivot = this.sortedSprites[left].y;
		while (left < right) {
			while (this.sortedSprites[left].y > pivot) {
				++left;
			}
			while (this.sortedSprites[right].y < pivot) {
				--right;
			}
			if (left <= right) {
				final Sprite sprite = this.sortedSprites[left];
				this.sortedSprites[left] = this.sortedSprites[right];
				this.sortedSprites[right] = sprite;
				++left;
				--right;
			}
		}
		if (right > low) {
			this.quickSort(low, right);
		}
		if (left < high) {
			this.quickSort(left, high);
		}
	}

	/**
	 * Lines start at y 300 and rise one pixel per frame until the top line reaches 20 - lines *
	 * fontHeight: 12 lines of 16 pixels give an end of -172, about 472 frames or 24 seconds.
	 */
	public final void showScrollText(final String text, final int returnState, final boolean skippable) {
		this.returnState = returnState;
		this.scrollBackground = null;
		this.skippable = skippable;
		this.listItems = GameUtil.wrapText(GameCanvas.font, text, 210);
		this.scrollY = 320 - 40 + 20;
		this.scrollEnd = -(this.listItems.length * GameCanvas.fontHeight) + 20;
		this.setState(10);
	}

	/**
	 * Text is clipped to the band from y 20 to 300; over a background image it is drawn black,
	 * otherwise white in a frame.
	 */
	private void drawScroll(final Graphics graphics) {
		fillBackground(0, graphics);
		if (this.scrollBackground != null) {
			graphics.drawImage(this.scrollBackground, 120, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
			graphics.setColor(0);
		} else {
			this.drawFrame(graphics, 0, 0, 240, 320);
			graphics.setColor(16777215);
		}
		graphics.setClip(0, 20, 240, 320 - 40);
		for (int i = 0; i < this.listItems.length; ++i) {
			graphics.drawString(this.listItems[i], 15, this.scrollY + i * GameCanvas.fontHeight, 0);
		}
		if (this.skippable) {
			graphics.setClip(0, 320 - 20, 240, 20);
			graphics.setColor(16777215);
			drawSoftKeys(graphics, "\u8df3\u8fc7", null);
		}
	}

	private void updateScroll() {
		// The post-decrement compares the old value, so the text moves one more pixel on the frame
		// it ends. Mask 262144 skips when allowed or in debug mode.
		if (this.scrollY-- <= this.scrollEnd || ((this.skippable || GameCanvas.debugMode) && isPressed(262144))) {
			this.setState(this.returnState);
			this.script.paused = false;
			this.scrollBackground = null;
			System.gc();
		}
	}

	/**
	 * Shows /eff/ plus name in state 11 for a little over 3 seconds of wall time, then returns to
	 * returnState and resumes the script.
	 */
	public final void showImage(final String name, final int returnState) {
		this.returnState = returnState;
		this.overlayImage = GameUtil.loadImage("/eff/" + name);
		this.imageStartTime = System.currentTimeMillis();
		this.setState(11);
	}

	private void drawImageOverlay(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.overlayImage, 120, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void updateImageOverlay() {
		if (System.currentTimeMillis() - this.imageStartTime > 3000L) {
			this.script.paused = false;
			this.overlayImage = null;
			this.setState(this.returnState);
		}
	}

	/**
	 * Camera tiles are 16 pixels, so they are shifted left by 4; after the fade the current
	 * chapter reloads with these positions.
	 */
	public final synchronized void setMapParams(final int mapId, final int cameraTileX, final int cameraTileY, final int tileX, final int tileY, final int direction) {
		this.startParams = new int[] { mapId, cameraTileX << 4, cameraTileY << 4, tileX, tileY, direction };
		this.enterState(3);
	}

	/**
	 * Takes a one-based chapter: 5 becomes chapter 4, which is saved, while chapter 0 and values
	 * of 18 or more are not saved. The music stops and the map reloads after the fade.
	 */
	public final synchronized void startMapChapter(final int chapter) {
		this.chapter = chapter - 1;
		this.stopMusic();
		this.closeMusic();
		if (this.chapter > 0 && this.chapter < 18) {
			this.saveChapter();
		}
		this.enterState(3);
	}

	/**
	 * An unknown name or out-of-range index does nothing. The index steps back after each
	 * removeSelf so the next element is not skipped when the unit leaves actors.
	 */
	public static void removeUnitsNamed(final String name) {
		final int index = Monster2.indexOf(name);
		if (index < 0 || index >= Monster2.monsterNames.length) {
			return;
		}
		for (int i = 0; i < GameCanvas.actors.size(); ++i) {
			if (GameCanvas.actors.elementAt(i) instanceof Monster2) {
				final Monster2 monster = (Monster2) GameCanvas.actors.elementAt(i);
				if (monster.typeIndex == index) {
					monster.removeSelf();
					--i;
				}
			}
		}
	}

	/**
	 * Each unload call has to take the element out of actors, since the index steps back after
	 * every call.
	 */
	public static void unloadMonsters() {
		for (int i = 0; i < GameCanvas.actors.size(); ++i) {
			if (GameCanvas.actors.elementAt(i) instanceof Monster2) {
				((Monster2) GameCanvas.actors.elementAt(i)).unload();
				--i;
			}
		}
	}

	/**
	 * Negative tiles are ignored; unlike addEnemySpawn there is no upper bound test against the
	 * map size.
	 */
	public static void addUnit(final String name, final int tileX, final int tileY) {
		if (tileX < 0 || tileY < 0) {
			return;
		}
		GameCanvas.actors.addElement(Monster2.spawnByName(name, tileX, tileY));
	}

	public static void setHeroPosition(final int tileX, final int tileY, final int direction) {
		GameCanvas.hero.setTilePosition(tileX, tileY, direction);
	}

	/**
	 * With typeIndex == -1 this counts every Monster2 except one excluded kind. If indexOf returns -1 for
	 * a name, the caller gets that count rather than a count of one kind.
	 */
	private static int countUnits(final int typeIndex) {
		int count = 0;
		for (int i = 0; i < GameCanvas.actors.size(); ++i) {
			if (GameCanvas.actors.elementAt(i) instanceof Monster2) {
				final Monster2 monster = (Monster2) GameCanvas.actors.elementAt(i);
				if (typeIndex == -1 && monster.typeIndex != Monster2.indexOf("\u72d9\u51fb\u624b")) {
					++count;
				} else if (monster.typeIndex == typeIndex) {
					++count;
				}
			}
		}
		return count;
	}

	/**
	 * Draws a boxed panel: dark and light border lines inset 0 to 4 pixels, a dark fill inside and
	 * four 9 x 9 corner pieces from cornerImage with transforms 0, 5, 1 and 7. Lines start 9
	 * pixels in from each corner so the corner pieces cover their ends.
	 */
	private void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(72, 27, 1);
		graphics.drawLine(x + 9, y, x + width - 9, y);
		graphics.drawLine(x, y + 9, x, y + height - 9);
		graphics.drawLine(x + width - 1, y + 9, x + width - 1, y + height - 9);
		graphics.drawLine(x + 9, y + height - 1, x + width - 9, y + height - 1);
		graphics.setColor(176, 133, 44);
		graphics.drawRect(x + 9, y + 1, width - 18, 1);
		graphics.drawRect(x + 1, y + 9, 1, height - 18);
		graphics.drawRect(x + width - 3, y + 9, 1, height - 18);
		graphics.drawRect(x + 9, y + height - 3, width - 18, 1);
		graphics.setColor(72, 27, 1);
		graphics.drawLine(x + 9, y + 3, x + width - 9, y + 3);
		graphics.drawLine(x + 3, y + 9, x + 3, y + height - 9);
		graphics.drawLine(x + width - 4, y + 9, x + width - 4, y + height - 9);
		graphics.drawLine(x + 9, y + height - 4, x + width - 9, y + height - 4);
		graphics.setColor(26, 13, 0);
		graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
		GameUtil.drawTransformedRegion(graphics, this.cornerImage, x, y, 0, 0, 9, 9, 0);
		GameUtil.drawTransformedRegion(graphics, this.cornerImage, x + width - 9, y, 0, 0, 9, 9, 5);
		GameUtil.drawTransformedRegion(graphics, this.cornerImage, x, y + height - 9, 0, 0, 9, 9, 1);
		GameUtil.drawTransformedRegion(graphics, this.cornerImage, x + width - 9, y + height - 9, 0, 0, 9, 9, 7);
		graphics.setClip(0, 0, 240, 320);
	}

	public final void startTransition(final int background, final int arg, final int overlayKind, final String path) {
		// Kind 99 plays the hero's own animation, and path is unused in that case.
		if (overlayKind == 99) {
			this.overlayBackground = background;
			this.overlayKind = overlayKind;
			this.overlayArg = arg;
			this.overlayActive = true;
		} else {
			this.overlayAnim = new ActionBank(path);
			this.overlayBackground = background;
			this.overlayKind = overlayKind;
			this.overlayArg = arg;
			this.overlayActive = true;
		}
	}

	/**
	 * Kind 99 draws the hero's mount and rider at their screen position, 42 pixels lower for the
	 * top HUD strip. Other kinds draw the overlay at screen center; on map 99 a blinking prompt is
	 * shown and blinkTimer is advanced here, because run does no state updates while the overlay
	 * is active.
	 */
	private void drawTransition(final Graphics graphics) {
		if (this.overlayBackground == 0) {
			fillBackground(0, graphics);
		}
		if (this.overlayKind == 99) {
			final int screenX = GameCanvas.hero.x - GameCanvas.map.cameraX;
			final int screenY = GameCanvas.hero.y - GameCanvas.map.cameraY + 42;
			GameCanvas.hero.horseAnim.drawSequence(GameCanvas.hero.direction, graphics, screenX, screenY);
			GameCanvas.hero.roleAnim.drawSequence(GameCanvas.hero.direction + 20, graphics, screenX, screenY);
		} else {
			this.overlayAnim.drawSequence(this.overlayKind, graphics, 240 / 2, 320 / 2);
			if (GameCanvas.map.mapId == 99) {
				// The prompt depends on total memory: a reported total of 7 MiB or more, since the
				// shift leaves whole MiB, shows the first text and less shows the second.
				if (compat.Runtime.getRuntime().totalMemory() >> 20 > 6L) {
					if (this.blinkTimer % 4 < 2) {
						GameUtil.drawOutlinedString(graphics, "\u8bf7\u4f7f\u7528\u624b\u673a\u624d\u80fd\u7ee7\u7eed\u6e38\u620f", 240 / 2, 320 - 42, Graphics.HCENTER | Graphics.BASELINE, 0, 16777215);
					} else {
						GameUtil.drawOutlinedString(graphics, "\u8bf7\u4f7f\u7528\u624b\u673a\u624d\u80fd\u7ee7\u7eed\u6e38\u620f", 240 / 2, 320 - 42, Graphics.HCENTER | Graphics.BASELINE, 0, 16776960);
					}
				} else if (this.blinkTimer % 4 < 2) {
					GameUtil.drawOutlinedString(graphics, "\u4efb\u610f\u952e\u7ee7\u7eed", 240 / 2, 320 - 42, Graphics.HCENTER | Graphics.BASELINE, 0, 16777215);
				} else {
					GameUtil.drawOutlinedString(graphics, "\u4efb\u610f\u952e\u7ee7\u7eed", 240 / 2, 320 - 42, Graphics.HCENTER | Graphics.BASELINE, 0, 16776960);
				}
				if (this.blinkTimer < 120) {
					++this.blinkTimer;
				} else {
					this.blinkTimer = 0;
				}
			}
		}
	}

	/**
	 * Kind 99 plays the hero's sequence direction + 20 once and ends when it is idle. Other kinds
	 * with a loop count other than -1 end when their sequence is idle, and with -1 they run until
	 * any key is held; for these kinds a reported total memory of 7 MiB or more keeps the overlay
	 * active. On ending, the script resumes.
	 */
	private void updateOverlay() {
		if (this.overlayKind == 99) {
			GameCanvas.hero.roleAnim.playSequence(GameCanvas.hero.direction + 20, 1);
			if (!GameCanvas.hero.roleAnim.isSequenceIdle(GameCanvas.hero.direction + 20)) {
				return;
			}
		} else {
			this.overlayAnim.playSequence(this.overlayKind, this.overlayArg);
			if (this.overlayArg != -1 || !anyKeyHeld()) {
				if (this.overlayArg == -1 || !this.overlayAnim.isSequenceIdle(this.overlayKind)) {
					return;
				}
			}
			if (compat.Runtime.getRuntime().totalMemory() >> 20 > 6L) {
				return;
			}
		}
		this.overlayActive = false;
		this.script.paused = false;
	}

	/**
	 * Rejects tiles outside the map and adds the unit in state 10 with spawnFlag 1; findTargetUnit
	 * skips units in state 10.
	 */
	public static void addEnemySpawn(final String name, final int tileX, final int tileY) {
		if (tileX < 0 || tileY < 0) {
			return;
		}
		if (tileX >= GameCanvas.map.cols || tileY >= GameCanvas.map.rows) {
			return;
		}
		final Monster2 monster = Monster2.spawnByName(name, tileX, tileY);
		monster.spawnFlag = 1;
		monster.state = 10;
		GameCanvas.actors.addElement(monster);
	}

	/**
	 * Music pauses when the canvas is hidden and resumes when it is shown again, except on the
	 * logo, cover and loading screens.
	 */
	protected final void hideNotify() {
		if (this.state != 0 && this.state != 1 && this.state != 8) {
			this.stopMusic();
		}
	}

	protected final void showNotify() {
		if (this.state != 0 && this.state != 1 && this.state != 8) {
			this.startMusic();
		}
	}

	/**
	 * Record 1 of store "SanAct" holds one int, capped at 17.
	 */
	private void saveChapter() {
		try {
			this.recordStore = RecordStore.openRecordStore("SanAct", true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			if (this.chapter > 17) {
				dataOutputStream.writeInt(17);
			} else {
				dataOutputStream.writeInt(this.chapter);
			}
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			if (this.recordStore.getNumRecords() == 0) {
				this.recordStore.addRecord(byteArray, 0, byteArray.length);
			} else {
				this.recordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
			dataOutputStream.close();
			this.recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.recordStore = null;
	}

	/**
	 * A missing or empty store leaves chapter 98, the new-game value; an error keeps whatever
	 * chapter was set before.
	 */
	private void loadChapter() {
		if (!hasRecordStore("SanAct")) {
			this.chapter = 98;
		} else {
			try {
				this.recordStore = RecordStore.openRecordStore(
						"SanAct", false);
				if (this.recordStore.getNumRecords() == 0) {
					this.chapter = 98;
				} else {
					final byte[] record = this.recordStore.getRecord(1);
					final DataInputStream dataInputStream = new DataInputStream(
							new ByteArrayInputStream(record));
					this.chapter = dataInputStream.readInt();
					dataInputStream.close();
				}
				this.recordStore.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.recordStore = null;
		}
	}

	/**
	 * listRecordStores returns null when the suite has no record stores.
	 */
	private static boolean hasRecordStore(final String name) {
		boolean found = false;
		final String[] stores = RecordStore.listRecordStores();
		if (stores == null) {
			return false;
		}
		int i = stores.length;
		while (--i >= 0) {
			if (stores[i].equals(name)) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void startMusic() {
		// The player starts only from prefetched and only when volume is above 0.
		if (this.volume != 0 && this.music != null && this.music.getState() == Player.PREFETCHED) {
			try {
				this.music.start();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stopping also rewinds to the start, so the tune restarts from the beginning after hideNotify
	 * and showNotify.
	 */
	private void stopMusic() {
		if (this.music != null && this.music.getState() == Player.STARTED) {
			try {
				this.music.stop();
				this.music.setMediaTime(0L);
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Odd chapters use /2.mid and even ones, 98 included, /3.mid; the player loops without end and
	 * is left prefetched, the state startMusic requires. Volume index 3, 2, 1 and 0 sets levels
	 * 100, 70, 30 and 0.
	 */
	private void createMusic() {
		String path = null;
		switch (this.chapter % 2) {
			case 1: {
				path = "/2.mid";
				break;
			}
			case 0:
			default: {
				path = "/3.mid";
				break;
			}
		}
		final InputStream stream = this.getClass().getResourceAsStream(path);
		try {
			this.music = Manager.createPlayer(stream, "audio/midi");
			this.music.realize();
			this.music.prefetch();
			this.music.setLoopCount(-1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.volumeControl = (VolumeControl) this.music.getControl("VolumeControl");
		switch (this.volume) {
			case 3: {
				this.volumeControl.setLevel(100);
				break;
			}
			case 2: {
				this.volumeControl.setLevel(70);
				break;
			}
			case 1: {
				this.volumeControl.setLevel(30);
				break;
			}
			case 0: {
				this.volumeControl.setLevel(0);
				break;
			}
		}
	}

	private void closeMusic() {
		if (this.music == null) {
			return;
		}
		this.music.close();
		this.music = null;
	}

	/**
	 * Returns the array itself, so the caller's changes alter what saveSettings writes.
	 */
	static byte[] getUpgradeLevels(final GameCanvas canvas) {
		return canvas.upgradeLevels;
	}

	/**
	 * Only sets the field; saveSettings has to be called to persist it.
	 */
	static byte setSmsCredits(final GameCanvas canvas, final byte smsCredits) {
		canvas.smsCredits = smsCredits;
		return smsCredits;
	}
}
