package cn.ixbenix.instrument.hart;

/**
 * The animator of the busy dots.
 */
public final class DrawableIds {
	public static final int drawableIcon = R.animator.dot_blink;
}
