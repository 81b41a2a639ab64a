/*
 * A background thread that plays MIDI tracks from a resource pack through MMAPI Players. loadTrack
 * and loadTracks replace the players array, setPending records a track index and loop count, and
 * run polls every 50 ms and starts the pending track through playPending. pendingIndex is the
 * shared signal: -1 means nothing is pending, a value of 0 or more names a track to start, and -2
 * asks run to leave its loop and release every player. The methods that change this state are
 * synchronized.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread
{
  public Player[] players;
  public int pendingIndex = -1;
  public int playerCount = 0;
  public int loopCount;
  public Player currentPlayer;

  public SoundPlayer()
  {
    // Playback control yields to the game thread.
    setPriority(Thread.MIN_PRIORITY);
    currentPlayer = null;
    playerCount = 0;
    pendingIndex = -1;
  }

  // -2 makes run() leave its loop and release the players
  public final synchronized void requestStop()
  {
    // Once the value is -2, setPending ignores further calls, and releaseAll and playPending keep
    // it at -2.
    pendingIndex = -2;
  }

  public final synchronized void releaseAll()
  {
    stopCurrent();
    if (players != null && players.length > 0) {
      for (int i = 0; i < players.length; i++) {
        // Each player is stopped and closed, and failures are ignored so the remaining players are
        // still closed.
        try {
          players[i].stop();
          players[i].close();
        }
        catch (Throwable ignored) {
        }
        players[i] = null;
      }
    }
    players = null;
    playerCount = 0;
    if (pendingIndex != -2) pendingIndex = -1;
    System.gc();
  }

  public final synchronized void stopCurrent() {
    if (currentPlayer != null) {
      try {
        currentPlayer.stop();
      }
      catch (Throwable ignored) {
      }
      currentPlayer = null;
    }
  }

  public final synchronized void loadTrack(ResourcePack source, int trackIndex)
  {
    releaseAll();
    // Replaces all earlier players with a single one. If creation fails, slot 0 stays null.
    playerCount = 1;
    players = new Player[playerCount];
    try
    {
      players[0] = Manager.createPlayer(new ByteArrayInputStream(source.readEntry(trackIndex)), "audio/midi");
      // Players are realized at load time, so playPending usually only needs to prefetch and start
      // them.
      players[0].realize();
    }
    catch (Exception ignored) {
    }
    System.gc();
  }

  public final synchronized void loadTracks(ResourcePack source, int[] trackIndices)
  {
    releaseAll();
    // A null or empty array leaves players null and the count at 0. A track that fails to load
    // leaves a null slot.
    if ((trackIndices != null) && (trackIndices.length > 0)) {
      playerCount = trackIndices.length;
      players = new Player[playerCount];
      for (int i = 0; i < playerCount; i++)
      {
        try
        {
          players[i] = Manager.createPlayer(new ByteArrayInputStream(source.readEntry(trackIndices[i])), "audio/midi");
          players[i].realize();
          System.gc();
        }
        catch (Exception ignored) {
          players[i] = null;
        }
      }
    }
  }

  private synchronized void playPending()
  {
    // An index outside players, or no players, just stops the current sound.
    if ((pendingIndex <= -1) || (players == null) || (pendingIndex >= players.length)) {
      stopCurrent();
    }
    else if ((currentPlayer != null) && (currentPlayer == players[pendingIndex])) {
      try {
        currentPlayer.stop();
        if (currentPlayer.getState() == Player.UNREALIZED) {
          currentPlayer.realize();
        }
        currentPlayer.setLoopCount(loopCount);
        if (currentPlayer.getState() == Player.REALIZED) {
          currentPlayer.prefetch();
        }
        currentPlayer.start();
      } catch (Exception ignored) {
      }
    } else {
      stopCurrent();
      currentPlayer = players[pendingIndex];
      try
      {
        if (currentPlayer.getState() == Player.UNREALIZED) {
          currentPlayer.realize();
        }
        currentPlayer.setLoopCount(loopCount);
        if (currentPlayer.getState() != Player.PREFETCHED) {
          currentPlayer.prefetch();
        }
        currentPlayer.start();
      } catch (Exception ignored) {
        // On failure currentPlayer is cleared, so the next request takes the switching path.
        currentPlayer = null;
      }
    }
    // Marks the request as consumed, but keeps a stop request of -2.
    if (pendingIndex != -2) pendingIndex = -1;
  }

  public final synchronized void setPending(int track_index, int loop_count, int should_play)
  {
    System.err.println(new StringBuffer().append("ss ").append(track_index).toString());
    if (pendingIndex == -2) return;
    // should_play must be exactly 1 to select the track. A loop_count of 0 or less becomes -1,
    // which MMAPI treats as looping forever; for example, setPending(3, 0, 1) loops track 3
    // indefinitely.
    pendingIndex = (should_play == 1 ? track_index : -1);
    loopCount = (loop_count > 0 ? loop_count : -1);
    // A cancelled track is stopped at once on the caller's thread instead of waiting for run.
    if (pendingIndex == -1)
      stopCurrent();
  }

  public final void run()
  {
    do {
      // Only non-negative indexes are played. After a -2 request the loop exits and releaseAll
      // frees the players.
      if (pendingIndex > -1) {
        playPending();
      }
      try
      {
        Thread.sleep(50L);
      } catch (Exception ignored) {
      }
    }
    while (pendingIndex != -2);
    releaseAll();
  }
}
