/*
 * Interprets scripts stored as an array of lines, where each line's first char is an opcode and
 * later chars are raw numeric arguments or text. step runs at most one line per call and moves pc.
 * Opcodes that open dialogs, screens, transitions or hero moves set paused, and only load clears
 * it in this class, so outside code must reset the public flag to resume. Operands are prefixed
 * strings: R register, V variable, L literal and M current map id. Opcode 8 compares, and opcodes
 * 2 to 7 branch on the result.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import game.util.GameUtil;

public final class ScriptRunner {
    private int pc = 0;
    private int jumpTarget;
    private String[] lines = null;
    public boolean paused;
    public int[] registers = new int[20];
    public int[] variables = new int[10];
    // Result of the last compare opcode, tested by the conditional jumps.
    private int compareResult;
    GameCanvas host;
    boolean dialogOpen = false;

    public ScriptRunner(GameCanvas host) {
        this.host = host;
    }

    /**
     * The name gets ".scr" appended if missing. The file holds a short line count and then that
     * many strings. On failure the trace is printed and lines may be left partly filled.
     */
    public final synchronized void load(String name) {
        if (name.indexOf(".scr") == -1) {
            name = name + ".scr";
        }
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(name));
        try {
            short count = stream.readShort();
            this.lines = new String[count];
            for (int i = 0; i < count; i++) {
                this.lines[i] = GameUtil.readString(stream);
            }
            this.pc = 0;
            this.paused = false;
            stream.close();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Any other prefix yields 0, and a register or variable index past the array end yields 0 too.
     * L literals are cut to a short, so L70000 gives 4464.
     */
    private int evalOperand(String operand) {
        char kind = operand.charAt(0);
        int value = 0;
        String rest = operand.substring(1);
        switch (kind) {
            case 'M':
                value = GameCanvas.map.mapId;
                break;
            case 'R': {
                int index = Integer.parseInt(rest);
                if (kind >= 0 && index < this.registers.length) {
                    value = this.registers[index];
                }
                break;
            }
            case 'V': {
                int index = Integer.parseInt(rest);
                if (kind >= 0 && index < 10) {
                    value = this.variables[index];
                }
                break;
            }
            case 'L':
                value = (short) Integer.parseInt(rest);
                break;
        }
        return value;
    }

    /**
     * op 9 assigns value, while 12 and 13 increment or decrement and ignore it. H, B, N, L, M and
     * other prefixes write nothing.
     */
    private void storeOperand(String operand, char op, int value) {
        char kind = operand.charAt(0);
        String rest = operand.substring(1);
        switch (kind) {
            case 'V': {
                int index = Integer.parseInt(rest);
                if (kind >= 0 && index < 10) {
                    switch (op) {
                        case 9:
                            this.variables[index] = value;
                            break;
                        case 12:
                            this.variables[index]++;
                            break;
                        case 13:
                            this.variables[index]--;
                            break;
                    }
                }
                break;
            }
            case 'R': {
                int index = Integer.parseInt(rest);
                if (kind >= 0 && index < this.registers.length) {
                    switch (op) {
                        case 9:
                            this.registers[index] = value;
                            break;
                        case 12:
                            this.registers[index]++;
                            break;
                        case 13:
                            this.registers[index]--;
                            break;
                    }
                }
                break;
            }
            case 'H':
            case 'B':
            case 'N':
                break;
        }
    }

    /**
     * operands is the whole line, so the first substring skips the opcode char. Each result goes
     * to a fixed register: add to R0, subtract to R1, multiply to R2 and divide to R3. E.g. opcode
     * 10 with R5,L3 where R5 is 7 sets registers[0] to 10.
     */
    private void applyArithmetic(String operands, char op) {
        int comma = operands.indexOf(',');
        String left = operands.substring(1, comma);
        String right = operands.substring(1 + comma);
        int leftValue = this.evalOperand(left);
        int rightValue = this.evalOperand(right);
        switch (op) {
            case 10:
                this.registers[0] = leftValue + rightValue;
                break;
            case 11:
                this.registers[1] = leftValue - rightValue;
                break;
            case 14:
                this.registers[2] = leftValue * rightValue;
                break;
            case 15:
                this.registers[3] = leftValue / rightValue;
                break;
            case 8:
                this.compareResult = leftValue - rightValue;
                break;
        }
    }

    // Executes one script line; its first character is the opcode.
    public final synchronized void step() {
        // Does nothing while paused, before a load, or once pc runs past the last line.
        if (!this.paused && this.lines != null && this.pc < this.lines.length) {
            String line = this.lines[this.pc];
            char kind = line.charAt(0);
            // Any opcode other than 17 closes an open dialog first, so a dialog stays up until a
            // non-dialog line runs.
            if (this.dialogOpen && kind != 17) {
                this.dialogOpen = false;
                this.host.stopDialog();
            }
            // An opcode with no case leaves pc unchanged, so that line runs again on every call.
            switch (kind) {
                case 0:
                    this.pc++;
                    break;
                case 1:
                    // Jump targets are absolute line indexes taken from the char value of the
                    // second char.
                    this.pc = line.charAt(1);
                    break;
                case 2:
                    // Opcodes 2 to 7 jump when compareResult is zero, nonzero, positive, negative,
                    // at most zero, or at least zero respectively; otherwise they fall through to
                    // the next line.
                    this.jumpTarget = line.charAt(1);
                    if (this.compareResult == 0) {
                        this.pc = this.jumpTarget;
                    } else {
                        this.pc++;
                    }
                    break;
                case 3:
                    this.jumpTarget = line.charAt(1);
                    if (this.compareResult != 0) {
                        this.pc = this.jumpTarget;
                    } else {
                        this.pc++;
                    }
                    break;
                case 4:
                    this.jumpTarget = line.charAt(1);
                    if (this.compareResult > 0) {
                        this.pc = this.jumpTarget;
                    } else {
                        this.pc++;
                    }
                    break;
                case 5:
                    this.jumpTarget = line.charAt(1);
                    if (this.compareResult < 0) {
                        this.pc = this.jumpTarget;
                    } else {
                        this.pc++;
                    }
                    break;
                case 6:
                    this.jumpTarget = line.charAt(1);
                    if (this.compareResult <= 0) {
                        this.pc = this.jumpTarget;
                    } else {
                        this.pc++;
                    }
                    break;
                case 7:
                    this.jumpTarget = line.charAt(1);
                    if (this.compareResult >= 0) {
                        this.pc = this.jumpTarget;
                    } else {
                        this.pc++;
                    }
                    break;
                case 8:
                case 10:
                case 11:
                case 14:
                case 15:
                    this.applyArithmetic(line, kind);
                    this.pc++;
                    break;
                case 9: {
                    // Format is destination, comma, source; e.g. V2,R4 copies registers[4] into
                    // variables[2].
                    int comma = line.indexOf(',');
                    int value = this.evalOperand(line.substring(1 + comma));
                    String dest = line.substring(1, comma);
                    this.storeOperand(dest, kind, value);
                    this.pc++;
                    break;
                }
                case 12:
                case 13:
                    this.storeOperand(line.substring(1), kind, 0);
                    this.pc++;
                    break;
                case 16:
                    // The bounds come from the values of chars 1 and 2, and the result always
                    // lands in R4.
                    this.registers[4] = GameUtil.randomInt(line.charAt(1), line.charAt(2));
                    this.pc++;
                    break;
                case 17: {
                    this.dialogOpen = true;
                    String text = line.substring(1);
                    this.host.showDialogText(text, false);
                    this.pc++;
                    this.paused = true;
                    break;
                }
                case 18:
                    this.pc++;
                    break;
                case 19:
                    // Chars 2 and 3 are cut to bytes before use.
                    GameCanvas.setHeroPosition(line.charAt(1), (byte) line.charAt(2), (byte) line.charAt(3));
                    this.pc++;
                    break;
                case 20:
                    this.host.showTextList(line.substring(1), this.host.state, "");
                    this.paused = true;
                    this.pc++;
                    break;
                case 21: {
                    // Format is a '1' or other flag char, an image path, a comma, then a label
                    // with '-' for spaces.
                    boolean enabled = line.charAt(1) == '1';
                    int comma = line.indexOf(",", 1);
                    Image background = GameUtil.loadImage(line.substring(2, comma));
                    String label = line.substring(comma + 1).replace('-', ' ');
                    this.host.showScrollText(label, this.host.state, enabled);
                    this.host.scrollBackground = background;
                    this.paused = true;
                    this.pc++;
                    break;
                }
                case 22: {
                    String label = line.substring(1).replace('-', ' ');
                    this.host.showImage(label, this.host.state);
                    this.paused = true;
                    this.pc++;
                    break;
                }
                case 23:
                    if (line.charAt(2) == 'c') {
                        this.host.startMapChapter(line.charAt(1));
                    } else {
                        this.host.setMapParams(line.charAt(1), line.charAt(2), line.charAt(3), line.charAt(4), line.charAt(5), line.charAt(6));
                    }
                    this.paused = true;
                    this.pc++;
                    break;
                case 24:
                case 25:
                case 26:
                case 27:
                    this.pc++;
                    break;
                case 28:
                    // Chars 1 and 2 are the col and row, and the unit name starts at char 3.
                    GameCanvas.addUnit(line.substring(3), (short) line.charAt(1), (short) line.charAt(2));
                    this.pc++;
                    break;
                case 29:
                    // "ALL" removes every unit. Any other text removes the units named by it.
                    if (line.substring(1).equals("ALL")) {
                        GameCanvas.unloadMonsters();
                    } else {
                        GameCanvas.removeUnitsNamed(line.substring(1));
                    }
                    this.pc++;
                    break;
                case 30:
                    // Pauses until outside code resumes the script, after the hero has been given
                    // its target.
                    GameCanvas.hero.setDestination(line.charAt(1), line.charAt(2));
                    this.paused = true;
                    this.pc++;
                    break;
                case 31:
                    this.paused = true;
                    this.pc++;
                    break;
                case 32:
                    this.host.setState(line.charAt(1));
                    this.pc++;
                    break;
                case 33:
                    this.host.loadDone = true;
                    this.pc++;
                    break;
                case 34: {
                    int comma = line.indexOf(',');
                    // Chars 1 and 2 are col and row, char 3 is skipped, and the name runs from
                    // char 4 up to the comma.
                    String name = line.substring(4, comma);
                    char col = line.charAt(1);
                    char row = line.charAt(2);
                    GameCanvas.addEnemySpawn(name, col, row);
                    this.pc++;
                    break;
                }
                case 35:
                    this.pc++;
                    this.paused = true;
                    break;
                case 36:
                    this.pc++;
                    this.paused = true;
                    break;
                case 37:
                    // Sets register 13 to -1 for scripts or outside code to test.
                    this.registers[13] = -1;
                    this.pc++;
                    break;
                case 38:
                    // Chars 1 to 3 are numeric arguments and the rest is text.
                    this.host.startTransition((short) line.charAt(1), (short) line.charAt(2), (short) line.charAt(3), line.substring(4));
                    this.pc++;
                    this.paused = true;
                    break;
                case 39:
                    this.host.startMenu(false);
                    this.pc++;
                    break;
                case 40:
                    this.pc++;
                    break;
                case 41:
                    // An argument of 5 also offers the unlock before the dialog is stopped.
                    if (line.charAt(1) == 5) {
                        GameCanvas.instance.promptUnlock();
                    }
                    this.host.stopDialog();
                    this.pc++;
                    break;
                case 42:
                    this.host.addCaption(line.substring(1));
                    this.pc++;
                    break;
                case 43:
                    this.pc++;
                    break;
            }
            return;
        }
    }
}
