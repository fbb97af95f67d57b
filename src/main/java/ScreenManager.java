/*
 * Drives menu, message and text-entry screens from the binary resource "m". loadScreen seeks a
 * screen record and reads its type and OK/cancel targets, and the next update calls buildScreen,
 * which keeps reading the same open stream to fill ListView rows and display commands. Navigation
 * keys set pending flags, which update consumes after any pending build. Screen state lives mostly
 * in static fields, and each screen's cursor row is saved in Prefs.rowValues. Text entry uses
 * multi-tap input, with each digit key's characters read from the resource header.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenManager implements DisplayLayer {
    /**
     * Nine ints read from the resource header in the constructor.
     */
    private static int[] headerValues;
    private static int itemCount;
    private static MenuController displayHost;
    /**
     * Characters that each digit key cycles through in multi-tap entry, one string per key 0 to 9.
     */
    private static String[] digitLabels = new String[10];
    /**
     * Left open by loadScreen so that buildScreen, on the next update, resumes reading where
     * loadScreen stopped.
     */
    private static DataInputStream dataStream;

    private static Command[] commands;
    private Command deleteCommand;

    private int inputField;
    private int inputMode;

    private static int screenType;
    private String moreGamesUrl = "";

    public ScreenManager(MenuController display) {
        try {
            displayHost = display;

            // Header layout: a count byte, two bytes per record entry, nine ints, a 2-byte length
            // followed by that many bytes, then ten length-prefixed strings with one byte per
            // character. Any exception ends setup at that point.
            dataStream = new DataInputStream(getClass().getResourceAsStream("m"));

            headerValues = new int[9];

            int recordCount = readValue(2);
            readValue(-recordCount * 2);

            for (int i = 0; i < 9; i++)
                headerValues[i] = readValue(4);

            int recordBlockSize = readValue(3);
            readValue(-recordBlockSize);

            int digit = 0;
            do {
                StringBuffer sb = new StringBuffer();
                int len = readValue(2);
                for (int j = 0; j < len; j++)
                    sb.append((char) readValue(2));
                digitLabels[digit] = sb.toString();
            } while (++digit < 10);

            dataStream.close();

            dataStream = null;
            // One saved cursor row per record; readers index it with Prefs.getScreenId() minus
            // one.
            Prefs.rowValues = new int[recordCount];

            loadScreen(2);
        } catch (Exception e) {
        }
    }

    public final int[] getHeaderValues() {
        return headerValues;
    }

    public final void show(int type, int count, Command[] cmds) {
        screenType = type;
        itemCount = count;
        // The caller's rows have no row actions: the previous menu screen's must not run.
        itemRows = new int[count][8];
        Prefs.selected = 0;

        // The previous entry screen's delete command leaves the display with its soft key.
        if (deleteCommand != null)
            displayHost.removeCommand(deleteCommand);
        deleteCommand = null;

        if (screenType == 3) {
            // text entry screen
            deleteCommand = new Command(Strings.get(123), Command.CANCEL, 1);

            // On this path the count argument becomes the input mode, and preference string 0 is
            // edited.
            inputMode = count;
            inputField = 0;

            String stored = Prefs.getString(0);
            inputBuffer = new StringBuffer();

            if (stored != null)
                inputBuffer.append(stored);

            ListView.setText(inputBuffer + "_");
        }

        commands = cmds;

        // refreshCommands reads commands.length, so it is skipped when there are none.
        if (cmds == null)
            return;

        refreshCommands();
    }

    public final void loadScreen(int record) {
        // Record 14 loads nothing and runs the bit-1 action of runAction instead.
        if (record == 14) {
            runAction(2);
            return;
        }

        int skip = 0;
        try {
            dataStream.close();
        } catch (Exception e) {
        }
        // The stream is reopened so that each seek starts from byte 0.
        dataStream = new DataInputStream(getClass().getResourceAsStream("m"));

        // Record r's 2-byte table entry sits after the leading count byte at offset 2r-1, so
        // record 3 skips 5 bytes. The entry holds the distance from its own end to the record,
        // which the next skip covers.
        skip += 2 * record - 1;
        readValue(-skip);

        skip = readValue(3);
        readValue(-skip);

        screenType = readValue(2);

        // Type 7 branches: after one ignored byte and a preference index, it skips as many bytes
        // as that preference's value, so a value of 2 reads the third redirect byte, and it loads
        // that record instead.
        if (screenType == 7) {
            readValue(2);
            int varIdx = readValue(2);

            int pref = Prefs.getValue(varIdx);
            readValue(-pref);

            int redirect = readValue(2);
            loadScreen(redirect);
        } else {
            // The stream stays open just past these two bytes, and buildScreen continues from
            // here.
            okScreen = readValue(2);
            cancelScreen = readValue(2);

            switch (screenType) {
            // Types 4 to 6 request level transitions 1 to 3 and build no screen; every other type
            // is built on the next update.
            case 4:
                pendingTransition = 1;
                break;
            case 5:
                pendingTransition = 2;
                break;
            case 6:
                pendingTransition = 3;
                break;
            default:
                pendingTransition = 0;
                needsLoad = true;
                break;
            }

            // Only a change of level marks the screen dirty, so applyPendingTransition clears
            // ListView only then.
            if (Prefs.getLevel() != pendingTransition)
                screenDirty = true;

            Prefs.save(record);
        }

        // This also runs after a type-7 redirect, by which time the recursive call has already
        // cleared the commands.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null)
                    displayHost.removeCommand(commands[i]);
            }
        }

        // The previous screen's commands leave the display and are then dropped.
        commands = null;
        deleteCommand = null;
    }

    private static int okScreen;
    private static int cancelScreen;

    private void buildScreen() {
        // Read order must match the record layout: a color byte, then a 2-byte title string id.
        int color = readValue(2);
        int titleId = readValue(3);

        // Non-menu screens use row 0 only.
        itemRows = new int[1][8];

        if (screenType == 2) {
            ListView.setLayout(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 255, color,
                    new int[] { -1, -1, -1 });
            ListView.setText(Strings.get(titleId));
            // Type 2 reads nothing after the title and returns before the command setup below.
            // Example: a 240x320 screen gives a 200x280 box.
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            return;
        }

        // An int icon id follows, then a signed flag byte that drops the title text when nonzero.
        Image icon = Strings.getImage(readValue(4));
        String info = Strings.get(titleId);

        if (readValue(1) != 0)
            info = null;

        commands = new Command[readValue(2)];

        int c;
        for (c = 0; c < commands.length; c++) {
            // Java evaluates arguments left to right, so each command reads its 2-byte label id
            // before its type byte; swapping them would change the parse.
            commands[c] = new Command(Strings.get(readValue(3)), readValue(2), 1);
        }

        if (screenType == 0) {
            // MENU
            itemCount = 0;

            boolean shouldRender = true;

            // Screen id 11 builds no rows, and the rest of its record stays unread.
            if (Prefs.getScreenId() == 11)
                shouldRender = false;

            if (shouldRender) {
                c = readValue(2);
                ListView.open(c, icon, info, color, 0, 0, -1, -1, null);

                // itemRows columns: 0 item or option preference index, 1 target record, 2 action
                // bitmask for runAction, 3 option count, 4 first option label, 5 preference value
                // count, 6 first of those values in itemIndices, 7 state, where 1 hides the row
                // and only 0 allows its actions.
                itemRows = new int[c][8];
                itemLabels = new String[readValue(2)];
                itemIndices = new int[readValue(2)];

                int labelIdx = 0;
                int extraIdx = 0;

                for (int i = 0; i < c; i++) {
                    int itemId = readValue(2);
                    int visible = readValue(2);

                    // A zero byte keeps the row at state 0 without a lookup.
                    if (visible != 0)
                        visible = Prefs.lookup(itemId);

                    // Hidden rows are not counted, so itemRows and the ListView rows stay packed
                    // at 0 to itemCount-1 and the next row overwrites a hidden row's state.
                    itemRows[itemCount][7] = visible;

                    if (visible != 1) {
                        itemRows[itemCount][0] = itemId;
                        String name = Strings.get(readValue(3));
                        Image img = Strings.getImage(readValue(4));

                        itemRows[itemCount][1] = readValue(2);
                        itemRows[itemCount][2] = readValue(2);

                        int extraCount = readValue(2);
                        itemRows[itemCount][3] = extraCount;
                        itemRows[itemCount][4] = labelIdx;

                        if (extraCount > 0) {
                            // Option rows replace the item id with the preference that holds the
                            // chosen option.
                            itemRows[itemCount][0] = readValue(2);
                            // base starts from the row's first label index, taken before labelIdx
                            // advances; e.g. labelIdx 4 with preference value 2 shows
                            // itemLabels[6].
                            int base = labelIdx + Prefs.getValue(itemRows[itemCount][0]);

                            for (int j = 0; j < extraCount; j++) {
                                itemLabels[labelIdx] = name + " [" + Strings.get(readValue(3)) + "]";
                                labelIdx++;
                            }

                            name = itemLabels[base];
                        }

                        int prefCount = readValue(2);
                        itemRows[itemCount][5] = prefCount;
                        itemRows[itemCount][6] = extraIdx;

                        if (prefCount > 0) {
                            for (int j = 0; j < prefCount; j++) {
                                itemIndices[extraIdx] = readValue(2);
                                extraIdx++;
                            }
                        }

                        ListView.setRow(itemCount, img, name, visible);
                        itemCount++;
                    } else {
                        // skip the hidden item's record
                        readValue(-8);

                        int extraCount = readValue(2);
                        // Each option label takes 2 bytes, plus one preference-index byte when
                        // there are any options; e.g. 3 options skip 7 bytes.
                        readValue(-(extraCount * 2 + Math.min(1, extraCount)));

                        int prefCount = readValue(2);
                        readValue(-prefCount);
                    }
                }
            }
        } else {
            String editText = null;

            if (screenType == 3) {
                // text entry screen
                deleteCommand = new Command(Strings.get(123), Command.CANCEL, 1);

                // Mode 1 appends the digits themselves; other modes use multi-tap.
                inputField = readValue(2);
                inputMode = readValue(2);

                String stored = Prefs.getString(inputField);
                inputBuffer = new StringBuffer();

                if (stored != null) {
                    inputBuffer.append(stored);
                }

                editText = inputBuffer.toString();
                // Left uncommitted so that the next update with inputTimeout at 0 redraws the
                // text.
                inputCommitted = false;
            } else {
                if (screenType == 1) {
                    editText = Strings.get(readValue(3));
                }
            }

            itemRows[0][7] = 0;
            // Row 0 takes the screen's OK record as its bit-0 target; its column 6 stays 0, so the
            // bit-5 values start at itemIndices[0].
            itemRows[0][1] = okScreen;
            itemRows[0][2] = readValue(2);

            c = readValue(2);
            // c values are read, and runAction's bit 5 uses them in pairs.
            itemRows[0][5] = c;
            itemIndices = new int[c * 2];

            for (int i = 0; i < c; i++)
                itemIndices[i] = readValue(2);

            ListView.setTitle(icon, info, color, 0, 0, -1, -1, null);

            ListView.setText(editText);
        }

        try {
            dataStream.close();
        } catch (Exception e) {
        }

        dataStream = null;
        // Restores the cursor row saved for this screen.
        Prefs.selected = Prefs.rowValues[Prefs.getScreenId() - 1];

        refreshCommands();
        ListView.moveCursor(0);
    }

    private boolean inputCommitted = true;

    /**
     * Requires commands to be non-null. While a text-entry buffer holds text, the BACK command is
     * added but not bound and deleteCommand is bound in its place; otherwise every command in
     * commands is bound.
     */
    private void refreshCommands() {
        if (deleteCommand != null)
            displayHost.addCommand(deleteCommand);

        for (int j = 0; j < commands.length; j++) {
            displayHost.addCommand(commands[j]);

            if (screenType != 3 || inputBuffer.length() == 0 || commands[j].getCommandType() != Command.BACK)
                displayHost.bindCommand(commands[j], null);
        }

        if (screenType != 3 || inputBuffer.length() == 0)
            return;

        displayHost.bindCommand(deleteCommand, null);
    }

    /**
     * Treats rowEvent as an 8-bit mask, testing bits 7 down to 0 and subtracting each set bit so
     * that later tests see only the lower bits; only bits 0, 1, 2 and 5 act. E.g. 5 runs the
     * option step (bit 2) and then loads the target (bit 0).
     */
    private void runAction(int rowEvent) {
        int shift = 7;

        do {
            int bit = 1 << shift;

            if (rowEvent >= bit) {
                switch (shift) {
                case 0:
                    int targetScreenId = itemRows[Prefs.selected][1];
                    // The target screen opens with its cursor on row 0.
                    Prefs.rowValues[targetScreenId - 1] = 0;
                    loadScreen(targetScreenId);
                    break;
                case 1:
                    if (Prefs.getScreenId() == 3) {
                        try {
                            GameMIDlet midlet = GameMIDlet.getInstance();

                            String url = midlet.getAppProperty("MIDlet-MoreGames-URL");
                            if (url != null) {
                                moreGamesUrl = url;

                                // The token is joined with '&' unless the URL ends in '?'.
                                if (moreGamesUrl.charAt(moreGamesUrl.length() - 1) != '?')
                                    moreGamesUrl += "&";

                                moreGamesUrl += "tok=" + midlet.tokenHolder.getToken();
                            }

                            midlet.platformRequest(moreGamesUrl);
                            // Returning here skips any lower bits, including bit 0.
                            return;
                        } catch (Exception e) {
                            System.err.println(e.getMessage());
                            return;
                        }
                    } else {
                        pendingTransition = 4;
                        screenDirty = true;
                    }
                    break;
                case 2:
                    // Steps the option by pendingOptionStep with wraparound; e.g. 3 options at
                    // value 0 with step -1 give -1 % 3 = -1, mapped to 2, and step +1 from 2 gives
                    // 0.
                    int value = (Prefs.getValue(itemRows[Prefs.selected][0]) + pendingOptionStep)
                            % itemRows[Prefs.selected][3];

                    if (value < 0)
                        value = itemRows[Prefs.selected][3] - 1;

                    Prefs.setValue(itemRows[Prefs.selected][0], value);
                    ListView.setRow(Prefs.selected, null, itemLabels[itemRows[Prefs.selected][4] + value], 0);
                    ListView.moveCursor(0);
                    break;
                case 5:
                    int prefCount = itemRows[Prefs.selected][5];
                    int baseIdx = itemRows[Prefs.selected][6];

                    // Values come in pairs of preference index and value.
                    for (int i = 0; i < prefCount; i += 2)
                        Prefs.setValue(itemIndices[baseIdx + i], itemIndices[baseIdx + i + 1]);
                    break;
                }

                rowEvent -= bit;
            }
        } while (--shift >= 0);
    }

    public final void onSoftKey(int key) {
        // After the level is reset to 0, soft key 2 loads the cancel record and key 1 the OK
        // record; other keys only reset the level.
        Prefs.setLevel(0);

        switch (key) {
        case 2:
            loadScreen(cancelScreen);
            break;
        case 1:
            loadScreen(okScreen);
        }
    }

    private static int pendingTransition;
    private static boolean screenDirty;

    public final void applyPendingTransition() {
        if (!screenDirty)
            return;

        ListView.clear();
        Prefs.setLevel(pendingTransition);
        screenDirty = false;
    }

    public final void onExit() {
    }

    private static int[] itemIndices;
    private static String[] itemLabels;
    private static int[][] itemRows;

    private static boolean needsLoad;
    private static boolean selectPressed;
    private static boolean backPressed;

    private static int pendingScroll;
    private static int pendingOptionStep;

    private int inputTimeout;

    /**
     * Each call first commits multi-tap input, then builds a loaded screen, then applies scroll,
     * option step, select and back. A build clears pending scroll, option step and select, so
     * input queued before it never reaches the new screen.
     */
    public final void update(int deltaGlobal, int deltaTime) {
        inputTimeout -= deltaGlobal;

        inputTimeout = Math.max(0, inputTimeout);

        // Once inputTimeout runs out after the last digit, the multi-tap character is fixed: a
        // lastDigit of -1 makes the next press of the same key append instead of cycle. Buffers at
        // 20 characters skip this.
        if (inputTimeout == 0 && !inputCommitted && screenType == 3 && inputBuffer.length() < 20) {
            lastDigit = -1;

            if (inputMode == 0)
                ListView.setText(inputBuffer + "_");
            else
                ListView.setText(inputBuffer.toString());

            ListView.moveCursor(0);
            inputCommitted = true;
        }

        if (needsLoad) {
            buildScreen();

            needsLoad = false;
            pendingScroll = pendingOptionStep = 0;
            selectPressed = false;
        }

        if (pendingScroll != 0) {
            if (screenType == 0) {
                // Scrolling stays within 0 to itemCount-1, and the new row is saved for this
                // screen.
                if (Prefs.selected + pendingScroll >= 0 && Prefs.selected + pendingScroll < itemCount) {
                    Prefs.selected += pendingScroll;
                    ListView.moveCursor(pendingScroll);
                    Prefs.rowValues[Prefs.getScreenId() - 1] = Prefs.selected;
                }
            } else if (screenType == 2 && pendingScroll == 1 && ListView.hasSingleRow()) {
                ListView.clear();
                loadScreen(cancelScreen);
            } else {
                ListView.moveCursor(pendingScroll);
            }

            pendingScroll = 0;
        }

        if (pendingOptionStep != 0) {
            // Left and right only cycle option rows, those with action 4 and state 0, through the
            // bit-2 action.
            if (screenType == 0 && itemRows[Prefs.selected][2] == 4 && itemRows[Prefs.selected][7] == 0)
                runAction(4);

            pendingOptionStep = 0;
        }

        if (selectPressed) {
            if (screenType == 2) {
                ListView.clear();
                loadScreen(cancelScreen);
            } else if (itemRows[Prefs.selected][7] == 0) {
                if (itemRows[Prefs.selected][2] == 4) {
                    // Select on an option row steps it forward by one.
                    pendingOptionStep = 1;
                    runAction(itemRows[Prefs.selected][2]);
                    pendingOptionStep = 0;
                } else {
                    runAction(itemRows[Prefs.selected][2]);
                }
            }

            selectPressed = false;
        }

        if (backPressed) {
            loadScreen(cancelScreen);
            backPressed = false;
        }
    }

    public final void paint(Graphics g, boolean popupFlag) {
        ListView.paint(g);
    }

    private int lastDigit = -1;
    private int charIndex;

    /**
     * Outside text entry, keys only set pending flags for update. In text entry, digits edit
     * inputBuffer at once and restart the 1200-unit commit timeout.
     */
    public final void onKeyPressed(int keyCode, int gameKey) {
        if (screenType != 3) {
            if (keyCode == Canvas.KEY_NUM2 || gameKey == Canvas.UP) {
                pendingScroll = -1;
                return;
            } else if (keyCode == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
                pendingScroll = 1;
                return;
            } else if (keyCode == Canvas.KEY_NUM5 || gameKey == Canvas.FIRE) {
                selectPressed = true;
                return;
            } else if (keyCode == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT) {
                pendingOptionStep = -1;
                return;
            } else {
                if (keyCode != Canvas.KEY_NUM6 && gameKey != Canvas.RIGHT)
                    return;

                pendingOptionStep = 1;
                return;
            }
        }

        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            int digit = keyCode - Canvas.KEY_NUM0;

            if (inputMode == 1) {
                // MIDP digit key codes equal the characters '0' to '9', so the key's digit is
                // appended.
                appendChar((char) keyCode);
            } else {
                if (digit == lastDigit) {
                    // Pressing the same digit again before the commit cycles through that key's
                    // characters in place; e.g. a three-character label gives indexes 0, 1, 2, 0.
                    charIndex = (charIndex + 1) % digitLabels[digit].length();
                    inputBuffer.setCharAt(inputBuffer.length() - 1, digitLabels[digit].charAt(charIndex));
                    Prefs.setString(inputField, inputBuffer.toString());
                } else {
                    charIndex = 0;
                    char ch = digitLabels[digit].charAt(charIndex);
                    appendChar(ch);
                }
            }

            // The first character rebinds the commands so that deleteCommand takes over from BACK.
            if (inputBuffer.length() == 1)
                refreshCommands();

            lastDigit = digit;
            inputTimeout = 1200;

            ListView.setText(inputBuffer.toString());
            ListView.moveCursor(0);
        } else if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
            inputTimeout = 0;
            lastDigit = -1;
        }

        inputCommitted = false;

        // Key code -8 deletes a character, as the CANCEL command does.
        if (keyCode == -8 && screenType == 3 && inputBuffer.length() != 0) {
            appendChar('\0');
        }
    }

    public final void onKeyReleased(int keyCode, int gameKey) {
    }

    public final void onCommandSelected(Command cmd) {
        switch (cmd.getCommandType()) {
        // EXIT runs the bit-1 action, OK selects, BACK goes back on screen types 0, 1 and 3,
        // CANCEL deletes a character.
        case Command.EXIT:
            runAction(2);
            break;
        case Command.OK:
            selectPressed = true;
            break;
        case Command.BACK:
            if (screenType != 0 && screenType != 1 && screenType != 3)
                break;

            backPressed = true;
            break;
        case Command.CANCEL:
            if (screenType == 3 && inputBuffer.length() != 0)
                appendChar('\0');
        }
    }

    private StringBuffer inputBuffer;

    /**
     * '\0' means delete the last character; other characters are appended up to 20, after which
     * each new one overwrites the last. Every change is stored in the edited preference slot.
     */
    private void appendChar(char c) {
        if (c == '\0') {
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            inputCommitted = false;
            lastDigit = -1;

            // An emptied buffer rebinds the commands so that BACK is bound again.
            if (inputBuffer.length() == 0)
                refreshCommands();
        } else if (inputBuffer.length() < 20)
            inputBuffer.append(c);
        else
            inputBuffer.setCharAt(inputBuffer.length() - 1, c);

        Prefs.setString(inputField, inputBuffer.toString());
    }

    // a negative length skips that many bytes
    private static int readValue(int length) {
        // Codes name formats, not sizes: 1 signed byte, 2 unsigned byte, 3 signed 2-byte short, 4
        // int. A failed read returns 0.
        int result = 0;

        try {
            switch (length) {
            case 1:
                result = dataStream.readByte();
                break;
            case 2:
                result = dataStream.readUnsignedByte();
                break;
            case 3:
                result = dataStream.readShort();
                break;
            case 4:
                result = dataStream.readInt();
                break;
            default:
                dataStream.skipBytes(-length);
                break;
            }
        } catch (Exception e) {
        }

        return result;
    }
}
