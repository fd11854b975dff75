/*
 * Tests ScriptRunner's opcodes by writing its private lines and pc by reflection and stepping it
 * directly, without a canvas. The tests cover stores of literals, registers and variables;
 * arithmetic that writes fixed result registers; the six conditional jumps after a compare; the
 * bounded random opcode; and the pause opcode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptRunnerTest
{
	/**
	 * JUnit builds a new test instance for each test method, so every test starts with fresh
	 * registers; tests that call run more than once share this runner's state.
	 */
	private final ScriptRunner runner = new ScriptRunner(null);

	/** Runs lines, an opcode char then its arguments, until the script ends or pauses. */
	private void run(String... lines) throws Exception
	{
		// lines and pc are private, so reflection installs the script and rewinds it to its first
		// line before each run.
		java.lang.reflect.Field field = ScriptRunner.class.getDeclaredField("lines");
		field.setAccessible(true);
		field.set(runner, lines);
		java.lang.reflect.Field pc = ScriptRunner.class.getDeclaredField("pc");
		pc.setAccessible(true);
		pc.setInt(runner, 0);
		// The cap of 100 steps stops a looping script. A pause ends the run early, which leaves
		// the lines after it unexecuted.
		for (int i = 0; i < 100 && pc.getInt(runner) < lines.length && !runner.paused; i++) {
			runner.step();
		}
	}

	private static String op(int opcode, String rest)
	{
		return (char) opcode + rest;
	}

	@Test
	public void storeIncrementDecrementAndLiterals() throws Exception
	{
		// R5 gets 7, is incremented twice to 9 and decremented to 8; V2 takes 8 and drops to 7.
		// 70000 narrowed to 16 bits is 70000 - 65536 = 4464.
		run(op(9, "R5,L7"), op(12, "R5"), op(12, "R5"), op(13, "R5"), op(9, "V2,R5"), op(13, "V2"), op(9, "R6,L70000"), op(9, "R7,V2"));
		assertEquals(8, runner.registers[5]);
		assertEquals(7, runner.variables[2]);
		assertEquals("literals are narrowed to 16 bits", 4464, runner.registers[6]);
		assertEquals(7, runner.registers[7]);
	}

	@Test
	public void arithmeticWritesItsOwnRegister() throws Exception
	{
		// With R9 = 6: opcode 10 adds, 6+4 = 10 into register 0; 11 subtracts, 3-6 = -3 into
		// register 1; 14 multiplies, 6*-2 = -12 into register 2; 15 divides, -7/2 = -3 into
		// register 3.
		run(op(9, "R9,L6"), op(10, "R9,L4"), op(11, "L3,R9"), op(14, "R9,L-2"), op(15, "L-7,L2"));
		assertEquals(10, runner.registers[0]);
		assertEquals(-3, runner.registers[1]);
		assertEquals(-12, runner.registers[2]);
		assertEquals("truncates toward zero", -3, runner.registers[3]);
	}

	/** For each conditional jump, whether it jumps after comparing 5 with 3, 3 with 3 and 3 with 5. */
	@Test
	public void comparisonsDriveTheConditionalJumps() throws Exception
	{
		String[] expected = { "==0 FTF", "!=0 TFT", ">0 TFF", "<0 FFT", "<=0 FTT", ">=0 TTF" };
		String[][] pairs = { { "L5", "L3" }, { "L3", "L3" }, { "L3", "L5" } };
		for (int opcode = 2; opcode <= 7; opcode++) {
			// The expected string's prefix is copied into the builder, so only the three T/F
			// letters can differ.
			StringBuilder taken = new StringBuilder(expected[opcode - 2].substring(0, expected[opcode - 2].indexOf(' ') + 1));
			for (String[] pair : pairs) {
				runner.registers[8] = 0;
				run(op(8, pair[0] + "," + pair[1]), op(opcode, String.valueOf((char) 4)), op(9, "R8,L1"), op(1, String.valueOf((char) 5)), op(9, "R8,L2"), op(0, ""));
				taken.append(runner.registers[8] == 2 ? 'T' : 'F');
			}
			assertEquals(expected[opcode - 2], taken.toString());
		}
	}

	@Test
	public void randomStaysInItsBoundsAndPausedStops() throws Exception
	{
		for (int i = 0; i < 50; i++) {
			// Opcode 16 takes its lower and upper bound as chars, here 3 and 5, and writes
			// register 4; 50 draws check that the bounds are inclusive.
			run(op(16, "" + (char) 3 + (char) 5));
			assertTrue(runner.registers[4] >= 3 && runner.registers[4] <= 5);
		}
		run(op(31, ""), op(9, "R1,L9"));
		assertTrue(runner.paused);
		// This step comes after the run stopped on the pause, so R1 would become 9 if a paused
		// runner still executed lines.
		runner.step();
		assertEquals("nothing runs while paused", 0, runner.registers[1]);
	}
}
