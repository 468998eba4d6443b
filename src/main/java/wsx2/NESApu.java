/*
 * Contract for an APU back end: reset, register reads and writes by address, per-frame emulation,
 * and output enable, volume and mode control.
 */
package wsx2;

public interface NESApu {
  public abstract void apu_reset();

  public abstract int apu_read(int address);

  public abstract void apu_write(int address, int value);

  public abstract void apu_emulate_frame();

  public abstract void apu_setting();

  public abstract void apu_enable(boolean val);

  public abstract void apu_setvol(int val);

  public abstract void apu_setmode(int val);
}
