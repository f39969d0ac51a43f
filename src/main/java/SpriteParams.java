/**
 * Holds one static table of eight rows of three integers; the rows repeat in groups of four, two
 * and two.
 */
public final class SpriteParams {

	public static final int[][] frameParams = {

			{ 75, 315, -15 },
			{ 75, 315, -15 },
			{ 75, 315, -15 },
			{ 75, 315, -15 },
			{ 90, 319, -15 },
			{ 90, 319, -15 },
			{ 79, 315, -15 },
			{ 79, 315, -15 }

	};
}
