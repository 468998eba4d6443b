/*
 * Runs short hand-assembled programs on M6502 inside a Pce built from an 8 KB ROM in slot 001.PCE.
 * The tests check registers, flags, RAM and the cycle counts that Step6502 returns. boot resets
 * the machine and runs the prologue, so each test starts with RAM bank $F8 at $2000 and S at $FF.
 */
package britera;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class M6502Test {
	// LDA #$FF; TAM #1 (I/O at $0000); LDA #$F8; TAM #2 (RAM at $2000); LDX #$FF; TXS
	private static final String PROLOGUE = "A9FF5301 A9F85302 A2FF9A";
	private M6502 cpu;
	private Pce pce;

	/** Boots a ROM whose code (after the prologue) starts at $E00B; the timer handler is at $F000. */
	private void boot(String code, String handler) throws Exception {
		byte[] rom = new byte[8192];
		put(rom, 0, PROLOGUE + code);
		put(rom, 0x1000, handler);
		// Vectors: $FFFA points at the handler at $F000, and $FFFE points at $E000, where reset
		// must start.
		put(rom, 0x1FFA, "00F0 0000 00E0");
		File dir = Files.createTempDirectory("cpu").toFile();
		File file = new File(dir, "001.PCE");
		dir.deleteOnExit();
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(rom);
		out.close();
		System.setProperty("doja.ext0", dir.getPath());
		cpu = new M6502();
		pce = new Pce(cpu, new Sound(), new Joystick(new MainCanvas()), new Debug(), new Render(424, 256));
		assertEquals(true, pce.InitPCE("001.PCE", ""));
		pce.ResetPCE(cpu);
		assertEquals(0xE000, cpu.PC);
		step(6);
	}

	private static void put(byte[] rom, int at, String hex) {
		hex = hex.replace(" ", "");
		for (int i = 0; i < hex.length(); i += 2) {
			rom[at++] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		}
	}

	/**
	 * Passing each instruction's cycles to Tick keeps the timer and video moving with the CPU. The
	 * value returned is the cost of the last instruction only.
	 */
	private int step(int n) {
		int c = 0;
		while (n-- > 0) {
			c = cpu.Step6502(pce);
			pce.Tick(c);
		}
		return c;
	}

	/**
	 * Bank $F8 is mapped at $2000, so offset 0x10 is zero page $10 and offset 0x1FF is the top of
	 * the stack.
	 */
	private int ram(int offset) {
		return pce.Read(0xF8, offset);
	}

	@Test
	public void arithmeticBinaryAndDecimalSetsFlags() throws Exception {
		boot("18 A950 6950 38 A950 E9F0 F8 18 A958 6946 38 A910 E901 A900 E901 D4 A901 6901", "");
		step(3);
		assertEquals(0xA0, cpu.A);
		assertEquals(0xC0, cpu.P & 0xC3);
		step(3);
		assertEquals(0x60, cpu.A);
		assertEquals(0x00, cpu.P & 0xC3);
		// decimal: one more cycle, times four at low speed
		step(3);
		assertEquals(12, step(1));
		assertEquals(0x04, cpu.A);
		assertEquals(0x01, cpu.P & 0x83);
		step(3);
		assertEquals(0x09, cpu.A);
		assertEquals(0x01, cpu.P & 0x83);
		step(2);
		assertEquals(0x99, cpu.A);
		assertEquals(0x80, cpu.P & 0x83);
		step(2);
		// After D4, the same decimal ADC costs 3 cycles instead of 12.
		assertEquals(3, step(1));
		assertEquals(0x02, cpu.A);
	}

	@Test
	public void branchesLoopTestBitsAndSubroutine() throws Exception {
		boot("A203 A000 C8 CA D0FC A905 8520 0F2003 AF2003 EAEAEA 4402 80FE 60", "");
		step(13);
		assertEquals(0xE017, cpu.PC);
		assertEquals(3, cpu.Y);
		assertEquals(0, cpu.X);
		// Opcode 0F tests bit 0 of $20, which holds 5, so it falls through: 24 = 6 × 4. Opcode AF
		// then branches on bit 2 to $E020.
		assertEquals(24, step(1));
		assertEquals(0xE01A, cpu.PC);
		assertEquals(32, step(1));
		assertEquals(0xE020, cpu.PC);
		assertEquals(32, step(1));
		assertEquals(0xE024, cpu.PC);
		// The call at $E020 pushed $E021, one less than the return point $E022, with the high byte
		// at $21FF.
		assertEquals(0xE0, ram(0x1FF));
		assertEquals(0x21, ram(0x1FE));
		step(1);
		assertEquals(0xE022, cpu.PC);
		assertEquals(16, step(1));
		assertEquals(0xE022, cpu.PC);
	}

	@Test
	public void bankRegistersMapTheLogicalSpace() throws Exception {
		boot("A9F8 5308 A977 8D0560 62 A505 4308", "");
		step(6);
		assertEquals(0xF8, cpu.MPR[3]);
		assertEquals(0x77, cpu.A);
		assertEquals(0x77, ram(5));
		step(1);
		assertEquals(0xF8, cpu.A);
	}

	@Test
	public void tFlagMakesTheNextOpWorkOnZeroPageX() throws Exception {
		boot("A210 A90F 8510 A9F0 F4 0930 0901 F4 18 6901 F4 6901", "");
		step(5);
		assertEquals(0x20, cpu.P & 0x20);
		// With T set, ORA #$30 works on zero page $10 (X = $10). It turns 0F into 3F while A keeps
		// F0, and costs 20 = 5 × 4 cycles.
		assertEquals(20, step(1));
		assertEquals(0xF0, cpu.A);
		assertEquals(0x3F, ram(0x10));
		assertEquals(0, cpu.P & 0x20);
		step(1);
		assertEquals(0xF1, cpu.A);
		step(3);
		assertEquals(0xF2, cpu.A);
		assertEquals(0x3F, ram(0x10));
		step(2);
		assertEquals(0xF2, cpu.A);
		assertEquals(0x40, ram(0x10));
	}

	@Test
	public void blockTransfersCopyAndAlternate() throws Exception {
		boot("7300E0002204 00 F300E0002304 00 E300E0002404 00", "");
		// Four bytes at 17 cycles plus 6 per byte, times four at low speed: 164.
		assertEquals((17 + 6 * 4) * 4, step(1));
		step(2);
		// $2200 holds a plain copy of $E000–$E003. $2300 repeats the first two source bytes. At
		// $2400 the destination alternates between two bytes, so the last two source bytes remain.
		int[] want = {0xA9, 0xFF, 0x53, 0x01, 0xA9, 0xFF, 0xA9, 0xFF, 0x53, 0x01, 0x00, 0x00};
		for (int i = 0; i < 12; i++) {
			assertEquals(want[i], ram(0x200 + (i / 4 << 8) + i % 4));
		}
	}

	@Test
	public void timerInterruptEntersThroughFFFAAndReturns() throws Exception {
		boot("A900 8D000C A903 8D0214 A901 8D010C 58 80FE", "E8 8D0314 40");
		for (int i = 0; i < 100000 && cpu.PC != 0xF000; i++) {
			step(1);
		}
		assertEquals(0xF000, cpu.PC);
		assertEquals(0x04, cpu.P & 0x04);
		assertEquals(0xFC, cpu.S);
		assertEquals(0xE0, ram(0x1FF));
		assertEquals(0x1B, ram(0x1FE));
		assertEquals(0, ram(0x1FD) & 0x14);
		step(3);
		assertEquals(0xE01B, cpu.PC);
		assertEquals(0, cpu.X);
		assertEquals(0, cpu.P & 0x04);
	}

	@Test
	public void undefinedOpcodeEndsRun() throws Exception {
		boot("80FE", "");
		assertEquals(0, cpu.Run6502(pce));
		boot("EA 33", "");
		assertEquals(-1, cpu.Run6502(pce));
	}
}
