// Stand-in for the application server's first-failure data capture: logs the exception.
package com.ibm.ws.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FFDCFilter {
	public static void processException(Throwable th, String sourceId, String probeId, Object callerThis) {
		Logger.getLogger(sourceId).logp(Level.WARNING, sourceId, probeId, "FFDC " + th, th);
	}

	public static void processException(Throwable th, String sourceId, String probeId, Object callerThis, Object[] objectArray) {
		processException(th, sourceId, probeId, callerThis);
	}
}
