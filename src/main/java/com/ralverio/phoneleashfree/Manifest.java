package com.ralverio.phoneleashfree;

/**
 * Wrapper class for Manifest permissions.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Value must equal the permission name declared in the manifest.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.ralverio.phoneleashfree.permission.C2D_MESSAGE";
	}
}
