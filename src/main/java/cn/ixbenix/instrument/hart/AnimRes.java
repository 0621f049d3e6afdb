package cn.ixbenix.instrument.hart;

/**
 * Transitions of the list screens.
 */
public final class AnimRes {
	public static final int fadeIn = R.anim.left_in;
	public static final int slideFadeRightOut = R.anim.right_out;
}
