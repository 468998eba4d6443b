// Stand-in for the phone's DoJa runtime (not the real platform): the screen is one AWT window.
package com.nttdocomo.ui;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Display {
	public static final int KEY_0 = 0, KEY_1 = 1, KEY_2 = 2, KEY_3 = 3, KEY_4 = 4, KEY_5 = 5, KEY_6 = 6,
			KEY_7 = 7, KEY_8 = 8, KEY_9 = 9, KEY_ASTERISK = 10, KEY_POUND = 11, KEY_LEFT = 16, KEY_UP = 17,
			KEY_RIGHT = 18, KEY_DOWN = 19, KEY_SELECT = 20, KEY_SOFT1 = 21, KEY_SOFT2 = 22, KEY_IAPP = 24;

	static final int WIDTH = 480, HEIGHT = 640;

	/** Opens the window showing the canvas; its keyboard sets the canvas's key state. */
	public static void setCurrent(final Frame frame) {
		// Any Frame that is not a Canvas throws ClassCastException here, while DoJa's Display also
		// shows a Panel; and each call opens a new window and adds another key dispatcher instead
		// of replacing the current screen.
		final Canvas canvas = (Canvas) frame;
		JPanel panel = new JPanel() {
			protected void paintComponent(java.awt.Graphics g) {
				g.drawImage(canvas.image(), 0, 0, null);
			}
		};
		panel.setPreferredSize(new java.awt.Dimension(WIDTH, HEIGHT));
		JFrame window = new JFrame("DoJa");
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.setFocusTraversalKeysEnabled(false);
		window.add(panel);
		window.pack();
		window.setResizable(false);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			// a held key's repeats and its release keep the bit of its first press, Shift let go or not
			final java.util.Map<Integer, Integer> held = new java.util.HashMap<Integer, Integer>();
			public boolean dispatchKeyEvent(KeyEvent e) {
				Integer pressed = held.get(e.getKeyCode());
				int bit = pressed != null ? pressed : keyBit(e);
				if (e.getID() == KeyEvent.KEY_PRESSED) held.put(e.getKeyCode(), bit);
				if (e.getID() == KeyEvent.KEY_RELEASED) held.remove(e.getKeyCode());
				if (e.getID() == KeyEvent.KEY_PRESSED) canvas.setKeypadState(canvas.getKeypadState() | bit);
				if (e.getID() == KeyEvent.KEY_RELEASED) canvas.setKeypadState(canvas.getKeypadState() & ~bit);
				return false;
			}
		});
		canvas.window = panel;
		window.setVisible(true);
	}

	static int keyBit(KeyEvent e) {
		int code = e.getKeyCode();
		char c = e.getKeyChar();
		if (c == '*') return 1 << KEY_ASTERISK;
		if (c == '#') return 1 << KEY_POUND;
		if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) return 1 << (code - KeyEvent.VK_0);
		switch (code) {
			case KeyEvent.VK_LEFT: return 1 << KEY_LEFT;
			case KeyEvent.VK_UP: return 1 << KEY_UP;
			case KeyEvent.VK_RIGHT: return 1 << KEY_RIGHT;
			case KeyEvent.VK_DOWN: return 1 << KEY_DOWN;
			case KeyEvent.VK_ENTER: return 1 << KEY_SELECT;
			case KeyEvent.VK_F1: return 1 << KEY_SOFT1;
			case KeyEvent.VK_F2: return 1 << KEY_SOFT2;
		}
		return 0;
	}
}
