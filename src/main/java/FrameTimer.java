/**
 * Holds a loop to a fixed frame rate. A frame runs begin(), its update, a draw when isReady()
 * and end(); a loop that falls behind skips draws until it catches up.
 */
public final class FrameTimer
{
	/**
	 * When the current frame began.
	 */
	public long lastFrameTime;
	private final int frameLength;
	private long frameDue;
	
	public FrameTimer(int framesPerSecond)
	{
		frameLength = 1000 / framesPerSecond;
		lastFrameTime = System.currentTimeMillis();
		frameDue = lastFrameTime;
	}
	
	public final void begin()
	{
		lastFrameTime = System.currentTimeMillis();
		// After a pause or a long load the schedule starts again from now instead of racing to
		// catch up.
		if (lastFrameTime - frameDue > frameLength * 5)
			frameDue = lastFrameTime;
	}
	
	/**
	 * True while this frame began no later than one frame length after it was due.
	 */
	public final boolean isReady()
	{
		return lastFrameTime - frameDue < frameLength;
	}
	
	public final void end()
	{
		frameDue += frameLength;
		long wait = frameDue - System.currentTimeMillis();
		if (wait > 0)
		{
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException e) { }
		}
	}
}
