import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * Rank boards, kept in a record store. Each board has a fixed number of rows, highest score first;
 * its name and default rows come from one rankData line "name,score,name,score,name,...".
 */
public final class RankStore {
	private RecordStoreAccess store = new RecordStoreAccess("rank");
	private String[] names;
	private int[][] scores;
	private String[][] players;

	public RankStore(MIDlet midlet) {
	}

	public final void loadData(String[] data, int a, int b) {
		names = new String[data.length];
		scores = new int[data.length][];
		players = new String[data.length][];
		for (int i = 0; i < data.length; i++) {
			String[] parts = data[i].split(",");
			names[i] = parts[0];
			scores[i] = new int[parts.length >> 1];
			players[i] = new String[parts.length >> 1];
			for (int j = 0; j < scores[i].length; j++) {
				scores[i][j] = Integer.parseInt(parts[2 * j + 1]);
				players[i][j] = parts[2 * j + 2];
			}
		}
		// Record 1 holds every row of every board as score and name; a record that does not match
		// the boards is ignored and the defaults stay.
		byte[] saved = store.load(1);
		if (saved == null)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
			int[][] s = new int[names.length][];
			String[][] p = new String[names.length][];
			for (int i = 0; i < names.length; i++) {
				s[i] = new int[scores[i].length];
				p[i] = new String[scores[i].length];
				for (int j = 0; j < s[i].length; j++) {
					s[i][j] = in.readInt();
					p[i][j] = in.readUTF();
				}
			}
			scores = s;
			players = p;
		} catch (IOException e) {
		}
	}

	public final String getBoardName(int board) {
		return names == null || board >= names.length ? null : names[board];
	}

	public final int getBoardCount() {
		return names == null ? 0 : names.length;
	}

	// Score and name pairs, lowest first, so the last pair is rank 1
	public final String[] getEntries(int board) {
		int n = scores[board].length;
		String[] entries = new String[n << 1];
		for (int j = 0; j < n; j++) {
			entries[(n - 1 - j) << 1] = String.valueOf(scores[board][j]);
			entries[((n - 1 - j) << 1) + 1] = players[board][j];
		}
		return entries;
	}

	public final boolean isHighScore(int board, int score) {
		int n = scores[board].length;
		return n > 0 && score > scores[board][n - 1];
	}

	// Inserts below equal scores, drops the lowest row and saves; returns the row from the top
	public final int addEntry(int board, String name, int score) {
		int[] s = scores[board];
		int row = 0;
		while (row < s.length && s[row] >= score)
			row++;
		if (row == s.length)
			return -1;
		System.arraycopy(s, row, s, row + 1, s.length - row - 1);
		System.arraycopy(players[board], row, players[board], row + 1, s.length - row - 1);
		s[row] = score;
		players[board][row] = name;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < names.length; i++) {
				for (int j = 0; j < scores[i].length; j++) {
					out.writeInt(scores[i][j]);
					out.writeUTF(players[i][j]);
				}
			}
			store.save(1, bytes.toByteArray());
		} catch (IOException e) {
		}
		return row;
	}
}
