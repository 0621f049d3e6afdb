/*
 * Aliases the string array of output choices.
 */
package cn.ixbenix.instrument.hart;

/**
 * String arrays.
 */
public final class ArrayRes {
	public static final int outputOptions = R.array.output_options;
}
