import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The game's data: the tables of its bitmap fonts (a charset and one width per character, for
 * each font image) and the high-score tables, kept in the record store "HighScores".
 */
public class Assets {
    // image 4, height 10: menus, instructions, stage intro and ending
    public static final String largeFontCharset = " !'(),-./0123456789:?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    public static final byte[] largeFontWidths = {
        3, 3, 3, 4, 4, 3, 5, 3, 5,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        3, 6,
        7, 7, 7, 7, 7, 7, 7, 7, 3, 6, 7, 7, 9, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7, 7, 7,
        6, 6, 6, 6, 6, 5, 6, 6, 3, 4, 6, 3, 9, 6, 6, 6, 6, 5, 6, 5, 6, 6, 9, 6, 6, 6 };
    // image 5, height 8: the game draws no text with it
    public static final String smallFontCharset = "";
    public static final byte[] smallFontWidths = {};
    // image 6, height 27: screen titles, drawn upper-case
    public static final String titleFontCharset = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final byte[] titleFontWidths = {
        8, 16, 16, 16, 16, 16, 16, 16, 16, 8, 14, 16, 16, 18, 16, 16, 16, 16, 16, 16, 16, 16, 16, 18, 16, 16, 16 };
    // image 7, height 8: countdown digits, "START!!" and the track length
    public static final String numberFontCharset = "!0123456789ARST";
    public static final byte[] numberFontWidths = { 4, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
    // image 10, height 8: score, stage and mode labels
    public static final String labelFontCharset = " -0123456789:ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    public static final byte[] labelFontWidths = {
        3, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3,
        6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6,
        5, 5, 5, 5, 5, 4, 5, 5, 2, 3, 5, 2, 7, 5, 5, 5, 5, 4, 5, 4, 5, 5, 7, 5, 5, 5 };

    private static final String SCORE_STORE = "HighScores";

    // Adventure Mode's five places (0..4), then Endless Maps' (5..9), each table highest first
    private String[] scoreNames = new String[10];
    private short[] scores = new short[10];
    private int lastScore;
    private int lastTable;

    public Assets() {
        for (int i = 0; i < 10; i++) {
            scoreNames[i] = "-----";
        }
        if (SaveStore.exists(SCORE_STORE)) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveStore.readRecord(SCORE_STORE, 1)));
                for (int i = 0; i < 10; i++) {
                    scoreNames[i] = in.readUTF();
                    scores[i] = in.readShort();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Takes the score of the game just ended, for the table of the mode it was played in.
     */
    public void recordScore(int score) {
        lastScore = score;
        lastTable = GameplayScreen.mode == 0 ? 0 : 5;
    }

    /**
     * Whether the score just recorded earns a place in its table.
     */
    public boolean isHighScore() {
        return lastScore > scores[lastTable + 4];
    }

    /**
     * Puts the recorded score with this name into its table, in order, and keeps the tables.
     */
    public void saveName(String name) {
        int place = lastTable + 4;
        while (place > lastTable && lastScore > scores[place - 1]) {
            scores[place] = scores[place - 1];
            scoreNames[place] = scoreNames[place - 1];
            place--;
        }
        scores[place] = (short) lastScore;
        scoreNames[place] = name;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 10; i++) {
                out.writeUTF(scoreNames[i]);
                out.writeShort(scores[i]);
            }
            if (SaveStore.exists(SCORE_STORE)) {
                SaveStore.writeRecord(SCORE_STORE, 1, bytes.toByteArray());
            } else {
                SaveStore.addRecord(SCORE_STORE, bytes.toByteArray());
            }
        } catch (Exception e) {
        }
    }

    public String[] getScoreNames() {
        return scoreNames;
    }

    public short[] getScores() {
        return scores;
    }
}
