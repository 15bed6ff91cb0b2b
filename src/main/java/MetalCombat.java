/*
 * Runs a menu-driven combat game as a MIDlet whose one canvas is a two-level state machine:
 * screenId picks the screen routine and subState picks the step within it. A background thread
 * keeps repainting the canvas and, while a battle is running, advances the RadarView simulation
 * between repaints. Whenever screenId or subState changes, paint resets frameCounter, so each
 * routine sees frame 0 on its first paint and can load assets or set soft keys there once. Key
 * presses and soft-key commands mostly just change shared fields such as subState, screenId and
 * scripts.selectedItem, and the next paint acts on them. Menu text, menu targets and mission data
 * come from TextScript blocks addressed by number, images sit in numbered ImageBank slots, and
 * progress is a Loadout plus difficulty written to the record store "ZRGD".
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * All shared state sits in public fields of the MIDlet, and the inner GameCanvas reads and writes
 * them directly, so screens pass values to each other through these fields rather than through
 * parameters.
 */
public class MetalCombat extends MIDlet implements CommandListener {
   /**
    * Shop list cursor, kept in 1..8 by the shop key handling. It is set back to 1 when a list is
    * left or a purchase step is shown.
    */
   public int menuIndex = 1;
   /**
    * When true, drawItemBackground repaints the shop picture and item panel. It is cleared after
    * every call, so each key in the shop list repaints the panel once.
    */
   public boolean needsRedraw;
   /**
    * Set when the shop cursor wraps from 1 back to 8. The next drawItemBackground then shows item
    * 107 and clears the flag.
    */
   public boolean cursorWrapped;
   /**
    * While true, drawTextMenu adds the YES/NO choice. The shop confirm step sets it and the shop's
    * select and soft keys clear it.
    */
   public boolean confirmPrompt;
   /**
    * Current screen, the value paint dispatches on: 0 logo, 1 splash, 2 new game, 3 start menu, 5
    * main menu, 6 mission clear, 7 failure, 8 and 9 briefing, 10 shop, 11 info, 12 system, 13 sub
    * menu, 14 pause, 25 battle, 27 end.
    */
   public int screenId = 0;
   /**
    * Highlighted choice on the start menu (0..1) and the main menu (0..4).
    */
   public int selectedIndex;
   /**
    * Equipment list the shop is showing: 0 guns, 1 missiles, 2 armor, set when the shop loads
    * "gunlist", "msllist" or "armlist".
    */
   public int category = 0;
   /**
    * The start and main menus redraw their option highlight only while this is set, then clear it.
    */
   public boolean repaintFlag = false;
   public boolean needsReload = true;
   /**
    * Set by handleMenuKey when the highlight moves. paint then only redraws the last text menu,
    * and the menu draw clears it.
    */
   public boolean menuDirty = false;
   /**
    * keyPressed ignores every key while this is true. drawFadeIn sets it on frame 0 of a fade and
    * clears it on frame 4.
    */
   public boolean inputLocked;
   /**
    * Gates the On/Off sound label drawn beside row 2 of a text menu; the sub menu turns it on.
    */
   public boolean showSoundLabel = false;
   /**
    * The main menu's slide-in plays only while this is true. It is cleared at the end of the first
    * slide, so later visits skip the animation.
    */
   public boolean scrolling = true;
   /**
    * Tells the main menu to reload its menu images into slots 13..17, because leaving the menu
    * empties those slots.
    */
   public boolean reloadAssets = true;
   /**
    * Target state for the left soft key (key 11). It is -1 after a screen change or a fade, and
    * drawTextMenu sets it from the shown block's lastValue; only positive values are followed.
    */
   public int returnState = 0;
   public String[] soundLabels = new String[]{"On", "Off"};
   /**
    * Frames since the current screen or subState began. paint increments it and then resets it to
    * 0 on a change, and setting it to -1 makes the next paint count as frame 0 again.
    */
   public int frameCounter = 0;
   /**
    * Starts at -1 so the first paint counts as a screen change. The code that resumes a battle
    * sets it to 25 together with screenId, so the battle keeps its state.
    */
   public int previousScreen = -1;
   /**
    * Step within the current screen. Many screens take it straight from the values of a script
    * menu item.
    */
   public int subState = 0;
   /**
    * Last subState seen by paint. A difference resets frameCounter to 0.
    */
   public int lastSubState = -1;
   /**
    * Screen to enter when a battle ends. The value 25 means the battle is still running, 6 plays
    * the win music, and the sub menu's abandon choice sets 5 (main menu).
    */
   public int missionResult;
   /**
    * 1 plays music and 0 is silent. Toggling uses 1 - musicOn, so the value must stay 0 or 1.
    */
   public int musicOn = 1;
   /**
    * 0 or 1, flipped with 1 - difficulty. It is saved after the Loadout.
    */
   public int difficulty = 1;
   /**
    * Created in startApp, not here. Code that runs before startApp must not touch it.
    */
   public MetalCombat.GameCanvas gameCanvas = null;
   public Loadout gameState = new Loadout();
   public ImageBank sprites = new ImageBank();
   /**
    * The script reader is built on the same ImageBank, so text and images share one bank.
    */
   public TextScript scripts = new TextScript(this.sprites);
   public RadarView battle = new RadarView(this, this.sprites);
   public String[] menuItems = new String[]{"1. Introducing ", "    'Wang Gun' ", "2. Firearms and ", "    Armor         ", "4. Explanation of ", "    Menu"};
   /**
    * The one active music player. playMusic and stopMusic close it before dropping it.
    */
   public Player musicPlayer;
   public InputStream musicStream;
   /**
    * The soft-key Commands now attached to the canvas. removeSoftKeys detaches these exact
    * objects.
    */
   private Command leftCommand;
   private Command rightCommand = null;
   public Thread gameThread = null;

   /**
    * Does nothing when no player is open, so screens can call it before starting other music.
    */
   public void stopMusic() {
      if(this.musicPlayer != null) {
         this.musicPlayer.close();
         this.musicPlayer = null;
      }

   }

   /**
    * Writes the Loadout first and difficulty second. loadGame reads in the same order, so the two
    * must change together. If open fails, nothing is written and no error is reported.
    */
   public void saveGame() {
      SaveStore store = new SaveStore();
      if(store.open("ZRGD", true)) {
         this.gameState.writeTo(store);
         store.writeInt(this.difficulty);
         store.close();
      }
   }

   /**
    * Held keys get no release while the MIDlet is paused, so the canvas clears battle motion here.
    */
   public void pauseApp() {
      this.gameCanvas.reset();
   }

   /**
    * The Graphics argument is not used. Each call builds a new Command, and the earlier one stays
    * on the canvas until removeSoftKeys removes it, which is why screens call removeSoftKeys
    * before each pair of addSoftKey calls.
    */
   public void addSoftKey(Graphics g, String text, boolean left) {
      if(left) {
         this.leftCommand = new Command(text, 1, 1);
         this.gameCanvas.addCommand(this.leftCommand);
      } else {
         this.rightCommand = new Command(text, 1, 2);
         this.gameCanvas.addCommand(this.rightCommand);
      }

   }

   /**
    * Plays "/audio/<filename>.mid" as MIDI, for example "m_front" becomes "/audio/m_front.mid".
    * With music off the call does nothing and leaves any current player alone.
    */
   public void playMusic(String filename, int repeat) {
      if(this.musicOn != 0) {
         // Drops the old stream reference before a new one is opened for the new tune.
         if(this.musicStream != null) {
            this.musicStream = null;
         }

         // The old player is closed first, so only one tune plays at a time.
         if(this.musicPlayer != null) {
            this.musicPlayer.close();
            this.musicPlayer = null;
         }

         try {
            String path = "/audio/" + filename + ".mid";
            this.musicStream = this.getClass().getResourceAsStream(path);
            this.musicPlayer = Manager.createPlayer(this.musicStream, "audio/midi");
            // A repeat of -1 loops the tune without end (start menu, slideshow, end screen), and 1
            // plays it once (battle intro, win or lose).
            this.musicPlayer.setLoopCount(repeat);
            // realize and prefetch run before start so the player is fully prepared when playback
            // begins.
            this.musicPlayer.realize();
            this.musicPlayer.prefetch();
            this.musicPlayer.start();
         } catch (Exception e) {
            System.out.println("Error play sound" + e);
         }

      }
   }

   /**
    * Returns false and changes nothing when the store cannot be opened. On success the Loadout is
    * read, rebuilt and followed by difficulty, in the order saveGame wrote them.
    */
   public boolean loadGame() {
      SaveStore store = new SaveStore();
      if(store.open("ZRGD", false)) {
         this.gameState.readFrom(store);
         // loadAll uses the shared script reader after the Loadout is read. drawSystemScreen
         // reloads its "system" text after a load, so a caller that shows a menu next must reload
         // its own script.
         this.gameState.loadAll(this.scripts);
         this.difficulty = store.readInt();
         store.close();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads mission parameters from script "ms" + missionId by key. Key 1 holds countdown, the kill
    * goals, waypointMode and compensation. Keys 2 and 3 each hold a name line and three values for
    * one enemy type. Key 4 is the waypoint, 10 the title and 5 the sequenceId. Callers pass
    * mission + 1, so scripts are numbered from 1.
    */
   public void loadMission(int missionId) {
      this.scripts.loadText("ms" + missionId);
      this.scripts.seekKey(1);
      this.battle.countdown = this.scripts.values[0];
      this.battle.bomberKillGoal = this.scripts.values[1];
      this.battle.turretKillGoal = this.scripts.values[2];
      this.battle.waypointMode = this.scripts.values[3];
      this.battle.compensation = this.scripts.values[4];
      this.scripts.seekKey(2);
      this.battle.bomberName = this.scripts.readLine();
      this.battle.bomberHitPoints = this.scripts.values[0];
      this.battle.missileDamage = this.scripts.values[1];
      this.battle.bomberImageSet = this.scripts.values[2];
      this.scripts.seekKey(3);
      this.battle.turretName = this.scripts.readLine();
      this.battle.turretHitPoints = this.scripts.values[0];
      this.battle.shotDamage = this.scripts.values[1];
      this.battle.turretImageSet = this.scripts.values[2];
      this.scripts.seekKey(4);
      this.battle.waypointX = this.scripts.values[0];
      this.battle.waypointY = this.scripts.values[1];
      this.scripts.seekKey(10);
      this.battle.title = this.scripts.readLine();
      this.scripts.seekKey(5);
      this.battle.sequenceId = this.scripts.values[0];
   }

   /**
    * Reports a save only by opening the store read-only and closing it at once; nothing is read.
    */
   public boolean hasSavedGame() {
      SaveStore store = new SaveStore();
      if(store.open("ZRGD", false)) {
         store.close();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Saves on every destroy, including the quit choices in the system screen and sub menu, which
    * call this before notifyDestroyed.
    */
   public void destroyApp(boolean unconditional) {
      this.gameCanvas.saveGame();
   }

   /**
    * Removes the Commands that the last addSoftKey calls attached, for both sides.
    */
   public void removeSoftKeys(Graphics g) {
      this.gameCanvas.removeCommand(this.leftCommand);
      this.gameCanvas.removeCommand(this.rightCommand);
   }

   /**
    * The canvas is made current before the game thread starts painting it. A resume after
    * pauseApp calls this again and keeps the canvas and thread made the first time.
    */
   public void startApp() {
      if(this.gameCanvas == null) {
         this.gameCanvas = this.new GameCanvas();
      }
      Display.getDisplay(this).setCurrent(this.gameCanvas);
      if(this.gameThread == null) {
         this.gameThread = new Thread(this.gameCanvas);
         this.gameThread.start();
      }
      // The listener is set again on each start, so soft keys keep reaching commandAction after a
      // resume.
      this.gameCanvas.setCommandListener(this);
   }

   /**
    * Soft keys become key codes 11 (left command) and 12 (any other command) and go through
    * keyPressed, so each screen handles them with its ordinary keys.
    */
   public void commandAction(Command c, Displayable d) {
      int key;
      if(c == this.leftCommand) {
         key = 11;
      } else {
         key = 12;
      }

      this.gameCanvas.keyPressed(key);
   }

   /**
    * The canvas draws every screen and takes every key. run drives repaints, and paint routes each
    * frame to the routine for screenId.
    */
   class GameCanvas extends Canvas implements Runnable {
      public int transitionStep = 0;
      public boolean redrawRequested = true;
      /**
       * The navigation codes are final with constant values, so they can serve as case labels in
       * the key switches.
       */
      private final int keyPrevCode = -1;
      private final int keyNextCode = -2;
      private final int keyLeftCode = -3;
      private final int keyRightCode = -4;
      public int titleX;
      public int titleY = 0;
      /**
       * The slideshow's page, tick and wipe style. Page p reads script keys p*10+1 to p*10+3.
       */
      public int pageIndex = 0;
      public int frameTimer = 0;
      public int transitionType;
      /**
       * The last arguments given to showTextMenu or showMenuPage. paint's menuDirty path redraws
       * with the same block and top.
       */
      public int menuTop = -1;
      public int menuState = -1;
      /**
       * A second script reader for the equipment lists. The shop and info screens create it on
       * entry and drop it when leaving via state 999.
       */
      public TextScript infoScript;
      /**
       * Item code (for example 103) of the item waiting for YES/NO. drawPurchase receives it once
       * the purchase goes through.
       */
      public int pendingItemCode;
      /**
       * Buying power: cash plus the resale value of the item of that category now fitted.
       * drawItemPanel and drawShopItem compute it each time they draw.
       */
      public int money;
      /**
       * Price of the item drawn last, read from the list script's price column.
       */
      public int itemPrice;
      /**
       * Row 0 holds the four stat labels shared by guns and missiles, and row 1 the three armor
       * labels. The price column follows the stats, at values[4] or values[3].
       */
      public String[][] labelTable = new String[][]{{"DAMAGE", "LOAD", "COOL TIME", "AMMO"}, {"HULL", "ARMOR", "REPAIR"}};
      public boolean panelDrawn = false;
      /**
       * Cached status bar values. Each part of the bar is redrawn only when its value differs from
       * the cache, and initStatusBar resets the caches.
       */
      public int lastCountdown = 0;
      public int lastSteer = 0;
      public int lastHull = 0;
      public int lastAmmo = 0;
      public int lastMissile = 0;
      public int lastBomberKills = 0;
      public int lastTurretKills = 0;
      /**
       * Keeps paint from starting again while a paint is still running.
       */
      public boolean isPainting = false;

      public GameCanvas() {
      }

      /**
       * Failure screen driven by the "mfail" script. State 0 fades in, state 1 shows the mission
       * title, and the player's choice leads to a retry (state 2) or to the main menu (999).
       */
      public void drawFailure(Graphics g) {
         // Past state 0, the page is drawn only on its first frame, or after frameCounter was put
         // back to -1, so a still page is not redrawn every tick.
         if(MetalCombat.this.subState <= 0 || MetalCombat.this.frameCounter <= 0) {
            switch(MetalCombat.this.subState) {
               case 0:
                  // One-time setup on frame 0: battle images are freed and the failure text loaded
                  // before the fade starts.
                  if(MetalCombat.this.frameCounter == 0) {
                     MetalCombat.this.sprites.releaseImages();
                     MetalCombat.this.scripts.loadText("mfail");
                     MetalCombat.this.removeSoftKeys(g);
                     MetalCombat.this.addSoftKey(g, "", true);
                     MetalCombat.this.addSoftKey(g, "OK", false);
                  }

                  this.drawFadeIn(g);
                  return;
               case 1:
                  g.setColor(16711680);
                  g.drawString(MetalCombat.this.battle.title, 4, 5, Graphics.TOP | Graphics.LEFT);
                  g.drawString(" fail", 4, 18, Graphics.TOP | Graphics.LEFT);
                  // When the countdown has run below zero, the page moves on to text block 3
                  // instead of staying on block 1.
                  if(MetalCombat.this.battle.countdown < 0) {
                     MetalCombat.this.subState = 3;
                  }
                  break;
               // A retry goes back to screen 25, which starts over at its state 0 and resets the
               // mission.
               case 2:
                  MetalCombat.this.screenId = 25;
                  return;
               case 999:
                  MetalCombat.this.screenId = 5;
                  return;
            }

            // The failure text blocks are drawn from y 35, below the title lines.
            this.showTextMenu(g, MetalCombat.this.subState, 35);
         }

      }

      /**
       * Resets the Loadout to its defaults, rebuilds it from the scripts and goes to the main
       * menu. The Graphics argument is not used.
       */
      public void startNewGame(Graphics g) {
         MetalCombat.this.gameState.resetDefaults();
         MetalCombat.this.gameState.loadAll(MetalCombat.this.scripts);
         MetalCombat.this.screenId = 5;
      }

      /**
       * Releasing any key during a running battle stops the ship's motion that the key presses
       * started.
       */
      public void keyReleased(int keyCode) {
         switch(MetalCombat.this.screenId) {
            case 25:
               if(MetalCombat.this.subState == 4) {
                  MetalCombat.this.battle.clearMotion();
               }
               break;
         }

      }

      /**
       * Key dispatcher for every screen. Codes 11 and 12 come from the soft-key commands; other
       * keys come from the device. Nothing happens while input is locked during a fade.
       */
      public void keyPressed(int key) {
         if(!MetalCombat.this.inputLocked) {
            switch(MetalCombat.this.screenId) {
               case 10:
                  // These keys leave the current shop list, so the cursor goes back to item 1 for
                  // the next list.
                  if(key == KEY_NUM2 || key == -5 || key == KEY_NUM1 || key == 12) {
                     MetalCombat.this.menuIndex = 1;
                  }

                  // Any select, digit 1 or 2, or soft key closes an open YES/NO prompt.
                  if((key == KEY_NUM2 || key == KEY_NUM1 || key == -5 || key == 12 || key == 11) && MetalCombat.this.confirmPrompt) {
                     MetalCombat.this.confirmPrompt = false;
                  }

                  // The cursor moves only on the three list pages (guns 100, missiles 200, armor
                  // 300).
                  if(MetalCombat.this.subState == 100 || MetalCombat.this.subState == 200 || MetalCombat.this.subState == 300) {
                     switch(key) {
                        case keyNextCode:
                           if(MetalCombat.this.menuIndex == 8) {
                              MetalCombat.this.menuIndex = 1;
                              break;
                           }

                           // Steps forward, with 8 wrapping to 1. For example 3 becomes 4 % 9 = 4.
                           MetalCombat.this.menuIndex = ++MetalCombat.this.menuIndex % 9;
                           break;
                        case keyPrevCode:
                           if(MetalCombat.this.menuIndex == 1) {
                              MetalCombat.this.menuIndex = 8;
                              MetalCombat.this.cursorWrapped = true;
                              break;
                           }

                           // Adding 9 before decrementing keeps the modulo from going negative: 4
                           // becomes 13, then 12, and 12 % 9 = 3. Moving back from 1 goes to 8 and
                           // is handled above.
                           MetalCombat.this.menuIndex += 9;
                           MetalCombat.this.menuIndex = --MetalCombat.this.menuIndex % 9;
                           break;
                     }
                  }

                  // The shop picture and stats are redrawn for the new cursor on the next paint.
                  MetalCombat.this.needsRedraw = true;
                  // the shop also handles keys like the plain menus below
               case 1:
               case 7:
               case 11:
                  // The left soft key goes back to the block the menu names in returnState, if
                  // any.
                  if(key == 11) {
                     MetalCombat.this.menuIndex = 1;
                     if(MetalCombat.this.returnState > 0) {
                        MetalCombat.this.subState = MetalCombat.this.returnState;
                     }
                  } else {
                     this.handleMenuKey(key);
                  }
                  break;
               case 3:
                  // Keys are ignored on the title until it has run 12 frames, so the slide-in
                  // cannot be skipped.
                  if(MetalCombat.this.subState == 0 && MetalCombat.this.frameCounter >= 12) {
                     ++MetalCombat.this.subState;
                  } else if(MetalCombat.this.subState == 3) {
                     MetalCombat.this.subState = 2;
                  } else if(MetalCombat.this.subState == 2) {
                     switch(key) {
                        case keyRightCode:
                        case keyNextCode:
                           ++MetalCombat.this.selectedIndex;
                           if(MetalCombat.this.selectedIndex > 1) {
                              MetalCombat.this.selectedIndex = 0;
                           }
                           break;
                        case keyLeftCode:
                        case keyPrevCode:
                           --MetalCombat.this.selectedIndex;
                           if(MetalCombat.this.selectedIndex < 0) {
                              MetalCombat.this.selectedIndex = 1;
                           }
                           break;
                        case 8:
                        case 12:
                           if(MetalCombat.this.subState == 2) {
                              if(MetalCombat.this.selectedIndex == 0) {
                                 // Frees the start menu's slots 13..19 and asks for a collection
                                 // before the new-game path loads more images.
                                 for(int i = 13; i < 20; ++i) {
                                    MetalCombat.this.sprites.images[i] = null;
                                 }

                                 System.gc();
                                 MetalCombat.this.sprites.releaseImages();
                                 MetalCombat.this.screenId = 2;
                                 MetalCombat.this.selectedIndex = 0;
                                 break;
                              }

                              // Continue works only when a save exists; otherwise state 3 shows
                              // the no-save message.
                              if(MetalCombat.this.hasSavedGame()) {
                                 for(int i = 13; i < 20; ++i) {
                                    MetalCombat.this.sprites.images[i] = null;
                                 }

                                 System.gc();
                                 MetalCombat.this.loadGame();
                                 // A loaded game enters the briefing screen, which goes straight
                                 // to battle when the saved briefedMission equals the current
                                 // mission.
                                 MetalCombat.this.screenId = 8;
                                 MetalCombat.this.selectedIndex = 0;
                                 break;
                              }

                              MetalCombat.this.subState = 3;
                              MetalCombat.this.selectedIndex = 0;
                           }
                           break;
                     }
                  }

                  MetalCombat.this.repaintFlag = true;
                  break;
               case 5:
                  if(MetalCombat.this.subState == 1) {
                     switch(key) {
                        case keyRightCode:
                        case keyNextCode:
                           ++MetalCombat.this.selectedIndex;
                           // Five main menu entries, wrapping in both directions.
                           if(MetalCombat.this.selectedIndex > 4) {
                              MetalCombat.this.selectedIndex = 0;
                           }

                           MetalCombat.this.repaintFlag = true;
                           break;
                        case keyLeftCode:
                        case keyPrevCode:
                           --MetalCombat.this.selectedIndex;
                           if(MetalCombat.this.selectedIndex < 0) {
                              MetalCombat.this.selectedIndex = 4;
                           }

                           MetalCombat.this.repaintFlag = true;
                           break;
                        case 8:
                        case 12:
                           // Picking an entry stops the menu music, frees menu slots 13..17 and
                           // marks them for reload. Entry n opens screen 8+n: 0 mission, 1
                           // briefing only, 2 shop, 3 info, 4 system.
                           MetalCombat.this.stopMusic();

                           for(int i = 0; i < 5; ++i) {
                              MetalCombat.this.sprites.images[13 + i] = null;
                           }

                           System.gc();
                           MetalCombat.this.reloadAssets = true;
                           MetalCombat.this.screenId = 8 + MetalCombat.this.selectedIndex;
                           break;
                        // The left soft key (PLAY) goes straight to screen 8, as entry 0 does.
                        case 11:
                           MetalCombat.this.stopMusic();

                           for(int i = 0; i < 5; ++i) {
                              MetalCombat.this.sprites.images[13 + i] = null;
                           }

                           System.gc();
                           MetalCombat.this.reloadAssets = true;
                           MetalCombat.this.screenId = 8;
                           break;
                     }
                  }
                  break;
               case 6:
                  // The mission clear screen waits for a key only in states 2 and 4, which lead to
                  // the slideshow (3) or to the next mission (5).
                  if(MetalCombat.this.subState == 2 || MetalCombat.this.subState == 4) {
                     ++MetalCombat.this.subState;
                  }
                  break;
               case 8:
               case 9:
                  // On a briefing, each key moves to the next text block; during the state 0 fade
                  // keys do nothing.
                  if(MetalCombat.this.subState > 0) {
                     ++MetalCombat.this.subState;
                  }
                  break;
               case 12:
                  if(key == 11) {
                     if(MetalCombat.this.screenId == 1) {
                        MetalCombat.this.subState = 10;
                        break;
                     }

                     // The left soft key pages back through help. The first page of a section
                     // (100, 200, 300, 400) returns to the help index at 50, an inner page steps
                     // back one state, and any other state follows returnState.
                     if(MetalCombat.this.subState != 100 && MetalCombat.this.subState != 200 && MetalCombat.this.subState != 300 && MetalCombat.this.subState != 400) {
                        if(MetalCombat.this.subState != 101 && MetalCombat.this.subState != 201 && MetalCombat.this.subState != 202 && (MetalCombat.this.subState < 301 || MetalCombat.this.subState > 306) && (MetalCombat.this.subState < 401 || MetalCombat.this.subState > 406)) {
                           if(MetalCombat.this.returnState > 0) {
                              MetalCombat.this.subState = MetalCombat.this.returnState;
                           }
                           break;
                        }

                        --MetalCombat.this.subState;
                        break;
                     }

                     MetalCombat.this.subState = 50;
                     break;
                  }

                  this.handleMenuKey(key);
                  break;
               case 13:
                  // These rules track showSoundLabel. It is cleared when a select or digit key acts
                  // while row 2 is not highlighted, or when 3 or 4 is pressed while it is. It is
                  // set again by select or soft keys in state 2.
                  if((key == -5 || key == 12 || key == KEY_NUM1 || key == KEY_NUM3 || key == KEY_NUM4 || key == KEY_NUM5) && MetalCombat.this.scripts.selectedItem != 2) {
                     MetalCombat.this.showSoundLabel = false;
                  }

                  if(MetalCombat.this.subState == 2 && (key == 12 || key == -5 || key == KEY_NUM1 || key == 11)) {
                     MetalCombat.this.showSoundLabel = true;
                  }

                  if(MetalCombat.this.scripts.selectedItem == 2 && (key == KEY_NUM3 || key == KEY_NUM4)) {
                     MetalCombat.this.showSoundLabel = false;
                  }

                  if(MetalCombat.this.subState == 2 && (key == 12 || key == 8)) {
                     MetalCombat.this.subState = 1;
                  }

                  // Only keypad 1..5, the navigation keys and the soft keys reach the menu
                  // handler, so digits 6..9 cannot pick items in the sub menu.
                  if(key >= KEY_NUM1 && key <= KEY_NUM5 || key == keyPrevCode || key == keyNextCode || key == keyLeftCode || key == keyRightCode || key == 11 || key == 12) {
                     this.handleMenuKey(key);
                  }
                  break;
               case 14:
                  // The pause screen resumes on code 12, code -5 or '#'.
                  if(key == 12 || key == -5 || key == KEY_POUND) {
                     ++MetalCombat.this.subState;
                  }
                  break;
               case 25:
                  // Battle keys count only while the battle runs (state 4). Keypad mapping: '#'
                  // opens the sub menu, '*' pauses, 1/3 strafe either way, 2/8 thrust and brake, 4/6
                  // turn either way, 5/9 fire, 7 toggles auto fire. Navigation keys mirror these,
                  // and the soft keys pause or open the sub menu.
                  if(MetalCombat.this.subState == 4) {
                     switch(key) {
                        case KEY_POUND:
                           MetalCombat.this.screenId = 13;
                           break;
                        case KEY_STAR:
                           MetalCombat.this.screenId = 14;
                           break;
                        case KEY_NUM1:
                           MetalCombat.this.battle.setStrafe(true);
                           break;
                        case KEY_NUM2:
                           MetalCombat.this.battle.setThrust(true);
                           break;
                        case KEY_NUM3:
                           MetalCombat.this.battle.setStrafe(false);
                           break;
                        case KEY_NUM4:
                           MetalCombat.this.battle.setTurning(true);
                           break;
                        case KEY_NUM5:
                        case KEY_NUM9:
                           MetalCombat.this.battle.requestFire();
                           break;
                        case KEY_NUM6:
                           MetalCombat.this.battle.setTurning(false);
                           break;
                        case KEY_NUM7:
                           MetalCombat.this.battle.toggleAutoFire();
                           break;
                        case KEY_NUM8:
                           MetalCombat.this.battle.setThrust(false);
                           break;
                        default:
                           switch(key) {
                              case -5:
                                 MetalCombat.this.battle.requestFire();
                                 break;
                              case keyRightCode:
                                 MetalCombat.this.battle.setTurning(false);
                                 break;
                              case keyLeftCode:
                                 MetalCombat.this.battle.setTurning(true);
                                 break;
                              case keyNextCode:
                                 MetalCombat.this.battle.setThrust(false);
                                 break;
                              case keyPrevCode:
                                 MetalCombat.this.battle.setThrust(true);
                                 break;
                              case 11:
                                 MetalCombat.this.screenId = 14;
                                 break;
                              case 12:
                                 MetalCombat.this.screenId = 13;
                                 break;
                           }
                           break;
                     }
                  }
                  break;
               case 27:
                  // Any key on the end screen returns to the start menu.
                  MetalCombat.this.screenId = 3;
                  break;
            }
         }

      }

      /**
       * System screen, driven by the "system" script: save, load, sound, difficulty, help pages
       * and quit. Most states only set soft keys and show the matching text block, and a few act
       * and then move to a result state.
       */
      public void drawSystemScreen(Graphics g) {
         if(MetalCombat.this.subState <= 0 || MetalCombat.this.frameCounter <= 0) {
            switch(MetalCombat.this.subState) {
               case 0:
                  if(MetalCombat.this.frameCounter == 0) {
                     MetalCombat.this.scripts.loadText("system");
                  }

                  this.drawFadeIn(g);
                  return;
               // The top menu offers BACK and OK.
               case 1:
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "BACK", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
                  break;
               // Message pages give only OK.
               case 10:
               case 20:
               case 34:
               case 60:
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
                  break;
               // Saves, then shows block 12.
               case 11:
                  MetalCombat.this.saveGame();
                  MetalCombat.this.subState = 12;
                  break;
               // Loads only when a save exists, then reloads the system text that loading
               // replaced; block 22 shows success and 23 that there is no save.
               case 21:
                  if(MetalCombat.this.hasSavedGame()) {
                     MetalCombat.this.loadGame();
                     MetalCombat.this.scripts.loadText("system");
                     MetalCombat.this.subState = 22;
                     break;
                  }

                  MetalCombat.this.subState = 23;
                  break;
               // 33 flips the music and falls into 30, which picks block 31 + musicOn: music on
               // shows 32, off shows 31.
               case 33:
                  MetalCombat.this.musicOn = 1 - MetalCombat.this.musicOn;
                  if(MetalCombat.this.musicOn == 0) {
                     MetalCombat.this.stopMusic();
                  }
               case 30:
                  MetalCombat.this.subState = 31 + MetalCombat.this.musicOn;
                  break;
               case 31:
               case 32:
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "BACK", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
                  break;
               // Same pattern for difficulty: 43 flips it, and 40 shows block 41 + difficulty, so
               // difficulty 1 shows 42.
               case 43:
                  MetalCombat.this.difficulty = 1 - MetalCombat.this.difficulty;
               case 40:
                  MetalCombat.this.subState = 41 + MetalCombat.this.difficulty;
                  break;
               // Loads the help index and moves to its menu block 51 with BACK and OK.
               case 50:
                  MetalCombat.this.scripts.loadText("helpmain");
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "BACK", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
                  MetalCombat.this.subState = 51;
                  break;
               case 70:
                  MetalCombat.this.screenId = 5;
                  return;
               // States 99, 199, 299 and 399 load help text 0..3 and step to the first page of
               // that section.
               case 99:
                  MetalCombat.this.scripts.loadText("help0");
                  ++MetalCombat.this.subState;
                  break;
               // First page of a help section: BACK leads to the help index, NEXT to the next
               // page.
               case 100:
               case 200:
               case 300:
               case 400:
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "BACK", true);
                  MetalCombat.this.addSoftKey(g, "NEXT", false);
                  break;
               // Last page of a section: PREV or OK.
               case 101:
               case 202:
               case 306:
               case 406:
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "PREV", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
                  break;
               case 199:
                  MetalCombat.this.scripts.loadText("help1");
                  ++MetalCombat.this.subState;
                  break;
               case 201:
               case 301:
               case 302:
               case 303:
               case 304:
               case 305:
               case 401:
               case 402:
               case 403:
               case 404:
               case 405:
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "PREV", true);
                  MetalCombat.this.addSoftKey(g, "NEXT", false);
                  break;
               case 299:
                  MetalCombat.this.scripts.loadText("help2");
                  ++MetalCombat.this.subState;
                  break;
               case 399:
                  MetalCombat.this.scripts.loadText("help3");
                  ++MetalCombat.this.subState;
                  break;
               // Reloads the system text and returns to the top menu. When this routine runs
               // inside the splash screen it stops here without drawing, and the splash handles
               // state 1 on the next paint.
               case 500:
                  MetalCombat.this.scripts.loadText("system");
                  MetalCombat.this.subState = 1;
                  if(MetalCombat.this.screenId != 12) {
                     return;
                  }
                  break;
               // Saves through destroyApp and asks the platform to end the MIDlet.
               case 999:
                  MetalCombat.this.destroyApp(false);
                  MetalCombat.this.notifyDestroyed();
                  return;
            }

            // System text blocks are drawn from y 7.
            this.showTextMenu(g, MetalCombat.this.subState, 7);
         }

      }

      public void drawMenuPage(Graphics g, int stateIndex, int menuTop) {
         int y = menuTop;
         // The item picture and stats are drawn first, and only when needsRedraw is set.
         this.drawItemBackground(g, stateIndex);
         MetalCombat.this.scripts.seekKey(stateIndex);
         MetalCombat.this.scripts.itemCount = 0;
         // BACK from a list page follows the block's lastValue, as it does on text menus.
         MetalCombat.this.returnState = MetalCombat.this.scripts.lastValue;

         for(String line = MetalCombat.this.scripts.readLine(); line != null; line = MetalCombat.this.scripts.readLine()) {
            g.setClip(0, 0, 128, 127);
            MetalCombat.this.sprites.drawNumbers(g, 20, y, line);
            g.setClip(0, 0, 128, 127);
            int dotIndex = line.indexOf("=");
            // A line starting "3=" is item 3. Lines without that marker are drawn but never
            // counted or highlighted.
            if(dotIndex == 1) {
               int index;

               try {
                  index = Integer.parseInt(line.substring(0, dotIndex));
               } catch (Exception e) {
                  index = -1;
               }

               if(index > MetalCombat.this.scripts.itemCount) {
                  MetalCombat.this.scripts.itemCount = index;
               }

               if(index == MetalCombat.this.scripts.selectedItem) {
                  MetalCombat.this.sprites.drawText(g, 20, y, line);
                  g.drawImage(MetalCombat.this.sprites.images[14], 4, y - 2, Graphics.TOP | Graphics.LEFT);
               }
            }

            y += 8;
         }

         MetalCombat.this.menuDirty = false;
      }

      /**
       * Shown instead of a purchase when the chosen item is the one already fitted; money and
       * equipment do not change.
       */
      public void drawSameEquipmentDialog(Graphics g) {
         MetalCombat.this.sprites.drawStripes(g, 9, 30, 111, 60, 7733, 0);
         g.setColor(430330);
         g.drawRect(9, 30, 111, 60);
         g.drawRect(11, 32, 107, 56);
         MetalCombat.this.sprites.drawNumbers(g, 15, 40, "SAME EQUIPMENT AS");
         MetalCombat.this.sprites.drawNumbers(g, 15, 55, "YOU ARE USING=");
         MetalCombat.this.sprites.drawText(g, 15, 77, "1=OK");
      }

      /**
       * Maps a key to a menu action. Keys '1'..'9' (codes 49..57) pick items 1..9 directly.
       * Navigation codes move the highlight held in scripts.selectedItem, wrapping around. Any
       * other key activates the highlighted item. The item's entry in scripts.values becomes the
       * next subState when it is positive.
       */
      public void handleMenuKey(int key) {
         int actionKey = -1;
         if(key >= KEY_NUM1 && key <= KEY_NUM9) {
            // Keypad digits give the item number directly: '4' gives 4.
            actionKey = key - KEY_NUM1 + 1;
         } else {
            switch(key) {
               case keyRightCode:
               case keyPrevCode:
                  --MetalCombat.this.scripts.selectedItem;
                  // frameCounter -1 and menuDirty make the next paint redraw only the menu, with
                  // the new highlight.
                  MetalCombat.this.frameCounter = -1;
                  MetalCombat.this.menuDirty = true;
                  break;
               case keyLeftCode:
               case keyNextCode:
                  ++MetalCombat.this.scripts.selectedItem;
                  MetalCombat.this.frameCounter = -1;
                  MetalCombat.this.menuDirty = true;
                  break;
               default:
                  // Select and soft keys act on the highlighted item.
                  actionKey = MetalCombat.this.scripts.selectedItem;
            }

            // The wrap order matters. Below 1 goes to the last item (itemCount), and above it
            // goes to 1. With no numbered items itemCount is 0, selectedItem stays 0, and selecting
            // does nothing.
            if(MetalCombat.this.scripts.selectedItem <= 0) {
               MetalCombat.this.scripts.selectedItem = MetalCombat.this.scripts.itemCount;
            }

            if(MetalCombat.this.scripts.selectedItem > MetalCombat.this.scripts.itemCount) {
               MetalCombat.this.scripts.selectedItem = 1;
            }
         }

         // Item n uses values[n - 1] of the block last sought, which for a menu is the one just
         // drawn. Item 3 with values[2] = 40 moves to state 40; zero or a negative value leaves
         // the state as it is.
         if(actionKey > 0 && MetalCombat.this.scripts.values[actionKey - 1] > 0) {
            MetalCombat.this.subState = MetalCombat.this.scripts.values[actionKey - 1];
            MetalCombat.this.frameCounter = 0;
         }

      }

      /**
       * Briefing for the next mission from its "ms" script. State 1 loads the mission and draws
       * its title, and from state 11 each key shows the next text block until no further block
       * exists.
       */
      public void drawMissionBrief(Graphics g) {
         if(MetalCombat.this.subState <= 0 || MetalCombat.this.frameCounter <= 0) {
            switch(MetalCombat.this.subState) {
               case 0:
                  // Soft keys show the mission number counted from 1: mission index 0 shows
                  // "MISSION 1".
                  if(MetalCombat.this.frameCounter == 0) {
                     MetalCombat.this.removeSoftKeys(g);
                     MetalCombat.this.addSoftKey(g, "MISSION " + (MetalCombat.this.gameState.mission + 1), true);
                     MetalCombat.this.addSoftKey(g, "NEXT", false);
                  }

                  this.drawFadeIn(g);
                  return;
               case 1:
                  MetalCombat.this.loadMission(MetalCombat.this.gameState.mission + 1);
                  g.setColor(65280);
                  g.drawString(MetalCombat.this.battle.title, 4, 5, Graphics.TOP | Graphics.LEFT);
                  g.drawLine(2, 20, 98, 20);
                  // The briefing text starts at block 11.
                  MetalCombat.this.subState = 11;
                  break;
               case 999:
                  // Screen 8 leads on into battle and screen 9 back to the main menu. Either way
                  // the mission is marked as briefed.
                  if(MetalCombat.this.screenId == 8) {
                     MetalCombat.this.screenId = 25;
                  } else {
                     MetalCombat.this.screenId = 5;
                  }

                  // On the next entry to screen 8, paint sees this match and goes straight to
                  // battle.
                  MetalCombat.this.gameState.briefedMission = MetalCombat.this.gameState.mission;
                  return;
            }

            // Briefing text is drawn from y 23, below the title and its rule.
            this.showTextMenu(g, MetalCombat.this.subState, 23);
            // Looks ahead for the next block. If none exists this is the last page: the right soft
            // key reads START on screen 8 or OPTIONS on screen 9, and state 998 makes the next key
            // give 999.
            if(!MetalCombat.this.scripts.seekKey(MetalCombat.this.subState + 1)) {
               if(MetalCombat.this.screenId == 8) {
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "MISSION " + (MetalCombat.this.gameState.mission + 1), true);
                  MetalCombat.this.addSoftKey(g, "START", false);
               } else {
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "MISSION " + (MetalCombat.this.gameState.mission + 1), true);
                  MetalCombat.this.addSoftKey(g, "OPTIONS", false);
               }

               MetalCombat.this.subState = 998;
               // Setting lastSubState too keeps paint from treating 998 as a new state, so the
               // page just drawn is not redrawn.
               MetalCombat.this.lastSubState = 998;
            }

         }
      }

      /**
       * Screen 1 hands every state except 0, 1 and 10 to drawSystemScreen. State 10 starts a new
       * game.
       */
      public void drawSplash(Graphics g) {
         if(MetalCombat.this.subState <= 0 || MetalCombat.this.frameCounter <= 0) {
            switch(MetalCombat.this.subState) {
               case 0:
                  if(MetalCombat.this.frameCounter == 0) {
                     // Frees images from earlier screens before loading the system text.
                     MetalCombat.this.sprites.releaseImages();
                     MetalCombat.this.scripts.loadText("system");
                     MetalCombat.this.removeSoftKeys(g);
                     MetalCombat.this.addSoftKey(g, "", true);
                     MetalCombat.this.addSoftKey(g, "OK", false);
                  }

                  this.drawFadeIn(g);
                  return;
               case 1:
                  // Turns state 1 into 2 and falls through to drawSystemScreen, which shows block
                  // 2 in the same frame.
                  MetalCombat.this.subState = 2;
                  break;
               case 10:
                  // State 10 starts a new game.
                  MetalCombat.this.screenId = 2;
                  return;
            }

            this.drawSystemScreen(g);
         }

      }

      /**
       * Title and start menu. State 0 slides the title in over ten frames and then blinks a
       * prompt, state 1 frees the prompt images, state 2 shows New or Continue, and state 3 shows
       * the no-save message.
       */
      public void drawStartMenu(Graphics g) {
         switch(MetalCombat.this.subState) {
            case 0:
               if(MetalCombat.this.frameCounter <= 10) {
                  if(MetalCombat.this.frameCounter == 0) {
                     // Menu music loops on the title.
                     MetalCombat.this.playMusic("m_front", -1);
                     // Slots 13..15 take the three background bands from "menu" and slot 16 the
                     // title from "loading". Each release frees the chunk data once the slots are
                     // filled.
                     MetalCombat.this.sprites.loadChunks("menu");

                     for(int i = 0; i < 3; ++i) {
                        MetalCombat.this.sprites.setImage(i, 13 + i);
                     }

                     MetalCombat.this.sprites.release();
                     MetalCombat.this.sprites.loadChunks("loading");
                     MetalCombat.this.sprites.setImage(2, 16);
                     MetalCombat.this.sprites.release();

                     // The two blink frames go in slots 20 and 21. A failed load is ignored and
                     // leaves a slot empty.
                     try {
                        MetalCombat.this.sprites.images[20] = Image.createImage("/images/p1.png");
                        MetalCombat.this.sprites.images[21] = Image.createImage("/images/p2.png");
                     } catch (Exception e) {
                        ;
                     }

                     MetalCombat.this.removeSoftKeys(g);
                     MetalCombat.this.addSoftKey(g, "", true);
                     MetalCombat.this.addSoftKey(g, "", false);
                     ImageBank.drawResource("logo", g, 0, 117);
                  }

                  MetalCombat.this.sprites.drawStripes(g, 0, 97, 128, 20, 7733, 0);

                  for(int i = 0; i < 3; ++i) {
                     // Background bands are 30 px tall, stacked at y 0, 30 and 60.
                     MetalCombat.this.sprites.drawFrameAt(13 + i, g, 0, i * 30);
                  }

                  // two halves of the title slide in from opposite sides
                  g.setClip(0, 57, 128, 33);
                  // Frame 0 places the halves at x -100 and 100; by frame 10 both reach x 0 and
                  // join.
                  MetalCombat.this.sprites.drawFrameAt(16, g, -100 + MetalCombat.this.frameCounter * 10, 57);
                  g.setClip(0, 90, 128, 22);
                  MetalCombat.this.sprites.drawFrameAt(16, g, 100 - MetalCombat.this.frameCounter * 10, 57);
               } else if(MetalCombat.this.frameCounter % 6 <= 2) {
                  g.drawImage(MetalCombat.this.sprites.images[20], 64, 50, Graphics.TOP | Graphics.HCENTER);
               } else {
                  g.drawImage(MetalCombat.this.sprites.images[21], 64, 50, Graphics.TOP | Graphics.HCENTER);
               }

               // On frame 11 slot 16 is replaced and slots 16..19 are filled with the option
               // frames that state 2 draws.
               if(MetalCombat.this.frameCounter == 11) {
                  MetalCombat.this.sprites.images[16] = null;
                  System.gc();
                  MetalCombat.this.sprites.loadChunks("loading");
                  MetalCombat.this.sprites.setImage(0, 16);
                  MetalCombat.this.sprites.setImage(1, 17);
                  MetalCombat.this.sprites.setImage(3, 18);
                  MetalCombat.this.sprites.setImage(4, 19);
                  MetalCombat.this.sprites.release();
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "", true);
                  MetalCombat.this.addSoftKey(g, "", false);
               }
               break;
            case 1:
               // The blink images are dropped before the menu shows, and repaintFlag makes state 2
               // draw at once.
               if(MetalCombat.this.frameCounter == 0) {
                  MetalCombat.this.sprites.images[20] = null;
                  MetalCombat.this.sprites.images[21] = null;
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
                  MetalCombat.this.repaintFlag = true;
                  ++MetalCombat.this.subState;
               }
               break;
            case 2:
               if(MetalCombat.this.repaintFlag) {
                  // The two options differ in which frames are drawn and whether the rule sits at
                  // y 98 or 109, which marks the choice held in selectedIndex.
                  switch(MetalCombat.this.selectedIndex) {
                     case 0:
                        MetalCombat.this.sprites.drawStripes(g, 0, 97, 128, 30, 7733, 0);

                        for(int i = 0; i < 3; ++i) {
                           MetalCombat.this.sprites.drawFrameAt(13 + i, g, 0, i * 30);
                        }

                        g.setColor(2537724);
                        g.drawLine(0, 98, 128, 98);
                        MetalCombat.this.sprites.drawFrameAt(19, g, 40, 94);
                        MetalCombat.this.sprites.drawFrameAt(17, g, 40, 105);
                        MetalCombat.this.repaintFlag = false;
                        break;
                     case 1:
                        MetalCombat.this.sprites.drawStripes(g, 0, 97, 128, 30, 7733, 0);

                        for(int i = 0; i < 3; ++i) {
                           MetalCombat.this.sprites.drawFrameAt(13 + i, g, 0, i * 30);
                        }

                        g.setColor(2537724);
                        g.drawLine(0, 109, 128, 109);
                        MetalCombat.this.sprites.drawFrameAt(18, g, 40, 94);
                        MetalCombat.this.sprites.drawFrameAt(16, g, 40, 105);
                        MetalCombat.this.repaintFlag = false;
                        break;
                  }
               }
               break;
            case 3:
               // Any key returns from this message to state 2.
               MetalCombat.this.sprites.drawStripes(g, 30, 37, 69, 40, 8530, 0);
               g.setColor(38143);
               g.drawRect(29, 36, 70, 41);
               MetalCombat.this.sprites.drawNumbers(g, 32, 40, "THERE IS NO");
               MetalCombat.this.sprites.drawNumbers(g, 32, 50, "SAVED GAME=");
               MetalCombat.this.sprites.drawNumbers(g, 57, 68, "OK");
               break;
         }

      }

      /**
       * A paused MIDlet gets no key releases, so the motion of a key held at the pause is cleared
       * as keyReleased would.
       */
      public void reset() {
         MetalCombat.this.battle.clearMotion();
      }

      /**
       * Remembers the block and top so a menuDirty repaint can redraw the same menu.
       */
      public void showTextMenu(Graphics g, int state, int top) {
         this.menuTop = top;
         this.menuState = state;
         this.drawTextMenu(g, state, top);
      }

      /**
       * Battle screen. States 0..3 load the mission and its images one step per frame, state 4
       * runs the fight, state 5 closes a shutter, and state 6 moves to the screen in
       * missionResult.
       */
      public void drawBattle(Graphics g) {
         switch(MetalCombat.this.subState) {
            case 0:
               MetalCombat.this.removeSoftKeys(g);
               MetalCombat.this.playMusic("m_intro", 1);
               // The Loadout is reset for the mission and the mission values are loaded before
               // battle.startMission is called.
               MetalCombat.this.gameState.resetForMission();
               MetalCombat.this.loadMission(MetalCombat.this.gameState.mission + 1);
               MetalCombat.this.battle.startMission();
               g.setColor(0);
               g.fillRect(0, 0, 128, 127);
               MetalCombat.this.needsReload = true;
               MetalCombat.this.sprites.drawNumbers(g, 44, 55, "LOADING");
               ++MetalCombat.this.subState;
               break;
            case 1:
               // Each enemy type takes seven frames (frameCounter 0..6), one image per frame, into
               // slots 13..19. An image set of 0 loads nothing but still waits the seven frames.
               if(MetalCombat.this.battle.bomberImageSet != 0) {
                  if(MetalCombat.this.frameCounter == 0) {
                     MetalCombat.this.sprites.loadChunks("a" + MetalCombat.this.battle.bomberImageSet);
                  }

                  MetalCombat.this.sprites.setImage(MetalCombat.this.frameCounter, 13 + MetalCombat.this.frameCounter);
                  if(MetalCombat.this.frameCounter == 6) {
                     MetalCombat.this.sprites.release();
                  }
               }

               if(MetalCombat.this.frameCounter == 6) {
                  ++MetalCombat.this.subState;
                  // One of three progress dots under LOADING.
                  g.setColor(255, 144, 0);
                  g.fillArc(44, 65, 10, 10, 0, 360);
               }
               break;
            case 2:
               if(MetalCombat.this.battle.turretImageSet != 0) {
                  if(MetalCombat.this.frameCounter == 0) {
                     MetalCombat.this.sprites.loadChunks("a" + MetalCombat.this.battle.turretImageSet);
                  }

                  // The second enemy type fills slots 20..26 in the same way.
                  MetalCombat.this.sprites.setImage(MetalCombat.this.frameCounter, 20 + MetalCombat.this.frameCounter);
                  if(MetalCombat.this.frameCounter == 6) {
                     MetalCombat.this.sprites.release();
                  }
               }

               if(MetalCombat.this.frameCounter == 6) {
                  ++MetalCombat.this.subState;
                  g.setColor(143, 183, 255);
                  g.fillArc(59, 65, 10, 10, 0, 360);
               }
               break;
            case 3:
               MetalCombat.this.sprites.loadImageAt("bg0", 35);
               g.setColor(16777215);
               g.fillArc(74, 65, 10, 10, 0, 360);
               // The battle's two colors depend on the fitted gun; gunId 7 has its own pair, and
               // other guns derive the second color from 7 - gunId.
               if(MetalCombat.this.gameState.gunId == 7) {
                  MetalCombat.this.battle.primaryColor = 255;
                  MetalCombat.this.battle.secondaryColor = 16777215;
               } else {
                  MetalCombat.this.battle.primaryColor = 16777215;
                  MetalCombat.this.battle.secondaryColor = 16711680 + 9252 * (7 - MetalCombat.this.gameState.gunId);
               }

               ++MetalCombat.this.subState;
               break;
            case 4:
               // Frame 0 of state 4, which comes again after every resume from the pause or sub
               // menu, redraws the whole status bar and resets the soft keys.
               if(MetalCombat.this.frameCounter == 0) {
                  this.redrawRequested = false;
                  this.initStatusBar(g);
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "PAUSE", true);
                  MetalCombat.this.addSoftKey(g, "OPTIONS", false);
               }

               // The battle draws across the full play area, then the status bar is drawn clipped
               // to the top 30 rows over it.
               g.setClip(0, 0, 128, 127);
               MetalCombat.this.battle.draw(g);
               g.setClip(0, 0, 128, 30);
               this.drawStatusBar(g);
               // While missionResult is 25 the fight continues. Any other value ends it and picks
               // win music for 6, lose music otherwise.
               if(MetalCombat.this.missionResult != 25) {
                  MetalCombat.this.battle.missionOver = true;
                  this.redrawRequested = true;
                  MetalCombat.this.subState = 5;
                  MetalCombat.this.playMusic(MetalCombat.this.missionResult == 6 ? "m_win" : "m_lose", 1);
               }
               break;
            case 5:
               // run only updates the battle in state 4, so the scene is advanced here so it keeps
               // moving behind the shutter.
               g.setClip(0, 0, 128, 127);
               MetalCombat.this.battle.draw(g);
               MetalCombat.this.battle.updateAndSpawn();
               g.setClip(0, 0, 128, 127);
               g.setColor(0);
               // closing shutter from top and bottom
               g.fillRect(0, 0, 128, MetalCombat.this.frameCounter * 4);
               // Each frame both bars grow 4 px; at frame 15 each is 60 px, and the next state
               // clears the whole area.
               g.fillRect(0, 127 - MetalCombat.this.frameCounter * 4, 128, MetalCombat.this.frameCounter * 4);
               if(MetalCombat.this.frameCounter == 15) {
                  MetalCombat.this.subState = 6;
               }
               break;
            case 6:
               g.setColor(0);
               g.fillRect(0, 0, 128, 127);
               // Battle images are freed before moving on: 6 is mission clear, 7 failure, 5 main
               // menu.
               MetalCombat.this.sprites.releaseImages();
               MetalCombat.this.screenId = MetalCombat.this.missionResult;
               break;
         }

      }

      /**
       * Full-page item card for the info screen. The hundreds digit picks the label row and resale
       * field (1 gun, 2 missile, 3 armor), and the last two digits pick the script row and
       * picture: 203 is missile row 3 with picture 2.
       */
      public void drawShopItem(Graphics g, int itemId, boolean showMoney, int itemType) {
         int y = 33;
         int descLineCount = 4;
         int typeIndex = itemId / 100 - 1;
         int detailIndex = itemId % 100;
         MetalCombat.this.sprites.drawStripes(g, 2, 4, 106, 118, 8530, 0);
         MetalCombat.this.sprites.drawBackgroundClipped(g, 2, 5, 50, 25, detailIndex - 1, itemType);
         this.infoScript.seekKey(detailIndex);
         String itemLabel = this.infoScript.readLine();
         MetalCombat.this.sprites.drawNumbers(g, 4, y, itemLabel);
         y += 8;
         g.setColor(37119);
         g.drawLine(4, y, 98, y);
         y += 4;
         // Missiles share the gun labels, and armor uses label row 1 with three stats.
         switch(typeIndex) {
            case 0:
               this.money = MetalCombat.this.gameState.gunResale;
               break;
            case 1:
               typeIndex = 0;
               this.money = MetalCombat.this.gameState.missileResale;
               break;
            case 2:
               typeIndex = 1;
               this.money = MetalCombat.this.gameState.armorResale;
               descLineCount = 3;
         }

         // money becomes buying power: the resale of the fitted item plus cash.
         this.money += MetalCombat.this.gameState.money;

         for(int i = 0; i < descLineCount; ++i) {
            MetalCombat.this.sprites.drawNumbers(g, 4, y, this.labelTable[typeIndex][i] + ":" + this.infoScript.values[i]);
            y += 7;
         }

         g.drawLine(4, y + 1, 98, y + 1);
         MetalCombat.this.sprites.drawNumbers(g, 55, 10, "PRICE");
         // The price follows the stats, so it is values[4] for guns and missiles and values[3] for
         // armor.
         MetalCombat.this.sprites.drawNumbers(g, 55, 17, "" + this.infoScript.values[descLineCount]);
         this.itemPrice = this.infoScript.values[descLineCount];
         if(showMoney) {
            g.setColor(40960);
            g.drawString("Money: " + this.money, 4, 77, Graphics.TOP | Graphics.LEFT);
         }

      }

      /**
       * Sub menu over the battle, from the "subm" script: resume, abandon, sound, difficulty and
       * quit.
       */
      public void drawSubMenu(Graphics g) {
         if(MetalCombat.this.frameCounter <= 0) {
            switch(MetalCombat.this.subState) {
               case 0:
                  MetalCombat.this.scripts.loadText("subm");
                  // Turns on the On/Off label that drawTextMenu draws beside row 2.
                  MetalCombat.this.showSoundLabel = true;
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
                  MetalCombat.this.subState = 1;
                  g.setColor(65280);
                  g.drawRect(0, 49, 116, 77);
                  g.drawRect(1, 50, 114, 75);
                  break;
               // Abandon sets the result to the main menu and falls into resume, so the resumed
               // battle ends on its next frame.
               case 40:
                  MetalCombat.this.missionResult = 5;
               case 10:
                  MetalCombat.this.screenId = 25;
                  // Setting previousScreen to 25 keeps paint from treating this as a new screen,
                  // so the battle goes on in state 4 instead of reloading from state 0.
                  MetalCombat.this.previousScreen = 25;
                  MetalCombat.this.subState = 4;
                  return;
               case 20:
                  // Returns to state 1, whose page is redrawn on the next paint with the new
                  // label.
                  MetalCombat.this.musicOn = 1 - MetalCombat.this.musicOn;
                  if(MetalCombat.this.musicOn == 0) {
                     MetalCombat.this.stopMusic();
                  }

                  MetalCombat.this.subState = 1;
                  return;
               case 30:
                  MetalCombat.this.difficulty = 1 - MetalCombat.this.difficulty;
                  MetalCombat.this.subState = 1;
                  return;
               case 999:
                  MetalCombat.this.destroyApp(false);
                  MetalCombat.this.notifyDestroyed();
                  return;
            }

            // Sub menu text starts at y 51, which puts its second row at y 66 beside the sound
            // label.
            this.showTextMenu(g, MetalCombat.this.subState, 51);
         }

      }

      /**
       * Mission payout. For each enemy type that has a name, it multiplies its value by kills. It
       * subtracts restocking hull, bullets and missiles at unit price, then adds compensation.
       * Example: bomberHitPoints 50 × 4 kills = 200, repairPrice 3 × 10 missing hull = -30,
       * compensation 100, with nothing else, gives a total of 270.
       */
      public void drawCostSummary(Graphics g) {
         int y = 21;
         int payout = 0;
         g.setColor(37119);
         String line;
         int amount;
         // An enemy type with no name line in the mission script is left out of the list and the
         // total.
         if(MetalCombat.this.battle.bomberName != null) {
            amount = MetalCombat.this.battle.bomberHitPoints * MetalCombat.this.battle.bomberKills;
            line = MetalCombat.this.battle.bomberName + ":" + MetalCombat.this.battle.bomberHitPoints + "X" + MetalCombat.this.battle.bomberKills;
            MetalCombat.this.sprites.drawNumbers(g, 4, y, line);
            y += 8;
            payout += amount;
         }

         if(MetalCombat.this.battle.turretName != null) {
            amount = MetalCombat.this.battle.turretHitPoints * MetalCombat.this.battle.turretKills;
            line = MetalCombat.this.battle.turretName + ":" + MetalCombat.this.battle.turretHitPoints + "X" + MetalCombat.this.battle.turretKills;
            MetalCombat.this.sprites.drawNumbers(g, 4, y, line);
            y += 8;
            payout += amount;
         }

         // Missing hull is charged at the repair price; a full hull costs 0.
         amount = -MetalCombat.this.gameState.repairPrice * (MetalCombat.this.gameState.maxHull - MetalCombat.this.gameState.hull);
         MetalCombat.this.sprites.drawNumbers(g, 4, y, "MAINTENANCE FEE:");
         y += 8;
         MetalCombat.this.sprites.drawText(g, 4, y, "" + amount);
         y += 8;
         payout += amount;
         amount = -MetalCombat.this.gameState.bulletPrice * (MetalCombat.this.gameState.maxBullets - MetalCombat.this.gameState.bullets);
         MetalCombat.this.sprites.drawNumbers(g, 4, y, "COST OF BULLETS:");
         y += 8;
         MetalCombat.this.sprites.drawText(g, 4, y, "" + amount);
         y += 8;
         payout += amount;
         amount = -MetalCombat.this.gameState.missilePrice * (MetalCombat.this.gameState.maxMissiles - MetalCombat.this.gameState.missiles);
         MetalCombat.this.sprites.drawNumbers(g, 4, y, "COST OF MISSILE:");
         y += 8;
         MetalCombat.this.sprites.drawText(g, 4, y, "" + amount);
         y += 8;
         payout += amount;
         MetalCombat.this.sprites.drawNumbers(g, 4, y, "COMPENSATION:");
         y += 8;
         MetalCombat.this.sprites.drawText(g, 4, y, "" + MetalCombat.this.battle.compensation);
         y += 8;
         payout += MetalCombat.this.battle.compensation;
         g.drawLine(2, y, 98, y);
         y += 4;
         MetalCombat.this.sprites.drawText(g, 4, y, "TOTAL:" + payout);
         // The payout, which can be negative, is added straight to money. The summary must be
         // drawn only once per clear, and drawMissionClear calls it in state 1 and leaves that
         // state at once.
         MetalCombat.this.gameState.money += payout;
      }

      /**
       * Main menu. State 0 slides in the five rows on the first visit only, and state 1 redraws
       * the highlight whenever repaintFlag is set.
       */
      public void drawMainMenu(Graphics g) {
         switch(MetalCombat.this.subState) {
            case 0:
               if(MetalCombat.this.frameCounter == 0) {
                  // Slots 13..17 are filled again only when leaving the menu has emptied them.
                  if(MetalCombat.this.reloadAssets) {
                     MetalCombat.this.sprites.loadChunks("menu");

                     for(int i = 0; i < 5; ++i) {
                        MetalCombat.this.sprites.setImage(i, 13 + i);
                     }

                     MetalCombat.this.reloadAssets = false;
                  }

                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "PLAY", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
               }

               if(MetalCombat.this.scrolling) {
                  MetalCombat.this.sprites.drawStripes(g, 0, 97, 128, 30, 7733, 0);

                  for(int i = 0; i < 3; ++i) {
                     MetalCombat.this.sprites.drawFrameAt(13 + i, g, 0, i * 30);
                  }

                  // menu rows slide in alternately from left and right
                  g.setClip(0, 56, 128, 9);
                  // Left rows move 15 px per frame from x -70 and right rows 20 px per frame from
                  // x 105; at frame 5 both sit at x 5, where state 1 draws the same frame.
                  MetalCombat.this.sprites.drawFrameAt(16, g, -70 + MetalCombat.this.frameCounter * 15, 56);
                  g.setClip(0, 68, 128, 9);
                  MetalCombat.this.sprites.drawFrameAt(16, g, 105 - MetalCombat.this.frameCounter * 20, 56);
                  g.setClip(0, 80, 128, 9);
                  MetalCombat.this.sprites.drawFrameAt(16, g, -70 + MetalCombat.this.frameCounter * 15, 56);
                  g.setClip(0, 92, 128, 9);
                  MetalCombat.this.sprites.drawFrameAt(16, g, 105 - MetalCombat.this.frameCounter * 20, 56);
                  g.setClip(0, 104, 128, 9);
                  MetalCombat.this.sprites.drawFrameAt(16, g, -70 + MetalCombat.this.frameCounter * 15, 56);
               } else {
                  // With the slide already seen, the menu goes straight to state 1 with a full
                  // redraw.
                  ++MetalCombat.this.subState;
                  MetalCombat.this.repaintFlag = true;
               }

               if(MetalCombat.this.frameCounter == 5) {
                  MetalCombat.this.scrolling = false;
                  ++MetalCombat.this.subState;
                  MetalCombat.this.repaintFlag = true;
               }
               break;
            case 1:
               if(MetalCombat.this.repaintFlag) {
                  MetalCombat.this.sprites.drawStripes(g, 0, 97, 128, 30, 7733, 0);

                  for(int i = 0; i < 3; ++i) {
                     MetalCombat.this.sprites.drawFrameAt(13 + i, g, 0, i * 30);
                  }

                  MetalCombat.this.sprites.drawFrameAt(16, g, 5, 56);
                  // The clip is one row high at a 12 px pitch (selectedIndex 2 gives y 79), so
                  // frame 17 shows only in the highlighted row.
                  g.setClip(4, 55 + MetalCombat.this.selectedIndex * 12, 128, 11);
                  MetalCombat.this.sprites.drawFrameAt(17, g, 4, 55 + MetalCombat.this.selectedIndex * 1);
                  MetalCombat.this.repaintFlag = false;
               }
               break;
         }

      }

      /**
       * Same as showTextMenu but for shop list pages.
       */
      public void showMenuPage(Graphics g, int state, int top) {
         this.menuTop = top;
         this.menuState = state;
         this.drawMenuPage(g, state, top);
      }

      /**
       * Pause overlay. State 0 draws PAUSE over the battle, and state 1 resumes it.
       */
      public void drawPauseMenu(Graphics g) {
         if(MetalCombat.this.frameCounter <= 0) {
            switch(MetalCombat.this.subState) {
               case 0:
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "", true);
                  MetalCombat.this.addSoftKey(g, "RESUME", false);
                  g.setColor(0);
                  g.fillRect(0, 53, 128, 12);
                  MetalCombat.this.sprites.drawText(g, 50, 57, "PAUSE");
                  break;
               case 1:
                  MetalCombat.this.screenId = 25;
                  // As in the sub menu, the battle resumes in state 4 without paint resetting it.
                  MetalCombat.this.previousScreen = 25;
                  MetalCombat.this.subState = 4;
                  return;
            }

         }
      }

      /**
       * Compact stat panel on shop pages. The category argument picks labels and resale field, and
       * the last two digits of itemCode pick the script row and picture: 105 with category 2 shows
       * armor row 5.
       */
      public void drawItemPanel(Graphics g, int itemCode, boolean showMoney, int category) {
         int y = 13;
         int col = 4;
         int n = itemCode / 100 - 1;
         int m = itemCode % 100;
         MetalCombat.this.sprites.drawBackgroundClipped(g, 1, 11, 50, 25, m - 1, category);
         this.infoScript.seekKey(m);
         // Skips the row's name line; only the values are drawn.
         this.infoScript.readLine();
         g.setColor(37119);
         switch(category) {
            case 0:
               this.money = MetalCombat.this.gameState.gunResale;
               break;
            case 1:
               n = 0;
               this.money = MetalCombat.this.gameState.missileResale;
               break;
            case 2:
               n = 1;
               this.money = MetalCombat.this.gameState.armorResale;
               col = 3;
         }

         this.money += MetalCombat.this.gameState.money;

         for(int i = 0; i < col; ++i) {
            MetalCombat.this.sprites.drawNumbers(g, 55, y, this.labelTable[n][i] + ":" + this.infoScript.values[i]);
            y += 8;
         }

         // The price is read from the column after the stats and kept in itemPrice.
         MetalCombat.this.sprites.drawNumbers(g, 55, 5, "PRICE:" + this.infoScript.values[col]);
         this.itemPrice = this.infoScript.values[col];
         if(showMoney) {
            MetalCombat.this.sprites.drawNumbers(g, 15, 118, "MONEY:");
            MetalCombat.this.sprites.drawNumbers(g, 50, 118, "" + this.money);
         }

      }

      /**
       * Plays one page of a script-driven slideshow per stretch of calls and returns false once no
       * more pages exist. startSequence must run first, since setup happens only on the call that
       * raises frameTimer from -1 to 0.
       */
      public boolean drawSlideshow(Graphics g) {
         int y = 0;
         int pageOffset = this.pageIndex * 10;
         ++this.frameTimer;
         if(this.frameTimer == 0) {
            // Key +1 picks the wipe style and loads background "2". If the block is empty, the
            // background is freed and the wipe skipped; if the key is missing, the page jumps to
            // the last wipe frame.
            if(MetalCombat.this.scripts.seekKey(pageOffset + 1)) {
               if(MetalCombat.this.scripts.readLine() != null) {
                  this.transitionType = MetalCombat.this.scripts.values[0];
                  MetalCombat.this.sprites.loadBackground("2");
               } else {
                  MetalCombat.this.sprites.releaseBackground();
                  this.frameTimer = 5;
               }
            } else {
               this.frameTimer = 4;
            }

            // Key +2 controls music: a line starts the looping tune, an empty block stops the
            // music, and a missing key leaves it as it is.
            if(MetalCombat.this.scripts.seekKey(pageOffset + 2)) {
               if(MetalCombat.this.scripts.readLine() != null) {
                  MetalCombat.this.playMusic("m_blue", -1);
               } else {
                  MetalCombat.this.stopMusic();
               }
            }

            g.setClip(0, 0, 128, 127);
            g.setColor(0);
            g.fillRect(0, 0, 128, 127);
         }

         // Ticks 0..4 wipe the background in. Style 0 skips the wipe, and styles 1..4 pass 8, 6,
         // 4, 2, 0 or the reverse as frameTimer goes 0..4.
         if(this.frameTimer <= 4) {
            MetalCombat.this.sprites.drawBackground(g, 4, 5);
            switch(this.transitionType) {
               case 0:
                  this.frameTimer = 5;
                  break;
               case 1:
                  MetalCombat.this.sprites.drawBlankRows(g, 0, 30, 128, 45, 8 - this.frameTimer * 2);
                  break;
               case 2:
                  MetalCombat.this.sprites.drawBlankRows(g, 0, 30, 128, 45, this.frameTimer * 2);
                  break;
               case 3:
                  MetalCombat.this.sprites.drawBlankColumns(g, 0, 30, 128, 45, 8 - this.frameTimer * 2);
                  break;
               case 4:
                  MetalCombat.this.sprites.drawBlankColumns(g, 0, 30, 128, 45, this.frameTimer * 2);
            }
         }

         if(this.frameTimer > 4) {
            // A missing key +3 ends the sequence.
            if(!MetalCombat.this.scripts.seekKey(pageOffset + 3)) {
               return false;
            }

            // values[0] of key +3 is how long the page is held: with 30 the next page starts once
            // frameTimer reaches 31.
            if(this.frameTimer > MetalCombat.this.scripts.values[0]) {
               ++this.pageIndex;
               // -1 makes the next call run the setup for the new page.
               this.frameTimer = -1;
            }

            g.setColor(16777215);

            // Page text lines are centered and spaced 12 px apart from y 53.
            for(String line = MetalCombat.this.scripts.readLine(); line != null; line = MetalCombat.this.scripts.readLine()) {
               g.drawString(line, 64, 53 + y, Graphics.TOP | Graphics.HCENTER);
               y += 12;
            }

            return true;
         } else {
            return true;
         }
      }

      /**
       * Increments frameCounter first and then resets it on a change, so the first paint of any
       * screen or state sees 0.
       */
      public void paint(Graphics g) {
         if(!this.isPainting) {
            this.isPainting = true;
            ++MetalCombat.this.frameCounter;
            // A new screen starts at state 0 with no BACK target and its background freed.
            if(MetalCombat.this.screenId != MetalCombat.this.previousScreen) {
               MetalCombat.this.frameCounter = 0;
               MetalCombat.this.subState = 0;
               MetalCombat.this.lastSubState = 0;
               MetalCombat.this.returnState = -1;
               this.redrawRequested = true;
               MetalCombat.this.previousScreen = MetalCombat.this.screenId;
               MetalCombat.this.sprites.releaseBackground();
            } else if(MetalCombat.this.subState != MetalCombat.this.lastSubState) {
               MetalCombat.this.frameCounter = 0;
               MetalCombat.this.lastSubState = MetalCombat.this.subState;
            }

            // A menu highlight change redraws only the text menu and skips the screen routine for
            // this frame.
            if(MetalCombat.this.menuDirty) {
               this.drawTextMenu(g, this.menuState, this.menuTop);
               this.isPainting = false;
            } else {
               switch(MetalCombat.this.screenId) {
                  case 0:
                     this.drawLogo(g);
                     break;
                  case 1:
                     this.drawSplash(g);
                     break;
                  case 2:
                     this.startNewGame(g);
                     break;
                  case 3:
                     this.drawStartMenu(g);
                     break;
                  case 5:
                     this.drawMainMenu(g);
                     break;
                  case 6:
                     this.drawMissionClear(g);
                     break;
                  case 7:
                     this.drawFailure(g);
                     break;
                  case 8:
                     // A mission already briefed goes straight to battle.
                     if(MetalCombat.this.gameState.briefedMission != MetalCombat.this.gameState.mission) {
                        this.drawMissionBrief(g);
                     } else {
                        MetalCombat.this.screenId = 25;
                     }
                     break;
                  case 9:
                     this.drawMissionBrief(g);
                     break;
                  case 10:
                     this.drawShopScreen(g);
                     break;
                  case 11:
                     this.drawInfoScreen(g);
                     break;
                  case 12:
                     this.drawSystemScreen(g);
                     break;
                  case 13:
                     this.drawSubMenu(g);
                     break;
                  case 14:
                     this.drawPauseMenu(g);
                     break;
                  case 25:
                     this.drawBattle(g);
                     break;
                  case 27:
                     this.drawEndScreen(g);
               }

               this.isPainting = false;
            }
         }

      }

      /**
       * Lets destroyApp save through the canvas.
       */
      public void saveGame() {
         MetalCombat.this.saveGame();
      }

      /**
       * Redraws only the parts of the status bar whose values changed since the last frame.
       */
      public void drawStatusBar(Graphics g) {
         g.setClip(0, 0, 128, 30);
         if(MetalCombat.this.battle.countdown != this.lastCountdown) {
            this.lastCountdown = MetalCombat.this.battle.countdown;
            g.setColor(2124031);
            g.fillRect(56, 0, 30, 15);
            // A countdown of 0 or less clears the box without drawing a number; under 30 the
            // number changes color.
            if(this.lastCountdown > 0) {
               g.setColor(65280);
               if(this.lastCountdown < 30) {
                  g.setColor(16711680);
               }

               g.drawString(Integer.toString(MetalCombat.this.battle.countdown), 72, 0, Graphics.TOP | Graphics.HCENTER);
            }
         }

         // targetBearing is divided by 4 for the arrow: 40 gives 10.
         int bearing = MetalCombat.this.battle.targetBearing >> 2;
         if(bearing != this.lastSteer) {
            this.lastSteer = bearing;
            int arrowHalf = 5;
            // Beyond ±15 the arrow gets flatter and its tip is clamped: 32 gives half-height 5 - 2
            // = 3 and tip offset 15. The cache keeps the value from before clamping.
            if(Math.abs(bearing) > 15) {
               arrowHalf = 5 - Math.abs(bearing) / 15;
               if(bearing > 15) {
                  bearing = 15;
               }

               if(bearing < -15) {
                  bearing = -15;
               }
            }

            // The arrow's tip is offset from x 72 by the bearing, and its color shows whether
            // waypointMode is positive.
            int lineX = bearing + 72;
            g.setColor(2124031);
            g.fillRect(56, 18, 32, 13);
            g.setColor(MetalCombat.this.battle.waypointMode > 0?65280:16711680);
            g.drawLine(72, 24 - arrowHalf, 72, 24 + arrowHalf);
            g.drawLine(72, 24 - arrowHalf, lineX, 24);
            g.drawLine(72, 24 + arrowHalf, lineX, 24);
         }

         // Each bar is 32 px wide, so the length is value × 32 / max: hull 45 of 60 gives 1440 /
         // 60 = 24 px. maxHull, maxBullets and maxMissiles must be non-zero, and bars shorter than
         // 6 px change color.
         int hullBar = (MetalCombat.this.gameState.hull << 5) / MetalCombat.this.gameState.maxHull;
         if(hullBar != this.lastHull) {
            this.lastHull = hullBar;
            g.setColor(0);
            g.fillRect(19, 7, 32, 2);
            g.setColor(hullBar < 6?16711680:65280);
            g.fillRect(19, 7, hullBar, 2);
         }

         int bulletBar = (MetalCombat.this.gameState.bullets << 5) / MetalCombat.this.gameState.maxBullets;
         if(bulletBar != this.lastAmmo) {
            this.lastAmmo = bulletBar;
            g.setColor(0);
            g.fillRect(19, 12, 32, 2);
            g.setColor(bulletBar < 6?16711680:65280);
            g.fillRect(19, 12, bulletBar, 2);
         }

         int missileBar = (MetalCombat.this.gameState.missiles << 5) / MetalCombat.this.gameState.maxMissiles;
         if(missileBar != this.lastMissile) {
            this.lastMissile = missileBar;
            g.setColor(0);
            g.fillRect(19, 17, 32, 2);
            g.setColor(missileBar < 6?16711680:65280);
            g.fillRect(19, 17, missileBar, 2);
         }

         // The kill box is redrawn when either count changes.
         if(MetalCombat.this.battle.bomberKills != this.lastBomberKills || MetalCombat.this.battle.turretKills != this.lastTurretKills) {
            String killText = "N:" + MetalCombat.this.battle.bomberKills;
            if(MetalCombat.this.battle.turretImageSet > 0) {
               killText = killText + " B:" + MetalCombat.this.battle.turretKills;
            }

            g.setColor(16748624);
            // The box width fits the text at 6 px per character. " B:" appears only when
            // turretImageSet is positive.
            g.fillRect(5, 20, killText.length() * 6 + 1, 12);
            MetalCombat.this.sprites.drawNumbers(g, 6, 22, killText);
            this.lastBomberKills = MetalCombat.this.battle.bomberKills;
            this.lastTurretKills = MetalCombat.this.battle.turretKills;
         }

      }

      /**
       * Mission clear. After the fade, state 1 shows the payout, then either queues a sequence
       * (state 2) or waits for a key (state 4). Any state past those, including 5 and 99, advances
       * the mission and opens the next briefing.
       */
      public void drawMissionClear(Graphics g) {
         switch(MetalCombat.this.subState) {
            case 0:
               if(MetalCombat.this.frameCounter == 0) {
                  MetalCombat.this.sprites.releaseImages();
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
               }

               this.drawFadeIn(g);
               break;
            case 1:
               g.setColor(16777215);
               MetalCombat.this.sprites.drawText(g, 4, 7, "MISSION " + (MetalCombat.this.gameState.mission + 1) + " CLEAR");
               g.drawLine(2, 16, 98, 16);
               this.drawCostSummary(g);
               // A sequenceId above 2 names sequence "seq" + sequenceId, played after a key in
               // state 2. Otherwise state 4 just waits for a key.
               if(MetalCombat.this.battle.sequenceId > 2) {
                  this.startSequence(MetalCombat.this.battle.sequenceId);
                  MetalCombat.this.subState = 2;
               } else {
                  MetalCombat.this.subState = 4;
               }
               break;
            case 2:
            case 4:
               break;
            case 3:
               // After mission index 35 the end screen follows instead of a slideshow.
               if(MetalCombat.this.gameState.mission == 35) {
                  MetalCombat.this.screenId = 27;
                  return;
               }

               if(!this.drawSlideshow(g)) {
                  MetalCombat.this.subState = 99;
               }
               break;
            // Reached from state 5 or 99. The mission index goes up and screen 8 briefs the next
            // mission.
            default:
               ++MetalCombat.this.gameState.mission;
               MetalCombat.this.screenId = 8;
         }

      }

      /**
       * Completes a purchase. The hundreds digit of itemId picks the slot (1 gun, 2 missile, 3
       * armor) and the last two digits the new item. Stats are applied from the list script, and
       * the old item's resale value is credited.
       */
      public void drawPurchase(Graphics g, int itemId, int cost) {
         int proceeds = 0;
         int y = 30;
         int category = itemId / 100 - 1;
         int newId = itemId % 100;
         switch(category) {
            case 0:
               proceeds = MetalCombat.this.gameState.gunResale;
               if(MetalCombat.this.gameState.gunId == newId) {
                  this.drawSameEquipmentDialog(g);
                  return;
               }

               // The new id is stored before its stats are applied from infoScript.
               MetalCombat.this.gameState.gunId = newId;
               MetalCombat.this.gameState.applyGun(this.infoScript);
               break;
            case 1:
               proceeds = MetalCombat.this.gameState.missileResale;
               if(MetalCombat.this.gameState.missileId == newId) {
                  this.drawSameEquipmentDialog(g);
                  return;
               }

               MetalCombat.this.gameState.missileId = newId;
               MetalCombat.this.gameState.applyMissile(this.infoScript);
               break;
            case 2:
               proceeds = MetalCombat.this.gameState.armorResale;
               if(MetalCombat.this.gameState.armorId == newId) {
                  this.drawSameEquipmentDialog(g);
                  return;
               }

               MetalCombat.this.gameState.armorId = newId;
               MetalCombat.this.gameState.applyArmor(this.infoScript);
         }

         // Resale minus price: resale 300 and cost 500 take 200 from money.
         MetalCombat.this.gameState.money += proceeds - cost;
         MetalCombat.this.sprites.drawStripes(g, 9, 20, 111, 80, 7733, 0);
         g.setColor(430330);
         g.drawRect(9, 20, 111, 80);
         g.drawRect(11, 22, 107, 76);
         MetalCombat.this.sprites.drawNumbers(g, 15, y, "PRICE:" + cost);
         y += 10;
         MetalCombat.this.sprites.drawNumbers(g, 15, y, "PROCEEDS FROM");
         y += 10;
         MetalCombat.this.sprites.drawNumbers(g, 15, y, "SALE:" + proceeds);
         y += 17;
         MetalCombat.this.sprites.drawText(g, 17, y, "COMPLETED BUYING");
         y += 15;
         MetalCombat.this.sprites.drawText(g, 15, y, "1=OK");
      }

      /**
       * Opening wipe that most screens run in state 0. Two rectangles grow 15 px per frame, and on
       * frame 4 the panel is drawn, the state advances and input is unlocked.
       */
      public void drawFadeIn(Graphics g) {
         if(MetalCombat.this.frameCounter == 0) {
            // Background "sm" is loaded on frame 0, drawn at x 108 on frame 4 and then freed.
            MetalCombat.this.sprites.loadBackground("sm");
            MetalCombat.this.inputLocked = true;
         }

         g.setClip(0, 0, 128, 127);
         // frameCounter 1 gives size 15, so the first rectangle spans x 55 to 83; by frame 4 size
         // 60 covers the play area.
         int size = MetalCombat.this.frameCounter * 15;
         g.setColor(0);
         g.fillRect(70 - size, 70 - size, size * 2 - 1, size * 2 + 4);
         g.setColor(0, 33, 82);
         g.fillRect(60 - size, 60 - size, size * 2 - 1, size * 2 + 4);
         if(MetalCombat.this.frameCounter == 4) {
            MetalCombat.this.sprites.drawStripes(g, 0, 0, 108, 123, 8530, 0);
            MetalCombat.this.sprites.drawGradient(g, 0, -1, 108, 4, 16777215, 0);
            MetalCombat.this.sprites.drawGradient(g, 0, 123, 108, 4, 16777215, 0);
            MetalCombat.this.sprites.drawBackground(g, 108, 0);
            MetalCombat.this.sprites.releaseBackground();
            ++MetalCombat.this.subState;
            MetalCombat.this.returnState = -1;
            MetalCombat.this.inputLocked = false;
         }

      }

      /**
       * Draws the text block for script key stateCode from y = topMargin, 14 px per line. A line
       * whose '.' is at index 1 is an item numbered by its single leading digit. The highest
       * number seen becomes itemCount, and the item equal to selectedItem is highlighted.
       * returnState takes the block's lastValue, which BACK uses as its target.
       */
      public void drawTextMenu(Graphics g, int stateCode, int topMargin) {
         // Shop list pages go to drawMenuPage instead.
         if(MetalCombat.this.screenId == 10 && (stateCode == 100 || stateCode == 200 || stateCode == 300)) {
            this.drawMenuPage(g, stateCode, 52);
         } else {
            int y = topMargin;
            if(MetalCombat.this.screenId == 13) {
               // The sub menu fills its fixed box, and other screens fill from just above the top
               // margin to the bottom of the panel.
               MetalCombat.this.sprites.drawStripes(g, 2, 51, 113, 74, 8530, 0);
            } else {
               MetalCombat.this.sprites.drawStripes(g, 0, topMargin - 1, 108, 123 - topMargin, 8530, 0);
            }

            g.setColor(40960);
            MetalCombat.this.scripts.seekKey(stateCode);
            MetalCombat.this.scripts.itemCount = 0;
            MetalCombat.this.returnState = MetalCombat.this.scripts.lastValue;

            for(String line = MetalCombat.this.scripts.readLine(); line != null; line = MetalCombat.this.scripts.readLine()) {
               g.setColor(40960);
               int dotIndex = line.indexOf(".");
               if(dotIndex == 1) {
                  int index;

                  try {
                     index = Integer.parseInt(line.substring(0, dotIndex));
                  } catch (Exception e) {
                     index = -1;
                  }

                  if(index > MetalCombat.this.scripts.itemCount) {
                     MetalCombat.this.scripts.itemCount = index;
                  }

                  if(index == MetalCombat.this.scripts.selectedItem) {
                     g.setColor(65280);
                     // On help index 51, items 1, 2 and 4 take two lines, so their highlight is
                     // twice the font height and their second line is drawn again in the highlight
                     // color.
                     if(MetalCombat.this.screenId == 12 && stateCode == 51 && (MetalCombat.this.scripts.selectedItem < 3 || MetalCombat.this.scripts.selectedItem == 4)) {
                        g.fillRect(3, y + 1, g.getFont().stringWidth(line) + 2, g.getFont().getHeight() * 2 - 2);
                        g.setColor(0);
                     } else {
                        g.fillRect(3, y + 1, g.getFont().stringWidth(line) + 2, g.getFont().getHeight());
                        g.setColor(0);
                     }
                  }
               }

               if(MetalCombat.this.screenId == 13) {
                  g.drawString(line, 3, y + 1, Graphics.TOP | Graphics.LEFT);
               } else {
                  g.drawString(line, 3, y + 1, Graphics.TOP | Graphics.LEFT);
                  if(MetalCombat.this.screenId == 12 && stateCode == 51 && (MetalCombat.this.scripts.selectedItem < 3 || MetalCombat.this.scripts.selectedItem == 4)) {
                     g.setColor(0);
                     if(MetalCombat.this.scripts.selectedItem == 1) {
                        g.drawString("   'Wang Gun'", 3, 36, Graphics.TOP | Graphics.LEFT);
                     } else if(MetalCombat.this.scripts.selectedItem == 2) {
                        g.drawString("   Armor", 3, 64, Graphics.TOP | Graphics.LEFT);
                     } else if(MetalCombat.this.scripts.selectedItem == 4) {
                        g.drawString("   Menu", 3, 106, Graphics.TOP | Graphics.LEFT);
                     }
                  }
               }

               // showSoundLabel gates the On/Off sound label, indexed by 1 - musicOn so that
               // musicOn 1 shows "On". y 66 is the second row of the sub menu (51 + 14 + 1), so the
               // label turns black when row 2 is highlighted.
               if(MetalCombat.this.showSoundLabel) {
                  if(MetalCombat.this.scripts.selectedItem == 2) {
                     g.setColor(0);
                  } else {
                     g.setColor(40960);
                  }

                  g.drawString(MetalCombat.this.soundLabels[1 - MetalCombat.this.musicOn], 55, 66, Graphics.TOP | Graphics.LEFT);
               }

               y += 14;
            }

            // The highlighted choice uses drawText and the other drawNumbers. selectedItem 1 means
            // YES is highlighted.
            if(MetalCombat.this.confirmPrompt) {
               if(MetalCombat.this.scripts.selectedItem == 1) {
                  MetalCombat.this.sprites.drawText(g, 33, 70, "1=YES");
                  MetalCombat.this.sprites.drawNumbers(g, 76, 70, "2=NO");
               } else {
                  MetalCombat.this.sprites.drawNumbers(g, 33, 70, "1=YES");
                  MetalCombat.this.sprites.drawText(g, 76, 70, "2=NO");
               }
            }

            MetalCombat.this.menuDirty = false;
         }

      }

      /**
       * Each time the canvas is shown again the current page is redrawn as on its first frame.
       */
      public void showNotify() {
         MetalCombat.this.frameCounter = -1;
      }

      /**
       * Equipment info. After the fade, states 1..4 build the overview one part per paint, and
       * states 10, 20 and 30 show the card for the fitted gun, missile or armor.
       */
      public void drawInfoScreen(Graphics g) {
         if(MetalCombat.this.subState <= 0 || MetalCombat.this.frameCounter <= 0) {
            switch(MetalCombat.this.subState) {
               case 0:
                  if(MetalCombat.this.frameCounter == 0) {
                     MetalCombat.this.scripts.loadText("info");
                     this.infoScript = new TextScript(MetalCombat.this.sprites);
                     // Presets the menu target so a menuDirty redraw has a block to draw before
                     // any text menu has been shown.
                     this.menuTop = 115;
                     this.menuState = 5;
                  }

                  this.drawFadeIn(g);
                  return;
               case 1:
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "BACK", true);
                  MetalCombat.this.addSoftKey(g, "", false);
                  this.drawInfoPanel(g);
                  ++MetalCombat.this.subState;
                  break;
               case 2:
                  g.setColor(37119);
                  g.drawLine(12, 39, 20, 31);
                  g.drawLine(49, 31, 20, 31);
                  MetalCombat.this.sprites.loadBackground("gunlist");
                  MetalCombat.this.sprites.drawBackgroundClipped(g, 49, 20, 50, 25, MetalCombat.this.gameState.gunId - 1, 0);
                  ++MetalCombat.this.subState;
                  break;
               case 3:
                  g.setColor(65280);
                  g.drawLine(34, 39, 49, 54);
                  MetalCombat.this.sprites.loadBackground("msllist");
                  MetalCombat.this.sprites.drawBackgroundClipped(g, 49, 46, 50, 25, MetalCombat.this.gameState.missileId - 1, 1);
                  ++MetalCombat.this.subState;
                  break;
               case 4:
                  MetalCombat.this.sprites.loadBackground("armlist");
                  MetalCombat.this.sprites.drawBackgroundClipped(g, 49, 72, 50, 25, MetalCombat.this.gameState.armorId - 1, 2);
                  g.setColor(16776960);
                  g.drawLine(24, 59, 24, 85);
                  g.drawLine(24, 85, 49, 85);
                  ++MetalCombat.this.subState;
                  break;
               case 10:
                  this.infoScript.loadText("gun");
                  MetalCombat.this.sprites.loadBackground("gunlist");
                  // Item codes 1xx, 2xx and 3xx tell drawShopItem which category the fitted id
                  // belongs to.
                  this.drawShopItem(g, 100 + MetalCombat.this.gameState.gunId, false, 0);
                  break;
               case 20:
                  this.infoScript.loadText("msl");
                  MetalCombat.this.sprites.loadBackground("msllist");
                  this.drawShopItem(g, 200 + MetalCombat.this.gameState.missileId, false, 1);
                  break;
               case 30:
                  this.infoScript.loadText("arm");
                  MetalCombat.this.sprites.loadBackground("armlist");
                  this.drawShopItem(g, 300 + MetalCombat.this.gameState.armorId, false, 2);
                  break;
               case 999:
                  MetalCombat.this.screenId = 5;
                  this.infoScript = null;
                  return;
            }

            // Info text blocks are drawn from y 122.
            this.showTextMenu(g, MetalCombat.this.subState, 122);
         }

      }

      /**
       * Overview panel: next mission number, cash and the three info choices.
       */
      public void drawInfoPanel(Graphics g) {
         int y = 5;
         MetalCombat.this.sprites.drawStripes(g, 2, 4, 98, 120, 8530, 0);
         MetalCombat.this.sprites.drawNumbers(g, 4, y, "NEXT MISSION:" + (MetalCombat.this.gameState.mission + 1));
         y += 6;
         MetalCombat.this.sprites.drawNumbers(g, 4, y, "MONEY:" + MetalCombat.this.gameState.money);
         MetalCombat.this.sprites.drawFrameAt(0, g, 2, 39);
         y += 91;
         MetalCombat.this.sprites.drawNumbers(g, 4, y, "1:GUN INFO");
         y += 6;
         MetalCombat.this.sprites.drawNumbers(g, 4, y, "2:MISSILE INFO");
         y += 6;
         MetalCombat.this.sprites.drawNumbers(g, 4, y, "3:ARMOR INFO");
         y += 76;
      }

      /**
       * Shop. State 0 loads the shop images and script and fades in. States 99, 199 and 299 load
       * the gun, missile or armor list, states 100, 200 and 300 show the list, the states that
       * follow a list ask YES or NO for one item, and 111, 211 and 311 complete or refuse the
       * purchase.
       */
      public void drawShopScreen(Graphics g) {
         if(MetalCombat.this.subState <= 0 || MetalCombat.this.frameCounter <= 0) {
            switch(MetalCombat.this.subState) {
               case 0:
                  if(MetalCombat.this.frameCounter == 0) {
                     MetalCombat.this.removeSoftKeys(g);
                     MetalCombat.this.addSoftKey(g, "", true);
                     MetalCombat.this.addSoftKey(g, "OK", false);

                     try {
                        // Slot 13 holds the shop backdrop, 14 the list cursor and 15 the confirm
                        // frame. A failed load is printed and the shop goes on.
                        MetalCombat.this.sprites.images[13] = Image.createImage("/images/0.png");
                        MetalCombat.this.sprites.images[14] = Image.createImage("/images/cursor.png");
                        MetalCombat.this.sprites.images[15] = Image.createImage("/images/1.png");
                     } catch (Exception e) {
                        System.out.println(e);
                     }

                     MetalCombat.this.scripts.loadText("shop");
                     this.infoScript = new TextScript(MetalCombat.this.sprites);
                  }

                  this.drawFadeIn(g);
                  return;
               case 1:
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "BACK", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
                  MetalCombat.this.sprites.loadBackground("sm");
                  MetalCombat.this.sprites.drawStripes(g, 0, 1, 108, 123, 8530, 0);
                  MetalCombat.this.sprites.drawGradient(g, 0, -1, 108, 4, 16777215, 0);
                  MetalCombat.this.sprites.drawGradient(g, 0, 123, 108, 4, 16777215, 0);
                  MetalCombat.this.sprites.drawBackground(g, 108, 0);
                  MetalCombat.this.sprites.releaseBackground();
                  // Before mission index 3 the shop goes to state 2, which offers only OK.
                  if(MetalCombat.this.gameState.mission < 3) {
                     MetalCombat.this.subState = 2;
                  }
                  break;
               case 2:
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "", true);
                  MetalCombat.this.addSoftKey(g, "OK", false);
                  break;
               // Each list state loads its script and pictures, records the category and steps to
               // its list page.
               case 99:
                  ++MetalCombat.this.subState;
                  this.infoScript.loadText("gun");
                  MetalCombat.this.sprites.loadBackground("gunlist");
                  MetalCombat.this.category = 0;
                  break;
               case 111:
               case 211:
                  MetalCombat.this.menuIndex = 1;
                  // The purchase goes through only if buying power covers the price, using money
                  // as the last item panel computed it; guns and missiles keep the price at
                  // values[4].
                  if(this.money >= this.infoScript.values[4]) {
                     this.drawPurchase(g, this.pendingItemCode, this.infoScript.values[4]);
                  } else {
                     this.drawLackOfMoney(g, this.infoScript.values[4]);
                  }

                  this.showTextMenu(g, MetalCombat.this.subState, 200);
                  return;
               case 199:
                  ++MetalCombat.this.subState;
                  this.infoScript.loadText("msl");
                  MetalCombat.this.sprites.loadBackground("msllist");
                  MetalCombat.this.category = 1;
                  break;
               case 299:
                  ++MetalCombat.this.subState;
                  this.infoScript.loadText("arm");
                  MetalCombat.this.sprites.loadBackground("armlist");
                  MetalCombat.this.category = 2;
                  break;
               case 311:
                  MetalCombat.this.menuIndex = 1;
                  // Armor has three stats, so its price is values[3].
                  if(this.money >= this.infoScript.values[3]) {
                     this.drawPurchase(g, this.pendingItemCode, this.infoScript.values[3]);
                  } else {
                     this.drawLackOfMoney(g, this.infoScript.values[3]);
                  }

                  this.showTextMenu(g, MetalCombat.this.subState, 200);
                  return;
               case 999:
                  MetalCombat.this.screenId = 5;
                  this.infoScript = null;
                  return;
               default:
                  // Confirm step for one item: states 101..107, 201..207 and 301..307 show that
                  // item's panel and a YES/NO prompt.
                  if(MetalCombat.this.subState % 100 > 0 && MetalCombat.this.subState % 100 < 8 && MetalCombat.this.subState > 100) {
                     MetalCombat.this.removeSoftKeys(g);
                     MetalCombat.this.addSoftKey(g, "", true);
                     MetalCombat.this.addSoftKey(g, "OK", false);
                     g.setClip(0, 0, 128, 49);
                     g.drawImage(MetalCombat.this.sprites.images[13], 0, 0, Graphics.TOP | Graphics.LEFT);
                     this.drawItemPanel(g, MetalCombat.this.subState, true, MetalCombat.this.category);
                     this.showTextMenu(g, MetalCombat.this.subState / 100 * 100 + 10, 200);
                     g.setClip(0, 0, 128, 127);
                     g.drawImage(MetalCombat.this.sprites.images[15], 64, 30, Graphics.TOP | Graphics.HCENTER);
                     if(MetalCombat.this.scripts.selectedItem == 1) {
                        MetalCombat.this.sprites.drawText(g, 33, 70, "1=YES");
                        MetalCombat.this.sprites.drawNumbers(g, 76, 70, "2=NO");
                     } else {
                        MetalCombat.this.sprites.drawNumbers(g, 33, 70, "1=YES");
                        MetalCombat.this.sprites.drawText(g, 76, 70, "2=NO");
                     }

                     MetalCombat.this.confirmPrompt = true;
                     g.setColor(65280);
                     String sign;
                     if(this.money - MetalCombat.this.gameState.money > this.itemPrice) {
                        sign = "[+";
                     } else {
                        sign = "[";
                     }

                     new StringBuffer().append(sign).append(this.money - MetalCombat.this.gameState.money - this.itemPrice).append("]").toString();
                     // Remembers which item the YES answer will buy.
                     this.pendingItemCode = MetalCombat.this.subState;
                     return;
                  }
            }

            // Other states are plain text pages from y 5; list pages draw the item panel and list,
            // asking for a panel redraw on their first frame.
            if(MetalCombat.this.subState != 100 && MetalCombat.this.subState != 200 && MetalCombat.this.subState != 300) {
               this.showTextMenu(g, MetalCombat.this.subState, 5);
            } else {
               if(MetalCombat.this.frameCounter == 0) {
                  MetalCombat.this.needsRedraw = true;
               }

               MetalCombat.this.removeSoftKeys(g);
               MetalCombat.this.addSoftKey(g, "", true);
               MetalCombat.this.addSoftKey(g, "OK", false);
               this.drawItemBackground(g, MetalCombat.this.subState);
               this.showMenuPage(g, MetalCombat.this.subState, 52);
            }

         }
      }

      /**
       * Draws the backdrop and the panel for the item under the shop cursor. A cursor of 8, or a
       * wrap from 1, shows item 107.
       */
      public void drawItemBackground(Graphics g, int itemId) {
         if(MetalCombat.this.needsRedraw) {
            g.drawImage(MetalCombat.this.sprites.images[13], 0, 0, Graphics.TOP | Graphics.LEFT);
            if(MetalCombat.this.cursorWrapped) {
               this.drawItemPanel(g, 107, true, MetalCombat.this.category);
               MetalCombat.this.cursorWrapped = false;
            } else if(MetalCombat.this.menuIndex <= 7) {
               this.drawItemPanel(g, MetalCombat.this.menuIndex + 100, true, MetalCombat.this.category);
            } else {
               this.drawItemPanel(g, MetalCombat.this.menuIndex - 1 + 100, true, MetalCombat.this.category);
            }
         }

         MetalCombat.this.needsRedraw = false;
      }

      /**
       * Game loop: request a repaint, wait for it, update the battle only while it runs (state 4),
       * then sleep 80 ms in battle or 30 ms elsewhere. An exception leaves the inner loop and the
       * outer loop starts it again.
       */
      public void run() {
         while(true) {
            try {
               while(true) {
                  this.repaint();
                  this.serviceRepaints();
                  if(MetalCombat.this.screenId == 25 && MetalCombat.this.subState == 4) {
                     MetalCombat.this.battle.updatePlayer();
                     MetalCombat.this.battle.updateAndSpawn();
                  }

                  if(MetalCombat.this.screenId == 25) {
                     Thread.sleep(80L);
                  } else {
                     Thread.sleep(30L);
                  }
               }
            } catch (Exception e) {
               ;
            }
         }
      }

      /**
       * Loads "seq" + seqId and rewinds the slideshow to page 0, with frameTimer at -1 so the next
       * drawSlideshow call runs page setup.
       */
      public void startSequence(int seqId) {
         MetalCombat.this.scripts.loadText("seq" + seqId);
         this.pageIndex = 0;
         this.frameTimer = -1;
      }

      public void drawLackOfMoney(Graphics g, int itemCost) {
         MetalCombat.this.sprites.drawStripes(g, 9, 30, 111, 60, 7733, 0);
         g.setColor(430330);
         g.drawRect(9, 30, 111, 60);
         g.drawRect(11, 32, 107, 56);
         // Shows the shortfall against buying power: price 800 with money 650 shows "LACK OF 150".
         MetalCombat.this.sprites.drawNumbers(g, 15, 40, "LACK OF " + (itemCost - this.money));
         MetalCombat.this.sprites.drawText(g, 15, 80, "1=OK");
      }

      /**
       * Clears the caches so the next drawStatusBar redraws the countdown, arrow and bars. The -1
       * kill caches make the kill box draw even when both counts are 0.
       */
      public void initStatusBar(Graphics g) {
         this.panelDrawn = false;
         this.lastCountdown = 0;
         this.lastSteer = 0;
         this.lastHull = 0;
         this.lastAmmo = 0;
         this.lastMissile = 0;
         this.lastBomberKills = -1;
         this.lastTurretKills = -1;
         g.setColor(2124031);
         g.fillRect(0, 0, 128, 30);
         MetalCombat.this.sprites.drawFrameAt(10, g, 0, 0);
      }

      /**
       * Logo screen. Frame 0 loads the logo chunks and the font image into slot 44 and draws the
       * logo. Frames 0..6 then copy pieces of "main_0" into slots a few per frame, and frame 7
       * frees the logo slots and opens the start menu.
       */
      public void drawLogo(Graphics g) {
         switch(MetalCombat.this.subState) {
            case 0:
               int i;
               if(MetalCombat.this.frameCounter == 0) {
                  this.titleX = -35;
                  this.titleY = 105;
                  MetalCombat.this.sprites.loadChunks("logo");
                  MetalCombat.this.sprites.setImage(0, 43);

                  try {
                     MetalCombat.this.sprites.images[44] = Image.createImage("/images/font.png");
                  } catch (Exception e) {
                     ;
                  }

                  for(i = 0; i < 2; ++i) {
                     MetalCombat.this.sprites.setImage(i + 1, 13 + i);
                  }

                  MetalCombat.this.sprites.release();
                  MetalCombat.this.sprites.loadChunks("main_0");
                  g.setColor(16777215);
                  g.fillRect(0, 0, 128, 127);
                  MetalCombat.this.sprites.drawFrameBaseline(13, g, 64, 34);
                  MetalCombat.this.sprites.drawFrameBaseline(14, g, 64, 78);
               }

               // Spreading the copies over frames 0..6 keeps each paint short: slots 10..11 on
               // frames 0..1, 0..3 on frames 0..3, and 36..42 over all seven.
               if(MetalCombat.this.frameCounter < 6) {
                  if(MetalCombat.this.frameCounter <= 1) {
                     MetalCombat.this.sprites.setImage(MetalCombat.this.frameCounter, 10 + MetalCombat.this.frameCounter);
                  }

                  if(MetalCombat.this.frameCounter <= 3) {
                     MetalCombat.this.sprites.setImage(2 + MetalCombat.this.frameCounter, MetalCombat.this.frameCounter);
                  }

                  MetalCombat.this.sprites.setImage(6 + MetalCombat.this.frameCounter, 36 + MetalCombat.this.frameCounter);
               } else if(MetalCombat.this.frameCounter == 6) {
                  MetalCombat.this.sprites.setImage(6 + MetalCombat.this.frameCounter, 36 + MetalCombat.this.frameCounter);
                  MetalCombat.this.sprites.release();
               }

               if(MetalCombat.this.frameCounter == 7) {
                  for(i = 13; i < 15; ++i) {
                     MetalCombat.this.sprites.images[i] = null;
                  }

                  MetalCombat.this.screenId = 3;
               }
         }

      }

      /**
       * End screen. State 0 clears the area and starts sequence 7, state 1 plays it until it ends,
       * and state 2 shows THE END with looping music and unlocks input.
       */
      public void drawEndScreen(Graphics g) {
         switch(MetalCombat.this.subState) {
            case 0:
               if(MetalCombat.this.frameCounter == 0) {
                  g.setColor(0);
                  g.fillRect(0, 0, 128, 120);
                  ++MetalCombat.this.subState;
                  this.startSequence(7);
               }
               break;
            case 1:
               if(!this.drawSlideshow(g)) {
                  ++MetalCombat.this.subState;
               }
               break;
            case 2:
               if(MetalCombat.this.frameCounter == 0) {
                  MetalCombat.this.playMusic("m_end", -1);
                  g.setColor(0);
                  g.fillRect(0, 0, 128, this.getHeight());
                  g.setColor(16777215);
                  g.drawString("THE END", 64, 40, Graphics.TOP | Graphics.HCENTER);
                  MetalCombat.this.removeSoftKeys(g);
                  MetalCombat.this.addSoftKey(g, "OPTIONS", true);
                  MetalCombat.this.addSoftKey(g, "", false);
                  MetalCombat.this.inputLocked = false;
               }
               break;
         }

      }
   }
}
