/*
 * Runs the leaderboard part of a MIDlet as a small state machine. It keeps each board's local top
 * ten and the account data in a record store, and fetches server leaderboards over HTTP POST on a
 * worker thread. Commands and the fire key set state, or set actionRequested and needsRedraw;
 * handleKey then rebuilds the screen with buildScreen and passes OK to advanceState, which reads
 * previousState to choose the next state or to start a request. startRequest fills url,
 * requestBody, requestType and requestPayload and starts run, which posts the request, parses the
 * JSON with parseResponse and hands the outcome to onRequestDone; that method chains login to
 * report to update and ends on the board list. buildScreen and response handling share fields
 * under the object's lock, and init must be called first because it sizes the arrays every other
 * method uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Screen that configures and manages the leaderboard screens.
 */
public final class LeaderboardScreen implements TokenHolder, ScreenListener, Runnable {
    /** No action handler. */
    private static final int ACTION_NONE = 0;
    /** Value that indicates it has not been set. */
    private static final int INVALID = -1;
    /** Parameter id for the account secret parameter. */
    private static final int QUERY_FPH = 0;
    /** Parameter id for the language parameter. */
    private static final int QUERY_LN = 1;
    /** Parameter id for the country parameter. */
    private static final int QUERY_CT = 2;
    /** Parameter id for the application id parameter. */
    private static final int QUERY_AID = 3;
    /** Parameter id for the version parameter. */
    private static final int QUERY_VER = 4;
    /** Parameter id for the device id parameter. */
    private static final int QUERY_DID = 5;
    /** Parameter id for the max top parameter. */
    private static final int QUERY_MAXTOP = 6;
    /** Parameter id for the max adjacent ranks parameter. */
    private static final int QUERY_MAXADJ = 7;
    /** Parameter id for the carrier id parameter. */
    private static final int QUERY_CID = 8;
    /** Leaderboard request: create account. */
    private static final int REQUEST_CREATE = 0x00000001;
    /** Leaderboard request: log in. */
    private static final int REQUEST_LOGIN = 0x00000002;
    /** Leaderboard request: report stats, or get leaders when there is nothing to report. */
    private static final int REQUEST_REPORT = 0x00000004;
    /** Leaderboard request: get leaders. */
    private static final int REQUEST_UPDATE = 0x00000005;
    /** Game MIDlet instance. */
    private GameMIDlet midlet;
    /** Screen manager instance. */
    private ScreenManager manager;
    /** Menu controller instance. */
    private MenuController menu;
    /** User-visible commands declarations. */
    private Command[] commands;
    /** Hides the back command on the account-created message. */
    private boolean retryBlocked = false;
    /** True when showing the local scores rather than the server ones. */
    private boolean localMode = true;
    /** Requested screen state. */
    private int state;
    /** Last built screen state. */
    private int previousState;
    /** State to return to on back. */
    private int returnState;
    /** Pending action released to the screen manager. */
    private int pendingAction = ACTION_NONE;
    /** Flag for command/key request. */
    private boolean actionRequested;
    /** Message to be displayed, if set. */
    private String message = "";
    /** State to go to after a message screen. */
    private int backState;
    /** Text id of the current input prompt. */
    private int promptId;
    /**
     * Selected row (when applicable) in a list-style screen.
     */
    private int selectedRow = 0;
    /** Per leaderboard title and column text ids. */
    private int[][] entries;
    /** Per leaderboard local scores. */
    private int[][][] scores;
    /** Per leaderboard display text rows from the server. */
    private String[][][] displayRows;
    /** Per leaderboard ranking information. */
    private int[][] rankInfo;
    /** Leaderboard count. */
    private int boardCount;
    /** Score columns per leaderboard. */
    private int scoreColumns;
    /** Global chips value from the server. */
    private int globalChips;
    /** Chips of the account from the server. */
    private int serverChips;
    /** Upload counter sent with score reports. */
    private int uploadCount;
    /** Number of games played. */
    private int gamesPlayed;
    /** Chips collected locally and not yet reported. */
    private int localChips;
    /** Account flags. */
    private int flags;
    /** Error code of the last response parse. */
    private int errorCode;
    /** Internal request error code. */
    private int lastError;
    /** Server result code. */
    private int resultCode;
    /** Hot text from the leaderboard response. */
    private String hotText = "";
    /** User login name, maybe null. */
    private String userName;
    /** User password string, maybe null. */
    private String secret;
    /** Server-supplied session token. */
    private String token;
    /** User PIN for login. */
    private String pin;
    /** Cancel current request flag. */
    private boolean cancelled;
    /** Response character set. */
    private String charset;
    /** Current POST url. */
    private String url;
    /** Current post request parameters. */
    private byte[] requestBody;
    /**
     * Request type. Lets asynchronous response processing know what the
     * request is, without having to retain the request parameters.
     */
    private int requestType;
    /** Context for processing the response. */
    private Object requestPayload;
    /** Server message, if set. */
    private String serverMessage;
    /** Parsed JSON response tree. */
    private JsonNode responseRoot;
    /** Network i/o thread. */
    private Thread worker;
    /** Set when the screen must be rebuilt. */
    private boolean needsRedraw = true;
    /** Query string fragments appended to the requests. */
    private static final String[] queryParams = new String[] {
        "&fph=",
        "&l=" + Strings.get(130),
        "&c=" + Strings.get(131),
        "&aid=YOUR_APP_ID",
        "&ver=",
        "&did=",
        "&maxtop=10",
        "&maxadj=1",
        "&cid="
    };
    
    // TokenHolder Methods
    
    public final String getToken() {
        // Holds the token the server returned at login, or the one loaded from the record store.
        // It is null when no account is held, after the account is removed, and after a failure
        // that resets the credentials.
        return this.token;
    }
    
    // ScreenListener Methods
    
    public final void init(GameMIDlet midlet, ScreenManager manager, MenuController menu) {
        // Must run before any other screen method. It sizes the score, rank and display arrays
        // from the MIDlet's entries table and only then loads saved progress, because loadProgress
        // reads straight into those arrays.
        this.midlet = midlet;
        this.manager = manager;
        this.menu = menu;
        this.entries = this.midlet.getEntries();
        this.boardCount = this.entries.length;
        // Each entries row holds the board title id followed by one text id per score column, so
        // the column count is the row length minus one; for example {title, colA, colB} gives 2.
        // At least one board must exist for entries[0] to be read.
        this.scoreColumns = this.entries[0].length - 1;
        // Each board keeps 11 rows: the ten shown places plus a spare slot that receives the entry
        // pushed off the bottom when submitScore inserts a new score.
        this.scores = new int[this.boardCount][11][this.scoreColumns];
        // One extra row, at index boardCount, holds the chip leaders board. readBoard fills slots
        // 0 to 3 from cols, rows, users and userrank, and slot 4 keeps a top value that is also
        // saved with progress.
        this.rankInfo = new int[boardCount + 1][5];
        loadProgress();
    }

    public final void buildScreen() {
        // The previous screen's commands are taken off the menu first, so a rebuild never leaves
        // the old soft keys next to the new ones.
        if (commands != null) {
            for(int i = 0; i < commands.length; i++) {
                this.menu.removeCommand(commands[i]);
            }
        }
        commands = null;
        StringBuffer text;
        int title = 0;
        // The pending message seeds the text, so screens that append to it (the message screen and
        // the local score list) show it first. Screens that replace the text drop it, and it is
        // cleared once the build ends either way.
        text = new StringBuffer(message);
        // Negative states are list or input screens, states 1 and 2 only queue a pending action,
        // and states 3 to 9 are text screens built from the title and text chosen below.
        switch (this.state) {
        case -4:
            // Text input.
            ListView.setTitle(null, Strings.get(this.promptId), 0, 0, 0, -1, -1, null);
            commands = new Command[]{
                new Command(Strings.get(7), Command.OK, 1),
                new Command(Strings.get(9), Command.BACK, 1)
            };
            // Both user name prompts prefill the stored name. The secret prompt prefills text id
            // 125 followed by text id 124, or by nothing when that lookup returns null. The second
            // argument to show is 0 only for the name prompts.
            switch (promptId) {
            case 102:
            case 103:
                // Prefill the user name.
                Prefs.setString(0, userName);
                this.manager.show(3, 0, commands);
                break;
            case 126:
                String s = Strings.get(124);
                if (s == null) {
                    s = "";
                }
                
                Prefs.setString(0, Strings.get(125) + s);
                this.manager.show(3, 1, commands);
                break;
            default:
                Prefs.setString(0, "");
                this.manager.show(3, 1, commands);
                break;
            }
            // Back from any prompt returns to the main list (-1).
            returnState = -1;
            break;
        case -3:
            {
                // List of leaderboards.
                int c = (localMode) ? boardCount : boardCount + 2;
                commands = new Command[]{
                    new Command(Strings.get(6), Command.OK, 1),
                    new Command(Strings.get(9), Command.BACK, 1)
                };
                // In server mode two rows follow the boards, one for chip leaders and one for the
                // account. advanceState maps a choice at or past boardCount to state 9 with
                // selectedRow reduced by boardCount; with three boards, row 4 gives state 9 and
                // selectedRow 1.
                ListView.open(c, null, Strings.get(91), 0, 0, 0, -1, -1, Prefs.labels);
                for(int i = 0; i < boardCount; i++) {
                    ListView.setRow(i, null, Strings.get(entries[i][0]), 0);
                }
                if (!localMode) {
                    ListView.setRow(boardCount, null, Strings.get(118), 0);
                    ListView.setRow(boardCount + 1, null, Strings.get(119), 0);
                }
                this.manager.show(0, c, commands);
                // The cursor is placed on selectedRow, so the list reopens on the board last
                // viewed. Back from a score screen resets selectedRow to 0 before this runs.
                Prefs.selected = this.selectedRow;
                returnState = -1;
                break;
            }
        case -2:
            // Account choice.
            commands = new Command[]{
                new Command(Strings.get(6), Command.OK, 1),
                new Command(Strings.get(9), Command.BACK, 1)
            };
            // Row 0 leads to account creation (name, then secret) and row 1 to login (name, then
            // PIN); advanceState runs both chains.
            ListView.open(2, null, Strings.get(91), 0, 0, 0, -1, -1, null);
            ListView.setRow(0, null, Strings.get(109), 0);
            ListView.setRow(1, null, Strings.get(110), 0);
            this.manager.show(0, 2, commands);
            Prefs.selected = 0;
            returnState = -1;
            break;
        case -1:
            {
                // Leaderboard main list.
                int c = ((this.token == null) || (this.token == "")) ? 3 : 4;
                commands = new Command[]{
                    new Command(Strings.get(6), Command.OK, 1),
                    new Command(Strings.get(9), Command.BACK, 1)
                };
                // Without a token the list has three rows, and the account row written at index 2
                // is overwritten by the final row at index c-1. The account row therefore only
                // appears with four rows, and advanceState sends choice 2 to removal only when a
                // token exists.
                ListView.open( c, null, Strings.get(91),
                               0, 0, 0, -1, -1, Prefs.labels);
                ListView.setRow(0, null, Strings.get(92), 0);
                ListView.setRow(1, null, Strings.get(94), 0);
                ListView.setRow(2, null,
                                Strings.get(97) + " (" +
                                this.userName + ")", 0);
                ListView.setRow(c-1, null, Strings.get(95), 0);
                this.manager.show(0, c, commands);
                Prefs.selected = 0;
                // Back from the main list goes to state 2, which leaves the screen through a
                // pending action.
                returnState = 2;
                break;
            }
        case 1:
            // States 1 and 2 build nothing of their own; releaseResources later hands
            // pendingAction to the screen manager and frees the server data.
            this.pendingAction = 1;
            break;
        case 2:
            this.pendingAction = 2;
            break;
        case 3:
            // Connecting.
            title = 98;
            // Cancel is the only command. onCommand marks the request cancelled, so run drops its
            // response, and returns to the main list through returnState.
            text = new StringBuffer(Strings.get(99));
            returnState = -1;
            commands = new Command[]{
                new Command(Strings.get(10), Command.CANCEL, 1)
            };
            break;
        case 4:
            {
                // Scores of one leaderboard.
                title = this.entries[this.selectedRow][0];
                // selectedRow indexes the board here, and entries[board][0] is its title text id.
                if (localMode) {
                    // Local mode prints places 1 to 10 only; the spare eleventh row is never
                    // shown. Each value goes through formatScore with the board and column index.
                    for (int row = 0; row < 10; row++) {
                        text.append((row + 1) + ". ");
                        for (int col = 0; col < this.scoreColumns; col++) {
                            text.append(" " +
                                this.midlet.formatScore(selectedRow, col,
                                this.scores[selectedRow][row][col]) + " ");
                        }
                        text.append("\\n");
                    }
                    if (this.scoreColumns > 1) {
                        text.append("\\n" + Strings.get(121) + "\\n");
                        for (int col = 1; col <= this.scoreColumns; col++) {
                            text.append("  " + Strings.get(this.entries[this.selectedRow][col]));
                        }
                    }
                    text.append("\\n\\n" + Strings.get(111) + ": " + this.localChips);
                } else {
                    // Server rows run until the first row whose rank cell is null, at most 11
                    // rows. readBoard has already turned each cell to text: index 0 is the rank,
                    // index 1 the user, and the score columns start at index 2.
                    for (int row = 0; (row < 11) && (this.displayRows[this.selectedRow][row][0] != null); row++) {
                        text.append(this.displayRows[selectedRow][row][0] + ". " +
                                    this.displayRows[selectedRow][row][1] + ":\\n   ");
                        for (int col = 2; col < this.scoreColumns + 2; col++) {
                            text.append(this.displayRows[this.selectedRow][row][col] + "  ");
                        }
                        text.append("\\n");
                    }
                    if (this.scoreColumns > 1) {
                        text.append("\\n" + Strings.get(121) + "\\n");
                        for (int col = 1; col <= this.scoreColumns; col++) {
                            text.append("  " + Strings.get(this.entries[selectedRow][col]));
                        }
                    }
                    // Slot 3 is the user's rank and slot 2 the user count, as read by readBoard.
                    // The line is left out when the rank is zero or was absent from the response.
                    int userRank = this.rankInfo[this.selectedRow][3];
                    if (userRank > 0) {
                        text.append("\\n\\n" +
                            Strings.format(115,
                            new String[]{"" + this.rankInfo[this.selectedRow][3], "" + this.rankInfo[this.selectedRow][2]}));
                    }
                    text.append("\\n\\n" + this.hotText);
                }
                // Next (text 120) is offered when there is more than one board, and always in
                // server mode, where it also leads on to the chip leaders and account screens;
                // Back then returns to the board list. A single local board has only Back, which
                // goes to the main list.
                if ((this.boardCount > 1) || (!localMode)) {
                    commands = new Command[]{
                        new Command(Strings.get(120), Command.OK, 1),
                        new Command(Strings.get(9), Command.BACK, 1)
                    };
                    returnState = -3;
                } else {
                    commands = new Command[]{
                        new Command(Strings.get(9), Command.BACK, 1)
                    };
                    returnState = -1;
                }
                break;
            }
        case 5:
            // Confirm removing the account.
            title = 116;
            returnState = -1;
            // OK here reaches advanceState, which wipes the credentials, saves and leaves through
            // state 2.
            text = new StringBuffer(Strings.get(117));
            commands = new Command[]{
                new Command(Strings.get(7), Command.OK, 1),
                new Command(Strings.get(9), Command.BACK, 1)
            };
            break;
        case 6:
            title = 95;
            // Text id 96 is formatted with text id 0 as its single argument.
            text = new StringBuffer(Strings.format(96, new String[]{Strings.get(0)}));
            returnState = -1;
            commands = new Command[]{
                new Command(Strings.get(9), Command.BACK, 1)
            };
            break;
        case 7:
            // Request error.
            title = 100;
            // onRequestDone sets message to the server's text or to text id 138 before it switches
            // to this state.
            if (this.message == null) {
                this.message = "";
            }

            text = new StringBuffer(
                    Strings.get(101) + "\\n\\n" + this.message);
            // Back from an error leaves the screen through state 2 rather than returning to the
            // main list.
            returnState = 2;
            commands = new Command[]{
                new Command(Strings.get(9), Command.BACK, 1)
            };
            break;
        case 8:
            // Message, then go on to backState.
            title = 107;
            returnState = 2;
            // After a successful account creation retryBlocked is set, so only OK is offered and
            // the user must go on to backState. Other messages also offer Back, which leaves
            // through state 2.
            if (retryBlocked) {
                commands = new Command[]{
                    new Command(Strings.get(7), Command.OK, 1)
                };
            } else {
                commands = new Command[]{
                    new Command(Strings.get(7), Command.OK, 1),
                    new Command(Strings.get(9), Command.BACK, 1)
                };
            }
            break;
        case 9:
            {
                // Server summaries: chip leaders or account chips.
                if (selectedRow == 0) {
                    // selectedRow is 0 or 1 here, set by advanceState from the board list or by
                    // cycling with Next. Row 0 shows the chip leaders stored at index boardCount,
                    // using their rank, user and chips cells.
                    text = new StringBuffer("");
                    title = 118;
                    for (int row = 0; (row < 11) && (this.displayRows[this.boardCount][row][0] != null); row++) {
                        text.append("  " + this.displayRows[this.boardCount][row][0] +
                                    ". " + this.displayRows[this.boardCount][row][1] + ": " +
                                    this.displayRows[this.boardCount][row][2] + "\\n");
                    }
                    int userRank = rankInfo[this.boardCount][3];
                    if (userRank > 0) {
                        text.append("\\n" +
                            Strings.format(115, new String[]{
                                         "" + this.rankInfo[this.boardCount][3],
                                         "" + this.rankInfo[this.boardCount][2]}));
                    }
                    text.append("\\n\\n" + this.hotText);
                } else {
                    // Row 1 summarises the account: the name, its chips and the global chips
                    // value, all taken from the last leaderboard response by readSummary.
                    title = 119;
                    text = new StringBuffer(Strings.get(122) + ": " + this.userName +
                                "\\n" + "\\n" +
                                Strings.get(0) + " " + Strings.get(112) + ": " +
                                this.serverChips + "\\n" +
                                Strings.get(113) + ": " + this.globalChips +
                                "\\n" + "\\n" + this.hotText);
                }
                // Back from either summary returns to the board list.
                returnState = -3;
                commands = new Command[]{
                    new Command(Strings.get(120), Command.OK, 1),
                    new Command(Strings.get(9), Command.BACK, 1)
                };
                break;
            }
        default:
            break;
        }
        // Lists only reset their cursor here. Every text state other than 2 is shown as a titled
        // text view with the commands chosen above.
        if (this.state < 0) {
            ListView.moveCursor(0);
        } else if (this.state != 2) {
            this.manager.show(1, 1, commands);
            ListView.setTitle(null, Strings.get(title), 0, 0, 0, -1, -1, null);
            ListView.setText(text.toString());
        }
        // previousState records the screen just built, because handleKey sets state to 0 right
        // after this. advanceState, Cancel and the fire-key handling read previousState to know
        // which screen the input belongs to.
        message = "";
        previousState = state;
        needsRedraw = false;
    }

    public final void advanceState() {
        // Prefs.selected is the row picked on the list just shown; it only matters for list
        // screens.
        int t = Prefs.selected;
        switch (previousState) {
        case -4:
            // Two prompt chains run here: 102 (name) leads to 104 (PIN) and then a login request,
            // and 103 (name) leads to 126 (secret) and then an account creation request.
            switch (promptId) {
            case 102:
                userName = Prefs.getString(0);
                state = -4;
                promptId = 104;
                break;
            case 103:
                userName = Prefs.getString(0);
                state = -4;
                promptId = 126;
                break;
            case 104:
                pin = Prefs.getString(0);
                startRequest(REQUEST_LOGIN);
                break;
            case 126:
                secret = Prefs.getString(0);
                int j;
                // Every plus sign is removed from the secret before it is sent; for example a+b+c
                // becomes abc.
                while ((j = secret.indexOf("+")) > -1) {
                    secret = secret.substring(0, j) + secret.substring(j + 1);
                }
                startRequest(REQUEST_CREATE);
                break;
            default:
                break;
            }
            break;
        case -3:
            // Rows past the boards are the two server summary rows.
            this.selectedRow = t;
            if (this.selectedRow >= this.boardCount) {
                state = 9;
                selectedRow = t - this.boardCount;
            } else {
                state = 4;
            }
            break;
        case -2:
            // Choice 1 (login) shows message 114 before the name prompt. Choice 0 (create) first
            // clears flags, upload count, PIN, token and secret and saves. It keeps userName so
            // the name prompt can prefill it.
            if (t == 1) {
                state = 8;
                this.message = Strings.get(114);
                backState = -4;
                promptId = 102;
            } else {
                this.flags = 0;
                this.uploadCount = 0;
                this.pin = null;
                this.token = null;
                this.secret = null;
                saveProgress();
                state = 8;
                this.message = Strings.get(127);
                backState = -4;
                promptId = 103;
            }
            break;
        case -1:
            // Choice 0 shows local scores: the board list when there are several boards, otherwise
            // the single board directly. Choice 1 switches to server mode and starts a report when
            // a token exists; without one it shows message 108 and then the account choice.
            if (t == 0){
                localMode = true;
                if (boardCount > 1) {
                    state = -3;
                } else {
                    state = 4;
                }
            } else if (t == 1) {
                this.localMode = false;
                if ((this.token != null) && !token.equals("")) {
                    startRequest(REQUEST_REPORT);
                } else {
                    retryBlocked = false;
                    this.message = Strings.get(108);
                    state = 8;
                    backState = -2;
                }
            } else if ((t == 2) && (token != null) && !token.equals("")) {
                // Choice 2 asks to remove the account only when a token exists. Every other
                // choice, including row 2 of the three-row list, gives the state 6 screen.
                state = 5;
            } else {
                state = 6;
            }
            break;
        case 4:
            // Next on a score screen moves to the following board. In local mode it wraps from the
            // last board to board 0; in server mode it goes on to the chip leaders screen (state
            // 9, row 0).
            this.selectedRow++;
            if ((this.selectedRow >= this.boardCount) && localMode) {
                this.selectedRow = 0;
                state = 4;
            } else if (this.selectedRow >= this.boardCount) {
                this.selectedRow = 0;
                state = 9;
            } else {
                state = previousState;
            }
            break;
        case 5:
            // A confirmed removal clears the credentials and the counters and saves them; userName
            // is kept.
            this.flags = 0;
            this.uploadCount = 0;
            this.pin = null;
            this.token = null;
            this.secret = null;
            saveProgress();
            state = 2;
            break;
        case 8:
            state = this.backState;
            break;
        case 9:
            // Next on a summary screen steps from chip leaders to the account summary and then
            // back to the first board. Next therefore cycles through the boards, chip leaders, the
            // account and board 0 again.
            this.selectedRow++;
            if (this.selectedRow == 2) {
                this.selectedRow = 0;
                state = 4;
            } else {
                state = 9;
            }
            break;
        default:
            break;
        }
        // Every path makes the next handleKey rebuild the screen for the new state.
        needsRedraw = true;
    }

    public final int submitScore(int selectedRow, int[] scoreValues, String predefPassword) {
        // A board index of -1 only adds scoreValues[0] to the local chips and reports place 1
        // every time.
        if (selectedRow == -1) {
            // Chips only, no score entry.
            this.localChips += scoreValues[0];
            saveProgress();
            return 1;
        }
        // Places are kept in descending order of column 0. The new entry goes above the first row
        // it strictly beats, so equal scores stay ahead of it.
        this.gamesPlayed++;
        for (int row = 0; row < 10; row++) {
            if (scoreValues[0] > this.scores[selectedRow][row][0]) {
                for (int c = 0; c < this.scoreColumns; c++){
                    // For each column the rows from the insertion point down shift one place, and
                    // the old tenth row lands in spare row 10. Example: column 0 holding 50, 40,
                    // 30 and a new 45 inserts at row 1, giving 50, 45, 40, 30 and returning place
                    // 2.
                    for (int i = 10; i > row; i--) {
                        this.scores[selectedRow][i][c] = this.scores[selectedRow][i - 1][c];
                    }
                    this.scores[selectedRow][row][c] = scoreValues[c];
                }
                saveProgress();
                // Remembering the board lets the score screen open on it.
                this.selectedRow = selectedRow;
                return row + 1;
            }
        }
        // Didn't make the top 10.
        return 11;
    }
    
    public final void handleKey(int keyCode, int keyAction) {
        // The screen is rebuilt once per state change: state is set to 0 afterwards and
        // buildScreen clears needsRedraw. The lock keeps a response handled by run from changing
        // state during the build.
        if ((state != 0) && needsRedraw) {
            synchronized (this) {
                buildScreen();
                state = 0;
            }
        }
        // An OK command or an intercepted fire key is consumed here by advanceState instead of
        // being forwarded to the manager.
        if (actionRequested) {
            advanceState();
            actionRequested = false;
        } else {
            manager.onKeyPressed(keyCode, keyAction);
        }
    }

    public final void releaseResources() {
        // This only acts after state 1 or 2 has queued an action. Server text, commands and the
        // request context are dropped before the manager is told, and pendingAction is cleared so
        // the hand-off happens once.
        if (pendingAction != ACTION_NONE) {
            displayRows = null;
            serverMessage = null;
            hotText = null;
            if (commands != null) {
                for(int i = 0; i < commands.length; i++) {
                    this.menu.removeCommand(commands[i]);
                }
            }
            commands = null;
            requestPayload = null;
            manager.onSoftKey(pendingAction);
            pendingAction = ACTION_NONE;
            System.gc();
        }
    }

    public final void paint(Graphics g, boolean repaint) {
        ListView.paint(g);
    }

    public final void onCommand(Command command) {
        switch (command.getCommandType()) {
        case Command.BACK:
            // Back resets the board index and goes to the returnState of the screen shown.
            selectedRow = 0;
            state = returnState;
            break;
        case Command.CANCEL:
            // On a text input, Cancel goes to the manager. Elsewhere it sets cancelled and drops
            // the worker reference. The thread keeps running, but run checks cancelled under the
            // lock and skips handling its result.
            if (previousState == -4) {
                manager.onCommandSelected(command);
            } else {
                if (worker != null) {
                    // cancel the worker thread.
                    cancelled = true;
                    worker = null;
                }
                state = returnState;
            }
            break;
        case Command.OK:
            // OK is acted on later, in handleKey, through advanceState.
            actionRequested = true;
            break;
        case Command.EXIT:
            midlet.notifyDestroyed();
            break;
        default:
            break;
        }
        needsRedraw = true;
    }

    public final void resume() {
        // A preference value 11 equal to 1 opens the main list and is reset to 0. Any other value
        // goes straight to server mode: it reports when a token exists and otherwise shows message
        // 108 before the account choice.
        if (Prefs.getValue(11) == 1) {
            state = -1;
            Prefs.setValue(11, 0);
        } else {
            localMode = false;

            if ((token != null) && !token.equals(""))
            {
                state = 3;
                startRequest(REQUEST_REPORT);
            } else  {
                retryBlocked = false;
                this.message = Strings.get(108);
                state = 8;
                backState = -2;
            }
        }
        
        needsRedraw = true;
    }

    public final void onKeyReleased(int keyCode, int keyAction) {
        // The 5 key and the fire action act as OK on every screen except text input, where every
        // key goes to the manager so it can be typed.
        if (((keyCode != Canvas.KEY_NUM5) && (keyAction != Canvas.FIRE)) ||
                (previousState == -4)) {
            manager.onKeyReleased(keyCode, keyAction);
        } else {
            // intercept the fire key and make it mimic the soft key.
            actionRequested = true;
        }
    }

    public final void onKeyRepeat(int keyCode, int keyAction) {
    }
    
    // OTHER METHODS
    
    /**
     * Retrieve the saved values from the "ml" record store
     * in the order written by saveProgress().
     *
     * @return <code>true</code> if values were loaded,
     * <code>false</code> if not
     */
    private boolean loadProgress() {

        // Fields are read in exactly the order saveProgress writes them, and an empty string
        // stands for null. The size of the score block depends on boardCount and scoreColumns, so
        // it must match the layout the record was written with.
        try {
            // Opening with createIfNecessary false throws when nothing was saved yet. That case,
            // and any short or unreadable record, ends in the catch with a false result, possibly
            // after some fields were already set.
            RecordStore rs = RecordStore.openRecordStore("ml", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            this.uploadCount = in.readInt();
            this.gamesPlayed = in.readInt();
            this.localChips = in.readInt();
            this.flags = in.readInt();
            this.userName = in.readUTF();
            if (this.userName.length() == 0) {
                this.userName = null;
            }
            this.secret = in.readUTF();
            if (this.secret.length() == 0) {
                this.secret = null;
            }
            this.token = in.readUTF();
            if (this.token.length() == 0) {
                this.token = null;
            }
            for (int b = 0; b < this.boardCount; b++) {
                for (int s = 0; s < this.scores[0].length; s++) {
                    for (int c = 0; c < this.scoreColumns; c++) {
                        scores[b][s][c] = in.readInt();
                    }
                }
            }
            for (int b = 0; b < this.boardCount; b++) {
                // Only slot 4 of rankInfo is persisted, one int per regular board; the chip
                // leaders row is not saved.
                this.rankInfo[b][4] = in.readInt();
            }
            in.close();
            return true;
        } catch(Exception ex) {
        }
        return false;
    }

    /**
     * Write the account data and local scores as the single
     * record of the "ml" record store.
     */
    private void saveProgress() {
        // The record holds four ints (upload count, games, chips, flags), then three UTF strings
        // with null written as empty, then every score row including the spare one, then rankInfo
        // slot 4 per board.
        try {
            ByteArrayOutputStream byteStream =
                    new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeInt(uploadCount);
            out.writeInt(gamesPlayed);
            out.writeInt(localChips);
            out.writeInt(flags);
            if (this.userName == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(this.userName);
            }
            if (this.secret == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(this.secret);
            }
            if (this.token == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(this.token);
            }
            for (int b = 0; b < this.boardCount; b++) {
                for (int s = 0; s < this.scores[0].length; s++) {
                    for (int c = 0; c < this.scoreColumns; c++) {
                        out.writeInt(scores[b][s][c]);
                    }
                }
            }
            for (int b = 0; b < this.boardCount; b++) {
                out.writeInt(this.rankInfo[b][4]);
            }
            byte[] rec = byteStream.toByteArray();
            // The record is replaced in place, so a failed write keeps the saved one.
            RecordStore rs = RecordStore.openRecordStore("ml", true);
            // A new store gets its first record through addRecord, which RMS numbers 1. Later
            // saves overwrite record 1, the id loadProgress reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(rec, 0, rec.length);
            } else {
                rs.setRecord(1, rec, 0, rec.length);
            }
            rs.closeRecordStore();
            out.close();
            byteStream.close();
        }
        catch (Exception ex) {}
    }

    
    private void onRequestDone(int id, boolean ok) {
        // On failure, result code 100 or 200, or the lastError 10002 that run sets for unexpected
        // exceptions, discards the stored name, secret and token, empties the PIN and saves. The
        // next server visit then asks for an account again.
        if (!ok) {
            if ((resultCode == 100) ||
                (resultCode == 200) || (lastError == 10002)) {
                userName = null;
                secret = null;
                token = null;
                this.pin = "";
                saveProgress();
                lastError = 0;
            }
            
            // The error screen shows the server's msg text when the response had one, otherwise
            // text id 138.
            if (serverMessage == null) {
                
                this.message = Strings.get(138);
            } else {
                this.message = serverMessage;
            }
            
            this.state = 7;
        } else {
            switch (id) {
            // After creation, the message screen (text 106 with the name) can only be confirmed,
            // and it leads back to the account choice.
            case REQUEST_CREATE:
            {
                this.retryBlocked = true;
                backState = -2;
                message = Strings.format(106,
                        new String[]{userName});
                state = 8;
                this.menu.setBusy(true);
            }
            break;
            // A fresh login is followed by the report request, which in turn chains into the
            // leaderboard fetch.
            case REQUEST_LOGIN:
            {
                // Just signed in. Get the latest update.
                startRequest(REQUEST_REPORT);
            }
            break;
            case REQUEST_REPORT:
                {
                // The display table is allocated here: one set of rows per board plus the chip
                // leaders, 11 rows each, and cells for the score columns plus rank and user. The
                // fetch that follows fills it.
                displayRows = new String[boardCount + 1][11][scoreColumns + 2];
                startRequest(REQUEST_UPDATE);
            }
            break;
            case REQUEST_UPDATE:
                {
                // The loop includes index boardCount, the chip leaders board. Boards that
                // readBoard cannot find keep null rows, which the score screens treat as empty.
                for (int i = 0; i <= this.boardCount; i++) {
                    readBoard(i);
                }
                // The parsed tree is only needed by readBoard, so it is released. Saving stores
                // the new slot 4 values.
                this.responseRoot = null;
                saveProgress();

                this.menu.setBusy(true);
                this.state = -3;
            }
            break;
            default:
                break;
            }
        }
        needsRedraw = true;
    }

    /**
     * Start a request on the worker thread.
     *
     * @return zero, or an error code if the request was not started
     */
    private int startRequest(int reqMode) {
        // This runs on the UI path and, for chained requests, on the worker thread from inside
        // onRequestDone. The connecting screen is requested before any check.
        this.state = 3;
        this.menu.setBusy(false);
        
        // Create and login are refused with 10009 while a worker is set. Report and update still
        // start, as happens when onRequestDone chains them from the worker that is still running.
        if ((this.worker != null) &&
            ((reqMode == REQUEST_CREATE) || (reqMode == REQUEST_LOGIN))) {
            return 10009;
        }
        
        // cancelled is cleared so that a request started after a cancel is processed again.
        this.cancelled = false;
        this.requestType = reqMode;
        switch (reqMode) {
        case REQUEST_CREATE:
            this.url = "http://leaderboard.example/services/createAccount?";
            // Device and carrier ids come from application properties and fall back to 0 when
            // absent.
            String deviceId = this.midlet.getAppProperty("Device-ID");
            if (deviceId == null) {
                deviceId = "0";
            }
            String carrierId = midlet.getAppProperty("Carrier-ID");
            if (carrierId == null) {
                carrierId = "0";
            }
            String locale = System.getProperty("microedition.locale");
            if ((locale != null) &&(locale.length() == 5)) {
                locale.substring(3);
            }
            // The body is built from queryParams fragments. The user name and secret go through
            // encode, and the other values are appended as they are.
            this.requestBody = ("un=" + encode(userName) +
                        queryParams[QUERY_FPH] + encode(secret) +
                        queryParams[QUERY_LN] + queryParams[QUERY_CT] + "" +
                        queryParams[QUERY_AID] + queryParams[QUERY_VER] +
                        midlet.getAppProperty("MIDlet-Version") +
                        queryParams[QUERY_DID] + deviceId +
                        queryParams[QUERY_CID] + carrierId
                        ).getBytes();
            // Name and secret are stored once the account is created.
            this.requestPayload = new Object[]{userName, secret};
            break;
        case REQUEST_LOGIN:
            this.url = "http://leaderboard.example/services/login?";
            this.requestBody = ("un=" + encode(userName) +
                        "&pin=" + encode(pin) +
                        queryParams[QUERY_AID] + queryParams[QUERY_VER] +
                        midlet.getAppProperty("MIDlet-Version")).getBytes();
            // Preserve username.
            this.requestPayload = userName;
            break;
        case REQUEST_REPORT:
            // With chips to report, the stats are posted together with the upload and game
            // counters. The null payload is what parseResponse checks before it resets those
            // counters after success.
            if (localChips > 0) {
                String jsonStats = buildStatsJson();
                if (jsonStats == null) {
                    return 10004;
                }
                this.url = "http://leaderboard.example/services/reportStats?";
                this.requestBody = ("tok=" + token + queryParams[QUERY_AID] +
                                    queryParams[QUERY_VER] + midlet.getAppProperty("MIDlet-Version") +
                                    "&ucnt=" + uploadCount + "&ngame=" + gamesPlayed +
                                    "&chips=" + localChips + "&data=" + jsonStats).getBytes();
                this.requestPayload = null;
            } else {
                // With nothing to report, the leaderboard is fetched instead, and the non-null
                // payload makes parseResponse skip the counter reset. Either way onRequestDone
                // then issues REQUEST_UPDATE.
                this.url = "http://leaderboard.example/services/getLeaderBoard?";
                String param =
                        ("&tok=" + token + queryParams[QUERY_AID] +
                            queryParams[QUERY_VER] + midlet.getAppProperty("MIDlet-Version") +
                            queryParams[QUERY_MAXTOP] +
                            queryParams[QUERY_MAXADJ] +
                            "&table=");
                
                // Boards are named T-0 to T-(n-1) in a comma list; three boards give T-0,T-1,T-2.
                String table = param + "T-0";
                for (int b = 1; b < this.boardCount; b++) {
                    table = table + ",T-" + b;
                }
                this.requestBody = table.getBytes();
                this.requestPayload = this;
            }
            break;
        case REQUEST_UPDATE:
            this.url = "http://leaderboard.example/services/getLeaderBoard?";
            String param =
                    ("&tok=" + this.token + queryParams[QUERY_AID] +
                        queryParams[QUERY_VER] + midlet.getAppProperty("MIDlet-Version") +
                        queryParams[QUERY_MAXTOP] +
                        queryParams[QUERY_MAXADJ] +
                        "&table=");
            // This is the same board list as the leaderboard branch of REQUEST_REPORT. This
            // response is the one kept and read into displayRows.
            String table = param + "T-0";
            for (int b = 1; b < this.boardCount; b++) {
                table = table + ",T-" + b;
            }
            this.requestBody = table.getBytes();
            this.requestPayload = this;
            break;
        default:
            break;
        }
        // serverMessage is cleared before the thread starts, so an earlier message cannot show up
        // on this request's error screen.
        this.worker = new Thread(this);
        this.serverMessage = null;
        this.worker.start();
        return 0;
    }

    /**
     * Form-encode a typed value: letters and digits stay, every other
     * byte of its UTF-8 form becomes %XX.
     */
    private static String encode(String value) {
        // Example: the name a b becomes a%20b, and é, whose UTF-8 form is two bytes, becomes
        // %C3%A9. The high nibble picks the first hex digit and the low nibble the second.
        StringBuffer encoded = new StringBuffer();
        try {
            byte[] bytes = String.valueOf(value).getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xff;
                if (((b >= 'a') && (b <= 'z')) || ((b >= 'A') && (b <= 'Z')) ||
                    ((b >= '0') && (b <= '9'))) {
                    encoded.append((char)b);
                } else {
                    encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                           .append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        return encoded.toString();
    }

    private String buildStatsJson() {
        // For each board, an object keyed T-b names its sort key T-b-C-0 and order d, plus a table
        // with one single-value array per column holding row 0, the board's best entry. One board
        // with two columns and top row 500 and 3 gives
        // {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[500]},{"T-0-C-1":[3]}]}}.
        StringBuffer json = new StringBuffer("{");
        for (int b = 0; b < this.boardCount; b++) {
            if (b > 0) {
                json.append(",");
            }
            json.append("\"T-" + b + "\":{\"key\":\"T-" + b +
                        "-C-0\",\"order\":\"d\",\"table\":[");
            for (int col = 0; col < this.scoreColumns; col++) {
                if (col > 0) {
                    json.append(",");
                }
                json.append("{\"T-" + b + "-C-" + col + "\":[" +
                            this.scores[b][0][col] + "]}");
            }
            json.append("]}");
        }
        json.append("}");
        return json.toString();
    }

    private boolean parseResponse(int requestType, byte data[],
                                  Object requestPayload) {
        String s;
        // The charset that run took from the content-type header is used when set; an unsupported
        // name falls back to the platform default.
        if (this.charset == null) {
            s = new String(data);
        } else {
            try {
                s = new String(data, this.charset);
            } catch (UnsupportedEncodingException e) {
                s = new String(data);
            }
        }
        JsonNode tree, node;
        tree = JsonNode.parse(s);
        // errorCode is reset for each response; a tree that fails to parse returns before any
        // field changes.
        this.errorCode = 0;
        if (tree == null) {
            
            return false;
        }

        // Only a login response must carry tok. Without it, errorCode 10204 makes the response
        // fail even when retc is 0.
        if (requestType == REQUEST_LOGIN) {
            // Login requires a token.
            node = tree.get("tok", true);
            if (node != null) {
                this.token = (String)node.value;
            } else {
                this.errorCode = 10204;
            }
        }
        
        node = tree.get("msg", true);
        if (node != null) {
            // Server messages replace the default "server error" message.
            this.serverMessage = (String)node.value;
        }
        node = tree.get("retc", true);
        if (node != null) {
            // retc is narrowed to short before it is compared.
            this.resultCode =
                    (short)((Integer)node.value).intValue();
            // Account side effects apply only on retc 0. The return value below also requires no
            // parse error and no lastError.
            if (this.resultCode == 0) {
                switch (requestType) {
                case REQUEST_CREATE:
                    {
                        // startRequest built this pair from the name and secret typed for this
                        // request.
                        Object[] pair = (Object[])requestPayload;
                        this.uploadCount = 1;
                        this.userName = (String)pair[0];
                        this.secret = (String)pair[1];
                        this.flags |= 1;
                        saveProgress();
                    }
                    break;
                case REQUEST_LOGIN:
                    this.userName = (String)requestPayload;
                    // When no secret is held, login stores - in its place, and the upload counter
                    // starts at 1 if it was 0.
                    if ((this.secret == null) || (secret == "")) {
                        this.secret = "-";
                    }
                    this.flags |= 1;
                    if (this.uploadCount == 0) {
                        this.uploadCount = 1;
                    }
                    saveProgress();
                    break;
                case REQUEST_REPORT:
                    // A successful report indicates the chips went through; with no
                    // chips to report the request only fetched the leaderboard.
                    if (requestPayload != null) {
                        break;
                    }
                    this.gamesPlayed = 0;
                    this.localChips = 0;
                    this.uploadCount++;
                    saveProgress();
                    break;
                case REQUEST_UPDATE:
                    // readSummary keeps the tree for readBoard, and it returns 0 on every path.
                    if (readSummary(tree) != 0) {
                        return false;
                    }
                    break;
                default:
                    break;
                }
            }
            return (this.resultCode == 0) && (errorCode == 0)
                    && (lastError == 0);
        }
        // A response without retc counts as a failure.
        return false;
    }

    public final void run() {
        // This is the body of the worker thread that startRequest starts. It sends one POST of
        // requestBody to url, then handles the response under the same lock that handleKey uses.
        HttpConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(this.url);
            // url and requestBody are dropped once used, so a request chained from onRequestDone
            // sets fresh values.
            this.url = null;
            conn.setRequestProperty("User-Agent", "Sample Games");
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept-Language",
                    Strings.get(130));
            conn.setRequestProperty("Host",
                    "leaderboard.example");
            out = conn.openOutputStream();
            out.write(requestBody);
            try {
                out.close();
            } catch (Exception ex) {
            }
            
            this.requestBody = null;
            
            in = conn.openInputStream();
            try {
                // The charset is whatever follows charset= in the content-type header. A missing
                // header leaves it null through the catch.
                charset = conn.getHeaderField("content-type");
                charset = charset.substring(charset.indexOf(
                        "charset=") + "charset=".length());
            } catch (Exception e) {
                charset = null;
            }
            ByteArrayOutputStream byteStream =
                    new ByteArrayOutputStream();
            int data;
            // The response is read one byte at a time until the end of the stream.
            while ((data = in.read()) != -1) {
                byteStream.write(data);
            }
            byte[] rawBytes = byteStream.toByteArray();
            try {
                byteStream.close();
                in.close();
            } catch (Exception e) {
            }
            // Parsing and the state changes happen under the lock, so handleKey never rebuilds
            // while they run. The response body has already been read in full before the cancelled
            // check.
            synchronized (this) {
                if (!cancelled) {
                    // A cancelled request is dropped without processing.
                    boolean succeeded =
                            parseResponse(requestType, rawBytes, requestPayload);
                    onRequestDone(requestType, succeeded);

                }
            }
        } catch (IOException ex) {
            // A network failure reports a plain failure; resultCode and lastError then decide
            // whether the credentials are dropped.
            synchronized (this) {
                if (!cancelled) {
                    onRequestDone(requestType, false);
                }
            }
        } catch (Exception ex) {
            synchronized (this) {
                if (!cancelled) {
                    // Any other exception, such as a JSON value of the wrong type, sets lastError
                    // 10002. onRequestDone treats that as a reason to discard the credentials.
                    this.lastError = 10002;
                    onRequestDone(requestType, false);
                }
            }
        }
        try {
            out.close();
            in.close();
        } catch (Exception ex) {
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException ex) {
            }
        }
        // When onRequestDone chained a new request, worker already points to the new thread and is
        // left alone.
        if (this.worker == Thread.currentThread()) {
            this.worker = null;
        }
        System.gc();
    }
    
    /**
     * Read the summary values of a leaderboard response and keep
     * the response for reading the boards.
     *
     * @param data The leaderboard response freshly retrieved from the server.
     * @return non-zero error code, or zero if no problems.
     */
    private int readSummary(JsonNode data) {
        // hotc, gchips and chips overwrite the shown summary only when present; otherwise the
        // earlier values stay.
        JsonNode response = data.get("hotc", true);
        if (response != null) {
            this.hotText = (String)response.value;
        }
        
        response = data.get("gchips", true);
        if (response != null) {
            this.globalChips = ((Integer)response.value).intValue();
        }
        
        response = data.get("chips", true);
        if (response != null) {
            this.serverChips = ((Integer)response.value).intValue();
        }
        
        // cn and cd are only cast, so a non-integer value there raises ClassCastException, which
        // run turns into lastError 10002.
        response = data.get("cn", true);
        if (response != null) {
            ((Integer)response.value).intValue();
        }
        
        response = data.get("cd", true);
        if (response != null) {
            ((Integer)response.value).intValue();
        }

        // The whole tree is kept for readBoard, which onRequestDone calls for each board after
        // this returns.
        this.responseRoot = data;
        return 0;
    }
    
    /**
     * Read out and generate the display text for one of the leaderboards in the
     * root. The last leaderboard is global chip leaders.
     *
     * @param boardIndex The leaderboard to update text content from.
     * @return zero, or an error code
     */
    private int readBoard(int boardIndex) {
        JsonNode table, columnNode, rowNode;
        // Index boardCount reads the chip leaders table. A missing table returns 10005 and leaves
        // that board's rows null.
        if (boardIndex < this.boardCount) {
            table = responseRoot.get("T-" + boardIndex, true);
            if (table == null) {
                return 10005;
            }
        } else {
            // Read out the global chip leaders lists.
            table = responseRoot.get("chipsleaders", true);
            if (table == null) {
                return 10005;
            }
        }
        columnNode = table.get("cols", true);
        if (columnNode != null) {
            // Slots 0 and 1 keep their earlier values when cols or rows is missing, while slots 2
            // and 3 fall back to 0.
            this.rankInfo[boardIndex][0] =
                    ((Integer)columnNode.value).intValue();
        }
        rowNode = table.get("rows", true);
        if (rowNode != null) {
            this.rankInfo[boardIndex][1] =
                    ((Integer)rowNode.value).intValue();
        }
        rowNode = table.get("users", true);
        if (rowNode != null) {
            this.rankInfo[boardIndex][2] =
                    ((Integer)rowNode.value).intValue();
        } else {
            this.rankInfo[boardIndex][2] = 0;
        }
        
        rowNode = table.get("userrank", true);
        if (rowNode != null) {
            this.rankInfo[boardIndex][3] =
                    ((Integer)rowNode.value).intValue();
        } else {
            this.rankInfo[boardIndex][3] = 0;
        }

        // A table that reports zero columns or zero rows is not read.
        if ((this.rankInfo[boardIndex][0] == 0) ||
            (this.rankInfo[boardIndex][1] == 0)) {
            return 10007;
        }

        rowNode = table.get("table", true);
        if (rowNode == null) {
            return 10007;
        }
        // The table is a list of columns, each holding its row values.
        columnNode = (JsonNode)rowNode.value;
        // Each element of the column list holds, as its value, a node whose key names the column
        // and whose value starts the linked row values. Elements are linked through next.
        while (columnNode != null) {
            JsonNode colNode = (JsonNode)columnNode.value;
            if (colNode == null) {
                break;
            }
            // Column keys map to cell indexes: rank to 0, user to 1, chips to 2, and T-b-C-c to c
            // plus 2. On a score board the first score column, T-b-C-0, therefore also lands in
            // index 2. Unknown keys stay INVALID and their values are skipped.
            int columnId = INVALID;
            if (colNode.key.equals("rank")) {
                columnId = 0;
            } else if (colNode.key.equals("user")) {
                columnId = 1;
            } else if (colNode.key.equals("chips")) {
                columnId = 2;
            } else {
                for (int c = 0; c < this.scoreColumns; c++) {
                    if (colNode.key.equals("T-" + boardIndex +
                                            "-C-" + c)) {
                        columnId = c + 2;
                    }
                }
            }
            rowNode = (JsonNode)colNode.value;
            // Rows are read up to the reported row count and never past 11; a table reporting 15
            // rows gives 11.
            for (int row = 0;
                 (rowNode != null) && (columnId != INVALID) &&
                  row < this.rankInfo[boardIndex][1] &&
                  row < 11; rowNode = rowNode.next, row++) {
                try {
                    switch (rowNode.type) {
                    case 1:
                        // Integer cells in the score columns of a regular board go through
                        // formatScore with the score column index. Rank, user and every chip
                        // leaders cell become plain decimal text.
                        if ((boardIndex < this.boardCount) && (columnId > 1)) {
                            displayRows[boardIndex][row][columnId] =
                                this.midlet.formatScore(boardIndex, columnId - 2,
                                    ((Integer)rowNode.value).intValue());
                        } else {
                            displayRows[boardIndex][row][columnId] =
                                "" + ((Integer)rowNode.value).intValue();
                        }
                        // The row 0 value at index 2, which is the top chips value or a board's
                        // top first score, is stored in slot 4, and saveProgress keeps it for the
                        // regular boards.
                        if ((row == 0) && (columnId == 2)) {
                            rankInfo[boardIndex][4] = ((Integer)rowNode.value).intValue();
                        }
                        break;
                    case 2:
                        // Type 2 nodes hold strings and are stored as they are; other node types
                        // leave the cell null.
                        displayRows[boardIndex][row][columnId] =
                            (String)rowNode.value;
                        break;
                    default:
                        break;
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // An index outside displayRows switches to the error screen with an empty
                    // message.
                    this.state = 7;
                    message = "";
                } catch (Exception ex) {
                    // Any other failure, such as a value of an unexpected class, shows ? in that
                    // cell.
                    displayRows[boardIndex][row][columnId] = "?";
                }
            }
            columnNode = columnNode.next;
        }
        return 0;
    }
}
