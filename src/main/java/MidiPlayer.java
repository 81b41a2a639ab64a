/*
 * Plays MIDI resources on a low-priority background thread. load or loadAll fill the players array
 * from a ResourcePack, and play records a request in pendingIndex and loopCount. run polls every
 * 50 ms and hands a request to playPending, which starts or restarts the chosen player.
 * pendingIndex is -1 when idle, a players index while a sound waits, and -2 once requestStop has
 * asked the thread to release everything and end.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer extends Thread
{
	public int pendingIndex = -1;        // Player[] index of the player that must be started
	public int playerCount = 0;                  // number of players in the Player array
	public int loopCount;                     // number of loops (-1 to loop infinitely)
	
	public Player[] players;
	public Player currentPlayer;

	
	public MidiPlayer()
	{
		this.setPriority(Thread.MIN_PRIORITY);
		this.currentPlayer = null;
		this.playerCount = 0;
		this.pendingIndex = -1;
	}
	
	public final synchronized void requestStop()
	{
		pendingIndex = -2;
	}
	
	public final synchronized void releaseAll()
	{
		stopCurrent();
		if(players != null && players.length > 0)
		{
			for(int i=0; i<players.length; i++)
			{
				try{
					players[i].stop();
					players[i].close();
				}
				catch(Throwable e){}
				players[i] = null;
			}
		}
		players = null;
		playerCount = 0;
		// A stop request survives the release so the run loop can still see it and exit.
		if (pendingIndex != -2) pendingIndex = -1;
		
		System.gc();
	}
	
	public final synchronized void stopCurrent()
	{
		if(currentPlayer != null)
		{
			try{
				currentPlayer.stop();
			}catch(Throwable e){}
			currentPlayer = null;
		}
		
	}
	
	public final synchronized void load(ResourcePack rsrcFile, int index)
	{
		releaseAll();
		playerCount = 1; 
		players = new Player[playerCount];
		try
		{
			players[0] = Manager.createPlayer(new ByteArrayInputStream(rsrcFile.readEntry(index)), "audio/midi");
			players[0].realize();
		}
		catch(Exception e){}

		System.gc();
	}
	
	public final synchronized void loadAll(ResourcePack rsrcFile, int[] indexes)
	{
		releaseAll();
		
		if(indexes != null && indexes.length > 0)
		{
			playerCount = indexes.length;
			players = new Player[playerCount];
			for(int i=0; i<playerCount; i++)
			{
				try
				{
					players[i] = Manager.createPlayer(new ByteArrayInputStream(rsrcFile.readEntry(indexes[i])), "audio/midi");
					players[i].realize();
					System.gc();
				}
				catch(Exception e)
				{
					// A failed entry leaves a null slot; if it is chosen later, playPending ends
					// with no current player.
					players[i] = null;
				}
			}
		}
	}
	
	private synchronized void playPending() {
		//start pending sound:
		if (pendingIndex > -1 && players != null && pendingIndex < players.length)
		{
			// Asking for the sound that is already current stops and restarts it with the new loop
			// count rather than swapping players.
			if (currentPlayer != null && currentPlayer == players[pendingIndex] ) { //reset old sound:
				try
				{
					currentPlayer.stop();
					if(currentPlayer.getState() == Player.UNREALIZED) 
						currentPlayer.realize();
					
					currentPlayer.setLoopCount(loopCount);
					
					try {
						currentPlayer.setMediaTime(-1);
					} catch (Throwable e) {}
					
					if(currentPlayer.getState() == Player.REALIZED)
						currentPlayer.prefetch();
					currentPlayer.start();
				} catch (Exception e) {}
			} else { //stop old sound and set new:
				stopCurrent();
				currentPlayer = players[pendingIndex];
				
				try
				{
					if(currentPlayer.getState() == Player.UNREALIZED) 
						currentPlayer.realize();
					currentPlayer.setLoopCount(loopCount);
					try {
						currentPlayer.setMediaTime(-1);
					} catch (Throwable e) {}
					if(currentPlayer.getState() != Player.PREFETCHED )
						currentPlayer.prefetch();
					currentPlayer.start();
				}
				catch(Exception e)
				{
					currentPlayer = null;
				}
			}
		} else {
			stopCurrent();
		}
		// Clears the request so the same sound is not restarted every 50 ms; a stop request stays.
		if (pendingIndex != -2) pendingIndex = -1;
	}

	public final synchronized void play(int index, int looping, int enabled)
	{
		System.err.println("ss "+index);		
		if (pendingIndex == -2) return;
		// Calls are ignored once a stop is requested. An enabled value other than 1 clears the
		// request and stops at once, and looping of 0 or below means loop forever: play(3, 0, 1)
		// queues slot 3 with loopCount -1.
		pendingIndex = (enabled == 1) ? index : -1;
		this.loopCount = (looping > 0) ? looping : -1;
		if (pendingIndex == -1) stopCurrent();
	}
	
	public final void run()
	{
		while(true) {
			// pendingIndex is read here without the lock; playPending checks it again while
			// holding it.
			if (pendingIndex > -1) {
				playPending();
			}
			try
			{
				sleep(50);
			}
			catch(Exception e){}
			if (pendingIndex == -2) {
				// Returning ends the thread, and a Java Thread cannot be started again.
				releaseAll();
				return; //exit
			}
		}
	}
}
