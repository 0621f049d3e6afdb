package cn.ixbenix.instrument.hart;

/**
 * Screen transitions: forward (enter, exit) and back (enter, exit).
 */
public final class AttrIds {
	public static final int backEnter = R.anim.left_in;
	public static final int backExit = R.anim.right_out;
	public static final int firstAttr = R.anim.left_in;
	public static final int forwardEnter = R.anim.right_in;
	public static final int forwardExit = R.anim.fade_out;
	public static final int fourthAttr = R.anim.right_out;
	public static final int secondAttr = R.anim.fade_out;
	public static final int thirdAttr = R.anim.right_in;
}
