package unnamed;

import javax.microedition.midlet.MIDlet;

public class TextMenu {
    public TextMenu(MIDlet midlet, String language) {
    }

    public static void setLanguage(MIDlet midlet, String language) {
    }

    public void login(GameScreens callback) {
    }

    public void register(String name, String password, GameScreens callback) {
    }

    public void submitScore(int score, String board, String extra, GameScreens callback) {
    }

    public void fetchScores(String board, int start, GameScreens callback) {
    }

    public void fetchRank(String board, GameScreens callback) {
    }

    public void fetchRewards(GameScreens callback) {
    }

    public void fetchRankReward(int rank, String extra, GameScreens callback) {
    }

    public void close() {
    }
}
