/*
 * Builds an animation table from one pack entry and draws frames by clipping a window out of one
 * shared image. Each animation holds an origin pair and a layerCount by partCount grid of
 * six-value records. The getters return 0 instead of throwing when data is missing or released.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet
{
	public Image image;
	
	public short[] originXs;
	public short[] originYs;
	
	public short[][][][] frames;
	public short animCount;
	
	public SpriteSet(ResourcePack rsrcFile, int imgIndx, int idsIndx)
	{
		try
		{
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(rsrcFile.readEntry(idsIndx)));
			
			animCount = (short)dataInputStream.readUnsignedByte();
			frames = new short[animCount][][][];
			originXs = new short[animCount];
			originYs = new short[animCount];

			for(int i=0; i<animCount; i++)
			{
				originXs[i] = (short)dataInputStream.readUnsignedByte();
				originYs[i] = (short)dataInputStream.readUnsignedByte();
				int layerCount = dataInputStream.readUnsignedByte();
				int partCount = dataInputStream.readUnsignedByte();
				// getFrameCount counts the parts of layer 0, so each part is one frame.
				frames[i] = new short[layerCount][partCount][6];
				for(int j=0; j<layerCount; j++)
				{
					for(int k=0; k<partCount; k++)
					{
						for(int l=0; l<6; l++)
						{
							frames[i][j][k][l] = (short)dataInputStream.readUnsignedByte();
						}
					}
				}
			}
			image = rsrcFile.loadImage(imgIndx);
			System.gc();
		}
		catch(Exception e){}
	}
	
	public final void release()
	{
		image = null;
		frames = null;
		originXs = null;
		originYs = null;
	}
		
	public final int getAnimCount()
	{
		int result = 0;
		try
		{
			result = frames.length;
		}
		catch(Exception e){}
		
		return result;
	}
	
	public final int getFrameCount(int anim)
	{
		int result = 0;
		try
		{
			result = frames[anim][0].length;
		}
		catch(Exception e){}
		return result;
	}
	
	public final int getOriginX(int anim)
	{
		int result = 0;
		try
		{
			result = originXs[anim];
		}
		catch(Exception e){}
		return result;

	}
	
	public final int getOriginY(int anim)
	{
		int result = 0;
		try
		{
			result = originYs[anim];
		}
		catch(Exception e){}
		return result;
	}
	
	public final void drawFrame(Graphics g, int anim, int layer, int frame, int x, int y)
	{
		try
		{
			short[] moduleData = frames[anim][layer][frame];//W H DX DY MX MY
			// The clip is W by H at the frame's offset, and the image is shifted so its point (MX,
			// MY) lands on the clip corner: x 10, DX 2 and MX 40 clip from 12 and draw the image
			// at -28. Anchor 0 means top-left, and the clip stays set after the call.
			int _x = x + moduleData[2];
			int _y = y + moduleData[3];
			g.setClip(_x, _y, moduleData[0], moduleData[1]);
			g.drawImage(image, _x - moduleData[4], _y - moduleData[5], 0);
		}
		catch(Exception e){}
	}
	
	
}
