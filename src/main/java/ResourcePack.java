/*
 * Reads entries out of a pack stored as an index resource plus numbered chunk resources. The
 * constructor reads the index into a flat array of three ints per entry. readEntry loads the
 * needed chunk into one shared buffer, keeps it until an entry from another chunk is asked for,
 * and copies the entry out. loadImage decodes an entry as an image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourcePack
{
	public String name;
	private int dataSize = 0;
	private byte[] data;// currently loaded data chunk
	private int loadedChunk = -1;
	public int entryCount = 0;// number of entry in the .idx
	public int[] index;
	
	public ResourcePack(String resourceName)
	{
		DataInputStream dataIS = null;
		try
		{
			name = resourceName;
			dataIS = new DataInputStream(getClass().getResourceAsStream("/"+name+".idx"));
			
 			dataSize = dataIS.readUnsignedShort();
			// One buffer of dataSize bytes serves every chunk, so each chunk's length must fit in
			// it or its load fails.
			data = new byte[dataSize];
			entryCount = dataIS.readUnsignedShort();
			index = new int[3*entryCount]; // each index entry: (chunkIndex (byte/unsigned) dataOffset (short/unsigned) dataLength (short/unsigned));
			
			for(int i=0; i<entryCount; i++)
			{
				index[i*3] = dataIS.readUnsignedByte(); //chunk idx
				index[i*3+1] = dataIS.readUnsignedShort();//offset in chunk
				index[i*3+2] = dataIS.readUnsignedShort(); //data len
			}			
			System.gc();
		}
		catch(Exception e){}
		finally
		{
			try { dataIS.close(); } catch(Exception e){}
		}
	}

	
	public final void release()
	{
		data = null;
		index = null;
	}
	
	
	private int getEntryLength(int idx)
	{
		if(idx > -1 && idx < entryCount)
			return index[(idx*3) + 2];
		else
			return -1;
	}

	public final byte[] readEntry(int idx)
	{
		if(idx >= 0 && idx < entryCount)
		{
			String chunkSuffix = ""; //three-digit chunk file suffix
			int dlen, dofs;
			if(loadedChunk != index[idx*3])
			{
				loadedChunk = index[(idx*3)];
				chunkSuffix = ""+loadedChunk;
				// Pads to three digits: chunk 7 is read from name.007.
				while(chunkSuffix.length() < 3)
					chunkSuffix = "0" + chunkSuffix;
				DataInputStream chunkStream = null;
				try
				{
					chunkStream = new DataInputStream(getClass().getResourceAsStream("/"+name+"."+chunkSuffix));
					chunkStream.readFully(data, 0, chunkStream.readUnsignedShort());
				}
				catch(Exception e) {
					// Forgetting the chunk makes the next request reload it rather than use a
					// partly filled buffer.
					loadedChunk = -1;
					return null;
				}			
				finally
				{
					try { chunkStream.close(); } catch(Exception e){}
				}
			}

			dlen = index[(idx*3)+2];
			// A zero-length entry, like a bad index or a failed load, yields null.
			if(dlen > 0)
			{
				byte[] result = new byte[dlen];
				dofs = index[(idx*3)+1];
				for (int i = 0; i < dlen; i++) {
					result[i] = data[dofs + i]; 
				}
				return result;
			}
		}
		return null;
	}
	public final Image loadImage(int idx)
	{
		Image image = null;
		try
		{
			// A bad index or failed read throws here and falls back to a 1 by 1 image.
			image = Image.createImage(readEntry(idx),0,getEntryLength(idx));
		}
		catch(Throwable e)
		{
			image = Image.createImage(1, 1);
		}
		System.gc();
		
		return image;
	}

}
