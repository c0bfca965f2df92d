package ru.pelraro.android.mytarget;

/**
 * Holds the SDK version
 */
public final class SDKVersion {
	/**
	 * SDK version
	 * Version format: X.X.X
	 * <ul>
	 * <li>First - comes the major version</li>
	 * <li>Second - comes the minor version</li>
	 * <li>Third build revision</li>
	 * </ul>
	 */
	public static final String VERSION = "4.0.16";

	/** Not instantiable */
	private SDKVersion() { }
}
