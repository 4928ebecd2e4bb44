package unnamed;

import com.ea.sdk.Storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saved progress: energon, the level reached, upgrade flags and a 14 x 5 table of level scores,
 * each row kept highest first.
 */
public final class ScoreTable implements TuningConstants {

    public void reset() {

        levelReached = -1;
        energon = 0;

        upgrades.reset();
    }
    
    /**
     * Record layout in storage slot 0 is energon, levelReached, upgrades, then all scores row by
     * row; load() reads them back in the same order. An IOException is printed, and the method still returns
     * true.
     */
    public boolean save() {

        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;

        byteStream = new ByteArrayOutputStream();
        dataStream = new DataOutputStream(byteStream);

        try {
            dataStream.writeInt(energon);        
            dataStream.writeInt(levelReached);

            upgrades.save(dataStream);

            writeScores(dataStream);

            Storage.save(0, byteStream.toByteArray());
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        
        return true;
    }

    /**
     * Returns false when slot 0 is empty or the record can't be read. Fields read before a failure
     * keep their new values.
     */
    public boolean load() {
        
        byte[] data = null;
        
        if ((data = Storage.load(0)) == null) {
            return false;
        }
        
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        
        byteStream = new ByteArrayInputStream(data);
        dataStream = new DataInputStream(byteStream);

        try {
            
            energon = dataStream.readInt();
            levelReached = dataStream.readInt();
            
            upgrades.load(dataStream);

            readScores(dataStream);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }

    public void clearScores() {

        for (int i = 0; i < scores.length; i++) {
            for (int j = 0; j < scores[i].length; j++) {
                scores[i][j] = 0;
            }
        }
    }

    /**
     * The lowest entry is replaced and the new score bubbles up, so the row stays sorted highest
     * first. Returns the new position (0..4), or -1 if the score is below the lowest entry. A tie
     * with the lowest entry is still inserted. Among equal scores, the older one ranks higher.
     * Example: inserting 35 into {50,40,30,20,10} gives {50,40,35,30,20} and returns 2.
     */
    public int insertScore(int levelIndex, int newScore) {

        int index = scores[levelIndex].length - 1;

        // check the lowest score in the list
        if (newScore < scores[levelIndex][index]) {
            return -1;
        }

        // bump the lowest one off the list
        scores[levelIndex][index] = newScore;

        // filter our new score to its correct place
        index = scores[levelIndex].length - 1;

        while (index > 0 && scores[levelIndex][index] > scores[levelIndex][index - 1]) {

            int tmp = scores[levelIndex][index];

            scores[levelIndex][index] = scores[levelIndex][index - 1];
            scores[levelIndex][index - 1] = tmp;

            index--;
        }

        return index;
    }

	private void readScores(DataInputStream dataStream) throws IOException {

        for (int i = 0; i < scores.length; i++) {
            
            // read in scores
            for (int j = 0; j < scores[i].length; j++) {
                scores[i][j] = dataStream.readInt();
            }
        }

	}

    private void writeScores(DataOutputStream dataStream) throws IOException {

        for (int i = 0; i < scores.length; i++) {
            
            // write out scores
            for (int j = 0; j < scores[i].length; j++) {
                dataStream.writeInt(scores[i][j]);
            }
        }
    }

    public ScoreTable(GameApp game) {

        app = game;

        upgrades = new FlagSet();
 		// 14 level rows of 5 entries each; the saved record size depends on these counts.
 		scores = new int[14][];

        for (int i = 0; i < scores.length; i++) {
            scores[i] = new int[5];
        }
        
        reset();
    }
    public int [][] scores;
    public FlagSet upgrades;
    public int levelReached;
    public int energon;

    private GameApp app;
}
