/*
 * The online dialog. Each request runs on its own thread through Creature's HTTP helpers and
 * returns at once; the answer comes back through the GameScreens callbacks. close() abandons the
 * requests in flight: none of them calls back afterwards.
 *
 * Requests without a helper of their own go through LookupUserProp with these keys; the server
 * answers code 1 and a string, a negative code on refusal (0 is a connection failure):
 *   "UserName"                      the name registered for the caller's user id (-40: none)
 *   "Rank/<board>/<tiers>"          the caller's tier on the board, 1 (best) to tiers
 *   "Rewards"                       the caller's rewards, comma-separated
 *   "TierInfo/<tiers>/<tier>[/<extra>]"  key=value pairs, comma-separated, for that tier of
 *                                   the GLOBAL board (the extra, when given, names the board)
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class TextMenu implements Runnable {
    private static final int LOGIN = 0;
    private static final int REGISTER = 1;
    private static final int SUBMIT = 2;
    private static final int SCORES = 3;
    private static final int RANK = 4;
    private static final int REWARDS = 5;
    private static final int RANK_REWARD = 6;

    // Set by close(); requests of this dialog then drop their answer.
    private boolean closed;
    // The score stream being read, closed by close().
    private DataInputStream input;

    // A request: the dialog it belongs to, its kind and its arguments.
    private TextMenu owner;
    private int kind;
    private int number;
    private String text;
    private String extra;
    private GameScreens callback;

    public TextMenu(MIDlet midlet, String language) {
        Creature.setup(midlet, language);
    }

    private TextMenu(TextMenu owner, int kind, int number, String text, String extra, GameScreens callback) {
        this.owner = owner;
        this.kind = kind;
        this.number = number;
        this.text = text;
        this.extra = extra;
        this.callback = callback;
        new Thread(this).start();
    }

    public static void setLanguage(MIDlet midlet, String language) {
        Creature.setup(midlet, language);
    }

    public void login(GameScreens callback) {
        new TextMenu(this, LOGIN, 0, null, null, callback);
    }

    public void register(String name, String password, GameScreens callback) {
        new TextMenu(this, REGISTER, 0, name, password, callback);
    }

    public void submitScore(int score, String board, String extra, GameScreens callback) {
        new TextMenu(this, SUBMIT, score, board, extra, callback);
    }

    public void fetchScores(String board, int start, GameScreens callback) {
        new TextMenu(this, SCORES, start, board, null, callback);
    }

    public void fetchRank(String board, GameScreens callback) {
        new TextMenu(this, RANK, 0, board, null, callback);
    }

    public void fetchRewards(GameScreens callback) {
        new TextMenu(this, REWARDS, 0, null, null, callback);
    }

    public void fetchRankReward(int rank, String extra, GameScreens callback) {
        new TextMenu(this, RANK_REWARD, rank, null, extra, callback);
    }

    public void close() {
        closed = true;
        Creature.closeAll(input, null, null);
    }

    public void run() {
        StringBuffer sb = new StringBuffer();
        int result;
        switch (kind) {
            case LOGIN:
                result = Creature.lookupUserProp("UserName", sb);
                if (owner.closed) {
                    return;
                }
                if (result > 0) {
                    callback.onLoggedIn(sb.toString());
                } else {
                    callback.onConnectionResult(result);
                }
                return;
            case REGISTER:
                result = Creature.registerUser(text, extra, sb);
                if (owner.closed) {
                    return;
                }
                if (result > 0) {
                    callback.onRegistered(text, sb.toString());
                } else {
                    callback.setDialogResult(sb.length() > 0 ? sb.toString() : null, result);
                }
                return;
            case SUBMIT:
                result = Creature.addHighScore(number, extra, text, sb);
                if (owner.closed) {
                    return;
                }
                if (result >= 0) {
                    callback.onSubmitted(result, sb.toString());
                } else {
                    callback.onSubmitFailed();
                }
                return;
            case SCORES: {
                // Five rows from start; readTable closes the stream.
                Creature table = new Creature();
                owner.input = Creature.getHighScore(number, 5, text);
                result = owner.input == null ? -1 : table.readTable(owner.input);
                owner.input = null;
                if (owner.closed) {
                    return;
                }
                if (result >= 0) {
                    callback.onScoresLoaded(table, text, result);
                } else {
                    callback.onScoresFailed();
                }
                return;
            }
            case RANK:
                result = Creature.lookupUserProp("Rank/" + text + "/" + GameScreens.boardEntryCount, sb);
                try {
                    number = Integer.parseInt(sb.toString());
                } catch (NumberFormatException e) {
                    result = 0;
                }
                if (owner.closed) {
                    return;
                }
                if (result > 0) {
                    callback.onRankLoaded(number);
                } else {
                    callback.onRankFailed();
                }
                return;
            case REWARDS: {
                result = Creature.lookupUserProp("Rewards", sb);
                Vector rewards = split(sb.toString(), ',');
                if (owner.closed) {
                    return;
                }
                if (result > 0) {
                    callback.onRewardsLoaded(rewards);
                } else {
                    callback.onRewardsFailed();
                }
                return;
            }
            default: {
                result = Creature.lookupUserProp("TierInfo/" + GameScreens.boardEntryCount + "/" + number
                        + (extra != null ? "/" + extra : ""), sb);
                Hashtable details = new Hashtable();
                if (result > 0) {
                    Vector pairs = split(sb.toString(), ',');
                    for (int i = 0; i < pairs.size(); i++) {
                        Vector pair = split((String) pairs.elementAt(i), '=');
                        if (pair.size() == 2) {
                            details.put(pair.elementAt(0), pair.elementAt(1));
                        }
                    }
                }
                if (owner.closed) {
                    return;
                }
                callback.showScoreDetails(details, result > 0);
                return;
            }
        }
    }

    // Splits s at each separator; an empty s gives no parts.
    private static Vector split(String s, char separator) {
        Vector parts = new Vector();
        int from = 0;
        while (from < s.length()) {
            int end = s.indexOf(separator, from);
            if (end < 0) {
                end = s.length();
            }
            parts.addElement(s.substring(from, end));
            from = end + 1;
        }
        return parts;
    }
}
