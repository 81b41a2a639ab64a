/*
 * Parses a binary table of id-keyed byte records from a resource pack, optionally maps them to
 * font glyph indexes, and looks them up by id. Any read failure leaves the table empty.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ResourceTable {
	public int count = 0;
	public int[] ids;
	public int[][] records;

	public ResourceTable(ResourcePack pack, int id, BitmapFont font) {
		try {
			// With a font that has not loaded yet, nothing is read, so count stays 0 and findById
			// returns null.
			if (font == null || font.loaded) {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(pack.readEntry(id)));
				count = stream.readUnsignedShort();
				ids = new int[count];
				records = new int[count][];

				// Each record is an unsigned short id, an unsigned short length, and then that
				// many unsigned bytes.
				for (int index = 0; index < count; ++index) {
					ids[index] = stream.readUnsignedShort();
					int[] record = new int[stream.readUnsignedShort()];
					for (int j = 0; j < record.length; ++j)
						record[j] = stream.readUnsignedByte();

					if (font != null)
						records[index] = font.toGlyphIndexes(record);
					else
						records[index] = record;
				}
			}
		}
		catch (Exception e) {
			clear();
		}
	}

	public final void clear() {
		ids = null;
		records = null;
		count = 0;
	}

	/**
	 * This is a linear scan, so with duplicate ids the first one wins.
	 */
	public final int[] findById(int id) {
		for (int index = 0; index < count; ++index)
			if (ids[index] == id)
				return records[index];
		return null;
	}
}
