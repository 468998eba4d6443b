/*
 * Runs HuC6280 instructions one at a time against a Pce, which supplies memory, I/O ports,
 * interrupt lines and scanline timing. Run6502 calls Step6502 repeatedly and passes each cycle
 * count to Pce.Tick until Tick reports the end of a frame. It does this for Config.frameSkip + 1
 * frames and enables drawing only on the last one. Step6502 decodes each opcode through addressing
 * helpers that fetch operands with imm and advance PC. N and Z are set through ld, and the
 * arithmetic helpers set C and V.
 */
package britera;

/**
 * HuC6280 CPU: the 65C02 set plus the bank registers, block transfers and the T flag.
 * Every access goes to the Pce by bank (MPR[addr >> 13]) and offset (addr & 0x1FFF).
 */
public class M6502 {
	/**
	 * Registers are held as ints kept within 8 bits, and PC within 16. S is the low byte of the
	 * stack address 0x100 | S inside the bank mapped by MPR[1].
	 */
	public int A, X, Y, S, P, PC;
	/**
	 * Each entry is a Pce bank number. Pce.Read sends 0x00-0x7F to ROM, 0xF8-0xFB to RAM and 0xFF
	 * to I/O.
	 */
	public int[] MPR = new int[8];

	private static final int FN = 0x80, FV = 0x40, FT = 0x20, FB = 0x10, FD = 0x08, FI = 0x04, FZ = 0x02, FC = 0x01;

	private Pce pce;
	/**
	 * Set by opcode 0xD4 and cleared by 0x54 and by reset. When false, Step6502 multiplies its
	 * cycle count by four.
	 */
	private boolean fast;
	// T as it was when the current instruction began; extra cycles it or decimal mode cost.
	private boolean t;
	private int extra;

	/**
	 * MPR[7] = 0 maps ROM bank 0 at $E000-$FFFF so that the reset vector at $FFFE comes from the
	 * card. The other MPR entries keep their values, and P = FI starts with interrupts off.
	 */
	public void Reset6502(Pce pce) {
		this.pce = pce;
		MPR[7] = 0;
		P = FI;
		fast = false;
		PC = rd(0xFFFE) | rd(0xFFFF) << 8;
	}

	/**
	 * Returns -1 at the first undefined opcode, after printing the debug log, and 0 otherwise.
	 * Example: frameSkip 2 runs three frames, calling SetDrawFrame(false), false, then true.
	 */
	public int Run6502(Pce pce) {
		for (int f = 0; f <= Config.frameSkip; f++) {
			pce.SetDrawFrame(f == Config.frameSkip);
			for (;;) {
				int c = Step6502(pce);
				if (c < 0) {
					Debug.printDebugMessage();
					return -1;
				}
				if (pce.Tick(c)) {
					break;
				}
			}
		}
		return 0;
	}

	/**
	 * Takes a pending interrupt or runs one instruction; returns the cycles at the high-speed clock
	 * (four times the count at low speed), or -1 on an undefined opcode.
	 */
	int Step6502(Pce pce) {
		this.pce = pce;
		if ((P & FI) == 0) {
			int irq = pce.IRQPending();
			if (irq != 0) {
				interrupt((irq & 4) != 0 ? 0xFFFA : (irq & 2) != 0 ? 0xFFF8 : 0xFFF6, P & ~FB);
				return fast ? 8 : 32;
			}
		}
		int op = rd(PC);
		Debug.addDebugMessage(op, PC, A, P, X, Y, S, pce.scanline);
		PC = (PC + 1) & 0xFFFF;
		// T lasts one instruction only: it is captured into t and cleared before decoding. After
		// 0xF4 sets it, only the next instruction sees it.
		t = (P & FT) != 0;
		P &= ~FT;
		extra = 0;
		int c, a, m;
		switch (op) {
		// BRK skips its padding byte, pushes P with B set, and uses the same $FFF6 vector as the
		// IRQ path.
		case 0x00: PC = (PC + 1) & 0xFFFF; interrupt(0xFFF6, P | FB); c = 8; break;
		case 0x01: ora(rd(izx())); c = 7; break;
		case 0x02: m = X; X = Y; Y = m; c = 3; break;
		// 0x03, 0x13 and 0x23 write the operand straight to I/O bank 0xFF at offsets 0, 2 and 3,
		// the VDC address and data ports, whatever the MPRs hold.
		case 0x03: pce.Write(0xFF, 0, imm()); c = 4; break;
		case 0x04: a = zp(); wr(a, tsb(rd(a))); c = 6; break;
		case 0x05: ora(rd(zp())); c = 4; break;
		case 0x06: a = zp(); wr(a, asl(rd(a))); c = 6; break;
		case 0x08: push(P | FB); c = 3; break;
		case 0x09: ora(imm()); c = 2; break;
		case 0x0A: A = asl(A); c = 2; break;
		case 0x0C: a = abs(); wr(a, tsb(rd(a))); c = 7; break;
		case 0x0D: ora(rd(abs())); c = 5; break;
		case 0x0E: a = abs(); wr(a, asl(rd(a))); c = 7; break;
		case 0x10: c = br((P & FN) == 0); break;
		case 0x11: ora(rd(izy())); c = 7; break;
		case 0x12: ora(rd(izp())); c = 7; break;
		case 0x13: pce.Write(0xFF, 2, imm()); c = 4; break;
		case 0x14: a = zp(); wr(a, trb(rd(a))); c = 6; break;
		case 0x15: ora(rd(zpx())); c = 4; break;
		case 0x16: a = zpx(); wr(a, asl(rd(a))); c = 6; break;
		case 0x18: P &= ~FC; c = 2; break;
		case 0x19: ora(rd(absy())); c = 5; break;
		case 0x1A: A = inc(A); c = 2; break;
		case 0x1C: a = abs(); wr(a, trb(rd(a))); c = 7; break;
		case 0x1D: ora(rd(absx())); c = 5; break;
		case 0x1E: a = absx(); wr(a, asl(rd(a))); c = 7; break;
		// JSR pushes the address of its own last byte, PC - 1. RTS (0x60) adds the one back.
		case 0x20: a = abs(); push16((PC - 1) & 0xFFFF); PC = a; c = 7; break;
		case 0x21: and(rd(izx())); c = 7; break;
		case 0x22: m = A; A = X; X = m; c = 3; break;
		case 0x23: pce.Write(0xFF, 3, imm()); c = 4; break;
		case 0x24: bit(A, rd(zp())); c = 4; break;
		case 0x25: and(rd(zp())); c = 4; break;
		case 0x26: a = zp(); wr(a, rol(rd(a))); c = 6; break;
		case 0x28: P = pop(); c = 4; break;
		case 0x29: and(imm()); c = 2; break;
		case 0x2A: A = rol(A); c = 2; break;
		case 0x2C: bit(A, rd(abs())); c = 5; break;
		case 0x2D: and(rd(abs())); c = 5; break;
		case 0x2E: a = abs(); wr(a, rol(rd(a))); c = 7; break;
		case 0x30: c = br((P & FN) != 0); break;
		case 0x31: and(rd(izy())); c = 7; break;
		case 0x32: and(rd(izp())); c = 7; break;
		case 0x34: bit(A, rd(zpx())); c = 4; break;
		case 0x35: and(rd(zpx())); c = 4; break;
		case 0x36: a = zpx(); wr(a, rol(rd(a))); c = 6; break;
		case 0x38: P |= FC; c = 2; break;
		case 0x39: and(rd(absy())); c = 5; break;
		case 0x3A: A = dec(A); c = 2; break;
		case 0x3C: bit(A, rd(absx())); c = 5; break;
		case 0x3D: and(rd(absx())); c = 5; break;
		case 0x3E: a = absx(); wr(a, rol(rd(a))); c = 7; break;
		case 0x40: P = pop(); PC = pop16(); c = 7; break;
		case 0x41: eor(rd(izx())); c = 7; break;
		case 0x42: m = A; A = Y; Y = m; c = 3; break;
		// Bits are scanned from 7 down to 0, so with several bits set A ends up with the
		// lowest-numbered MPR. For example, operand 0x06 gives A = MPR[1].
		case 0x43:
			m = imm();
			for (a = 7; a >= 0; a--) {
				if ((m >> a & 1) != 0) {
					A = MPR[a];
				}
			}
			c = 4; break;
		// The offset is a signed byte counted from the next instruction. The return address is
		// pushed as PC - 1, as JSR does, so RTS can return.
		case 0x44: m = (byte) imm(); push16((PC - 1) & 0xFFFF); PC = (PC + m) & 0xFFFF; c = 8; break;
		case 0x45: eor(rd(zp())); c = 4; break;
		case 0x46: a = zp(); wr(a, lsr(rd(a))); c = 6; break;
		case 0x48: push(A); c = 3; break;
		case 0x49: eor(imm()); c = 2; break;
		case 0x4A: A = lsr(A); c = 2; break;
		case 0x4C: PC = abs(); c = 4; break;
		case 0x4D: eor(rd(abs())); c = 5; break;
		case 0x4E: a = abs(); wr(a, lsr(rd(a))); c = 7; break;
		case 0x50: c = br((P & FV) == 0); break;
		case 0x51: eor(rd(izy())); c = 7; break;
		case 0x52: eor(rd(izp())); c = 7; break;
		// A is copied into every MPR whose bit is set. For example, operand 0x81 sets MPR[0] and
		// MPR[7].
		case 0x53:
			m = imm();
			for (a = 0; a < 8; a++) {
				if ((m >> a & 1) != 0) {
					MPR[a] = A;
				}
			}
			c = 5; break;
		case 0x54: fast = false; c = 3; break;
		case 0x55: eor(rd(zpx())); c = 4; break;
		case 0x56: a = zpx(); wr(a, lsr(rd(a))); c = 6; break;
		case 0x58: P &= ~FI; c = 2; break;
		case 0x59: eor(rd(absy())); c = 5; break;
		case 0x5A: push(Y); c = 3; break;
		case 0x5D: eor(rd(absx())); c = 5; break;
		case 0x5E: a = absx(); wr(a, lsr(rd(a))); c = 7; break;
		case 0x60: PC = (pop16() + 1) & 0xFFFF; c = 7; break;
		case 0x61: adc(rd(izx())); c = 7; break;
		case 0x62: A = 0; c = 2; break;
		case 0x64: wr(zp(), 0); c = 4; break;
		case 0x65: adc(rd(zp())); c = 4; break;
		case 0x66: a = zp(); wr(a, ror(rd(a))); c = 6; break;
		case 0x68: A = ld(pop()); c = 4; break;
		case 0x69: adc(imm()); c = 2; break;
		case 0x6A: A = ror(A); c = 2; break;
		case 0x6C: a = abs(); PC = rd(a) | rd((a + 1) & 0xFFFF) << 8; c = 7; break;
		case 0x6D: adc(rd(abs())); c = 5; break;
		case 0x6E: a = abs(); wr(a, ror(rd(a))); c = 7; break;
		case 0x70: c = br((P & FV) != 0); break;
		case 0x71: adc(rd(izy())); c = 7; break;
		case 0x72: adc(rd(izp())); c = 7; break;
		// The five block-transfer opcodes share one helper, which also works out their cycle
		// count.
		case 0x73: case 0xC3: case 0xD3: case 0xE3: case 0xF3: c = block(op); break;
		case 0x74: wr(zpx(), 0); c = 4; break;
		case 0x75: adc(rd(zpx())); c = 4; break;
		case 0x76: a = zpx(); wr(a, ror(rd(a))); c = 6; break;
		case 0x78: P |= FI; c = 2; break;
		case 0x79: adc(rd(absy())); c = 5; break;
		case 0x7A: Y = ld(pop()); c = 4; break;
		case 0x7C: a = absx(); PC = rd(a) | rd((a + 1) & 0xFFFF) << 8; c = 7; break;
		case 0x7D: adc(rd(absx())); c = 5; break;
		case 0x7E: a = absx(); wr(a, ror(rd(a))); c = 7; break;
		case 0x80: c = br(true); break;
		case 0x81: wr(izx(), A); c = 7; break;
		case 0x82: X = 0; c = 2; break;
		// The immediate is used as the mask against the memory byte; only flags change.
		case 0x83: m = imm(); bit(m, rd(zp())); c = 7; break;
		case 0x84: wr(zp(), Y); c = 4; break;
		case 0x85: wr(zp(), A); c = 4; break;
		case 0x86: wr(zp(), X); c = 4; break;
		case 0x88: Y = dec(Y); c = 2; break;
		case 0x89: bit(A, imm()); c = 2; break;
		case 0x8A: A = ld(X); c = 2; break;
		case 0x8C: wr(abs(), Y); c = 5; break;
		case 0x8D: wr(abs(), A); c = 5; break;
		case 0x8E: wr(abs(), X); c = 5; break;
		case 0x90: c = br((P & FC) == 0); break;
		case 0x91: wr(izy(), A); c = 7; break;
		case 0x92: wr(izp(), A); c = 7; break;
		case 0x93: m = imm(); bit(m, rd(abs())); c = 8; break;
		case 0x94: wr(zpx(), Y); c = 4; break;
		case 0x95: wr(zpx(), A); c = 4; break;
		case 0x96: wr(zpy(), X); c = 4; break;
		case 0x98: A = ld(Y); c = 2; break;
		case 0x99: wr(absy(), A); c = 5; break;
		case 0x9A: S = X; c = 2; break;
		case 0x9C: wr(abs(), 0); c = 5; break;
		case 0x9D: wr(absx(), A); c = 5; break;
		case 0x9E: wr(absx(), 0); c = 5; break;
		case 0xA0: Y = ld(imm()); c = 2; break;
		case 0xA1: A = ld(rd(izx())); c = 7; break;
		case 0xA2: X = ld(imm()); c = 2; break;
		case 0xA3: m = imm(); bit(m, rd(zpx())); c = 7; break;
		case 0xA4: Y = ld(rd(zp())); c = 4; break;
		case 0xA5: A = ld(rd(zp())); c = 4; break;
		case 0xA6: X = ld(rd(zp())); c = 4; break;
		case 0xA8: Y = ld(A); c = 2; break;
		case 0xA9: A = ld(imm()); c = 2; break;
		case 0xAA: X = ld(A); c = 2; break;
		case 0xAC: Y = ld(rd(abs())); c = 5; break;
		case 0xAD: A = ld(rd(abs())); c = 5; break;
		case 0xAE: X = ld(rd(abs())); c = 5; break;
		case 0xB0: c = br((P & FC) != 0); break;
		case 0xB1: A = ld(rd(izy())); c = 7; break;
		case 0xB2: A = ld(rd(izp())); c = 7; break;
		case 0xB3: m = imm(); bit(m, rd(absx())); c = 8; break;
		case 0xB4: Y = ld(rd(zpx())); c = 4; break;
		case 0xB5: A = ld(rd(zpx())); c = 4; break;
		case 0xB6: X = ld(rd(zpy())); c = 4; break;
		case 0xB8: P &= ~FV; c = 2; break;
		case 0xB9: A = ld(rd(absy())); c = 5; break;
		case 0xBA: X = ld(S); c = 2; break;
		case 0xBC: Y = ld(rd(absx())); c = 5; break;
		case 0xBD: A = ld(rd(absx())); c = 5; break;
		case 0xBE: X = ld(rd(absy())); c = 5; break;
		case 0xC0: cmp(Y, imm()); c = 2; break;
		case 0xC1: cmp(A, rd(izx())); c = 7; break;
		case 0xC2: Y = 0; c = 2; break;
		case 0xC4: cmp(Y, rd(zp())); c = 4; break;
		case 0xC5: cmp(A, rd(zp())); c = 4; break;
		case 0xC6: a = zp(); wr(a, dec(rd(a))); c = 6; break;
		case 0xC8: Y = inc(Y); c = 2; break;
		case 0xC9: cmp(A, imm()); c = 2; break;
		case 0xCA: X = dec(X); c = 2; break;
		case 0xCC: cmp(Y, rd(abs())); c = 5; break;
		case 0xCD: cmp(A, rd(abs())); c = 5; break;
		case 0xCE: a = abs(); wr(a, dec(rd(a))); c = 7; break;
		case 0xD0: c = br((P & FZ) == 0); break;
		case 0xD1: cmp(A, rd(izy())); c = 7; break;
		case 0xD2: cmp(A, rd(izp())); c = 7; break;
		case 0xD4: fast = true; c = 3; break;
		case 0xD5: cmp(A, rd(zpx())); c = 4; break;
		case 0xD6: a = zpx(); wr(a, dec(rd(a))); c = 6; break;
		case 0xD8: P &= ~FD; c = 2; break;
		case 0xD9: cmp(A, rd(absy())); c = 5; break;
		case 0xDA: push(X); c = 3; break;
		case 0xDD: cmp(A, rd(absx())); c = 5; break;
		case 0xDE: a = absx(); wr(a, dec(rd(a))); c = 7; break;
		case 0xE0: cmp(X, imm()); c = 2; break;
		case 0xE1: sbc(rd(izx())); c = 7; break;
		case 0xE4: cmp(X, rd(zp())); c = 4; break;
		case 0xE5: sbc(rd(zp())); c = 4; break;
		case 0xE6: a = zp(); wr(a, inc(rd(a))); c = 6; break;
		case 0xE8: X = inc(X); c = 2; break;
		case 0xE9: sbc(imm()); c = 2; break;
		case 0xEA: c = 2; break;
		case 0xEC: cmp(X, rd(abs())); c = 5; break;
		case 0xED: sbc(rd(abs())); c = 5; break;
		case 0xEE: a = abs(); wr(a, inc(rd(a))); c = 7; break;
		case 0xF0: c = br((P & FZ) != 0); break;
		case 0xF1: sbc(rd(izy())); c = 7; break;
		case 0xF2: sbc(rd(izp())); c = 7; break;
		case 0xF4: P |= FT; c = 2; break;
		case 0xF5: sbc(rd(zpx())); c = 4; break;
		case 0xF6: a = zpx(); wr(a, inc(rd(a))); c = 6; break;
		case 0xF8: P |= FD; c = 2; break;
		case 0xF9: sbc(rd(absy())); c = 5; break;
		case 0xFA: X = ld(pop()); c = 4; break;
		case 0xFD: sbc(rd(absx())); c = 5; break;
		case 0xFE: a = absx(); wr(a, inc(rd(a))); c = 7; break;
		// Clears bit op >> 4 of the zero-page byte. For example, 0x37 clears bit 3.
		case 0x07: case 0x17: case 0x27: case 0x37: case 0x47: case 0x57: case 0x67: case 0x77:
			a = zp(); wr(a, rd(a) & ~(1 << (op >> 4))); c = 7; break;
		// op >> 4 & 7 maps 0x87..0xF7 to bits 0..7.
		case 0x87: case 0x97: case 0xA7: case 0xB7: case 0xC7: case 0xD7: case 0xE7: case 0xF7:
			a = zp(); wr(a, rd(a) | 1 << (op >> 4 & 7)); c = 7; break;
		// Branches when the bit is clear. br gives 4 if taken or 2 if not, and the added 4 makes 8
		// or 6.
		case 0x0F: case 0x1F: case 0x2F: case 0x3F: case 0x4F: case 0x5F: case 0x6F: case 0x7F:
			m = rd(zp()); c = br((m >> (op >> 4) & 1) == 0) + 4; break;
		case 0x8F: case 0x9F: case 0xAF: case 0xBF: case 0xCF: case 0xDF: case 0xEF: case 0xFF:
			m = rd(zp()); c = br((m >> (op >> 4 & 7) & 1) != 0) + 4; break;
		// Any opcode without a case ends emulation, because Run6502 stops on -1.
		default:
			return -1;
		}
		// extra holds the cost of T-mode writes and decimal adjustments. In slow mode the total is
		// multiplied by four; for example, NOP's 2 becomes 8.
		c += extra;
		return fast ? c : c << 2;
	}

	/**
	 * The top three address bits pick the MPR and the low 13 bits give the offset. For example,
	 * 0x2005 reads offset 5 of the bank in MPR[1].
	 */
	private int rd(int addr) {
		return pce.Read(MPR[addr >> 13], addr & 0x1FFF);
	}

	private void wr(int addr, int v) {
		pce.Write(MPR[addr >> 13], addr & 0x1FFF, v);
	}

	private int imm() {
		int v = pce.Read(MPR[PC >> 13], PC & 0x1FFF);
		PC = (PC + 1) & 0xFFFF;
		return v;
	}

	private int abs() {
		int v = imm();
		return v | imm() << 8;
	}

	/**
	 * Zero page is logical $2000-$20FF. The indexed forms wrap inside that page, so operand 0xFF
	 * with X = 2 gives $2001.
	 */
	private int zp() {
		return 0x2000 | imm();
	}

	private int zpx() {
		return 0x2000 | ((imm() + X) & 0xFF);
	}

	private int zpy() {
		return 0x2000 | ((imm() + Y) & 0xFF);
	}

	private int absx() {
		return (abs() + X) & 0xFFFF;
	}

	private int absy() {
		return (abs() + Y) & 0xFFFF;
	}

	/**
	 * Pointers are read through MPR[1] without going through rd. The high byte wraps within the
	 * page, so a pointer at 0xFF takes its high byte from 0x00.
	 */
	private int ind(int z) {
		return pce.Read(MPR[1], z) | pce.Read(MPR[1], (z + 1) & 0xFF) << 8;
	}

	private int izp() {
		return ind(imm());
	}

	private int izx() {
		return ind((imm() + X) & 0xFF);
	}

	private int izy() {
		return (ind(imm()) + Y) & 0xFFFF;
	}

	/**
	 * Push stores first and then decrements; pop increments first and then loads. Both wrap within
	 * 8 bits.
	 */
	private void push(int v) {
		pce.Write(MPR[1], 0x100 | S, v);
		S = (S - 1) & 0xFF;
	}

	private int pop() {
		S = (S + 1) & 0xFF;
		return pce.Read(MPR[1], 0x100 | S);
	}

	/**
	 * Pushes the high byte first so that pop16, which takes the low byte first, rebuilds the same
	 * value.
	 */
	private void push16(int v) {
		push(v >> 8);
		push(v & 0xFF);
	}

	private int pop16() {
		int v = pop();
		return v | pop() << 8;
	}

	private void interrupt(int vector, int p) {
		push16(PC);
		push(p);
		P = (P | FI) & ~(FD | FT);
		PC = rd(vector) | rd(vector + 1) << 8;
	}

	/**
	 * The offset is a signed byte added to the PC after the operand. Returns 4 cycles when taken
	 * and 2 when not.
	 */
	private int br(boolean taken) {
		int r = (byte) imm();
		if (taken) {
			PC = (PC + r) & 0xFFFF;
			return 4;
		}
		return 2;
	}

	/**
	 * Source, destination and length are three little-endian words, and a length of 0 means 65536.
	 * Per opcode, the pattern of source/destination is: 0x73 +i/+i, 0xC3 -i/-i, 0xD3 +i/fixed,
	 * 0xE3 +i/alternating d,d+1, 0xF3 alternating s,s+1/+i. The cost is 17 + 6n, so n = 4 costs
	 * 41.
	 */
	private int block(int op) {
		int s = abs();
		int d = abs();
		int n = abs();
		if (n == 0) {
			n = 0x10000;
		}
		for (int i = 0; i < n; i++) {
			int from = op == 0xF3 ? s + (i & 1) : op == 0xC3 ? s - i : s + i;
			int to = op == 0xE3 ? d + (i & 1) : op == 0xD3 ? d : op == 0xC3 ? d - i : d + i;
			wr(to & 0xFFFF, rd(from & 0xFFFF));
		}
		return 17 + 6 * n;
	}

	/**
	 * Sets N from bit 7 and Z when v is 0, and returns v unchanged so it can wrap any result.
	 */
	private int ld(int v) {
		P = (P & ~(FN | FZ)) | (v & FN) | (v == 0 ? FZ : 0);
		return v;
	}

	/** Result of ORA, AND, EOR, ADC: to A, or with T set to the zero-page byte at X. */
	private void store(int v) {
		ld(v);
		if (t) {
			pce.Write(MPR[1], X, v);
			extra += 3;
		} else {
			A = v;
		}
	}

	/**
	 * With T set, the left operand is the zero-page byte at X instead of A.
	 */
	private int acc() {
		return t ? pce.Read(MPR[1], X) : A;
	}

	private void ora(int m) {
		store(acc() | m);
	}

	private void and(int m) {
		store(acc() & m);
	}

	private void eor(int m) {
		store(acc() ^ m);
	}

	/**
	 * Decimal mode adjusts each nibble separately. For example, 0x19 + 0x28 with carry clear: lo =
	 * 17 > 9 becomes 23, which carries, so hi = 0x40 and the result is 0x47. V is taken before the
	 * high-digit adjust, and decimal mode costs one extra cycle.
	 */
	private void adc(int m) {
		int a = acc();
		int r;
		if ((P & FD) != 0) {
			int lo = (a & 0x0F) + (m & 0x0F) + (P & FC);
			int hi = (a & 0xF0) + (m & 0xF0);
			if (lo > 9) {
				lo += 6;
			}
			if (lo > 0x0F) {
				hi += 0x10;
			}
			P = (P & ~FV) | ((~(a ^ m) & (a ^ hi) & 0x80) != 0 ? FV : 0);
			if (hi > 0x90) {
				hi += 0x60;
			}
			P = (P & ~FC) | (hi > 0xFF ? FC : 0);
			r = (hi | (lo & 0x0F)) & 0xFF;
			extra++;
		} else {
			r = a + m + (P & FC);
			P = (P & ~(FC | FV)) | (r >> 8) | ((~(a ^ m) & (a ^ r) & 0x80) != 0 ? FV : 0);
			r &= 0xFF;
		}
		store(r);
	}

	/**
	 * C and V always come from the binary difference; decimal mode then fixes the digits. For
	 * example, 0x42 - 0x15 with C set: lo = -3 becomes -9, hi = 0x20, giving 0x27.
	 */
	private void sbc(int m) {
		int b = 1 - (P & FC);
		int r = A - m - b;
		P = (P & ~(FC | FV)) | (r >= 0 ? FC : 0) | (((A ^ m) & (A ^ r) & 0x80) != 0 ? FV : 0);
		if ((P & FD) != 0) {
			int lo = (A & 0x0F) - (m & 0x0F) - b;
			int hi = (A & 0xF0) - (m & 0xF0);
			if (lo < 0) {
				lo -= 6;
				hi -= 0x10;
			}
			if (hi < 0) {
				hi -= 0x60;
			}
			r = hi | (lo & 0x0F);
			extra++;
		}
		A = ld(r & 0xFF);
	}

	/**
	 * C is set when reg >= m, as an unsigned comparison. N and Z come from the 8-bit difference,
	 * and A is not changed.
	 */
	private void cmp(int reg, int m) {
		int r = reg - m;
		P = (P & ~FC) | (r >= 0 ? FC : 0);
		ld(r & 0xFF);
	}

	/** BIT and TST: N, V from the memory byte, Z from mask & byte. */
	private void bit(int mask, int m) {
		P = (P & ~(FN | FV | FZ)) | (m & (FN | FV)) | ((mask & m) == 0 ? FZ : 0);
	}

	/**
	 * Flags are set as BIT with A as the mask. The result is memory with A's bits set, and trb
	 * below clears them instead.
	 */
	private int tsb(int m) {
		bit(A, m);
		return m | A;
	}

	private int trb(int m) {
		bit(A, m);
		return m & ~A;
	}

	private int asl(int v) {
		P = (P & ~FC) | (v >> 7);
		return ld((v << 1) & 0xFF);
	}

	private int lsr(int v) {
		P = (P & ~FC) | (v & 1);
		return ld(v >> 1);
	}

	/**
	 * The old carry enters bit 0, and bit 8 of the shifted value becomes the new carry.
	 */
	private int rol(int v) {
		v = v << 1 | (P & FC);
		P = (P & ~FC) | (v >> 8);
		return ld(v & 0xFF);
	}

	private int ror(int v) {
		int r = v >> 1 | (P & FC) << 7;
		P = (P & ~FC) | (v & 1);
		return ld(r);
	}

	private int inc(int v) {
		return ld((v + 1) & 0xFF);
	}

	private int dec(int v) {
		return ld((v - 1) & 0xFF);
	}
}
