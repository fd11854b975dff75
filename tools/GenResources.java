/*
 * Generates the game's resource files under an output folder. It writes flat-colour PNGs and
 * binary action banks, one image each with per-frame hitboxes. It also writes a monster table,
 * tile maps with spawn codes, scripts whose jumps name labels, a help string and two MIDI tunes.
 * Every binary writer calls begin() and writes through the shared static data stream, then calls
 * end(path) to save the buffer, so files are produced one at a time in the order main calls them.
 * image() writes its PNG straight to disk and does not touch that buffer.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources in their plainest working form: blank placeholder images, the
 * action banks, the monster table, the maps, the scripts, the help text and two short MIDI tunes.
 * Run from the project folder: java tools/GenResources.java [output folder]
 */
public class GenResources
{
	/**
	 * Every path below starts with "/", and File(parent, child) joins the child under this folder.
	 */
	static File out;

	public static void main(String[] args) throws IOException
	{
		// With no argument, the files go to src/main/resources.
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		images();
		banks();
		monsters();
		maps();
		scripts();
		help();
		midi("/2.mid", new int[] { 60, 64, 67, 72 });
		midi("/3.mid", new int[] { 57, 60, 64, 69 });
	}

	// ---- files ----

	static DataOutputStream data;
	/**
	 * begin() replaces this buffer, so each file's writes must come between its own begin() and
	 * end().
	 */
	static ByteArrayOutputStream buffer;

	static void begin()
	{
		buffer = new ByteArrayOutputStream();
		data = new DataOutputStream(buffer);
	}

	/**
	 * The parent folders are created on demand. The buffer is written whole and is not cleared
	 * here; the next begin() discards it.
	 */
	static void end(String path) throws IOException
	{
		File file = new File(out, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(file)) {
			stream.write(buffer.toByteArray());
		}
	}

	/** GameUtil.readString: an unsigned short count of chars, then the chars. */
	static void string(String s) throws IOException
	{
		// The count is in chars, not bytes, and writeChars emits two big-endian bytes per char.
		// For example, "ALL" becomes 00 03 followed by six bytes.
		data.writeShort(s.length());
		data.writeChars(s);
	}

	/** A blank placeholder: one flat colour. */
	static void image(String path, int width, int height, int rgb) throws IOException
	{
		// TYPE_INT_RGB has no alpha, so every placeholder is fully opaque.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		File file = new File(out, path);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	static void images() throws IOException
	{
		image("/other/angle.png", 9, 9, 0xB0852C);
		image("/other/line.png", 120, 42, 0x482B01);
		image("/other/hpline.png", 120, 16, 0x301000);
		image("/other/state.png", 120, 40, 0x3A2410);
		image("/other/num.png", 180, 18, 0xE0C060);
		image("/other/cover.png", 240, 320, 0x402018);
		for (int i = 0; i < 3; i++) {
			image("/other/person" + i + ".png", 80, 120, 0x806040 + i * 0x101010);
		}
		image("/other/menu0.png", 52, 84, 0xF0E0A0);
		image("/other/menu1.png", 120, 24, 0x5A3A10);
		image("/other/menu2.png", 120, 24, 0xA07020);
		image("/other/load.png", 120, 30, 0x303030);
		String[] heads = { "hua", "lv", "fei", "liu", "ji", "dun", "yan", "dian", "cao", "xu", "archer", "cavalry", "bing", "footman", "hero" };
		for (int i = 0; i < heads.length; i++) {
			// The colour step adds 0x0A, 0x06 and 0x04 to the three channels. At i = 14 this gives
			// 0xFCA468, so no channel carries into the next.
			image("/head/" + heads[i] + ".png", 40, 40, 0x705030 + i * 0x0A0604);
		}
		image("/map/grass.png", 32, 16, 0x2E6B2E);
		image("/map/cell/2.png", 32, 32, 0x6B5B3B);
		image("/eff/title.png", 160, 60, 0x8A1010);
		image("/eff/boss.png", 160, 100, 0x501010);
		image("/eff/scroll.png", 240, 280, 0xD8C8A0);
	}

	// ---- action banks ----

	/** Four signed 16-bit values packed high to low, as frame times and key regions are read. */
	static long pack(int x, int y, int w, int h)
	{
		// Each value is masked to 16 bits so a negative one cannot fill the higher fields with
		// sign bits. The cast to long comes before the shift because an int shifted by 48 would
		// move by only 16. For example, pack(-10, -20, 20, 20) = 0xFFF6FFEC00140014.
		return ((long) (x & 0xFFFF) << 48) | ((long) (y & 0xFFFF) << 32) | ((long) (w & 0xFFFF) << 16) | (h & 0xFFFF);
	}

	/** A sequence: frame count, duration per frame and the hitbox of every frame. */
	static class Seq
	{
		int frames;
		int duration;
		long box;

		Seq(int frames, int duration, long box)
		{
			this.frames = frames;
			this.duration = duration;
			this.box = box;
		}
	}

	/**
	 * One image a bank, drawn whole with its centre on x and its bottom on y; each frame is that
	 * image, with its own hitbox.
	 */
	static void bank(String path, String imageName, int width, int height, int rgb, List<Seq> seqs) throws IOException
	{
		image("/imgAct/" + imageName + ".png", width, height, rgb);
		begin();
		// The bank holds one image, whose source rectangle is the whole image.
		data.writeByte(1);
		data.writeLong(pack(0, 0, width, height));
		// The image name is counted in UTF-8 bytes with an int length, a different format from
		// string().
		byte[] name = imageName.getBytes("UTF-8");
		data.writeInt(name.length);
		data.write(name);
		// The sequence count is written as one byte, so only its low 8 bits survive; the hero's 36
		// and the monsters' 32 fit.
		data.writeByte(seqs.size());
		for (Seq seq : seqs) {
			data.writeByte(seq.frames);
			for (int f = 0; f < seq.frames; f++) {
				// Each frame repeats the sequence's duration and hitbox.
				data.writeShort(seq.duration);
				data.writeLong(seq.box);
				data.writeByte(1);
				data.writeByte(0);
				// Offsets of -width/2 and -height put the image's top-left so its centre sits on x
				// and its bottom on y; the 24×40 hero draws from (-12, -40).
				data.writeShort(-width / 2);
				data.writeShort(-height);
				data.writeByte(0);
			}
		}
		end(path);
	}

	/**
	 * Builds count identical sequences, for banks whose sequences differ only by index.
	 */
	static List<Seq> same(int count, int frames, int duration, long box)
	{
		List<Seq> seqs = new ArrayList<Seq>();
		for (int i = 0; i < count; i++) {
			seqs.add(new Seq(frames, duration, box));
		}
		return seqs;
	}

	/** The body standing on (x, y), and the reach of a blow in directions 0 up, 1 down, 2 left, 3 right. */
	static final long BODY = pack(-10, -20, 20, 20);
	/**
	 * Each reach is the 20 px body widened by 24 px toward the blow. Up covers y -44..0, down y
	 * -20..24, left x -34..10 and right x -10..34.
	 */
	static final long[] REACH = { pack(-12, -44, 24, 44), pack(-12, -20, 24, 44), pack(-34, -20, 44, 20), pack(-10, -20, 44, 20) };

	/**
	 * Builds four sequences in direction order 0 to 3, so REACH[d] lands at offset d within each
	 * group.
	 */
	static List<Seq> blows(int frames, int duration)
	{
		List<Seq> seqs = new ArrayList<Seq>();
		for (int d = 0; d < 4; d++) {
			seqs.add(new Seq(frames, duration, REACH[d]));
		}
		return seqs;
	}

	static void banks() throws IOException
	{
		bank("/logo.bin", "logo", 120, 60, 0xC0C0C0, same(1, 15, 100, 0));
		bank("/other/font.bin", "font", 64, 24, 0xF0D070, same(1, 2, 200, 0));
		bank("/eff/combo.bin", "combo", 40, 14, 0xE04040, same(2, 2, 200, 0));

		// Hero: walk, attack 1, hurt, death, attack 2, skill, skill 2, attack 3, attack 4.
		List<Seq> role = same(4, 2, 150, BODY);
		// Each group holds four sequences, so the hero bank has 36. Walk is 0-3, attack 1 is 4-7,
		// hurt 8-11, death 12-15, attack 2 16-19, skill 20-23, skill 2 24-27, attack 3 28-31 and
		// attack 4 32-35.
		role.addAll(blows(3, 100));
		role.addAll(same(4, 2, 100, BODY));
		role.addAll(same(4, 4, 200, BODY));
		role.addAll(blows(3, 100));
		// The skill boxes span 96 px wide, from 60 px above the feet to 20 px below.
		role.addAll(same(4, 4, 150, pack(-48, -60, 96, 80)));
		role.addAll(same(4, 6, 100, pack(-48, -60, 96, 80)));
		role.addAll(blows(3, 100));
		role.addAll(blows(3, 100));
		bank("/hero/role.bin", "role", 24, 40, 0xD02020, role);
		bank("/hero/horse1.bin", "horse1", 40, 28, 0x8B4513, same(4, 2, 150, BODY));
		bank("/monster/horse2.bin", "horse2", 40, 28, 0x6B4423, same(5, 2, 150, BODY));
		bank("/eff/car.bin", "car", 40, 40, 0x806030, same(2, 2, 200, pack(-20, -40, 40, 40)));
		bank("/eff/lock.bin", "lock", 48, 16, 0x40A0FF, same(1, 2, 100, 0));
		bank("/eff/blood.bin", "blood", 12, 12, 0xFF0000, same(1, 2, 100, 0));
		bank("/eff/soul.bin", "soul", 10, 10, 0x80E0FF, same(1, 2, 100, 0));
		String[] items = { "box", "book", "sword", "armor", "chicken", "meat", "drink" };
		for (int i = 0; i < items.length; i++) {
			bank("/eff/" + items[i] + ".bin", items[i], 16, 16, 0xC0A000 + i * 0x000C20, same(1, 1, 200, pack(-8, -16, 16, 16)));
		}
		bank("/eff/fire.bin", "fire", 24, 24, 0xFF8000, same(5, 1, 100, pack(-16, -24, 32, 32)));
		// The arrow bank holds 52 one-frame sequences that share a 16×32 box.
		bank("/eff/arrow.bin", "arrow", 8, 8, 0xE0E0E0, same(52, 1, 100, pack(-8, -8, 16, 32)));
		bank("/eff/thorn.bin", "thorn", 16, 16, 0x909090, same(7, 1, 100, pack(-8, -16, 16, 16)));
		bank("/eff/dec.bin", "dec", 16, 24, 0x507050, same(4, 2, 300, 0));
		String[] specials = { "hua", "lv", "ji", "dun", "yan", "xu", "dian" };
		for (int i = 0; i < specials.length; i++) {
			bank("/eff/" + specials[i] + "M.bin", specials[i] + "M", 64, 48, 0xA000A0 + i * 0x100000, same(1, 8, 100, pack(-32, -48, 64, 64)));
		}
		bank("/eff/title.bin", "title", 160, 40, 0x600000, same(1, 2, 300, 0));
	}

	// ---- monster table ----

	static final String[] NAMES = { "黑步兵", "弓箭兵", "黄步兵", "步兵首领", "轻骑兵", "重骑兵", "华雄", "吕布", "纪灵",
			"夏侯敦", "颜良", "许褚", "典韦", "步兵将军", "狙击手", "士兵", "将军", "步将" };
	/** The bank each type draws with; 1/14, 3/17 and 10/16 share one. */
	static final String[] LABELS = { "black", "archer", "yellow", "leader", "light", "heavy", "hua", "lv", "ji", "dun",
			"yan", "xu", "dian", "captain", "archer", "soldier", "yan", "leader" };
	/**
	 * KINDS and the arrays below run parallel to NAMES, so index i describes one monster type and
	 * all eighteen arrays must keep the same length and order.
	 */
	static final int[] KINDS = { 0, 2, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 0, 1, 0, 3, 3 };
	static final int[] HEALTH = { 150, 100, 150, 250, 250, 300, 3300, 3600, 3200, 3400, 3300, 3500, 3500, 300, 100, 120, 800, 800 };
	static final int[] ATTACK = { 30, 25, 30, 40, 40, 50, 80, 100, 80, 90, 85, 90, 95, 45, 30, 25, 60, 60 };
	static final int[] DEFENSE = { 5, 3, 5, 8, 8, 10, 15, 20, 15, 18, 16, 18, 18, 10, 3, 4, 10, 10 };
	static final int[] SIZE = { 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	static final int[] RANGE = { 4, 5, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 6, 4, 5, 5 };
	static final int[] SPAWN_DAMAGE = { 0, 0, 0, 0, 0, 0, 150, 180, 150, 160, 150, 170, 170, 0, 0, 0, 0, 0 };

	/**
	 * Each record is the name and the bank label as counted strings, then a kind byte, a second
	 * byte of 3 for kind 3 and 1 otherwise, shorts for health, attack and defense, bytes for size
	 * and range, and a short for spawn damage.
	 */
	static void monsters() throws IOException
	{
		begin();
		// The type count is written as one byte ahead of the records.
		data.writeByte(NAMES.length);
		for (int i = 0; i < NAMES.length; i++) {
			string(NAMES[i]);
			string(LABELS[i]);
			data.writeByte(KINDS[i]);
			data.writeByte(KINDS[i] == 3 ? 3 : 1);
			data.writeShort(HEALTH[i]);
			data.writeShort(ATTACK[i]);
			data.writeShort(DEFENSE[i]);
			data.writeByte(SIZE[i]);
			data.writeByte(RANGE[i]);
			data.writeShort(SPAWN_DAMAGE[i]);
		}
		end("/monster/monster.bin");
		Map<String, Boolean> done = new HashMap<String, Boolean>();
		for (int i = 0; i < LABELS.length; i++) {
			// put returns the previous value, so a label seen before is skipped. A shared bank is
			// written once, with the colour of its first index; for example, "archer" takes the
			// colour of index 1, not 14.
			if (done.put(LABELS[i], Boolean.TRUE) != null) {
				continue;
			}
			// walk 0-3, attack 4-7, hurt and death 8-19, second death 20-31
			List<Seq> seqs = same(4, 2, 150, BODY);
			seqs.addAll(blows(3, 100));
			// Four walk, four attack and 24 single-frame sequences give 32, matching the index
			// ranges noted above.
			seqs.addAll(same(24, 1, 100, BODY));
			bank("/monster/" + LABELS[i] + ".bin", LABELS[i], 24, 36, 0x303080 + i * 0x0A0A00, seqs);
		}
	}

	// ---- maps ----

	static class Level
	{
		int id, cols, rows;
		List<int[]> spawns = new ArrayList<int[]>();
		List<int[]> objects = new ArrayList<int[]>();

		Level(int id, int cols, int rows, int heroCol, int heroRow)
		{
			this.id = id;
			this.cols = cols;
			this.rows = rows;
			// The hero's code 17 is added first, so a later spawn on the same tile would replace
			// it in map().
			spawn(17, heroCol, heroRow);
		}

		/**
		 * spawn and object return the level so calls can be chained.
		 */
		Level spawn(int code, int col, int row)
		{
			spawns.add(new int[] { code, col, row });
			return this;
		}

		Level object(int type, int x, int y)
		{
			objects.add(new int[] { type, x, y });
			return this;
		}
	}

	/** Spawn codes: 1 黑步兵, 2 黄步兵, 3 轻骑兵, 4 重骑兵, 5 弓箭兵, 6 thorn, 8 步兵首领, 9 步兵将军, 19 狙击手, 20 decoration, 17 the hero. */
	static void maps() throws IOException
	{
		List<Level> levels = new ArrayList<Level>();
		// Map 99 gets the first level's layout and is handled by its own branches in the init and
		// end scripts.
		levels.add(new Level(99, 20, 20, 6, 12).spawn(1, 8, 12).spawn(1, 4, 12).spawn(1, 9, 11));
		levels.add(new Level(1, 20, 30, 10, 26).spawn(1, 7, 20).spawn(1, 13, 18).spawn(5, 10, 12).object(27, 40, 360));
		levels.add(new Level(2, 20, 30, 10, 26).spawn(2, 7, 18).spawn(2, 13, 16).spawn(19, 2, 6).spawn(20, 3, 24).object(27, 260, 300));
		levels.add(new Level(3, 20, 20, 10, 17).spawn(1, 6, 12).spawn(1, 14, 10));
		levels.add(new Level(4, 70, 20, 3, 10).spawn(3, 20, 8).spawn(3, 40, 12).spawn(5, 55, 5).object(27, 480, 160));
		levels.add(new Level(5, 20, 30, 5, 26).spawn(2, 8, 20).spawn(6, 2, 14).spawn(5, 14, 14));
		levels.add(new Level(6, 20, 30, 10, 26).spawn(8, 8, 20).spawn(1, 12, 18));
		levels.add(new Level(7, 20, 20, 10, 17).spawn(1, 6, 12).spawn(2, 14, 12));
		levels.add(new Level(8, 20, 30, 10, 26).spawn(3, 6, 20).spawn(5, 14, 18).object(27, 100, 380));
		levels.add(new Level(9, 20, 90, 10, 84).spawn(8, 6, 70).spawn(5, 14, 60).spawn(8, 10, 30));
		levels.add(new Level(10, 20, 20, 10, 17).spawn(1, 3, 10).spawn(1, 16, 8));
		levels.add(new Level(11, 20, 30, 10, 26).spawn(3, 8, 18).spawn(1, 12, 16));
		levels.add(new Level(12, 20, 30, 10, 26).spawn(4, 8, 18).spawn(5, 12, 14));
		levels.add(new Level(13, 20, 30, 10, 26).spawn(9, 8, 22).spawn(5, 12, 22));
		levels.add(new Level(14, 24, 20, 5, 17).spawn(9, 10, 12).spawn(1, 16, 10));
		levels.add(new Level(15, 20, 20, 10, 17).spawn(2, 6, 12).spawn(3, 14, 10));
		levels.add(new Level(16, 20, 30, 10, 26).spawn(9, 8, 22).spawn(4, 12, 20));
		levels.add(new Level(17, 20, 30, 10, 26).spawn(4, 8, 20).spawn(5, 12, 18));
		levels.add(new Level(18, 20, 30, 10, 26).spawn(9, 8, 22).spawn(4, 12, 20).spawn(5, 10, 16));
		for (Level level : levels) {
			// Every map gets an object of type 2 at x = cols * 8 - 64, y = 48; a 20-column map
			// puts it at x = 96.
			level.object(2, level.cols * 8 - 64, 48);
			map(level);
		}
	}

	static void map(Level level) throws IOException
	{
		begin();
		data.writeShort(1);
		data.writeShort(level.cols);
		data.writeShort(level.rows);
		data.writeByte(0);
		data.writeByte(16);
		data.writeByte(0);
		data.writeByte(0);
		data.writeByte(1);
		// This tileset name matches the /map/grass.png image.
		string("grass");
		// Cells are written column by column, each column from its top row down, so a reader must
		// use the same order.
		for (int col = 0; col < level.cols; col++) {
			for (int row = 0; row < level.rows; row++) {
				int code = 0;
				for (int[] spawn : level.spawns) {
					if (spawn[1] == col && spawn[2] == row) {
						code = spawn[0];
					}
				}
				// Each cell takes 9 bytes. The second byte alternates 1 and 2 by (col + row) % 2
				// to give a checkerboard, so (0, 0) gets 1 and (0, 1) gets 2. The seventh byte
				// holds the spawn code of the last spawn listed on that tile, or 0.
				data.write(new byte[] { 1, (byte) (1 + (col + row) % 2), 0, 0, 0, 0, (byte) code, 0, 0 });
			}
		}
		data.writeShort(level.objects.size());
		for (int[] object : level.objects) {
			// Each object is a type byte, a zero byte, then x and y as shorts.
			data.writeByte(object[0]);
			data.writeByte(0);
			data.writeShort(object[1]);
			data.writeShort(object[2]);
		}
		// An open field: every cell walkable and open to the path finder.
		data.write(new byte[level.cols * 4 * level.rows * 4]);
		end("/map/" + level.id + ".map");
	}

	// ---- scripts ----

	/** Lines of one script; jumps name a label, resolved to its line index when written. */
	static class Script
	{
		List<String> lines = new ArrayList<String>();
		/**
		 * labels maps a name to the index of the next line added, so a label may be defined before
		 * or after the jumps that name it; a repeated name keeps its last index.
		 */
		Map<String, Integer> labels = new HashMap<String, Integer>();
		/**
		 * jumps keeps the index of each jump line and the label it names, until write() resolves
		 * it.
		 */
		Map<Integer, String> jumps = new HashMap<Integer, String>();

		Script op(int opcode, String rest)
		{
			lines.add((char) opcode + rest);
			return this;
		}

		Script jump(int opcode, String label)
		{
			jumps.put(lines.size(), label);
			// The "?" holds the place of the target until write().
			return op(opcode, "?");
		}

		Script label(String name)
		{
			labels.put(name, lines.size());
			return this;
		}

		/** Runs the lines that follow only on the given map: compare, then skip to the label when different. */
		Script onMap(int map, String otherwise)
		{
			op(8, "M,L" + map);
			return jump(3, otherwise);
		}

		void write(String path) throws IOException
		{
			begin();
			data.writeShort(lines.size());
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				if (jumps.containsKey(i)) {
					// The target is written as one char holding the label's line index. A label
					// that was never defined makes labels.get return null, and intValue then
					// throws.
					line = line.charAt(0) + String.valueOf((char) labels.get(jumps.get(i)).intValue());
				}
				string(line);
			}
			end(path);
		}
	}

	/**
	 * Packs small numbers as one char each, for script arguments that are read as raw chars.
	 */
	static String chars(int... values)
	{
		StringBuilder s = new StringBuilder();
		for (int v : values) {
			s.append((char) v);
		}
		return s.toString();
	}

	/** The general each map's boss script brings, with the tile it stands on. */
	static final Object[][] BOSSES = {
		{ 1, "步将", 10, 8 }, { 2, "华雄", 10, 8 }, { 3, "黄步兵", 8, 5, "黄步兵", 12, 5 }, { 4, "吕布", 66, 10 },
		{ 5, "纪灵", 15, 5 }, { 6, "夏侯敦", 10, 8 }, { 7, "步兵首领", 8, 5, "步兵首领", 12, 5 }, { 8, "颜良", 10, 6 },
		{ 9, "将军", 10, 40 }, { 10 }, { 11, "夏侯敦", 10, 8 }, { 12, "夏侯敦", 10, 5 }, { 13, "许褚", 10, 10 },
		{ 14, "步兵将军", 20, 8 }, { 15, "轻骑兵", 10, 5 }, { 16, "许褚", 10, 10 }, { 17, "夏侯敦", 8, 6, "许褚", 12, 6 },
		{ 18, "夏侯敦", 6, 8, "许褚", 10, 8, "典韦", 14, 8 } };

	static void scripts() throws IOException
	{
		// The load script stores 0 in R11, then runs opcode 33.
		new Script().op(9, "R11,L0").op(33, "").write("/script/load.scr");

		Script init = new Script();
		// Map 99, map 1 and all other maps each take their own branch. Each branch sets R10 to 1;
		// the map-1 and other branches also reset R15 to 0, which the boss script later sets to 2.
		init.onMap(99, "map1");
		init.op(19, chars(6, 12, 3));
		// The prompt waits for the opening skill's slow frames to pass, so a short press ends it.
		for (int i = 0; i < 6; i++) {
			init.op(0, "");
		}
		init.op(38, chars(1, 0xFFFF, 0) + "/eff/title");
		init.op(9, "R10,L1").jump(1, "end");
		init.label("map1").onMap(1, "others");
		init.op(17, "刘备：二弟，黄巾贼就在前方，随我杀敌！");
		init.op(20, "操作说明|方向键或2、4、6、8键移动|5键攻击，连按可连击|1键在灵力满时施放必杀|左软键强化，右软键暂停");
		init.op(30, chars(10, 24));
		init.op(42, "击败敌军首领");
		init.op(9, "R10,L1").op(9, "R15,L0").jump(1, "end");
		init.label("others");
		init.op(17, "关羽：敌将就在前方，冲啊！");
		init.op(42, "出征");
		init.op(9, "R10,L1").op(9, "R15,L0");
		init.label("end").op(0, "");
		init.write("/script/mapinit.scr");

		Script boss = new Script();
		// Each map gets a block that is skipped when the map differs. A block that matches places
		// its generals with opcode 28, passing column and row as chars before the name, then jumps
		// to "end".
		for (Object[] b : BOSSES) {
			int map = (Integer) b[0];
			boss.onMap(map, "after" + map);
			if (map == 2) {
				boss.op(22, "boss");
			}
			if (map == 1) {
				boss.op(34, chars(12, 8, 0) + "黑步兵,");
			}
			for (int i = 1; i < b.length; i += 3) {
				boss.op(28, chars((Integer) b[i + 1], (Integer) b[i + 2]) + b[i]);
			}
			// The label "after18" is defined at the same line as "end", so a map without a block,
			// such as 99, still reaches the end.
			boss.jump(1, "end").label("after" + map);
		}
		boss.label("end");
		// Every path ends here, showing the caption and setting R15 to 2, the value the tests wait
		// for.
		boss.op(42, "敌将出现");
		boss.op(9, "R15,L2").op(0, "");
		boss.write("/script/bossinit.scr");

		Script mapEnd = new Script();
		mapEnd.onMap(99, "map1");
		mapEnd.op(22, "title");
		mapEnd.op(17, "刘备：好！桃园结义，共赴国难！");
		// Opcode 23 is given the next map as a char; from map 99 this is map 1.
		mapEnd.op(23, chars(1, 'c')).jump(1, "end");
		mapEnd.label("map1").onMap(1, "map18");
		mapEnd.op(29, "ALL");
		mapEnd.op(17, "关羽：黄巾已破，继续前进！");
		mapEnd.op(41, chars(5));
		// From map 1 the campaign moves on to map 2.
		mapEnd.op(23, chars(2, 'c')).jump(1, "end");
		mapEnd.label("map18").onMap(18, "others");
		mapEnd.op(29, "ALL");
		mapEnd.op(21, "1/eff/scroll,群雄尽灭，天下归心。|关羽之名，威震华夏。|--全剧终--");
		// Map 18 ends with the scroll and opcode 39 instead of a next map.
		mapEnd.op(39, "").jump(1, "end");
		mapEnd.label("others");
		mapEnd.op(29, "黑步兵");
		mapEnd.op(17, "关羽：此战告捷，继续前进！");
		// For maps 2 to 17 the matching block passes map + 1; map 5, for example, leads to 6.
		for (int map = 2; map < 18; map++) {
			mapEnd.onMap(map, "next" + map);
			mapEnd.op(23, chars(map + 1, 'c')).jump(1, "end");
			mapEnd.label("next" + map);
		}
		mapEnd.label("end").op(0, "");
		mapEnd.write("/script/mapend.scr");
	}

	// ---- help and music ----

	static void help() throws IOException
	{
		begin();
		// writeUTF prefixes a two-byte length in modified UTF-8 bytes, a different format from
		// string(), and throws if the text encodes to more than 65535 bytes.
		data.writeUTF("【操作】|方向键或2、4、6、8键：移动|5键或确认键：攻击，连续按下可连击四次|1键：灵力满时施放必杀|左软键：强化（第一关之外）|右软键：暂停，返回菜单|【道具】|宝箱：攻击时打开|书：灵力增加|剑：攻击力提升|盾：防御力提升|鸡、肉、酒：生命增加|【提示】|击败敌人可获得灵魂，补充灵力。|击败敌将即可过关。");
		end("/help.bin");
	}

	/** A standard MIDI file, format 0: the given notes one after another, a quarter note each. */
	static void midi(String path, int[] notes) throws IOException
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// The track opens with a program change on channel 0 at delta time 0.
		track.write(new byte[] { 0, (byte) 0xC0, 48 });
		for (int note : notes) {
			// Each note is a note-on with velocity 100, then a note-off 96 ticks later. That is
			// one quarter note at 96 ticks per quarter, and every delta fits in one byte because
			// it is below 128.
			track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0 });
		}
		// The end-of-track meta event closes the track.
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		begin();
		data.writeBytes("MThd");
		data.writeInt(6);
		// Format 0 with one track and a division of 96 ticks per quarter note.
		data.writeShort(0);
		data.writeShort(1);
		data.writeShort(96);
		data.writeBytes("MTrk");
		// The chunk length is the track's byte count, taken after all events have been written.
		data.writeInt(track.size());
		data.write(track.toByteArray());
		end(path);
	}
}
