/*
 * Holds the game's shared state and moves the program between screens. The current screen, camera
 * offsets, menu lists, texts, ranking table and volume all live here, and the screen and loop code
 * reads them. loadState is the single entry point for changing screen. It stops sound, loads the
 * screen's image group, prepares that screen's data, and then records the previous and current
 * state ids. handleMenuAction turns a chosen menu entry id into a setting change or a loadState
 * call. Record 1 of the "monopoly" record store keeps volume and ranking, and record 2 keeps the
 * serialized game in gameData.
 */
package game;

import com.game.SoundPlayer;
import java.util.Random;

public final class GameEngine {
    GameMIDlet midlet;
    /**
     * canvas and loop are never assigned in this class. loadState and movePlayerTo dereference
     * them, so both must be set before those methods run.
     */
    GameScreen canvas;  
    GameLoop loop;
    /**
     * Chooses what state 15 snapshots for each unit: money when true, lastRound when false.
     */
    boolean showMoney = false;
    /**
     * Cleared at the start of loadState and set again only on its last line, so it is false for
     * the whole transition.
     */
    boolean ready = true;
    boolean musicOn = true;
    /**
     * Assigned at the end of loadState, after the per-state setup, so during that setup it still
     * names the screen being left.
     */
    int stateId = 0;
    int prevStateId = 0;
    int subState = 0;
    /**
     * Set by saveGame and loadGame. In menu state 2 it enables entry 5 ("Continue").
     */
    boolean saved = false;
    boolean ok = true;
    long lastTime;
    /**
     * Either 100 (on) or 0 (off), toggled by menu action 4. playSound multiplies it by 10, and it
     * is the first field of the saved record.
     */
    int volume = 100; // Audio Volume
    /**
     * Camera offset: the negated screen position of a map cell, so the map is shifted to bring
     * that cell into view.
     */
    int cellX = 0;
    int cellY = 0;
    /**
     * The prev and target pairs give the start and end points of a camera move. movePlayerTo sets
     * both, and state 9 sets them equal to cellX and cellY.
     */
    int prevCellX = 0;
    int prevCellY = 0;
    int targetX = 0;
    int targetY = 0;
    int cellWidth = 0;
    boolean adjacent = false;
    /**
     * Pairs of cell indices that checkAdjacent treats as neighbours in either direction. The pair
     * {56, 0} links the highest-numbered cell to cell 0.
     */
    int[][] neighbors = {{15, 16}, {54, 55}, {56, 0}};
    /**
     * order holds the entry ids of the list on screen, orderFlags marks which of those entries are
     * enabled, and orderIndex is the cursor. setOrder replaces all three together.
     */
    int[] order = null;
    boolean[] orderFlags = null;
    int orderIndex = 0;
    /**
     * Indexed by menu entry id, not by screen position. Ids 0 to 3 are the characters, 4 is the
     * audio toggle, and 5 to 11 are the menu commands that handleMenuAction acts on.
     */
    String[] labels = new String[12];
    String[] descriptions = new String[12];
    String[] menuLabels = new String[8];
    /**
     * Game model. The code here reads its units, cells, options, choices, mode, turn, packet and
     * serialBuffer.
     */
    GameLogic gameData = new GameLogic();
    boolean textDirty = false;
    String lastText = "";
    /**
     * Templates in which each "@" is replaced, in order, by the matching argument passed to
     * buildMessage.
     */
    String[] messages = new String[64];
    String[] buildingNames = new String[4];
    String[] eventNames = new String[9];
    String[] eventDescs = new String[9];
    String[] cardNames = new String[12];
    String[] cardDescs = new String[12];
    int[] levels = new int[9];
    int[] values = new int[9];
    /**
     * Character id 0 to 3 chosen in handleMenuAction. In state 9 the unit that receives this
     * character gets aiLevel 0.
     */
    int userCharacter = 0;
    /**
     * Both grids are read in state 0. State 9 and movePlayerTo use mapData.length, so state 0 must
     * have run before either of them.
     */
    byte[][] mapData = null;
    byte[][] buildingData = null;
    /**
     * Per-character tables indexed by character id 0 to 3. State 9 copies aiLevels and playerMoney
     * into the units.
     */
    String[] playerNames = new String[4];
    int[] playerAges = new int[4];
    String[] playerDescs = new String[4];
    int[] aiLevels = new int[4]; 
    int[] playerMoney = new int[4];
    String[] cellNames = new String[57];
    SoundPlayer soundPlayer;
    /**
     * Static sound paths indexed by the sound id given to playSound. Each constructor call refills
     * them.
     */
    static String[] soundFiles = new String[17];
    /**
     * These three are reset together by resetText.
     */
    int lastIndex = -1;
    int counter = 0;
    boolean dirtyFlag = false;
    int timeLeft = 0;
    int panelHeight = 120;
    int menuIndex = 0;
    int subMenuIndex = 0;
    int[] buttonX = {150, 170};
    int[] buttonY = {190, 220};
    int diceTotal = 0;
    boolean[] buttonEnabled = {true, true};
    boolean diceDone = true;
    int[] diceValues = new int[2];
    long animStart = 0L;
    int[] buttonWidths = {50, 70};
    long[] animTimes = {0L, 0L};
    long[] delays = {1000L, 1000L};
    int[] diceCounts = {1, 1};
    int[] stepCounts = {1, 1};
    int[] ownerIds = {0, 0};
    int[] rentFlags = {0, 0};
    int[] bonusFlags = {0, 0};
    int[] extraFlags = {0, 0};
    boolean inputLocked = false;
    int messageLines = 0;
    int linesShown = 2;
    int tabIndex = 0;
    /**
     * Filled in state 16 with the number of cells owned by each of the four owner ids.
     */
    int[] cityCounts = new int[4];
    boolean cardUsed = false;
    String[] infoLines = new String[2];
    String audioTitle = new String();       
    String creditsText = new String();
    String introText = new String(); 
    String rankingTitle = new String();   
    String resultTitle = new String(); 
    String roundTitle = new String();
    String moneyTitle = new String(); 
    String[] menuTabs = new String[4];
    String[] exitOptions = new String[3];
    String cardShopTitle = new String();
    String noCardText = new String();
    int lastCue = -1;
    int shopTop = 0;
    /**
     * True means state 9 starts a fresh game. handleMenuAction sets it for a new character and
     * clears it after loadGame.
     */
    boolean needsInit = true;
    int infoPlayer = 0;
    /**
     * Snapshots taken on entering state 15. The first holds each unit's character; the second
     * holds money or lastRound, chosen by showMoney.
     */
    int[] playerIdsBackup = new int[4];
    int[] playerValuesBackup = new int[4];
    /**
     * Eight ranking slots kept in ascending round order, with 999 marking an unused slot. rankIds
     * holds the character id for the slot at the same index.
     */
    int[] rankRounds = {999, 999, 999, 999, 999, 999, 999, 999};
    int[] rankIds = {0, 1, 2, 3, 0, 1, 2, 3};
    int lastMode = -1;
    /**
     * Selects the list built for state 2: 0 gives the main menu, and 1 (set by entry 10) gives
     * Continue/Restart.
     */
    int menuMode = 0;	
    static Random random = new Random(System.currentTimeMillis());

    /**
     * initPlayers must run before initTexts, because initTexts copies player names and
     * descriptions into labels 0 to 3.
     */
    public GameEngine() {
        initPlayers();
        initTexts();
        initSounds();
    }

    /**
     * Seventeen resource paths. The array index is the sound id; for example, id 11 is played when
     * entering states 1 and 5.
     */
    private void initSounds() {
        this.soundPlayer = new SoundPlayer();
	GameEngine.soundFiles[0]="/badevent";
	GameEngine.soundFiles[1]="/cancel";
	GameEngine.soundFiles[2]="/chance";
	GameEngine.soundFiles[3]="/choosemenuitem";
	GameEngine.soundFiles[4]="/construct";
	GameEngine.soundFiles[5]="/destiny";
	GameEngine.soundFiles[6]="/gameover";
	GameEngine.soundFiles[7]="/goodevent";
	GameEngine.soundFiles[8]="/menuclickup";
	GameEngine.soundFiles[9]="/movedone";
	GameEngine.soundFiles[10]="/moveine";
	GameEngine.soundFiles[11]="/openning";
	GameEngine.soundFiles[12]="/payrent";
	GameEngine.soundFiles[13]="/roll";
	GameEngine.soundFiles[14]="/rollfinish";
	GameEngine.soundFiles[15]="/usecard";
	GameEngine.soundFiles[16]="/win";
    }

    /**
     * Each character gets a name, age, description, AI level and 10000 starting money. State 9
     * reads the level and money through the shuffled picks array.
     */
    private void initPlayers() {
        this.playerNames[0] = " May ";  
        this.playerAges[0] = 23;
        this.playerDescs[0] = "A girl who is Beautiful, enthusiastic, optimistic, and with a river-like black long hair!";
        this.aiLevels[0] = 2;
        this.playerMoney[0] = 10000;

        this.playerNames[1] = " Cathy "; 
        this.playerAges[1] = 25;
        this.playerDescs[1] = "A professional lady with trendy curl hair, who is clever and competent, but also a little bit Stubborn, indomitable.";
        this.aiLevels[1] = 4;
        this.playerMoney[1] = 10000;

        this.playerNames[2] = " Andy ";  
        this.playerAges[2] = 28;
        this.playerDescs[2] = "A fiery-spirited boy, who has a sense of honor and justice.";
        this.aiLevels[2] = 3;
        this.playerMoney[2] = 10000;

        this.playerNames[3] = " Anthony "; 
        this.playerAges[3] = 23;
        this.playerDescs[3] = "A gentle and polite boy with a pair of glasses, who is soft-hearted, but irresolute and hesitant.";
        this.aiLevels[3] = 5;
        this.playerMoney[3] = 10000;
    }

    /**
     * Rebuilds order from gameData.mode and resets orderIndex, but leaves orderFlags unchanged.
     * Mode 2 and any unlisted mode leave order as it was.
     */
    public final void initOrder() {
        orderIndex = 0;
	int[] list;
        switch (this.gameData.mode) {
            case 0:
                // Mode 0 takes column 0 of each options row as the entry id, the same column that
                // state 11 reads.
                this.order = new int[this.gameData.options.length];
                for (int i = 0; i < this.gameData.options.length; i++) {
                    this.order[i] = this.gameData.options[i][0];
                }
                return;
            case 1:
		// Modes 1 and 4 to 7 store a reference to gameData.choices itself, so later changes to
		// that array show up in order.
		list=this.gameData.choices;
                break;
            case 2:
            default:
                return;
            case 3:
		// Mode 3 offers the totals 2 through 12, eleven entries.
		list=new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
                break;
            case 4:
            case 5:
            case 6:
            case 7:
		list=this.gameData.choices;
        }
        this.order = list;
    }

    /**
     * Fills every fixed string table. It relies on initPlayers having already set the player names
     * and descriptions.
     */
    private void initTexts() {
        this.menuLabels[0] = "Character";
        this.menuLabels[1] = "On";
        this.menuLabels[2] = "Off";
        this.menuLabels[3] = "Menu";
        this.menuLabels[4] = "Confirm exit??";
        this.menuLabels[5] = "Setting";
        this.menuLabels[6] = "Introduction";
        this.menuLabels[7] = "Credit";
        this.audioTitle = " Audio Setting";
        this.cardShopTitle = "Card shop";   
        this.menuTabs[0] = "Dicing"; 
        this.menuTabs[1] = "Card";    
        this.menuTabs[2] = "Info.";   
        this.menuTabs[3] = "Menu";   
        this.exitOptions[0] = "Continue";    
        this.exitOptions[1] = "Back to Menu";     
        this.exitOptions[2] = "Exit";    
        this.rankingTitle = "Ranking"; 
        this.resultTitle = "Result";    
        this.roundTitle = "Round";       
        this.moneyTitle = "Money";
        this.noCardText = "No card";
        this.introText = "In order to start the game, users can choose 1 out of the 4 characters. Users need to dice every round, and by referring to the dicing result, users can move forward on the map. If you stepped onto a land, which is still not yet bought by others, then you can buy it! After buying the land, you can choose to have some kind of construction on it, the land you bought can bring you huge amount of income!\n\n\u7b34\u680f\ue010\u732dGame Instruction:\n Directional Key pointing upward/ any Number key 2:\n Mouse pointing upward to move down/or Press 8 to move down \n Left key/Number4 :\n Mouse moving left \n Right key. Number 6:\n Mouse Moving right \n Left soft key/ number key5:\n confirm \n Right Soft key:\n Cancel/ Stop";
        this.creditsText = "This game is produced and designed by Bluefin Studio Co. Ltd\n\n Copyright:(c)2006 BLUEFIN-STUDIO LTD\n\n Production Team:\n Game Design:\nJANE DOE\nRICHARD ROE\n\n Programmer:\nRICHARD ROE\nSAM TESTER\nCHRIS SAMPLE\n\n Art Designer:\nPAT EXAMPLE\nROBIN PLACEHOLDER\n\n Audio Director :\nSoundAlias\n\n Company's website :\nwww.bluefin-studio.example";
        // The info list reuses the "Introduction" and "Credit" labels.
        this.infoLines[0] = this.menuLabels[6];
        this.infoLines[1] = this.menuLabels[7];
        this.labels[0] = this.playerNames[0]; 
        this.descriptions[0] = this.playerDescs[0];
        this.labels[1] = this.playerNames[1];
        this.descriptions[1] = this.playerDescs[1];
        this.labels[2] = this.playerNames[2]; 
        this.descriptions[2] = this.playerDescs[2];
        this.labels[3] = this.playerNames[3];
        this.descriptions[3] = this.playerDescs[3];
        // labels[4] starts as "On" to match volume 100. Menu action 4 swaps it between
        // menuLabels[1] and menuLabels[2].
        this.labels[4] = this.menuLabels[1];
        this.descriptions[4] = "Please press confirm key to turn on/off the audio.";
        this.labels[5] = "Continue";
        this.descriptions[5] = "Continue the game played last time";
        this.labels[6] = "Restart"; 
        this.descriptions[6] = "Start a New game, the record will be deleted.";
        this.labels[7] = "Instruction";
        this.descriptions[7] = "If you want to know how to play the game, please press here!"; 
        this.labels[8] = "Setting";               
        // Setting (entry 8) shows the same help text as the audio toggle (entry 4).
        this.descriptions[8] = this.descriptions[4]; 
        this.labels[9] = "Exit";                 
        this.descriptions[9] = " Confirm exit?";
        this.labels[10] = "Enter";              
        this.descriptions[10] = "Start game";
        this.labels[11] = "Ranking";              
        this.descriptions[11] = "Game Ranking.";
        // Templates without "@" come out of buildMessage unchanged, apart from any arguments
        // appended after the text.
        this.messages[0] = "Oh! Great! I passed the starting point! I can get the salaries @!";
        this.messages[1] = "@ bankruptcy!";    
        this.messages[2] = "@ win!";
        this.messages[3] = "Dicing @ point";     
        this.messages[4] = "Moving, still @ left.";
        this.messages[5] = "@ Use $@ to buy @";                
        this.messages[6] = "@ pay @ for rent @";     
        this.messages[7] = "@ start @ construction in @";  
        this.messages[8] = "@ go to the prison.";
        this.messages[9] = "@ is in the prison, and he/she will still stay for @ round!";        
        this.messages[10] = "Haha, @ is in prison, I don't need to pay the rent!";
        this.messages[11] = "@ Time for double-six, I can dice one more time next round!";
        this.messages[12] = "Oh! Dice for a triple-six, you need to go to the prison!";
        this.messages[13] = "@ followed by @ Magnate!";
        this.messages[14] = "@ Magnate is leaving @";
        this.messages[15] = "@ magnate is helping, he/she can:@";  
        this.messages[16] = "@";
        this.messages[17] = "@ bought @!";
        this.messages[18] = "@ used @!";
        this.messages[19] = "@ defeat @ by @!";
        this.messages[20] = "@ got @!";
        this.messages[21] = "Are you sure to use $@ to buy @?";
        this.messages[22] = "Are you sure to use $@ for @ to build @?";
        this.messages[23] = "Are you sure to use @ in order not to be put in the prison?";
        this.messages[24] = "Are you sure to leave the prison with $@?";
        this.messages[25] = "Government announced the Funnyland Project; the transport station's income will rise for 10 times!";
        this.messages[26] = "Government announced the West-kowloon Project, the west-kowloon land's price will rise for 10 times!";
        this.messages[27] = "@ wins the horse-racing competition and gets $@!";
        this.messages[28] = "@ wins the Mark six consolation prize, gets $@!";
        this.messages[29] = "The thief break into  @'s home and stole @ card!";
        this.messages[30] = "@ gets a @card from fortune teller!";
        this.messages[31] = "Your friend gets married, use $@ to buy them a present!";
        this.messages[32] = "SARS is coming back\ue4d1! The economy is deteriorating, level down for all buildings!";
        this.messages[33] = "The Hong Kong Football Team entered the world cup matches! Level up for all buildings!";
        this.messages[34] = "@ throws rubbish on the floor, pay $@ for penalty!";
        this.messages[35] = "feng shui master is giving guidance to @ and building a @!";  
        this.messages[36] = "@'s @ zone is overcrowded with pornographic business, level down to @ as penalty!";
        this.messages[37] = "Stock markets private news! You get a good chance! Your friend, who is a stock market manager, asks you to buy XX Company's stock share with him/her, will you join him/her?";  
        this.messages[38] = "Wah! There is a stack of money on the floor, are you sure to take it for yourself?";
        this.messages[39] = "Woo! There is a pretty woman asks you to have a drink with her in a pub, are you sure to join her?";   
        this.messages[40] = "When you are walking around the ferry pier, you discover that there is a boy is falling into the sea, are you willing to jump into the sea and bring him back onto the land?";
        this.messages[41] = "When you are traveling back home by MTR, you discovered there is a old man/ woman are standing on the MTR, because there are too many people on the MTR, Will you offer your seat to him/her voluntarily?";
        this.messages[42] = "Oh! The Stock share's price rises, but you haven't bought before, so you are blamed by your friend! You Lose $1000!";
        this.messages[43] = "The Stock share's price falls, your friend thanks for your help, and give you $1000 for award.";
        this.messages[44] = "Share's price rises, you gain $2000!";
        this.messages[45] = "Share's price falls, you lose $2000!";
        this.messages[46] = "Being not greedy, you can dice for one more time!";
        this.messages[47] = "Wah! You get the best citizen award! You can get a special pardon card!";
        this.messages[48] = "Fall into a fraud, you lose $2000";
        this.messages[49] = "Pick up treasure from the floor, you Gain $3000";
        this.messages[50] = "Feeling regret for your behavior, you lose $1000";
        this.messages[51] = "Meet your dream girl/ man soon; you can get help from Magnate Miss Hong Kong.";  
        this.messages[52] = "Fall into the sex fraud, Loses $2000";
        this.messages[53] = "Woo! You are very popular among girls/ boys; you can dice for one more time!";
        this.messages[54] = "It is just a nightmare, but luckily it inspires your working, you earn $1000.";
        this.messages[55] = "Being beaten up by others, you lose $1500 for medical treatment.";
        this.messages[56] = "Being so brave, you can get a special pardon card!";
        this.messages[57] = "Having spasms without reasons and getting drown, you lose $1000 for medical treatment.";
        this.messages[58] = "Your wallet is stolen by the thief, you lose $1500";
        this.messages[59] = "Wah! You have got enough rest, it makes you look so smart, and you can dice one more time";
        this.messages[60] = "That old man is Vincent Lee! You can get help from him!";
        this.messages[61] = "Oh! You Offer your seat to others, but you loss your balance, and fall on a girl! You are now being arrested, by the reason of molest others sexually\ue4d1"; 
        this.messages[62] = "@ win $@ by using the jockey club card!";
        this.messages[63] = "@ is kidnapped by others, so he/she will stay here fore @ round!";  
        // Four building names, starting with flat ground.
        this.buildingNames[0] = "Flat ground";  
        this.buildingNames[1] = "Old Building";     
        this.buildingNames[2] = "Mansion";
        this.buildingNames[3] = "Hotel";
        this.eventNames[0] = "Uncle Luk";
        this.eventNames[1] = "Yip Fun";
        this.eventNames[2] = "Financial secretary";
        this.eventNames[3] = "Vincent Lee";      
        this.eventNames[4] = "Bin Laden";
        this.eventNames[5] = "Flu";
        // Entries 6 and 7 are assigned out of order. Only the index matters, so name and
        // description stay paired by index.
        this.eventNames[7] = "Evil Fox";  
        this.eventNames[6] = "Miss Hong Kong";
        this.eventNames[8] = "The head of Gangland";
        this.eventDescs[0] = "Half down the expenditure";
        this.eventDescs[1] = "Occupy others' land forcibly";
        this.eventDescs[2] = "Double the income";  
        this.eventDescs[3] = "Building automatically";    
        this.eventDescs[4] = "No need to pay for the passing fees, and you can root out the land, to make a new level grounds that doesn't belong to anyone.";
        this.eventDescs[5] = "Sorry! You cannot buy a land or do any construction!";
        this.eventDescs[7] = "If you double your expenditure, you can move twice in one round!";
        this.eventDescs[6] = "You can move twice in 1 round!";
        this.eventDescs[8] = "You can ask all users to give you the amount of money, which is 100 times of the dice result!";
        // 57 names, some repeated, each stored at its own index.
        this.cellNames[0] = "Start"; 
        this.cellNames[1] = "Berlin";
        this.cellNames[2] = "London";
        this.cellNames[3] = "Washington D.C.";          
        this.cellNames[4] = "Paris";
        this.cellNames[5] = "Dilemma";
        this.cellNames[6] = "Brussels";
        this.cellNames[7] = "Tokyo";
        this.cellNames[8] = "Prison";              
        this.cellNames[9] = "Beijing";
        this.cellNames[10] = "Buenos Aires";
        this.cellNames[11] = "Moscow";
        this.cellNames[12] = "Dublin";
        this.cellNames[13] = "The Park";
        this.cellNames[14] = "Kuala Lumpur";
        this.cellNames[15] = "Jerusalem";
        this.cellNames[16] = "MTR";
        this.cellNames[17] = "Copenhagen";
        this.cellNames[18] = "Cairo";               
        this.cellNames[19] = "Helsinki";
        this.cellNames[20] = "KCRC";
        this.cellNames[21] = "Amsterdam";
        this.cellNames[22] = "Yangon";
        this.cellNames[23] = "Vienna";
        this.cellNames[24] = "The sudden Weekly";
        this.cellNames[25] = "Bucharest";
        this.cellNames[26] = "Brasila";
        this.cellNames[27] = "Card Shop";    
        this.cellNames[28] = "Prague";
        this.cellNames[29] = "TaiPei";      
        this.cellNames[30] = "West Rail";
        this.cellNames[31] = "Ottawa";              
        this.cellNames[32] = "Lima";
        this.cellNames[33] = "Seoul"; 
        this.cellNames[34] = "Dilemma";
        this.cellNames[35] = "Canberra";
        this.cellNames[36] = "Birut";
        this.cellNames[37] = "Ma on Shan Railway";
        this.cellNames[38] = "Pyongyang";   
        this.cellNames[39] = "Lisbon";   
        this.cellNames[40] = "Police Station";    
        this.cellNames[41] = "Warsaw";    
        this.cellNames[42] = "Card Shop";      
        this.cellNames[43] = "Phnom Penh";      
        this.cellNames[44] = "New Delhi";
        this.cellNames[45] = "Dilemma";
        this.cellNames[46] = "Oslo";  
        this.cellNames[47] = "Male";
        this.cellNames[48] = "Light Rail";
        this.cellNames[49] = "Manila";          
        this.cellNames[50] = "The sudden Weekly";
        this.cellNames[51] = "Rome";
        this.cellNames[52] = "Park";  
        this.cellNames[53] = "Bangkok";
        this.cellNames[54] = "Athens";
        this.cellNames[55] = "Bangkok";
        this.cellNames[56] = "Vienna";       
        // cardNames and cardDescs are parallel 12-entry arrays: the card at index i is described
        // by cardDescs[i]. These assignments replace the arrays created at declaration.
        this.cardNames=new String[]{ "Gamble", "Thieves",  
                     "Communism", "hegemonic", "pardon",   
                     "Terrorist", "Prosperous", "Kidnapping",
                     "Jockey Club","Flash", "Maze", 
                     "Sex Allurement"};
        this.cardDescs=new String[]{"You can decide the next dice result by yourself!",
            "Grab a function card from other competitors!",
            "Divide the Amount of money equally.",
            "Buy others' land and building by forse.",
            "No need to be put in the prison.",
            "All the lands are level down to flat land.",
            "All the buildings level up for 1 floor.",
            "You can make one of your competitors to stop for 3 rounds, and he/she cannot receive any passing fees from others.",
            "You can have income that is 100 times of the dice result.",
            "You can move to a place on the map randomly.",
            "You can make your competitors to go in opposite direction in the next round.",
            "You can make your competitors to stop from buying lands and having construction in the next round."};
    	}
    
    /**
     * Stops sound before and after the resource load, so the new screen starts silent unless its
     * case plays a sound. It flushes pending repaints and requests garbage collection before
     * loading. Resource-load exceptions are printed and the transition continues. The image group
     * for the state is requested both before and after the per-state switch.
     */
    final void loadState(int state) {
	this.stopSound();
	this.canvas.serviceRepaints();
	System.gc();
	this.ready = false;
	try {
	    // A null entry in groupIds means the state has no image group to load.
	    if (this.canvas.groupIds[state] != null) {
		this.canvas.loadGroup(this.canvas.groupIds[state]);
	    }
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	}
	this.stopSound();
	switch (state) {
	    default:
		break;
	    case 0:
		this.mapData = GameLogic.loadResourceGrid("/map.dat");
		this.buildingData = GameLogic.loadResourceGrid("/building.dat");
		break;
            case 1:
		this.playSound((short)11, 1);
                break;
	    case 2:
		// Main menu order: Enter, Instruction, Ranking, Setting, Exit, all enabled. The other list
		// enables Continue only when a save exists.
		if (this.menuMode == 0) {
		    this.setOrder(new int[]{10, 7, 11, 8, 9}, new boolean[]{true, true, true, true, true});
		    break;
		}
		this.setOrder(new int[]{5, 6}, new boolean[]{this.saved, true});
		break;
	    case 3:
		this.resetText();
		this.subState = 0;
		break;
	    case 5:
		this.playSound((short)11, 1);
		// Character select: entries 0 to 3 match labels 0 to 3, and handleMenuAction turns them
		// into userCharacter.
		this.setOrder(new int[]{0, 1, 2, 3}, new boolean[]{true, true, true, true});
		break;
	    case 6:
		// Setting screen: a single entry, the audio toggle.
		this.setOrder(new int[]{4}, new boolean[] {true});
		break;
            case 8:
                this.subMenuIndex = 0;
                break;
            case 9: {
                // Reads the width of image 100, which must already be loaded when state 9 is
                // entered.
                this.cellWidth = GameScreen.images[100].getWidth();
                // When false (after a load), the deserialized units and positions are kept as they
                // are.
                if (this.needsInit) {
                    this.gameData.newGame(0, 4);
                    // pick a random order of the four characters without repeats
                    int[] picks = new int[4];
                    int value = 0;
                    // Each draw from randomRange(0, 4) yields 0 to 3 and is repeated until it
                    // differs from the earlier picks. For example, with picks {2, 0}, a draw of 2
                    // is rejected and a draw of 3 is kept.
                    for (int j = 0; j < picks.length; j++) {
                        int found = 1;
                        while (found != 0) {
                            value = GameEngine.randomRange(0, 4);
                            found = 0;
                            for (int k = 0; k < j; k++) {
                                if (value == picks[k]) {
                                    found = 1;
                                }
                            }
                        }
                        picks[j] = value;
                    }
                    // Unit j gets character picks[j]. The human player's unit gets aiLevel 0, and
                    // the others take their character's level, so picks[j] = 3 gives aiLevel 5.
                    // Every unit starts with that character's money.
                    for (int j = 0; j < picks.length; j++) {
                        this.gameData.units[j].character = picks[j];
                        this.gameData.units[j].offset = 0;
			if (this.gameData.units[j].character==this.userCharacter) {
			    this.gameData.units[j].aiLevel=0;
			}
			else {
			    this.gameData.units[j].aiLevel=this.aiLevels[picks[j]];
			}
			this.gameData.units[j].money=this.playerMoney[picks[j]];
                    }
                    // Columns 6 and 7 of a cell row are its map coordinates. The camera starts on
                    // cell 0, and because prev and target equal the current offset, there is no
                    // pending move.
                    this.cellX =  -GameScreen.toScreenX(this.gameData.cells[0][6], this.gameData.cells[0][7], this.mapData.length);
		    this.cellY= -GameScreen.toScreenY(this.gameData.cells[0][6], this.gameData.cells[0][7]);
                    this.prevCellX = this.cellX;
                    this.prevCellY = this.cellY;
                    this.targetX = this.cellX;
                    this.targetY = this.cellY;
                    this.needsInit = false;
                }
                break;
            }
            case 11: {
                // Shop list: the id comes from column 0, and an entry is enabled when column 1 is
                // above 0. shopTop resets the list's top position.
                boolean[] flags = new boolean[this.gameData.options.length];
                int[] ids = new int[this.gameData.options.length];
                for (int i = 0; i < this.gameData.options.length; i++) {
                    flags[i] = this.gameData.options[i][1] > 0;
                    ids[i] = this.gameData.options[i][0];
                }
                this.setOrder(ids, flags);
                this.orderIndex = 0;
                this.shopTop = 0;
                break;
            }
            case 13: {
                boolean[] flags = new boolean[this.gameData.options.length];
                for (int i = 0; i < this.gameData.options.length; i++) {
                    flags[i] = true;
                    if (this.gameData.options[i][0] == 0) {
                        flags[i] = false;
                    }
                }
                this.orderIndex = 0;
                break;
            }
            case 14:
                this.menuIndex = 0;
                break;
            case 15:
                this.menuIndex = 0;
                // Snapshots all four units on entering the screen, so later changes to the units
                // do not alter this data.
                this.playerIdsBackup = new int[]{this.gameData.units[0].character, this.gameData.units[1].character, this.gameData.units[2].character, this.gameData.units[3].character};
                if (this.showMoney) {
                    this.playerValuesBackup = new int[]{this.gameData.units[0].money, this.gameData.units[1].money, this.gameData.units[2].money, this.gameData.units[3].money};
                    break;
                }
                this.playerValuesBackup = new int[]{this.gameData.units[0].lastRound, this.gameData.units[1].lastRound, this.gameData.units[2].lastRound, this.gameData.units[3].lastRound};
                break;
            case 16:
                // Counts owned cells by owner id. Owner values outside 0 to 3, such as -1, are not
                // counted.
                this.cityCounts = new int[]{0, 0, 0, 0};
                for (int i = 0; i < this.gameData.cells.length; i++) {
                    if (this.gameData.cells[i][GameLogic.CELL_OWNER] > -1 && this.gameData.cells[i][GameLogic.CELL_OWNER] < 4) {
			this.cityCounts[this.gameData.cells[i][GameLogic.CELL_OWNER]]++;
                    }
                }
        }
        try {
            if (this.canvas.groupIds[state] != null) {
		this.canvas.loadGroup(this.canvas.groupIds[state]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The state being left is kept in prevStateId before stateId takes the new value.
        this.prevStateId = this.stateId;
        this.stateId = state;
        this.ready = true;
    }
    
    /**
     * Ids 8, 9, 10 and 14 are silent here; any other id plays soundFiles[id]. The volume passed is
     * volume times 10, so 100 becomes 1000 and 0 becomes 0.
     */
    final void playSound(short id, int repeat) {
        if (id != 9 && id != 10 && id != 14 && id != 8) {
	    this.soundPlayer.play(soundFiles[id], repeat, 10 * this.volume); 
        }
    }

    final void stopSound() {
        this.soundPlayer.stop();
    }
    /**
     * A null flags array enables every entry. A given flags array is stored as the same array and
     * should match order in length. The cursor always returns to the first entry.
     */
    private void setOrder(int[] order, boolean[] flags) {
        this.order = order;
        if (flags == null) {
	    this.orderFlags = new boolean[this.order.length];
	    for (int i = 0; i < this.order.length; i++) {
                this.orderFlags[i] = true;
	    }
        }
	else {
	    this.orderFlags = flags;
        }
        this.orderIndex = 0;
    }
    
    /**
     * action is a menu entry id. Ids 0 to 3 pick a character and start a new game in state 9. Id 4
     * toggles audio without changing screen. Ids 5 to 11 go to states 9, 5, 3, 6, 7, 2 and 14 in
     * turn. Any other id does nothing.
     */
    final void handleMenuAction(int action) {
	int nextState;
        switch (action) {
            case 0:
                this.userCharacter = 0;
                this.needsInit = true;
		nextState=9;
		break;
            case 1:
                this.userCharacter = 1;
                this.needsInit = true;
		nextState=9;
		break;
            case 2:
                this.userCharacter = 2;
                this.needsInit = true;
		nextState=9;
		break;    
            case 3:
                this.userCharacter = 3;
                this.needsInit = true;
		nextState=9;
		break;
            case 4:
                // Any positive volume counts as on, so the toggle sets it to 0; otherwise it goes
                // back to 100.
                if (this.volume > 0) {
                    this.volume = 0;
                    this.labels[4] = this.menuLabels[2];
                    return;
                }
                this.volume = 100;
                this.labels[4] = this.menuLabels[1];
                return;
            case 5:
                // needsInit is cleared whether or not loadGame found a record to read.
                this.loadGame();
                this.needsInit = false;
		nextState=9;
                break;
            case 6:
		nextState=5;
                break;              
            case 7:
		nextState=3;
                break;
            case 8:
		nextState=6;
		break;
            case 9:
		nextState=7;
                break;
            case 10:
                // Entry 10 reloads state 2 with menuMode 1, which shows Continue/Restart.
                this.menuMode = 1;
		nextState=2;
		break;	
            case 11:
		nextState=14;
		break;
            default:
		return;
        }
        this.loadState(nextState);
    }

    /**
     * Reads the unit's cell index from its offset and stamps the loop's lastUpdateTime as the move
     * start time. The current camera becomes prev, and that cell's negated screen position becomes
     * the target; cellX and cellY are left unchanged here.
     */
    final void movePlayerTo(int index) {
        int cell = this.gameData.units[index].offset;
        this.loop.lastUpdateTime = System.currentTimeMillis();
        this.prevCellX = this.cellX;
        this.prevCellY = this.cellY;
        this.targetX = -GameScreen.toScreenX(this.gameData.cells[cell][6], this.gameData.cells[cell][7], this.mapData.length);
        this.targetY = -GameScreen.toScreenY(this.gameData.cells[cell][6], this.gameData.cells[cell][7]);
    }

    /**
     * The result goes into the adjacent field instead of being returned. Any negative index
     * becomes the last cell, and any index at or past the length becomes 0. With 57 cells, from 57
     * and to 56 become 0 and 56, which match the pair {56, 0}.
     */
    final void checkAdjacent(int from, int to) {
        this.adjacent = false;
        if (from < 0) {
            from = this.gameData.cells.length - 1;
        }
	else if (from >= this.gameData.cells.length) {
	    from = 0;
        }
        if (to < 0) {
	    to = this.gameData.cells.length - 1;
        }
	else if (to >= this.gameData.cells.length) {
	    to = 0;
        }
        for (int k = 0; k < this.neighbors.length; k++) {
            if (from == this.neighbors[k][0] && to == this.neighbors[k][1] || from == this.neighbors[k][1] && to == this.neighbors[k][0]) {
                this.adjacent = true;
                return;
            }
        }
    }

    /**
     * Inserts the current turn and the character of unit packet[7] into the ascending list. Each
     * slot holding a larger round takes the carried entry, and the displaced entry is carried on.
     * The entry left over at the end is dropped. Because the test is strictly greater, an equal
     * round is placed after entries that already have it.
     */
    public final void sortRanking() {
        int value = this.gameData.turn;
        int owner = this.gameData.units[this.gameData.packet[7]].character;
        // Example: rounds {30, 50, 999, …} with turn 40. Slot 0 keeps 30. Slot 1 takes 40 and
        // carries 50. Slot 2 takes 50 and carries 999. No later slot is greater, so that 999 is
        // dropped.
        for (int i = 0; i < this.rankRounds.length; i++) {
            if (this.rankRounds[i] > value) {
                int swapRound = this.rankRounds[i];
		this.rankRounds[i]=value;
		value=swapRound;
                int swapId = this.rankIds[i];
		this.rankIds[i]=owner;
		owner=swapId;
            }
        }
    }

    final void saveRecord() {
        try {
            // The format is volume, then eight rounds, then eight ids, each followed by "|", which
            // gives 17 fields. With the defaults this is "100|999|…|0|1|2|3|0|1|2|3|".
            String data = this.volume + "|";
            for (int i = 0; i < 8; i++) {
                data = data + this.rankRounds[i] + "|";
            }
            for (int i = 0; i < 8; i++) {
                data = data + this.rankIds[i] + "|";
            }
            GameScreen.writeSaveData("monopoly", 1, data.getBytes());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    final void loadRecord() {
        try {
            if (GameScreen.recordStoreExists("monopoly")) {
                // A missing store or an empty record 1 leaves the defaults untouched. A parse
                // failure partway through keeps the fields already read, and the exception is
                // printed.
                String data = new String(GameScreen.readRecordOrEmpty("monopoly", 1));
                if (!data.equals("")) {
                    String[] parts = GameScreen.splitString(data, "|");
                    this.volume = Integer.parseInt(parts[0]);
                    // idx walks the fields in the order saveRecord wrote them: 1 to 8 are rounds,
                    // and 9 to 16 are ids.
                    int idx = 1;
                    for (int k = 0; k < 8; k++) {
                        this.rankRounds[k] = Integer.parseInt(parts[idx]);
			idx++;
                    }
                    for (int j = 0; j < 8; j++) {
                        this.rankIds[j] = Integer.parseInt(parts[idx]);
			idx++;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final void saveGame() {
        try {
            // An empty serialBuffer writes nothing and leaves saved unchanged.
            String data = this.gameData.serialBuffer.toString();
            if (!data.equals("")) {
                GameScreen.writeSaveData("monopoly", 2, data.getBytes());
                this.saved = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    final void loadGame() {
        try {
            byte[] bytes;
            String data;
            // The && chain assigns bytes and data only as far as needed. Record 2 must be longer
            // than 1 byte and its text longer than 10 characters, or the game is not loaded.
            if (GameScreen.recordStoreExists("monopoly") && (bytes = GameScreen.readRecordOrEmpty("monopoly", 2)).length > 1 && (data = new String(bytes)).length() > 10) {
                this.gameData.deserialize(data);
                this.saved = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Appends "@" before splitting, then emits piece k followed by args[k] when that argument
     * exists and is not null. If splitString cuts at each "@", messages[3] with args {"7"} becomes
     * "Dicing 7 point". Extra arguments beyond the pieces are ignored. The result is kept only in
     * lastText.
     */
    final void buildMessage(int index, String[] args) {
        String text = "";
	String[] parts;
	if ((parts = GameScreen.splitString(this.messages[index] + "@", "@")) != null) {
            for (int k = 0; k < parts.length; k++) {
                if (parts[k] != null || !parts[k].equals("")) {
                    text = text + parts[k];
                }
                if (k < args.length && args[k] != null) {
                    text = text + args[k];
                }
            }
        }
        if (this.lastText == null || this.lastText.hashCode() != text.hashCode()) {
            this.lastText = text;
        }
    }
    
    /**
     * Returns a value from min up to max minus 1. When max is not above min, it returns min
     * unchanged, so (0, 4) gives 0 to 3 and (5, 5) gives 5.
     */
    static int randomRange(int min, int max) {
        int value = min;
        if (max > min) {
            value += Math.abs(GameEngine.random.nextInt()) % (max - min);
        }
        return value;
    }

    /**
     * Always returns a new array one element longer, or a one-element array when values is null.
     * The caller must keep the returned array. value is narrowed to 16 bits by the cast.
     */
    static short[] appendShort(short[] values, int value) {
	short[] result;
        if (values != null) {
            result = new short[values.length + 1];
            System.arraycopy(values, 0, result, 0, values.length);
        }
	else {
            result = new short[1];
        }
	result[result.length - 1] = (short) value;
        return result;
    }

    /**
     * Called when entering state 3. It resets the static scroll position, sets lastIndex to -1 and
     * counter to 0, and marks the text for redrawing with dirtyFlag.
     */
    public final void resetText() {
        GameScreen.scrollReset();
        this.lastIndex = -1;
        this.counter = 0;
        this.dirtyFlag = true;
    }
}
