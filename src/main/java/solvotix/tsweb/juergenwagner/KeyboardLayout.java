/*
 * Builds tables from a .klc layout resource chosen by locale; the tables turn a character code
 * into the signed scan-code sequence that types that character. The constructor normalises the
 * locale and loads the layout text. When the layout has no KEYNAME_EXT section, it also appends a
 * shared key-name block. It then runs parseLayout and registers the instance in
 * BrowserCommandHandler.keyboardLayouts under the locale it was given. parseLayout reads the
 * SHIFTSTATE lines, the KEYNAME lines, the key rows, the KEYNAME_EXT lines and the DEADKEY
 * sections in turn, filling keyCodes, keyActions and the per-state character lists. Callers then
 * query through getKeyCode and the two getScanCodes methods.
 */
package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.BrowserCommandHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class KeyboardLayout {
    /**
     * Key-name text from keyname.jwt, shared by all instances and prefixed with a line break. An
     * empty value means not loaded yet or not found, so the next parsed layout tries loading it
     * again.
     */
    private static String keyNameText;
    private String altGrKeys;
    /**
     * Maps a character code (a decimal string) to the dead-key sequence recorded for it, which
     * ends with the Space scan code and its negation. DEADKEY sections use it as the prefix when
     * building composed characters.
     */
    private HashMap<String, int[]> deadKeyActions;
    /**
     * Maps a character code, as a decimal string such as 65 for A, to the scan-code sequence that
     * produces it. In each sequence a key's code appears first as itself and later negated, with
     * modifier codes wrapped around the key in reverse order.
     */
    private HashMap<String, int[]> keyActions;
    /**
     * Maps a key name to its scan code. It is filled from the KEYNAME lines, then the VK column of
     * each key row, then the KEYNAME_EXT lines; a later entry overwrites an earlier one with the
     * same name.
     */
    private HashMap<String, Integer> keyCodes;
    private String layoutName;
    private String layoutText;
    /**
     * Comma-separated column headers. It starts as SC, VK_ and Cap, gets each shift-state number
     * appended, and is then reversed by parseLayout.
     */
    private String stateColumns;
    private String shiftKeys;
    private String summary;

    /**
     * Reads a classpath resource under /keymaps/locales/ in 1024-char chunks, using the platform
     * default charset. It returns an empty string when the resource is missing or reading throws,
     * so callers only test the length.
     */
    private static String readResource(String fileName) {
        InputStream inputStream = KeyboardController.class
                .getResourceAsStream(new StringBuilder("/keymaps/locales/").append(fileName).toString());
        String content = "";
        if (inputStream == null) {
            return "";
        }
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            char[] buffer = new char[1024];
            while (true) {
                int read = bufferedReader.read(buffer, 0, buffer.length);
                if (read == -1) {
                    break;
                }
                String chunk = "";
                for (int i = 0; i < read; i++) {
                    chunk = chunk + buffer[i];
                }
                content = content + chunk;
            }
            bufferedReader.close();
        } catch (Exception e) {
            // A partly read resource is discarded rather than returned.
            return "";
        }
        try {
            inputStream.close();
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * Only a locale not yet in BrowserCommandHandler.keyboardLayouts gets parsed. Otherwise, or
     * when no resource is found, the instance keeps an empty summary and null maps, so getKeyCode
     * and getScanCodes(String) must not be called on it.
     */
    public KeyboardLayout(String locale) {
        String originalLocale = locale;
        this.summary = "";
        this.shiftKeys = "";
        this.altGrKeys = "";
        this.stateColumns = "SC,VK_,Cap,";
        this.layoutName = null;
        this.layoutText = null;
        this.keyCodes = null;
        this.keyActions = null;
        this.deadKeyActions = null;
        // Short codes are doubled and dashes become underscores to form the file name: "de"
        // becomes "de_de" and "de-DE" becomes "de_DE", each then read as <name>.klc.
        locale = locale.length() < 4 ? locale + "_" + locale : locale;
        while (locale.indexOf("-") >= 0) {
            locale = locale.replace('-', '_');
        }
        // The cache key is the locale as passed in, not the normalised name.
        if (!BrowserCommandHandler.keyboardLayouts.containsKey(originalLocale)) {
            this.layoutText = readResource(locale + ".klc");
            if (this.layoutText.length() > 0) {
                if (keyNameText == null || keyNameText.length() <= 0) {
                    keyNameText = readResource("keyname.jwt");
                    if (keyNameText.length() > 0) {
                        // The leading line break makes the appended block start on its own line,
                        // because every section search splits on CRLF.
                        keyNameText = new StringBuilder("\r\n").append(keyNameText).toString();
                    }
                }
                // The shared block is appended only when it loaded and the layout text has no
                // KEYNAME_EXT section of its own.
                if (!(keyNameText == null || keyNameText.length() <= 0 || this.layoutText.indexOf("KEYNAME_EXT") >= 0)) {
                    this.layoutText += keyNameText;
                }
                parseLayout();
                // The map holds this same instance, whose layoutName and summary are completed
                // just below.
                BrowserCommandHandler.keyboardLayouts.put(originalLocale, this);
                this.layoutName = locale;
                // parseLayout leaves the unshifted key list in summary
                this.summary = this.layoutName + ";" + this.summary;
                // Example: layout de_de with plain list 16=q, and shift list 16=Q, yields
                // de_de;16=q,@shift:16=Q,
                if (this.shiftKeys.length() > 0) {
                    this.summary += "@shift:" + this.shiftKeys;
                }
                if (this.altGrKeys.length() > 0) {
                    this.summary += "@altgr:" + this.altGrKeys;
                }
            }
        }
    }

    public final String getScanCodes() {
        return this.summary;
    }

    /**
     * Unboxing throws NullPointerException for a name not in keyCodes. Parsing calls this for
     * Shift, Ctrl, Alt and Space, so those names must be known before the first key row that needs
     * them.
     */
    public final int getKeyCode(String keyName) {
        return this.keyCodes.get(keyName).intValue();
    }

    /**
     * Looks up a character by its decimal code, e.g. "65" for A; returns null when the layout
     * cannot type it.
     */
    public final int[] getScanCodes(String charCode) {
        return this.keyActions.get(charCode);
    }

    /**
     * Parses layoutText, whose lines must end with CRLF, moving forward through each section in
     * turn. SHIFTSTATE, KEYNAME and a row header containing VK_ plus a tab must be present.
     */
    private void parseLayout() {
        this.keyCodes = new HashMap<>();
        this.keyActions = new HashMap<>();
        this.deadKeyActions = new HashMap<>();
        // Takes the lines after the one containing SHIFTSTATE; leading lines of two characters or
        // fewer are skipped.
        String[] layoutLines = this.layoutText
                .substring(this.layoutText.indexOf("\r\n", this.layoutText.indexOf("SHIFTSTATE")) + 2)
                .split("\r\n");
        int line = 0;
        while (layoutLines.length > line && layoutLines[line].length() <= 2) {
            line++;
        }
        // Each state line, up to a line shorter than two characters, adds the text before its
        // first tab (the state number) to stateColumns. line is left just after that short line.
        for (int stateLine = line; stateLine < layoutLines.length; stateLine++) {
            if (layoutLines[stateLine].length() < 2) {
                line = stateLine + 1;
                break;
            }
            int tab = layoutLines[stateLine].indexOf("\t", 0);
            if (tab >= 0) {
                this.stateColumns = this.stateColumns + layoutLines[stateLine].substring(0, tab) + ",";
            }
        }
        // reverse the column order so the last column comes first
        this.stateColumns = this.stateColumns.substring(0, this.stateColumns.length() - 1);
        // With states 0,1,2,6,7 the header becomes 7,6,2,1,0,Cap,VK_,SC, so shiftStates[0] names
        // the state of the last column in a key row.
        String[] states = this.stateColumns.split(",");
        this.stateColumns = "";
        for (int i = states.length - 1; i >= 0; i--) {
            this.stateColumns = this.stateColumns + states[i] + ",";
        }
        this.stateColumns = this.stateColumns.substring(0, this.stateColumns.length() - 1);
        String[] shiftStates = this.stateColumns.split(",");
        // Key names come from the lines after the first line containing KEYNAME, up to the first
        // line shorter than two characters. Each line holds a hex scan code, a tab and a name.
        String[] keyNameLines = this.layoutText
                .substring(this.layoutText.indexOf("\r\n", this.layoutText.indexOf("KEYNAME")) + 2)
                .split("\r\n");
        int nameLine = 0;
        while (keyNameLines.length > nameLine && keyNameLines[nameLine].length() <= 2) {
            nameLine++;
        }
        while (keyNameLines.length > nameLine) {
            if (keyNameLines[nameLine].length() < 2) {
                nameLine++;
                break;
            }
            String[] nameParts = keyNameLines[nameLine].split("\t");
            if (nameParts.length == 2) {
                // A quoted name containing spaces becomes an underscore name without quotes, e.g.
                // "Num Lock" becomes Num_Lock; names without spaces keep any quotes.
                if (nameParts[1].indexOf(" ") >= 0) {
                    nameParts[1] = nameParts[1].replace(' ', '_');
                    nameParts[1] = nameParts[1].replaceAll("\"", "");
                }
                this.keyCodes.put(nameParts[1],
                        Integer.decode("0x" + nameParts[0]));
            }
            nameLine++;
        }
        String plainText = "";
        String shiftText = "";
        String altGrText = "";
        // Skips to the line after the row header containing VK_ and a tab, then past the next
        // short line, so parsing starts on the first key row.
        while (layoutLines.length > line) {
            if (layoutLines[line].indexOf("VK_\t") >= 0) {
                line++;
                break;
            }
            line++;
        }
        while (layoutLines.length > line) {
            if (layoutLines[line].length() < 2) {
                line++;
                break;
            }
            line++;
        }
        // Key rows run until a short line. Everything from the first tab-tab-// is cut off, so
        // each row must contain that sequence or substring throws.
        while (layoutLines.length > line && layoutLines[line].length() >= 2) {
            layoutLines[line] = layoutLines[line].substring(0,
                    layoutLines[line].indexOf("\t\t//"));
            String[] columns = layoutLines[line].split("\t");
            if (columns.length > 2) {
                // Columns are the scan code in hex, the virtual-key name, Cap, then one column per
                // shift state. The VK name is also recorded as a key name.
                Integer scanCode = Integer.decode("0x" + columns[0]);
                this.keyCodes.put(columns[1], scanCode);
                int column = columns.length - 1;
                int stateIndex = 0;
                // Only the last shiftStates.length - 3 columns are state columns. With 8 columns
                // and 8 headers, lastColumn is 8 - 8 - 1 + 3 = 2, so columns 7 down to 3 are read,
                // pairing column 7 with state 7 and column 3 with state 0.
                int lastColumn = columns.length - shiftStates.length - 1 + 3;
                while (column > lastColumn) {
                    // The values -1 and %% mark cells with no character and are skipped; the state
                    // index still advances past them.
                    if (!columns[column].equals("-1") && !columns[column].equals("%%")) {
                        int shiftState = Integer.parseInt(shiftStates[stateIndex]);
                        int[] actions = null;
                        // A trailing @ marks a dead key and is stripped. States 0, 1 and 6 feed
                        // the plain, shift and AltGr lists. States other than 0, 1, 2, 3, 6 and 7
                        // leave actions null.
                        if (columns[column].indexOf("@") >= 0) {
                            // dead key: the sequence is followed by a space to emit it alone
                            columns[column] = columns[column].substring(0, columns[column].length() - 1);
                            if (shiftState == 0) {
                                actions = new int[]{scanCode.intValue(), -scanCode.intValue(), getKeyCode("Space"),
                                        -getKeyCode("Space")};
                                try {
                                    // A cell longer than one character is a hex code point and is
                                    // listed in decimal, so 0041 becomes 65. A single character is
                                    // listed as itself, and a cell that fails to decode is left
                                    // out of the list.
                                    if (columns[column].length() > 1) {
                                        String charCode = Integer.decode("0x" + columns[column]).toString();
                                        plainText = plainText + scanCode + "=" + charCode + ",";
                                    } else {
                                        plainText = plainText + scanCode + "=" + columns[column] + ",";
                                    }
                                } catch (Exception e) {
                                }
                            } else if (shiftState == 1) {
                                actions = new int[]{getKeyCode("Shift"), scanCode.intValue(), -scanCode.intValue(),
                                        -getKeyCode("Shift"), getKeyCode("Space"), -getKeyCode("Space")};
                                try {
                                    if (columns[column].length() > 1) {
                                        String charCode = Integer.decode("0x" + columns[column]).toString();
                                        shiftText = shiftText + scanCode + "=" + charCode + ",";
                                    } else {
                                        shiftText = shiftText + scanCode + "=" + columns[column] + ",";
                                    }
                                } catch (Exception e) {
                                }
                            } else if (shiftState == 2) {
                                actions = new int[]{getKeyCode("Ctrl"), scanCode.intValue(), -scanCode.intValue(),
                                        -getKeyCode("Ctrl"), getKeyCode("Space"), -getKeyCode("Space")};
                            } else if (shiftState == 3) {
                                actions = new int[]{getKeyCode("Shift"), getKeyCode("Ctrl"),
                                        scanCode.intValue(), -scanCode.intValue(), -getKeyCode("Ctrl"),
                                        -getKeyCode("Shift"), getKeyCode("Space"), -getKeyCode("Space")};
                            } else if (shiftState == 6) {
                                actions = new int[]{getKeyCode("Ctrl"), getKeyCode("Alt"), scanCode.intValue(), -scanCode.intValue(),
                                        -getKeyCode("Alt"), -getKeyCode("Ctrl"), getKeyCode("Space"), -getKeyCode("Space")};
                                try {
                                    if (columns[column].length() > 1) {
                                        String charCode = Integer.decode("0x" + columns[column]).toString();
                                        altGrText = altGrText + scanCode + "=" + charCode + ",";
                                    } else {
                                        altGrText = altGrText + scanCode + "=" + columns[column] + ",";
                                    }
                                } catch (Exception e) {
                                }
                            } else if (shiftState == 7) {
                                actions = new int[]{getKeyCode("Shift"),
                                        getKeyCode("Ctrl"), getKeyCode("Alt"), scanCode.intValue(),
                                        -scanCode.intValue(), -getKeyCode("Alt"), -getKeyCode("Ctrl"),
                                        -getKeyCode("Shift"), getKeyCode("Space"), -getKeyCode("Space")};
                            }
                            String charKey;
                            int[] existing;
                            // Both maps keep the first sequence found for a character unless a
                            // shorter one appears. deadKeyActions also gains a dead-key sequence
                            // the first time one is seen for a character whose existing keyActions
                            // entry is not longer.
                            if (columns[column].length() > 1) {
                                charKey = Integer.decode("0x" + columns[column]).toString();
                                if ((existing = this.keyActions.get(charKey)) == null) {
                                    this.keyActions.put(charKey, actions);
                                    this.deadKeyActions.put(charKey, actions);
                                } else if (actions.length < existing.length) {
                                    this.keyActions.remove(charKey);
                                    this.keyActions.put(charKey, actions);
                                    this.deadKeyActions.remove(charKey);
                                    this.deadKeyActions.put(charKey, actions);
                                } else if (this.deadKeyActions.get(charKey) == null) {
                                    this.deadKeyActions.put(charKey, actions);
                                }
                            } else {
                                // A one-character cell is keyed by its char value in decimal, so q
                                // is stored under 113.
                                charKey = Integer.toString(columns[column].charAt(0));
                                if ((existing = this.keyActions.get(charKey)) == null) {
                                    this.keyActions.put(charKey, actions);
                                    this.deadKeyActions.put(charKey, actions);
                                } else if (actions.length < existing.length) {
                                    this.keyActions.remove(charKey);
                                    this.keyActions.put(charKey, actions);
                                    this.deadKeyActions.remove(charKey);
                                    this.deadKeyActions.put(charKey, actions);
                                } else if (this.deadKeyActions.get(charKey) == null) {
                                    this.deadKeyActions.put(charKey, actions);
                                }
                            }
                        } else {
                            // An ordinary cell gives the key's scan code and its negation, wrapped
                            // by the modifier codes of its state: Shift for 1, Ctrl for 2, Shift
                            // and Ctrl for 3, Ctrl and Alt for 6, and all three for 7.
                            if (shiftState == 0) {
                                actions = new int[]{scanCode.intValue(), -scanCode.intValue()};
                                try {
                                    if (columns[column].length() > 1) {
                                        String charCode = Integer.decode("0x" + columns[column]).toString();
                                        plainText = plainText + scanCode + "=" + charCode + ",";
                                    } else {
                                        plainText = plainText + scanCode + "=" + columns[column] + ",";
                                    }
                                } catch (Exception e) {
                                }
                            } else if (shiftState == 1) {
                                actions = new int[]{getKeyCode("Shift"), scanCode.intValue(), -scanCode.intValue(),
                                        -getKeyCode("Shift")};
                                try {
                                    if (columns[column].length() > 1) {
                                        String charCode = Integer.decode("0x" + columns[column]).toString();
                                        shiftText = shiftText + scanCode + "=" + charCode + ",";
                                    } else {
                                        shiftText = shiftText + scanCode + "=" + columns[column] + ",";
                                    }
                                } catch (Exception e) {
                                }
                            } else if (shiftState == 2) {
                                actions = new int[]{getKeyCode("Ctrl"), scanCode.intValue(), -scanCode.intValue(),
                                        -getKeyCode("Ctrl")};
                            } else if (shiftState == 3) {
                                actions = new int[]{getKeyCode("Shift"), getKeyCode("Ctrl"),
                                        scanCode.intValue(), -scanCode.intValue(), -getKeyCode("Ctrl"), -getKeyCode("Shift")};
                            } else if (shiftState == 6) {
                                actions = new int[]{getKeyCode("Ctrl"), getKeyCode("Alt"), scanCode.intValue(), -scanCode.intValue(),
                                        -getKeyCode("Alt"), -getKeyCode("Ctrl")};
                                try {
                                    if (columns[column].length() > 1) {
                                        String charCode = Integer.decode("0x" + columns[column]).toString();
                                        altGrText = altGrText + scanCode + "=" + charCode + ",";
                                    } else {
                                        altGrText = altGrText + scanCode + "=" + columns[column] + ",";
                                    }
                                } catch (Exception e) {
                                }
                            } else if (shiftState == 7) {
                                actions = new int[]{getKeyCode("Shift"), getKeyCode("Ctrl"),
                                        getKeyCode("Alt"), scanCode.intValue(), -scanCode.intValue(),
                                        -getKeyCode("Alt"),
                                        -getKeyCode("Ctrl"), -getKeyCode("Shift")};
                            }
                            // The first sequence stays unless a strictly shorter one comes later.
                            // For example, a plain key (2 codes) replaces a Shift one (4 codes)
                            // for the same character. A DECIMAL row never replaces an existing
                            // entry.
                            int[] existing;
                            if (columns[column].length() > 1) {
                                if ((existing = this.keyActions.get(Integer.decode("0x" + columns[column])
                                        .toString())) == null) {
                                    this.keyActions.put(Integer.decode("0x" + columns[column]).toString(), actions);
                                } else if (actions.length < existing.length && !columns[1].equalsIgnoreCase("DECIMAL")) {
                                    this.keyActions.remove(Integer.decode("0x" + columns[column]).toString());
                                    this.keyActions.put(Integer.decode("0x" + columns[column]).toString(), actions);
                                }
                            } else if ((existing = this.keyActions.get(Integer.toString(columns[column].charAt(0)))) == null) {
                                this.keyActions.put(Integer.toString(columns[column].charAt(0)), actions);
                            } else if (actions.length < existing.length && !columns[1].equalsIgnoreCase("DECIMAL")) {
                                this.keyActions.remove(Integer.toString(columns[column].charAt(0)));
                                this.keyActions.put(Integer.toString(columns[column].charAt(0)), actions);
                            }
                        }
                    }
                    column--;
                    stateIndex++;
                }
            }
            line++;
        }
        // The accumulated lists become the state lists that the constructor assembles into the
        // summary.
        this.summary = plainText;
        this.shiftKeys = shiftText;
        this.altGrKeys = altGrText;
        // Resumes in the key-name lines where KEYNAME reading stopped and moves past the line
        // containing KEYNAME_EXT and any short lines. It then reads extended names in the same
        // hex, tab, name form until a short line.
        while (keyNameLines.length > nameLine) {
            if (keyNameLines[nameLine].indexOf("KEYNAME_EXT") >= 0) {
                nameLine++;
                break;
            }
            nameLine++;
        }
        while (keyNameLines.length > nameLine && keyNameLines[nameLine].length() <= 2) {
            nameLine++;
        }
        while (keyNameLines.length > nameLine && keyNameLines[nameLine].length() >= 2) {
            String[] nameParts = keyNameLines[nameLine].split("\t");
            if (nameParts.length == 2) {
                if (nameParts[1].indexOf(" ") >= 0) {
                    nameParts[1] = nameParts[1].replace(' ', '_');
                    nameParts[1] = nameParts[1].replaceAll("\"", "");
                }
                this.keyCodes.put(nameParts[1],
                        Integer.decode("0x" + nameParts[0]));
            }
            nameLine++;
        }
        // Each DEADKEY section header names the dead character in hex. Its dead-key sequence must
        // already be recorded, or prefix.length throws.
        int position = 0;
        while (true) {
            int entryLine = 0;
            position = this.layoutText.indexOf("DEADKEY\t", position);
            if (position < 0) {
                return;
            }
            String[] deadKeyLines = this.layoutText.substring(position).split("\r\n");
            String[] header = deadKeyLines[0].split("\t");
            int[] prefix = this.deadKeyActions.get(Integer.decode("0x" + header[1]).toString());
            int prefixLength = prefix.length;
            entryLine++;
            while (deadKeyLines.length > entryLine && deadKeyLines[entryLine].length() <= 2) {
                entryLine++;
            }
            // Entry lines hold the base character in hex, a tab, the result in hex, and end with a
            // // comment. A result the layout can already type directly is left unchanged, and the
            // base character must have a sequence.
            while (deadKeyLines[entryLine].length() > 2 && deadKeyLines[entryLine].indexOf("\t//") >= 0) {
                String[] mapping = deadKeyLines[entryLine].split("\t");
                int[] combined = null;
                if (this.keyActions.get(Integer.decode("0x" + mapping[1]).toString()) == null) {
                    // dead key sequence without its trailing space, then the base character's key press
                    int[] base = this.keyActions.get(Integer.decode("0x" + mapping[0]).toString());
                    // Example: prefix {a,-a,Space,-Space} and base {b,-b} give {a,-a,b,-b}, a
                    // length of 4 - 2 + 2.
                    combined = new int[prefixLength - 2 + base.length];
                    System.arraycopy(prefix, 0, combined, 0, prefixLength - 2);
                    System.arraycopy(base, 0, combined, prefixLength - 2, base.length);
                    this.keyActions.put(Integer.decode("0x" + mapping[1]).toString(), combined);
                }
                entryLine++;
            }
            // Steps past the 8 characters of DEADKEY and its tab so the next indexOf finds the
            // following section. The loop returns once no section is left.
            position += 8;
        }
    }

    static {
        // Starting empty makes the first layout that gets parsed load keyname.jwt.
        keyNameText = "";
    }
}
