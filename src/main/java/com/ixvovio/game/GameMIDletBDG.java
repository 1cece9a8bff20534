/*
 * Drives the whole MIDlet. It reads the packed resource bytes on start and builds the one game
 * canvas. Every command press then goes through commandAction, which picks a target screen ID and
 * passes it to setScreen. setScreen turns that ID into a list or text dialog drawn on the shared
 * canvas, or into live play, and attaches the matching commands with this object as listener. A
 * small byte stack, inputHistory with historyPos, carries cursor rows between screens:
 * commandAction pushes bytes and setScreen pops the top one as the row to highlight. Engine,
 * player and script objects are created when play starts and dropped together by releaseGame,
 * while loadImage and readChunk pull images and palettes out of the resource bytes by table
 * offsets.
 */
package com.ixvovio.game;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ByteArrayReader;
import unnamed.Dungeon;
import unnamed.GameData;
import unnamed.GameEngine;
import unnamed.GameScreen;
import unnamed.MapView;
import unnamed.RecordStoreUtil;
import unnamed.ScriptRunner;
import unnamed.SoundPlayer;

/** The application class for Baldur's Gate MIDlet. */
public final class GameMIDletBDG extends MIDlet implements CommandListener {
  
  /* ----------------------------------------------------- */
  /*     STATIC CONSTANTS                                  */
  /* ----------------------------------------------------- */
  
  /** "Initializing..." screen. */
  private static final int SCREEN_INIT               = 0;
  /** Generic text message screen. */
  private static final int SCREEN_MESSAGE            = 1;
  /** Quit confirmation list. */
  private static final int SCREEN_QUIT               = 2;
  /** Main menu. */
  private static final int SCREEN_MAIN_MENU          = 3;
  /** About text. */
  private static final int SCREEN_ABOUT              = 7;
  /** Help menu. */
  private static final int SCREEN_HELP               = 8;
  /** Help pages. */
  private static final int SCREEN_HELP_PAGE_1        = 9;
  /**
   * The four help page IDs must stay consecutive, because setScreen finds a page's text by
   * subtracting the first page ID from the screen ID.
   */
  private static final int SCREEN_HELP_PAGE_2        = 10;
  private static final int SCREEN_HELP_PAGE_3        = 11;
  private static final int SCREEN_HELP_PAGE_4        = 12;
  /** Warning shown before a new game overwrites the saved one. */
  private static final int SCREEN_NEW_GAME_WARNING   = 19;
  /** Class selection. */
  private static final int SCREEN_CLASS_SELECT       = 22;
  /** Controls overview. */
  private static final int SCREEN_CONTROLS           = 24;
  /** Continues a saved game; switches to the game screen. */
  private static final int SCREEN_LOAD_GAME          = 25;
  /** Main gameplay view. */
  private static final int SCREEN_GAME               = 26;
  /** In-game menu. */
  private static final int SCREEN_GAME_MENU          = 27;
  /** Game over screen. */
  public static final int SCREEN_GAME_OVER           = 28;
  /** Error message screen. */
  public static final int SCREEN_ERROR               = 32;
  /** Message screen that only allows quitting. */
  private static final int SCREEN_EXIT_MESSAGE       = 33;
  /** Interrupt message screen. */
  private static final int SCREEN_INTERRUPT          = 34;
  /** Inventory tab. */
  public static final int SCREEN_INVENTORY           = 35;
  /** Character tab. */
  private static final int SCREEN_CHARACTER          = 36;
  /** Shop: buy items. */
  public static final int SCREEN_BUY                 = 37;
  /** Shop: sell items. */
  private static final int SCREEN_SELL               = 38;
  /** Result message of a trade. */
  private static final int SCREEN_TRADE_RESULT       = 39;
  /** Spells and feats tab. */
  private static final int SCREEN_SPELLS             = 40;
  /** Found items list. */
  public static final int SCREEN_FOUND_ITEMS         = 43;
  /** Leave chapter confirmation. */
  public static final int SCREEN_LEAVE_CHAPTER       = 44;
  /** Use item confirmation. */
  private static final int SCREEN_USE_CONFIRM        = 45;
  
  /** Chunk types. */
  private static final int CHUNK_MAIN                = 0;
  /**
   * Image chunks are found by chunkIndex only for indices 2 through 11 and a fixed set of larger
   * indices; any other index maps to -1, so readChunk returns null for it.
   */
  private static final int CHUNK_IMAGE               = 1;
  /**
   * Palette chunks sit after the type-5 chunks in the offset table; palette index n maps to table
   * slot n + 46.
   */
  private static final int CHUNK_PALETTE             = 6;
  
  /**
   * Null until the first startApp; startApp uses that null to tell a first launch from a resume.
   */
  public Display display;
  /** When disabled, the main menu does not offer to continue a saved game. */
  /* By default, it is enabled. */
  public boolean continueEnabled = true;
  
  /** A StringBuffer utility instance. */
  private static final StringBuffer textBuffer = new StringBuffer(256);
  
  /** The main canvas that displays a generic menu/message based screen. */
  private GameScreen mainCanvas;
  
  /* ----------------------------------------------------- */
  /*     COMMANDS                                          */
  /* ----------------------------------------------------- */
  
  public  Font    defaultFont;
  
  /** Quit command. */
  public final Command quitCommand  = new Command("Quit", Command.CANCEL, 1000);
  /** Menu command. */
  public final Command menuCommand  = new Command("Menu", Command.SCREEN, 1000);
  /** Ok command. */
  public final Command okCommand    = new Command("Ok", Command.OK, 1000);
  /** Back command. */
  public final Command backCommand  = new Command("Back", Command.BACK, 1000);
  /** Yes command. */
  public final Command yesCommand   = new Command("Yes", Command.OK, 1000);
  /** No command. */
  public final Command noCommand    = new Command("No", Command.CANCEL, 1000);
  /** Use item command. */
  public final Command useCommand   = new Command("Use", Command.SCREEN, 1000);
  /** Sell item command. */
  public final Command sellCommand  = new Command("Sell", Command.SCREEN, 1000);
  /** Buy item command. */
  public final Command buyCommand   = new Command("Buy", Command.SCREEN, 1000);
  /** Unlabelled command that switches to the next tab. */
  public final Command nextCommand  = new Command("", Command.SCREEN, 2000);
  /** Unlabelled command that switches to the previous tab. */
  public final Command prevCommand  = new Command("", Command.SCREEN, 2000);
  /** A pseudo (empty) command. */
  public final Command emptyCommand = null;
  /** Take item command. */
  public final Command takeCommand  = new Command("Take", Command.SCREEN, 1000);
  /** View details command. */
  public final Command viewCommand  = new Command("View", Command.SCREEN, 1000);
  
  /* ----------------------------------------------------- */
  /*     ENGINE MEMBERS                                    */
  /* ----------------------------------------------------- */
  
  /** The game canvas. */
  public GameScreen             gameCanvas;
  /** The game engine. */
  public GameEngine             gameState;
  /** The player and world data. */
  public Dungeon            playerData;
  /** The game world (script) engine. */
  public ScriptRunner           scriptRunner;
  
  /** The tile map of the current section, cleared when a game is released. */
  public MapView mapView = new MapView();
  /** Plays and stops the script-driven music tracks. */
  public SoundPlayer sound = new SoundPlayer();
  
  /** Set while game data is loading. */
  private volatile boolean      loading         = true;
  private boolean               running         = true;
  /** Text input field. */
  private TextField             inputField      = null;
  /** The message triggered by interrupt. */
  private String                pendingMessage;
  
  /** The main menu target screen IDs. */
  private static final int[] menuTargets = {
    SCREEN_HELP,
    SCREEN_ABOUT
  };
  
  /** The help submenu target screen IDs. */
  private static final int[] subMenuTargets = {
    SCREEN_HELP_PAGE_1,
    SCREEN_HELP_PAGE_2,
    SCREEN_HELP_PAGE_3,
    SCREEN_HELP_PAGE_4
  };
  
  /** The current screen. */
  public int                    screenId     = -1;
  /** The previous screen. */
  private int                     previousScreen;
  /** History of input selection. */
  private byte[]         inputHistory    = new byte[16];
  /** History buffer offset. */
  private byte                    historyPos      = 0;
  /** The resource data file contents. */
  public byte[]                resourceData       = null;
  /** A temporary message buffer. */
  public String                   message;
  
  /** Chunk data cache. */
  private byte[][]      chunkCache;
  /** The hashtable storing image components. */
  public Hashtable            imageCache      = new Hashtable(13);
  
  public int[] chunkIndexPairs = {
    0,0, 0,1, 0,2, 0,3, 0,4, 0,5, 0,6, 0,7, 0,8, 0,9, 0,10, 0,11, 0,12,
    0,13, 0,14, 0,15, 0,16, 0,17, 0,18, 0,19, 0,20
  };
  
  
  /* ----------------------------------------------------- */
  /*     F: Constructor                                    */
  /* ----------------------------------------------------- */
  
  /** Creates a new instance of the MIDlet. */
  public GameMIDletBDG() {
    // Taken in the constructor, so it is already set whichever path startApp takes.
    defaultFont = Font.getDefaultFont();
  }


  
  /* ----------------------------------------------------- */
  /*     F: Application                                    */
  /* ----------------------------------------------------- */
  
  /** Starts the MIDlet. */
  public void startApp() throws MIDletStateChangeException {
    // Load the resource data file
    resourceData     = RecordStoreUtil.readResource(getClass(), "/r.dat");
    
    // Hands the resource bytes to ByteArrayReader's static state; openResource later moves the
    // static position inside this array, so this must come before any loadImage or readChunk call.
    // It runs on every startApp, resumes included.
    ByteArrayReader.setData(resourceData);
    try {
      // A null display marks the first start; on later calls only a suspended game is resumed.
      if(display == null) {
        // Initialize the game
        display       = Display.getDisplay(this);
        // Show a feedback screen while the game is starting.
        Form loadingScreen = new Form(null);
        loadingScreen.append("Initializing...");
        
        // A plain Form is shown first so the user has feedback while the canvas and the start-up
        // images are built.
        display.setCurrent(loadingScreen);
        // Create the game nodes
        gameCanvas    = new GameScreen(this);
        // mainCanvas and gameCanvas are one object: menus, dialogs and play all draw on it, which
        // is why setScreen compares the target with mainCanvas to decide how commands are
        // attached.
        mainCanvas  = gameCanvas;
        
        // With no cache array, readChunk reads every chunk from the resource bytes and
        // invalidateChunk only touches imageCache.
        chunkCache      = null;
        // Clearing loading here lets the wait loop in finishLoading fall straight through.
        loading         = false;
        // Image chunks 2 and 3 with palette 0 serve the start-up screens; finishLoading later
        // drops both from the canvas and from the image cache.
        gameCanvas.backgroundImage = loadImage(2, 0);
        gameCanvas.overlayImage    = loadImage(3, 0);
        // Switch to the first menu canvas
        gameCanvas.showScreen(-1, 3000);
      }
      else // Resume to a suspended task
        if(gameCanvas != null &&
        display.getCurrent() == gameCanvas &&
        screenId == SCREEN_GAME && gameState != null)
        gameState.resume();
    } catch(Exception ex) {
    }
  }
  
  /** Pauses the MIDlet. */
  public void pauseApp() {
    // Only a running game is suspended; menus need no pausing.
    if(gameState != null) {
		gameState.suspend();
	}
    // Gives other threads a turn before control returns to the platform.
    Thread.yield();
  }
  
  /** Destroys the MIDlet. */
  public void destroyApp(boolean unconditional) {
    // Only signals destruction and saves nothing here; commandAction calls this directly on the
    // quit paths.
    notifyDestroyed();
  }
  
  /** Handles a command action. */
  public void commandAction(Command command, Displayable screen) {
    // Commands are ignored until the first real screen is shown, since screenId stays -1 until a
    // setScreen call finishes.
    if(screenId == SCREEN_INIT || screenId == -1) return;
    
    try {
      // True once the OK/select branch has run; the scroll-command test at the end only marks the
      // event handled when this is false.
      boolean confirmed = false;
      // Set when no screen change should follow
      boolean handled = false;
      // Starts as the current screen, so any branch that sets nothing redisplays the same screen.
      int nextScreen = screenId;
      
      // Get the current selection
      int selected = screen instanceof List ? ((List)screen).getSelectedIndex() :
                    screen instanceof GameScreen ? ((GameScreen)screen).getCursor() : -1;
      
      // View acts exactly like selecting a list row, so it is turned into List.SELECT_COMMAND
      // before the branching.
      if(command == viewCommand)
        command    = List.SELECT_COMMAND;
      
      // Outside OK/select only tab cycling is done here; every other command reaches the chain
      // after this block with nextScreen unchanged.
      if(command != okCommand && command != List.SELECT_COMMAND) {
        // Next cycles Inventory, Character, Spells and back to Inventory, while Buy and Sell swap;
        // on any other screen handled is set and nothing changes.
        if(command == nextCommand) {
          switch(screenId) {
          case SCREEN_INVENTORY:  nextScreen = SCREEN_CHARACTER; break;
          case SCREEN_CHARACTER:  nextScreen = SCREEN_SPELLS; break;
          case SCREEN_BUY:        nextScreen = SCREEN_SELL; break;
          case SCREEN_SELL:       nextScreen = SCREEN_BUY; break;
          case SCREEN_SPELLS:     nextScreen = SCREEN_INVENTORY; break;
          default:            
            handled = true;
            break;
          }
            
          // Pushes one byte that the next setScreen pops as the row to highlight; a changed tab
          // gets 0, so its list opens on the first row.
          if(!handled) {
            if(nextScreen != screenId)
              inputHistory[historyPos++]     = (byte)0;
            else inputHistory[historyPos++]     = (byte)selected;
          }
        } else if(command == prevCommand) {
          // Previous runs the same cycle the other way round; Buy and Sell still just swap.
          switch(screenId) {
          case SCREEN_INVENTORY:  nextScreen = SCREEN_SPELLS; break;
          case SCREEN_CHARACTER:  nextScreen = SCREEN_INVENTORY; break;
          case SCREEN_BUY:        nextScreen = SCREEN_SELL; break;
          case SCREEN_SELL:       nextScreen = SCREEN_BUY; break;
          case SCREEN_SPELLS:     nextScreen = SCREEN_CHARACTER; break;
          default:            
            handled = true;
            break;
          }
            
          if(!handled) {
            if(nextScreen != screenId)
              inputHistory[historyPos++]     = (byte)0;
            else inputHistory[historyPos++]     = (byte)selected;
          }
        }
      } else {
        
        // If we are in the main menu, do nothing.
        if(command == List.SELECT_COMMAND && screenId == SCREEN_MAIN_MENU)
          return;
        
        // Marks that this press came from OK or a list select.
        confirmed    = true;
        
        switch(screenId) {
          
          // Quit row 0 is treated as going back: command becomes backCommand, which returns to
          // previousScreen below. Any other row ends the MIDlet.
          case SCREEN_QUIT:
            if(selected == 0) {
              command = backCommand;
              break;
            }
            destroyApp(true);
            handled = true;
            break;
            
          case SCREEN_MAIN_MENU:
          {
            // optionOffset counts the entries before the fixed options: 1 for the lone new-game
            // entry, 2 when a saved record exists and continueEnabled allows the continue entry.
            int optionOffset  = 1;
            // A size above 1 for record 1 of store "bg" is taken as a saved game; setScreen
            // applies the same test when choosing the longer menu, so rows here line up with the
            // list shown.
            if(RecordStoreUtil.getRecordSize("bg", 1) > 1 && continueEnabled)
              optionOffset = 2;
            
            // Worked rows: with offset 2, row 0 gives -2 (continue), row 1 gives -1 (new game),
            // row 2 gives menuTargets[0] (help) and row 3 gives menuTargets[1] (about). With
            // offset 1, row 0 is new game and rows 1 and 2 map to help and about.
            if(selected - optionOffset < -1) { // Continue the saved game
              nextScreen  = SCREEN_LOAD_GAME;
              break;
            }
            if(selected - optionOffset < 0) { // Start a new game
              // The Dungeon is made before class selection so that screen can store the chosen
              // class in it.
              playerData  = new Dungeon(this);
              // Turns the continue entry back on for the next visit to the main menu.
              continueEnabled  = true;
              // Offset 2 means a save exists, so the overwrite warning comes first; otherwise
              // class selection follows at once.
              nextScreen        = (optionOffset == 1) ?
                  SCREEN_CLASS_SELECT : SCREEN_NEW_GAME_WARNING;
              break;
            }
            // Selected one of the other main menu options
            nextScreen   = menuTargets[selected - optionOffset];
            break;
          }
          
          case SCREEN_HELP:
            // Help rows map one to one onto the four page IDs in subMenuTargets.
            nextScreen        = subMenuTargets[selected];
            break;
          
          // OK on a help page acts like Back, which returns to SCREEN_HELP because setScreen sets
          // that as previousScreen for every page.
          case SCREEN_HELP_PAGE_1:
          case SCREEN_HELP_PAGE_2:
          case SCREEN_HELP_PAGE_3:
          case SCREEN_HELP_PAGE_4:
            command  = backCommand; // Send backCommand to go back in history
            break;
            
          case SCREEN_NEW_GAME_WARNING:
            nextScreen = SCREEN_CLASS_SELECT;
            break;
            
          case SCREEN_CLASS_SELECT:
            // The list row is stored directly as the class index; Dungeon.spellOffsets and the
            // GameData spell tables are later indexed by it, so the class list order must match
            // those tables.
            playerData.classType = selected; // store class
            playerData.resetStats(); // reset stats
            // The same starting value is set for every class, after the stats reset.
            playerData.spellSlots = 10;
            nextScreen = SCREEN_CONTROLS;
            break;
          
          // Both the controls page and an interrupt message lead into play on OK.
          case SCREEN_CONTROLS:
          case SCREEN_INTERRUPT:
            nextScreen = SCREEN_GAME;
            break;

          case SCREEN_GAME:
            // In engine stage 6, OK advances the engine with setNextState(4) and swaps the Ok key
            // back to Menu; in other stages OK does nothing here. handled keeps the game screen
            // from being rebuilt.
            if(gameState.phase == 6) {
              gameState.setNextState(4);
              gameCanvas.removeCommand(okCommand);
              gameCanvas.addCommand(menuCommand);
            }
            handled    = true;
            break;
            
          case SCREEN_GAME_MENU:
            // Game menu rows: 0 resumes, 2 opens inventory, 3 character, 4 spells; row 1 and any
            // row not listed release the game and go to the main menu.
            if(selected == 0) nextScreen = SCREEN_GAME;
            else if(selected == 2) nextScreen = SCREEN_INVENTORY;
            else if(selected == 4) nextScreen = SCREEN_SPELLS;
            else if(selected == 3) nextScreen = SCREEN_CHARACTER;
            else {
              nextScreen = SCREEN_MAIN_MENU;
              // releaseGame clears the engine, player and script objects and the image cache
              // before the menu is drawn.
              releaseGame();
            }
            break;
            
          case SCREEN_GAME_OVER:
            nextScreen  = SCREEN_MAIN_MENU;
            break;
            
          // The row is mapped through menuIds to an item ID; the two flags select the plain, buy
          // or sell form of the detail text.
          case SCREEN_INVENTORY:
            message       = playerData.describeItemDetails(
                                gameState.menuIds[selected], false, false);
            nextScreen    = SCREEN_MESSAGE;
            break;
          case SCREEN_BUY:
            message       = playerData.describeItemDetails(
                                gameState.menuIds[selected], true, false);
            nextScreen    = SCREEN_MESSAGE;
            break;
          case SCREEN_SELL:
            message       = playerData.describeItemDetails(
                                gameState.menuIds[selected], false, true);
            nextScreen    = SCREEN_MESSAGE;
            break;
            
          // Goes back to the shop tab the trade came from; the history check below skips this
          // screen, so only a pop happens.
          case SCREEN_TRADE_RESULT:
            nextScreen = previousScreen;
            break;
            
          // Builds spell detail text: spellIndex shifts the row by the class's start in
          // spellData, where column 1 drives the Duration line and column 0 the Cost line.
          case SCREEN_SPELLS:
          {
            // Get the spell index for the selected item
            int spellIndex = Dungeon.spellOffsets[playerData.classType] + selected;
            // Empties the shared buffer before reuse, since it still holds text from the last
            // builder.
            clearTextBuffer();
            
            // Append the spell & feat name
            textBuffer.append(GameData.spellNames[playerData.classType][selected])
              .append('\n');

            // Prepare the duration
            int cooldown = Dungeon.spellData[spellIndex][1];
            // Duration rules: a positive value prints in seconds (20 gives "Duration: 20 sec"), a
            // negative one prints the per-level text, and 0 leaves the choice to the cost check
            // below.
            if(cooldown != 0) 
              textBuffer.append("Duration: ");
            if(cooldown > 0)
              textBuffer.append(cooldown).append(" sec");
            else if(cooldown < 0)
              textBuffer.append("30 sec per level");
            if(cooldown != 0) textBuffer.append('\n');
      
            // Append the cost details
            int energyCost = Dungeon.spellData[spellIndex][0];
            // With a cost but no table duration, entry 6 shows 30 seconds and any other entry one
            // attack; with neither cost nor duration the entry shows as always active.
            if(energyCost != 0) {
              if(cooldown == 0) { // Duration has not been processed
                textBuffer.append("Duration: ");
                if(spellIndex == 6) textBuffer.append(30).append(" sec");
                else textBuffer.append("1 Attack");
                textBuffer.append('\n');
              }
              textBuffer.append("Cost: ").append(energyCost)
                        .append(" MP\n");
            } else if(cooldown == 0) textBuffer.append("Duration: ")
                                  .append("Always").append('\n');
              
            // Append the spell description
            textBuffer.append(GameData.spellDescriptions[playerData.classType][selected]);
            // The text travels through message, which setScreen reads for SCREEN_MESSAGE.
            message      = textBuffer.toString();
            nextScreen   = SCREEN_MESSAGE;
            break;
          }
              
          // Confirming on the found list counts as Take; the take branch below does the work.
          case SCREEN_FOUND_ITEMS:
            command       = takeCommand;
            break;
            
          // OK on the leave prompt is treated as Yes.
          case SCREEN_LEAVE_CHAPTER:
            command       = yesCommand;
            break;
            
          // Screens with no OK action land here; handled leaves the current screen as it is.
          default:
            handled    = true;
            break;
        }
      
        // Save the input.
        if(!handled && command != backCommand && screenId != SCREEN_TRADE_RESULT) {
          // Main menu and play start with an empty history. Other targets get two bytes: the
          // chosen row, which the return trip pops, and a 0 on top, which the new screen pops so
          // its list opens on row 0. Back and the trade result skip this step and only pop.
          switch(nextScreen) {
            case SCREEN_MAIN_MENU:
            case SCREEN_GAME:
              // Reset the history for these screens.
              historyPos = 0;
              break;
            default:
              // Store the selection index.
              inputHistory[historyPos++]     = (byte)selected;
              inputHistory[historyPos++]     = (byte)0;
              break;
          }
        }
      }
      
      // Back, including Backs produced by the remapping above, is resolved here: the tab and shop
      // screens return to play, the rest to previousScreen.
      if(command == backCommand) {
        switch(screenId) {
          case SCREEN_NEW_GAME_WARNING:
            nextScreen  = SCREEN_MAIN_MENU;
            break;
          case SCREEN_CLASS_SELECT:
            nextScreen  = SCREEN_MAIN_MENU;
            // When a save exists, the warning screen was passed through and left its row byte on
            // the stack; dropping it lets the main menu pop its own row. Trace: menu pushes row,0;
            // warning pops 0 and pushes row,0; class select pops 0; this drop leaves the menu row
            // on top.
            if(RecordStoreUtil.getRecordSize("bg", 1) > 1) historyPos--;
            break;
          case SCREEN_INVENTORY:
          case SCREEN_CHARACTER:
          case SCREEN_BUY:
          case SCREEN_SELL:
          case SCREEN_SPELLS:
          case 42:
          case SCREEN_FOUND_ITEMS:
            nextScreen  = SCREEN_GAME;
            break;
          // Leaving screen 41 also clears the hero's walk target before play resumes.
          case 41:
            nextScreen  = SCREEN_GAME;
            gameState.hero.target  = null;
            break;
          default:
            nextScreen  = previousScreen;
            break;
        }
      }
      else if(command == menuCommand) {
        // Menu suspends the engine before the game menu is built, so play stops while the list is
        // shown.
        nextScreen  = SCREEN_GAME_MENU;
        if(gameState != null) gameState.suspend();
      }
      else if(command == quitCommand) {
        // On the exit-only message screen Quit ends the MIDlet at once; elsewhere it opens the
        // quit confirmation.
        if(screenId == SCREEN_EXIT_MESSAGE) {
          handled = true;
          destroyApp(true);
        }
        else nextScreen  = SCREEN_QUIT;
      }
      else if(command == yesCommand) {
        // Yes starts the next level only from the leave prompt; from any other screen it just
        // resumes play.
        if(screenId == SCREEN_LEAVE_CHAPTER)
          gameState.startNextLevel();
        nextScreen = SCREEN_GAME;
      }
      else if(command == noCommand) {
        // Declining keeps the chapter and steps the engine with setNextState(4); No on any other
        // screen goes to the main menu.
        if(screenId == SCREEN_LEAVE_CHAPTER) { // stay in the chapter
          gameState.setNextState(4);
          nextScreen  = SCREEN_GAME;
        }
        else nextScreen = SCREEN_MAIN_MENU;
      }
      else {
        // These flags hold back history pushes until after the command is handled, so the bytes
        // land above the reset done for SCREEN_GAME.
        boolean showResult    = false;
        boolean addSelection  = false;
        boolean addValue      = false;
        
        if(command == useCommand) {
          // A negative selection (no cursor) falls back to row 0. The high 16 bits of an item ID
          // index itemDefs, and a value of 4 in column 1 requires confirmation before use.
          int itemId    = gameState.menuIds[(selected<0)?0:selected];
          boolean needsConfirm = false;
          if(screenId != SCREEN_USE_CONFIRM) { // Selected an item
            if(playerData.itemDefs[itemId >> 16][1] == 4) {
              // Show the use confirm screen
              nextScreen  = SCREEN_USE_CONFIRM;
              // Pushes the row and then a 0: the confirm screen reads the row two below the top
              // before popping the 0, and a second Use reads it one below the top.
              addValue    = true;
              addSelection = true;
              needsConfirm = true;
            }
          }
          else {
            // Obtain selected item id (in the inventory)
            itemId      = gameState.menuIds[inputHistory[historyPos-1]];
          }
          // When useItem succeeds, play resumes. A failure from the list pushes the row so the
          // list redraws on the same cursor; a failure on the confirm screen runs a nested Back,
          // and handled stops a second screen change.
          if(!needsConfirm) {
            // Try to use the item
            if(gameState.useItem(itemId))
              nextScreen  = SCREEN_GAME;
            else if(screenId != SCREEN_USE_CONFIRM) {
              addSelection  = true; // mark selection
            }
            else {
              // Return to the previous screen
              commandAction(backCommand, screen);
              handled = true;
            }
          }
        }
        else if(command == takeCommand) {
          // The low 16 bits give the item index and the high bits the category. Categories above
          // 14 move foundGold into gold, which the shop and inventory screens show; others move
          // foundItems into inventory. Either way the found amount is zeroed.
          int itemId = gameState.menuIds[selected] & 0xFFFF;
          int cat = gameState.menuIds[selected] >> 16;
          if(cat > 14) {
            playerData.gold += playerData.foundGold;
            playerData.foundGold = 0;
          } else { // any other category
            playerData.inventory[cat][itemId] += playerData.foundItems[cat][itemId];
            playerData.foundItems[cat][itemId]     = 0;
          }
          // With fewer than two rows, the last take closes the list; otherwise nextScreen is still
          // this screen, so the found list is rebuilt.
          if(gameState.menuIds.length < 2)
            nextScreen = SCREEN_GAME;
        }
        else
        if(command == buyCommand) {
          // Buy on the sell tab only switches tabs; on the buy tab it trades the chosen item and
          // pushes the row and a 0, so the result screen pops the 0 and the return to the shop
          // restores the row.
          if(screenId == SCREEN_SELL) nextScreen = SCREEN_BUY;
          else {
            gameState.tradeItem(gameState.menuIds[selected], true);
            addValue        = true;
            addSelection    = true;
            showResult      = true;
          }
        }
        else
        if(command == sellCommand) {
          // Mirror of the Buy case: Sell on the buy tab switches tabs, and on the sell tab it
          // trades and pushes the same two bytes.
          if(screenId == SCREEN_BUY) nextScreen = SCREEN_SELL;
          else {
            gameState.tradeItem(gameState.menuIds[selected], false);
            addValue        = true;
            addSelection    = true;
            showResult      = true;
          } 
        }
        else if(command == GameScreen.scrollCommand && !confirmed)
          handled  = true;
        
        // Entering play empties the history; this comes before the pushes below.
        if(nextScreen == SCREEN_GAME) // Game screen, reset input history.
          historyPos  = 0;
    
        // Save the selection index.
        if(addSelection) inputHistory[historyPos++]     = (byte)selected;
        if(addValue) inputHistory[historyPos++]     = (byte)0;
          
        // handled stops the final setScreen from drawing the shop again over the result message.
        if(showResult) { // Show the trade result message
          showScreenWithText(SCREEN_TRADE_RESULT, gameState.message);
          handled = true;
        }
      }
    
      // Every path that did not already change the display ends here; an exception anywhere in the
      // handler is caught and ignored, leaving the current screen up.
      if(!handled) setScreen(nextScreen);
    } catch(Exception ex) {
    }
  }
  
  /** Displays the given screen with the text, which it keeps in message. */
  public void showScreenWithText(int screen, String text) {  
    // setScreen takes the shown text from message or gameState.message, depending on the screen.
    message = text;
    setScreen(screen);
  }
  
  /** Utility method for setting the current screen. */
  public void setScreen(int screen) {
    
    try {

      Displayable next    = null;
      String[] listTexts  = null;
      String[] listValues = null;
      String text         = null;
      String title        = null;
      String subtitle     = null;
      
      // Only a real change of screen forces a prompt redraw; the exit message sets it regardless.
      boolean drawScreen = screenId != screen;
      // Back is the default cancel key; screens override it, and emptyCommand, being null, leaves
      // no cancel key.
      Command cancelCommand     = backCommand;
      Command primaryCommand    = null;
      Command secondaryCommand  = null;
      Command tertiaryCommand   = null;
      
      boolean centerTitle        = false;  
      boolean forceBigMenu       = false;
      boolean skipSetScreen      = false;
      
      // previousScreen is the target for Back; some screens overwrite it below with a fixed
      // parent.
      if(screen != screenId) // Save the current screen if different
        previousScreen    = screenId;
      
      switch(screen) {
        case SCREEN_INIT:  // Initializing
          text  = "Initializing...";
          break;
        
        case SCREEN_MESSAGE:  // Generic text
          text  = message;
          break;

        case SCREEN_QUIT:  // Exit confirm
          listTexts     = GameData.exitMenuItems;
          primaryCommand= okCommand;
          break;
        
        case SCREEN_MAIN_MENU:  // Starting a new game/continue
          // The menu length uses the same saved-record test as commandAction, so the row offsets
          // there match this list.
          gameCanvas.setState(0);
          if(!continueEnabled)
            listTexts   = GameData.newGameMenuItems;
          else
            listTexts   = RecordStoreUtil.getRecordSize("bg", 1) > 1 ?
                GameData.mainMenuItems : GameData.newGameMenuItems;
          
          mainCanvas.loadPrompt(2);
                    
          // Reset the player data
          playerData    = null;
          
          primaryCommand= okCommand;
          cancelCommand = quitCommand;
          break;
        case SCREEN_ABOUT:  // About details
          text          = "Baldur's Gate v.1.0\nFor customer support go to www.lumenfield.example from your PC browser.\n\n" +
                          "Terms of use: By accessing Lumenfield's services, you accept and agree to " +
                          "the terms of service and agree to be bound by them. For complete information on legal " +
                          "notices and terms of service, go to www.lumenfield.example from your PC browser. \n\n" +
                          "Baldur's Gate(TM) (C) 2004 Atari Interactive, Inc. Forgotten Realms, Dungeons & Dragons, " +
                          "D&D, and their logos are trademarks of Wizards of the Coast, Inc, " +
                          "a subsidiary of Hasbro, Inc. Background technology (C) 2004 Lumenfield. All rights reserved." +
                          "\n\nDevice ID: 68\n20041104-1830";
          break;
        case SCREEN_HELP:  // Help entries
          listTexts     = GameData.helpTabs;
          // Help always goes back to the main menu and each page back to help, whatever screen
          // came before.
          previousScreen= SCREEN_MAIN_MENU;
          primaryCommand= okCommand;
          break;
        case SCREEN_HELP_PAGE_1:
        case SCREEN_HELP_PAGE_2:
        case SCREEN_HELP_PAGE_3:
        case SCREEN_HELP_PAGE_4:
          // Page text is found by offset from the first page ID; page 3 (ID 11) reads
          // helpTexts[2].
          text          = GameData.helpTexts[screen-subMenuTargets[0]];
          previousScreen= SCREEN_HELP;
          break;
        case SCREEN_NEW_GAME_WARNING: // New game
          text          = "Starting a new game will erase your previous game.";
          primaryCommand= okCommand;
          break;
        case SCREEN_CLASS_SELECT: // Class selection
          title         = "Select your class:";
          listTexts     = GameData.classNames;
          primaryCommand= okCommand;
          break;
        case SCREEN_CONTROLS: // Controls overview
        {
          text          = "WALK:\nUse the D-pad to navigate\nTALK:\n5\n\nWEAPON ATTACK:\n5\nUSE SPELL / FEAT:\n2\n\nSELECT ENEMY:\n0\nSELECT OBJECT:\n0\nTOGGLE " +
                           "SPELL / FEAT:\n3\n\nOPEN CHESTS:\n5\n\nSCAN ENEMY:\n8\n\nINVENTORY:\nMenu\n\nVIEW MAP:\n*";
          primaryCommand= okCommand;
          // With no cancel key, OK is the only way on into play.
          cancelCommand = emptyCommand;
          break;
        }
        case SCREEN_LOAD_GAME:
        case SCREEN_GAME: // Start playing
        {
          // Entering play clears the history so menus opened from the game start fresh.
          historyPos        = 0;
          
          mainCanvas.clearDialog();
          gameCanvas.barsDirty  = true;
          
          // Engine objects exist only while a game runs; they are built on first entry, with true
          // passed when the request was SCREEN_LOAD_GAME.
          if(gameState == null)
            createGame(screen == SCREEN_LOAD_GAME);

          // SCREEN_LOAD_GAME is only an entry route; afterwards the recorded screen is always
          // SCREEN_GAME.
          screen            = SCREEN_GAME;
          if(gameState != null) {
            Displayable gameView;
            // A suspended engine, as after the game menu or a pause, is resumed; if resume returns
            // false, setScreen returns without changing screenId or the display.
            if(gameState.isSuspended()) { // Resume from an existing model
              if(!gameState.resume()) return;
              gameView = gameCanvas;
            }
             else  { // If the game is already started
              // Otherwise resumeGame refreshes the engine; a null result sets error text, which
              // sends the flow to the dialog path below instead of the game canvas.
              gameView          = resumeGame();
              if(gameView == null) {
                text            = "_startGame: error";
              }
            }
            next = gameView;
          }
          
          // During play the cancel key is Menu.
          cancelCommand  = menuCommand;
          break;
        }
        
        case SCREEN_GAME_MENU: // Game menu
          listTexts     = GameData.gameMenuItems;
          primaryCommand= okCommand;
          break;
        case SCREEN_GAME_OVER: // Ending
          if(playerData != null) {
            // A dirty player record sends the user straight to the main menu without the death
            // text; skipSetScreen keeps this call from drawing over the screen the nested call
            // showed.
            if(playerData.dirty) {
              setScreen(SCREEN_MAIN_MENU);
              screen          = SCREEN_MAIN_MENU;
              skipSetScreen   = true;
            } else {
              title           = "Game Over";
              text            = "You have died.\n\nThe Cult of the Dragon is victorious!\n\nBecause you failed, the Great War begins and Faerun is destroyed.";
              primaryCommand  = okCommand;
              cancelCommand   = emptyCommand;
              forceBigMenu    = true;
            }
            // The game is released in both cases; the text to show is already held in local
            // variables.
            releaseGame();
          }
          break;
          
        case SCREEN_ERROR: // Error message
          // Leaving play for an error frees the game objects; previousScreen then makes Back go to
          // the main menu.
          if(screenId == SCREEN_GAME) {
            screenId = SCREEN_ERROR;
            releaseGame(); // So that garbage does not accumulate while viewing the error
          }
          previousScreen = SCREEN_MAIN_MENU;
          // A null message becomes empty text, which still selects the dialog path below.
          text  = message == null ? "" : message;
          break;
        case SCREEN_EXIT_MESSAGE: // Message that only allows quitting
          text  = message;
          drawScreen        = true;
          cancelCommand     = emptyCommand;
          primaryCommand    = quitCommand;
          mainCanvas.promptBgColor  = 0;
          break;
        
        case SCREEN_INTERRUPT:  // Interrupt message
          // The pending text is consumed so a later interrupt screen does not show it again.
          text  = pendingMessage;
          pendingMessage   = null;
          primaryCommand  = okCommand;
          cancelCommand   = emptyCommand;
          break;
        
        // Inventory, shop and found lists share one pattern: the engine builds labels and values
        // from one player array, they are taken and cleared on the engine, and menuIds stays
        // because commandAction maps rows through it.
        case SCREEN_INVENTORY: // Inventory
        {
          title         = "<     Inventory    >";
          subtitle      = "Gold: " + playerData.gold;
          // The inventory tab lists inventory; the found list below uses foundItems, which Take
          // moves into inventory.
          gameState.buildInventoryMenu(playerData.inventory, false, false);
          listTexts        = gameState.menuLabels;
          listValues      = gameState.menuValues;
          gameState.menuValues  = null;
          gameState.menuLabels  = null;
          primaryCommand   = useCommand;
          secondaryCommand= viewCommand;
          break;
        }
        case SCREEN_CHARACTER: // Character
        {
          title         = "<     Character     >";
          gameState.buildStatusLines();
          listTexts        = gameState.menuLabels;
          listValues      = gameState.menuValues;
          gameState.menuValues  = null;
          gameState.menuLabels  = null;
          forceBigMenu = true;
          break;
        }
        case SCREEN_BUY: // Shop: buy
        {
          title         = "<     Buy Items     >";
          subtitle      = "Gold: " + playerData.gold;
          // Buy lists shopItems, while sell lists inventory, as the inventory tab does.
          gameState.buildInventoryMenu(playerData.shopItems, false, true);
          listTexts        = gameState.menuLabels;
          listValues      = gameState.menuValues;
          gameState.menuValues  = null;
          gameState.menuLabels  = null;
          primaryCommand   = buyCommand;
          secondaryCommand= sellCommand;
          tertiaryCommand = viewCommand;
          break;
        }
        case SCREEN_SELL: // Shop: sell
        {
          title         = "<    Sell Items    >";
          subtitle      = "Gold: " + playerData.gold;
          gameState.buildInventoryMenu(playerData.inventory, true, false);
          listTexts        = gameState.menuLabels;
          listValues      = gameState.menuValues;
          gameState.menuValues  = null;
          gameState.menuLabels  = null;
          primaryCommand   = sellCommand;
          secondaryCommand  = buyCommand;
          tertiaryCommand = viewCommand;
          break;
        }

        case SCREEN_TRADE_RESULT: // Trade result
          text          = gameState.message;
          primaryCommand  = okCommand;
          break;
          
        case SCREEN_SPELLS: // Spell list
          title         = "< Spells and Feats >";
          // Only labels are used; rows are turned into spells by class in commandAction.
          gameState.buildLevelMenu();
          listTexts        = gameState.menuLabels;
          primaryCommand= viewCommand;
          break;
          
        case SCREEN_FOUND_ITEMS: // Found items
        {
          title         = "You have found:";
          gameState.buildInventoryMenu(playerData.foundItems, false, true);
          listTexts        = gameState.menuLabels;
          listValues      = gameState.menuValues;
          gameState.menuValues  = null;
          gameState.menuLabels  = null;
          primaryCommand   = takeCommand;
          break;
        }
        
        case SCREEN_LEAVE_CHAPTER:
          text          = "Leave chapter?";
          primaryCommand= yesCommand;
          cancelCommand = noCommand;
          break;

        case SCREEN_USE_CONFIRM:
        {
          // Reads the row the Use command pushed two below the top, before the pop further down
          // removes the 0 above it.
          byte itemIndex = inputHistory[historyPos-2];
          int itemId     = gameState.menuIds[itemIndex];
          
          // The high 16 bits pick the category and the low 16 the index, as in the Take branch.
          text = "Use " + 
            playerData.describeItem(itemId >> 16, (itemId & 0xFFFF), false) + "?";
          
          primaryCommand = useCommand;
          cancelCommand  = backCommand;
          break;
        }
          
        default: break;
      }
      
      // skipSetScreen is set only when a nested setScreen has already shown another screen.
      if(!skipSetScreen) {
        // Screens with neither list nor text, which means play, use their own Displayable: the
        // shared canvas takes cancel and primary through setCommands, and any other Displayable
        // gets up to four commands added.
        if(listTexts == null && text == null) {
          if(next != null) {
            
            if(next == mainCanvas) { // Main game canvas
              mainCanvas.setCommands(cancelCommand, primaryCommand);
            } else {
              if(cancelCommand != null)
                next.addCommand(cancelCommand);
              if(primaryCommand != null)
                next.addCommand(primaryCommand);
              if(secondaryCommand != null)
                next.addCommand(secondaryCommand);
              if(tertiaryCommand != null)
                next.addCommand(tertiaryCommand);
            }
          }
        } else {
          // Marks the prompt and canvas for repaint when the screen changed or a redraw was
          // forced.
          if(drawScreen) {
            mainCanvas.markPromptDirty();
            
            gameCanvas.needsRedraw = true;
          }
          
          if(centerTitle) {
            subtitle = "";
            title = "";
          }
          
          // Get the last input selection and remove it from the history
          byte currentSelection = 0;
          // Pops the top history byte as the row to highlight; with an empty history the first row
          // is used.
          if(historyPos > 0) {
            historyPos--;
            currentSelection  = inputHistory[historyPos];
          } else {
            historyPos   = 0;
          }
          if(listTexts != null) {
            mainCanvas.showOptions(title, subtitle, listTexts, listValues,
              forceBigMenu, currentSelection);
          } else  {
            mainCanvas.showDialog(title, subtitle, text, currentSelection);
          }
          
          mainCanvas.setCommands(cancelCommand, primaryCommand);
          next        = mainCanvas;
        }
      
        // setCurrent runs only when the Displayable changes; moving from menu to menu keeps the
        // same canvas.
        if(display.getCurrent() != next) display.setCurrent(next);
        // For screens other than play, the canvas's run method is queued on the display's event
        // thread through callSerially.
        if(screen != SCREEN_LOAD_GAME && screen != SCREEN_GAME)
        {
          display.callSerially(gameCanvas);
        }
        // The listener is set each time so every screen reports back to commandAction.
        next.setCommandListener(this);
      }
      
      // screenId changes last, so during this method it still names the old screen; the drawScreen
      // test and the SCREEN_ERROR branch rely on that.
      screenId  = screen;
    } catch(Exception ex) {
      // A failure while building any screen sends the user to the error screen.
      showScreenWithText(SCREEN_ERROR, ex.getMessage() + "\n" + ex.toString());
    }
  }
  
  /** Releases any resources used by the game. */
  private void releaseGame() {
    // Guarded by gameState, so a second call does nothing. The canvas is reset but kept, since it
    // also draws the menus.
    if(gameState != null) {
      gameState = null;
      playerData= null;
      scriptRunner = null;
      gameCanvas.reset();

      mapView.clear();
      
      clearImageCache();
      System.gc();
    }
  }
  
  /** Creates all objects needed to start playing. */
  private void createGame(boolean newGame) throws Exception {
    
    // An existing playerData, such as the one from class selection, is kept so the chosen class
    // carries into the game.
    if(playerData == null) playerData = new Dungeon(this);

    // The script runner is created before the engine, and startGame runs only after both exist.
    scriptRunner     = new ScriptRunner(this);
    gameState     = new GameEngine(this);
    gameState.startGame(newGame);
  }
  
  /** Called when game chunks have been read. Finishes initialization. */
  public void finishLoading() {
    // Drops the two start-up images from the canvas and the image cache before the main menu is
    // shown.
    gameCanvas.setState(0);
    
    invalidateChunk(CHUNK_IMAGE, 2);
    invalidateChunk(CHUNK_IMAGE, 3);
    gameCanvas.backgroundImage = null;
    gameCanvas.overlayImage    = null;
    
    // Wait for loading to finish
    while(loading) {
      // Polls every 100 ms until loading is false; startApp clears it before the first images are
      // read.
      try { Thread.sleep(100L); } catch(Exception ex) { }
    }
    
    // Show the main menu
    setScreen(SCREEN_MAIN_MENU);
    System.gc();
  }

  /** Creates the game if needed and refreshes it; returns null on failure. */
  private GameScreen resumeGame() throws Exception {
    // Any failure creating or refreshing the engine is reported as null so setScreen can show
    // error text.
    try {
      if(gameState == null)
        createGame(false);
      
      gameState.refresh();
      return gameCanvas;
    } catch(Exception ex) {
      return null;
    }
  }
  
  /** Shows a pending interrupt message. */
  public void showMessage(String message) {
    // Stored for SCREEN_INTERRUPT, which shows it once and then clears it.
    pendingMessage   = message;
    
    gameCanvas.clearText();
    gameCanvas.screenDirty = true;
    
    // The Menu key is removed while the interrupt shows; setScreen gives that screen only an Ok
    // key.
    this.gameCanvas.removeCommand(menuCommand);
    
    // Any pending unit ordering is done before the message screen appears.
    if(gameState.sortNeeded) gameState.sortUnits();
    
    setScreen(SCREEN_INTERRUPT);
  }
  
  /** Returns the utility StringBuffer used across the application. */
  public static final StringBuffer clearTextBuffer() {
    // Deletes all content and returns the same shared buffer so callers can chain appends; every
    // caller shares it, so only one text can be built in it at a time.
    return textBuffer.delete(0, textBuffer.length());
  }
  
  /* ----------------------------------------------------- */
  /*     F: Map chunk usage                                */
  /* ----------------------------------------------------- */
  
  /** Loads an image from the chunk. */
  public Image loadImage(int imageIndex, int paletteIndex) {
    try {
      // The key packs the image index into the low 16 bits and the palette into the high bits;
      // image 3 with palette 2 gives 0x20003.
      Integer key     = new Integer(imageIndex|(paletteIndex << 16));
      Object descr  = imageCache.get(key);
      Image image;
      
      if(descr == null) {
        // A missing chunk comes back as null, which throws below, and the method then returns
        // null.
        byte[] imageData = (byte[])readChunk(CHUNK_IMAGE, imageIndex);
          
        byte[] rawData;
          
        // Apply the required palette if any
        if(paletteIndex == 0) {
          rawData       = imageData;
        } else {
          // The palette goes into a copy of the image bytes at offset 41, so the chunk array
          // itself is left unchanged and each palette gets its own cached image.
          rawData       = new byte[imageData.length];
          // Obtain the palette
          byte[] palette= (byte[])readChunk(CHUNK_PALETTE, paletteIndex);
          
          // Substitute the palette data
          System.arraycopy(imageData, 0, rawData, 0, rawData.length);
          System.arraycopy(palette, 0, rawData, 41, palette.length);
        }
        
        // The platform decodes the patched bytes as an encoded image.
        image = Image.createImage(rawData, 0, rawData.length);
        
        // Store the image reference in the cache
        imageCache.put(key, image);
      }
      else image      = (Image)descr;

      return image;
    } catch(Exception ex) {
      return null;
    }
  }
  
  /** Clears the game images from the hashtable */
  public final void clearImageCache() {
    // Only the cache's references go; images still held elsewhere stay in use.
    imageCache.clear();
    System.gc();
  }
  
  /** Maps a chunk type and index to the position in the chunk table, or -1. */
  private final int chunkIndex(int type, int index) {
    // Image indices 2 to 11 fill slots 0 to 9 and the listed larger indices fill slots 10 to 18.
    // Type 5 starts at slot 18, so index 3 gives 21; palettes start at 46, so palette 2 gives 48.
    int chunk = -1;
    switch(type) {
      case CHUNK_IMAGE:
        if(index >= 2 && index <= 11) {
          chunk = index-2;
          break;
        }
        switch(index) {
          case 15: chunk = 10; break;
          case 20: chunk = 11; break;
          case 24: chunk = 12; break;
          case 25: chunk = 13; break;
          case 38: chunk = 14; break;
          case 40: chunk = 15; break;
          case 42: chunk = 16; break;
          case 44: chunk = 17; break;
          case 45: chunk = 18; break;
          default: break;
        }
        break;

      case 5:
        chunk = index + 18;
        break;
        
      case CHUNK_PALETTE:
        chunk = index + 18 + 29 - 1;
        break;
        
      default:
        break;
    }
      
    return chunk;
  }
  
  /** Obtains data from the specified chunk. */
  public Object readChunk(int type, int index) throws IOException {
  
    // A type and index with no table slot yield null rather than an exception.
    int itemIndex  = chunkIndex(type, index);
    
    if(itemIndex < 0) return null;
    
    // This chunk is either already in the cache or read from the resource data
    byte[] dataBlock = chunkCache == null ? null : chunkCache[itemIndex];
    
    if(dataBlock == null) { // Retrieve the chunk
      // Moves the shared reader to the chunk start; a chunk begins with an int length followed by
      // that many bytes.
      openResource(type, index, 0);

      ByteArrayReader reader = new ByteArrayReader();
      // 1. Create a byte array that will hold the data
      dataBlock    = new byte[reader.readInt()];
      
      // 2. Fill dataBlock with the bytes at the given position.
      reader.readFully(dataBlock);
      
      reader.reset();
    }
    
    return dataBlock;
  }
  
  /** Moves to the given offset in the specified data chunk. */
  public void openResource(int type, int index, int pos) {
    // CHUNK_MAIN always uses slot 0 and the others go through chunkIndex; an unknown chunk leaves
    // the position unchanged. Image 15 at pos 4 seeks to mapOffsets[10] + 4.
    int itemIndex  = type == CHUNK_MAIN ? 0 : chunkIndex(type, index);

    if(itemIndex >= 0) {
      ByteArrayReader.setPosition(pos + GameData.mapOffsets[itemIndex]);
    }
  }
  
  /** Releases the chunk and nullifies its reference in the cache. */
  public void invalidateChunk(int type, int index) {
    // Without a cache array only the image cache is touched.
    if(chunkCache != null) {
      int chunkIndex      = chunkIndex(type, index);
      chunkCache[chunkIndex]  = null;
    }
    // An image cached with palette 0 has the bare index as its key, so only that entry is removed
    // here.
    if(type == CHUNK_IMAGE) imageCache.remove(new Integer(index));
  }
}
