/**
 * Holds the static lookup tables for animation frames, motion steps, offsets and prices, and each
 * table is indexed by a step or state counter. Counts such as lastYOffsetIndex, jumpArcCount and
 * hopCount are taken from the array lengths, so they follow any edit to a table. BrickBlock
 * indexes yOffsets and frames with the same state and stops at lastYOffsetIndex, so those two
 * tables must keep equal lengths. The same holds for other pairs read together, such as
 * shotOffsetX and shotOffsetY, sparkleOffsetX and sparkleOffsetY, and skidFrames and skidSteps.
 */
public final class Tables
{
	public static final int[] digits = new int[] {48, 48, 57, 54, 53, 51};
	public static final int[] delays = new int[] {16, 8, 10, 4};
	
	public static final int[] cycleFrames = new int[] {0, 1, 2, 1};
	public static final int[] swayOffsets = new int[] {-4, 0, 4, 0};
	
	public static final int[] glyphCodes = new int[] {
		' ', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.'
	};
	
	public static final byte[] waveOffsets = new byte[] {0, -1, -2, -2, -1, 0, 1, 2, 2, 1};
	public static final int waveLength = waveOffsets.length;
	
	public static final int[] playerDataIds = new int[] {24, 26, 28, 30, 32, 34, 36, 38};
	public static final int[] playerImageIds = new int[] {25, 27, 29, 31, 33, 35, 37, 39};
	
	public static final int[] jumpSteps = new int[] {-15, -8, -3, 0, 3, 8, 15};
	public static final int[] attackOffsetX = new int[] {-8, 4};
	public static final int[] overlayOffsetX = new int[] {36, -3};
	public static final int[] stepIndexes = new int[] {0, 1, 1, 2, 2, 3, 3, 4};
	public static final int[] modeFrameCounts = new int[] {6, 8, 5, 1, 6, 6, 7, 7};
	
	static
	{
		int[] spareXs = new int[] {31, 43, 42, 43, 43, 43, 51};
	}
	
	public static final int[] spriteHeights =
			new int[] {50, 44, 41, 55, 46, 55, 43};
	
	public static final int[] attackFrameDelays = new int[] {
			0, 0, 0,
			0, 1, 0,
	};
	
	public static final int[] yOffsets =
			new int[] {0, -3, -5, -6, -6, -5, -3, 0, -2, -3, -2, 0, -1, 0};
	
	public static final int lastYOffsetIndex = yOffsets.length - 1;
	
	public static final int[] frames = new int[] {0, 1, 1, 1, 2, 2, 3, 3, 2, 3, 3, 3, 3, 3};
	
	public static final short[][] turnPhaseFrames = new short[][]{
			{0, 0, 0, 1, 2, 3 ,3, 3, 3, 3, 3, 3, 3, 3, 3},
			{3, 3, 3, 3, 3, 3 ,3, 3, 3, 3, 2, 1, 0, 0, 0}
	};
	
	public static final int turnPhaseFrameCount = turnPhaseFrames[0].length;
	
	public static final int[][] pairTable = new int[][] {
			{0, 1, 1},
			{1, 0, 0}
	};

	public static final int pairTableWidth = pairTable[0].length;
	
	public static final int[] phases = new int[] {0, 0, 0, 1, 1};
	public static final int phaseCount = phases.length;
	
	public static final int[] bobSteps = new int[] {
			-50, -40, -30, -20, -10, -5, 0, 5, 10, 20, 30, 40, 50, 10, 5, 0, -5, -10
	};
	
	public static final int[] recoilSteps = new int[] {0, -2, 0};
	public static final int recoilCount = recoilSteps.length;
	
	public static final int[] turnFrames = new int[] {0, 1, 0};
	
	public static final int bobStepCount = bobSteps.length;
	public static final int[] climbFrames =
			new int[] {0, 1, 2, 1, 2, 1, 2, 3, 4, 5};
	
	public static final int climbCount = climbFrames.length;
	public static final int[] hopFrames = new int[] {
			0, 1, 1, 1, 0, 0,
			1, 1, 1, 1, 0, 0, 0
	};
	
	public static final int hopCount = hopFrames.length;
	
	public static final int[] liveOffsets = new int[] {
			2, 1, 0, 1, 1, 0, 0
	};
	
	public static final int[] sparkleOffsetX = new int[] {
			0, 3, 4, 2, 3
	};
	
	public static final int[] sparkleOffsetY = new int[] {
			-8, -8, -7, -8, -8
	};
	
	public static final int[] circleX = new int[] {1, 1, 0, -1, -1, -1, -1, 0, 1, 1};
	public static final int circleCount = circleX.length;
	public static final int[] hopArc = new int[] {0, -6, -9, -12, -12, -9, -6, 0, -2, -4, -2, 0};
	
	public static final int hopArcCount = hopArc.length;
	
	public static final int[] pickupPrices = new int[] {10, 40, 30, 100};
	
	public static final int[] slideOffsetsX = new int[] {2, -4};
	public static final int[] slideOffsetsY = new int[] {4, 2};
	public static final int[] shipAttackOffsetX = new int[] {89, 89};
	
	public static final int[] shipAttackOffsetY = new int[] {40, 73};
	
	public static final int[] shotOffsetX = new int[] {
			26, 26, 46, 48, 60, 66, 72, 74
	};
	
	public static final int[] shotOffsetY = new int[] {
			22, 84, 86, 69, 80, 91, 80, 66
	};
	
	public static final int[] jumpArc = new int[] {-12, -18, -22, -25, -28, -30, -32, -33, -34, -35,
			-36, -37, -37, -37, -38, -37, -37, -37, -36, -35, -34, -33, -31, -29, -27, -24, -20, -15, -9, 0,
			5, 11, 14, 16, 17, 18, 18, 18, 17, 16, 14, 11, 6, 0, -2, -3, -2, 0};
	
	public static final int[] fallArc = new int[] {1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3,
			2, 2, 2, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -5, -11, -14, -16, -17, -18,
			-18, -18, -17, -16, -14, -11, -6, 0, 0, 0, 0, 0};
	
	/**
	 * This is 8, and shotOffsetX and shotOffsetY both hold 8 entries.
	 */
	public static final int shotOffsetCount = shotOffsetX.length;
	
	public static final int jumpArcCount = jumpArc.length;
	
	public static final int[] skidFrames = new int[] {
			2, 2, 2, 2, 2, 2, 2, 2
	};
	
	public static final int[] skidSteps = new int[] {
			2, 2, 2, 2, 1, 1, 1, 0
	};
	
	/**
	 * This is 8, and it matches both skidFrames and skidSteps.
	 */
	public static final int skidStepCount = skidFrames.length;
	public static final int[] watchFrames = new int[] {
			1, 1, 1, 0, 0, 0
	};
	
	public static final int watchFrameCount = watchFrames.length;
}
