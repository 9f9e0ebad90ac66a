// Stand-in for the platform kernel's security helper.
package com.ibm.maestro.common.utils;

import java.security.AccessController;

import javax.security.auth.Subject;

public class SecurityContextHelper {
	/**
	 * @return the Subject of the current access-control context, or null
	 */
	public static Subject getCurrentSubject() {
		return Subject.getSubject(AccessController.getContext());
	}
}
