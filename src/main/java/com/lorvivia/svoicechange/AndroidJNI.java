package com.lorvivia.svoicechange;

/**
 * Holds the one native SoundStretch that the app renders its effects with; the native libraries
 * must be loaded before this class is first used.
 */
public class AndroidJNI {
	/**
	 * Made when AndroidJNI is first loaded, so the native libraries must be in by then.
	 */
	public static final SoundStretch soundStretch = new SoundStretch();
}
