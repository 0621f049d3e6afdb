/*
 * Names the transition animations so callers pass them to overridePendingTransition in enter, exit
 * order. dotBlink is an animator resource, not a view animation.
 */
package cn.ixbenix.instrument.hart;

/**
 * Screen transitions: forward (enter, exit) and back (enter, exit); the animator of the busy dots.
 */
public final class AnimRes {
	public static final int backEnter = R.anim.left_in;
	public static final int backExit = R.anim.right_out;
	public static final int forwardEnter = R.anim.right_in;
	public static final int forwardExit = R.anim.fade_out;
	public static final int dotBlink = R.animator.dot_blink;
}
