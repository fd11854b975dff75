package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and plays it through the canvas's keys. */
final class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameCanvas canvas;

	/** Runs the MIDlet in the host as the tests start it. */
	static void launch()
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.SanMidlet" });
	}

	/** Runs the MIDlet as a player starts it and waits for the main menu. */
	static GameCanvas start() throws Exception
	{
		launch();
		until("the logo", () -> GameCanvas.instance != null && GameCanvas.instance.script != null);
		canvas = GameCanvas.instance;
		until("the menu", () -> {
			key('0');
			return canvas.state == 2;
		});
		return canvas;
	}

	/** The host alone, with no game started: enough for the classes that draw and read fonts. */
	static void host()
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory" });
	}

	/** Holds a key until the game loop has run a whole frame on it, so its effect can be read at once. */
	static void key(int code)
	{
		long frame = GameCanvas.frameCount + 2;
		canvas.keyPressed(code);
		until("a frame", () -> GameCanvas.frameCount >= frame || canvas.quitRequested);
		canvas.keyReleased(code);
	}

	/** Presses a key until the condition holds. */
	static void keyUntil(int code, String what, BooleanSupplier condition)
	{
		until(what, () -> {
			if (condition.getAsBoolean()) {
				return true;
			}
			key(code);
			return condition.getAsBoolean();
		});
	}

	/** Moves the menu cursor to a row and selects it. */
	static void menu(int row)
	{
		keyUntil(DOWN, "menu row " + row, () -> canvas.menuIndex == row);
		key(FIRE);
	}

	/** Selects a menu row that loads a chapter and waits until its stage is in play. */
	static void load(int row, int map)
	{
		menu(row);
		playing(map);
	}

	/** Waits until the map is loaded, faded in and its opening dialogs are read. */
	static void playing(int map)
	{
		until("map " + map, () -> canvas.state == 3 && GameCanvas.map.mapId == map && GameCanvas.hero != null
				&& canvas.script.registers[10] == 1 || closeDialogs(), 120000);
	}

	/** Pages through an open dialog or text list; false, so it can stand in a wait. */
	static boolean closeDialogs()
	{
		if (canvas.dialogVisible || canvas.state == 6 || canvas.overlayActive) {
			key(FIRE);
		}
		return false;
	}

	/** Saves a chapter in "SanAct" as the game does, for Continue to load. */
	static void saveChapter(int chapter)
	{
		canvas.chapter = chapter;
		call(canvas, "saveChapter");
	}

	/** A private field of the game, read as the code holds it. */
	static Object field(Object target, String name)
	{
		try {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs a private method of the game. */
	static void call(Object target, String name)
	{
		try {
			java.lang.reflect.Method method = target.getClass().getDeclaredMethod(name);
			method.setAccessible(true);
			method.invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static Monster2 find(String name)
	{
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			Object actor = GameCanvas.actors.elementAt(i);
			if (actor instanceof Monster2 && ((Monster2) actor).typeIndex == Monster2.indexOf(name)) {
				return (Monster2) actor;
			}
		}
		return null;
	}

	static int count(Class<?> type)
	{
		int n = 0;
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			if (type.isInstance(GameCanvas.actors.elementAt(i))) {
				n++;
			}
		}
		return n;
	}

	static void until(String what, BooleanSupplier condition)
	{
		until(what, condition, 60000);
	}

	/**
	 * The time is counted in the game's 50 ms frames, so a slow machine is given the frames it needs;
	 * a game loop that runs no frames fails at five times the time.
	 */
	static void until(String what, BooleanSupplier condition, long millis)
	{
		long frames = GameCanvas.frameCount + millis / 50, end = System.currentTimeMillis() + 5 * millis;
		while (!condition.getAsBoolean()) {
			if (GameCanvas.frameCount > frames || System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + (canvas == null ? -1 : canvas.state) + ")");
			}
			sleep(20);
		}
	}

	static void sleep(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
