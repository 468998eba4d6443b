/*
 * MainCanvas runs the emulator's startup, menus and frame loop on one canvas. run() first makes
 * sure the numbered ROM files exist on the SD card and rebuilds the 100-entry title cache in
 * romTitles/romLastModified: it loads romtitle.txt, drops entries whose file time changed,
 * resolves the dropped ones by MD5 lookup and writes the cache back. It then stays in the menu
 * until a ROM loads, and loops forever: it runs the CPU through cpu.Run6502(pce), copies render's
 * 424x256 pixel buffer to the screen, overlays messages and paces the frame. Menus are nested
 * blocking loops that read one key at a time through getKey and share isMenuCanceled, so the menu
 * key unwinds every level at once. Settings live in static Config fields and are saved when
 * dispMenu or dispPadSetting exits.
 */
package britera;

import com.nttdocomo.io.BufferedReader;
import com.nttdocomo.opt.ui.Graphics2;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.microedition.io.Connector;

class MainCanvas extends Canvas {

    private final M6502 cpu;
    private final Pce pce;
    private final Sound sound;
    private final Debug debug;
    private final Joystick joystick;

    private static final int FPS = 60;
    /**
     * Integer division gives 16 ms rather than 16.67, so sleep() paces frames slightly faster than
     * 60 per second.
     */
    private static final int INTERVAL = 1000/FPS;
    
    /**
     * Time when sleep() last finished, which is the next frame's pacing base; getKey's polling
     * calls sleep() and so also moves it. stateSave/stateLoad store and restore it.
     */
    private long lastTime = 0;
    /**
     * Frames drawn since the FPS text was last recomputed; reset together with appTime in
     * drawMessage.
     */
    private int messageUpdateCount = 0;
    /**
     * Milliseconds summed over the frame-loop iterations since the last FPS recompute, sleep time
     * included.
     */
    private long appTime = 0;
    private int frameCount = 0;
    
    private boolean isMenuCanceled = false;

    private int messageCount = 0;
    private String[] message;
    /**
     * Set by the soft-reset menu entry and consumed at the start of the next frame, so the reset
     * runs in the frame loop after the menu has closed.
     */
    private boolean doReset = false;
    private Render render;
    private GFont gfont;
    
    /**
     * Stays null until a ROM loads successfully; run() keeps reopening the menu while it is null,
     * and a failed load puts it back to null.
     */
    private String romFileName = null;

    /**
     * Appended to a menu entry to mark an enabled option or the selected frame skip.
     */
    private final String OnStr = "  ON";

    /**
     * Ten pages of ten entries give the 100 ROM slots that every SD loop below walks through.
     */
    private static final int ROM_LIST_PAGE_MAX = 10;
    private static final int ROM_LIST_ONE_PAGE_N = 10;
    
    /**
     * Slot i belongs to the file named from i+1 by Util.formatNumber(i+1, 3) plus ".PCE". A null
     * entry means the title must be recomputed by createRomTitleList.
     */
    private String[] romTitles = new String[ROM_LIST_PAGE_MAX*ROM_LIST_ONE_PAGE_N];
    /**
     * Last-modified time of each slot's file as read from romtitle.txt, then refreshed by
     * checkRomModified; a slot with no cached line keeps 0.
     */
    private long[] romLastModified  = new long[ROM_LIST_PAGE_MAX*ROM_LIST_ONE_PAGE_N];

    /**
     * Top-left corner for menu text; dispRomLoad draws 16 pixels further left to fit its longer
     * lines.
     */
    private int menuX = 48;
    private int menuY = 64;

    public void end() {
    }

    /**
     * Config.setupDefault runs before Config.load so that saved values override the defaults.
     * render is built before Pce because Pce receives it, along with cpu, sound, joystick and
     * debug.
     */
    MainCanvas() {
        Config.setupDefault();  //共通初期化
        // The size matches the area copied to the screen with setPixels in run().
        render = new Render(424,256);
        Config.load(); //保存された設定の復帰
        this.joystick = new Joystick(this);
        this.debug = new Debug();
        this.sound = new Sound();
        this.cpu = new M6502();
        this.pce = new Pce(cpu, sound, joystick, debug, render);
        this.gfont = new GFont();

        setBackground( Graphics.getColorOfName(Graphics.BLACK) );
        // Soft-key labels are shown only while the FPS display is enabled.
        labelVisibleControl();
    }

    //キーイベントの処理
    public void processEvent(int type, int param) {
    }
    
    //画面のPAINT処理
    public void paint(Graphics g) {
    }

    public void run() {
        Graphics g = this.getGraphics();
        // Only the first slot's file is probed; when it can be opened, all 100 files are taken to
        // exist.
        if (isCreatedDummyFile() == false) {
            drawMessages(g, new String[] {"CREATING\nDUMMY\nFILES TO\nSD CARD..."}, menuX, menuY);
            createDummyFiles();
        }
        
        drawMessages(g, new String[] {"GETTING\nROM TITLES..."}, menuX, menuY);
        // Order matters: checkRomModified compares against the times loaded here,
        // createRomTitleList fills only the slots left null by those two steps, and saveRomTitle
        // writes the completed list.
        loadRomTitle();

        drawMessages(g, new String[] {"CHECK\nROM UPDATED..."}, menuX, menuY);
        checkRomModified();
        
        drawMessages(g, new String[] {"INITIALIZING\nROMS LIST..."}, menuX, menuY);
        createRomTitleList();
        saveRomTitle();

        // dispMenu can return without loading a ROM (RETURN, cancel or menu key), so it is
        // reopened until romFileName is set.
        while (this.romFileName == null) {
            this.dispMenu(g);
        }
        this.lastTime = System.currentTimeMillis();
        // Holds the value returned by syncUnlock. While it is above 1, frames are paced by sleep()
        // and it counts down; at 1 the next frame calls syncUnlock again. For example, a return of
        // 3 gives two sleep-paced frames (3 to 2, then 2 to 1) before the next syncUnlock.
        int syncWait = 1;  
        Graphics2 g2 = null;
        // g2 stays null when the graphics object is not a Graphics2; dispSleepSetting leaves
        // vSyncWaitEnable on only after existsSyncUnlock has succeeded.
        if (g instanceof Graphics2) {
            g2 = (Graphics2) g;
        }
        for (;;) {
            long startAppTime = System.currentTimeMillis();
            //リセット処理
            if (doReset) { 
                pce.ResetPCE(cpu);
                doReset = false; 
            }
            //キー処理  //設定画面の呼び出し
            int keyState = getKeypadState();
            // Only one key action runs per frame, in the priority order menu, pad setting, state
            // save, state load. Save and load are also blocked while a state message is still on
            // screen.
            if ((keyState & Config.keyMenu )!=0 && !isMenuCanceled) { 
                dispMenu(g); 
            } else if ((keyState & Config.keyPadSetting)!=0 && !isMenuCanceled) {
                dispPadSetting(g); 
            } else if ((keyState & Config.keyStateSave)!=0 && messageCount==0) {
                stateSave();
            } else if ((keyState & Config.keyStateLoad)!=0 && messageCount==0) {
                stateLoad();
            } else if ((keyState & Config.keyMenu )==0) { 
                isMenuCanceled = false; 
            }
            
            // A return of -1 from the CPU run ends the frame loop and run() itself.
            if (this.cpu.Run6502(pce)==-1) { return; }
            // The lock/unlock pair brackets the frame image and its overlay text so they are
            // presented together.
            g.lock();
            g.setPixels(0, 0, 424, 256, render.getBuffer32(), 0);
            this.drawMessage(g);
            // sleepEnable is tested first, so if both wait options were set, sleep pacing would
            // win; with neither set, frames run unpaced.
            if (Config.sleepEnable) {
                g.unlock(true);
                sleep();
            } else if (Config.vSyncWaitEnable) {
                if (syncWait <= 1) {
                    syncWait = g2.syncUnlock(1);
                } else {
                    g.unlock(true);
                    sleep();
                    --syncWait;
                }
            } else {
                g.unlock(true);
            }
            // The elapsed time includes any sleep or sync wait above, so the FPS figure reflects
            // the paced rate.
            appTime += System.currentTimeMillis() - startAppTime;
            ++frameCount;
        }
    }
    
    /**
     * Returns true only when opening the first slot's file yields a non-null stream; any exception
     * is read as the file being absent. The stream and the SD binding are closed in the finally
     * block on every path.
     */
    private boolean isCreatedDummyFile() {
        
        SDbinding sd = new SDbinding();
        boolean isCreated = false;
        InputStream is = null;
        
        try {
            is = sd.openInputStream("001.PCE");
            if (is != null) {
                isCreated = true;
            }
        } catch (Exception ex) {
            // ファイルが存在しないとき発生

        } finally {
            
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex2) {
                }
            }
            
            sd.close();
        }
        return isCreated;
    }
    
    /**
     * Creates the files for all 100 slots with the same naming that checkRomModified,
     * createRomTitleList and dispRomLoad use.
     */
    private void createDummyFiles() {
        SDbinding sd = new SDbinding();
        
        for (int i = 0 ; i < ROM_LIST_PAGE_MAX*ROM_LIST_ONE_PAGE_N ; i++) {
            sd.createFile(Util.formatNumber(i+1, 3) + ".PCE");
        }
        
        sd.close();    
    }
    
    /**
     * Clears the cached title of every slot whose current file time differs from the stored one,
     * including slots that never had a cached line and still hold 0. For example, a file rewritten
     * since the last run gets a new time, its title becomes null, and createRomTitleList looks it
     * up again.
     */
    private void checkRomModified() {
        
        SDbinding sd = new SDbinding();
        
        for (int i = 0 ; i < ROM_LIST_PAGE_MAX*ROM_LIST_ONE_PAGE_N ; i++) {
            String fileName = Util.formatNumber(i+1, 3) + ".PCE";
            long last = sd.getLastModified(fileName);
            if (last != romLastModified[i]) {
                romTitles[i] = null;
            }
            // The new time is stored whether or not it changed, so the cache written by
            // saveRomTitle matches the files now on the card.
            romLastModified[i] = last;
        }
        
        sd.close();
    }
    
    /**
     * Writes one line per slot as title, tab, time and CRLF, 100 lines in all, which loadRomTitle
     * reads back line by line. By the time run() calls this, createRomTitleList has given every
     * slot a non-null title.
     */
    private void saveRomTitle() {
        
        SDbinding sd = new SDbinding();
        DataOutputStream os  = null;
        OutputStreamWriter sw = null;
        
        try {
            os = sd.openDataOutputStream("romtitle.txt");
            sw = new OutputStreamWriter(os);

            for (int i = 0 ; i < ROM_LIST_PAGE_MAX*ROM_LIST_ONE_PAGE_N ; i++) {
                sw.write(romTitles[i] + "\t" + romLastModified[i] + "\r\n");
            }
        } catch(IOException ex) {
            // An I/O error is printed and otherwise ignored; the streams are still closed below.
            ex.printStackTrace();
        } finally {
            try {
                if (sw != null) {
                    sw.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex2) {
            }
        }
        
        sd.close();
    }
    /**
     * Line i of romtitle.txt fills slot i, reading at most 100 lines. A line without a tab leaves
     * its slot untouched, and a short file leaves the remaining slots null so they are recomputed.
     */
    private void loadRomTitle() {
        
        SDbinding sd = new SDbinding();
        DataInputStream is = null;
        InputStreamReader sr = null;
        BufferedReader br = null;
        
        try {
            is = sd.openDataInputStream("romtitle.txt");
            // A null stream means no saved list, so every slot stays null and createRomTitleList
            // resolves all of them.
            if (is != null) {
                
                sr = new InputStreamReader(is);
                br = new BufferedReader(sr);
                
                for (int i = 0 ; i < ROM_LIST_PAGE_MAX*ROM_LIST_ONE_PAGE_N ; i++) {
                    
                    String str = br.readLine();
                    if (str == null) {
                        break;
                    }
                    
                    // The title ends at the first tab, and the rest of the line is parsed as the
                    // stored time.
                    int index = str.indexOf("\t");
                    if (index != -1) {
                        romTitles[i]        = str.substring(0, index);
                        romLastModified[i]  = Long.parseLong(str.substring(index + 1));
                    }
                }
            } else {
                // no saved title list
                sd.close();
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex2) {
                }
            }
        }
        sd.close();
    }
    
    /**
     * Fills each null slot from the file's MD5 digest: a fixed digest is labelled [EMPTY], any
     * other digest is searched for in romList, and a miss gives "NO NAME". The binary search works
     * only if romList is sorted ascending by hash string in compareTo order.
     */
    private void createRomTitleList() {
    	
    		Resource res = new Resource();
        Vector romList = res.loadRomList();

        SDbinding sd = new SDbinding();
        
        for (int i = 0 ; i < ROM_LIST_PAGE_MAX*ROM_LIST_ONE_PAGE_N ; i++) {
            
        	if (romTitles[i] == null) {
        		
	            String fileName = Util.formatNumber(i+1, 3) + ".PCE";
	            String hash = Util.getMD5(sd, fileName);
	            
	            // A file with exactly this digest is labelled [EMPTY] without searching the list.
	            if ("348A9791DC41B89796EC3808B5B5262F".equals(hash)) {
	                romTitles[i] = "[EMPTY]";
	                continue;
	            }
	            
	            // binary search of the sorted title list by hash
	            int lo = 0;
	            int hi = romList.size() - 1;
	            int mid = (lo + hi) / 2;
	            String wk;
	            
	            while (lo <= hi) {
	                if ((wk = ((RomTitle)romList.elementAt(mid)).getHash()).equals(hash)) {
	                    break;
	                }
	                if (wk.compareTo(hash) > 0) {
	                    hi = mid - 1;
	                } else {
	                    lo = mid + 1;
	                }
	                mid = (lo + hi) >> 1;
	            }
	            if (lo <= hi) {
	            	  romTitles[i] = ((RomTitle)romList.elementAt(mid)).getRomTitle();
	            } else {
	                romTitles[i] = "NO NAME";
	            }
	            sd.close();
        	}
        }
    }

   //PAD 連射 固定押し用
    private int rapidCount = 0;
    /**
     * Hold bits are ORed in first, so a held button can also be rapid-fired. rapidCount cycles
     * through 0 to 3, and a rapid button passes only when it is 0. For example, A with hold and
     * rapid both on reads pressed, released, released, released over four calls. XOR clears the
     * bit because the bit is known to be set at that point.
     */
    public int PadRapidAndHold(int keyState) {
	    if (Config.pad1AHold == true) {
	            keyState = (keyState | Config.pad1A); 
	    }
	    if (Config.pad1BHold == true) {
	            keyState = (keyState | Config.pad1B); 
	    }
	    //連射処理
	    if (Config.pad1ARapid == true && (keyState & Config.pad1A)!=0) {
	            if (rapidCount != 0) { keyState = (keyState ^ Config.pad1A); }
	    }
	    if (Config.pad1BRapid == true && (keyState & Config.pad1B)!=0) {
	            if (rapidCount != 0) { keyState = (keyState ^ Config.pad1B); }
	    }
	    rapidCount = (rapidCount+1) & 3;
	    return keyState;
    }


    /**
     * Waits until INTERVAL ms have passed since lastTime, sleeping half of the remaining time on
     * each pass and rechecking, and stops once 1 ms or less is left. For example, 10 ms elapsed
     * leaves 6, so it sleeps 3 and checks again. A frame that is already late returns at once, and
     * resetting lastTime makes the next frame measure from now.
     */
    private void sleep() {
        long wait = INTERVAL-(System.currentTimeMillis()-lastTime);
        while (wait > 1) {
            try {Thread.sleep(wait/2);} catch (Exception e) {}
            wait = INTERVAL-(System.currentTimeMillis()-lastTime);
        }
        lastTime = System.currentTimeMillis();
    }

    /**
     * Probes for sync support by doing one real lock and syncUnlock. A non-Graphics2 object, or
     * the platform's UnsupportedOperationException, gives false.
     */
    private boolean existsSyncUnlock(Graphics g) {
        try {
            if (g instanceof Graphics2) {
                Graphics2 g2 = (Graphics2) g;
                g2.lock();
                g2.syncUnlock(1);
                return true;
            } 
        } catch (com.nttdocomo.lang.UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private void drawMessage(Graphics g) {
        if (Config.dispFPSEnable) {
            if (messageUpdateCount>60) {
                // Frames shown times (frameSkip+1) times 1000, divided by the milliseconds spent,
                // in long arithmetic. For example, 61 frames in 2033 ms with frameSkip 1 gives
                // 2*1000*61/2033 = 60. The text is refreshed once the count passes 60, and it
                // reads "FPS:" alone until then.
                fpsString = "FPS:" + (((Config.frameSkip+1)*1000)*messageUpdateCount/appTime);
                messageUpdateCount = 0;
                appTime = 0;
            }
            ++messageUpdateCount;
            //GFontの設定
            gfont.DrawString(g, fpsString, 0, 0);
        }
        // messageCount is the number of frames the state message stays on screen; 60 frames is
        // about one second.
        if (messageCount > 0) {
            drawMessages(g, message, 8, 8);
            --messageCount;
        }  
    }
 
    private String fpsString = "FPS:";
    /**
     * Clears a box 16 pixels wide per character, then draws white text with the baseline placed at
     * y plus the font ascent so that y is the top edge.
     */
    public static void drawString2(Graphics g, String str, int x, int y) {
        g.clearRect(x, y, 16*str.length(), 16);
        Font font = Font.getFont(1896874240);
        g.setFont(font);
        g.setColor( Graphics.getColorOfName(Graphics.WHITE) );
        g.drawString(str, x, y+font.getAscent());
    }

    /**
     * Exceptions from setSoftLabelVisible are swallowed, so a failure there never stops startup or
     * the settings menu.
     */
    private void labelVisibleControl() {
        try {
            this.setSoftLabelVisible(Config.dispFPSEnable);
        } catch (Exception e) {}
    }

    /**
     * Reads record 1 of the scratchpad: a two-char "SS" marker, then lastTime as a long and
     * frameCount as an int, in the order stateSave writes them. A missing marker or an I/O error
     * returns false without changing either field; success shows "STATE LOADED" for 60 frames.
     */
    public boolean stateLoad() {
        DataInputStream input = null;
        try {
            input = Connector.openDataInputStream("scratchpad:///1;pos=0");
            // Because of short-circuit evaluation, the second char is read only when the first one
            // matched.
            if ( input.readChar()=='S' && input.readChar()=='S') {
                lastTime     = input.readLong();
                frameCount = input.readInt();
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        message = new String[]{"STATE LOADED"}; messageCount = 60;
        return true;
    }

    /**
     * Always writes from position 0 of record 1, overwriting the previous state. writeChars writes
     * each char as two bytes, which matches the readChar calls in stateLoad.
     */
    public boolean stateSave() {
        DataOutputStream output = null;
        try {
            output = Connector.openDataOutputStream("scratchpad:///1;pos=0");
            output.writeChars("SS");
            output.writeLong(lastTime);
            output.writeInt(frameCount);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        message = new String[]{"STATE SAVED"}; messageCount = 60;
        return true;
    }

    /**
     * Top-level menu with six entries and the cursor starting on the first. Soft reset asks for
     * confirmation, sets doReset only on yes, and returns either way. Config.save runs in finally,
     * so settings changed in any submenu are saved however the menu exits, including by exception.
     */
    private void dispMenu(Graphics g) {
        
        this.isMenuCanceled = false;
        int cursorNo = 1;
        String[] messages = new String[] {
                "①ROM LOAD", "②SCREEN SETTING", "③KEY SETTING", "④SOFT RESET" ,"⑤ETC", "⑥RETURN"
            };

        try {
            while (!this.isMenuCanceled) {
                String[] dispMessage = replaceCursor(messages, cursorNo);
                drawMessages(g, dispMessage, menuX, menuY);
                int keyState = getKey();
                if ((keyState & Config.keyOK)!=0) {
                    switch (cursorNo) {
                        case 1: dispRomLoad(g);        break;
                        case 2: dispScreenSetting(g);  break;
                        case 3: dispKeySetting(g);     break;
                        case 4: if (confirm2(g)) {doReset = true;} return;
                        case 5: dispOther(g);          break;
                        case 6: return;
                    }
                } else if ((keyState & Config.keyCancel)!=0) {
                    return;
                } else if ((keyState & Config.keyMenu  )!=0) {
                    this.isMenuCanceled = true;
                } else {
                    cursorNo = moveCursor(keyState, cursorNo, 6);
                }
            }
        } finally {
            Config.save();
        }
    }

    /**
     * Kept across menu openings, so the ROM list reopens on the last page viewed; its range is 0
     * to ROM_LIST_PAGE_MAX - 1.
     */
    private int romListPage = 0;

    /**
     * Shows ten ROM slots per page plus PREV/NEXT and RETURN, 13 cursor positions in all. Choosing
     * a slot inits and resets the emulator. On success it sets isMenuCanceled so dispMenu closes
     * too and run() leaves its menu loop; on failure it shows an alert and stays on the list.
     */
    private void dispRomLoad(Graphics g) {

        int cursorNo = 1;

        while (this.isMenuCanceled == false) {
            
            // For example, page 2 gives offset 20, so the rows show slots 21 to 30.
            int offset = romListPage * ROM_LIST_ONE_PAGE_N;
        
            String[] messages = {
                "①" + (offset + 1)  + ":" + romTitles[offset + 0],
                "②" + (offset + 2)  + ":" + romTitles[offset + 1],
                "③" + (offset + 3)  + ":" + romTitles[offset + 2],
                "④" + (offset + 4)  + ":" + romTitles[offset + 3],
                "⑤" + (offset + 5)  + ":" + romTitles[offset + 4],
                "⑥" + (offset + 6)  + ":" + romTitles[offset + 5],
                "⑦" + (offset + 7)  + ":" + romTitles[offset + 6],
                "⑧" + (offset + 8)  + ":" + romTitles[offset + 7],
                "⑨" + (offset + 9)  + ":" + romTitles[offset + 8],
                "⑩" + (offset + 10) + ":" + romTitles[offset + 9],
                "⑪PREV      ⑫NEXT",
                "    ⑬RETURN"
            };

            String[] dispMessage = replaceCursor(messages, cursorNo);
            drawMessages(g, dispMessage, menuX - 16, menuY);
            
            int keyState = getKey();
            
            if ((keyState & Config.keyOK)!=0) {
                switch (cursorNo) {
                    case 1:  case 2:  case 3:  case 4:  case 5:
                    case 6:  case 7:  case 8:  case 9:  case 10: {
                        
                        boolean isError = false;
                        
                        try {
                            // For example, page 2 with the cursor on row 3 loads slot number 23.
                            romFileName  = Util.formatNumber(offset + cursorNo, 3) + ".PCE";
                            if (this.pce.InitPCE(romFileName, "") == false) isError = true;
                            g.clearRect(0, 0, getWidth(), getHeight());
                            pce.ResetPCE(cpu);
                        } catch (Exception ex2) {
                            // An exception from init or reset is handled like a false return from
                            // InitPCE.
                            isError = true;
                        }
                        
                        if (isError) {
                            romFileName = null;
                            alert(g, new String[] {"LOAD ERROR!"});
                            break;
                        }
                        
                        // This ends the enclosing dispMenu loop; the main loop clears the flag
                        // again on the first frame where the menu key is not held.
                        this.isMenuCanceled = true; 
                        return;
                    }
                    case 11: {
                        if (romListPage > 0) {
                            romListPage--;
                        }
                        break;
                    }
                    
                     
                    case 12: {
                        if (romListPage < ROM_LIST_PAGE_MAX - 1) {
                            romListPage++;
                        }
                        break;
                    }
                    
                     
                    case 13: return;
                }
            } else if ((keyState & Config.keyCancel)!=0) {
                return;
            } else if ((keyState & Config.keyMenu  )!=0) {
                this.isMenuCanceled = true;
            } else {
                cursorNo = moveCursor(keyState, cursorNo, 13);
            }
        }
    }
    
    /**
     * Opened from the frame loop with the pad-setting key; each entry toggles one hold or rapid
     * flag used by PadRapidAndHold. Pressing the pad-setting key again closes it through
     * isMenuCanceled. The finally block clears the screen of menu text and saves the settings.
     */
    private void dispPadSetting(Graphics g) {
        g.clearClip();
        int cursorNo = 1;
        
        try {
            while (!isMenuCanceled) {
                String[] messages = new String[] {
                    "①A HOLD 　　" +(Config.pad1AHold?OnStr:""), 
                    "②B HOLD     " +(Config.pad1BHold?OnStr:""), 
                    "③A RAPID    " +(Config.pad1ARapid?OnStr:""), 
                    "④B RAPID    " +(Config.pad1BRapid?OnStr:""), 
                    "⑤RETURN"
                };
                String[] dispMessage = replaceCursor(messages, cursorNo);
                drawMessages(g, dispMessage, menuX, menuY);
                int keyState = getKey();
                if ((keyState & Config.keyOK)!=0) {
                        switch (cursorNo) {
                        case 1: Config.pad1AHold    = !Config.pad1AHold; break;
                        case 2: Config.pad1BHold    = !Config.pad1BHold; break;
                        case 3: Config.pad1ARapid   = !Config.pad1ARapid; break;
                        case 4: Config.pad1BRapid   = !Config.pad1BRapid; break;
                        case 5: return;
                        }
                    } else if ((keyState & Config.keyCancel)!=0) {
                        return;
                    } else if ((keyState & Config.keyPadSetting)!=0) {
                        this.isMenuCanceled = true;
                    } else {
                        cursorNo = moveCursor(keyState, cursorNo, 5); 
                    }
            }
        } finally {
            g.clearRect(0, 0, getWidth(), getHeight());
            Config.save();
        }
          
    }
    
    /**
     * RESET SETTING restores the defaults only after confirmation. On a screen wider than tall it
     * also applies the horizontal key layout, and it saves at once rather than waiting for
     * dispMenu to exit.
     */
    private void dispOther(Graphics g) {
        
        int cursorNo = 1;
        String[] messages = new String[] {
            "①RESET SETTING" , "②RETURN"
        };
        
        while (isMenuCanceled == false) {
            String[] dispMessage = replaceCursor(messages, cursorNo);
            drawMessages(g, dispMessage, menuX, menuY);
            int keyState = getKey();
            
            if ((keyState & Config.keyOK)!=0) {
                switch (cursorNo) {
                    case 1: {
                        if (confirm2(g)) {
                            Config.setupDefault();  //共通初期化
                            if (getWidth() > getHeight()) {
                                Config.setupKeysHorizontial();
                            }
                            Config.save();
                        }
                        break;
                    }
                        
                    case 2: return;
                }
            } else if ((keyState & Config.keyCancel)!=0) {
                return;
            } else if ((keyState & Config.keyMenu  )!=0) {
                this.isMenuCanceled = true;
            } else {
                cursorNo = moveCursor(keyState, cursorNo, 2);
            }
        }
    }
    
    /**
     * Pads each caller line shorter than 12 chars with full-width spaces, changing the caller's
     * array in place; longer lines are left as they are because len is then negative. The prompt
     * starts on CANCEL, and the cancel or menu key also returns false.
     */
    private boolean confirm2(Graphics g, String[] msg) {
        
        for (int i = 0; i < msg.length ; i++) {
            int len = 12 - msg[i].length();
            for (int j = 0; j < len; j++) {
                msg[i] += "　";
            }
        }
                
        int cursorNo = 2;
        for (;;) {
            
            String[] messages = new String[2 + msg.length];
            int cnt = 0;
            
            for (int i = 0; i < msg.length; i++) {
                messages[cnt++] = msg[i];
            }
            
            // The cursor numbers 1 and 2 select these two rows whatever msg holds, because
            // replaceCursor matches the circled digit rather than the row position.
            messages[cnt++] = "①OK";
            messages[cnt++] = "②CANCEL";
    
            String[] dispMessage = replaceCursor(messages, cursorNo);
            drawMessages(g, dispMessage, menuX, menuY);
            int keyState = getKey();
            if ((keyState & Config.keyOK)!=0) {
                switch (cursorNo) {
                    case 1: return true;
                    case 2: return false;
                }
            } else if ((keyState & Config.keyCancel)!=0) {
                return false;
            } else if ((keyState & Config.keyMenu  )!=0) {
                return false;
            } else {
                cursorNo = moveCursor(keyState, cursorNo, 2);
            }
        }
    }
    
    /**
     * Pads the lines the same way confirm2 does, draws them, and blocks until one menu key is
     * pressed; the key itself is discarded.
     */
    private void alert(Graphics g, String[] msg) {
        
        for (int i = 0; i < msg.length ; i++) {
            int len = 12 - msg[i].length();
            for (int j = 0; j < len; j++) {
                msg[i] += "　";
            }
        }
        
        String messages[] = new String[msg.length];
        int cnt = 0;
        
        for (int i = 0; i < msg.length; i++) {
            messages[cnt++] = msg[i];
        }
        
        drawMessages(g, messages, menuX, menuY);
        getKey();
    }
    
    /**
     * Yes/no prompt that starts on NO. The cancel and menu keys both return false here without
     * setting isMenuCanceled, so the calling menu stays open.
     */
    private boolean confirm2(Graphics g) {
        
        int cursorNo = 2;
        for (;;) {
            String[] messages = new String[] {
                "ARE YOU SURE？" , "①YES", "②NO"
            };
            String[] dispMessage = replaceCursor(messages, cursorNo);
            drawMessages(g, dispMessage, menuX, menuY);
            int keyState = getKey();
            if ((keyState & Config.keyOK)!=0) {
                switch (cursorNo) {
                    case 1: return true;
                    case 2: return false;
                }
            } else if ((keyState & Config.keyCancel)!=0) {
                return false;
            } else if ((keyState & Config.keyMenu  )!=0) {
                return false;
            } else {
                cursorNo = moveCursor(keyState, cursorNo, 2);
            }
        }
    }

    /**********************************************
    *Display Setting 画面                         *
    **********************************************/
    private void dispScreenSetting(Graphics g) {
        // Turning the FPS display off also clears the label of soft key 2 before
        // labelVisibleControl hides the labels.
        int cursorNo = 1;
        while (isMenuCanceled == false) {
            String[] messages = new String[] {
                "①FRAME SKIP", "②WAIT", "③DISP FPS" +(Config.dispFPSEnable?OnStr:""), "④RETURN"
            };
            String[] dispMessage = replaceCursor(messages, cursorNo);
            drawMessages(g, dispMessage, menuX, menuY);
            int keyState = getKey();
            if ((keyState & Config.keyOK)!=0) {
                switch (cursorNo) {
                    case 1:
                        dispFrameSkipSetting(g);  
                    break;
                    case 2:
                        dispSleepSetting(g);
                    break;
                    case 3:
                        Config.dispFPSEnable = !Config.dispFPSEnable;
                        if (!Config.dispFPSEnable)  {
                            setSoftLabel(SOFT_KEY_2, null);
                        }
                    labelVisibleControl();
                    break;
                    case 4:
                      return;
                 }
            } else if ((keyState & Config.keyCancel)!=0) {
                return;
            } else if ((keyState & Config.keyMenu  )!=0) {
                this.isMenuCanceled = true;
            } else {
                cursorNo = moveCursor(keyState, cursorNo, 4);
            }
        }
    }

    private void dispFrameSkipSetting(Graphics g) {
        int cursorNo = 1;
        while (isMenuCanceled == false) {
            String[] messages = new String[] {
                "①FS1" + getFrameSkipStr(0), "②FS2" + getFrameSkipStr(1),
                "③FS3" + getFrameSkipStr(2), "④FS4" + getFrameSkipStr(3),
                "⑤FS5" + getFrameSkipStr(4), "⑥FS6" + getFrameSkipStr(5),
                "⑦FS7" + getFrameSkipStr(6), "⑧FS8" + getFrameSkipStr(7),
                "⑨RETURN"
            };
            String[] dispMessage = replaceCursor(messages, cursorNo);
            drawMessages(g, dispMessage, menuX, menuY);
            int keyState = getKey();
            if ((keyState & Config.keyOK)!=0) {
                switch (cursorNo) {
                    case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
                        // The stored frameSkip is one less than the label. For example, FS5 stores
                        // 4, which the FPS formula in drawMessage counts as 5 frames per shown
                        // frame.
                        Config.frameSkip = cursorNo - 1;
                    break;
                    case 9: return;
                }
            } else if ((keyState & Config.keyCancel)!=0) {
                return;
            } else if ((keyState & Config.keyMenu  )!=0) {
                this.isMenuCanceled = true;
            } else {
                cursorNo = moveCursor(keyState, cursorNo, 9);
            }
        }
    }

    private String getFrameSkipStr(int skip) {
        // Marks only the entry whose index equals the current frameSkip.
        return Config.frameSkip==skip?OnStr:"";
    }
       
    //sleep wait 設定
    private void dispSleepSetting(Graphics g) {
        // The two wait modes exclude each other: enabling one switches the other off. V-sync stays
        // on only if existsSyncUnlock succeeds; otherwise it is switched back off and dispError is
        // shown.
        int cursorNo = 1;
        while (isMenuCanceled == false) {
            String[] messages = new String[] {
                "①SLEEP WAIT    " +(Config.sleepEnable?OnStr:""), 
                        "②V-SYNC WAIT   " +(Config.vSyncWaitEnable?OnStr:""), 
                        "③RETURN"
            };
            String[] dispMessage = replaceCursor(messages, cursorNo);
            drawMessages(g, dispMessage, menuX, menuY);
            int keyState = getKey();
            if ((keyState & Config.keyOK)!=0) {
                        switch (cursorNo) {
                            case 1: 
                                Config.sleepEnable = !Config.sleepEnable; 
                        if (Config.sleepEnable) Config.vSyncWaitEnable = false;
                        break;
                        case 2: 
                                Config.vSyncWaitEnable = !Config.vSyncWaitEnable; 
                                if (Config.vSyncWaitEnable && !existsSyncUnlock(g)) {
                                    Config.vSyncWaitEnable = false;
                                    dispError(g);
                                }
                        if (Config.vSyncWaitEnable) Config.sleepEnable = false;
                                break;
                        case 3: return;
                        }
                    } else if ((keyState & Config.keyCancel)!=0) {
                        return;
                    } else if ((keyState & Config.keyMenu  )!=0) {
                        this.isMenuCanceled = true;
                    } else {
                        cursorNo = moveCursor(keyState, cursorNo, 3);
                    }
            }
    }

    private void dispError(Graphics g) {
        // Shown when the sync-unlock probe fails; it waits for one key before returning.
        String[] messages = new String[] {"NOT IMPLEMENTED METHOD"};
        drawMessages(g, messages, menuX, menuY); 
        getKey();
    }

    /**
     * Lists the ten bindable functions with the label of each current key; choosing one waits for
     * a new key in dispKeySetting2.
     */
    private void dispKeySetting(Graphics g) {
        int cursorNo = 1;
        while (isMenuCanceled == false) {
            String[] messages = new String[] {
                "①UP     "  + getKeySettingString(Config.pad1Up), 
                "②DOWN   "  + getKeySettingString(Config.pad1Down),
                "③LEFT   "  + getKeySettingString(Config.pad1Left), 
                "④RIGHT  "  + getKeySettingString(Config.pad1Right),
                "⑤A      "  + getKeySettingString(Config.pad1A),
                "⑥B      "  + getKeySettingString(Config.pad1B), 
                "⑦START  "  + getKeySettingString(Config.pad1Start),
                "⑧SELECT "  + getKeySettingString(Config.pad1Select),
                "⑨SAVE   "  + getKeySettingString(Config.keyStateSave),
                "⑩LOAD   "  + getKeySettingString(Config.keyStateLoad),
                "⑪RETURN"
            };
            String[] dispMessage = replaceCursor(messages, cursorNo);
            drawMessages(g, dispMessage, menuX, menuY);
            int keyState = getKey();
            if ((keyState & Config.keyOK)!=0) {
                switch (cursorNo) {
                    case 1: case 2: case 3: case 4: case 5: 
                    case 6: case 7: case 8: case 9: case 10:
                        dispKeySetting2(g, cursorNo);
                        break;
                    case 11: return;
                    }
                } else if ((keyState & Config.keyCancel)!=0) {
                    return;
                } else if ((keyState & Config.keyMenu  )!=0) {
                    this.isMenuCanceled = true;
                } else {
                    cursorNo = moveCursor(keyState, cursorNo, 11);
                }
            }
    }

    /**
     * Stores the whole keypad state returned by getPadKey as the new binding. Nothing stops the
     * same key from being bound to several functions.
     */
    private void dispKeySetting2(Graphics g, int keyNo) {
        String[] messages = new String[] {"PUSH A KEY"};
        drawMessages(g, messages, menuX, menuY);
        int keyState = getPadKey();
        switch (keyNo) {
            case 1:  Config.pad1Up     = keyState; break;
            case 2:  Config.pad1Down   = keyState; break;
            case 3:  Config.pad1Left   = keyState; break;
            case 4:  Config.pad1Right  = keyState; break;
            case 5:  Config.pad1A      = keyState; break;
            case 6:  Config.pad1B      = keyState; break;
            case 7:  Config.pad1Start  = keyState; break;
            case 8:  Config.pad1Select = keyState; break;
            case 9:  Config.keyStateSave    = keyState; break;
            case 10: Config.keyStateLoad    = keyState; break;
        }
    }
    
    // key state bit -> label
    private String getKeySettingString(int padkey) {
             // Each case is a single keypad bit, with -2147483648 being bit 31. Any other value,
             // including 0 or several bits together, gives an empty label. Labels are
             // right-aligned to eight characters.
             switch(padkey) {
            case 1:           return "       0";
            case 2:           return "       1";
            case 4:           return "       2";
            case 8:           return "       3";
            case 16:          return "       4";
            case 32:          return "       5";
            case 64:          return "       6";
            case 128:         return "       7";
            case 256:         return "       8";
            case 512:         return "       9";
            case 1024:        return "       *";
            case 2048:        return "       #";
            case 131072:      return "      UP";
            case 524288:      return "    DOWN";
            case 65536:       return "    LEFT";
            case 262144:      return "   RIGHT";
            case 1048576:     return "  SELECT";
            case 16777216:    return "     APP";
            case -2147483648: return "   PDOWN";
            case 1073741824:  return "     PUP";
        }
             return "";
    }
    
    /**
     * Two polling phases: first wait until every masked key is released, then wait until exactly
     * one masked key is down. A held key therefore never repeats and chords are ignored. Each poll
     * calls sleep(), so polling runs about once per INTERVAL. The full state is returned, bits
     * outside the mask included.
     */
    private int getKey() {
        int mask = Config.keyUp | Config.keyDown | Config.keyOK | Config.keyCancel |Config.keyMenu;
        int keyState;
        do {
            keyState = getKeypadState();
            sleep();
        } while ((keyState & mask) != 0);
        do {
            keyState = getKeypadState();
            sleep();
        } while (bitCount(keyState & mask) != 1);
        return keyState;
    }
    
    /**
     * Same two-phase wait as getKey, but over a wider mask, so any bindable key can be captured.
     */
    private int getPadKey() {
        // all keys listed in getKeySettingString
        int mask = 0xc11f0fff;
        int keyState;
        do {
            keyState = getKeypadState();
            sleep();
        } while ((keyState & mask) != 0);
        do {
            keyState = getKeypadState();
            sleep();
        } while (bitCount(keyState & mask) != 1);
        return keyState;
    }
    
    /**
     * Counts set bits over all 32 positions, the sign bit included; for example 0x5 gives 2.
     */
    private int bitCount(int value) {
        int count = 0;
        for (int i = 0; i<32; i++) {
            if ((value & (1 << i)) != 0) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Moves the cursor one step and wraps around: up from 1 goes to maxNo, and down from maxNo
     * goes to 1. Up and down in the same state cancel out.
     */
    private int moveCursor(int keyState, int cursorNo, int maxNo) {
        if ((keyState & Config.keyUp)!=0) {
            --cursorNo;
        }
        if ((keyState & Config.keyDown)!=0) {
            ++cursorNo;
        }
        if (cursorNo > maxNo) {
            cursorNo = 1;
        } else if (cursorNo < 1) {
            cursorNo = maxNo;
        }
        return cursorNo;
    }
    
    private String[] replaceCursor(String[] messages, int cursorNo) {
        // Index 0 repeats the first digit so that array index equals cursor number; up to 20 menu
        // entries can be addressed.
        char[] numChars = {
            '①','①','②','③','④','⑤','⑥','⑦',
            '⑧','⑨','⑩','⑪','⑫','⑬','⑭','⑮',
            '⑯','⑰','⑱','⑲','⑳'
        };
        String[] ret = new String[messages.length];
        for (int i=0, imax=messages.length; i<imax; i++) {
            ret[i] = messages[i].replace(numChars[cursorNo], '>');
            for (int j = 1, jmax = numChars.length ; j < jmax; j++) {
                ret[i] = ret[i].replace(numChars[j], '　');
            }
        }
        return ret;
    }
    
    /**
     * Redraws the whole background, then draws each line one font width below the previous one. y
     * is advanced before the first draw, so the first line sits one step below the y passed in.
     */
    private void drawMessages(Graphics g, String[] messages, int x, int y) {
        g.lock();
        gfont.drawBackGround(g, getWidth(), getHeight());
        for (int i=0, count=messages.length; i<count; i++) {
            gfont.DrawString(g, messages[i], x, y += gfont.getFontWidth());
        }
        g.unlock(true);
    }
 
}
