/*
 * Exposes resource ids only: the default smiley text and name array ids, plus an ordered table of
 * seventeen drawable ids for the smiley images.
 */
package smsr.com.sc;

public class SmileyHelper {
	public static final int DEFAULT_SMILEY_TEXTS = R.array.default_smiley_texts;
	public static final int DEFAULT_SMILEY_NAMES = R.array.default_smiley_names;
	
	/**
	 * Callers depend on this order, so new drawables are safest appended at the end rather than
	 * inserted between existing entries.
	 */
	public static final int[] DEFAULT_SMILEY_RES_IDS = {
	    R.drawable.smiley_kiss,
	    R.drawable.smiley_tongue,
	    R.drawable.smiley_embaressed,
	    R.drawable.smiley_envy,
	    R.drawable.smiley_frown,
	    R.drawable.smiley_monkey,
	    R.drawable.smiley_smile,
	    R.drawable.emoticon_evilgrin,
	    R.drawable.emoticon_grin,
	    R.drawable.emoticon_happy,
	    R.drawable.emoticon_smile,
	    R.drawable.emoticon_surprised,
	    R.drawable.emoticon_tongue,
	    R.drawable.emoticon_unhappy,
	    R.drawable.emoticon_waii,
	    R.drawable.emoticon_wink,
	    R.drawable.icon_e_smile
	};
}
